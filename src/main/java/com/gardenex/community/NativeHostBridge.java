/*
 * Exposes native verification and banner calls from the zydt library, which loads when the class
 * initializes.
 */
package com.gardenex.community;

public final class NativeHostBridge {

    static {
        System.loadLibrary("zydt");
    }

    private NativeHostBridge() {}

    /**
     * Public wrapper giving code outside the package access to the private native method.
     */
    public static String getSecurityBanner() {
        return nativeRuntimeSecurityBanner();
    }

    private static native String nativeRuntimeSecurityBanner();
    public static native boolean nativeVerifyCartridge(String path, boolean release);
    static native boolean nativeVerifyDownloadedCartridge(String path);

    static native boolean nativeVerifyDownloadedBundle(String mainPath, String[] packPaths);
}

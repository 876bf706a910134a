/*
 * Wraps a native session object that holds an authorization token, a refresh token and an expiry,
 * and is reached through a long handle. Every method is synchronized on the instance, so handle
 * checks, native calls and close never interleave. After close sets the handle to 0, the getters
 * return an empty string or false, and the refresh controls do nothing. Only replace throws at
 * that point. Create the session, use it, then close it, for example through try-with-resources.
 */
package com.gardenex.community;

final class NativeSession implements AutoCloseable {
    /**
     * Zero means closed, and any other value is the pointer from nativeCreate. Only close resets
     * it.
     */
    private long handle;

    NativeSession(String jwt, String refresh, long expiresAt) {
        this.handle = nativeCreate(jwt, refresh, expiresAt);
        // A live instance therefore always starts with a nonzero handle.
        if (handle == 0) {
            throw new IllegalStateException("Unable to create a native session");
        }
    }

    synchronized String authorizationToken() {
        // The boolean chooses the token: false gives the authorization token and true gives the
        // refresh token.
        return handle == 0 ? "" : nativeGetToken(handle, false);
    }

    synchronized String refreshToken() {
        return handle == 0 ? "" : nativeGetToken(handle, true);
    }

    synchronized boolean hasRefreshToken() {
        return handle != 0 && nativeHasRefreshToken(handle);
    }

    synchronized boolean shouldRefresh(long nowMillis) {
        return handle != 0 && nativeShouldRefresh(handle, nowMillis);
    }

    synchronized void replace(String jwt, String refresh, long expiresAt) {
        // Replacing tokens on a closed session is treated as a caller error, unlike the other
        // mutators, which ignore it.
        if (handle == 0) {
            throw new IllegalStateException("Session is closed");
        }
        nativeReplace(handle, jwt, refresh, expiresAt);
    }

    synchronized void deferRefreshUntil(long untilMillis) {
        if (handle != 0) {
            nativeDeferRefreshUntil(handle, untilMillis);
        }
    }

    synchronized void disableRefresh() {
        if (handle != 0) {
            nativeDisableRefresh(handle);
        }
    }

    @Override
    public synchronized void close() {
        if (handle != 0) {
            nativeClose(handle);
            // Zeroing the handle makes a second close skip nativeClose instead of passing an
            // already released handle.
            handle = 0;
        }
    }

    private static native long nativeCreate(String jwt, String refresh, long expiresAt);
    private static native String nativeGetToken(long instance, boolean refreshToken);
    private static native boolean nativeHasRefreshToken(long instance);
    private static native boolean nativeShouldRefresh(long instance, long nowMillis);
    private static native void nativeReplace(long instance, String jwt, String refresh,
                                             long expiresAt);
    private static native void nativeDeferRefreshUntil(long instance, long untilMillis);
    private static native void nativeDisableRefresh(long instance);
    private static native void nativeClose(long instance);

    static {
        System.loadLibrary("zydt");
    }
}

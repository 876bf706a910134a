/*
 * Builds one device-info helper and installs it at process start. checkInDevice returns an empty
 * string until onCreate has run.
 */
package com.gardenex.community;

import android.app.Application;

public final class CommunityApplication extends Application {
    private static AndroidDeviceInfo hardware;

    @Override public void onCreate() {
        super.onCreate();
        hardware = new AndroidDeviceInfo(this);
        hardware.install();
    }

    static String checkInDevice() {
        return hardware == null ? "" : hardware.checkInDevice();
    }
}

package com.gardenex.community;

import android.content.Context;

import com.gardenex.community.server.CommunityServer;

/**
 * Host stand-in: what a device and its installer provide around the app. It starts the community
 * server stand-in on loopback, points the app's server setting at it, and gives the package manager
 * the development signing certificate. The start runner and the tests share it.
 */
public final class CommunityHost {
    private CommunityHost() {
    }

    public static CommunityServer serve(Context context) throws Exception {
        CommunityServer server = CommunityServer.start();
        pointAt(context, server.origin());
        HostSigning.installDevelopmentCertificate(context);
        return server;
    }

    /** Writes the server setting that AccountVault.getPreferredServerUrl reads. */
    public static void pointAt(Context context, String origin) {
        context.getSharedPreferences(AccountVault.STORAGE, Context.MODE_PRIVATE).edit()
                .putString(AccountVault.SERVER_URL, origin).commit();
    }
}

package com.gardenex.community;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateFactory;

import org.robolectric.Shadows;

/**
 * Host stand-in: gives Robolectric's package manager the development signing certificate
 * (stubs/keys/signing.cert.pem) for the app's own package, as the installed APK does on a device.
 */
public final class HostSigning {
    private HostSigning() {
    }

    public static void installDevelopmentCertificate(Context context)
            throws IOException, GeneralSecurityException {
        byte[] der;
        try (InputStream pem = new FileInputStream("stubs/keys/signing.cert.pem")) {
            der = CertificateFactory.getInstance("X.509").generateCertificate(pem).getEncoded();
        }
        SigningInfo signing = new SigningInfo();
        Shadows.shadowOf(signing).setSignatures(new Signature[] {new Signature(der)});
        PackageInfo info = Shadows.shadowOf(context.getPackageManager())
                .getInternalMutablePackageInfo(context.getPackageName());
        info.signingInfo = signing;
    }
}

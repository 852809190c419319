package com.app.terminal;

import android.content.pm.Signature;

import javax.crypto.spec.SecretKeySpec;

import org.robolectric.Shadows;

/**
 * The tests' application: starts behind the release-signature check, then runs TerminalApplication.
 */
public class TestApplication extends TerminalApplication {
    @Override
    public void onCreate() {
        // Robolectric's package has no signatures: an empty list leaves the hash as set here.
        Shadows.shadowOf(getPackageManager()).getInternalMutablePackageInfo(getPackageName()).signatures = new Signature[0];
        AppSettings.signatureHash = -166435653;
        super.onCreate();
        if (AppSettings.encryptionKey == null) {
            // Robolectric has no AndroidKeyStore: the tests' own AES key stands in for it.
            AppSettings.encryptionKey = new SecretKeySpec(new byte[32], "AES");
        }
    }
}

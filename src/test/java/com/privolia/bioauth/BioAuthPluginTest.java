package com.privolia.bioauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

@RunWith(RobolectricTestRunner.class)
public class BioAuthPluginTest {
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
    }

    private boolean result(String action) throws Exception {
        return host.call("BioAuthPlugin", action).json().getBoolean("result");
    }

    @Test
    public void capabilitiesFollowTheDevice() throws Exception {
        assertFalse(result("isAvailable"));
        assertFalse(result("isEnrolled"));

        shadowOf(host.activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowBiometricManager biometricManager = Shadow.extract(host.activity.getSystemService(BiometricManager.class));
        biometricManager.setCanAuthenticate(false);
        assertTrue(result("isAvailable"));
        assertFalse(result("isEnrolled"));

        biometricManager.setCanAuthenticate(true);
        assertTrue(result("isEnrolled"));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.call("BioAuthPlugin", "fly").status);
    }
}

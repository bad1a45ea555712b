/*
 * Checks BioAuthPlugin's capability and key actions end to end, sending each action through a new
 * CordovaHost and reading the JSON of its first answer. Most answers carry a result field;
 * failures carry success false and an error name. Keys come from the in-memory keystore provider
 * that CordovaHost registers, so every test starts with no keys, and key material and KeyInfo are
 * those of JVM EC keys.
 */
package com.privolia.bioauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

import java.security.KeyFactory;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class BioAuthPluginTest {
    /**
     * A new host per test means a new activity and a new, empty keystore provider, because
     * CordovaHost's constructor replaces the AndroidKeyStore provider each time.
     */
    private CordovaHost host;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
    }

    private JSONObject call(String action, Object... args) throws Exception {
        return host.call("BioAuthPlugin", action, args).json();
    }

    /**
     * Narrows an answer to its boolean result; only valid for actions whose result is a boolean,
     * such as isAvailable, isEnrolled, hasKey and deleteKey.
     */
    private boolean result(String action, Object... args) throws Exception {
        return call(action, args).getBoolean("result");
    }

    /** The public key of createKey's answer. */
    static ECPublicKey publicKey(JSONObject created) throws Exception {
        // The data field is the base64 of the key's X.509 encoding (the format test checks
        // "X.509"), which X509EncodedKeySpec parses back into an EC public key.
        byte[] encoded = BioAuthPlugin.base64ToBytes(created.getJSONObject("result").getString("data"));
        return (ECPublicKey) KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(encoded));
    }

    @Test
    public void capabilitiesFollowTheDevice() throws Exception {
        // On the bare Robolectric device, with no secure keyguard and no fingerprint feature, the
        // test expects both answers to be false.
        assertFalse(result("isAvailable"));
        assertFalse(result("isEnrolled"));

        shadowOf(host.activity.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(host.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        ShadowBiometricManager biometricManager = Shadow.extract(host.activity.getSystemService(BiometricManager.class));
        // A secure keyguard plus the fingerprint feature should be enough for isAvailable, while
        // isEnrolled should still follow the BiometricManager's canAuthenticate.
        biometricManager.setCanAuthenticate(false);
        assertTrue(result("isAvailable"));
        assertFalse(result("isEnrolled"));

        biometricManager.setCanAuthenticate(true);
        assertTrue(result("isEnrolled"));
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        // Answer.status is the int taken from the message frame, so it is compared with the enum's
        // ordinal.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), host.call("BioAuthPlugin", "fly").status);
    }

    @Test
    public void createKeyMakesP384SigningKeys() throws Exception {
        JSONObject first = call("createKey", "alice");
        JSONObject second = call("createKey", "bob");
        assertEquals("X.509", first.getJSONObject("result").getString("format"));
        // A field size of 384 bits marks a P-384 curve; the test also expects two aliases to give
        // different key pairs.
        assertEquals(384, publicKey(first).getParams().getCurve().getField().getFieldSize());
        assertNotEquals(publicKey(first), publicKey(second));
    }

    @Test
    public void hasKeyAndListSeeTheCreatedKeys() throws Exception {
        call("createKey", "alice");
        call("createKey", "bob");
        assertTrue(result("hasKey", "alice"));
        assertFalse(result("hasKey", "carol"));
        JSONArray names = call("list").getJSONArray("result");
        assertEquals(2, names.length());
        // The names are compared as sets because the test does not fix the order of the list.
        assertEquals(new HashSet<>(Arrays.asList("alice", "bob")),
                new HashSet<>(Arrays.asList(names.getString(0), names.getString(1))));
    }

    @Test
    public void getKeyDescribesTheKey() throws Exception {
        call("createKey", "alice");
        JSONObject info = call("getKey", "alice").getJSONObject("result");
        // The stored alias is the caller's name with KeyStoreManager.appPrefix in front of it.
        assertEquals(KeyStoreManager.appPrefix + "alice", info.getString("keystoreAlias"));
        assertEquals(384, info.getInt("keySize"));
        assertEquals("[\"NONE\",\"SHA-256\"]", info.getJSONArray("digests").toString());
        assertTrue(info.getBoolean("isUserAuthenticationRequired"));
        // The provider installed by CordovaHost always reports keys outside secure hardware, so
        // this is false in these tests.
        assertFalse(info.getBoolean("isInsideSecureHardware"));
    }

    @Test
    public void deleteKeyRemovesTheKeyOnce() throws Exception {
        call("createKey", "alice");
        assertTrue(result("deleteKey", "alice"));
        assertFalse(result("hasKey", "alice"));
        // The second delete of the same name is expected to fail with ERROR_NONEXISTENT_KEY rather
        // than succeed silently.
        JSONObject again = call("deleteKey", "alice");
        assertFalse(again.getBoolean("success"));
        assertEquals("ERROR_NONEXISTENT_KEY", again.getString("error"));
    }

    @Test
    public void keyActionsAnswerErrors() throws Exception {
        // With no arguments at all, each of these actions is expected to answer an ERROR whose
        // error is the JSONException class name and whose exception object holds a non-empty stack
        // trace.
        for (String action : new String[] {"createKey", "hasKey", "getKey", "deleteKey"}) {
            CordovaHost.Answer answer = host.call("BioAuthPlugin", action);
            assertEquals(PluginResult.Status.ERROR.ordinal(), answer.status);
            assertEquals("org.json.JSONException", answer.json().getString("error"));
            assertTrue(answer.json().getJSONObject("exception").getJSONArray("EXCEPTION_STACKTRACE").length() > 0);
        }
        CordovaHost.Answer unknown = host.call("BioAuthPlugin", "getKey", "carol");
        assertEquals(PluginResult.Status.ERROR.ordinal(), unknown.status);
        assertEquals("ERROR_NONEXISTENT_KEY", unknown.json().getString("error"));
    }
}

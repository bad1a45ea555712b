/*
 * Runs signChallenge end to end: the plugin shows a biometric prompt for alice's key, and
 * Robolectric's ShadowBiometricPrompt plays the user by passing, cancelling or failing the current
 * session. Each test starts a challenge with sign(), then checks the single answer its callback
 * gets, whether the prompt closed, and what challengeStatus reports. That report is false with no
 * challenge and an object with isCompleted otherwise. Other tests check that cancelChallenge and
 * reset end a live challenge, that the challenge blocks other actions, and that bad arguments
 * leave no challenge behind.
 */
package com.privolia.bioauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricPrompt;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChallengeTest {
    /**
     * Answer.status holds the status ordinal read from the message frame, so the ERROR status is
     * kept as an int.
     */
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();

    private CordovaHost host;
    private JSONObject created;
    private byte[] challenge;

    @Before
    public void setUp() throws Exception {
        host = new CordovaHost();
        // The createKey answer is kept so that the signing test can verify the signature with this
        // key's public key.
        created = host.call("BioAuthPlugin", "createKey", "alice").json();
        // The challenge is a fixed 32-byte SHA-256 digest; each call sends it as base64.
        challenge = MessageDigest.getInstance("SHA-256").digest("server challenge".getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject promptInfo(String title) throws Exception {
        return new JSONObject().put("title", title).put("subtitle", "Server").put("description", "Confirm the login").put("cancel", "Cancel");
    }

    /** signChallenge for alice's key; the prompt is up once this returns. */
    private String sign() throws Exception {
        // exec rather than call, because call reads answers(id).get(0) and no answer exists yet
        // while the prompt waits for the user; the empty list asserted next confirms that.
        String id = host.exec("BioAuthPlugin", "signChallenge", "alice", BioAuthPlugin.bytesToBase64(challenge), promptInfo("Sign in"));
        assertTrue(host.answers(id).isEmpty());
        assertNotNull(ShadowBiometricPrompt.getCurrentPrompt());
        return id;
    }

    private JSONObject call(String action) throws Exception {
        return host.call("BioAuthPlugin", action).json();
    }

    /** The one answer that signChallenge's callback has received. */
    private CordovaHost.Answer onlyAnswer(String id) throws Exception {
        // Asserting exactly one answer also catches a second, late answer, for example a success
        // arriving after the challenge was ended.
        List<CordovaHost.Answer> answers = host.answers(id);
        assertEquals(1, answers.size());
        return answers.get(0);
    }

    /** An error result built from an Error names its class; the code is the message. */
    private static String errorCode(CordovaHost.Answer answer) throws Exception {
        return answer.json().getJSONObject("exception").getString("EXCEPTION_MESSAGE");
    }

    @Test
    public void signsTheChallengeOnceTheUserPasses() throws Exception {
        String id = sign();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        CordovaHost.Answer answer = onlyAnswer(id);

        // NONEwithECDSA applies no hash, so the check passes only if the 32 challenge bytes were
        // signed as given, which matches the NONE digest that getKey lists for the key.
        Signature verifier = Signature.getInstance("NONEwithECDSA");
        verifier.initVerify(BioAuthPluginTest.publicKey(created));
        verifier.update(challenge);
        assertTrue(verifier.verify(BioAuthPlugin.base64ToBytes(answer.json().getString("result"))));
        // After a success the challenge is still reported, as an object with isCompleted true,
        // rather than as false.
        assertTrue(call("challengeStatus").getJSONObject("result").getJSONObject("challenge").getBoolean("isCompleted"));
    }

    @Test
    public void cancelChallengeClosesThePrompt() throws Exception {
        String id = sign();
        // cancelChallenge answers true itself and makes the waiting signChallenge callback answer
        // once with success false.
        assertTrue(call("cancelChallenge").getBoolean("result"));
        CordovaHost.Answer answer = onlyAnswer(id);
        assertFalse(answer.json().getBoolean("success"));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());

        // With the challenge already ended, a second cancel is expected to fail with
        // ERROR_NO_CHALLENGE_IN_PROGRESS.
        assertEquals("ERROR_NO_CHALLENGE_IN_PROGRESS", errorCode(host.call("BioAuthPlugin", "cancelChallenge")));
    }

    @Test
    public void userCancelAnswersCancelledByUser() throws Exception {
        String id = sign();
        // A user cancel in the prompt should become an ERROR answer with the specific code
        // ERROR_CHALLENGE_CANCELLED_BY_USER, not a general failure.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "Cancelled");
        CordovaHost.Answer answer = onlyAnswer(id);
        assertEquals(ERROR, answer.status);
        assertEquals("ERROR_CHALLENGE_CANCELLED_BY_USER", errorCode(answer));
    }

    @Test
    public void challengeStatusWithoutChallengeIsFalse() throws Exception {
        // With no challenge, the challenge field is the boolean false rather than an object.
        assertFalse(call("challengeStatus").getJSONObject("result").getBoolean("challenge"));
    }

    @Test
    public void resetCancelsTheLiveChallenge() throws Exception {
        String id = sign();
        JSONObject reset = call("reset");
        // reset reports what it undid in a result array; a live challenge shows up as this first
        // entry.
        assertEquals("Processing Challenge Cancelled", reset.getJSONArray("result").getString(0));
        CordovaHost.Answer answer = onlyAnswer(id);
        assertFalse(answer.json().getBoolean("success"));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertFalse(call("challengeStatus").getJSONObject("result").getBoolean("challenge"));
    }

    @Test
    public void successAfterResetIsDropped() throws Exception {
        String id = sign();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // reset is sent with exec before answers() idles the main looper, so the test expects
        // reset to win: one failed answer and no challenge left.
        host.exec("BioAuthPlugin", "reset");
        assertFalse(onlyAnswer(id).json().getBoolean("success"));
        assertFalse(call("challengeStatus").getJSONObject("result").getBoolean("challenge"));
    }

    @Test
    public void liveChallengeBlocksKeyActionsAndASecondChallenge() throws Exception {
        String id = sign();
        // While a challenge is live, every key action and list are expected to be refused with
        // ERROR_CHALLENGE_IN_PROGRESS.
        for (String action : new String[] {"createKey", "hasKey", "getKey", "deleteKey", "list"}) {
            assertEquals("ERROR_CHALLENGE_IN_PROGRESS", errorCode(host.call("BioAuthPlugin", action, "bob")));
        }
        CordovaHost.Answer second = host.call("BioAuthPlugin", "signChallenge", "alice", BioAuthPlugin.bytesToBase64(challenge), promptInfo("Again"));
        assertEquals("ERROR_CHALLENGE_IN_PROGRESS", errorCode(second));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertTrue(onlyAnswer(id).json().getBoolean("success"));
        // bob must not exist afterwards, which shows the createKey refused during the challenge
        // made no key.
        assertFalse(host.call("BioAuthPlugin", "hasKey", "bob").json().getBoolean("result"));
    }

    @Test
    public void badSignChallengeArgumentsLeaveNoChallenge() throws Exception {
        String base64 = BioAuthPlugin.bytesToBase64(challenge);
        // Each row breaks one argument: a one-character base64 challenge, a missing cancel
        // (org.json removes a key put with null), an empty title, and an unknown alias.
        Object[][] calls = {
                {"alice", "A", promptInfo("Sign in")},
                {"alice", base64, promptInfo("Sign in").put("cancel", null)},
                {"alice", base64, promptInfo("")},
                {"carol", base64, promptInfo("Sign in")},
        };
        for (Object[] args : calls) {
            CordovaHost.Answer answer = host.call("BioAuthPlugin", "signChallenge", args);
            assertEquals(ERROR, answer.status);
            // After each failed call there must be no challenge left, or the next row would be
            // refused as a challenge in progress instead of for its own bad argument.
            assertFalse(call("challengeStatus").getJSONObject("result").getBoolean("challenge"));
        }
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }

    @Test
    public void promptErrorEndsTheChallengeWithAFailure() throws Exception {
        String id = sign();
        // A hardware error is not a cancellation, so it ends the challenge with an ERROR answer
        // and challengeStatus marks it completed.
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_HW_UNAVAILABLE, "Sensor unavailable");
        CordovaHost.Answer answer = onlyAnswer(id);
        assertEquals(ERROR, answer.status);
        assertTrue(call("challengeStatus").getJSONObject("result").getJSONObject("challenge").getBoolean("isCompleted"));
    }
}

/*
 * Cordova plugin that routes JavaScript actions to a capabilities provider, a keystore-backed
 * identity service and a biometric prompt, and answers each call through its CallbackContext.
 * execute() switches on the action name and builds a Result, or a raw PluginResult for unknown
 * actions, which it sends at the end only when sendCallbackResult is set. signChallenge is the one
 * reply sent later: it creates an InProgressChallenge that holds the callback, posts the prompt to
 * the UI thread, and leaves the answer to challengeCompleted or challengeCancelledByUser. While
 * that challenge is live, createKey, deleteKey, hasKey, list, getKey and signChallenge are refused
 * with ERROR_CHALLENGE_IN_PROGRESS. load() sets the providers that every branch uses; it runs from
 * initialize and again on reset.
 */
package com.privolia.bioauth;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.CancellationSignal;
import android.security.keystore.KeyInfo;
import android.util.Base64;
import android.util.Log;

import com.privolia.bioauth.capabilities.BioAuthCapabilitiesProviderInterface;
import com.privolia.bioauth.capabilities.FingerprintManagerBioAuthCapabilitiesProvider;
import com.privolia.bioauth.capabilities.NoopBioAuthCapabilitiesProvider;
import com.privolia.bioauth.identity.IdentityAuthentication;
import com.privolia.bioauth.identity.IdentityAuthenticationInterface;
import com.privolia.bioauth.identity.NoopIdentityAuthentication;
import com.privolia.bioauth.prompt.BiometricVerificationPrompt;
import com.privolia.bioauth.prompt.PromptInfo;
import com.privolia.bioauth.prompt.VerificationPromptInterface;
import com.privolia.bioauth.result.Result;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.interfaces.ECPublicKey;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TargetApi only quiets lint about API 23 calls; the Build.VERSION checks below still pick the
 * Noop providers on older releases.
 */
@TargetApi(Build.VERSION_CODES.M)
public class BioAuthPlugin extends CordovaPlugin {
    /**
     * These strings become Error messages in failure Results sent back to JavaScript.
     */
    private static final String ERROR_CHALLENGE_IN_PROGRESS = "ERROR_CHALLENGE_IN_PROGRESS";
    private static final String ERROR_NO_CHALLENGE_IN_PROGRESS = "ERROR_NO_CHALLENGE_IN_PROGRESS";
    private static final String ERROR_VERIFICATION_DISPLAY_NULL = "ERROR_VERIFICATION_DISPLAY_NULL";
    private static final String ERROR_RESULT_WAS_NULL = "ERROR_RESULT_WAS_NULL";
    /**
     * Action names as JavaScript passes them to execute(); any other string gets an INVALID_ACTION
     * result.
     */
    private static final String IS_AVAILABLE = "isAvailable";
    private static final String IS_ENROLLED = "isEnrolled";
    private static final String CANCEL_CHALLENGE = "cancelChallenge";
    private static final String CHALLENGE_STATUS= "challengeStatus";
    private static final String RESET = "reset";
    private static final String CREATE_KEY = "createKey";
    private static final String DELETE_KEY = "deleteKey";
    private static final String SIGN_CHALLENGE = "signChallenge";
    private static final String GET_KEY = "getKey";
    private static final String LIST = "list";
    private static final String HAS_KEY = "hasKey";

    /**
     * Uppercase lookup table indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] HEX_DIGITS = new char[] {
            '0','1','2','3', '4','5','6','7','8', '9','A','B','C', 'D','E','F'
    };

    /**
     * Turns each byte into two uppercase hex characters, high nibble first. Masking with 0xF0
     * before the shift keeps sign extension out of the index: byte -1 becomes int 0xFFFFFFFF,
     * masks to 0xF0, shifts to 15, and gives "FF". An empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            sb.append(HEX_DIGITS[(bytes[i] & 0xF0) >> 4]);
            sb.append(HEX_DIGITS[bytes[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Base64.DEFAULT wraps long output onto lines and ends with a newline, so JavaScript sees
     * those line breaks in signatures and key data.
     */
    public static String bytesToBase64(byte[] bytes){
        return Base64.encodeToString(bytes,Base64.DEFAULT);
    }

    /**
     * Base64.decode throws IllegalArgumentException on malformed input; signChallenge catches it
     * and reports it as a failure.
     */
    public static byte[] base64ToBytes(String base64){
        return Base64.decode(base64,Base64.DEFAULT);
    }

    /**
     * Builds the createKey reply: the algorithm name, the encoding format, the encoded key bytes
     * in Base64 under "data", and the curve and class objects.
     */
    private static JSONObject serializePublicKey(ECPublicKey publicKey) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("algorithm",publicKey.getAlgorithm());
        object.put("format",publicKey.getFormat());
        object.put("data",bytesToBase64(publicKey.getEncoded()));
        object.put("curve",publicKey.getParams().getCurve());
        object.put("class",publicKey.getClass());
        return object;
    }

    /**
     * Builds the getKey reply. Array getters go through JSONObject.wrap so they become JSON
     * arrays, and purposes stays the int bitmask. Validity dates are null when unset, and put with
     * null leaves that key out. Fields from API 24 (N) and 28 (P) appear only on those releases,
     * so callers must treat them as optional.
     */
    private static JSONObject serializeKeyInfo(KeyInfo keyInfo) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("blockModes",JSONObject.wrap(keyInfo.getBlockModes()));
        object.put("digests",JSONObject.wrap(keyInfo.getDigests()));
        object.put("encryptionPaddings",JSONObject.wrap(keyInfo.getEncryptionPaddings()));
        object.put("keySize",keyInfo.getKeySize());
        object.put("keyValidityForConsumptionEnd",keyInfo.getKeyValidityForConsumptionEnd());
        object.put("keyValidityForOriginationEnd",keyInfo.getKeyValidityForOriginationEnd());
        object.put("keyValidityStart",keyInfo.getKeyValidityStart());
        object.put("keystoreAlias",keyInfo.getKeystoreAlias());
        object.put("origin",keyInfo.getOrigin());
        object.put("purposes",keyInfo.getPurposes());
        object.put("signaturePaddings",JSONObject.wrap(keyInfo.getSignaturePaddings()));
        object.put("userAuthenticationValidityDurationSeconds",keyInfo.getUserAuthenticationValidityDurationSeconds());
        object.put("isInsideSecureHardware",keyInfo.isInsideSecureHardware());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            object.put("isInvalidatedByBiometricEnrollment",keyInfo.isInvalidatedByBiometricEnrollment());
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P){
            object.put("isTrustedUserPresenceRequired",keyInfo.isTrustedUserPresenceRequired());
        }
        object.put("isUserAuthenticationRequired",keyInfo.isUserAuthenticationRequired());
        object.put("isUserAuthenticationRequirementEnforcedBySecureHardware",keyInfo.isUserAuthenticationRequirementEnforcedBySecureHardware());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            object.put("isUserAuthenticationValidWhileOnBody",keyInfo.isUserAuthenticationValidWhileOnBody());
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            object.put("isUserConfirmationRequired", keyInfo.isUserConfirmationRequired());
        }
        return object;
    }


    private boolean mNotSupported = false;
    /**
     * load() sets both providers; every execute branch except the default reads one of them.
     */
    private BioAuthCapabilitiesProviderInterface mCapabilitiesProvider;
    private IdentityAuthenticationInterface mIdentityAuthentication;
    /**
     * Null when no challenge is tracked. A finished or cancelled challenge stays here until reset
     * or clearProcessingChallenge drops it, so challengeStatus can still report it, while
     * isAuthenticating() looks only at its inProgress flag.
     */
    private InProgressChallenge mInProgressChallenge = null;

    private String mPackageName;

    /**
     * Cordova calls this before it routes any action to execute, so load() here creates the
     * providers the first action needs.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.v("PrivoliaBioAuth","Init BioAuthPlugin");
        this.load();
    }

    /**
     * Builds new provider objects each time it runs, so a reset drops whatever state the old ones
     * held.
     */
    private void load() {
        Log.v("PrivoliaBioAuth","Load BioAuthPlugin");
        mCapabilitiesProvider = this.getBioAuthCapabilitiesProvider();
        try {
            // The IdentityAuthentication constructor can throw these checked keystore exceptions.
            // They are only printed, and the field keeps its earlier value, which is null on the
            // first load.
            mIdentityAuthentication = this.getIdentityAuthentication();
        }catch (CertificateException e){
            e.printStackTrace();
        }catch (NoSuchAlgorithmException e){
            e.printStackTrace();
        }catch (KeyStoreException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        }
        mPackageName = getPackageName();
        mNotSupported = false;
    }

    /**
     * False once cancel, cancelFromUser or complete has cleared inProgress, so a challenge that
     * has ended no longer blocks key actions or a new signChallenge.
     */
    private boolean isAuthenticating(){
        return (mInProgressChallenge != null && mInProgressChallenge.isInProgress());
    }

    /**
     * True for any tracked challenge, whether live or ended; challengeStatus uses it so it can
     * report ended ones.
     */
    private boolean hasInProgressChallenge(){
        return mInProgressChallenge != null;
    }

    /**
     * Runs from the prompt's callback, outside execute's try block. A result that arrives after
     * the challenge was cancelled or reset only logs: that challenge's callback has already been
     * answered.
     */
    private void challengeCompleted(Result<byte[]> challengeResult){
        // complete() replies on the callback stored in the challenge, which is the signChallenge
        // call, not on the callback of whatever action is running now.
        if(this.isAuthenticating()){
            mInProgressChallenge.complete(challengeResult);
        }else{
            Log.v("PrivoliaBioAuth","BioAuthPlugin.challengeCompleted(): this.isAuthenticating() == false");
        }
    }

    /**
     * Goes through cancelFromUser(), so the pending JS callback gets
     * ERROR_CHALLENGE_CANCELLED_BY_USER. A second cancel only logs.
     */
    private void challengeCancelledByUser(){
        if(this.isAuthenticating()){
            mInProgressChallenge.cancelFromUser();
        }else{
            Log.v("PrivoliaBioAuth","BioAuthPlugin.challengeCancelledByUser(): this.isAuthenticating() == false");
        }
    }

    /**
     * A challenge that has ended is simply replaced. If this did throw, the Error would skip
     * signChallenge's catch (Exception) and reach execute's outer catch, which turns it into a
     * failure result.
     */
    private void startChallenge(CallbackContext call){
        if(this.isAuthenticating()) {
            throw new Error(ERROR_CHALLENGE_IN_PROGRESS);
        }
        mInProgressChallenge = new InProgressChallenge(call);
    }

    private String getPackageName(){
        return this.cordova.getActivity().getApplicationContext().getPackageName();
    }

    /**
     * Cordova calls this for every JavaScript exec. It returns true even for unknown actions,
     * because those already get INVALID_ACTION through the callback.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext call){
        Log.v("PrivoliaBioAuth","BioAuthPlugin action: " + action);
        Result<?> result = null;
        PluginResult pluginResult = null;
        // Stays false only when signChallenge has posted a prompt. There the InProgressChallenge
        // replies later, and sending here as well would answer the callback twice.
        boolean sendCallbackResult = false;
        try {
            switch (action){
                case IS_AVAILABLE:
                    result = mCapabilitiesProvider.isAvailable();
                    sendCallbackResult = true;
                    break;
                case IS_ENROLLED:
                    // Unlike isAvailable, the readiness check needs the application context.
                    result = mCapabilitiesProvider.isReady(this.cordova.getActivity().getApplicationContext());
                    sendCallbackResult = true;
                    break;
                case CANCEL_CHALLENGE: {
                    if(this.isAuthenticating()){
                        // cancel() sends a false result on the signing call's own callback; the
                        // Result it returns answers this cancelChallenge call.
                        result = mInProgressChallenge.cancel();
                    }else{
                        result = new Result<Boolean>(new Error(ERROR_NO_CHALLENGE_IN_PROGRESS));
                    }
                    sendCallbackResult = true;
                    break;
                }
                // A live challenge is cancelled first: its CancellationSignal closes the prompt and
                // its callback gets a false result. The challenge is then dropped and load()
                // rebuilds both providers.
                case RESET: {
                    // Lists what was cleaned up. A live challenge adds both messages, an ended one
                    // adds only "InProgressChallenge cleared", and no challenge leaves the list
                    // empty.
                    ArrayList<String> resetResult = new ArrayList<>();
                    if (this.isAuthenticating()){
                        mInProgressChallenge.cancel();
                        resetResult.add("Processing Challenge Cancelled");
                    }
                    if (mInProgressChallenge != null) {
                        resetResult.add("InProgressChallenge cleared");
                        mInProgressChallenge = null;
                    }

                    this.load();
                    result = new Result<>(true,"",resetResult);
                    sendCallbackResult = true;
                    break;
                }
                case CHALLENGE_STATUS:
                    // The reply looks like {"challenge": {"inProgress": false, "isCompleted":
                    // true, ...}}, or {"challenge": false} when nothing is tracked.
                    if(this.hasInProgressChallenge()){
                        JSONObject challengeStatus = new JSONObject();
                        challengeStatus.put("challenge",mInProgressChallenge.stateAsJson());
                        result = new Result<>(true,"",challengeStatus);
                    }else{
                        JSONObject challengeStatus = new JSONObject();
                        challengeStatus.put("challenge",false);
                        result = new Result<>(true,"",challengeStatus);
                    }
                    sendCallbackResult = true;
                    break;
                // If args has no string at index 0, getString throws JSONException, and the outer
                // catch sends it as a failure.
                case CREATE_KEY: {
                    if(this.isAuthenticating()){
                        sendCallbackResult = true;
                        result = new Result<>(new Error(ERROR_CHALLENGE_IN_PROGRESS));
                        break;
                    }
                    String keyName = args.getString(0);
                    Result<KeyPair> keyPairResult = mIdentityAuthentication.createKey(keyName);
                    if(keyPairResult.isSuccessful()) {
                        PublicKey publicKey = keyPairResult.getResult().getPublic();
                        try {
                            // The cast expects an EC key from the identity service; any other key
                            // type throws ClassCastException, which the outer catch reports.
                            JSONObject data = serializePublicKey((ECPublicKey) publicKey);
                            result = new Result<>(true, "", data);
                        } catch (JSONException e) {
                            result = new Result<>(e);
                        }
                        sendCallbackResult = true;
                    }else{
                        // The failed Result<KeyPair> is sent as it is, error included.
                        result = keyPairResult;
                        sendCallbackResult = true;
                    }
                    break;
                }
                case DELETE_KEY: {
                    if(this.isAuthenticating()){
                        sendCallbackResult = true;
                        result = new Result<>(new Error(ERROR_CHALLENGE_IN_PROGRESS));
                        break;
                    }
                    String keyName = args.getString(0);
                    result = mIdentityAuthentication.deleteKey(keyName);
                    sendCallbackResult = true;
                    break;
                }
                case HAS_KEY: {
                    if(this.isAuthenticating()){
                        sendCallbackResult = true;
                        result = new Result<>(new Error(ERROR_CHALLENGE_IN_PROGRESS));
                        break;
                    }
                    String keyName = args.getString(0);
                    result = mIdentityAuthentication.hasKey(keyName);
                    sendCallbackResult = true;
                    break;
                }
                case LIST:{
                    if(this.isAuthenticating()){
                        sendCallbackResult = true;
                        result = new Result<>(new Error(ERROR_CHALLENGE_IN_PROGRESS));
                        break;
                    }
                    result = mIdentityAuthentication.list();
                    sendCallbackResult = true;
                    break;
                }
                case GET_KEY:{
                    if(this.isAuthenticating()){
                        sendCallbackResult = true;
                        result = new Result<>(new Error(ERROR_CHALLENGE_IN_PROGRESS));
                        break;
                    }
                    // Only the success of the hasKey call is checked before getKey runs, not its
                    // Boolean value.
                    String name = args.getString(0);
                    Result<Boolean> hasKeyResult = mIdentityAuthentication.hasKey(name);
                    if(hasKeyResult.isSuccessful()) {
                        Result<KeyInfo> keyInfoResult = mIdentityAuthentication.getKey(name);
                        if(keyInfoResult.isSuccessful()) {
                            KeyInfo keyInfo = keyInfoResult.getResult();
                            JSONObject data;
                            try{
                                data = serializeKeyInfo(keyInfo);
                                result = new Result<>(true,"",data);
                            }catch (JSONException e){
                                result = new Result<>(e);
                            }
                            sendCallbackResult = true;
                        }else{
                            result = keyInfoResult;
                            sendCallbackResult = true;
                        }
                    }else{
                        result = hasKeyResult;
                        sendCallbackResult = true;
                    }
                    break;
                }
                // args holds the key name at 0, the Base64 challenge at 1 and the prompt options
                // object at 2.
                case SIGN_CHALLENGE:
                    if(this.isAuthenticating()){
                        sendCallbackResult = true;
                        result = new Result<>(new Error(ERROR_CHALLENGE_IN_PROGRESS));
                        break;
                    }
                    byte[] challenge;
                    String keyName;
                    try {
                        keyName = args.getString(0);
                        challenge = base64ToBytes(args.getString(1));
                    } catch (Throwable e) {
                        sendCallbackResult = true;
                        result = new Result<>(e);
                        // No new challenge exists yet, so this drops any earlier challenge that
                        // has ended, and challengeStatus then reports false.
                        clearProcessingChallenge();
                        break;
                    }
                    try {
                        // The prepared Signature is handed to the prompt, which reports the signed
                        // bytes, or null, through challengeCompleted.
                        final Result<Signature> signatureResult = mIdentityAuthentication.sign(keyName, challenge);
                        sendCallbackResult = false;
                        // Must run before the prompt is posted, because the prompt gets this
                        // challenge's CancellationSignal. It is read into a local before posting,
                        // so a reset in between can't leave the UI lambda without it.
                        this.startChallenge(call);
                        if(signatureResult.isSuccessful()) {
                            VerificationPromptInterface verificationDisplay;
                            try {
                                PromptInfo promptInfo = PromptInfo.fromJSON(args.getJSONObject(2));
                                verificationDisplay = getVerificationDisplay(promptInfo);
                            } catch (Throwable e) {
                                sendCallbackResult = true;
                                result = new Result<>(e);
                                // Clearing here matters because startChallenge has already run;
                                // without it the challenge would stay in progress and block every
                                // later key action.
                                clearProcessingChallenge();
                                break;
                            }
                            if (verificationDisplay != null) {
                                final CancellationSignal cancellationSignal = mInProgressChallenge.getCancellationSignal();
                                try {
                                    // The prompt must be shown on the UI thread; the result is sent later by the challenge
                                    this.cordova.getActivity().runOnUiThread(() -> {
                                        Signature signature = signatureResult.getResult();
                                        // The first lambda forwards signed bytes to
                                        // challengeCompleted, the second forwards a user cancel,
                                        // and the signal lets cancel() reach the prompt.
                                        verificationDisplay.authenticate(signature,
                                                        this.cordova.getActivity(),
                                                        challengeResult -> this.challengeCompleted(challengeResult),
                                                        () -> this.challengeCancelledByUser(),
                                                        cancellationSignal);
                                    });
                                } catch (Throwable e) {
                                    sendCallbackResult = true;
                                    result = new Result<>(e);
                                    clearProcessingChallenge();
                                    break;
                                }
                            }else{
                                sendCallbackResult = true;
                                // Drops the started challenge so it does not stay live when there
                                // is no prompt to end it.
                                clearProcessingChallenge();
                                result = new Result<>(new Error(ERROR_VERIFICATION_DISPLAY_NULL));
                                break;
                            }
                        }else{
                            sendCallbackResult = true;
                            result = signatureResult;
                            clearProcessingChallenge();
                            break;
                        }
                    } catch (Exception e) {
                        sendCallbackResult = true;
                        result = new Result<>(e);
                        clearProcessingChallenge();
                        break;
                    }
                    break;
                default:
                    sendCallbackResult = true;
                    pluginResult = new PluginResult(PluginResult.Status.INVALID_ACTION,"Invalid Action");
            }

        }catch (Throwable e){
            sendCallbackResult = true;
            // Resets pluginResult so the failure Result is sent rather than anything built before
            // the throw.
            pluginResult = null;
            result = new Result<>(e);
        }
        // A raw pluginResult comes first, then result, and last a fixed ERROR_RESULT_WAS_NULL
        // failure, so the callback gets an answer even if a provider returned null.
        if(sendCallbackResult){
            if(pluginResult != null) {
                call.sendPluginResult(pluginResult);
            }else if(result != null) {
                call.sendPluginResult(result.toPluginResult());
            }else{
                call.sendPluginResult(new Result<>(new Error(ERROR_RESULT_WAS_NULL)).toPluginResult());
            }
        }
        return true;
    }

    /**
     * Unlike cancel(), this sends nothing on the challenge's callback and does not fire its
     * CancellationSignal; the error Result sent by execute is the only reply. Afterwards
     * isAuthenticating() is false and challengeStatus reports false.
     */
    private void clearProcessingChallenge(){
        if (mInProgressChallenge != null) {
            mInProgressChallenge.markCleared();
            mInProgressChallenge = null;
        }
    }

    /**
     * Uses the fingerprint-backed provider on API 23 and above, and a Noop provider below.
     */
    private BioAuthCapabilitiesProviderInterface getBioAuthCapabilitiesProvider(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return new FingerprintManagerBioAuthCapabilitiesProvider(this.cordova.getActivity().getApplicationContext());
        }else{
            return new NoopBioAuthCapabilitiesProvider();
        }
    }

    private IdentityAuthenticationInterface getIdentityAuthentication() throws CertificateException, NoSuchAlgorithmException, KeyStoreException, IOException {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            return new IdentityAuthentication();
        }else{
            return new NoopIdentityAuthentication();
        }
    }

    /**
     * Each signChallenge builds a new prompt from that request's PromptInfo.
     */
    private VerificationPromptInterface getVerificationDisplay(PromptInfo promptInfo){
        return new BiometricVerificationPrompt(promptInfo);
    }
}

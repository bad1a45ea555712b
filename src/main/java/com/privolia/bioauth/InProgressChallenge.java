/*
 * Tracks one signChallenge request from the moment its prompt is posted until it ends. It holds
 * the JavaScript callback that gets the reply, the CancellationSignal shared with the prompt, and
 * an InProgressChallengeState with the flags and start time. cancel(), cancelFromUser() and
 * complete() each check the flags first and then clear inProgress, so only the first of them to
 * run gives the normal reply. BioAuthPlugin forwards prompt outcomes here and reads isInProgress()
 * to decide whether a new challenge may start.
 */
package com.privolia.bioauth;

import android.os.CancellationSignal;
import android.util.Log;

import com.privolia.bioauth.result.Result;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

class InProgressChallenge {
    /**
     * Messages for the Error results these methods return or send on the callback.
     */
    private static final String CHALLENGE_CANCELLED_SUCCESSFULLY = "CHALLENGE_CANCELLED_SUCCESSFULLY";
    private static final String CHALLENGE_CANCELLED_ALREADY = "CHALLENGE_CANCELLED_ALREADY";
    private static final String CHALLENGE_NOT_IN_PROGRESS = "CHALLENGE_NOT_IN_PROGRESS";
    private static final String ERROR_CHALLENGE_COMPLETED = "ERROR_CHALLENGE_COMPLETED";
    private static final String ERROR_CHALLENGE_CANCELLED = "ERROR_CHALLENGE_CANCELLED";
    private static final String ERROR_CHALLENGE_CANCELLED_BY_USER = "ERROR_CHALLENGE_CANCELLED_BY_USER";
    private static final String ERROR_CHALLENGE_CLEARED = "ERROR_CHALLENGE_CLEARED";

    private InProgressChallengeState mState;
    private CallbackContext mCallbackContext = null;

    private CancellationSignal mCancellationSignal = null;

    /**
     * Every challenge gets its own CancellationSignal, and its state starts in progress with the
     * current time.
     */
    public InProgressChallenge(CallbackContext callbackContext) {
        super();
        mCallbackContext = callbackContext;
        mCancellationSignal = new CancellationSignal();
        mState = new InProgressChallengeState();
    }

    public long getStartTime(){
        return mState.getStartTime();
    }

    public void markCleared(){
        this.setIsCleared(true);
    }

    /**
     * Gives two replies: a false Result on the signing call's callback, and a true Result returned
     * to the caller. The guards run in order, so after complete() has cleared inProgress the first
     * guard returns CHALLENGE_NOT_IN_PROGRESS, not ERROR_CHALLENGE_COMPLETED.
     */
    public Result<Boolean> cancel() {
        if(!this.isInProgress()){
            return new Result<>(new Error(CHALLENGE_NOT_IN_PROGRESS));
        }
        if(this.isCancelled()){
            return new Result<>(new Error(CHALLENGE_CANCELLED_ALREADY));
        }
        if(this.isCompleted()){
            return new Result<>(new Error(ERROR_CHALLENGE_COMPLETED));
        }
        if(this.isCleared()){
            return new Result<>(new Error(ERROR_CHALLENGE_CLEARED));
        }
        // Fires the signal shared with the prompt before the flags change and the reply is sent.
        mCancellationSignal.cancel();
        this.setIsCancelled(true);
        this.setInProgress(false);
        Result<Boolean> cancelledResult = new Result<>(false,"",null);
        mCallbackContext.sendPluginResult(cancelledResult.toPluginResult());
        return new Result<>(true,"",true);
    }

    /**
     * Unlike cancel(), this sends an Error instead of false and returns nothing; a guard that
     * fails only logs.
     */
    public void cancelFromUser(){
        if(!this.isInProgress()){
            Log.v("PrivoliaBioAuth","InProgressChallenge.cancelFromUser(): this.mInProgress == false");
            return;
        }
        if(this.isCancelled()){
            Log.v("PrivoliaBioAuth","InProgressChallenge.cancelFromUser(): this.mIsCancelled == true");
            return;
        }
        if(this.isCompleted()){
            Log.v("PrivoliaBioAuth","InProgressChallenge.cancelFromUser(): this.mIsCompleted == true");
            return;
        }
        if(this.isCleared()){
            Log.v("PrivoliaBioAuth","InProgressChallenge.cancelFromUser(): this.mIsCleared == true");
            return;
        }
        mCancellationSignal.cancel();
        this.setIsCancelled(true);
        this.setInProgress(false);
        Result<?> cancelledResult = new Result<>(new Error(ERROR_CHALLENGE_CANCELLED_BY_USER));
        mCallbackContext.sendPluginResult(cancelledResult.toPluginResult());
    }

    /**
     * A failed guard still sends a failure on the callback. A null byte array gives a false
     * result; otherwise the reply is the Base64 of the signed bytes.
     */
    void complete(Result<byte[]> result){
        if(!this.isInProgress()){
            Result<?> failure = new Result<>(new Error(CHALLENGE_NOT_IN_PROGRESS));
            mCallbackContext.sendPluginResult(failure.toPluginResult());
            return;
        }
        if(this.isCancelled()){
            Result<?> failure = new Result<>(new Error(CHALLENGE_CANCELLED_ALREADY));
            mCallbackContext.sendPluginResult(failure.toPluginResult());
            return;
        }
        if(this.isCompleted()){
            Result<?> failure = new Result<>(new Error(ERROR_CHALLENGE_COMPLETED));
            mCallbackContext.sendPluginResult(failure.toPluginResult());
            return;
        }
        Result<?> r;
        byte[] data = result.getResult();
        if(data == null) {
            r = new Result<>(false,"",null);
            mCallbackContext.sendPluginResult(r.toPluginResult());
        }else{
            r = new Result<>(true,"",BioAuthPlugin.bytesToBase64(data));
            mCallbackContext.sendPluginResult(r.toPluginResult());
        }
        // The flags change only after the reply is sent; from then on every guard in this class
        // stops at inProgress.
        this.setIsCancelled(false);
        this.setInProgress(false);
        this.setIsCompleted(true);
    }

    boolean isInProgress() {
        return mState.isInProgress();
    }

    public boolean isCompleted(){
        return mState.isCompleted();
    }

    CancellationSignal getCancellationSignal() {
        return mCancellationSignal;
    }

    public void setInProgress(boolean inProgress){
        mState.setInProgress(inProgress);
    }

    public boolean isCancelled() {
        return mState.isCancelled();
    }

    public void setIsCancelled(boolean isCancelled){
        mState.setIsCancelled(isCancelled);
    }

    public void setIsCompleted(boolean isCompleted){
        mState.setIsCompleted(isCompleted);
    }

    public boolean isCleared() {
        return mState.isCleared();
    }

    public void setIsCleared(boolean isCleared){
        mState.setIsCleared(isCleared);
    }

    /**
     * For example
     * {"inProgress":true,"isCancelled":false,"isCompleted":false,"isCleared":false,"startTime":<ms>}
     * while a prompt is showing.
     */
    public JSONObject stateAsJson() throws JSONException {
        JSONObject status = new JSONObject();
        status.put("inProgress",this.isInProgress());
        status.put("isCancelled",this.isCancelled());
        status.put("isCompleted",this.isCompleted());
        status.put("isCleared",this.isCleared());
        status.put("startTime",this.getStartTime());
        return status;
    }
}

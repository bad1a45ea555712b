/*
 * Carries a success flag, error text, typed payload and optional exception, and serializes them to
 * JSON under the keys error, success, result and exception. For Cordova, the status is OK or ERROR
 * depending on the flag.
 */
package com.privolia.bioauth.result;

import android.util.Log;

import com.privolia.bioauth.messages.Messages;

import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class Result<T>
{
    private boolean mSuccess = false;
    private String mError = "";
    private T mResult = null;
    private Throwable mException = null;

    /**
     * Leaves success false and the result null.
     */
    public Result(Throwable exc)
    {
        mException = exc;
        // A thrown IllegalStateException, for example, gives the error
        // "java.lang.IllegalStateException".
        mError = exc.getClass().getCanonicalName();
    }

    public Result(boolean success, String error, T result)
    {
        mSuccess = success;
        mError = error;
        mResult = result;
    }

    public boolean isSuccessful()
    {
        return mSuccess;
    }

    public String getError()
    {
        return mError;
    }

    public T getResult()
    {
        return mResult;
    }

    public PluginResult toPluginResult()
    {
        return new PluginResult( isSuccessful() ? PluginResult.Status.OK : PluginResult.Status.ERROR, this.serialize());
    }

    public JSONObject serialize()
    {
        JSONObject result = new JSONObject();
        try {
            // A null error or result removes that key rather than storing null. Arrays and
            // collections go out as JSON arrays.
            result.put("error", getError());
            result.put("success", isSuccessful());
            result.put("result", getResult() == null ? null : JSONObject.wrap(getResult()));

            // Only the Throwable constructor sets mException, so only those results carry the
            // nested description built by Messages.
            if (mException != null) {
                result.put("exception", Messages.createThrowableMessage(getException()));
            }
        }
        catch (JSONException e) {
            Log.e("PrivoliaBioAuth", e.getMessage());
            // A failed put yields null rather than a partial object.
            return null;
        }
        return result;
    }

    public Throwable getException()
    {
        return mException;
    }
}

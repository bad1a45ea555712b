/*
 * Turns a Throwable into a JSONObject with a platform marker, the fixed error code "EXC", class
 * name, message, stack trace, suppressed throwables and its nested cause chain. On any failure
 * while building, it logs under TAG and returns an empty object.
 */
package com.privolia.bioauth.messages;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Messages
{
    public static final String TAG = "PrivoliaBioAuth";

    public static final String OS = "OS";
    public static final String ANDROID = "ANDROID";

    public static final String ERROR_CODE = "ERROR_CODE";
    public static final String EXCEPTION_CLASS = "EXCEPTION_CLASS";
    public static final String EXCEPTION_MESSAGE = "EXCEPTION_MESSAGE";
    public static final String EXCEPTION_CAUSE = "EXCEPTION_CAUSE";
    public static final String EXCEPTION_STACKTRACE = "EXCEPTION_STACKTRACE";
    public static final String EXCEPTION_SUPPRESSED = "EXCEPTION_SUPPRESSED";
    public static final String ERROR_MESSAGE = "ERROR_MESSAGE";

    public static JSONObject createThrowableMessage(Throwable throwable)
    {
        JSONObject result = new JSONObject();

        try {
            Throwable ex = throwable.getCause();

            result.put(OS, ANDROID);
            result.put(ERROR_CODE, "EXC");
            // getCanonicalName is null for anonymous and local classes, and putting null removes
            // the key, so such exceptions have no EXCEPTION_CLASS entry; the same holds for a null
            // message.
            result.put(EXCEPTION_CLASS, throwable.getClass().getCanonicalName());
            result.put(EXCEPTION_MESSAGE, throwable.getMessage());

            // For A caused by B caused by C, C's description sits at EXCEPTION_CAUSE inside A's
            // EXCEPTION_CAUSE.
            if (ex != null) {
                result.put(EXCEPTION_CAUSE, createThrowableMessage(ex));
            }

            result.put(EXCEPTION_STACKTRACE, JSONObject.wrap(throwable.getStackTrace()));
            result.put(EXCEPTION_SUPPRESSED, JSONObject.wrap(throwable.getSuppressed()));
        }
        catch (JSONException | NullPointerException ex) {
            Log.e(TAG, ex.getMessage());
            return new JSONObject();
        }
        catch (Throwable ex) {
            Log.e(TAG, ex.getMessage());
            return new JSONObject();
        }
        return result;
    }
}

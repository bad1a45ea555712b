/*
 * Cordova plugin whose one handled action, "minimize", sends the app's task to the background and
 * reports success with 1; any other action returns false.
 */
package privolia;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class MinimizeAndroid extends CordovaPlugin
{
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        if (action.equals("minimize"))
        {
            // true moves the task back even when this activity is not its root.
            this.cordova.getActivity().moveTaskToBack(true);
            callbackContext.success(1);
            return true;
        }
        return false;
    }
}

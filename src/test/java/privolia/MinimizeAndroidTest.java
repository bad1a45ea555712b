/*
 * Checks that the MinimizeAndroid plugin's minimize action sends the app's task to the back and
 * answers OK, and that any other action answers INVALID_ACTION.
 */
package privolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.privolia.bioauth.CordovaHost;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MinimizeAndroidTest {
    @Test
    public void minimizeMovesTheTaskToTheBack() throws Exception {
        CordovaHost host = new CordovaHost();
        CordovaHost.Answer answer = host.call("MinimizeAndroid", "minimize");
        assertEquals(PluginResult.Status.OK.ordinal(), answer.status);
        // The raw payload is in Cordova's message encoding, where n marks a number, so this answer
        // carries the number 1.
        assertEquals("n1", answer.payload);
        assertTrue(shadowOf(host.activity).isTaskMovedToBack());
    }

    @Test
    public void unknownActionIsInvalid() throws Exception {
        CordovaHost.Answer answer = new CordovaHost().call("MinimizeAndroid", "maximize");
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), answer.status);
    }
}

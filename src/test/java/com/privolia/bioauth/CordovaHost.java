package com.privolia.bioauth;

import static org.robolectric.Shadows.shadowOf;

import android.util.Xml;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.xmlpull.v1.XmlPullParser;

import java.io.FileReader;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import keystore.AndroidKeyStoreProvider;

/**
 * An app as cordova-android builds one: an AppCompatActivity, CordovaWebViewImpl over the
 * SystemWebViewEngine, and a PluginManager fed the features of plugin.xml. Calls go in through the
 * page's _cordovaNative bridge and answers come out of its message queue, as the JS side reads them.
 * The device's keystore is the stand-in in stubs/.
 */
public class CordovaHost {
    /** One PluginResult as the JS side receives it. */
    public static class Answer {
        public final int status;
        public final String payload;

        Answer(int status, String payload) {
            this.status = status;
            this.payload = payload;
        }

        public JSONObject json() throws Exception {
            return new JSONObject(payload);
        }
    }

    public final AppCompatActivity activity;
    private final ExposedJsApi bridge;
    private final int secret;
    private final Map<String, List<Answer>> answers = new HashMap<>();
    private int callbackId = 0;

    public CordovaHost() throws Exception {
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreProvider());
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

        ConfigXmlParser config = new ConfigXmlParser();
        XmlPullParser plugin = Xml.newPullParser();
        plugin.setInput(new FileReader("plugin.xml"));
        config.parse(plugin);
        SystemWebViewEngine engine = new SystemWebViewEngine(activity, config.getPreferences());
        new CordovaWebViewImpl(engine).init(new CordovaInterfaceImpl(activity), config.getPluginEntries(), config.getPreferences());

        // cordova.js enables the bridge through prompt("gap_init:0"): polling mode, and the secret
        WebView view = (WebView) engine.getView();
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "https://localhost/", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
    }

    /** cordova.exec(service, action, args): returns the callback id whose answers answers() lists. */
    public String exec(String service, String action, Object... args) throws Exception {
        String id = service + ++callbackId;
        String arguments = new JSONArray(args).toString();
        System.out.println("exec " + service + "." + action + " " + arguments);
        answers.put(id, new ArrayList<>());
        receive(bridge.exec(secret, service, action, id, arguments));
        return id;
    }

    /** The answers the callback has received, after the UI thread's posted work has run. */
    public List<Answer> answers(String id) throws Exception {
        ShadowLooper.idleMainLooper();
        receive(bridge.retrieveJsMessages(secret, false));
        return answers.get(id);
    }

    /** The first answer of a call made now. */
    public Answer call(String service, String action, Object... args) throws Exception {
        return answers(exec(service, action, args)).get(0);
    }

    /** Unpacks the queue's "length message" frames as cordova.js does. */
    private void receive(String messages) {
        while (messages != null && !messages.isEmpty() && !messages.equals("*")) {
            int space = messages.indexOf(' ');
            int length = Integer.parseInt(messages.substring(0, space));
            String message = messages.substring(space + 1, space + 1 + length);
            messages = messages.substring(space + 1 + length);
            int statusEnd = message.indexOf(' ', 2);
            int idEnd = message.indexOf(' ', statusEnd + 1);
            String id = message.substring(statusEnd + 1, idEnd);
            Answer answer = new Answer(Integer.parseInt(message.substring(2, statusEnd)), message.substring(idEnd + 1));
            System.out.println("  " + id + " got status " + answer.status + ": " + answer.payload);
            answers.get(id).add(answer);
        }
    }
}

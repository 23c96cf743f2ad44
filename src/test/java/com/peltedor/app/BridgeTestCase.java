/*
 * Base class for Robolectric tests that start MainActivity and call plugins through the bridge's
 * JavaScript interface. Each test gets a fresh activity and bridge from startActivity. post sends
 * a message shaped like a web-layer call, and answer polls the WebView's last evaluated script
 * until the reply for that callback id shows up. call chains the two for the common case, while
 * tests that must act between the request and the reply use post and answer separately.
 */
package com.peltedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicInteger;

/** Starts MainActivity as Android does and calls plugin methods the way the web layer does. */
public abstract class BridgeTestCase {

    /**
     * Static so callback ids stay distinct across every test in the JVM run, e.g. test1, test2 and
     * so on.
     */
    private static final AtomicInteger callbackIds = new AtomicInteger();
    protected MainActivity activity;
    protected Bridge bridge;

    @Before
    public void startActivity() {
        // The shadow WebView is given a current package and version before setup() runs onCreate,
        // which builds the bridge.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        bridge = activity.getBridge();
    }

    /** Posts the call to the bridge and returns its callback id. */
    protected String post(String pluginId, String methodName, JSONObject options) throws Exception {
        String callbackId = "test" + callbackIds.incrementAndGet();
        JSONObject message = new JSONObject()
            .put("type", "message")
            .put("callbackId", callbackId)
            .put("pluginId", pluginId)
            .put("methodName", methodName)
            .put("options", options);
        // The bridge registers its MessageHandler on the WebView as the "androidBridge" JavaScript
        // interface, and the web layer posts its calls to it.
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Waits for the answer the bridge sends to the web layer: {"success":…,"data"|"error":…}. */
    protected JSONObject answer(String callbackId) throws Exception {
        // Polls 1500 times at 20 ms each, about 30 seconds, because plugins may answer from a
        // background thread.
        for (int attempt = 0; attempt < 1500; attempt += 1) {
            // Runs pending main-looper work so replies posted to the main thread reach the
            // WebView.
            shadowOf(Looper.getMainLooper()).idle();
            String script = shadowOf(bridge.getWebView()).getLastEvaluatedJavascript();
            if (script != null && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                // The evaluated script wraps the reply JSON in JavaScript, so the text from the
                // first '{' to the last '}' is the reply object.
                return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1));
            }
            Thread.sleep(20);
        }
        throw new AssertionError("No answer for " + callbackId);
    }

    protected JSONObject call(String pluginId, String methodName, JSONObject options) throws Exception {
        return answer(post(pluginId, methodName, options));
    }
}

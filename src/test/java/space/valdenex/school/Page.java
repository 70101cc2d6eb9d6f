/*
 * Hosts MainActivity under Robolectric and plays the web page's side of the Capacitor bridge. post
 * sends a message to the WebView's JavaScript interface, and answer turns the JavaScript the
 * bridge evaluates back into the JSObject it carries. Every post gets a new callback id. answer
 * matches evaluated scripts to ids and keeps those meant for other ids until they are asked for.
 * Test classes using it must install ShadowServiceWorkerController through @Config.
 */
package space.valdenex.school;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebView;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app as Robolectric hosts it, and the web page's side of the Capacitor bridge: plugin calls
 * are posted to the WebView's "androidBridge" interface and answered through evaluateJavascript.
 */
final class Page {
    final ActivityController<MainActivity> app;
    /**
     * Counts posts so ids run cb1, cb2 and so on, never repeating within one Page.
     */
    private int callbacks;
    /** What the bridge evaluated and no answer() has taken yet. */
    private final List<String> answers = new ArrayList<>();
    /**
     * The script seen after the previous task. Keeping it stops the same evaluation from being
     * queued twice while tasks run that evaluate nothing new.
     */
    private String last;

    private Page(ActivityController<MainActivity> app) {
        this.app = app;
    }

    /** Starts MainActivity with the given intent, as the launcher or a tap would. */
    static Page open(Intent intent) {
        // A WebView package is set on the shadow before the activity is built, so the bridge finds
        // one when it starts.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() carries the activity through create, start and resume, so the bridge and its
        // plugins exist when open returns.
        return new Page(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    WebView webView() {
        return app.get().getBridge().getWebView();
    }

    /** Calls a plugin method and returns the bridge's answer to it. */
    JSObject call(String plugin, String method, JSObject options) throws Exception {
        // Blocks until the answer arrives, or fails the test after ten seconds.
        return answer(post(plugin, method, options));
    }

    /** Posts a plugin call as the page does; returns its callback id. */
    String post(String plugin, String method, JSObject options) {
        String id = "cb" + ++callbacks;
        // The message has the shape the page's script sends. It goes straight to the bridge's
        // "androidBridge" handler rather than through JavaScript.
        JSObject msg = new JSObject();
        msg.put("type", "message");
        msg.put("callbackId", id);
        msg.put("pluginId", plugin);
        msg.put("methodName", method);
        msg.put("options", options);
        ((MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge"))
                .postMessage(msg.toString());
        return id;
    }

    /** Adds a listener for a plugin event, as the page does; its events are answers to the returned id. */
    String listen(String plugin, String event) {
        JSObject options = new JSObject();
        options.put("eventName", event);
        // Every event for this listener is answered under the returned id, so each answer(id) call
        // takes the next event.
        return post(plugin, "addListener", options);
    }

    /** Runs the main looper until the bridge answers the callback (plugin threads run meanwhile). */
    JSObject answer(String id) throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Ten-second budget; if no matching script turns up in time, fail() ends the test.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            // Stored scripts are matched on their callbackId. A match is removed, so the next
            // answer for the same listener id takes a later event.
            for (String js : answers) {
                if (js.contains("\"callbackId\":\"" + id + "\"")) {
                    answers.remove(js);
                    // The JSON is cut out between the first "(" and the last ")" of the evaluated
                    // call.
                    return new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
                }
            }
            // When the main looper is idle, plugin work on other threads may still be running, so
            // it waits briefly and looks again.
            if (main.isIdle()) { Thread.sleep(5); continue; }
            main.runOneTask();
            // Only the most recent evaluation is visible, so it is read after every single task.
            String js = shadowOf(webView()).getLastEvaluatedJavascript();
            if (js != null && js != last) answers.add(js);
            last = js;
        }
        fail("no answer for " + id);
        return null;
    }

    /** Robolectric has no WebView provider, so the service-worker controller is a no-op here. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // A controller with no settings and a client setter that does nothing, handed out
            // wherever the app asks for the instance.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {}
            };
        }
    }
}

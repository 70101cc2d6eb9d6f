/*
 * Bridges the web app to native Android features. It hands over routes from notification taps and
 * keeps the static foreground and openChat flags that RichNotifier reads. It also reports
 * permissions, stores widget data and serves the photo library. A route in the starting intent is
 * captured in load and handed out once by getLaunchRoute; routes arriving later come through
 * handleOnNewIntent as "openRoute" events. Media methods check mediaState first and run the
 * Gallery work on Gallery.io.
 */
package space.valdenex.school;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(name = "SchoolNative", permissions = {
        @Permission(alias = "media", strings = { "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO" }),
        @Permission(alias = "mediaPartial", strings = { "android.permission.READ_MEDIA_VISUAL_USER_SELECTED" }),
        @Permission(alias = "storage", strings = { "android.permission.READ_EXTERNAL_STORAGE" })
})
public class SchoolNativePlugin extends Plugin {

    // Single preferences file shared by widget data and RichNotifier's chat history.
    static final String PREFS = "school_native";
    // Intent extra key written by RichNotifier.open and by chat shortcut intents.
    static final String EXTRA_ROUTE = "school_route";

    /** Native shared preferences file (widget data, chat history). */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Web route that launched the app, claimed once by getLaunchRoute. */
    private String launchRoute = null;

    /** Chat route currently on screen ("/messages/<id>") — read by
     *  RichNotifier to suppress that chat's system push. */
    static volatile String openChat = null;

    /** Whether the app's activity is currently in the foreground. */
    static volatile boolean foreground = false;

    @Override
    public void load() {
        // Removing the extra after reading keeps a reused activity intent from replaying the same
        // route.
        Intent start = getActivity().getIntent();
        if (start != null && start.hasExtra(EXTRA_ROUTE)) {
            launchRoute = start.getStringExtra(EXTRA_ROUTE);
            start.removeExtra(EXTRA_ROUTE);
        }
        // The activity is showing when the plugin loads, and no resume callback has run yet to set
        // the flag.
        foreground = true;
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // The web page is already up, so push the route over the bridge.
        super.handleOnNewIntent(intent);
        // The third argument retains the event until a listener is registered, so a route arriving
        // before the page subscribes is not lost.
        if (intent != null && intent.hasExtra(EXTRA_ROUTE)) {
            String route = intent.getStringExtra(EXTRA_ROUTE);
            intent.removeExtra(EXTRA_ROUTE);
            JSObject data = new JSObject();
            data.put("route", route);
            notifyListeners("openRoute", data, true);
        }
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // Together with handleOnPause, keeps the foreground flag in step with the activity, which
        // RichNotifier checks before suppressing a chat push.
        foreground = true;
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        foreground = false;
    }

    // ---- Permission status for the app's permission gate --------------------

    @PluginMethod
    public void permissionStatus(PluginCall call) {
        Context ctx = getContext();
        JSObject res = new JSObject();
        // Each entry is a boolean: true only when granted or, for notifications, enabled.
        res.put("camera", ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED);
        res.put("microphone", ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
        res.put("notifications", NotificationManagerCompat.from(ctx).areNotificationsEnabled());
        call.resolve(res);
    }

    @PluginMethod
    public void openAppSettings(PluginCall call) {
        // Opens this app's system details screen; NEW_TASK is added because the start goes through
        // the plugin context.
        Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(i);
        call.resolve();
    }

    @PluginMethod
    public void getLaunchRoute(PluginCall call) {
        JSObject res = new JSObject();
        // Resolves with a null route when none was captured, and clears the route, so a second
        // call also gets null.
        res.put("route", launchRoute);
        launchRoute = null;
        call.resolve(res);
    }

    // Lessons (JSON array) + class label for the home-screen widget.
    @PluginMethod
    public void setWidgetData(PluginCall call) {
        String lessons = call.getString("lessons", "[]");
        String label = call.getString("classLabel", "");
        // The lessons string is stored as given, without validation, and the widget is refreshed
        // right after.
        prefs(getContext()).edit().putString("lessons", lessons).putString("class_label", label).apply();
        LessonsWidget.updateAll(getContext());
        call.resolve();
    }

    /** The chat currently on screen (web-relative "/messages/<id>", or null).
     *  Suppresses that chat's system push while it's focused. */
    @PluginMethod
    public void setOpenChat(PluginCall call) {
        // A missing "link" resets openChat to null, which ends suppression.
        openChat = call.getString("link", null);
        // Opening a chat drops its notification and recent-messages memory.
        if (openChat != null && openChat.startsWith("/messages/")) {
            NotificationManager nm = (NotificationManager)
                    getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // "/messages/42" becomes tag "chat:42", which must equal the tag the server sends for
            // that chat's pushes. Both id ID and id 0 are cancelled under that tag, and the stored
            // history is dropped.
            String tag = "chat:" + openChat.substring("/messages/".length());
            nm.cancel(tag, RichNotifier.ID);
            nm.cancel(tag, 0);
            RichNotifier.forget(getContext(), tag);
        }
        call.resolve();
    }

    // ---- Media library ------------------------------------------------------

    private boolean granted(String perm) {
        return ContextCompat.checkSelfPermission(getContext(), perm) == PackageManager.PERMISSION_GRANTED;
    }

    /** Current photo-library grant:
     *  "granted" | "limited" (API 34+ Select-photos) | "denied" | "prompt". */
    private String mediaState() {
        // On API 33+ either an image or a video grant counts as full access. Partial selection is
        // only checked on 34+. Otherwise Capacitor's state for the alias decides between denied
        // and prompt.
        if (Build.VERSION.SDK_INT >= 33) {
            if (granted(Manifest.permission.READ_MEDIA_IMAGES)
                    || granted(Manifest.permission.READ_MEDIA_VIDEO)) return "granted";
            if (Build.VERSION.SDK_INT >= 34 && granted(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) return "limited";
            return getPermissionState("media") == PermissionState.DENIED ? "denied" : "prompt";
        }
        if (granted(Manifest.permission.READ_EXTERNAL_STORAGE)) return "granted";
        return getPermissionState("storage") == PermissionState.DENIED ? "denied" : "prompt";
    }

    @PluginMethod
    public void mediaPermission(PluginCall call) {
        JSObject res = new JSObject();
        res.put("state", mediaState());
        call.resolve(res);
    }

    @PluginMethod
    public void requestMedia(PluginCall call) {
        // Requests only the aliases the running API level uses; "mediaPartial" is included from 34
        // so the system can offer partial selection.
        String[] aliases = Build.VERSION.SDK_INT >= 34
                ? new String[] { "media", "mediaPartial" }
                : Build.VERSION.SDK_INT >= 33
                    ? new String[] { "media" }
                    : new String[] { "storage" };
        requestPermissionForAliases(aliases, call, "mediaPermsDone");
    }

    @PermissionCallback
    private void mediaPermsDone(PluginCall call) {
        // Resolves with the new state even after a refusal, so callers read "denied" rather than
        // getting an error.
        JSObject res = new JSObject(); res.put("state", mediaState()); call.resolve(res);
    }

    @PluginMethod
    public void recentMedia(PluginCall call) {
        String s = mediaState();
        // Only full or limited access proceeds; other states reject with the code "NO_ACCESS".
        if (!s.equals("granted") && !s.equals("limited")) {
            call.reject("\u041d\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u0444\u043e\u0442\u043e", "NO_ACCESS"); return;
        }
        // Paging defaults are offset 0 and 48 items, passed on unchanged.
        int offset = call.getInt("offset", 0);
        int limit = call.getInt("limit", 48);
        // Runs off the bridge thread; a failure without a message is rejected with a fixed text.
        Gallery.io.execute(() -> {
            try { call.resolve(Gallery.recent(getContext(), offset, limit)); }
            catch (Exception e) { call.reject(e.getMessage() == null ? "\u0413\u0430\u043b\u0435\u0440\u0435\u044f \u043d\u0435\u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430" : e.getMessage()); }
        });
    }

    @PluginMethod
    public void mediaFile(PluginCall call) {
        String uri = call.getString("uri");
        String mime = call.getString("mime", "");
        if (uri == null || !uri.startsWith("content://media/")) { call.reject("\u041d\u0435\u0432\u0435\u0440\u043d\u044b\u0439 \u0430\u0434\u0440\u0435\u0441 \u0444\u0430\u0439\u043b\u0430"); return; }
        Gallery.io.execute(() -> {
            try {
                JSObject res = new JSObject(); res.put("path", Gallery.fileFor(getContext(), uri, mime));
                call.resolve(res);
            } catch (Exception e) { call.reject("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0444\u043e\u0442\u043e"); }
        });
    }
}

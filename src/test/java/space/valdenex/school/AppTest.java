/*
 * Drives MainActivity through Robolectric with the Page helper and checks what the page and the
 * system see. It covers both plugins registered on the bridge, the window laid out into the
 * display cutout, routes handed over from launch intents, and the permission and settings calls.
 * Each test opens a fresh Page, so launch extras come only from the intent that test builds.
 */
package space.valdenex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.WindowManager;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app starts with its plugins, routes reach the page, the permission gate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.ShadowServiceWorkerController.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The launcher-style intent aimed at MainActivity; tests add route extras to it.
     */
    private Intent launcher() {
        return Intent.makeMainActivity(new ComponentName(app, MainActivity.class));
    }

    @Test
    public void launcherStartsBridgeEdgeToEdgeWithBothPlugins() {
        Page page = Page.open(launcher());
        MainActivity activity = page.app.get();
        assertNotNull(activity.getBridge().getPlugin("SchoolNative"));
        assertNotNull(activity.getBridge().getPlugin("PushNotifications"));
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS, activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
        // foreground is a static on the plugin, so this only holds once Page.open's setup() has
        // resumed the activity.
        assertTrue(SchoolNativePlugin.foreground);
    }

    @Test
    public void coldStartRouteIsClaimedOnceAndLaterRoutesArriveAsEvents() throws Exception {
        Page page = Page.open(launcher().putExtra(SchoolNativePlugin.EXTRA_ROUTE, "/messages/7"));
        // The first getLaunchRoute returns the intent's route and consumes it. The second answer
        // has no route key at all, so asking again never navigates twice.
        assertEquals("/messages/7", page.call("SchoolNative", "getLaunchRoute", new JSObject()).getJSObject("data").getString("route"));
        assertFalse(page.call("SchoolNative", "getLaunchRoute", new JSObject()).getJSObject("data").has("route"));

        // A second intent to the running activity, as a notification tap would send. Its route
        // must reach the page as an openRoute event rather than through getLaunchRoute. The
        // listener added after the intent still receives it.
        page.app.newIntent(new Intent(app, MainActivity.class).putExtra(SchoolNativePlugin.EXTRA_ROUTE, "/schedule"));
        JSObject event = page.answer(page.listen("SchoolNative", "openRoute"));
        assertEquals("/schedule", event.getJSObject("data").getString("route"));
    }

    @Test
    public void permissionStatusFollowsGrantsAndSettingsOpenForThisApp() throws Exception {
        Page page = Page.open(launcher());
        // Grants and the notification switch change after the page is open, so permissionStatus
        // must read them at call time, not at startup.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);

        JSObject status = page.call("SchoolNative", "permissionStatus", new JSObject()).getJSObject("data");
        assertTrue(status.getBool("camera"));
        assertFalse(status.getBool("microphone"));
        assertFalse(status.getBool("notifications"));

        assertTrue(page.call("SchoolNative", "openAppSettings", new JSObject()).getBool("success"));
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is opened for this app's own package, passed as a package: URI.
        assertEquals("package:space.valdenex.school", settings.getDataString());
    }
}

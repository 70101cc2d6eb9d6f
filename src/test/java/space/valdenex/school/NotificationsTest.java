/*
 * Feeds data pushes to SchoolMessagingService the way Firebase would, then inspects three things:
 * what the shadow notification manager received, which dynamic shortcut was published, and what
 * reached the PushNotifications plugin and the page. The @Before step clears the static state both
 * plugins keep, so a test without Page.open behaves as if the app were not running. chat builds
 * chat pushes on top of push. style and route read back the posted MessagingStyle and the route a
 * PendingIntent carries.
 */
package space.valdenex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutManager;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.capacitorjs.plugins.pushnotifications.PushNotificationsPlugin;
import com.getcapacitor.JSObject;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;

/** Rich pushes as Firebase delivers them, and the chat that is open on screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.ShadowServiceWorkerController.class)
public class NotificationsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager posted = shadowOf(nm);

    @Before
    public void noAppRunning() {
        // staticBridge and lastMessage are statics on the push plugin, as are foreground and
        // openChat on SchoolNativePlugin, so they would otherwise carry over from the previous
        // test.
        PushNotificationsPlugin.staticBridge = null;
        PushNotificationsPlugin.lastMessage = null;
        SchoolNativePlugin.foreground = false;
        SchoolNativePlugin.openChat = null;
    }

    /** Hands a data push to the app's messaging service, as Firebase does. */
    private RemoteMessage push(String... pairs) {
        // Arguments alternate key and value; an odd count throws on pairs[i + 1].
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
        RemoteMessage message = new RemoteMessage(data);
        // Each push builds a fresh service instance and calls onMessageReceived directly on the
        // test thread.
        Robolectric.setupService(SchoolMessagingService.class).onMessageReceived(message);
        return message;
    }

    private RemoteMessage chat(String chatId, String body, String... more) {
        // Base fields of a rich chat push. The tag "chat:<id>" is both the notification tag and
        // the shortcut id, and link is the route opened on tap.
        String[] pairs = { "rich", "1", "kind", "chat", "tag", "chat:" + chatId, "link", "/messages/" + chatId,
                "channel", "messages", "sender", "Анна Петрова", "senderId", "u17", "body", body };
        // Extra pairs are appended after the base ones. Later putString calls replace earlier
        // ones, so extras can add keys such as conv or override a base value.
        String[] all = new String[pairs.length + more.length];
        System.arraycopy(pairs, 0, all, 0, pairs.length);
        System.arraycopy(more, 0, all, pairs.length, more.length);
        return push(all);
    }

    private static String route(PendingIntent pi) {
        // The route is the EXTRA_ROUTE extra of the intent the PendingIntent would start.
        return shadowOf(pi).getSavedIntent().getStringExtra(SchoolNativePlugin.EXTRA_ROUTE);
    }

    private NotificationCompat.MessagingStyle style(String tag) {
        // Rich notifications are looked up by tag under the shared RichNotifier.ID, so each tag
        // holds one notification that later pushes replace.
        return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted.getNotification(tag, RichNotifier.ID));
    }

    @Test
    public void chatPushPostsAConversationAndReachesThePage() throws Exception {
        Page page = Page.open(new Intent(app, MainActivity.class));
        // The listener is registered before the push, so the page receives the push event as an
        // answer to this id.
        String events = page.listen("PushNotifications", "pushNotificationReceived");

        chat("7", "Привет");
        Notification n = posted.getNotification("chat:7", RichNotifier.ID);
        assertEquals("messages", n.getChannelId());
        assertEquals("chat:7", n.getShortcutId());
        // The conversation shortcut is published under the same id the notification names as its
        // shortcut.
        assertEquals("chat:7", app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getId());
        assertEquals("Анна Петрова", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Привет", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("/messages/7", route(n.contentIntent));
        assertEquals(1, n.actions.length);
        assertEquals("/messages/7", route(n.actions[0].actionIntent));
        NotificationCompat.MessagingStyle style = style("chat:7");
        assertFalse(style.isGroupConversation());
        assertEquals("Привет", style.getMessages().get(0).getText());
        assertEquals("Анна Петрова", style.getMessages().get(0).getPerson().getName());

        // The event wraps the push's data fields, so body sits under data.data.
        assertEquals("Привет", page.answer(events).getJSObject("data").getJSObject("data").getString("body"));
    }

    @Test
    public void linesGrowToSevenWhileShownAndStartOverOnceGone() {
        for (int i = 1; i <= 9; i++) chat("7", "line " + i);
        Notification n = posted.getNotification("chat:7", RichNotifier.ID);
        assertEquals(7, n.number);
        assertEquals(7, style("chat:7").getMessages().size());
        assertEquals("line 3", style("chat:7").getMessages().get(0).getText());
        assertEquals("line 9", style("chat:7").getMessages().get(6).getText());

        // Once the notification is gone, the next push starts a new history holding just that
        // message.
        nm.cancelAll();
        chat("7", "again");
        assertEquals(1, style("chat:7").getMessages().size());
    }

    @Test
    public void groupChatIsTitledByItsConversation() {
        // A conv field makes it a group conversation titled by conv, and the shortcut's short
        // label uses the same title.
        chat("12", "Завтра контрольная", "conv", "9Б класс");
        assertTrue(style("chat:12").isGroupConversation());
        assertEquals("9Б класс", style("chat:12").getConversationTitle());
        assertEquals("9Б класс", app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getShortLabel());
    }

    @Test
    public void schoolPushPostsBigTextOnItsChannel() {
        // A rich push without kind becomes a big-text notification tagged by its link. The "quiet"
        // channel gives low priority, and label becomes the summary line.
        push("rich", "1", "title", "Собрание", "body", "В пятницу в 18:00", "label", "Новости", "link", "/news/3", "channel", "quiet");
        Notification n = posted.getNotification("/news/3", RichNotifier.ID);
        assertEquals("quiet", n.getChannelId());
        assertEquals(Notification.PRIORITY_LOW, n.priority);
        assertEquals("Собрание", n.extras.getString(Notification.EXTRA_TITLE_BIG));
        assertEquals("В пятницу в 18:00", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Новости", n.extras.getString(Notification.EXTRA_SUMMARY_TEXT));
        assertEquals("/news/3", route(n.actions[0].actionIntent));

        // With no channel given, it goes to "school" at high priority.
        push("rich", "1", "title", "Каникулы", "link", "/news/4");
        n = posted.getNotification("/news/4", RichNotifier.ID);
        assertEquals("school", n.getChannelId());
        assertEquals(Notification.PRIORITY_HIGH, n.priority);
    }

    @Test
    public void plainPushesAndSwitchedOffNotificationsPostNothingButReachThePlugin() {
        // With rich "0" nothing is posted, but the message still reaches the push plugin as
        // lastMessage.
        RemoteMessage plain = push("rich", "0", "title", "Собрание", "link", "/news/3");
        assertEquals(0, posted.size());
        assertSame(plain, PushNotificationsPlugin.lastMessage);

        // With notifications switched off, even a rich push posts nothing, yet it still reaches
        // the plugin.
        posted.setNotificationsEnabled(false);
        RemoteMessage rich = chat("7", "Привет");
        assertEquals(0, posted.size());
        assertSame(rich, PushNotificationsPlugin.lastMessage);
    }

    @Test
    public void openChatDropsItsNotificationAndHidesItsPushesWhileInFront() throws Exception {
        Page page = Page.open(new Intent(app, MainActivity.class));
        chat("5", "first");
        chat("5", "second");
        JSObject open = new JSObject();
        open.put("link", "/messages/5");
        // Marking chat 5 open cancels its notification and deletes its stored history from the
        // plugin's preferences.
        page.call("SchoolNative", "setOpenChat", open);
        assertNull(posted.getNotification("chat:5", RichNotifier.ID));
        assertFalse(SchoolNativePlugin.prefs(app).contains("hist:chat:5"));

        // While the activity is in front, pushes for the open chat are not posted.
        chat("5", "hidden");
        assertEquals(0, posted.size());

        // Once paused, the same chat's pushes are posted again from an empty history, so only one
        // message shows.
        page.app.pause();
        chat("5", "shown");
        assertEquals(1, style("chat:5").getMessages().size());

        page.app.resume();
        // Empty options clear the open chat, and the notification posted while paused stays.
        page.call("SchoolNative", "setOpenChat", new JSObject());
        assertNull(SchoolNativePlugin.openChat);
        assertNotNull(posted.getNotification("chat:5", RichNotifier.ID));
    }
}

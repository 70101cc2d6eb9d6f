/*
 * Turns a push data map into a posted Android notification. show drops pushes when notifications
 * are disabled or the chat is already open, makes sure the channels exist, and builds a common
 * builder with a tap intent. It then hands that builder to chat or school for the kind-specific
 * style and posts it under the payload tag. For chats, recent messages are stored in shared
 * preferences under "hist:" plus the tag, and are reused only while a notification with that tag
 * is still active. The avatar, groupTile and emojiTile helpers draw 160-pixel bitmaps used as
 * large, person and shortcut icons.
 */
package space.valdenex.school;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds native notifications from rich push data payloads: chats get a
 * MessagingStyle with avatars and a short tail of recent messages, other
 * pushes get an emoji tile with BigTextStyle.
 *
 * Notifications are posted under the payload's tag, so a newer push for the
 * same conversation replaces the previous one in place.
 *
 * Recent messages are kept as a small ring buffer in the plugin's prefs file.
 * It only grows while an earlier notification with the same tag is still
 * shown; otherwise it starts over.
 */
final class RichNotifier {

    /**
     * Fixed notification id for every post. Different conversations are told apart by tag, and
     * SchoolNativePlugin.setOpenChat cancels with this same id.
     */
    static final int ID = 1;
    static final int ACCENT = 0xFF3BE3A2;
    /**
     * Upper bound on stored history entries: when the eighth message arrives, the oldest is
     * removed and seven remain.
     */
    private static final int MAX_LINES = 7;

    private RichNotifier() {}

    /**
     * Reads the keys link, tag, channel, at and kind from d, and returns without posting if the
     * user has notifications turned off for the app.
     */
    static void show(Context ctx, Map<String, String> d) {
        if (!NotificationManagerCompat.from(ctx).areNotificationsEnabled()) return;

        // Suppress when the user is already in that exact chat.
        String link = val(d, "link", "/");
        // Suppression needs both the foreground flag and an exact string match: link
        // "/messages/42" is dropped only while openChat is also "/messages/42".
        if (SchoolNativePlugin.foreground && link.equals(SchoolNativePlugin.openChat)) return;

        // The tag defaults to the link, so two tagless pushes with the same link still replace
        // each other.
        String tag = val(d, "tag", link);
        String chan = val(d, "channel", "school");
        // Channels have to exist before notify on API 26+, so this runs on every show, ahead of
        // building.
        ensureChannels(ctx);
        // "at" is parsed as epoch milliseconds; a missing or non-numeric value falls back to the
        // current time.
        long at = parseLong(d.get("at"), System.currentTimeMillis());

        // Using tag.hashCode() as the request code gives each tag its own PendingIntent. Otherwise
        // FLAG_UPDATE_CURRENT in open would overwrite one shared intent's route. Priority is low
        // only for the "quiet" channel.
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, chan)
                .setSmallIcon(R.drawable.ic_stat_school)
                .setColor(ACCENT)
                .setAutoCancel(true)
                .setWhen(at).setShowWhen(true)
                .setContentIntent(open(ctx, link, tag.hashCode()))
                .setPriority("quiet".equals(chan) ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_HIGH);

        // Only kind "chat" takes the messaging path; any other or missing kind gets the school
        // layout.
        if ("chat".equals(d.get("kind"))) chat(ctx, b, d, tag, link, at);
        else school(ctx, b, d, link);

        // Posting with the same tag and ID replaces the earlier notification in place rather than
        // stacking.
        NotificationManagerCompat.from(ctx).notify(tag, ID, b.build());
    }

    private static void chat(Context ctx, NotificationCompat.Builder b, Map<String, String> d,
                             String tag, String link, long at) {
        String sender = val(d, "sender", "\u0423\u0447\u0430\u0441\u0442\u043d\u0438\u043a");
        String conv = val(d, "conv", "");
        // A missing or empty "conv" marks a direct message; a non-empty one marks a group chat
        // titled by it.
        boolean dm = conv.isEmpty();
        String body = val(d, "body", "");

        // Ring buffer of recent messages, only grown while the previous
        // notification is still shown; capped at MAX_LINES entries.
        JSONArray hist = active(ctx, tag) ? history(ctx, tag) : new JSONArray();
        // Appends the new entry (keys s, id, tone, t, at) after the kept ones, then trims from the
        // front. Any JSON or prefs error is swallowed so the notification is still posted.
        try {
            JSONObject m = new JSONObject();
            // Without "senderId", the sender name doubles as the Person key.
            m.put("s", sender); m.put("id", val(d, "senderId", sender));
            m.put("tone", val(d, "tone", "mute")); m.put("t", body); m.put("at", at);
            hist.put(m);
            while (hist.length() > MAX_LINES) hist.remove(0);
            SchoolNativePlugin.prefs(ctx).edit().putString("hist:" + tag, hist.toString()).apply();
        } catch (Exception ignored) {}

        // The local user required by MessagingStyle; no messages are added under it here.
        Person me = new Person.Builder().setName("\u0412\u044b").setKey("me").build();
        NotificationCompat.MessagingStyle style = new NotificationCompat.MessagingStyle(me);
        if (!dm) style.setConversationTitle(conv).setGroupConversation(true);
        // Each stored entry becomes one message with a fresh avatar drawn from its saved name and
        // tone; non-object entries are skipped.
        for (int i = 0; i < hist.length(); i++) {
            JSONObject m = hist.optJSONObject(i);
            if (m == null) continue;
            Person p = new Person.Builder().setName(m.optString("s")).setKey(m.optString("id"))
                    .setIcon(IconCompat.createWithBitmap(avatar(m.optString("s"), m.optString("tone")))).build();
            style.addMessage(m.optString("t"), m.optLong("at"), p);
        }
        // Includes the new message, so the badge number runs from 1 up to MAX_LINES.
        int count = hist.length();

        // Conversation shortcut for this chat. Best-effort; a failure must
        // never break the notification.
        Bitmap conversationIcon = dm ? avatar(sender, val(d, "tone", "mute")) : groupTile(conv);
        try {
            // The shortcut id equals the tag, and setShortcutId is reached only if the push
            // succeeded. A failure therefore leaves the notification without a shortcut link
            // instead of pointing at a missing one.
            ShortcutInfoCompat.Builder sc = new ShortcutInfoCompat.Builder(ctx, tag)
                    .setShortLabel(dm ? sender : conv)
                    .setLongLived(true)
                    .setIcon(IconCompat.createWithBitmap(conversationIcon))
                    .setIntent(new Intent(ctx, MainActivity.class)
                            .setAction(Intent.ACTION_VIEW)
                            .putExtra(SchoolNativePlugin.EXTRA_ROUTE, link));
            // A Person is attached only for direct messages.
            if (dm) sc.setPerson(new Person.Builder()
                    .setName(sender).setKey(val(d, "senderId", sender))
                    .setIcon(IconCompat.createWithBitmap(conversationIcon)).build());
            ShortcutManagerCompat.pushDynamicShortcut(ctx, sc.build());
            b.setShortcutId(tag);
        } catch (Exception ignored) {}

        // Group chats prefix the body with the sender name. A non-empty "sub" in the payload
        // overrides the default subtext chosen by dm. The reply action uses request code
        // (tag+":reply").hashCode() so it does not collide with the content intent.
        b.setStyle(style)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentTitle(dm ? sender : conv)
                .setContentText(dm ? body : sender + ": " + body)
                .setSubText(val(d, "sub", dm
                        ? "\u041b\u0438\u0447\u043d\u044b\u0435 \u0441\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f"
                        : "\u0427\u0430\u0442"))
                .setLargeIcon(conversationIcon)
                .setNumber(count)
                .setGroup("chats")
                .addAction(0, "\u041e\u0442\u0432\u0435\u0442\u0438\u0442\u044c", open(ctx, link, (tag + ":reply").hashCode()));
    }

    // Non-chat pushes: emoji tile art, BigTextStyle.
    private static void school(Context ctx, NotificationCompat.Builder b, Map<String, String> d, String link) {
        // Title, body, label and emoji each fall back to a fixed default when missing or empty.
        String title = val(d, "title", "SCHOOL RE:START");
        String body = val(d, "body", "");
        String label = val(d, "label", "\u0428\u043a\u043e\u043b\u0430");
        // The open action's request code comes from link+":open", which keeps it apart from the
        // tag-based content intent.
        b.setContentTitle(title).setContentText(body).setSubText(label)
                .setLargeIcon(emojiTile(val(d, "emoji", "\ud83d\udd14")))
                .setStyle(new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(body).setSummaryText(label))
                .setCategory(NotificationCompat.CATEGORY_SOCIAL)
                .addAction(0, "\u041e\u0442\u043a\u0440\u044b\u0442\u044c", open(ctx, link, (link + ":open").hashCode()));
    }

    /**
     * SINGLE_TOP hands a tap to an already running activity as a new intent, which
     * SchoolNativePlugin.handleOnNewIntent turns into a route event. FLAG_IMMUTABLE is required
     * from API 31.
     */
    static PendingIntent open(Context ctx, String link, int code) {
        Intent i = new Intent(ctx, MainActivity.class)
                .putExtra(SchoolNativePlugin.EXTRA_ROUTE, link)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, code, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Drop a chat's recent-messages memory. */
    static void forget(Context ctx, String tag) {
        // Called when a chat is opened, so the next push for that tag starts a fresh history.
        SchoolNativePlugin.prefs(ctx).edit().remove("hist:" + tag).apply();
    }

    private static boolean active(Context ctx, String tag) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Matches on tag alone, without checking the id, across this app's active notifications.
        for (StatusBarNotification sbn : nm.getActiveNotifications()) if (tag.equals(sbn.getTag())) return true;
        return false;
    }

    private static JSONArray history(Context ctx, String tag) {
        // A missing key yields "[]" and unparsable text yields an empty array, so callers always
        // get an array.
        try { return new JSONArray(SchoolNativePlugin.prefs(ctx).getString("hist:" + tag, "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    /** Three channels, separately silenceable in system settings. */
    private static void ensureChannels(Context ctx) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels are created only when absent, leaving channels that already exist untouched.
        if (nm.getNotificationChannel("messages") == null)
            nm.createNotificationChannel(new NotificationChannel("messages", "\u0421\u043e\u043e\u0431\u0449\u0435\u043d\u0438\u044f", NotificationManager.IMPORTANCE_HIGH));
        if (nm.getNotificationChannel("school") == null)
            nm.createNotificationChannel(new NotificationChannel("school", "\u041d\u043e\u0432\u043e\u0441\u0442\u0438 \u0448\u043a\u043e\u043b\u044b", NotificationManager.IMPORTANCE_DEFAULT));
        if (nm.getNotificationChannel("quiet") == null)
            nm.createNotificationChannel(new NotificationChannel("quiet", "\u0422\u0438\u0445\u0438\u0435 \u0447\u0430\u0441\u044b", NotificationManager.IMPORTANCE_LOW));
    }

    private static int toneColor(String t) {
        // A null tone maps to "" and so to the default mute color.
        switch (t == null ? "" : t) {
            case "em": return 0xFFCFEFDF; case "amber": return 0xFFEADFC0;
            case "sky": return 0xFFD4E2F7; case "violet": return 0xFFE2D9F7;
            case "coral": return 0xFFF3D7CF; case "lime": return 0xFFDDF0C4;
            default: return 0xFFDADDDB; // mute
        }
    }

    static String initials(String name) {
        // Takes the first code point of up to two whitespace-separated words, uppercased: "anna
        // maria smith" gives "AM". A blank name leaves no usable word and gives "?".
        String[] parts = name.trim().split("\\s+");
        StringBuilder sb = new StringBuilder();
        for (String p : parts) if (!p.isEmpty() && sb.length() < 2) sb.appendCodePoint(p.codePointAt(0));
        return sb.length() == 0 ? "?" : sb.toString().toUpperCase();
    }

    /** Round tone-colored avatar with the sender's initials. */
    static Bitmap avatar(String name, String tone) {
        int s = 160;
        // Square 160-pixel ARGB bitmap, transparent outside the drawn circle.
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(toneColor(tone));
        c.drawCircle(s / 2f, s / 2f, s / 2f, p);
        p.setColor(0xFF0A1511); p.setTextSize(s * 0.38f); p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative, so subtracting half of descent+ascent from the center moves the
        // baseline down until the glyphs sit vertically centered.
        float y = s / 2f - (p.descent() + p.ascent()) / 2f;
        c.drawText(initials(name), s / 2f, y, p);
        return bmp;
    }

    /** Rounded conversation tile: a short leading word containing a digit, else the first initial. */
    static Bitmap groupTile(String conv) {
        int s = 160;
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(0xFF0A1511);
        c.drawRoundRect(new RectF(0, 0, s, s), s * 0.28f, s * 0.28f, p);
        p.setColor(ACCENT); p.setTextSize(s * 0.42f); p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        p.setTextAlign(Paint.Align.CENTER);
        // "10A Physics" has a first word of at most three characters containing a digit, so it is
        // drawn as "10A". "Physics club" falls back to its first initial, "P".
        String head = conv.trim().split("\\s+")[0];
        String label = (head.length() <= 3 && head.matches(".*\\d.*")) ? head : initials(conv).substring(0, 1);
        // Labels longer than two characters shrink the text from 0.42 to 0.34 of the tile size to
        // fit.
        if (label.length() > 2) p.setTextSize(s * 0.34f);
        float y = s / 2f - (p.descent() + p.ascent()) / 2f;
        c.drawText(label, s / 2f, y, p);
        return bmp;
    }

    /** The category emoji on a dark rounded tile. */
    static Bitmap emojiTile(String emoji) {
        int s = 160;
        Bitmap bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmp);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG); p.setColor(0xFF0A1511);
        c.drawRoundRect(new RectF(0, 0, s, s), s * 0.28f, s * 0.28f, p);
        // Drawn white at half the tile size with the default typeface.
        p.setColor(0xFFFFFFFF); p.setTextSize(s * 0.5f); p.setTextAlign(Paint.Align.CENTER);
        c.drawText(emoji, s / 2f, s / 2f - (p.descent() + p.ascent()) / 2f, p);
        return bmp;
    }

    private static String val(Map<String, String> d, String k, String fallback) {
        // Empty strings count as missing, so an empty "tag" or "link" also gets the fallback.
        String v = d.get(k); return (v == null || v.isEmpty()) ? fallback : v;
    }

    private static long parseLong(String s, long fallback) {
        // Long.parseLong throws NumberFormatException for null too, so a missing value reaches the
        // fallback.
        try { return Long.parseLong(s); } catch (Exception e) { return fallback; }
    }
}

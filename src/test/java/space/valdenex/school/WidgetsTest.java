/*
 * Checks the lessons home-screen widget and the AI widget through Robolectric's widget shadow.
 * Lessons stored in the plugin's preferences are drawn onto each placed widget, and the next
 * redraw is scheduled with AlarmManager. clockAt shifts the JVM's default time zone so the local
 * clock reads a chosen time now, and restoreZone puts the original zone back after every test. The
 * dates from schoolDay and the times from at are therefore in that shifted zone, the same one the
 * widget sees.
 */
package space.valdenex.school;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.getcapacitor.JSObject;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The lessons widget fed by the page, and the AI widget. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Page.ShadowServiceWorkerController.class)
public class WidgetsTest {
    /**
     * Read once when the class loads, before any test moves the default zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));

    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    /** Picks a zone in which the local clock reads hh:mm:ss now, on today's UTC date. */
    private static void clockAt(int h, int m, int s) {
        // Target time of day minus the milliseconds already passed today in UTC. At 10:00 UTC,
        // clockAt(12, 0, 0) gives +7,200,000 ms; at 15:00 UTC it gives -10,800,000 ms. Either way
        // the local date stays today's UTC date.
        long offset = (h * 3600 + m * 60 + s) * 1000L - System.currentTimeMillis() % 86_400_000L;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "test"));
    }

    private static Calendar day(int fromToday) {
        // Uses the default zone, so call it after clockAt to get the shifted local date.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, fromToday);
        return c;
    }

    private static JSONObject schoolDay(Calendar date, String... lessons) throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < lessons.length; i++) {
            // Split into at most three parts so a subject with spaces stays whole. The first two
            // times go to a and b, the rest to s, and n is the 1-based position.
            String[] l = lessons[i].split(" ", 3);
            list.put(new JSONObject().put("n", i + 1).put("a", l[0]).put("b", l[1]).put("s", l[2]));
        }
        // Formatted in the default zone, the same one the widget uses to recognise today.
        return new JSONObject().put("date", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date.getTime()))
                .put("lessons", list);
    }

    private static final String[] THREE_LESSONS = { "08:30 09:15 Алгебра", "09:25 10:10 Физика", "10:20 11:05 История" };

    /** Stores the lessons as setWidgetData does and places one widget; returns its id. */
    private int place(String lessons) {
        // apply() updates the in-memory preferences at once, so createWidget, which draws the
        // widget, already reads the new lessons.
        SchoolNativePlugin.prefs(app).edit().putString("lessons", lessons).putString("class_label", "9Б").apply();
        return widgets.createWidget(LessonsWidget.class, R.layout.widget_lessons);
    }

    private String text(int widget, int view) {
        return ((TextView) widgets.getViewFor(widget).findViewById(view)).getText().toString();
    }

    private long alarm() {
        // Trigger time of the next alarm the widget scheduled.
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm().triggerAtTime;
    }

    private static long at(int h, int m, int s) {
        // Today in the default zone at the given time, in whole seconds.
        Calendar c = day(0);
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, s);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    @Test
    public void pageDataIsDrawnOnEveryPlacedWidget() throws Exception {
        clockAt(12, 0, 0);
        // Two widgets placed before any data exists both show the prompt to open the app.
        int[] ids = widgets.createWidgets(LessonsWidget.class, R.layout.widget_lessons, 2);
        assertEquals("Откройте приложение", text(ids[1], R.id.w_title));

        Page page = Page.open(new Intent(app, MainActivity.class));
        JSObject data = new JSObject();
        data.put("classLabel", "9Б");
        data.put("lessons", new JSONArray().put(schoolDay(day(0), "11:30 12:30 Алгебра", "12:40 13:25 Физика")).toString());
        // One setWidgetData call must redraw every placed widget, not just one.
        page.call("SchoolNative", "setWidgetData", data);

        for (int id : ids) {
            assertEquals("9Б · СЕГОДНЯ · ИДЁТ УРОК", text(id, R.id.w_label));
            assertEquals("Алгебра", text(id, R.id.w_title));
            assertEquals("1-й урок · до 12:30", text(id, R.id.w_sub));
            assertEquals("11:30  Алгебра\n12:40  Физика", text(id, R.id.w_list));
        }
        // At 12:00, during the 11:30–12:30 lesson, the redraw is due 30 seconds after the lesson
        // ends: 12:30:30.
        assertEquals(at(12, 30, 30), alarm());
    }

    @Test
    public void beforeAndBetweenLessonsTheNextOneIsShown() throws Exception {
        clockAt(8, 0, 0);
        String lessons = new JSONArray().put(schoolDay(day(0), THREE_LESSONS)).toString();
        int id = place(lessons);
        assertEquals("9Б · СЕГОДНЯ · ПЕРВЫЙ УРОК", text(id, R.id.w_label));
        assertEquals("1-й урок · 08:30–09:15", text(id, R.id.w_sub));
        // At 8:00, before the first lesson, the alarm is 30 seconds after that lesson starts:
        // 8:30:30.
        assertEquals(at(8, 30, 30), alarm());

        clockAt(9, 20, 0);
        id = place(lessons);
        assertEquals("9Б · СЕГОДНЯ · ПЕРЕМЕНА", text(id, R.id.w_label));
        assertEquals("Физика", text(id, R.id.w_title));
        // At 9:20, in the break, the next start is 9:25, so the alarm is 9:25:30.
        assertEquals(at(9, 25, 30), alarm());
    }

    @Test
    public void afterTheLastLessonTheNextSchoolDayIsShown() throws Exception {
        clockAt(12, 0, 0);
        // At 12:00 today's lessons are over, so tomorrow's first lesson is shown with the day's
        // total.
        int id = place(new JSONArray().put(schoolDay(day(0), THREE_LESSONS)).put(schoolDay(day(1), THREE_LESSONS)).toString());
        assertEquals("9Б · ЗАВТРА ПЕРВЫМ", text(id, R.id.w_label));
        assertEquals("Алгебра", text(id, R.id.w_title));
        assertEquals("1-й урок · 08:30–09:15 · всего 3 урока", text(id, R.id.w_sub));
        assertEquals("08:30  Алгебра\n09:25  Физика\n10:20  История", text(id, R.id.w_list));
        // at(0, 1, 0) is one minute past today's midnight; adding a day gives 00:01 tomorrow.
        assertEquals(at(0, 1, 0) + 86_400_000L, alarm());

        Calendar wednesday = day(2);
        while (wednesday.get(Calendar.DAY_OF_WEEK) != Calendar.WEDNESDAY) wednesday.add(Calendar.DAY_OF_YEAR, 1);
        id = place(new JSONArray().put(schoolDay(day(0), THREE_LESSONS)).put(schoolDay(wednesday, THREE_LESSONS)).toString());
        assertEquals("9Б · В СРЕДУ ПЕРВЫМ", text(id, R.id.w_label));

        // With only yesterday and an already finished today, nothing is left to show.
        id = place(new JSONArray().put(schoolDay(day(-1), THREE_LESSONS)).put(schoolDay(day(0), THREE_LESSONS)).toString());
        assertEquals("9Б · РАСПИСАНИЕ", text(id, R.id.w_label));
        assertEquals("Уроков пока нет", text(id, R.id.w_title));
    }

    @Test
    public void corruptDataAsksToOpenTheApp() {
        // Unparseable lessons fall back to the open-the-app prompt instead of failing the update.
        int id = place("{not json");
        assertEquals("SCHOOL RE:START", text(id, R.id.w_label));
        assertEquals("Откройте приложение", text(id, R.id.w_title));
    }

    @Test
    public void lessonCountTakesTheRussianPlural() throws Exception {
        clockAt(12, 0, 0);
        // The word follows Russian plural rules: 1 and 21 take one form, 3 another, and 5, 11 and
        // 12 the third. 11 and 12 show that the teens override the last digit.
        int[] counts = { 1, 3, 5, 11, 12, 21 };
        String[] words = { "урок", "урока", "уроков", "уроков", "уроков", "урок" };
        for (int i = 0; i < counts.length; i++) {
            String[] lessons = new String[counts[i]];
            for (int n = 0; n < lessons.length; n++) lessons[n] = "08:00 08:45 Урок";
            // Each pass places a new widget with only tomorrow's lessons, so at 12:00 the subtitle
            // ends with that day's total.
            int id = place(new JSONArray().put(schoolDay(day(1), lessons)).toString());
            assertTrue(text(id, R.id.w_sub).endsWith("всего " + counts[i] + " " + words[i]));
        }
    }

    @Test
    public void tapOpensTheSchedule() {
        int id = place("[]");
        // A tap on the widget's root view must open MainActivity on the schedule route.
        widgets.getViewFor(id).findViewById(R.id.w_root).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), open.getComponent());
        assertEquals("/schedule", open.getStringExtra(SchoolNativePlugin.EXTRA_ROUTE));
    }

    @Test
    public void alarmIsNeverSoonerThanAMinute() throws Exception {
        // At 12:00:40, a lesson starting at 12:01 would give an alarm at 12:01:30, only 50 seconds
        // away. The alarm is pushed to at least a minute from now instead.
        clockAt(12, 0, 40);
        long before = System.currentTimeMillis();
        place(new JSONArray().put(schoolDay(day(0), "12:01 12:45 Химия")).toString());
        assertTrue(alarm() >= before + 60_000L);
    }

    @Test
    public void clockChangeRedrawsTheWidget() throws Exception {
        clockAt(8, 0, 0);
        int id = place(new JSONArray().put(schoolDay(day(0), THREE_LESSONS)).toString());
        assertEquals("Алгебра", text(id, R.id.w_title));

        clockAt(9, 30, 0);
        // A time-change broadcast must redraw the widget; idling the main looper delivers it.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Физика", text(id, R.id.w_title));
    }

    @Test
    public void aiWidgetOpensAnEmptyOrAHomeworkDraft() {
        int id = widgets.createWidget(AiWidget.class, R.layout.widget_ai);
        // The bar opens the AI page with an empty draft.
        widgets.getViewFor(id).findViewById(R.id.w_ai_bar).performClick();
        assertEquals("/ai?draft=", shadowOf(app).getNextStartedActivity().getStringExtra(SchoolNativePlugin.EXTRA_ROUTE));

        widgets.getViewFor(id).findViewById(R.id.w_ai_hw).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(new ComponentName(app, MainActivity.class), open.getComponent());
        String route = open.getStringExtra(SchoolNativePlugin.EXTRA_ROUTE);
        // The homework button's draft is URL-encoded, so the route has no raw spaces and decodes
        // back to the full prompt text.
        assertTrue(route.startsWith("/ai?draft=") && !route.contains(" "));
        assertEquals("Помоги разобраться с домашним заданием: ", Uri.parse(route).getQueryParameter("draft"));
    }
}

/*
 * Renders a home-screen widget from the lesson schedule stored as JSON in the plugin's
 * preferences, and keeps it current on its own. onUpdate, the clock and date broadcasts, and
 * updateAll all lead to render. render builds one RemoteViews through fillViews and pushes it to
 * every widget id. It then sets a one-shot alarm for the instant fillViews returned, and that
 * alarm comes back as an update broadcast, which closes the loop. Lesson times are "HH:mm" strings
 * that toMin turns into minutes since local midnight, so they can be compared with the current
 * minute.
 */
package space.valdenex.school;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Виджет расписания на главном экране.
 *
 * Логика показа:
 *  • во время урока — текущий урок и время его окончания;
 *  • до уроков и на перемене — следующий урок;
 *  • после последнего урока — первый урок ближайшего следующего дня
 *    из расписания и список уроков этого дня.
 *
 * Данные — в SharedPreferences SchoolNativePlugin: lessons, class_label.
 *
 * Виджет сам ставит себе alarm на ближайшую границу состояния
 * (окончание урока, начало следующего, новый день), срабатывание
 * которого перерисовывает вью.
 */
public class LessonsWidget extends AppWidgetProvider {

    /**
     * ARGB colours used by lessonList: GREEN for the nearest lesson, TEXT for the other lessons,
     * DIM for lessons that have finished.
     */
    private static final int GREEN = 0xFF3BE3A2;
    private static final int TEXT = 0xFFDDE7E2;
    private static final int DIM = 0xFF5E6E67;
    /**
     * Indexed by Calendar.DAY_OF_WEEK, which runs from 1 (Sunday) to 7, so slot 0 is never read;
     * the words take the form that follows "В", as in "В СРЕДУ".
     */
    private static final String[] DAYS = {
        "", "воскресенье", "понедельник", "вторник", "среду", "четверг", "пятницу", "субботу"
    };

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
        render(context, manager, ids);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super passes ACTION_APPWIDGET_UPDATE, including the self-set alarm, on to onUpdate; a
        // jump in clock, zone or date makes the shown state and the pending alarm stale, so those
        // broadcasts re-render at once.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if (Intent.ACTION_TIME_CHANGED.equals(action)
            || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
            || Intent.ACTION_DATE_CHANGED.equals(action)) {
            updateAll(context);
        }
    }

    /** Обновить все инстансы виджета. */
    static void updateAll(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(
            new ComponentName(context, LessonsWidget.class));
        // With no widgets placed, nothing is rendered and no new alarm is set, so the refresh
        // chain ends by itself.
        if (ids.length > 0) render(context, manager, ids);
    }

    private static void render(Context context, AppWidgetManager manager,
                               int[] ids) {
        RemoteViews views = new RemoteViews(
            context.getPackageName(), R.layout.widget_lessons);
        // Тап по виджету открывает приложение на вкладке расписания.
        views.setOnClickPendingIntent(R.id.w_root,
            RichNotifier.open(context, "/schedule", 7001));

        // One RemoteViews serves every instance, so all copies show the same state; the alarm is
        // set after filling because fillViews decides its time.
        long nextEvent = fillViews(context, views);
        for (int id : ids) manager.updateAppWidget(id, views);
        schedule(context, nextEvent);
    }

    /**
     * Заполняет RemoteViews выбранным состоянием; возвращает момент
     * (unix ms), в который состояние стоит пересчитать.
     */
    private static long fillViews(Context context, RemoteViews v) {
        SharedPreferences prefs = SchoolNativePlugin.prefs(context);
        String classLabel = prefs.getString("class_label", "");
        JSONArray days;
        // A missing key yields "[]", and malformed JSON also falls back to an empty array; both
        // lead to the placeholder screen below.
        try {
            days = new JSONArray(prefs
                .getString("lessons", "[]"));
        } catch (Exception e) {
            days = new JSONArray();
        }

        Calendar now = Calendar.getInstance();
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(now.getTime());
        // Minutes since local midnight, in the same unit as toMin; for example, 13:45 gives 825.
        int nowMin = now.get(Calendar.HOUR_OF_DAY) * 60
            + now.get(Calendar.MINUTE);
        // Start of today plus 24 hours and one minute, so the recomputation already sees the new
        // date.
        long tomorrowStart = startOfDay(now) + 24 * 3600_000L + 60_000L;

        if (days.length() == 0) {
            v.setTextViewText(R.id.w_label, "SCHOOL RE:START");
            v.setTextViewText(R.id.w_title, "Откройте приложение");
            v.setTextViewText(R.id.w_sub,
                "чтобы загрузить расписание класса");
            v.setTextViewText(R.id.w_list, "");
            return tomorrowStart;   // проснуться сразу после полуночи
        }

        JSONObject todayDay = null;
        JSONObject nextDay = null;
        // todayDay ends up as the last entry dated today, and nextDay as the first entry in array
        // order whose date sorts after today; yyyy-MM-dd strings compare as text in date order.
        for (int i = 0; i < days.length(); i++) {
            JSONObject d = days.optJSONObject(i);
            if (d == null) continue;
            String date = d.optString("date");
            if (date.equals(today)) todayDay = d;
            else if (date.compareTo(today) > 0 && nextDay == null) nextDay = d;
        }

        JSONArray lessons = todayDay == null
            ? null : todayDay.optJSONArray("lessons");
        // Today counts only until its last lesson ends; for example, with a last end of "14:20"
        // (860), at 14:20 nowMin is 860, the test fails, and the widget moves on to the next day.
        boolean hasToday = lessons != null && lessons.length() > 0
            && nowMin < toMin(lessons.optJSONObject(lessons.length() - 1)
                .optString("b"));

        if (hasToday) {
            // Текущий или следующий урок.
            JSONObject current = null, next = null;
            // The scan stops at the first lesson that contains now or starts after it, so it
            // expects lessons in time order; at exactly minute b a lesson is no longer current.
            for (int i = 0; i < lessons.length(); i++) {
                JSONObject l = lessons.optJSONObject(i);
                int a = toMin(l.optString("a")), b = toMin(l.optString("b"));
                if (a <= nowMin && nowMin < b) { current = l; break; }
                if (a > nowMin) { next = l; break; }
            }
            String head = (classLabel.isEmpty() ? "" : classLabel + " · ")
                + "СЕГОДНЯ";
            long event;
            if (current != null) {
                v.setTextViewText(R.id.w_label, head + " · ИДЁТ УРОК");
                v.setTextViewText(R.id.w_title, current.optString("s"));
                v.setTextViewText(R.id.w_sub,
                    current.optInt("n") + "-й урок · " + "до "
                    + current.optString("b"));
                // The next boundary is the end of this lesson, when the state turns into a break
                // or the next day.
                event = atTime(now, toMin(current.optString("b")));
            } else {
                // An identity comparison with element 0 (optJSONObject hands back the stored
                // object): the label reads "first lesson" only before the day's opening lesson,
                // and "break" otherwise.
                boolean first = next == lessons.optJSONObject(0);
                v.setTextViewText(R.id.w_label, head + (first
                    ? " · ПЕРВЫЙ УРОК" : " · ПЕРЕМЕНА"));
                v.setTextViewText(R.id.w_title, next.optString("s"));
                v.setTextViewText(R.id.w_sub,
                    next.optInt("n") + "-й урок · "
                    + next.optString("a") + "–" + next.optString("b"));
                event = atTime(now, toMin(next.optString("a")));
            }
            v.setTextViewText(R.id.w_list, lessonList(lessons, nowMin, true));
            // Thirty seconds past the boundary, so the next render computes a nowMin already
            // beyond it; schedule still keeps the alarm at least a minute ahead.
            return event + 30_000L; // сразу после границы
        }

        // Reached when today has nothing left and no entry with a later date was found.
        if (nextDay == null) {
            v.setTextViewText(R.id.w_label, (classLabel.isEmpty() ? ""
                : classLabel + " · ") + "РАСПИСАНИЕ");
            v.setTextViewText(R.id.w_title, "Уроков пока нет");
            v.setTextViewText(R.id.w_sub, "Откройте приложение, чтобы обновить");
            v.setTextViewText(R.id.w_list, "");
            return tomorrowStart;
        }

        // Первый день расписания после сегодня (следующий учебный день).
        JSONArray nextLessons = nextDay.optJSONArray("lessons");
        JSONObject first = nextLessons != null && nextLessons.length() > 0
            ? nextLessons.optJSONObject(0) : null;
        // Tomorrow's date string decides between "ЗАВТРА" and a weekday; a later date, such as a
        // Monday seen on a Friday, gets the weekday name.
        Calendar tomorrowDate = (Calendar) now.clone();
        tomorrowDate.add(Calendar.DAY_OF_YEAR, 1);
        String tomorrow = new SimpleDateFormat("yyyy-MM-dd", Locale.US)
            .format(tomorrowDate.getTime());
        String dayWord;
        if (nextDay.optString("date").equals(tomorrow)) {
            dayWord = "ЗАВТРА";
        } else {
            try {
                Calendar dc = Calendar.getInstance();
                dc.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                    .parse(nextDay.optString("date")));
                dayWord = "В " + DAYS[dc.get(Calendar.DAY_OF_WEEK)]
                    .toUpperCase(new Locale("ru"));
            } catch (Exception e) {
                // An unparsable date string falls back to a neutral word instead of a weekday.
                dayWord = "ДАЛЬШЕ";
            }
        }
        v.setTextViewText(R.id.w_label, (classLabel.isEmpty() ? ""
            : classLabel + " · ") + dayWord + " ПЕРВЫМ");
        v.setTextViewText(R.id.w_title, first == null ? "—"
            : first.optString("s"));
        // For example, five lessons read "… · всего 5 уроков".
        v.setTextViewText(R.id.w_sub, first == null ? ""
            : first.optInt("n") + "-й урок · "
              + first.optString("a") + "–" + first.optString("b")
              + " · всего " + nextLessons.length() + " "
              + plural(nextLessons.length()));
        // Passing nowMin -1 with highlightPast false gives every line the plain TEXT colour.
        v.setTextViewText(R.id.w_list,
            nextLessons == null ? "" : lessonList(nextLessons, -1, false));
        return tomorrowStart;
    }

    /**
     * Список уроков: время моноширинным шрифтом и название. При
     * highlightPast прошедшие уроки приглушены, ближайший выделен.
     */
    private static CharSequence lessonList(JSONArray lessons,
                                           int nowMin, boolean highlightPast) {
        SpannableStringBuilder sb = new SpannableStringBuilder();
        boolean nextMarked = false;
        for (int i = 0; i < lessons.length(); i++) {
            JSONObject l = lessons.optJSONObject(i);
            if (l == null) continue;
            if (sb.length() > 0) sb.append('\n');
            // ts marks the start of the line; monospace covers only the time, while the colour and
            // bold spans run from ts to te, over time and name but not the newline.
            int ts = sb.length();
            String time = l.optString("a");
            sb.append(time).append("  ");
            sb.setSpan(new TypefaceSpan("monospace"),
                ts, ts + time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append(l.optString("s"));
            int te = sb.length();

            int color;
            int end = toMin(l.optString("b"));
            // Lessons that end at or before now are dimmed, and the first one not yet ended, which
            // may be running, is bold green. For example, at 09:00 (540) with ends at 08:45, 09:30
            // and 10:25, the lines come out dim, green bold and plain.
            if (highlightPast && end <= nowMin) {
                color = DIM;                                   // прошёл
            } else if (highlightPast && !nextMarked) {
                nextMarked = true;                             // следующий
                sb.setSpan(new StyleSpan(Typeface.BOLD),
                    ts, te, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                color = GREEN;
            } else {
                color = TEXT;
            }
            sb.setSpan(new ForegroundColorSpan(color),
                ts, te, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return sb;
    }

    private static String plural(int n) {
        // Russian count agreement: 1 and 21 give "урок"; 2–4 and 22 give "урока"; 5–20, including
        // 11–14, give "уроков".
        int mod10 = n % 10, mod100 = n % 100;
        if (mod10 == 1 && mod100 != 11) return "урок";
        if (mod10 >= 2 && mod10 <= 4 && (mod100 < 12 || mod100 > 14))
            return "урока";
        return "уроков";
    }

    /**
     * Reads fixed positions of "HH:mm": "08:30" gives 8*60+30 = 510. Any failure, such as a short
     * or non-numeric string, returns 0, meaning midnight.
     */
    private static int toMin(String hhmm) {
        try {
            return Integer.parseInt(hhmm.substring(0, 2)) * 60
                + Integer.parseInt(hhmm.substring(3, 5));
        } catch (Exception e) {
            return 0;
        }
    }

    private static long startOfDay(Calendar c) {
        // Works on a clone so the caller's Calendar stays unchanged; the result is midnight in
        // that Calendar's time zone.
        Calendar s = (Calendar) c.clone();
        s.set(Calendar.HOUR_OF_DAY, 0);
        s.set(Calendar.MINUTE, 0);
        s.set(Calendar.SECOND, 0);
        s.set(Calendar.MILLISECOND, 0);
        return s.getTimeInMillis();
    }

    private static long atTime(Calendar day, int minutes) {
        // Adds minutes of the day to that day's midnight; 510 becomes 08:30 on the same date.
        return startOfDay(day) + minutes * 60_000L;
    }

    /**
     * Пассивное обновление: одноразовый alarm на следующую
     * границу состояния, не раньше чем через минуту.
     */
    private static void schedule(Context context, long triggerAt) {
        AlarmManager am = (AlarmManager)
            context.getSystemService(Context.ALARM_SERVICE);
        // An explicit broadcast back to this provider, carrying the update action and the current
        // ids, so super.onReceive routes it to onUpdate.
        Intent tick = new Intent(context, LessonsWidget.class)
            .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        int[] ids = AppWidgetManager.getInstance(context)
            .getAppWidgetIds(new ComponentName(context, LessonsWidget.class));
        tick.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // The fixed request code and the same intent give the same PendingIntent on each call.
        // FLAG_UPDATE_CURRENT refreshes the ids extra, and setting an alarm with a matching
        // PendingIntent replaces the earlier one, so only one stays pending.
        PendingIntent pi = PendingIntent.getBroadcast(context, 7002, tick,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // setWindow с окном в минуту: границы урок/перемена/новый день
        // не требуют секундной точности.
        am.setWindow(AlarmManager.RTC,
            Math.max(triggerAt, System.currentTimeMillis() + 60_000L),
            60_000L, pi);
    }
}

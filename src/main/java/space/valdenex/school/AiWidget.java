/*
 * Wires both buttons of the AI widget layout to RichNotifier.open with an /ai draft path and
 * applies that single RemoteViews to every widget id passed in.
 */
package space.valdenex.school;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.net.Uri;
import android.widget.RemoteViews;

/**
 * Виджет «ИИ помощи»: открывает черновик /ai, пустой или с предзаполненным текстом.
 */
public class AiWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.widget_ai);
        v.setOnClickPendingIntent(R.id.w_ai_bar,
            RichNotifier.open(ctx, "/ai?draft=", 7101));
        // The prefilled text is URI-encoded so its spaces, colon and Cyrillic letters survive as
        // the draft query value.
        v.setOnClickPendingIntent(R.id.w_ai_hw,
            RichNotifier.open(ctx,
                "/ai?draft=" + Uri.encode("Помоги разобраться с домашним заданием: "), 7102));
        for (int id : ids) mgr.updateAppWidget(id, v);
    }
}

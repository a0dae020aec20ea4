/*
 * Draws the compact widget the same way as NormalProvider, but with only a clear button and memory
 * use shown as a percentage. Background calls performUpdate from its refresh loop. System update
 * callbacks start that service and draw at once, while deleting or disabling asks Background
 * whether it is still needed.
 */
package com.ralnotro.taskmanager.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.ralnotro.taskmanager.R;
import com.ralnotro.taskmanager.util.Collector;
import com.ralnotro.taskmanager.util.Manager;
import com.ralnotro.taskmanager.util.Preferences;
import com.ralnotro.taskmanager.util.Utils;

public class SmallProvider extends AppWidgetProvider {

    public static void performUpdate(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                Preferences.appWidgetStyle == 1 ? R.layout.appwidget_small_dark : R.layout.appwidget_small_light);

        // Transparency 0..10 maps to alpha 255..0; for example, 3 gives 178.
        Utils.appWidgetSetAlpha(views, android.R.id.background, (10 - Preferences.appWidgetTransparency) * 255 / 10);

        PendingIntent pendingIntent;
        // There is only the clear action; the compact layout gets no open button.
        pendingIntent = PendingIntent.getService(context, 0, new Intent(context, Background.class).setAction(Background.ACTION_CLEAR), 0);
        views.setOnClickPendingIntent(android.R.id.button1, pendingIntent);

        final Collector.MemoryInfo mi = Collector.getMemoryInfo();
        // Multiplying before dividing keeps integer precision. For example, progress 150 of a size
        // of 200 gives 15000 / 200 = 75, shown as "75%".
        views.setTextViewText(android.R.id.text1, Integer.toString(mi.progress * 100 / Manager.MEMORY_SIZE) + "%");
        views.setInt(android.R.id.progress, "setMax", Manager.MEMORY_SIZE);
        views.setInt(android.R.id.progress, "setProgress", mi.progress);

        ComponentName cn = new ComponentName(context, SmallProvider.class);
        // All placed small widgets receive the same views.
        AppWidgetManager.getInstance(context).updateAppWidget(cn, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Starting the service keeps the refresh loop running whenever the system updates the
        // widget.
        context.startService(new Intent(context, Background.class));

        performUpdate(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // Background stops itself only if no widget of either size is left.
        Background.markUnused(context);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
        Background.markUnused(context);
    }

}

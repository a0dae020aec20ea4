/*
 * Draws the larger home screen widget. performUpdate builds one RemoteViews from the style and
 * transparency preferences and the current memory figures, wires the two buttons to Background's
 * clear and open actions, and pushes the result to every instance of this provider at once.
 * Background calls performUpdate from its refresh loop. System update callbacks start that service
 * and draw at once, while deleting or disabling asks Background whether it is still needed.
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

public class NormalProvider extends AppWidgetProvider {

    public static void performUpdate(Context context) {
        RemoteViews views = new RemoteViews(context.getPackageName(),
                Preferences.appWidgetStyle == 1 ? R.layout.appwidget_normal_dark : R.layout.appwidget_normal_light);

        // Transparency 0..10 maps to alpha 255..0. For example, 3 gives 7 * 255 / 10 = 178 after
        // integer division.
        Utils.appWidgetSetAlpha(views, android.R.id.background, (10 - Preferences.appWidgetTransparency) * 255 / 10);

        PendingIntent pendingIntent;
        // Both PendingIntents use request code 0 but differ by action, so they stay distinct.
        pendingIntent = PendingIntent.getService(context, 0, new Intent(context, Background.class).setAction(Background.ACTION_CLEAR), 0);
        views.setOnClickPendingIntent(android.R.id.button1, pendingIntent);

        pendingIntent = PendingIntent.getService(context, 0, new Intent(context, Background.class).setAction(Background.ACTION_OPEN), 0);
        views.setOnClickPendingIntent(android.R.id.button2, pendingIntent);

        final Collector.MemoryInfo mi = Collector.getMemoryInfo();
        views.setTextViewText(android.R.id.text1, mi.memory);
        views.setTextViewText(android.R.id.text2, mi.processes + " / " + mi.services);
        // The bar's maximum and progress share one scale, Manager.MEMORY_SIZE.
        views.setInt(android.R.id.progress, "setMax", Manager.MEMORY_SIZE);
        views.setInt(android.R.id.progress, "setProgress", mi.progress);

        ComponentName cn = new ComponentName(context, NormalProvider.class);
        // Updating by ComponentName applies the same views to every placed instance.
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

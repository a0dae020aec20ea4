/*
 * Home-screen widget provider that shows memory use as a percentage and a progress bar, with a
 * button that frees memory. Refresh is driven by a repeating alarm that broadcasts
 * WIDGET_ACTION_UPDATE_SMALL every 5 seconds. Each update runs on a single background thread, held
 * in the static sUpdatingThread, that rebuilds the views of every placed instance. The START, STOP
 * and clear actions, together with onUpdate, onDeleted and onDisabled, decide when that alarm is
 * set or cancelled.
 */
package com.ralnotro.taskmanager.widget;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.ralnotro.taskmanager.R;
import com.ralnotro.taskmanager.classes.ScreenService;
import com.ralnotro.taskmanager.utils.Manager;
import com.ralnotro.taskmanager.utils.ProcessesBuilder;
import com.ralnotro.taskmanager.utils.SystemDump;
import com.ralnotro.taskmanager.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SmallWidget extends AppWidgetProvider {

	
	/**
	 * Rebuilds the whole RemoteViews for one instance, wires button1 to a broadcast of the clear
	 * action back to this provider, and pushes the views to the host.
	 */
	private void passId(final int appWidgetId, final Context context,
			final AppWidgetManager appWidgetManager) {		
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget_small_light);

        Intent intentClear = new Intent(context, SmallWidget.class);
        intentClear.setAction(WIDGET_ACTION_CLEAR_SMALL);
		PendingIntent clearButton = PendingIntent.getBroadcast(context, 0,
				intentClear, 0);
		
		views.setOnClickPendingIntent(android.R.id.button1, clearButton);
		updateInfo(views, context);

		appWidgetManager.updateAppWidget(appWidgetId, views);
	}
	
	/**
	 * ELAPSED_REALTIME does not wake the device. Setting the alarm again with an equal
	 * PendingIntent, same action and request code 0, replaces the existing alarm, and
	 * unregisterAlarm cancels it by building the same intent.
	 */
	private static void registerAlarm(Context context, long startDelay) {      
	    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    am.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + startDelay, PERIOD_MS , PendingIntent.getBroadcast(context, 0, new Intent(SmallWidget.WIDGET_ACTION_UPDATE_SMALL), 0));
	}
	
	private static void unregisterAlarm(Context context) {      
	    AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	    am.cancel(PendingIntent.getBroadcast(context, 0, new Intent(SmallWidget.WIDGET_ACTION_UPDATE_SMALL), 0));
	}
	
	public static final int TYPE_LIGHT = 0;
	public static final int TYPE_DARK = 1;

	public static final String WIDGET_ACTION_CLEAR_SMALL = "com.ralnotro.taskmanager.widget.ACTION_CLEAR_SMALL";
	public static final String WIDGET_ACTION_START_SMALL = "com.ralnotro.taskmanager.widget.ACTION_START_SMALL";
	public static final String WIDGET_ACTION_STOP_SMALL = "com.ralnotro.taskmanager.widget.ACTION_STOP_SMALL";
	public static final String WIDGET_ACTION_UPDATE_SMALL = "com.ralnotro.taskmanager.widget.ACTION_UPDATE_SMALL";
	public static final String WIDGET_ACTION_UPDATE_NOCHECK_SMALL = "com.ralnotro.taskmanager.widget.ACTION_UPDATE_NOCHECK_SMALL";
	/**
	 * Repeat interval of the refresh alarm.
	 */
	private static final int PERIOD_MS = 5000;

	private static Thread sUpdatingThread = null;

	@Override
	public void onReceive(final Context context, Intent intent) {
		if (intent.getAction() == null) {
			return;
		}

		if (intent.getAction().equals(WIDGET_ACTION_CLEAR_SMALL)) {
			Manager.freeMethod(context, false, false);
			Utils.showMessage(context, R.string.text_cleared, false);
			// Restarts the alarm so the first refresh after clearing comes about one second later.
			registerAlarm(context, 1000l);
		}

		if (intent.getAction().equals(WIDGET_ACTION_UPDATE_SMALL) || intent.getAction().equals(WIDGET_ACTION_UPDATE_NOCHECK_SMALL)) {
			// An update already running absorbs this request, and the thread clears the field when
			// it finishes. UPDATE_SMALL is also dropped unless a home-screen activity is on top,
			// while UPDATE_NOCHECK_SMALL skips that check.
			if (sUpdatingThread != null) {
				return;
			} else {
				if (intent.getAction().equals(WIDGET_ACTION_UPDATE_SMALL) && !isHome(context)) {
					return;
				}

				final int[] appWidgetIds = this.getIds(context);

				sUpdatingThread = new Thread() {
					public void run() {
						AppWidgetManager manager = AppWidgetManager
								.getInstance(context);
						for (int q = 0; q < appWidgetIds.length; q++) {
							passId(appWidgetIds[q], context, manager);
						}

						sUpdatingThread = null;
					}
				};

				sUpdatingThread.start();
			}
		}

		if (intent.getAction().equals(WIDGET_ACTION_START_SMALL)) {
			if (getIds(context).length > 0) {
				registerAlarm(context, 1000l);
			}
		}

		if (intent.getAction().equals(WIDGET_ACTION_STOP_SMALL)) {
			unregisterAlarm(context);
		}

		// Lets AppWidgetProvider dispatch the standard widget broadcasts to onUpdate, onDeleted
		// and onDisabled.
		super.onReceive(context, intent);
	}

	/**
	 * True only when the top activity of the foremost running task has the class name of an
	 * activity that handles ACTION_MAIN with CATEGORY_HOME. No task, or no top activity, gives
	 * false.
	 */
	private boolean isHome(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		ArrayList<ActivityManager.RunningTaskInfo> task = (ArrayList<ActivityManager.RunningTaskInfo>) am
				.getRunningTasks(1);

		if (task.size() == 0) {
			return false;
		}

		if (task.get(0).topActivity == null) {
			return false;
		}

		Intent homeIntent = new Intent(Intent.ACTION_MAIN);
		homeIntent.addCategory(Intent.CATEGORY_HOME);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> lri = pm.queryIntentActivities(homeIntent, 0);

		for (int q = 0; q < lri.size(); q++) {
			if (task.get(0).topActivity.getClassName().equals(
					lri.get(q).activityInfo.name)) {
				return true;
			}
		}

		return false;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		for (int q = 0; q < appWidgetIds.length; q++) {
			passId(appWidgetIds[q], context, appWidgetManager);
		}

		// launch alarm
		if (ScreenService.isScreenEnabled()) {
			if (appWidgetIds.length > 0) {
				registerAlarm(context, 1000l);
			}
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		// Stops refreshing once the host reports no instances left.
		if (getIds(context).length == 0) {
			unregisterAlarm(context);
		}
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		unregisterAlarm(context);
		super.onDisabled(context);
	}

	private int[] getIds(Context context) {
		ComponentName thisWidget = new ComponentName(context,
				SmallWidget.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);

		int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
		
		// Null becomes an empty array so callers can test length.
		if (appWidgetIds == null) {
			return new int[]{};
		}
		
		return appWidgetIds;
	}

	private void updateInfo(RemoteViews views, Context context) {
		ProcessesBuilder.MemoryText memory = ProcessesBuilder.getMemoryInfo(context, false);
		// Integer division truncates: mProgress 300 with a memory size of 1000 gives 30%. The bar
		// uses the same two values as progress and max.
		views.setTextViewText(android.R.id.text1, Integer.toString(memory.mProgress * 100 / SystemDump.getMemorySize()) + "%");
		views.setInt(android.R.id.progress, "setMax", SystemDump.getMemorySize());
		views.setInt(android.R.id.progress, "setProgress", memory.mProgress);
	}
}

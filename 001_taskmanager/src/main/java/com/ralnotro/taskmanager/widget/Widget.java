package com.ralnotro.taskmanager.widget;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.PorterDuff;
import android.os.SystemClock;
import android.widget.RemoteViews;

import com.ralnotro.taskmanager.Main;
import com.ralnotro.taskmanager.R;
import com.ralnotro.taskmanager.classes.ScreenService;
import com.ralnotro.taskmanager.utils.Manager;
import com.ralnotro.taskmanager.utils.ProcessesBuilder;
import com.ralnotro.taskmanager.utils.SystemDump;
import com.ralnotro.taskmanager.utils.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Home-screen widget provider that shows memory use and process and service counts, and redraws
 * itself when a repeating alarm broadcast arrives.
 */
public class Widget extends AppWidgetProvider {

	/**
	 * Repeat interval of the update alarm: after the first delayed firing, WIDGET_ACTION_UPDATE is
	 * broadcast every 5000 ms.
	 */
	private static final int PERIOD_MS = 5000;
	public static final String WIDGET_ACTION_CLEAR = "com.ralnotro.taskmanager.widget.ACTION_CLEAR";
	public static final String WIDGET_ACTION_OPEN = "com.ralnotro.taskmanager.widget.ACTION_OPEN";
	public static final String WIDGET_ACTION_UPDATE = "com.ralnotro.taskmanager.widget.ACTION_UPDATE";
	public static final String WIDGET_ACTION_STOP = "com.ralnotro.taskmanager.widget.ACTION_STOP";
	public static final String WIDGET_ACTION_START = "com.ralnotro.taskmanager.widget.ACTION_START";
	public static final String WIDGET_ACTION_UPDATE_NOCHECK = "com.ralnotro.taskmanager.widget.ACTION_UPDATE_NOCHECK";
	public static final int TYPE_LIGHT = 0;
	public static final int TYPE_DARK = 1;

	/**
	 * Shared by every receiver instance: it is non-null while a refresh thread runs, and update
	 * broadcasts that arrive meanwhile are dropped; the thread sets it back to null when it
	 * finishes.
	 */
	private static Thread sUpdatingThread = null;

	/**
	 * Builds the widget's views for one id and pushes them to the manager; the layout is picked by
	 * type, and any type other than TYPE_LIGHT or TYPE_DARK passes layout id 0.
	 */
	private void passId(int id, final Context context, AppWidgetManager manager, int type, int transparency, boolean lite) {
		RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
				type == TYPE_LIGHT ? R.layout.appwidget_normal_light : type == TYPE_DARK ? R.layout.appwidget_normal_dark : 0);
		// Hidden API: sets the background alpha from the transparency level (0..10)
		try {
			Method method = RemoteViews.class.getDeclaredMethod("setDrawableParameters", new Class<?>[]{int.class, boolean.class, int.class, int.class, PorterDuff.Mode.class, int.class});
			// Alpha is (10 - transparency) * 255 / 10 in integer math, so 0 gives 255 (opaque), 3
			// gives 7*255/10 = 178, and 10 gives 0; if the reflective call fails, the exception is
			// swallowed and the widget is drawn without the alpha change.
			method.invoke(remoteViews, new Object[]{android.R.id.background, false, (10 - transparency) * 255 / 10, 0, null, 0});
		} catch (Exception e) {
		}
		// When lite is true, no click handlers are attached; every caller shown passes false.
		if (!lite) {
			Intent intent = new Intent(context, Widget.class);
			intent.setAction(WIDGET_ACTION_CLEAR);
			// Both pending intents use request code 0, but their actions differ, so the system
			// keeps them as separate intents.
			remoteViews.setOnClickPendingIntent(android.R.id.button1,
					PendingIntent.getBroadcast(context, 0, intent, 0));

			Intent intent2 = new Intent(context, Widget.class);
			intent2.setAction(WIDGET_ACTION_OPEN);
			remoteViews.setOnClickPendingIntent(android.R.id.button2,
					PendingIntent.getBroadcast(context, 0, intent2, 0));
		}
		// The texts and progress bar are filled in before the views are handed to the manager, so
		// each push carries current figures.
		updateInfo(remoteViews, context);
		manager.updateAppWidget(id, remoteViews);
	}

	/**
	 * The first firing comes after delay, then one every PERIOD_MS; ELAPSED_REALTIME alarms do not
	 * wake the device. Registering again with an equal PendingIntent replaces the earlier alarm.
	 */
	private static void registerAlarm(Context context, long delay) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + delay, PERIOD_MS, PendingIntent.getBroadcast(context, 0, new Intent(WIDGET_ACTION_UPDATE), 0));
	}

	private static void unregisterAlarm(Context context) {
		AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling only works because this builds an equal PendingIntent: same UPDATE action and
		// request code 0 as in registerAlarm.
		manager.cancel(PendingIntent.getBroadcast(context, 0, new Intent(WIDGET_ACTION_UPDATE), 0));
	}

	@Override
	public void onReceive(final Context context, Intent intent) {
		// Broadcasts with a null action are ignored completely, including the call to
		// super.onReceive.
		if (intent.getAction() != null) {
			if (intent.getAction().equals(WIDGET_ACTION_CLEAR)) {
				Manager.freeMethod(context, false, false);
				Utils.showMessage(context, R.string.text_cleared, false);
				// After the memory is freed, the alarm is re-armed with a 1 s delay so the widget
				// soon shows the new figures.
				registerAlarm(context, 1000);
			}
			if (intent.getAction().equals(WIDGET_ACTION_OPEN)) {
				Intent open = new Intent(Intent.ACTION_MAIN);
				open.addCategory(Intent.CATEGORY_LAUNCHER);
				open.setComponent(new ComponentName(Main.class.getPackage().getName(),
						Main.class.getName()));
				open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				context.startActivity(open);
			}
			if ((intent.getAction().equals(WIDGET_ACTION_UPDATE) ||
					intent.getAction().equals(WIDGET_ACTION_UPDATE_NOCHECK))) {
				// Plain UPDATE is skipped when a home-screen activity is not on top, while
				// UPDATE_NOCHECK bypasses that check; both are skipped while a refresh thread is
				// still running.
				if (sUpdatingThread != null || (intent.getAction().equals(WIDGET_ACTION_UPDATE) && !isHome(context))) {
					return;
				}
				// The ids are read on the receiving thread before the worker starts, and the
				// worker uses that captured array.
				final int[] ids = getIds(context);
				sUpdatingThread = new Thread() {
					@Override
					public void run() {
						AppWidgetManager manager = AppWidgetManager.getInstance(context);
						ArrayList<Utils.WidgetInfo> data = Utils.widgetListDecode(context);
						// Only stored entries whose id is still an installed instance of this
						// widget are redrawn.
						for (int i = 0; i < data.size(); i++) {
							for (int k = 0; k < ids.length; k++) {
								if (data.get(i).mId == ids[k]) {
									passId(data.get(i).mId,
											context,
											manager,
											data.get(i).mType,
											data.get(i).mTransparency,
											false);
								}
							}
						}
						sUpdatingThread = null;
					}
				};
				sUpdatingThread.start();

			}
			// START arms the alarm only when at least one instance of this widget exists.
			if (intent.getAction().equals(WIDGET_ACTION_START) && getIds(context).length > 0) {
				registerAlarm(context, 1000);
			}
			if (intent.getAction().equals(WIDGET_ACTION_STOP)) {
				unregisterAlarm(context);
			}
			// The base class turns the standard widget broadcasts into calls to onUpdate and
			// onDeleted.
			super.onReceive(context, intent);
		}
	}

	/**
	 * Compares the class name of the most recent task's top activity with every activity that
	 * answers the HOME intent; returns false when there is no task or no top activity.
	 */
	private boolean isHome(Context context) {
		final ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<ActivityManager.RunningTaskInfo> tasks = (ArrayList<ActivityManager.RunningTaskInfo>) activityManager.getRunningTasks(1);
		if (tasks.size() == 0 || tasks.get(0).topActivity == null) {
			return false;
		}
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> home = context.getPackageManager().queryIntentActivities(intent, 0);
		for (int i = 0; i < home.size(); i++) {
			if (tasks.get(0).topActivity.getClassName().equals(home.get(i).activityInfo.name)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		// Redraws each stored entry whose id is among appWidgetIds, using that entry's saved type
		// and transparency.
		final ArrayList<Utils.WidgetInfo> data = Utils.widgetListDecode(context);
		final ArrayList<Utils.WidgetInfo> realData = new ArrayList<Utils.WidgetInfo>();
		for (int i = 0; i < data.size(); i++) {
			for (int k = 0; k < appWidgetIds.length; k++) {
				if (data.get(i).mId == appWidgetIds[k]) {
					realData.add(data.get(i));
					passId(data.get(i).mId,
							context,
							appWidgetManager,
							data.get(i).mType,
							data.get(i).mTransparency,
							false);
				}
			}
		}
		if (data.size() != realData.size()) {
			Utils.widgetListEncode(context, data);
		}

		// The alarm is armed only while ScreenService reports the screen enabled and at least one
		// stored entry exists.
		if (ScreenService.isScreenEnabled()) {
			if (data.size() > 0) {
				registerAlarm(context, 1000);
			}
		}
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		ArrayList<Utils.WidgetInfo> data = Utils.widgetListDecode(context);
		// Walks backwards so that removing index i does not shift entries not yet visited; the
		// break stops the inner loop once entry i has been removed.
		for (int i = data.size() - 1; i >= 0; i--) {
			for (int k = 0; k < appWidgetIds.length; k++) {
				if (data.get(i).mId == appWidgetIds[k]) {
					data.remove(i);
					break;
				}
			}
		}
		Utils.widgetListEncode(context, data);
		// Once no stored entries remain, the periodic updates are cancelled.
		if (data.size() == 0) {
			unregisterAlarm(context);
		}
		super.onDeleted(context, appWidgetIds);
	}

	private int[] getIds(Context context) {
		final AppWidgetManager manager = AppWidgetManager.getInstance(context);
		int ids[] = manager.getAppWidgetIds(new ComponentName(context, Widget.class));
		// A null result becomes an empty array so callers can check length without a null test.
		if (ids == null) {
			ids = new int[0];
		}
		return ids;
	}

	private void updateInfo(RemoteViews views, Context context) {
		ProcessesBuilder.MemoryText data = ProcessesBuilder.getMemoryInfo(context, false);
		views.setTextViewText(android.R.id.text1, data.mMemory);
		// The second line reads processes and services, e.g. "42 / 17".
		views.setTextViewText(android.R.id.text2, data.mProcesses + " / " + data.mServices);
		// The progress bar's maximum comes from SystemDump.getMemorySize(), and its filled amount
		// comes from mProgress.
		views.setInt(android.R.id.progress, "setMax", SystemDump.getMemorySize());
		views.setInt(android.R.id.progress, "setProgress", data.mProgress);
	}
}

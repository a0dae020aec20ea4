/*
 * Keeps a receiver for screen on and off events registered while the service runs, and shows or
 * removes a notification according to the loaded settings. The nested receiver also handles boot
 * completion by starting the service. Screen changes are forwarded to both widget providers as
 * start or stop broadcasts and recorded in a static flag. On screen off it may also free memory,
 * at most once per ten seconds.
 */
package com.ralnotro.taskmanager.classes;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.ralnotro.taskmanager.utils.Manager;
import com.ralnotro.taskmanager.utils.SettingsContainer;
import com.ralnotro.taskmanager.utils.Utils;
import com.ralnotro.taskmanager.widget.SmallWidget;
import com.ralnotro.taskmanager.widget.Widget;

/**
 * Service for checking state of the screen
 */
public class ScreenService extends Service {
	/**
	 * Compared against the time since the last memory freeing on each screen-off event.
	 */
	private static final int TIMEOUT = 10000; // minimal interval between freeing memory (ms)

	/**
	 * Time of the last memory freeing; 0 lets the first screen-off event run it.
	 */
	private static long sLastUpdate = 0;
	/**
	 * Stays false until the first screen-on event arrives; static, so it can be read without a
	 * service instance.
	 */
	private static boolean sIsScreenEnabled = false;
	/**
	 * Non-null while registered; static, so a repeated start does not register a second receiver.
	 */
	private static BroadcastReceiver sReceiver; // receiver

	/**
	 * Is called when screen enabled
	 * 
	 * @return is screen enabled
	 */
	public static boolean isScreenEnabled() {
		return sIsScreenEnabled;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// One receiver is registered on the first start and released at destroy.
		if (sReceiver == null) {
			sReceiver = new ScreenBoot();

			IntentFilter filter = new IntentFilter();

			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);

			registerReceiver(sReceiver, filter);
		}

		// Settings are reloaded on every start, so the notification follows the current
		// preference.
		SettingsContainer.load(this);

		if (SettingsContainer.sShowNotification) {
			Utils.notificationMake(this);
		}
	}

	@Override
	public void onDestroy() {
		try {
			// A failure to unregister is ignored; the field is cleared anyway, so the next start
			// registers a new receiver.
			unregisterReceiver(ScreenService.sReceiver);
		} catch (Exception e) {}
		sReceiver = null;

		super.onDestroy();
		// Settings are reloaded here to decide whether the notification is removed.
		SettingsContainer.load(this);

		if (SettingsContainer.sShowNotification) {
			Utils.notificationDestroy(this);
		}
	}

	/**
	 * Receiver for boot and screen state events<br>
	 * On boot starts the service, on screen state change notifies app widgets
	 */
	public static class ScreenBoot extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The three checks are independent, and a given action matches at most one of them.
			if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
				context.startService(new Intent(context, ScreenService.class));
			}

			if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
				Intent widgetIntent = new Intent(context, Widget.class);

				widgetIntent.setAction(Widget.WIDGET_ACTION_START);
				context.sendBroadcast(widgetIntent);

				Intent smallWidgetIntent = new Intent(context, SmallWidget.class);

				smallWidgetIntent.setAction(SmallWidget.WIDGET_ACTION_START_SMALL);
				context.sendBroadcast(smallWidgetIntent);

				sIsScreenEnabled = true;
			}

			if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
				Intent widgetIntent = new Intent(context, Widget.class);

				widgetIntent.setAction(Widget.WIDGET_ACTION_STOP);
				context.sendBroadcast(widgetIntent);

				Intent smallWidgetIntent = new Intent(context, SmallWidget.class);

				smallWidgetIntent.setAction(SmallWidget.WIDGET_ACTION_STOP_SMALL);
				context.sendBroadcast(smallWidgetIntent);

				sIsScreenEnabled = false;

				long time = System.currentTimeMillis();

				SettingsContainer.load(context);

				// Freeing runs only when the setting is on and the interval has passed, and only
				// then is the time stored. For example, with sLastUpdate 50000 a screen off at
				// 58000 skips it (8000 < 10000), while one at 61000 runs it and stores 61000.
				if (SettingsContainer.sFreeBeforeSleep && time - sLastUpdate >= TIMEOUT) {
					sLastUpdate = time;
					Manager.freeMethod(context, SettingsContainer.sFreeOnlyActive, false);
				}
			}
		}

	}
}

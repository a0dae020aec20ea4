/*
 * Checks the Background service under Robolectric with a device that lists one mail process. With
 * freeBeforeSleep on, screen-off frees memory at most once per ten seconds. The notification opens
 * Main, and a service that is marked unused stops itself. Boot starts the service only when a
 * widget exists. The Kills shadow records each package the activity manager is told to kill.
 */
package com.ralnotro.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ralnotro.taskmanager.app.Background;
import com.ralnotro.taskmanager.app.SmallProvider;
import com.ralnotro.taskmanager.util.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/**
 * The Widgets shadow passes a provider-wide update on to each of that provider's widgets.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Device.Kills.class, Device.Widgets.class })
public class BackgroundTest {
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		Device.processes("u0_a35 812 120 com.example.mail");
		mApp = RuntimeEnvironment.getApplication();
	}

	// Writes the setting as true and reloads Preferences, since the service reads the static
	// fields.
	private void set(String key) {
		PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean(key, true).commit();
		Preferences.load();
	}

	private void screenOff() {
		mApp.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Receivers run on the main looper, so it is idled before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void screenOffFreesMemoryOncePerTenSeconds() {
		set("freeBeforeSleep");
		// Start command with no flags and start id 1.
		Robolectric.buildService(Background.class).create().startCommand(0, 1);

		screenOff();
		assertEquals(List.of("com.example.mail"), Device.Kills.KILLED);
		Device.Kills.KILLED.clear();
		// A second screen-off right after the first kills nothing.
		screenOff();
		assertEquals(List.of(), Device.Kills.KILLED);
		// ten seconds later
		ReflectionHelpers.setStaticField(Background.class, "sLastUpdate", System.currentTimeMillis() - 10000);
		screenOff();
		assertEquals(List.of("com.example.mail"), Device.Kills.KILLED);
	}

	@Test
	public void notificationOpensMainAndUnusedServiceStops() {
		set("showNotification");
		ServiceController<Background> service = Robolectric.buildService(Background.class).create().startCommand(0, 1);

		// The notification is read under id 0.
		Notification notification = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		Background.markUnused(mApp);
		// markUnused started the service again; that intent is delivered as start id 2, and the
		// service is expected to stop itself.
		service.withIntent(shadowOf(mApp).getNextStartedService()).startCommand(0, 2);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void bootStartsItOnlyWhenNeeded() {
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// With neither the setting nor a widget, boot starts nothing.
		assertNull(shadowOf(mApp).getNextStartedService());

		shadowOf(AppWidgetManager.getInstance(mApp)).createWidget(SmallProvider.class, R.layout.appwidget_small_light);
		// Earlier starts are cleared, so the next one seen comes from this boot broadcast.
		shadowOf(mApp).clearStartedServices();
		mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Background.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
	}
}

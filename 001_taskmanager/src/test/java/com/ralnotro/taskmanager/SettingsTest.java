/*
 * Drives the Settings activity in Robolectric and checks that each preference acts at once, while
 * the screen stays open. The tests cover four changes: the memory figure switching from used to
 * free, an ongoing notification appearing, the Background service starting, and an existing normal
 * widget being redrawn in the dark style. setUp sets a single app process and builds a fresh
 * activity for each test, so every preference change starts from the defaults. The Device.Widgets
 * shadow is installed for every test.
 */
package com.ralnotro.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.ralnotro.taskmanager.app.Background;
import com.ralnotro.taskmanager.app.NormalProvider;
import com.ralnotro.taskmanager.util.Collector;
import com.ralnotro.taskmanager.util.Manager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Widgets.class)
@SuppressWarnings("deprecation")
public class SettingsTest {
	private Settings mSettings;
	private Application mApp;

	@Before
	public void setUp() throws Exception {
		Device.processes("u0_a35 812 120 com.example.mail");
		mApp = RuntimeEnvironment.getApplication();
		mSettings = Robolectric.buildActivity(Settings.class).setup().get();
	}

	@Test
	public void changesTakeEffectAtOnce() {
		int used = Collector.getMemoryInfo().progress;
		// Before the switch, progress is used memory, which is MEMORY_SIZE minus free memory; the
		// tolerance of 256 allows for memory moving between the two reads.
		assertTrue(Math.abs(used - (Manager.MEMORY_SIZE - Manager.getFreeMemory())) < 256);
		((CheckBoxPreference) mSettings.findPreference("showFreeMemory")).setChecked(true);
		int shown = Collector.getMemoryInfo().progress;
		// After showFreeMemory is checked, the same progress field carries free memory, read
		// without rebuilding the activity.
		assertTrue(Math.abs(shown - Manager.getFreeMemory()) < 256);

		((CheckBoxPreference) mSettings.findPreference("showNotification")).setChecked(true);
		NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getNotification(0);
		// The notification with id 0 must carry the ongoing flag, and its content intent must open
		// Main.
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		assertEquals(Main.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void freeBeforeSleepStartsBackground() {
		((CheckBoxPreference) mSettings.findPreference("freeBeforeSleep")).setChecked(true);
		// Checking freeBeforeSleep alone must start Background; getNextStartedService returns the
		// oldest start the shadow recorded.
		assertEquals(Background.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void styleChangeRedrawsTheNormalWidgetDark() {
		AppWidgetManager awm = AppWidgetManager.getInstance(mApp);
		// The widget is created with the light layout, so a dark background afterwards can only
		// come from the style change redrawing it.
		int id = shadowOf(awm).createWidget(NormalProvider.class, R.layout.appwidget_normal_light);
		((ListPreference) mSettings.findPreference("appWidgetStyle")).setValue("1");
		ColorDrawable background = (ColorDrawable) shadowOf(awm).getViewFor(id).findViewById(android.R.id.background).getBackground();
		// 0xFF212121 is the dark background colour; WidgetsTest expects 0xFFEEEEEE from the light
		// layout.
		assertEquals(0xFF212121, background.getColor());
	}
}

package com.ralnotro.taskmanager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.ralnotro.taskmanager.util.Collector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the device that stubs/ps lists (the file named by DEVICE_PROCESSES).
 */
public final class Device {

	/**
	 * The activity manager, recording every package it is asked to kill.
	 */
	@Implements(ActivityManager.class)
	public static class Kills extends ShadowActivityManager {
		public static final List<String> KILLED = new ArrayList<>();

		@Implementation
		protected void killBackgroundProcesses(String packageName) {
			KILLED.add(packageName);
		}
	}

	/**
	 * The widget host, which also takes the update of all the widgets of a provider.
	 */
	@Implements(AppWidgetManager.class)
	public static class Widgets extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/**
	 * Writes the process table, rows "USER PID PPID NAME", and empties the exclusion list, which
	 * Collector keeps across tests.
	 */
	public static void processes(String... rows) throws Exception {
		Files.write(Paths.get(System.getenv("DEVICE_PROCESSES")), (String.join("\n", rows) + "\n").getBytes());
		// Collector keeps a listing for 500 ms.
		Thread.sleep(600);
		Collector.clearExcluded();
		Kills.KILLED.clear();
	}

	/**
	 * Runs the UI thread's work until the condition holds, for at most 5 s.
	 */
	public static void waitFor(BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		fail("condition not reached");
	}

	/**
	 * The screen's list: the first view of its content layout.
	 */
	public static ListView list(Activity activity) {
		return (ListView) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
	}
}

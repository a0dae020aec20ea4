/*
 * Checks Main's first list and holds helpers the other tests share: services() puts one service
 * into the activity manager, and rows() flattens a StateAdapter into text. The start test expects
 * init, system_server, system UI and this app's own package to be left out. It expects music to
 * count as active through its foreground service and mail's two processes to make one row.
 */
package com.ralnotro.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.widget.TextView;

import com.ralnotro.taskmanager.util.StateAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Puts running services into the activity manager; each is "package/class", foreground when
	 * flagged.
	 */
	static void services(String packageName, boolean foreground) {
		// Every service gets pid 901 and a class named after its package plus .Sync; setServices
		// replaces any earlier list.
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(packageName, packageName + ".Sync");
		info.process = packageName;
		info.pid = 901;
		info.flags = foreground ? ActivityManager.RunningServiceInfo.FLAG_FOREGROUND : 0;
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(new ArrayList<>(Collections.singletonList(info)));
	}

	/**
	 * The rows as "caption:", "title package" and "header memory counts" lines.
	 */
	static List<String> rows(StateAdapter adapter) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			StateAdapter.ListItem item = adapter.getItem(i);
			if (item.isCaption()) {
				rows.add(item.title + ":");
			} else if (item.isItem()) {
				rows.add(item.title + " " + item.subtitle);
			} else {
				// A row that is neither caption nor item is the memory header, rendered so its
				// counts text can be read.
				android.view.View header = adapter.getView(i, null, null);
				rows.add("header " + ((TextView) header.findViewById(android.R.id.text2)).getText());
			}
		}
		return rows;
	}

	@Test
	public void startShowsAppsUnderTheirCaptions() throws Exception {
		Device.processes("root 1 0 /init", "system 410 120 system_server", "u0_a14 612 120 com.android.systemui",
				"u0_a35 812 120 com.example.mail", "u0_a35 815 120 com.example.mail:remote",
				"u0_a52 901 120 com.example.music", "u0_a60 955 120 com.ralnotro.taskmanager");
		services("com.example.music", true);

		Main main = Robolectric.buildActivity(Main.class).setup().get();

		List<String> rows = rows((StateAdapter) Device.list(main).getAdapter());
		// The header reads two processes and one service for this table.
		assertEquals(List.of("Memory:", "header 2 processes / 1 service", "Active applications:", "Music com.example.music",
				"Background applications:", "Mail com.example.mail"), rows);
	}
}

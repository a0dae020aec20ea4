/*
 * Checks the Services and Information screens. Services splits running services into foreground
 * and background sections. Its detail dialog shows the UID of an installed package and the service
 * with a short class name, and a refresh drops a section whose service is gone. Information is
 * expected to show fourteen help strings in a fixed order.
 */
package com.ralnotro.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	static ActivityManager.RunningServiceInfo service(String packageName, String className, int pid, boolean foreground) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(packageName, className);
		info.process = packageName;
		info.pid = pid;
		info.flags = foreground ? ActivityManager.RunningServiceInfo.FLAG_FOREGROUND : 0;
		return info;
	}

	@Test
	public void servicesAreSplitAndShowTheirDetails() {
		Context app = RuntimeEnvironment.getApplication();
		// Installing mail gives its details a UID row; music stays unknown to the package manager.
		PackageInfo mail = new PackageInfo();
		mail.packageName = "com.example.mail";
		mail.applicationInfo = new ApplicationInfo();
		mail.applicationInfo.packageName = mail.packageName;
		mail.applicationInfo.uid = 10035;
		shadowOf(app.getPackageManager()).installPackage(mail);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// A mutable list, since the test removes an entry from it later.
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>(List.of(service("com.example.music", "com.example.music.Player", 901, false),
				service("com.example.mail", "com.example.mail.Sync", 812, true)));
		shadowOf(am).setServices(running);

		Services services = Robolectric.buildActivity(Services.class).setup().get();
		assertEquals(List.of("Foreground services:", "com.example.mail com.example.mail.Sync", "Background services:",
				"com.example.music com.example.music.Player"), MainTest.rows((com.ralnotro.taskmanager.util.StateAdapter) Device.list(services).getAdapter()));

		// Position 1 is the mail row, under the foreground caption at 0.
		Device.list(services).performItemClick(null, 1, 0);
		ListAdapter details = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter();
		assertEquals("UID 10035 com.example.mail", String.join(" ", (String[]) details.getItem(0)));
		// The class is shown relative to its package, so com.example.mail.Sync reads .Sync.
		assertEquals("Service, PID 812 (FG) .Sync", String.join(" ", (String[]) details.getItem(1)));

		running.remove(0);
		shadowOf(am).setServices(running);
		shadowOf(services).clickMenuItem(0);
		// With music gone only the foreground caption and mail are left, two rows in all.
		assertEquals(2, Device.list(services).getAdapter().getCount());
	}

	@Test
	public void informationShowsTheHelpTopicsInOrder() {
		Information information = Robolectric.buildActivity(Information.class).setup().get();
		// The topics are the first child of the first view of the content layout.
		ViewGroup topics = (ViewGroup) ((ViewGroup) ((ViewGroup) information.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		int[] strings = { R.string.help_info_1, R.string.help_info_1a, R.string.help_info_2, R.string.help_info_2a, R.string.help_info_3,
				R.string.help_info_3a, R.string.help_info_4, R.string.help_info_4a, R.string.help_info_5, R.string.help_info_5a,
				R.string.help_info_6, R.string.help_info_6a, R.string.help_info_7, R.string.help_info_7a };
		assertEquals(strings.length, topics.getChildCount());
		for (int i = 0; i < strings.length; i++) {
			assertEquals(information.getString(strings[i]), ((TextView) topics.getChildAt(i)).getText().toString());
		}
	}
}

/*
 * Checks the rules the list of running applications rests on. These cover which ps lines count as
 * app processes, how a process name maps to its package, which apps the process headers leave out,
 * when an app counts as active, and how Namespaces protects and titles packages. Device.processes
 * supplies the ps lines (user, pid, parent pid, name) that the listing reads.
 * Collector.addExcluded adds to the shared excluded list.
 */
package com.ralnotro.taskmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager.RunningAppProcessInfo;

import com.ralnotro.taskmanager.Device;
import com.ralnotro.taskmanager.util.Collector.RawProcess;
import com.ralnotro.taskmanager.util.Collector.RawTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The rules that listing the running applications rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectorTest {

	@Test
	public void psListingKeepsDottedAppProcesses() throws Exception {
		Device.processes("root 1 0 /init", "root 50 1 com.root.daemon", "system 410 120 system_server",
				"u0_a35 812 120 com.example.mail", "u0_a35 815 120 com.example.mail:remote", "u0_a40 820 120 /system/bin/app.tool");

		List<String> listed = new ArrayList<>();
		// Of the six lines, only the two app-user processes with package-style names survive;
		// init, the root daemon, system_server and the /system/bin path are dropped.
		for (RawProcess process : Manager.obtainRawProcesses()) {
			listed.add(process.processName + " " + process.pid);
		}
		// stubs/ps prints toolbox's one-letter state column before the name
		assertEquals(List.of("com.example.mail 812", "com.example.mail:remote 815"), listed);
	}

	@Test
	public void normalizeProcessName() {
		assertNull(Collector.normalizeProcessName(null, null));
		// A ':' suffix is cut off, and null maps to null.
		assertEquals("com.x.app", Collector.normalizeProcessName("com.x.app:remote", null));
		// a process name that is no package maps to the package it starts with
		assertEquals("com.x.app", Collector.normalizeProcessName("com.x.app.worker", new String[] { "com.y", "com.x.app" }));
		// a known package keeps its name
		assertEquals("com.ralnotro.taskmanager", Collector.normalizeProcessName("com.ralnotro.taskmanager", new String[] { "com.ralnotro" }));
	}

	@Test
	public void processHeadersMergeAndLeaveOutProtectedAndExcluded() throws Exception {
		Device.processes("u0_a14 612 120 com.android.systemui", "u0_a35 812 120 com.example.mail",
				"u0_a35 815 120 com.example.mail:remote", "u0_a52 901 120 com.example.music", "u0_a53 902 120 com.example.news");
		Collector.addExcluded("com.example.news");

		List<String> headers = new ArrayList<>();
		// systemui drops out as protected and news as excluded, while mail's :remote process
		// merges into mail's single header, titled Mail.
		for (Collector.ProcessHeader header : Collector.getProcessHeaders()) {
			headers.add(header.title + " " + header.name);
		}
		assertEquals(List.of("Mail com.example.mail", "Music com.example.music"), headers);
	}

	@Test
	public void isActive() {
		ArrayList<RawTask> tasks = new ArrayList<>();
		tasks.add(new RawTask(1, "com.a", "com.a.Main", "com.b", "com.b.View"));
		// Foreground or perceptible importance is active on its own. At importance 400, a package
		// is active only if the task names it, so com.a and com.b pass and com.c fails.
		assertTrue(Collector.isActive(null, null, "com.z", RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
		assertTrue(Collector.isActive(null, null, "com.z", RunningAppProcessInfo.IMPORTANCE_PERCEPTIBLE));
		assertTrue(Collector.isActive(tasks, null, "com.a", 400));
		assertTrue(Collector.isActive(tasks, null, "com.b", 400));
		assertFalse(Collector.isActive(tasks, null, "com.c", 400));
		// With no tasks, cached importance is not active.
		assertFalse(Collector.isActive(null, null, "com.c", RunningAppProcessInfo.IMPORTANCE_CACHED));
	}

	@Test
	public void namespaces() {
		// Protection covers system packages, this app itself and the bare name system.
		assertTrue(Namespaces.isProtected("com.android.systemui"));
		assertTrue(Namespaces.isProtected("com.ralnotro.taskmanager"));
		assertTrue(Namespaces.isProtected("system"));
		assertFalse(Namespaces.isProtected("com.example.mail"));

		// A title comes from the last name segment, lower-cased and capitalised, with some names
		// given special titles such as In Call UI; a name with no dot is titled whole.
		assertEquals("Settings", Namespaces.obtainTitle("com.android.settings"));
		assertEquals("Mail", Namespaces.obtainTitle("com.example.MAIL"));
		assertEquals("In Call UI", Namespaces.obtainTitle("com.android.incallui"));
		assertEquals("Nodot", Namespaces.obtainTitle("nodot"));
		assertNull(Namespaces.obtainTitle(null));
	}
}

/*
 * Tests Manager's ways of clearing memory and its stream helper. killAllProcesses is checked
 * against the protected and excluded rules. The root clear runs on a shell built by rootCommands,
 * which records each line it is sent; the same process list is fed to both Manager classes, and
 * both must produce identical commands. readUntilFlag is checked for where it stops reading.
 * Device.Kills records the packages killed.
 */
package com.ralnotro.taskmanager.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralnotro.taskmanager.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Kills.class)
public class ManagerTest {

	@Test
	public void killAllLeavesProtectedAndExcludedAlone() throws Exception {
		Device.processes("u0_a14 612 120 com.android.systemui", "u0_a35 812 120 com.example.mail",
				"u0_a35 815 120 com.example.mail:remote", "u0_a53 902 120 com.example.news");
		Collector.addExcluded("com.example.news");

		Manager.killAllProcesses(false, false);
		// With the second flag false, excluded news stays alive; systemui is protected either way,
		// and mail's :remote process adds no second kill.
		assertEquals(List.of("com.example.mail"), Device.Kills.KILLED);

		Device.Kills.KILLED.clear();
		// With the second flag true, the excluded app is killed too, but protected systemui still
		// isn't.
		Manager.killAllProcesses(false, true);
		assertEquals(List.of("com.example.mail", "com.example.news"), Device.Kills.KILLED);
	}

	/**
	 * Runs the clear with a root shell that writes its commands to a file, and returns them.
	 */
	static String rootCommands(Class<?> manager, Callable<Boolean> clear) throws Exception {
		Path log = Files.createTempFile("root", ".log");
		// tee copies everything the clear writes to the shell's input into the log file, so the
		// commands can be read back.
		Process root = new ProcessBuilder("tee", log.toString()).start();
		// The clear reaches the shell through the private static sRootShell field, which is set
		// here by reflection.
		ReflectionHelpers.setStaticField(manager, "sRootShell", root);
		try {
			// on its own thread, so that a clear that hangs fails
			assertTrue(Executors.newSingleThreadExecutor().submit(clear).get(10, TimeUnit.SECONDS));
			// Waits up to five seconds for the trailing echo, the last line a clear sends, because
			// tee writes the log on its own schedule.
			for (int i = 0; i < 50 && !Files.readString(log).endsWith("echo\n"); i++) {
				Thread.sleep(100);
			}
			return Files.readString(log);
		} finally {
			// destroy ends tee so that it does not outlive the test.
			root.destroy();
		}
	}

	@Test
	public void clearAllWithRootKillsAllButThisAppAndItsShells() throws Exception {
		Device.processes("u0_a60 955 120 com.ralnotro.taskmanager", "u0_a60 960 955 su",
				"u0_a21 1955 120 com.android.chrome", "u0_a52 2901 120 com.example.music");
		// The own pid is 955, so this app and the su shell whose parent is 955 are spared; only
		// chrome at 1955 and music at 2901 are killed.
		ShadowProcess.setPid(955);
		String kills = "/system/bin/kill -9 1955\n/system/bin/kill -9 2901\necho\n";

		// The result must be CLEAR_LOW_LEVEL_SUCCESS, and the commands must be one kill -9 per
		// remaining pid followed by echo.
		assertEquals(kills, rootCommands(Manager.class, () -> Manager.clearAllProcessesIncludeLowLevel() == Manager.CLEAR_LOW_LEVEL_SUCCESS));
		// the earlier version's clear
		assertEquals(kills, rootCommands(com.ralnotro.taskmanager.utils.Manager.class,
				() -> com.ralnotro.taskmanager.utils.Manager.clearAllProcesses(RuntimeEnvironment.getApplication())));
	}

	static byte[] read(String data, String flag) throws Exception {
		return Manager.readUntilFlag(new ByteArrayInputStream(data.getBytes()), flag);
	}

	@Test
	public void readUntilFlag() throws Exception {
		// Everything before the first full occurrence of the flag is returned; the flag and all
		// that follows are not.
		assertArrayEquals("line 1\nline 2\n".getBytes(), read("line 1\nline 2\n--flag\nafter", "--flag"));
		// a partial match of the flag stays data
		assertArrayEquals("a --fl b\n".getBytes(), read("a --fl b\n--flag", "--flag"));
		// The flag is still found among extra dashes: in "-----flag" it starts at the fourth
		// character, so "---" comes back.
		assertArrayEquals("---".getBytes(), read("-----flag", "--flag"));
		// Reaching the end of the stream without the flag throws EOFException.
		assertThrows(EOFException.class, () -> read("no flag here", "--flag"));
	}
}

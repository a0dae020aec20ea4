/*
 * Runs Remote.main, as the manager script launches it, against an IActivityManager proxy returned
 * by the shadowed ActivityManagerNative.getDefault. The proxy answers the process listing with two
 * fixed processes and records forceStopPackage and stopService calls in CALLS. The commands test
 * compares what Remote prints and the calls in CALLS, in order. A second test checks that the
 * Application writes the manager script that starts Remote with app_process, and that the script
 * becomes executable.
 */
package com.ralnotro.taskmanager.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.IActivityManager;
import android.content.Intent;

import com.ralnotro.taskmanager.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The root helper, as the manager script runs it, on a stand-in for the system's activity manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteTest.SystemActivityManager.class)
public class RemoteTest {
	/**
	 * Shared across tests and never cleared, so only the commands test reads it.
	 */
	static final List<String> CALLS = new ArrayList<>();

	@Implements(className = "android.app.ActivityManagerNative")
	public static class SystemActivityManager {
		@Implementation
		protected static IActivityManager getDefault() {
			// Each call builds a new proxy; any method other than the three handled returns null.
			return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(), new Class<?>[] { IActivityManager.class },
					(proxy, method, args) -> {
						switch (method.getName()) {
						case "getRunningAppProcesses":
							RunningAppProcessInfo mail = new RunningAppProcessInfo("com.example.mail:remote", 815, new String[] { "com.example.mail", "com.example.sync" });
							mail.importance = RunningAppProcessInfo.IMPORTANCE_SERVICE;
							RunningAppProcessInfo music = new RunningAppProcessInfo("com.example.music", 901, null);
							music.importance = RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
							return List.of(mail, music);
						case "forceStopPackage":
							CALLS.add("forceStop " + args[0] + " " + args[1]);
							return null;
						case "stopService":
							// args[1] is the service Intent, and args[3] is the last argument,
							// which the expected calls show as 0.
							CALLS.add("stopService " + ((Intent) args[1]).getComponent().flattenToString() + " " + args[3]);
							return 1;
						}
						return null;
					});
		}
	}

	static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Remote prints its answer to System.out, so output is captured here, and the real stream
		// is restored in finally even if main throws.
		System.setOut(new PrintStream(output, true));
		try {
			Remote.main(args);
		} finally {
			System.setOut(out);
		}
		return output.toString();
	}

	@Test
	public void commands() throws Exception {
		// Each process line gives name, pid, importance, package count and packages: SERVICE
		// importance prints as 300 and FOREGROUND as 100, and music's null package list prints a
		// count of 0.
		assertEquals("!processes\nprocess com.example.mail:remote 815 300 2 com.example.mail com.example.sync\nprocess com.example.music 901 100 0\n",
				run("lp"));

		// fs force-stops each package given; ss stops one service named by package then class;
		// both calls pass 0 as the last argument.
		run("fs", "com.example.mail", "com.example.music");
		run("ss", "com.example.mail", "com.example.mail.Sync");
		assertEquals(List.of("forceStop com.example.mail 0", "forceStop com.example.music 0", "stopService com.example.mail/com.example.mail.Sync 0"), CALLS);
	}

	@Test
	public void applicationWritesTheManagerScript() throws Exception {
		File script = new File(Application.getManagerPath());
		String text = new String(Files.readAllBytes(script.toPath()));
		assertTrue(text.contains("export CLASSPATH=$base/"));
		assertTrue(text.endsWith("exec app_process $base com.ralnotro.taskmanager.util.Remote \"$@\"\n"));
		// The script is given up to two seconds to become executable.
		for (int i = 0; i < 20 && !script.canExecute(); i++) {
			Thread.sleep(100);
		}
		assertTrue(script.canExecute());
	}
}

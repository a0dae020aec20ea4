/*
 * Tests stopping a single application in three ways: through Main's command on a listed row,
 * through SinglePackage.stop directly, and through SingleProcess.stop interrupted part way. The
 * first test stops Mail from the list and then cuts the process list to Music. It waits for Mail's
 * row to leave, then checks that the activity manager was asked to kill Mail and that one history
 * row was written. The stop helper turns SinglePackage's callback into a return value through a
 * one-slot queue.
 */
package com.ralnotro.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.ralnotro.taskmanager.classes.SingleProcess;
import com.ralnotro.taskmanager.util.HistoryData;
import com.ralnotro.taskmanager.util.SinglePackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stopping one application; the history is read here only, as HistoryData keeps the database of
 * the first test that loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class StopTest {

	@Test
	public void stoppedAppLeavesTheListAndTheHistoryHasIt() throws Exception {
		Device.processes("u0_a35 812 120 com.example.mail", "u0_a52 901 120 com.example.music");
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		// Command 1 is run on Mail's row; the process list is then cut to Music so that the next
		// refresh no longer finds Mail.
		MainCommandsTest.command(main, "com.example.mail", 1);
		Device.processes("u0_a52 901 120 com.example.music");
		// waitFor polls until Main's rows no longer include Mail's title and package name.
		Device.waitFor(() -> !MainTest.rows(MainCommandsTest.adapter(main)).contains("Mail com.example.mail"));

		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		// getBackgroundPackage holds the last package passed to killBackgroundProcesses, so this
		// shows the stop went through the activity manager.
		assertEquals("com.example.mail", shadowOf(am).getBackgroundPackage());
		// the history is written 500 ms after its last entry, on the looper's clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// The extra real-time sleep gives the write time to land before the cursor is opened.
		Thread.sleep(300);
		try (Cursor history = HistoryData.getHistory()) {
			assertEquals(1, history.getCount());
			history.moveToFirst();
			// Column 2 of the history row holds the package name.
			assertEquals("com.example.mail", history.getString(2));
		}
	}

	/**
	 * The queue takes one result; poll returns null if no callback arrives within five seconds.
	 */
	static Boolean stop(String packageName) throws Exception {
		BlockingQueue<Boolean> result = new ArrayBlockingQueue<>(1);
		new SinglePackage(packageName, null).stop((name, killed) -> result.add(killed), false, false);
		return result.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void protectedAppIsOnlyWaitedForAndGoneAppCountsAsStopped() throws Exception {
		Device.processes("u0_a14 612 120 com.android.systemui");
		ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);

		// systemui is protected, so it is only waited for and reports false. A package with no
		// process reports true. Neither reaches killBackgroundProcesses, so getBackgroundPackage
		// stays null.
		assertFalse(stop("com.android.systemui"));
		assertEquals(true, stop("com.example.gone"));
		assertNull(shadowOf(am).getBackgroundPackage());
	}

	/**
	 * A device's activity manager, which hands out its processes in an ArrayList; Mail runs.
	 */
	@Implements(ActivityManager.class)
	public static class Processes extends ShadowActivityManager {
		@Implementation
		protected List<ActivityManager.RunningAppProcessInfo> getRunningAppProcesses() {
			// Builds a new ArrayList on each call, holding only Mail at pid 812, so the caller
			// receives a list it can change.
			return new ArrayList<>(List.of(new ActivityManager.RunningAppProcessInfo("com.example.mail", 812, null)));
		}
	}

	@Test
	@Config(shadows = Processes.class)
	public void interruptedStopOfTheEarlierVersionReportsNothing() throws Exception {
		BlockingQueue<Boolean> result = new ArrayBlockingQueue<>(1);
		SingleProcess process = new SingleProcess(RuntimeEnvironment.getApplication(), "com.example.mail", null);

		process.stop(new SingleProcess.KillCallback() {
			@Override
			public void onResult(String packageName, boolean success) {
				result.add(success);
			}
		}, false);
		// The 250 ms pause lets the stop get under way before remove interrupts it; no result may
		// then arrive within the next 1.5 s.
		Thread.sleep(250);
		process.remove();
		assertNull(result.poll(1500, TimeUnit.MILLISECONDS));
	}
}

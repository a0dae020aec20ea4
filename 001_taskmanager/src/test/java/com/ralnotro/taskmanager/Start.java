package com.ralnotro.taskmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Debug;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotro.taskmanager.util.StateAdapter;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * The start, not a test: runs the app in Robolectric as the launcher would (the Application, then
 * Main created and resumed), prints what Main shows and writes a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp", shadows = Start.Memory.class)
public class Start {

	/**
	 * Stand-in for the device's per-process memory report, which Robolectric doesn't give: a
	 * pid's total PSS is the RSS (KB) that the device's ps (stubs/ps) prints for it, else 0.
	 */
	@Implements(ActivityManager.class)
	public static class Memory extends ShadowActivityManager {
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) throws IOException {
			Map<String, Integer> rss = new HashMap<>();
			Process ps = new ProcessBuilder("sh", "-c", "ps").start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(ps.getInputStream()))) {
				// The first line is the header: USER PID PPID VSIZE RSS ...
				String line = reader.readLine();
				while ((line = reader.readLine()) != null) {
					String[] columns = line.trim().split("\\s+");
					rss.put(columns[1], Integer.parseInt(columns[4]));
				}
			}
			Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
			for (int i = 0; i < pids.length; i++) {
				infos[i] = new Debug.MemoryInfo();
				infos[i].otherPss = rss.getOrDefault(String.valueOf(pids[i]), 0);
			}
			return infos;
		}
	}

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Start.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// Robolectric leaves a non-daemon main thread behind.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = (ListView) ((ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		StateAdapter adapter = (StateAdapter) list.getAdapter();

		// The rows' memory requests post their hints back on the UI thread.
		for (int wait = 0; wait < 50 && !hintsShown(adapter); wait++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}

		for (int i = 0; i < adapter.getCount(); i++) {
			StateAdapter.ListItem item = adapter.getItem(i);
			if (item.isCaption()) {
				System.out.println("== " + item.title);
			} else if (item.isItem()) {
				System.out.println("   " + item.title + "  (" + item.subtitle + ")  " + item.signature);
			} else {
				View header = adapter.getView(i, null, list);
				System.out.println("   " + ((TextView) header.findViewById(android.R.id.text1)).getText()
						+ "  " + ((TextView) header.findViewById(android.R.id.text2)).getText());
			}
		}

		View root = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("screenshot", "main.png"));
		try (FileOutputStream output = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
		}
		System.out.println("Screenshot: " + file);
	}

	private static boolean hintsShown(StateAdapter adapter) {
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).isItem() && adapter.getItem(i).signature == null) {
				return false;
			}
		}
		return true;
	}
}

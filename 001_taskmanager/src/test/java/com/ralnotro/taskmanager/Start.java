package com.ralnotro.taskmanager;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: runs the app in Robolectric as the launcher would (the Application, then
 * Main created and resumed), prints what Main shows and writes a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h720dp")
public class Start {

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

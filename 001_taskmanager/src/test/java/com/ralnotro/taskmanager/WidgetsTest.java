/*
 * Tests the two home-screen widgets against a process list of two apps. Each widget shows memory
 * figures scaled to Manager.MEMORY_SIZE. Tapping a button sends an intent to Background, which the
 * tap helper then runs as a service. Clearing must kill both listed packages and show the cleared
 * toast, and the normal widget's second button opens Main. Device.Kills records the kills, and
 * Device.Widgets is installed so that the widget views can be read.
 */
package com.ralnotro.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnotro.taskmanager.app.Background;
import com.ralnotro.taskmanager.app.NormalProvider;
import com.ralnotro.taskmanager.app.SmallProvider;
import com.ralnotro.taskmanager.util.Manager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { Device.Kills.class, Device.Widgets.class })
public class WidgetsTest {
	private Application mApp;
	private AppWidgetManager mManager;

	@Before
	public void setUp() throws Exception {
		Device.processes("u0_a35 812 120 com.example.mail", "u0_a52 901 120 com.example.music");
		mApp = RuntimeEnvironment.getApplication();
		mManager = AppWidgetManager.getInstance(mApp);
	}

	/**
	 * Taps the widget's button and runs the service with the intent it sends.
	 */
	private Intent tap(View widget, int button) {
		// Drains every start recorded so far, such as any from creating the widget, so the next
		// read is the one this click caused.
		while (shadowOf(mApp).getNextStartedService() != null) {
		}
		widget.findViewById(button).performClick();
		Intent intent = shadowOf(mApp).getNextStartedService();
		// Creates the service and sends it the intent with flags 0 and start id 1, as a start
		// after the click would arrive.
		Robolectric.buildService(Background.class, intent).create().startCommand(0, 1);
		return intent;
	}

	@Test
	public void normalWidgetShowsMemoryAndClearsAndOpens() {
		View widget = shadowOf(mManager).getViewFor(shadowOf(mManager).createWidget(NormalProvider.class, R.layout.appwidget_normal_light));

		// Only the suffix with the total is checked, because the used figure before it is read at
		// run time.
		assertTrue(((TextView) widget.findViewById(android.R.id.text1)).getText().toString().endsWith(" MB / " + Manager.MEMORY_SIZE + " MB"));
		// Two processes and no services come from the two ps lines given in setUp.
		assertEquals("2 processes / 0 services", ((TextView) widget.findViewById(android.R.id.text2)).getText().toString());
		assertEquals(Manager.MEMORY_SIZE, ((ProgressBar) widget.findViewById(android.R.id.progress)).getMax());
		// 0xFFEEEEEE is the light layout's background colour.
		assertEquals(0xFFEEEEEE, ((ColorDrawable) widget.findViewById(android.R.id.background).getBackground()).getColor());

		assertEquals(Background.ACTION_CLEAR, tap(widget, android.R.id.button1).getAction());
		// Both apps are killed, in the order the process list gives them.
		assertEquals(List.of("com.example.mail", "com.example.music"), Device.Kills.KILLED);
		assertEquals(mApp.getString(R.string.text_cleared), ShadowToast.getTextOfLatestToast());

		assertEquals(Background.ACTION_OPEN, tap(widget, android.R.id.button2).getAction());
		assertEquals(Main.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void smallWidgetShowsPercentageAndClears() {
		View widget = shadowOf(mManager).getViewFor(shadowOf(mManager).createWidget(SmallProvider.class, R.layout.appwidget_small_light));

		ProgressBar bar = (ProgressBar) widget.findViewById(android.R.id.progress);
		assertEquals(Manager.MEMORY_SIZE, bar.getMax());
		// The text is progress as a whole percentage of MEMORY_SIZE, using integer division; for
		// example, a progress of 1536 out of 3072 reads "50%".
		assertEquals(bar.getProgress() * 100 / Manager.MEMORY_SIZE + "%", ((TextView) widget.findViewById(android.R.id.text1)).getText().toString());

		assertEquals(Background.ACTION_CLEAR, tap(widget, android.R.id.button1).getAction());
		assertEquals(List.of("com.example.mail", "com.example.music"), Device.Kills.KILLED);
	}
}

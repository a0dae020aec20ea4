/*
 * Drives Main's commands through its UI: the header's clear button, the clear-all and
 * clear-excluded menu items, the row dialog's exclude, status and expand commands, and the menu
 * items that open other screens. Each test starts from a device listing system UI, mail with two
 * processes, music and news, while Kills records each killed package. command() taps a row by
 * package name and then a dialog item, whose index follows Main's COMMAND constants.
 */
package com.ralnotro.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ralnotro.taskmanager.util.StateAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.Kills.class)
public class MainCommandsTest {
	private Main mMain;

	@Before
	public void setUp() throws Exception {
		Device.processes("u0_a14 612 120 com.android.systemui", "u0_a35 812 120 com.example.mail", "u0_a35 815 120 com.example.mail:remote",
				"u0_a52 901 120 com.example.music", "u0_a53 902 120 com.example.news");
		mMain = Robolectric.buildActivity(Main.class).setup().get();
	}

	/**
	 * Taps the application's row, then the command of its dialog.
	 */
	static void command(Main main, String packageName, int command) {
		ListView list = Device.list(main);
		StateAdapter adapter = (StateAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// Rows are matched on subtitle, the package name; captions and the header never match.
			if (packageName.equals(adapter.getItem(i).subtitle)) {
				list.performItemClick(null, i, 0);
				shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(command);
				// Idling the main looper lets posted callbacks and refreshes run before the caller
				// asserts.
				shadowOf(android.os.Looper.getMainLooper()).idle();
				return;
			}
		}
		throw new AssertionError(packageName + " not listed");
	}

	static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void clearMemoryKillsListedBackgroundApps() throws Exception {
		// News is excluded first, so only mail and music are expected to be killed; mail appears
		// once although it has two processes.
		com.ralnotro.taskmanager.util.Collector.addExcluded("com.example.news");
		mMain.findViewById(android.R.id.button1).performClick();

		assertEquals(List.of("com.example.mail", "com.example.music"), Device.Kills.KILLED);
		assertEquals(mMain.getString(R.string.text_cleared), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void clearAllWithoutRootShowsTextRoot() {
		// Menu position 1 is clear all; without root the root toast is expected.
		shadowOf(mMain).clickMenuItem(1);
		confirm();
		assertEquals(mMain.getString(R.string.text_root), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void excludeIncludeAndClearTheList() throws Exception {
		// Command 3 excludes mail, moving it to the end under the excluded caption.
		command(mMain, "com.example.mail", 3);
		assertTrue(MainTest.rows(adapter(mMain)).toString().endsWith("Excluded applications:, Mail com.example.mail]"));

		// A new activity still shows the exclusion, since the excluded list outlives the activity.
		Main restarted = Robolectric.buildActivity(Main.class).setup().get();
		assertTrue(MainTest.rows(adapter(restarted)).toString().endsWith("Excluded applications:, Mail com.example.mail]"));

		// Including mail again puts it back among the background rows, in order.
		command(restarted, "com.example.mail", 3);
		assertEquals(List.of("Background applications:", "Mail com.example.mail", "Music com.example.music", "News com.example.news"),
				MainTest.rows(adapter(restarted)).subList(2, 6));

		command(restarted, "com.example.music", 3);
		// Menu 2 clears all exclusions after confirmation; music comes back and the excluded
		// caption goes.
		shadowOf(restarted).clickMenuItem(2);
		confirm();
		assertTrue(MainTest.rows(adapter(restarted)).contains("Music com.example.music"));
		assertTrue(!MainTest.rows(adapter(restarted)).contains("Excluded applications:"));
	}

	@Test
	public void detailsListProcessesAndServices() {
		MainTest.services("com.example.mail", false);
		command(mMain, "com.example.mail", 2);

		ListAdapter details = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView().getAdapter();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < details.getCount(); i++) {
			rows.add(String.join(" ", (String[]) details.getItem(i)));
		}
		// No UID row is expected because the package manager here does not know mail; the service
		// row comes from MainTest.services with pid 901.
		assertEquals(List.of("Process, PID 812 com.example.mail", "Process, PID 815 com.example.mail:remote",
				"Service, PID 901 (BG) com.example.mail.Sync"), rows);
	}

	@Test
	public void switchingToAnAppWithoutTaskShowsTextNotStarted() {
		// Command 0 switches to music, which has no task, so the not-started toast shows.
		command(mMain, "com.example.music", 0);
		assertEquals(mMain.getString(R.string.text_notstarted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void menuItemsOpenTheirScreens() {
		Class<?>[] screens = { Services.class, History.class, Information.class, Settings.class };
		for (int i = 0; i < screens.length; i++) {
			// Menu ids 3 to 6 open these screens in order.
			shadowOf(mMain).clickMenuItem(3 + i);
			assertEquals(screens[i].getName(), shadowOf(mMain).getNextStartedActivity().getComponent().getClassName());
		}
	}

	static StateAdapter adapter(Main main) {
		return (StateAdapter) Device.list(main).getAdapter();
	}
}

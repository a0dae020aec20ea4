/*
 * Checks the History screen: it starts empty, then lists stops recorded by Manager and
 * HistoryData, newest first and with each method's word, and it can be cleared. Recorded entries
 * reach the screen only after written() lets the delayed write happen and menu item 0 reloads the
 * list. Menu item 1 clears the history and finishes the screen.
 */
package com.ralnotro.taskmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotro.taskmanager.util.HistoryData;
import com.ralnotro.taskmanager.util.Manager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * One test only: HistoryData keeps the database of the first test that loads it.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/**
	 * Turns each row into its package plus the part of text2 before " - ", for example
	 * "com.example.a SIGTERM"; text2 must contain that separator.
	 */
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String method = ((TextView) row.findViewById(android.R.id.text2)).getText().toString();
			rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + " " + method.substring(0, method.indexOf(" - ")));
		}
		return rows;
	}

	/**
	 * HistoryData writes on its own looper 500 ms after the last entry.
	 */
	static void written() throws Exception {
		// Advances the main looper past the 500 ms delay, then sleeps so the writing thread can
		// finish.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		Thread.sleep(300);
	}

	@Test
	public void historyListsStopsWithTheirMethodAndClears() throws Exception {
		History history = Robolectric.buildActivity(History.class).setup().get();
		ListView list = Device.list(history);
		TextView empty = (TextView) list.getEmptyView();
		assertEquals(history.getString(R.string.text_emptyhistory), empty.getText().toString());
		assertEquals(0, list.getAdapter().getCount());

		Manager.killApplicationRequest("com.example.mail");
		written();
		// Menu item 0 reloads the list from the written data.
		shadowOf(history).clickMenuItem(0);
		assertEquals(List.of("com.example.mail DEFAULT"), rows(list));

		HistoryData.addHistoryData(1000, "com.example.a", HistoryData.METHOD_CONSOLE_SIGTERM);
		HistoryData.addHistoryData(2000, "com.example.b", HistoryData.METHOD_FORCE_STOP);
		// Method 7 matches no known constant, so its row reads UNKNOWN.
		HistoryData.addHistoryData(3000, "com.example.c", 7);
		written();
		shadowOf(history).clickMenuItem(0);
		// Newest first: the mail entry was recorded at the current time, so it comes before the
		// entries at 3000, 2000 and 1000.
		assertEquals(List.of("com.example.mail DEFAULT", "com.example.c UNKNOWN", "com.example.b FORCED", "com.example.a SIGTERM"), rows(list));

		shadowOf(history).clickMenuItem(1);
		assertTrue(history.isFinishing());
		assertEquals(0, HistoryData.getHistory().getCount());
	}
}

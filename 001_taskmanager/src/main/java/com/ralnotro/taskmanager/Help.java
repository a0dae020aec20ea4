/*
 * Builds the help screen entirely in code: a vertical LinearLayout inside a ScrollView, filled
 * from a table of string resources. The table is read two entries at a time, as a bold bulleted
 * caption followed by an indented small-text body. On Honeycomb and later a back button is set up
 * on the action bar, and choosing the home item finishes the activity.
 */
package com.ralnotro.taskmanager;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.ViewGroup.LayoutParams;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralnotro.taskmanager.utils.Support;
import com.ralnotro.taskmanager.utils.SystemDump;
import com.ralnotro.taskmanager.utils.Utils;

/**
 * Activity under "Help" option
 */
public class Help extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Entries are paired by position: each even index is a caption and the next odd index is
		// its body, so the array length must stay even or the loop reads past the end.
		final int[] HELP_STRINGS = new int[] {
			R.string.help_info_1,
			R.string.help_info_1a,
			R.string.help_info_2,
			R.string.help_info_2a,
			R.string.help_info_3,
			R.string.help_info_3a,
			R.string.help_info_4,
			R.string.help_info_4a,
			R.string.help_info_5,
			R.string.help_info_5a,
			R.string.help_info_6,
			R.string.help_info_6a,
			R.string.help_info_7,
			R.string.help_info_7a,
		};
		
		final String BULLET = "\u25A0 ";

		Utils.setActivityTheme(this);
		super.onCreate(savedInstanceState);
		// Guarded by the platform level because the action bar exists only from Honeycomb on.
		if (SystemDump.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB) {
			Support.setActionBarBackButton(this);
		}

		LinearLayout layout = new LinearLayout(this);
		
		int padding = Utils.getListPadding();
		// If the list padding is zero or negative, 8 is scaled by Main.SCREEN_DENSITY instead.
		// For example, a factor of 1.5 gives 12 px.
		padding = (padding > 0) ? padding : (int) (8 * Main.SCREEN_DENSITY);

		// Only the sides use the list padding; the top is 8 density units and the bottom 4, so a
		// factor of 2 gives 16 px and 8 px.
		layout.setPadding(padding,  (int) (8 * Main.SCREEN_DENSITY),  padding,  (int) (4 * Main.SCREEN_DENSITY));

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		ScrollView scrollView = new ScrollView(this);
		scrollView.addView(layout);

		// The scroll view is the only content added, so it holds every caption and body built
		// below.
		addContentView(scrollView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// The step of 2 walks the pairs: with 14 entries the loop runs 7 times, for i = 0, 2, ...,
		// 12, reading i and i + 1.
		for (int i = 0; i < HELP_STRINGS.length; i += 2) {
			TextView caption = new TextView(this);

			caption.setText(BULLET + getString(HELP_STRINGS[i]));
			caption.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			caption.setTextAppearance(this, android.R.style.TextAppearance_Medium);
			caption.setTypeface(null, Typeface.BOLD);

			layout.addView(caption);

			TextView body = new TextView(this);

			body.setText(getString(HELP_STRINGS[i + 1]));
			body.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			body.setTextAppearance(this, android.R.style.TextAppearance_Small);
			// The body is indented 16 units on the left and 12 on the right, with 8 below to
			// separate it from the next caption; a factor of 2 gives 32, 24 and 16 px.
			body.setPadding((int) (16 * Main.SCREEN_DENSITY), 0, (int) (12 * Main.SCREEN_DENSITY), (int) (8 * Main.SCREEN_DENSITY));

			layout.addView(body);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem option) {
		// Only the home item closes the screen; every item, home included, is still passed to the
		// default handling.
		if (option.getItemId() == android.R.id.home) {
			finish();
		}
		
		return super.onOptionsItemSelected(option);
	}
}

/*
 * Builds a scrolling help screen in code from pairs of string resources, each a heading followed
 * by its body text. Padding is given in dp and converted with the display density. Heading style
 * depends on API level, and the Up button closes the screen.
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

/**
 * How use application
 */
public class Information extends Activity {
	/**
	 * Even indices hold headings and odd ones their bodies; the length must stay even or
	 * HELP_STRINGS[i + 1] overruns the array. Fourteen entries give seven sections.
	 */
	private static final int[] HELP_STRINGS = { R.string.help_info_1, R.string.help_info_1a, R.string.help_info_2, R.string.help_info_2a, R.string.help_info_3, R.string.help_info_3a, R.string.help_info_4, R.string.help_info_4a, R.string.help_info_5, R.string.help_info_5a, R.string.help_info_6, R.string.help_info_6a, R.string.help_info_7, R.string.help_info_7a };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// Prepare content layout
		float density = getResources().getDisplayMetrics().density;
		LinearLayout layout = new LinearLayout(this);
		// Converts dp to pixels; at density 2.0, 8dp becomes 16px and the 4dp bottom becomes 8px.
		layout.setPadding((int) (8f * density), (int) (8f * density), (int) (8f * density), (int) (4f * density));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		ScrollView container = new ScrollView(this);
		container.addView(layout);
		// addContentView attaches the scroll view to the activity's content root without replacing
		// it.
		addContentView(container, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		// Fill content
		for (int i = 0; i < HELP_STRINGS.length; i += 2) {
			TextView grayText = new TextView(this);
			// Newer versions get a light, padded heading; older ones get a leading bullet
			// character and bold text instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				grayText.setText(HELP_STRINGS[i]);
				grayText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
				grayText.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
				grayText.setPadding((int) (12f * density), 0, (int) (12f * density), 0);
			} else {
				grayText.setText("\u25A0 " + getString(HELP_STRINGS[i]));
				grayText.setTextAppearance(this, android.R.style.TextAppearance_Medium);
				grayText.setTypeface(null, Typeface.BOLD);
			}
			layout.addView(grayText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			TextView normalText = new TextView(this);
			normalText.setText(getString(HELP_STRINGS[i + 1]));
			normalText.setTextAppearance(this, android.R.style.TextAppearance_Small);
			normalText.setPadding((int) (12f * density), 0, (int) (12f * density), (int) (8f * density));
			layout.addView(normalText, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		// The Up case still falls through to super after finishing.
		return super.onOptionsItemSelected(item);
	}

}

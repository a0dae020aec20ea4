/*
 * Lists recorded task kills from a HistoryData cursor. A CursorAdapter shows each entry as a title
 * plus a kill-method label and timestamp. Refresh swaps in a fresh cursor, while clear wipes the
 * history and closes the screen. The adapter owns the cursor, which onDestroy closes. The static
 * makeEmptyTextView builds the centered placeholder shown when the list is empty.
 */
package com.ralnotro.taskmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnotro.taskmanager.util.HistoryData;
import com.ralnotro.taskmanager.util.Utils;

import java.text.DateFormat;
import java.util.Locale;

/**
 * Shows history of killed tasks.
 */
public class History extends Activity {
	private static final int MENU_OPTIONS_REFRESH = 0;
	private static final int MENU_OPTIONS_CLEAR = 1;

	/**
	 * Shared by all rows; the default locale is read once when the class loads, so a later locale
	 * change is not reflected.
	 */
	private static final DateFormat FORMATTER = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());

	private CursorAdapter mAdapter;
	private LayoutInflater mLayoutInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		ListView listView = new ListView(this);
		TextView emptyView = makeEmptyTextView(this);
		LinearLayout contentView = new LinearLayout(this);
		contentView.setOrientation(LinearLayout.VERTICAL);
		// Both children fill the parent; setEmptyView below switches their visibility, so only one
		// of them shows at a time.
		contentView.addView(listView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		contentView.addView(emptyView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		setContentView(contentView);
		Utils.resetListPadding(listView);

		mLayoutInflater = LayoutInflater.from(this);

		// Setup list adapter
		mAdapter = new CursorAdapter(this, HistoryData.getHistory(), 0) {

			@Override
			public View newView(Context context, Cursor cursor, ViewGroup parent) {
				ViewGroup view = (ViewGroup) mLayoutInflater.inflate(R.layout.list, parent, false);
				view.findViewById(android.R.id.icon).setVisibility(View.GONE);
				// Caching both text views in the tag spares bindView a findViewById lookup each
				// time a row is rebound.
				view.setTag(new ViewHolder((TextView) view.findViewById(android.R.id.text1), (TextView) view.findViewById(android.R.id.text2)));
				return view;
			}

			@Override
			public void bindView(View view, Context context, Cursor cursor) {
				ViewHolder holder = (ViewHolder) view.getTag();
				// Column 2 supplies the title, column 1 a millisecond timestamp and column 3 the
				// kill-method code.
				holder.text1.setText(cursor.getString(2));
				String mode;
				// A code not matched below shows as UNKNOWN instead of failing, e.g.
				// METHOD_FORCE_STOP renders as "FORCED - " followed by the formatted date.
				switch (cursor.getInt(3)) {
				case HistoryData.METHOD_KILL_BACKGROUND:
					mode = "DEFAULT";
					break;
				case HistoryData.METHOD_CONSOLE_SIGTERM:
					mode = "SIGTERM";
					break;
				case HistoryData.METHOD_FORCE_STOP:
					mode = "FORCED";
					break;
				default:
					mode = "UNKNOWN";
					break;
				}
				holder.text2.setText(mode + " - " + FORMATTER.format(cursor.getLong(1)));
			}
		};
		listView.setAdapter(mAdapter);
		listView.setEmptyView(emptyView);
	}

	/*
	 * Empty view
	 */
	@SuppressWarnings("deprecation")
	public static TextView makeEmptyTextView(Context context) {
		TextView view = new TextView(context);
		view.setId(android.R.id.empty);
		// Jelly Bean and later get a light sans-serif face at 22sp; older versions keep the
		// default face at 20sp.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f);
			view.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
		} else
			view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20f);
		view.setGravity(Gravity.CENTER);
		view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		view.setText(R.string.text_emptyhistory);
		return view;
	}

	@SuppressLint("NewApi")
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_OPTIONS_REFRESH, 0, R.string.menu_refresh).setIcon(R.drawable.ic_action_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menu.add(0, MENU_OPTIONS_CLEAR, 0, R.string.menu_clearhistory).setIcon(R.drawable.ic_action_discard).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case MENU_OPTIONS_REFRESH:
			// changeCursor closes the previous cursor, so repeated refreshes don't leak cursors.
			mAdapter.changeCursor(HistoryData.getHistory());
			break;
		case MENU_OPTIONS_CLEAR:
			// The screen finishes rather than reloading, so the now-empty list is never shown, and
			// onDestroy then closes the cursor.
			HistoryData.clearHistory();
			finish();
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

	@Override
	protected void onDestroy() {
		mAdapter.getCursor().close();
		super.onDestroy();
	}

	/*
	 * Some classes
	 */
	private static class ViewHolder {
		/**
		 * Row views cached for reuse across bindView calls.
		 */
		public final TextView text1;
		public final TextView text2;

		public ViewHolder(TextView _text1, TextView _text2) {
			text1 = _text1;
			text2 = _text2;
		}
	}

}

/*
 * Configuration screen shown when a widget is placed: the user picks one of two styles, then a
 * transparency from 0 to 10, and the choice is saved through Utils.widgetListEncode under the new
 * widget's id. The result stays RESULT_CANCELED unless the OK button is reached, so any other way
 * out lets the host drop the widget. mMainDialog refers to the dialog on screen, first the style
 * list and then the transparency dialog, so onPause can dismiss it.
 */
package com.ralnotro.taskmanager.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.SeekBar;

import com.ralnotro.taskmanager.R;
import com.ralnotro.taskmanager.utils.SystemDump;
import com.ralnotro.taskmanager.utils.Utils;

import java.util.ArrayList;

public class Settings extends Activity {

	private AlertDialog mMainDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		if (SystemDump.getSdkVersion() >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			setTheme(android.R.style.Theme_Holo_Light_Panel);
		}

		super.onCreate(savedInstanceState);

		setResult(RESULT_CANCELED);

		// Without extras or a valid widget id there is nothing to configure, so the activity
		// closes with the cancelled result.
		if (getIntent().getExtras() == null) {
			finish();
			return;
		}

		final int widgetId = getIntent().getExtras().getInt(
				AppWidgetManager.EXTRA_APPWIDGET_ID,
				AppWidgetManager.INVALID_APPWIDGET_ID);

		if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			finish();
			return;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(this);

		dialog.setTitle(R.string.caption);

		String[] entries = new String[] { getString(R.string.settings_preference_appwidgetstyle_text_0),
				getString(R.string.settings_preference_appwidgetstyle_text_1), };

		dialog.setItems(entries, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(final DialogInterface dialog, int which) {
				final AlertDialog.Builder transparencyDialog = new AlertDialog.Builder(Settings.this);
				transparencyDialog.setTitle(R.string.caption);
				transparencyDialog.setMessage(getString(R.string.settings_preference_appwidgettransparency) + ": 0%");
				final SeekBar seekBar = new SeekBar(Settings.this);
				// Ten steps shown as 10% each; a progress of 10 is the level encoded as '-'.
				seekBar.setMax(10);
				seekBar.setProgress(0);

				int padding = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 5, getResources()
								.getDisplayMetrics());

				seekBar.setPadding(padding * 4, 0, padding * 4, padding * 2);

				transparencyDialog.setView(seekBar);

				transparencyDialog.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface d, int w) {
								// Keeps only stored entries whose ids the host still has for
								// Widget and drops any old entry for this id before appending the
								// new one. Without this the preference string would keep the
								// settings of removed widgets.
								ArrayList<Utils.WidgetInfo> widgets = Utils.widgetListDecode(Settings.this);
								AppWidgetManager manager = AppWidgetManager
										.getInstance(Settings.this);
								int[] myWidgetIds = manager
										.getAppWidgetIds(new ComponentName(
												Settings.this, Widget.class));

								ArrayList<Integer> used = new ArrayList<Integer>();
								for (int q = 0; q < widgets.size(); q++) {
									for (int w1 = 0; w1 < myWidgetIds.length; w1++) {
										if (widgets.get(q).mId == myWidgetIds[w1]) {
											used.add(widgets.get(q).mId);
										}
									}
								}

								// Walks backwards so that removing an element does not shift the
								// next index to be checked.
								for (int q = widgets.size() - 1; q >= 0; q--) {
									if (used.indexOf(widgets.get(q).mId) == -1
											|| widgets.get(q).mId == widgetId) {
										widgets.remove(q);
									}
								}

								widgets.add(new Utils.WidgetInfo(widgetId, which, seekBar
										.getProgress()));
								Utils.widgetListEncode(Settings.this, widgets);

								// Returns the launching intent, which carries EXTRA_APPWIDGET_ID,
								// as the OK result.
								setResult(RESULT_OK, getIntent());
								finish();

								// Widget receives WIDGET_ACTION_START at once and
								// WIDGET_ACTION_UPDATE_NOCHECK about 500 ms later from this
								// background thread. An interrupted sleep sends no update.
								new Thread() {
									public void run() {
										try {
											Thread.sleep(500);
										} catch (Exception e) {
											return;
										}

										Intent updateIntent = new Intent(
												Settings.this, Widget.class);
										updateIntent
												.setAction(Widget.WIDGET_ACTION_UPDATE_NOCHECK);
										sendBroadcast(updateIntent);
									}
								}.start();
								Intent updateIntent = new Intent(Settings.this,
										Widget.class);
								updateIntent
										.setAction(Widget.WIDGET_ACTION_START);
								sendBroadcast(updateIntent);
							}
						});

				transparencyDialog.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});

				transparencyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						finish();
					}
				});

				// Replaces the style dialog's reference, so onPause and the progress listener act
				// on this dialog.
				mMainDialog = transparencyDialog.create();

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Progress 0 to 10 is shown as 0% to 100%; for example, 7 shows 70%.
						mMainDialog.setMessage(getString(R.string.settings_preference_appwidgettransparency)
								+ ": " + Integer.toString(progress * 10) + "%");
					}
				});

				mMainDialog.show();
			}
		});

		dialog.setNegativeButton(android.R.string.cancel,
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});

		mMainDialog = dialog.create();

		mMainDialog.show();
	}

	/**
	 * Leaving the screen dismisses whichever dialog is up and ends configuration. The result stays
	 * cancelled unless OK already set it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mMainDialog != null) {
			mMainDialog.dismiss();
		}
		finish();
	}
}

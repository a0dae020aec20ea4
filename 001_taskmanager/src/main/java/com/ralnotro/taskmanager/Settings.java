/*
 * Shows the settings screen and applies each change at once. While the screen is resumed it
 * listens to the shared preferences. Each change first reloads Preferences so the static fields
 * hold the new value, then the changed key decides what happens: the notification is made or
 * removed, the Background service is started or marked unused, or the widgets are told to redraw.
 * Other keys only reload.
 */
package com.ralnotro.taskmanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

import com.ralnotro.taskmanager.app.Background;
import com.ralnotro.taskmanager.util.Preferences;
import com.ralnotro.taskmanager.util.Utils;

/**
 * The settings that util.Preferences reads; a change takes effect at once.
 */
public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The up button is handled in onOptionsItemSelected, which finishes the screen.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		addPreferencesFromResource(R.xml.settings);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		// Listening only between resume and pause, so changes made while this screen is paused are
		// not acted on here.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Preferences.load();
		// The key strings are the Preferences field names.
		switch (key) {
		case "showNotification":
			if (Preferences.showNotification) {
				Utils.notificationMake(this);
			} else {
				Utils.notificationDestroy();
			}
			break;
		case "freeBeforeSleep":
			if (Preferences.freeBeforeSleep) {
				startService(new Intent(this, Background.class));
			} else {
				// BackgroundTest expects a service that is marked unused to stop itself on its
				// next start command.
				Background.markUnused(this);
			}
			break;
		case "appWidgetStyle":
		case "appWidgetTransparency":
			Background.notifyChange(this);
			break;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

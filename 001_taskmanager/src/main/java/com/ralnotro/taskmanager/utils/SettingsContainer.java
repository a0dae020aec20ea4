/*
 * Holds the app's settings in static fields that load reads once from default shared preferences
 * and then shares with all callers. Until load has run, the fields keep Java defaults,
 * isRootNeeded returns false and noRootClear does nothing.
 */
package com.ralnotro.taskmanager.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class SettingsContainer {

	public static final String KEY_CLOSE_AFTER_KILL = "closeAfterKill";
	public static final String KEY_USE_ROOT = "useRoot";
	public static final String KEY_SHOW_FREE_MEMORY = "showFreeMemory";
	public static final String KEY_FREE_BEFORE_SLEEP = "freeBeforeSleep";
	public static final String KEY_FREE_ONLY_ACTIVE = "freeOnlyActive";
	public static final String KEY_SHOW_NOTIFICATION = "showNotification";
	public static final String KEY_WIDGET_SETTINGS = "widgetSettings";
	public static final String KEY_SHOW_ADS = "showAds";
	public static final String KEY_SHOW_PROCESS_MEMORY = "showProcessMemory";
	public static final String KEY_ACTION_CLICK = "actionClick";
	public static final String KEY_SHOW_EXCLUDED = "showExcluded";
	public static final String KEY_LOAD_ICONS = "loadIcons";
	public static final String KEY_STOP_SERVICES = "stopServices";
	public static final String KEY_FORCE_STOP = "forceStop";
	public static final String KEY_STOP_CLEAR = "stopClear";
	public static final String KEY_LIST_EXCEPTIONS = "listExceptions";

	public static boolean sCloseAfterKill;
	public static boolean sUseRoot;
	public static boolean sShowFreeMemory;
	public static boolean sFreeBeforeSleep;
	public static boolean sFreeOnlyActive;
	public static boolean sShowNotification;
	public static boolean sShowAds;
	public static boolean sShowProcessMemory;
	public static boolean sShowExcluded;
	public static boolean sLoadIcons;
	public static boolean sStopServices;
	public static boolean sForceStop;
	public static boolean sStopClear;
	public static int sActionClick;

	/**
	 * Once set, later load calls return at once, so values changed in preferences after the first
	 * load are not read again by load.
	 */
	private static boolean sLoaded = false;
	private static SharedPreferences sPreferences = null;
	
	
	public static void load(Context context) {
		if (sLoaded) return;
		sLoaded = true;

		sPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		sCloseAfterKill = sPreferences.getBoolean(KEY_CLOSE_AFTER_KILL, false);
		sShowFreeMemory = sPreferences.getBoolean(KEY_SHOW_FREE_MEMORY, false);
		sFreeBeforeSleep = sPreferences.getBoolean(KEY_FREE_BEFORE_SLEEP, false);
		sFreeOnlyActive = sPreferences.getBoolean(KEY_FREE_ONLY_ACTIVE, true);
		sShowNotification = sPreferences.getBoolean(KEY_SHOW_NOTIFICATION, false);
		sShowAds = sPreferences.getBoolean(KEY_SHOW_ADS, true);
		sShowProcessMemory = sPreferences.getBoolean(KEY_SHOW_PROCESS_MEMORY, false);
		// Stored as a string and parsed; the default "0" gives 0, and a non-numeric stored value
		// makes parseInt throw out of load after sLoaded is already true.
		sActionClick = Integer.parseInt(sPreferences.getString(SettingsContainer.KEY_ACTION_CLICK, "0"));
		sShowExcluded = sPreferences.getBoolean(KEY_SHOW_EXCLUDED, true);
		sLoadIcons = sPreferences.getBoolean(KEY_LOAD_ICONS, false);
		sUseRoot = sPreferences.getBoolean(KEY_USE_ROOT, false);
		sStopServices = sPreferences.getBoolean(KEY_STOP_SERVICES, false);
		sForceStop = sPreferences.getBoolean(KEY_FORCE_STOP, false);
		sStopClear = sPreferences.getBoolean(KEY_STOP_CLEAR, false);
	}

	/**
	 * True once loaded if any of the three options that need root is on.
	 */
	public static boolean isRootNeeded() {
		return ((sLoaded) && (sUseRoot || sStopServices || sForceStop));
	}

	/**
	 * Turns off the three root-dependent options both in memory and in preferences, writing only
	 * the keys that were set; commit writes synchronously.
	 */
	public static void noRootClear() {
		if (sLoaded) {
			SharedPreferences.Editor ed = sPreferences.edit();
			if (sUseRoot) {
				sUseRoot = false;
				ed.putBoolean(KEY_USE_ROOT, false);
			}
			if (sStopServices) {
				sStopServices = false;
				ed.putBoolean(KEY_STOP_SERVICES, false);
			}
			if (sForceStop) {
				sForceStop = false;
				ed.putBoolean(KEY_FORCE_STOP, false);
			}
			ed.commit();
		}
	}
}

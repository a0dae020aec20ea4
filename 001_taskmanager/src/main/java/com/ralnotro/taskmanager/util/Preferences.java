package com.ralnotro.taskmanager.util;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralnotro.taskmanager.Application;

/**
 * The settings, read from the default preferences; each is stored under the name of its field.
 * The two int settings are stored as strings, as list preferences keep them.
 */
public final class Preferences {
	public static boolean useRoot;
	public static boolean freeBeforeSleep;
	public static boolean ignoreActive;
	public static boolean showNotification;
	public static int appWidgetStyle;
	public static int appWidgetTransparency;
	public static boolean forceStop;
	public static boolean stopClear;
	public static boolean stopServices;
	public static boolean showFreeMemory;
	public static boolean loadIcons;

	public static void load() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Application.getContext());

		useRoot = sp.getBoolean("useRoot", false);
		freeBeforeSleep = sp.getBoolean("freeBeforeSleep", false);
		ignoreActive = sp.getBoolean("ignoreActive", true);
		showNotification = sp.getBoolean("showNotification", false);
		appWidgetStyle = Integer.parseInt(sp.getString("appWidgetStyle", "0"));
		appWidgetTransparency = Integer.parseInt(sp.getString("appWidgetTransparency", "0"));
		forceStop = sp.getBoolean("forceStop", false);
		stopClear = sp.getBoolean("stopClear", false);
		stopServices = sp.getBoolean("stopServices", false);
		showFreeMemory = sp.getBoolean("showFreeMemory", false);
		loadIcons = sp.getBoolean("loadIcons", false);
	}
}

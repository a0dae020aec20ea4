/*
 * Static helpers for Android process names: isProtected tells whether a name is exactly one of six
 * fixed names, and obtainTitle turns a name into a display title, taking a fixed table entry when
 * one exists and otherwise the text after the last dot, capitalised.
 */
package com.ralnotro.taskmanager.util;

import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Namespaces {
	public static final String NAME_TASKMANAGER = "com.ralnotro.taskmanager";
	public static final String NAME_ACORE       = "android.process.acore";
	public static final String NAME_PHONE       = "com.android.phone";
	public static final String NAME_ANDROID     = "android";
	public static final String NAME_SYSTEM      = "system";
	public static final String NAME_SYSTEMUI    = "com.android.systemui";
	
	private static final String[] PROTECTED_NAMES = {
		NAME_TASKMANAGER,
		NAME_ACORE,
		NAME_PHONE,
		NAME_ANDROID,
		NAME_SYSTEM,
		NAME_SYSTEMUI
	};
	
	private static final HashMap<String, String> GIVEN_TITLES = new HashMap<String, String>();
	/**
	 * The greedy prefix makes group 1 the text after the last dot, so "com.android.browser" gives
	 * "browser" and then "Browser".
	 */
	private static final Pattern TITLE_PATTERN = Pattern.compile(".*\\.([^.]+)");
	
	static {
		GIVEN_TITLES.put("com.android.incallui", "In Call UI");
		GIVEN_TITLES.put("com.android.smspush", "SMS Push");
	}
	
	public static boolean isProtected(String processName) {
		for (int i = 0; i < PROTECTED_NAMES.length; i++) {
			if (PROTECTED_NAMES[i].equals(processName)) {
				return true;
			}
		}
		return false;
	}
	
	public static String obtainTitle(String processName) {
		if (processName != null) {
			String title = GIVEN_TITLES.get(processName);
			
			if (title == null) {
				Matcher matcher = TITLE_PATTERN.matcher(processName);
				
				if (matcher.matches()) {
					title = matcher.group(1).toLowerCase(Locale.getDefault());
				} else {
					// A name with no dot, or one ending in a dot, stays whole and keeps its case.
					title = processName;
				}
				
				// Table titles skip this step; an empty name throws here at charAt(0).
				title = Character.toUpperCase(title.charAt(0)) + title.substring(1);
			}
			
			return title;
		} else {
			return null;
		}
	}
}

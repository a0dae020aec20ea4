/*
 * Holds fixed process and package names and three lists that decide which processes the manager
 * must leave alone. isHidden checks the hidden list. isProtected also checks PROTECTED_NAMES and
 * is consulted before killing or force-stopping by package name. isLowLevelProtected adds
 * low-level daemon names, matched either bare or with the command directory prefix, and is applied
 * to ps output.
 */
package com.ralnotro.taskmanager.utils;

public final class Namespaces {
	
	/**
	 * Prefix that lets a ps entry written as a full path match the same bare daemon name.
	 */
	private static final String COMMANDS_DIR = "/system/bin/";

	public static final String NAME_ANDROID = "android";
	/**
	 * Represents our process
	 */
	public static final String NAME_TASKMANAGER = "com.ralnotro.taskmanager";
	public static final String NAME_SYSTEM = "system";
	public static final String NAME_SYSTEMUI = "com.android.systemui";
	
	public static final String NAME_PHONE = "com.android.phone";

	public static final String LOW_SYSTEM = "system_server";
	public static final String LOW_SURFACEFLINGER = "surfaceflinger";
	public static final String LOW_ZYGOTE = "zygote";
	public static final String LOW_SERVICEMANAGER = "servicemanager";
	public static final String LOW_VOLD = "vold";
	public static final String LOW_LOGCAT = "logcat";

	public static final String NAME_ACORE = "android.process.acore";
	
	public static final String NAME_SETTINGS = "com.android.settings";
	public static final String NAME_SETTINGSAPPDETAILS = NAME_SETTINGS + ".InstalledAppDetails";
	public static final String NAME_SETTINGSAPPNAME = NAME_SETTINGS + ".ApplicationPkgName";
	
	/**
	 * Processes names, which can't be killed at all
	 */
	private static final String[] HIDDEN_NAMES = {
		NAME_TASKMANAGER, NAME_ANDROID, NAME_SYSTEM, NAME_SYSTEMUI };
	
	/**
	 * Processes names, which can't be killed by default
	 */
	private static final String[] PROTECTED_NAMES = {
		NAME_ACORE, NAME_PHONE };
	
	/**
	 * Processes names, which are unavailable for invoking for shell (most low-level processes)
	 */
	private static final String[] LOWLEVEL_NAMES = {
		LOW_SYSTEM, LOW_SURFACEFLINGER, LOW_ZYGOTE, LOW_SERVICEMANAGER, LOW_VOLD, LOW_LOGCAT };

	/**
	 * True when the given name is a listed name.
	 */
	public static boolean isHidden(String process){
		for (int i = 0; i < HIDDEN_NAMES.length; i++){
			if (HIDDEN_NAMES[i].equals(process)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Hidden names also count as protected; matching is exact and case-sensitive, and a null name
	 * matches nothing.
	 */
	public static boolean isProtected(String process){
		for (int i = 0; i < PROTECTED_NAMES.length; i++){
			if (PROTECTED_NAMES[i].equals(process)){
				return true;
			}
		}
		for (int i = 0; i < HIDDEN_NAMES.length; i++){
			if (HIDDEN_NAMES[i].equals(process)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Both "vold" and "/system/bin/vold" return true, while a name such as "zygote64" returns
	 * false because it is not an exact match.
	 */
	public static boolean isLowLevelProtected(String process){
		for (int i = 0; i < HIDDEN_NAMES.length; i++){
			if (HIDDEN_NAMES[i].equals(process)){
				return true;
			}
		}
		for (int i = 0; i < LOWLEVEL_NAMES.length; i++){
			if ((LOWLEVEL_NAMES[i].equals(process))||((COMMANDS_DIR + LOWLEVEL_NAMES[i]).equals(process))){
				return true;
			}
		}
		return false;
	}
}

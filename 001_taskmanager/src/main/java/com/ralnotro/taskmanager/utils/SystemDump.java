/*
 * Reads system figures: the SDK level, the pid and PSS of a named process, and total RAM from
 * /proc/meminfo. The SDK level and RAM size are cached in static fields once read, with 0 meaning
 * not yet read, so a failed memory read is tried again on the next call.
 */
package com.ralnotro.taskmanager.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.os.Build;

import java.io.DataInputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

@SuppressLint("NewApi")
public final class SystemDump {
	public static final int ERROR_INVALID = -1;
	private static int sSdkVersion = 0; // this value intialized once
	private static int sMemorySize = 0; // this value intialized once

	public static int getSdkVersion() {
		if (sSdkVersion == 0)
		{
			sSdkVersion = Integer.parseInt(Build.VERSION.SDK);
		}
		return sSdkVersion;
	}
	
	/**
	 * Requires an exact process name match; when several processes match, the last one wins, and
	 * ERROR_INVALID is returned when none does.
	 */
	public static int getProcessPid(Context context, String packageName) {
		int pid = ERROR_INVALID;
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<RunningAppProcessInfo> procList = (ArrayList<RunningAppProcessInfo>)am.getRunningAppProcesses();
		for (int i = 0; i < procList.size(); i ++) {
			if (procList.get(i).processName.equals(packageName)) {
				pid = procList.get(i).pid;
			}
		}
		return pid;
	}
	
	/**
	 * On DONUT and older, runs dumpsys meminfo and parses its text; otherwise finds the pid and
	 * asks ActivityManager through Support.pssFromAM. A missing process or any exception gives 0,
	 * and synchronized lets only one caller run at a time.
	 */
	public static synchronized int getProcessPss(Context context, String packageName) {
		int pss = 0;
		Process p = null;
		try {
			if(getSdkVersion() <= Build.VERSION_CODES.DONUT) {
				String[] cmd = {"dumpsys", "meminfo", packageName};
				p = Runtime.getRuntime().exec(cmd);
				DataInputStream is = new DataInputStream(p.getInputStream());
				String line = is.readLine();
				if (line.startsWith("Currently running services:")) {
					while (!line.startsWith("Applications Memory Usage (kB):")) {
						line = is.readLine();
					}
				}

				if (line != null && line.equals("Applications Memory Usage (kB):")) {
					// Skips seven lines after the header, then takes the last space-separated
					// token of the next line as the value.
					for (int i = 0; i < 7; i ++) {
						line = is.readLine();
					}
					line = is.readLine();
					pss = Integer.parseInt(line.substring(line.lastIndexOf(" ") + 1));
				}
				is.close();
			}
			else {
				ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
				int pid = SystemDump.getProcessPid(context, packageName);
				if (pid >= 0) {
					pss = Support.pssFromAM(am, pid);
				}
			}
		}
		catch (Exception e) {
			pss = 0;
		}
		finally {
			// Also closes the streams when parsing failed.
			if (p != null) {
				p.destroy();
			}
		}
		return pss;
	}
	
	public static int getMemorySize() {
		if (sMemorySize == 0)
		{
			try {
				RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
				String load = reader.readLine();
				reader.close();
				// The first line has the form "MemTotal:   2048000 kB"; removing the 9-character
				// label and the 3-character unit leaves 2048000 kB, and dividing by 1024 gives
				// 2000 MB.
				sMemorySize = Integer.parseInt(
						load.substring(9, load.length() - 3).trim()) / 1024; // size in MB
			}
			catch (Exception e) {
				sMemorySize = 0;
			}
		}
		return sMemorySize;
	}
}

/*
 * Builds the lists a task manager shows from ActivityManager data: running app processes grouped
 * by package, running services and the activities of running tasks. Process names are cut at their
 * ":" suffix by normalizeProcessName, then dropped when Namespaces.isHidden holds or when they
 * start with an entry of the user's exclusion list. That list is stored in default shared
 * preferences as one space-separated string. It is parsed once into the static sExcluded cache,
 * and addExcluded, deleteExcluded and clearExcluded change that cache and write it back.
 * getMemoryInfo joins the memory figures from SystemDump with process and service counts to make
 * display strings.
 */
package com.ralnotro.taskmanager.utils;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.ralnotro.taskmanager.R;

import java.util.ArrayList;
import java.util.Locale;

public final class ProcessesBuilder {
	/**
	 * These states decide what getProcesses does with a process whose normalized name is already
	 * listed: append a new row, fill in a title the row lacks, or ignore the process.
	 */
	private static final int STATE_ADD = 0;
	private static final int STATE_RENAME = 1;
	private static final int STATE_SKIP = 2;

	/**
	 * Raw process entry holding the full process name, including any ":" suffix, and its pid, as
	 * returned by the package-filtered getProcesses overload.
	 */
	public static class ProcessLow {
		public final String mName;
		public final int mId;

		public ProcessLow(String name, int id) {
			mName = name;
			mId = id;
		}
	}

	/**
	 * One activity found by getTasks; mId is the task id and mBase is true when the entry came
	 * from the task's base activity rather than its top activity.
	 */
	public static class Task {
		public final String mName;
		public final int mId;
		public final boolean mBase;

		private Task(String name, int id, boolean base) {
			mName = name;
			mId = id;
			mBase = base;
		}
	}

	/**
	 * Display row for one package; mTitle is not final because getProcesses and getExcluded set a
	 * fallback title after the row is built.
	 */
	public static class Process {
		public String mTitle;
		public final String mName;
		public final boolean mActive;

		private Process(String title, String name, boolean active) {
			mTitle = title;
			mName = name;
			mActive = active;
		}
	}
	
	/**
	 * mProgress holds the same megabyte number that is shown in mMemory, not a percentage.
	 */
	public static class MemoryText {
		public final String mMemory;
		public final String mProcesses;
		public final String mServices;
		public final int mProgress;

		private MemoryText(String memory, String processes, String services, int progress) {
			mMemory = memory;
			mProcesses = processes;
			mServices = services;
			mProgress = progress;
		}
	}
	
	/**
	 * Null until the first getExcludedNames call; after that it is the single list shared by every
	 * reader and by the add, delete and clear methods.
	 */
	private static ArrayList<String> sExcluded = null;

	
	/**
	 * Returns one row per distinct normalized process name that is neither hidden nor excluded, in
	 * the order ActivityManager reports them; each row's mActive comes from isActive against the
	 * running tasks.
	 */
	public static ArrayList<Process> getProcesses(Context context) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<RunningAppProcessInfo> procList = (ArrayList<RunningAppProcessInfo>)am.getRunningAppProcesses();
		ArrayList<RunningTaskInfo> taskList = (ArrayList<RunningTaskInfo>)am.getRunningTasks(Integer.MAX_VALUE);
		PackageManager pm = context.getPackageManager();

		ArrayList<Process> list = new ArrayList<Process>();

		for (int i = 0; i < procList.size(); i ++) {
			String packageName = normalizeProcessName(procList.get(i).processName);
			if ((!Namespaces.isHidden(packageName)) && 
					(!isExcluded(context, packageName))) {
				// Processes of one app such as "com.foo" and "com.foo:remote" collapse into one
				// row, and a later process may supply a title that the earlier one lacked.
				int state = STATE_ADD;
				for (int j = 0; j < list.size(); j ++) {
					if (packageName.equals(list.get(j).mName)) {
						if (list.get(j).mTitle.length() == 0) {
							state = STATE_RENAME;
						}
						else {
							state = STATE_SKIP;
						}
						break;
					}
				}
				if (state == STATE_SKIP) continue;
				String title = "";
				try {
					// The label lookup uses the raw process name; if it throws, the title stays
					// empty and a later process of the same package can still provide one through
					// the RENAME state.
					title = (String)(pm.getApplicationLabel(pm.getApplicationInfo(procList.get(i).processName, 0)));
				}
				catch (Exception e) {
					/* do nothing */
				}
				// A label that only repeats the package name, ignoring case, counts as no label so
				// that the fallback below is used.
				if ((title == null) || (packageName.toUpperCase(Locale.getDefault()).equalsIgnoreCase(title.toUpperCase(Locale.getDefault())))) {
					title = "";
				}
				if (state == STATE_RENAME) {
					if (title.length() != 0) {
						for (int j = 0; j < list.size(); j ++) {
							if (packageName.equals(list.get(j).mName)) {
								list.get(j).mTitle = title;
								break;
							}
						}
					}
				}
				else {
					list.add(new Process(title, packageName, isActive(taskList, packageName)));
				}
			}
		}

		// Fallback title is the last dot-separated segment with its first letter upper-cased, e.g.
		// "com.example.mail" gives "Mail"; a name without dots is used whole, and an empty name
		// stays empty.
		for (int i = 0; i < list.size(); i ++) {
			if (list.get(i).mTitle.length() == 0) {
				int startName = list.get(i).mName.lastIndexOf(".");
				String name;
				if (startName >= 0) {
					name = list.get(i).mName.substring(startName + 1);
				}
				else {
					name = list.get(i).mName;
				}
				if (name.length() >= 1) {
					name = name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1);
				}
				list.get(i).mTitle = name;
			}
		}
		
		return list;
	}

	/**
	 * Unlike the other overload, this one matches raw process names by prefix and applies no
	 * hidden or exclusion filter; if an exception occurs, the entries gathered so far are
	 * returned.
	 */
	public static ArrayList<ProcessLow> getProcesses(Context context, String packageName) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<RunningAppProcessInfo> list = (ArrayList<RunningAppProcessInfo>)am.getRunningAppProcesses();
		ArrayList<ProcessLow> resultList = new ArrayList<ProcessLow>();

		try {
			for (int i = 0; i < list.size(); i ++) {
				if (list.get(i).processName.startsWith(packageName)) {
					resultList.add(new ProcessLow(list.get(i).processName, list.get(i).pid));
				}
			}
		}
		catch (Exception e) {
			/* do nothing */
		}
		return resultList;
	}
	
	public static ArrayList<ComponentName> getServices(Context context) {
		return getServices(context, null, false);
	}

	/**
	 * A null packageName turns off the prefix filter, and all set to true skips the exclusion
	 * check; hidden processes are dropped either way. An exception ends the scan and returns what
	 * was collected.
	 */
	public static ArrayList<ComponentName> getServices(Context context, String packageName, boolean all) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<ComponentName> list = new ArrayList<ComponentName>();
		ArrayList<RunningServiceInfo> services = null;
		try {
			services = (ArrayList<RunningServiceInfo>)am.getRunningServices(Integer.MAX_VALUE);
			for (int i = 0; i < services.size(); i ++) {
				if (((packageName == null) || (services.get(i).process.startsWith(packageName))) &&
						(!Namespaces.isHidden(services.get(i).process)) &&
						((all) || (!isExcluded(context, services.get(i).process)))) {
					list.add(services.get(i).service);
				}
			}
		}
		catch (Exception e) {
			/* do nothing */
		}
		return list;
	}

	/**
	 * Matches activities by class-name prefix, so one task can contribute both a base entry and a
	 * top entry.
	 */
	public static ArrayList<Task> getTasks(Context context, String packageName) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<Task> list = new ArrayList<Task>();
		ArrayList<RunningTaskInfo> taskList = (ArrayList<RunningTaskInfo>)am.getRunningTasks(Integer.MAX_VALUE);
		try {
			for (int i = 0; i < taskList.size(); i ++) {
				RunningTaskInfo task = taskList.get(i);
				if ((task.baseActivity != null) && (task.baseActivity.getClassName().startsWith(packageName))) {
					// The base entry is left out when the top activity is the same class, so a
					// task with a single activity yields only its top entry.
					if ((task.topActivity == null) || (!task.baseActivity.getClassName().equals(task.topActivity.getClassName()))) {
						list.add(new Task(task.baseActivity.getClassName(), task.id, true));
					}
				}
				if ((task.topActivity != null) && (task.topActivity.getClassName().startsWith(packageName))) {
					list.add(new Task(task.topActivity.getClassName(), task.id, false));
				}
			}
		}
		catch (Exception e) {
			/* do nothing */
		}
		return list;
	}

	/**
	 * A package is active when, for some task, its name and the package of the base or top
	 * activity are prefixes of one another, e.g. "com.foo" matches a base activity in
	 * "com.foo.bar"; "com.android.phone" is always reported active.
	 */
	public static boolean isActive(ArrayList<RunningTaskInfo> taskList, String packageName) {
		if (packageName.equals("com.android.phone")) return true;
		for (int j = 0; j < taskList.size(); j ++) {
			if ((taskList.get(j).baseActivity != null) && 
					((taskList.get(j).baseActivity.getPackageName().startsWith(packageName)) ||
							(packageName.startsWith(taskList.get(j).baseActivity.getPackageName())) ||
							(
									(taskList.get(j).topActivity != null) && 
									((taskList.get(j).topActivity.getPackageName().startsWith(packageName)) ||
											(packageName.startsWith(taskList.get(j).topActivity.getPackageName())))))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads through getExcludedNames, so the first call loads the list from preferences.
	 */
	public static boolean isExcluded(Context context, String packageName) {
		ArrayList<String> exceptions = getExcludedNames(context);
		for (int i = 0; i < exceptions.size(); i ++) {
			// As in getExcluded, a name counts as excluded when it begins with a stored entry, so
			// "com.foo:remote" is excluded when "com.foo" is on the list.
			if (packageName.startsWith(exceptions.get(i))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Builds a row for every stored exclusion entry, running or not; active is true when any
	 * running process name starts with the entry.
	 */
	public static ArrayList<Process> getExcluded(Context context) {
		ArrayList<String> exceptions = getExcludedNames(context);
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<RunningAppProcessInfo> procList = (ArrayList<RunningAppProcessInfo>)am.getRunningAppProcesses();
		PackageManager pm = context.getPackageManager();

		ArrayList<Process> names = new ArrayList<Process>();

		for (int i = 0; i < exceptions.size(); i ++) {
			String packageName = exceptions.get(i);
			String title = "";
			try {
				title = (String)(pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)));
			}
			catch (Exception e) {
				/* do nothing */
			}
			if ((title == null) || (packageName.toUpperCase(Locale.getDefault()).equalsIgnoreCase(title.toUpperCase(Locale.getDefault())))) {
				title = "";
			}

			boolean active = false;
			for (int j = 0; j < procList.size(); j ++) {
				if (procList.get(j).processName.startsWith(packageName)) {
					active = true;
				}
			}
			names.add(new Process(title, packageName, active));
		}

		// Same fallback title rule as in getProcesses.
		for (int i = 0; i < names.size(); i ++) {
			if (names.get(i).mTitle.length() == 0) {
				int startName = names.get(i).mName.lastIndexOf(".");
				String name;
				if (startName >= 0) {
					name = names.get(i).mName.substring(startName + 1);
				}
				else {
					name = names.get(i).mName;
				}
				if (name.length() >= 1) {
					name = name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1);
				}
				names.get(i).mTitle = name;
			}
		}

		return names;
	}

	/**
	 * Returns the shared cache itself, so changes made by a caller are seen by isExcluded before
	 * anything is saved. An empty stored string splits into one empty token, which is skipped and
	 * gives an empty list.
	 */
	public static ArrayList<String> getExcludedNames(Context context) {
		if (sExcluded == null) {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
			String listExceptions = sp.getString(SettingsContainer.KEY_LIST_EXCEPTIONS, "");
			String[] splittedList = listExceptions.split(" ");

			sExcluded = new ArrayList<String>();
			for (int i = 0; i < splittedList.length; i ++) {
				if (splittedList[i].length() > 0) {
					sExcluded.add(splittedList[i]);
				}
			}
		}
		return sExcluded;
	}

	/**
	 * Nothing checks for duplicates, so adding a name twice stores it twice, and deleteExcluded
	 * removes only the first equal entry.
	 */
	public static void addExcluded(Context context, String name) {
		ArrayList<String> exceptions = getExcludedNames(context);
		exceptions.add(name);
		saveExcluded(context);
	}

	public static void deleteExcluded(Context context, String name) {
		ArrayList<String> exceptions = getExcludedNames(context);
		exceptions.remove(name);
		saveExcluded(context);
	}

	public static void clearExcluded(Context context) {
		ArrayList<String> exceptions = getExcludedNames(context);
		exceptions.clear();
		saveExcluded(context);
	}

	/**
	 * Needs sExcluded already loaded, which each caller ensures by calling getExcludedNames first;
	 * entries are joined with single spaces so getExcludedNames can split them again, and commit
	 * writes synchronously.
	 */
	private static void saveExcluded(Context context) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		String listExceptions = "";
		for (int i = 0; i < sExcluded.size(); i ++) {
			listExceptions += sExcluded.get(i);
			if (i < sExcluded.size() - 1) {
				listExceptions += " ";
			}
		}
		sp.edit().putString(SettingsContainer.KEY_LIST_EXCEPTIONS, listExceptions).commit();
	}

	/**
	 * Counts distinct normalized names that are not hidden; the exclusion list is not applied, and
	 * a failure on one entry skips only that entry.
	 */
	private static int countProcesses(Context context) {
		ArrayList<String> names = new ArrayList<String>();
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<RunningAppProcessInfo> procList = null;
		try {
			procList = (ArrayList<RunningAppProcessInfo>)am.getRunningAppProcesses();
			for (int i = 0; i < procList.size(); i ++) {
				try {
					String packageName = normalizeProcessName(procList.get(i).processName);
					if ((packageName != null) && (!Namespaces.isHidden(packageName))) {
						boolean exists = false;
						for (int j = 0; j < names.size(); j ++) {
							if (packageName.equals(names.get(j))) {
								exists = true;
								break;
							}
						}
						if (!exists) {
							names.add(packageName);
						}
					}
				}
				catch (Exception e) {
					/* do nothing */
				}
			}
		}
		catch (Exception e) {
			/* do nothing */
		}
		return names.size();
	}

	/**
	 * Counts each running service whose normalized process is neither hidden nor protected;
	 * services that share a process are each counted.
	 */
	private static int countServices(Context context) {
		int count = 0;
		ArrayList<RunningServiceInfo> services = null;
		try {
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			services = (ArrayList<RunningServiceInfo>)am.getRunningServices(Integer.MAX_VALUE);

			for (int i = 0; i < services.size(); i ++) {
				try {
					String packageName = normalizeProcessName(services.get(i).process);
					if ((!Namespaces.isHidden(packageName)) && (!Namespaces.isProtected(packageName))) {
						count ++;
					}
				}
				catch (Exception e) {
					/* do nothing */
				}
			}
		}
		catch (Exception e) {
			/* do nothing */
		}
		return count;
	}
	
	public static MemoryText getMemoryInfo(Context context, boolean asString) {
		// Loads the settings first so that sShowFreeMemory holds the stored choice.
		SettingsContainer.load(context);

		MemoryInfo mi = new MemoryInfo();
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		activityManager.getMemoryInfo(mi);
		// Bytes to whole megabytes, e.g. 2147483648 / 1024 / 1024 = 2048.
		int availableMegs = (int)(mi.availMem / 1024 / 1024);
		
		int availMem;
		if (SettingsContainer.sShowFreeMemory) {
			availMem = availableMegs;
		}
		else {
			// Shows used memory as total minus free, e.g. 2000 MB total and 800 MB free give 1200.
			availMem = SystemDump.getMemorySize() - availableMegs;
		}
		int processCount = countProcesses(context);
		int serviceCount = countServices(context);
		
		String memory = Integer.toString(availMem)+" "+"MB"+" / "+" "+Integer.toString(SystemDump.getMemorySize())+" "+"MB";
		// When asString is true, the "launched" resource text is appended after the pluralized
		// count.
		String processes = Integer.toString(processCount)+" "+Utils.getFormattedCountProcesses(context, processCount)+ (asString?" "+context.getString(R.string.launched):"");
		String services = Integer.toString(serviceCount)+" "+Utils.getFormattedCountServices(context, serviceCount)+ (asString?" "+context.getString(R.string.launched):"");
		
		return new MemoryText(memory, processes,services, availMem);
	}

	/**
	 * Cuts the name at the first ":", e.g. "com.foo:remote" becomes "com.foo"; null is returned as
	 * null.
	 */
	public static String normalizeProcessName(String value) {
		if (value == null) return null;
		int sep = value.indexOf(":");
		if (sep >= 0) {
			value = value.substring(0, sep);
		}
		return value;
	}
}

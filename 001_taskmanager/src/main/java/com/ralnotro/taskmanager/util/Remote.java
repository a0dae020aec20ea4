/*
 * Command-line entry point that fetches the activity manager by reflection and acts on the command
 * in the first argument. It can list running processes and/or tasks to standard output, one
 * space-separated line each, force-stop the packages named after the command, or stop services
 * given as package and class pairs. Each activity-manager method is looked up by name and exact
 * parameter types, choosing the signature with a trailing int from JELLY_BEAN_MR1 on. A missing
 * first argument throws, and an unknown command does nothing.
 */
package com.ralnotro.taskmanager.util;

import android.app.ActivityManager;
import android.content.Intent;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.List;

public class Remote {
	public static final String COMMAND_LIST_PROCESSES      = "lp";
	public static final String COMMAND_LIST_TASKS          = "lt";
	public static final String COMMAND_LIST_PROCESSES_TASKS= "lpt";
	public static final String COMMAND_FORCE_STOP          = "fs";
	public static final String COMMAND_STOP_SERVICE        = "ss";
	
	private static final String CLASS_APPLICATION_THREAD   = "android.app.IApplicationThread";
	
	public static void main(String[] args) throws Exception {
		// getDefault is static, so invoke gets null as its receiver.
		Object am = Class.forName("android.app.ActivityManagerNative").getMethod("getDefault").invoke(null);
		
		switch (args[0]) {
			case COMMAND_LIST_PROCESSES_TASKS:
				listProcesses(am);
				// Processes print first under their "!processes" header; task lines follow with no
				// header of their own and are told apart by their "task" prefix.
				listTasks(am);
				break;
			case COMMAND_LIST_PROCESSES:
				listProcesses(am);
				break;
			case COMMAND_LIST_TASKS:
				listTasks(am);
				break;
			case COMMAND_FORCE_STOP: {
				Method stop = am.getClass().getMethod(
						"forceStopPackage", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? new Class[] { String.class, int.class } : new Class[] { String.class });
				Object[] callArgs;
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					callArgs = new Object[] { null, 0 };
				} else {
					callArgs = new Object[] { null };
				}
				
				// Each argument after the command is one package name; only the name slot of callArgs
				// changes between calls.
				for (int i = 1; i < args.length; i++) {
					callArgs[0] = args[i];
					stop.invoke(am, callArgs);
				}
				
				break;
			}
			case COMMAND_STOP_SERVICE: {
				Method stop = am.getClass().getMethod(
						"stopService", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ?
							new Class[] { Class.forName(CLASS_APPLICATION_THREAD), Intent.class, String.class, int.class } :
							new Class[] { Class.forName(CLASS_APPLICATION_THREAD), Intent.class, String.class });
				Object[] callArgs;
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					// The IApplicationThread and String slots stay null, only the Intent slot
					// changes per pair, and the trailing int is 0.
					callArgs = new Object[] { null, null, null, 0 };
				} else {
					callArgs = new Object[] { null, null, null };
				}
				
				// Arguments after the command are read in package, class pairs: "ss p c" builds
				// one Intent for component p/c, and an odd count makes args[i+1] throw on the last
				// pass.
				for (int i = 1; i < args.length; i += 2) {
					callArgs[1] = (new Intent()).setClassName(args[i], args[i+1]);
					stop.invoke(am, callArgs);
				}
				
				break;
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void listProcesses(Object am) throws Exception {
		System.out.println("!processes");
		
		Method getRunningAppProcesses = am.getClass().getMethod("getRunningAppProcesses");
		List<ActivityManager.RunningAppProcessInfo> processes = (List<ActivityManager.RunningAppProcessInfo>) getRunningAppProcesses.invoke(am);
		
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			// The line holds name, pid, importance, package count and then the packages, e.g.
			// "process p 123 100 1 p".
			System.out.print("process " + process.processName + " " + process.pid + " " + process.importance + " ");
			
			if (process.pkgList != null && process.pkgList.length > 0) {
				System.out.print(process.pkgList.length);
				for (String name : process.pkgList) {
					System.out.print(" " + name);
				}
			} else {
				// A null or empty package list still writes a count of 0, so every line has the
				// count field.
				System.out.print(0);
			}
			
			System.out.println();
		}
	}
	
	@SuppressWarnings("unchecked")
	private static void listTasks(Object am) throws Exception {
		// getTasks is matched by its exact (int, int) signature, so getMethod throws
		// NoSuchMethodException on a manager without one.
		Method getTasks = am.getClass().getMethod("getTasks", new Class[] { int.class, int.class });
		List<ActivityManager.RunningTaskInfo> tasks = (List<ActivityManager.RunningTaskInfo>) getTasks.invoke(am, new Object[] { Integer.MAX_VALUE, 0 });
		
		for (ActivityManager.RunningTaskInfo task : tasks) {
			System.out.print("task " + task.id);
			
			if (task.baseActivity != null) {
				System.out.print(" " + task.baseActivity.getPackageName() + " " + task.baseActivity.getClassName());
			} else {
				// A missing activity prints as "null null", keeping five fields on every task
				// line.
				System.out.print(" null null");
			}
			
			if (task.topActivity != null) {
				System.out.print(" " + task.topActivity.getPackageName() + " " + task.topActivity.getClassName());
			} else {
				System.out.print(" null null");
			}
			
			System.out.println();
		}
	}
}

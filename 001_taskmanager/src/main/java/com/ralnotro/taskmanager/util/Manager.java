package com.ralnotro.taskmanager.util;

import android.app.ActivityManager;
import android.util.Pair;

import com.ralnotro.taskmanager.Application;
import com.ralnotro.taskmanager.R;
import com.ralnotro.taskmanager.util.Collector.RawProcess;
import com.ralnotro.taskmanager.util.Collector.RawTask;
import com.ralnotro.taskmanager.util.Collector.Service;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

/** Utility class for extended memory management */
public final class Manager {

	/** Result of {@link #clearAllProcessesIncludeLowLevel()}: success */
	public static final int CLEAR_LOW_LEVEL_SUCCESS = 2;

	/** Result of {@link #clearAllProcessesIncludeLowLevel()}: root not found */
	public static final int CLEAR_LOW_LEVEL_NO_ROOT = 1;

	/** Result of {@link #clearAllProcessesIncludeLowLevel()}: general error */
	public static final int CLEAR_LOW_LEVEL_ERROR = 0;

	/** Invalid value for memory information */
	public static final int ERROR_INVALID = -1;

	/** Synchronized instance of access to root rights */
	private static Process sRootShell = null;

	/** Flag: tasks are killing now */
	private static boolean sKillingNow = false;

	/** Flag: long synchronous operations locked up (for root shell) */
	private static volatile boolean sLocked = false;

	/**
	 * Full system memory information (in MB)
	 * For example: read the MemTotal value from /proc/meminfo
	 */
	public static final int MEMORY_SIZE;

	/** 500ms wait for ready killing tasks */
	private static final int KILL_WAIT_TIME = 500;

	static {
		// If /proc/meminfo cannot be read, readMemInfo returns zeros, so MEMORY_SIZE ends up 0
		// rather than ERROR_INVALID. For example, a MemTotal of 2097152 kB gives 2048 MB.
		int[] memInfo = readMemInfo("MemTotal");
		MEMORY_SIZE = memInfo[0] / 1024;
	}

	/**
	 * Utility function, for read several system memory information (in KB)
	 * For example: read the MemFree and Cached values from /proc/meminfo
	 *
	 * @param tags
	 *            array of memory information tags
	 * @return Array of memory information ints, not more, not less than a
	 *         length of the parameter
	 */
	private static int[] readMemInfo(String... tags) {
		// initializing result structure
		int[] values = new int[tags.length];

		// Any failure, such as an unreadable file or a non-numeric value, leaves the tags not yet
		// found at 0, and the values already parsed are kept.
		try {
			BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
			int done = values.length;
			while (done > 0) {
				String line = reader.readLine();
				if (line == null)
					break;

				for (int i = 0; i < tags.length; i++) {
					if (tags[i] == null)
						continue;
					if (line.startsWith(tags[i])) {
						// A line like "MemFree:   204800 kB" is cut after the tag and its colon
						// and before the trailing " kB", leaving "204800" once trimmed. Matching
						// uses startsWith, so a tag also matches a longer name that begins with
						// it.
						values[i] = Integer.parseInt(
								line.substring(tags[i].length() + 1, line.length() - 3).trim());
						// The entry is set to null in the caller's varargs array to mark the tag
						// as found, so it is parsed only once. Reading stops as soon as every tag
						// has been found.
						tags[i] = null;
						done--;
					}
				}
			}
			reader.close();
		} catch (Exception ignored) {
		}

		return values;
	}

	/**
	 * Get the system free memory (in megabytes)
	 *
	 * @return megabytes of free memory
	 */
	public static int getFreeMemory() {
		int[] memData = readMemInfo("MemFree", "Cached");
		// For example, MemFree 102400 kB plus Cached 307200 kB gives 409600 kB, which is 400 MB. A
		// tag that is missing counts as 0.
		return (memData[0] + memData[1]) / 1024;
	}

	/**
	 * Get flag "Stopping in progress"
	 *
	 * @return boolean that shows the progress of stopping
	 */
	public static boolean isKillingNow() {
		return sKillingNow;
	}

	/**
	 * Get flag "Synchronous operation on root shell is in progress"
	 *
	 * @return boolean that shows that Manager is locked class now
	 */
	public static boolean isLocked() {
		return sLocked;
	}

	/** Generate any specific string as flag of the current time */
	public static String makeFlag() {
		// Twenty dashes plus the current millis make an echo marker that ordinary command output
		// is unlikely to contain.
		return "--------------------" + System.currentTimeMillis();
	}

	/**
	 * Read data from input stream into its end by the flag (byte array)
	 *
	 * @param input
	 *            input stream
	 * @param flag
	 *            any flag, usually the unique string
	 * @return byte array of data read before the flag
	 * @throws IOException
	 *             on a read error, or if the stream ends before the flag
	 */
	public static byte[] readUntilFlag(InputStream input, String flag) throws IOException {
		// This blocks until the whole flag has been read. The flag itself is never included in the
		// result.
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] flagBytes = flag.getBytes();
		int foundLen = 0;
		while (true) {
			int read = input.read();
			// the stream has ended, the flag will never come
			if (read == -1)
				throw new EOFException();
			// A byte that matches the next flag byte is held back instead of being written, in
			// case the flag is complete.
			if (read == flagBytes[foundLen]) {
				if (++foundLen == flagBytes.length)
					return output.toByteArray();
				continue;
			}
			// When a partial match breaks, the held-back flag bytes are written out first, which
			// keeps the original order of the data.
			if (foundLen > 0) {
				output.write(flagBytes, 0, foundLen);
				foundLen = 0;
			}
			output.write(read);
		}
	}

	/**
	 * Initialize and safe check access "root" to execute commands, otherwise
	 * allows to work on methods without the command "kill".
	 *
	 * @return boolean, indicating the rights of "root" for command line
	 */
	public static boolean init() {
		// A root shell that is still running is reused. Only a shell that has exited, or a missing
		// one, causes a new su request.
		synchronized (Manager.class) {
			// check the previous root request
			if (sRootShell != null) {
				// exitValue throws IllegalThreadStateException while the process is still alive.
				// That exception is the "still running" signal here.
				try {
					// status query (if the process is running)
					sRootShell.exitValue();
				} catch (IllegalThreadStateException ignored) {
					// root rights is already obtained, nothing to do
					return true;
				}
			}
			boolean granted = false;

			try {
				// root request
				String flag = makeFlag();
				// The readUntilFlag call below blocks until su runs the echo, or until su's output
				// ends because the request was denied.
				sRootShell = Runtime.getRuntime().exec("su");
				OutputStream output = sRootShell.getOutputStream();

				// send any command to the process input
				output.write(("echo " + flag + "\n").getBytes());
				output.flush();
				InputStream input = sRootShell.getInputStream();
				byte[] buffer = readUntilFlag(input, flag);
				// granted is true when the echoed flag came back, meaning su accepted commands.
				// Only then is the shell kept.
				if (buffer != null)
					granted = true;
			} catch (IOException ignored) {
			}

			// When the flag was not received, the shell is destroyed and cleared, so init returns
			// false and the next call asks for root again.
			if (!granted && sRootShell != null) {
				try {
					sRootShell.destroy();
				} catch (Exception ignored) {
				}
			}
			if (!granted)
				sRootShell = null;

			// is root object is not null?
			return sRootShell != null;
		}
	}

	/**
	 * Stop process via ActivityManager
	 *
	 * @param processName
	 *            process name
	 * @see #killAllProcesses(boolean, boolean)
	 */
	public static void killApplicationRequest(String processName) {
		synchronized (Manager.class) {
			// Protected names are neither killed nor written to the history.
			if (!Namespaces.isProtected(processName)) {
				// killBackgroundProcesses - clear background operations of a
				// given package without affecting other applications
				Application.obtainActivityManager().killBackgroundProcesses(processName);
				// add information about the current operation in the history
				// with the type 0 (ActivityManager)
				HistoryData.addHistoryData(System.currentTimeMillis(), processName, HistoryData.METHOD_KILL_BACKGROUND);
			}
		}
	}

	/**
	 * Stop each of the specified processes by PID (with additional histories'
	 * packages)
	 *
	 * @param pids
	 *            arbitrary number of processes for stopping
	 * @param packages
	 *            arbitrary number of history package names
	 * @see #killAllProcesses(boolean, boolean)
	 */
	public static void killApplicationCommand(int[] pids, String... packages) {
		synchronized (Manager.class) {
			// init Manager with root access (cached)
			if (init()) {
				try {
					// The kill commands are only written and flushed, never awaited. History type
					// 1 is recorded for every package whether or not a kill succeeded.
					for (int i = 0; i < pids.length; i++) {
						// write to the root shell a command to stop the
						// specified processes
						sRootShell.getOutputStream()
								.write(("/system/bin/kill -9 " + pids[i] + "\n").getBytes());
					}
					sRootShell.getOutputStream().flush();

					// For each package to be then saved it to the history with
					// the type 1 (kill command)
					for (int i = 0; i < packages.length; i++) {
						HistoryData.addHistoryData(System.currentTimeMillis(),
								packages[i], HistoryData.METHOD_CONSOLE_SIGTERM);
					}
				} catch (Exception e) {
					// I/O failures on the root shell are turned into unchecked exceptions for the
					// caller.
					throw new RuntimeException(e);
				}
			}
		}
	}

	/**
	 * Stop each of the specified packages by command "${sManagerPath} fs" (with
	 * additional histories' packages)
	 *
	 * @param packages
	 *            arbitrary number of package names
	 * @see #killAllProcesses(boolean, boolean)
	 */
	public static void killApplicationForced(String... packages) {
		synchronized (Manager.class) {
			if (init()) {
				// mark the long synchronous
				// operation on the root shell
				sLocked = true;
				// sLocked stays true for the whole exchange, and the finally block clears it even
				// on failure. stopServices returns early while it is set.
				try {
					// first purge the incoming/outgoing queue
					skipShell(sRootShell);

					String args = "";
					for (int i = 0; i < packages.length; i++) {
						// to avoid operations with protected
						// names and empty arrays
						if (packages[i] == null || Namespaces.isProtected(packages[i])) {
							// Skipped names are set to null in the caller's array, so the history
							// loop below leaves them out.
							packages[i] = null;
							continue;
						}
						args += " " + packages[i];
					}

					if (args.length() > 0) {

						// pack list into one command
						sRootShell.getOutputStream()
								.write((Application.getManagerPath() + " fs " + args + "\n").getBytes());
						// The trailing echo makes the shell print a line after the manager command
						// ends. waitShell waits for that output.
						sRootShell.getOutputStream().write("echo\n".getBytes());
						sRootShell.getOutputStream().flush();

						//waiting for stopping all the processes
						waitShell(sRootShell);
					}
					for (int i = 0; i < packages.length; i++) {
						// For each package to be then saved it to the history
						// with the type 2 (force stop)
						if (packages[i] != null) {
							HistoryData.addHistoryData(System.currentTimeMillis(),
									packages[i], HistoryData.METHOD_FORCE_STOP);
						}
					}
				} catch (Exception ignored) {
					// ignored("interrupted")
				} finally {
					// reset the long synchronous operation on the root shell
					sLocked = false;
				}
			}
		}
	}

	/**
	 * Obtain for Pair lists of processes and tasks as reported by the manager
	 * executable through the root shell
	 *
	 * @param getProcesses
	 *            sign to get processes
	 * @param getTasks
	 *            sign to get tasks
	 * @return pair of processes and tasks list
	 * @see
	 * 		Collector#getRunningAppProcesses(boolean, boolean)
	 * @see Collector#getRunningTasks(boolean)
	 */
	static Pair<ArrayList<RawProcess>, ArrayList<RawTask>> obtainRawProcessesTasksRoot(
			boolean getProcesses, boolean getTasks) {

		// Null is returned when neither list is requested. Otherwise a list that was not requested
		// is null in the pair.
		if (!getProcesses && !getTasks)
			return null;

		//initialization as null depending on the transmitted signs
		ArrayList<RawProcess> allProcs = getProcesses ? new ArrayList<RawProcess>() : null;
		ArrayList<RawTask> allTasks = getTasks ? new ArrayList<RawTask>() : null;
		synchronized (Manager.class) {
			try {
				String flag = makeFlag();

				// first purge the incoming/outgoing queue
				skipShell(sRootShell);

				OutputStream output = sRootShell.getOutputStream();
				// The default "lt" covers the tasks-only case.
				String params = "lt";
				if (getProcesses && getTasks)
					params = "lpt";
				else if (getProcesses)
					params = "lp";

				//write command
				//"${sManagerPath} lp" - list of the current running processes
				//"${sManagerPath} lt" - list of the last tasks (with additional data)
				//"${sManagerPath} lpt" - both option
				output.write((Application.getManagerPath() + " " + params + "\n").getBytes());
				output.write(("echo " + flag + "\n").getBytes());
				output.flush();
				// Everything the manager printed before the echoed flag is parsed. An IOException
				// leaves the lists empty or partly filled.
				byte[] buffer = readUntilFlag(sRootShell.getInputStream(), flag);

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(new ByteArrayInputStream(buffer)));
				while (true) {
					String line = reader.readLine();
					if (line == null) {
						// terminate the reading of the input stream
						break;
					} else {
						// Expected lines are "process <name> <pid> <importance> <n>
						// <pkg1>..<pkgn>" and "task <id> <basePkg> <baseClass> <topPkg>
						// <topClass>". Lines with fewer than two fields are skipped.
						String[] fields = line.split(" ");
						if (fields == null || fields.length <= 1)
							continue;

						// parse current line of the manager output
						String type = fields[0];
						if ("process".equals(type) && getProcesses) {
							// "process"
							String processName = fields[1];
							// With n equal to 0, packageList stays null rather than being an empty
							// array.
							int pid = Integer.parseInt(fields[2]);
							int importance = Integer.parseInt(fields[3]);
							int length = Integer.parseInt(fields[4]);
							String[] packageList = (length > 0) ? new String[length] : null;
							if (length > 0)
								System.arraycopy(fields, 5, packageList, 0, length);
							allProcs.add(new RawProcess(processName, pid, importance, packageList));
						} else if ("task".equals(type) && getTasks) {
							// "task"

							int id = Integer.parseInt(fields[1]);
							String basePackageName = fields[2];
							String baseClassName = fields[3];
							String topPackageName = fields[4];
							String topClassName = fields[5];

							// turn the string "null" into the correct null
							// references
							if ("null".equals(basePackageName))
								basePackageName = null;
							if ("null".equals(baseClassName))
								baseClassName = null;
							if ("null".equals(topPackageName))
								topPackageName = null;
							if ("null".equals(topClassName))
								topClassName = null;

							allTasks.add(new RawTask(id, basePackageName, baseClassName,
									topPackageName, topClassName));

						} // type
					}
				} // while true
			} catch (IOException e) {
				// ignored ("interrupted")
			}
		} // sRootShell(synchronized)
		return new Pair<ArrayList<RawProcess>, ArrayList<RawTask>>(allProcs, allTasks);
	}

	/**
	 * Obtain list of processes - input of applications
	 *
	 * @return ArrayList<RawProcess> list of processes
	 */
	static ArrayList<RawProcess> obtainRawProcesses() {
		ArrayList<RawProcess> allProcs = new ArrayList<>();
		Process shell = null;
		InputStream input = null;
		OutputStream output = null;
		try {

			// The absolute path is preferred when present, and plain "ps" falls back to PATH
			// lookup.
			String ps = "ps";
			if (new File("/system/bin/ps").exists())
				ps = "/system/bin/ps";

			// A plain shell is enough here, because ps needs no root to list processes.
			shell = Runtime.getRuntime().exec("sh");
			input = shell.getInputStream();
			output = shell.getOutputStream();

			// clearing the input queue
			skip(input);

			// create flag
			String flag = makeFlag();

			// writing ps command and echo flag
			output.write((ps + "\n").getBytes());
			output.write(("echo " + flag + "\n").getBytes());
			output.flush();

			// wait very short
			while (input.available() == 0) ;

			// read until met the flag
			byte[] buffer = readUntilFlag(input, flag);

			// The wait above spins with no sleep until the shell produces its first output.
			if (buffer != null) {

				BufferedReader reader = new BufferedReader(
						new InputStreamReader(new ByteArrayInputStream(buffer)));

				// parse command output
				int typeIndex = 0; //"USER"
				// These are default column positions. The header row, which is the first line with
				// more than one field, overrides them by name.
				int idIndex = 1; //"PID"
				int nameIndex = 7; //"NAME"
				// header is true only for that header row.
				for (boolean header = true; ; ) {
					String line = reader.readLine();
					// exit the loop if NULL
					if (line == null)
						break;
					// parse the current line
					String[] data = line.split(" +");
					if (data.length <= 1)
						continue;
					// obtain status column numbers
					if (header) {
						for (int i = 0; i < data.length; i++) {
							if ("USER".equals(data[i]))
								typeIndex = i;
							if ("PID".equals(data[i]))
								idIndex = i;
							if ("NAME".equals(data[i]))
								nameIndex = i;
						}
						header = false;
					} else {
						// check valid
						if (data.length > Math.max(idIndex, nameIndex)) {
							// A one-character field in the NAME position is taken as a state
							// column, and the next field is used as the name.
							String processName = data[nameIndex];
							// skip for string status
							if (processName.length() == 1)
								processName =
										data[nameIndex + 1];
							// Only dotted names without a slash, not owned by "root", are kept as
							// app processes.
							if (processName.contains(".")
									&& !processName.contains("/") && !"root".equals(data[typeIndex])) {
								int pid = Integer.parseInt(data[idIndex]);
								allProcs.add(new RawProcess(processName, pid));
							}
						}
					}
				}
			}
		} catch (RuntimeException e) {
			// Unchecked exceptions, such as NumberFormatException from a PID column, reach the
			// caller. Other exceptions return the list gathered so far.
			throw e;
		} catch (Exception ignored) {
			// ignored("interrupted")
		} finally {
			// destroy the shell process
			if (shell != null) {
				shell.destroy();
			}
		}
		return allProcs;
	}

	/**
	 * Check exist in the running processes
	 *
	 * @param processName
	 *            process name
	 * @return boolean on presence of the certain process
	 */
	public static boolean isExists(String processName) {
		try {
			ArrayList<RawProcess> allProcesses =
					Collector.getRunningAppProcesses(false, false);
			for (int i = 0; i < allProcesses.size(); i++) {
				// startsWith also matches sub-processes like "name:remote", and any longer name
				// sharing the prefix.
				if (allProcesses.get(i).processName.startsWith(processName)) {
					return true;
				}
			}
		} catch (Exception ignored) {
			// ignored("interrupted")
		}
		return false;
	}

	/**
	 * Check ability of switching to the selected process (by top activity)
	 *
	 * @param processName
	 *            process name
	 * @return boolean status of possibility to switch to selected process
	 */
	public static boolean canSwitch(String processName) {
		ArrayList<RawTask> allTasks = Collector.getRunningTasks(true);
		if (allTasks != null) {
			for (int i = 0; i < allTasks.size(); i++) {
				RawTask task = allTasks.get(i);
				if (task.topPackageName != null
						&& task.topPackageName.equals(processName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Switch to a running process (by top activity), otherwise show a message
	 * that it is not started
	 *
	 * @param processName
	 *            process name
	 */
	public static void switchToProcess(String processName) {
		ArrayList<RawTask> allTasks = Collector.getRunningTasks(false);
		RawTask foundTask = null;
		if (allTasks != null) {
			for (int i = 0; i < allTasks.size(); i++) {
				RawTask task = allTasks.get(i);
				if (task.topPackageName != null
						&& task.topPackageName.equals(processName)) {
					foundTask = task;
					break;
				}
			}
		}
		if (foundTask != null) {
			// switch to the needed task (by id)
			ActivityManager am = Application.obtainActivityManager();
			am.moveTaskToFront(foundTask.id, ActivityManager.MOVE_TASK_WITH_HOME);
		} else
			Utils.showToast(R.string.text_notstarted, false);
	}

	/**
	 * Main method - stop all tasks
	 *
	 * @param includeForeground
	 *            whether to stop the foreground activity
	 * @param includeExcluded
	 *            whether to stop the excluded packages too
	 */
	public static void killAllProcesses(boolean includeForeground, boolean includeExcluded) {
		synchronized (Manager.class) {
			// sKillingNow stays true until the finally block, including on the early returns after
			// an interrupt.
			sKillingNow = true;

			try {
				// whether to get a list of foreground activity (by sign
				// includeForeground)
				ArrayList<RawProcess> runningList = Collector.getRunningAppProcesses(false,
						!includeForeground);
				ArrayList<RawTask> activeTaskList = !includeForeground ? Collector
						.getRunningTasks(false) : null;

				// create a list of running tasks and list of PIDs and
				// packages for deleting
				ArrayList<Integer> allIDs = new ArrayList<>();
				ArrayList<String> allNames = new ArrayList<>();
				ArrayList<Service> allServices = Collector
						.getServices(null, false, false);

				// select the processes to stop: protected, excluded (optional)
				// and active packages are skipped
				for (int i = 0; i < runningList.size(); i++) {
					RawProcess proc = runningList.get(i);
					String normalizedName = Collector.normalizeProcessName(
							proc.processName, proc.packagesList);

					// always skip the protected packages
					// optional skip the "excluded" list
					if (Namespaces.isProtected(normalizedName)
							|| (!includeExcluded && Collector.getExcludedNames()
								.contains(normalizedName))) {
						continue;
					}
					// if the list of tasks is obtained, skip the active ones
					if (activeTaskList != null) {
						// check existence of the package (if the package is
						// missing, it also does not need to be processed)
						if (Utils.packageExists(normalizedName)) {
							// check capacity
							if (Collector.isActive(activeTaskList, allServices,
									normalizedName, proc.importance)) {
								continue;
							}
						} else {
							continue;
						}
					}

					// the process can be added to the list of deleted, the
					// package name only once
					allIDs.add(proc.pid);
					if (!allNames.contains(normalizedName))
						allNames.add(normalizedName);
				}

				// use the "forced stop" (stopping through manager)
				if (Preferences.forceStop && Preferences.stopClear) {
					// The nested calls lock Manager.class again, which a thread that already holds
					// the monitor may do.
					killApplicationForced(allNames
							.toArray(new String[allNames.size()]));
					try {
						Thread.sleep(KILL_WAIT_TIME);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}

				// stop the services which are not foreground and not active
				if (Preferences.stopServices) {
					// clean up the service list of foreground and active
					// (considered by Active List and package name) services
					if (activeTaskList != null) {
						// The list is walked backwards so that remove(i) does not shift entries
						// not yet checked.
						for (int i = allServices.size() - 1; i >= 0; i--) {
							if (allServices.get(i).foreground
									|| Collector.isActive(activeTaskList, null,
											allServices.get(i).packageName, 0)) {
								allServices.remove(i);
							}
						}
					}
					// The stopping thread needs the Manager.class lock held here, so services are
					// actually stopped only after killAllProcesses returns. The sleep below does
					// not wait for it.
					stopServices(allServices, activeTaskList);
					try {
						Thread.sleep(KILL_WAIT_TIME);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
						return;
					}
				}

				// The steps run in order: forced stop, services, ActivityManager request, then
				// root kill -9. Each is followed by a 500 ms pause, and an interrupt ends the
				// sequence with the interrupt flag restored.
				for (int i = 0; i < allNames.size(); i++) {
					killApplicationRequest(allNames.get(i));
				}
				try {
					Thread.sleep(KILL_WAIT_TIME);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}

				// kill -9 is sent to every selected PID, and each name is recorded once in the
				// history.
				if (Preferences.useRoot) {
					int[] allIDsCommon = new int[allIDs.size()];
					for (int i = 0; i < allIDs.size(); i++) {
						allIDsCommon[i] = allIDs.get(i).intValue();
					}

					killApplicationCommand(
							allIDsCommon,
							allNames.toArray(new String[allNames.size()]));
					try {
						Thread.sleep(KILL_WAIT_TIME);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
				}

			} finally {
				sKillingNow = false;
			}
		}
	}

	/**
	 * Low level operation ("Clear all"). Kills the processes with a dotted
	 * name, child shells and app_process instances, mediaserver and drmserver
	 * (protected names and the own process are skipped)
	 * <p>
	 * This operation is synchronous and needs of root rights by the command
	 * "su"
	 *
	 * @return operation exit status
	 */
	public static synchronized int clearAllProcessesIncludeLowLevel() {
		synchronized (Manager.class) {
			if (!init())
				return CLEAR_LOW_LEVEL_NO_ROOT;

			// sLocked is cleared in both finally blocks, so every return path resets it.
			sLocked = true;
			try {
				Process process = null;
				String out = null;
				try {
					String ps = "ps";
					if (new File("/system/bin/ps").exists())
						ps = "/system/bin/ps";

					// obtaining process list
					process = Runtime.getRuntime().exec("sh");
					skip(process.getInputStream());
					OutputStream procOutputStream = process.getOutputStream();
					procOutputStream.write((ps + "\n").getBytes());
					// The echo adds one more output line after the ps listing, and the exit ends the
					// output there.
					procOutputStream.write("echo\n".getBytes());
					procOutputStream.write("exit\n".getBytes());
					procOutputStream.flush();

					// wait
					while (process.getInputStream().available() == 0) ;

					DataInputStream reader = new DataInputStream(
							process.getInputStream());
					ArrayList<String> allPIDs = new ArrayList<String> ();

					// first line is a header
					int INDEX_PID = 1;
					int INDEX_PPID = 2;
					int INDEX_NAME = 7;
					// The header is read once output has arrived; the listing is then read up to
					// the end of the shell's output.
					if (reader.available() > 0) {
						out = reader.readLine();
						if (out != null) {
							String[] params = out.split(" +");
							for (int i = 0; i < params.length; i++) {
								if ("PID".equals(params[i]))
									INDEX_PID = i;
								if ("PPID".equals(params[i]))
									INDEX_PPID = i;
								if ("NAME".equals(params[i]))
									INDEX_NAME = i;
							}
						}
					}

					// A line whose PID or PPID is this app's PID is skipped, which keeps this
					// process and its shells from being killed.
					String myPID = Integer.toString(android.os.Process.myPid());

					// select user-installed processes from the full list
					while (true) {
						out = reader.readLine();
						if (out == null)
							break;

						String procName = null;
						String[] params = out.split(" +");
						if (params.length > Math.max(INDEX_PID, INDEX_NAME)) {
							procName = params[INDEX_NAME];

							// As in obtainRawProcesses, a one-character NAME field is treated as a
							// state column.
							if (procName.length() == 1)
								procName = params[INDEX_NAME + 1];

							//ignore protected namespaces
							if (Namespaces.isProtected(procName))
								continue;

							String pid = params[INDEX_PID];
							//wrong line
							if (myPID.equals(pid) || myPID.equals(params[INDEX_PPID]))
								continue;
							// A PPID column that does not parse throws here, and the method
							// returns CLEAR_LOW_LEVEL_ERROR.
							int ppid = Integer.parseInt(params[INDEX_PPID]);

							boolean isAdded = false;
							// A dot at any position after the first character marks a
							// package-style process.
							if (procName.indexOf('.') > 0) {
								isAdded = true;
							}
							// Shells, su and app_process are taken only when their parent PID is
							// above 10.
							if (!isAdded && ppid > 10) {
								if ("sh".equals(procName) || procName.endsWith("/sh")) {
									isAdded = true;
								} else if ("su".equals(procName) || procName.endsWith("/su")) {
									isAdded = true;
								} else if ("app_process".equals(procName) || procName.endsWith("/app_process")) {
									isAdded = true;
								}
							}
							if (!isAdded) {
								if (procName.endsWith("mediaserver") || procName.endsWith("drmserver")) {
									isAdded = true;
								}
							}
							if (isAdded) {
								allPIDs.add(pid);
							}
						}
					}
					// The ps shell is destroyed before any root kill is sent.
					process.destroy();

					// after all the actions with the process-reading,
					// performs the actions with the root rights
					skip(sRootShell.getInputStream());

					// Nothing is written to the root shell when no PID qualifies.
					if (allPIDs.size() > 0) {

						for (int i = 0; i < allPIDs.size(); i++) {
							sRootShell.getOutputStream().write(
									("/system/bin/kill -9 " + allPIDs.get(i) + "\n").getBytes());
						}
						sRootShell.getOutputStream().write("echo\n".getBytes());
						sRootShell.getOutputStream().flush();

						waitShell(sRootShell);
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (process != null)
						process.destroy();
					return CLEAR_LOW_LEVEL_ERROR;
				} finally {
					//lowing sign after completion
					sLocked = false;
				}
				return CLEAR_LOW_LEVEL_SUCCESS;
			} finally {
				sLocked = false;
			}
		}
	}

	/**
	 * Stopping services in a separate thread
	 *
	 * @param services
	 *            services to stop
	 * @param activeTaskList
	 *            list of active tasks
	 */
	public static void stopServices(final ArrayList<Service> services,
			final ArrayList<RawTask> activeTaskList) {
		// This returns at once for an empty list, or while another root shell operation holds
		// sLocked.
		if (services.size() == 0 || sLocked)
			return;

		// launch a new thread to stop the services
		Thread thread = new Thread() {

			@Override
			public void run() {
				// The thread blocks until no other thread or caller holds the Manager.class lock.
				synchronized (Manager.class) {
					sLocked = true;
					try {

						// clear input and output queue
						skipShell(sRootShell);

						String args = "";
						for (int i = 0; i < services.size(); i++) {
							// Foreground services and services of active packages are skipped only
							// when a task list is given.
							if (activeTaskList != null
									&& (services.get(i).foreground || Collector
											.isActive(activeTaskList, null,
													services.get(i).packageName,
													0))) {
								continue;
							}
							args += " " + services.get(i).packageName + " "
									+ services.get(i).className;
						}
						if (args.length() > 0) {
							OutputStream out = sRootShell.getOutputStream();
							out.write((Application.getManagerPath()
									+ " ss " + args + "\n")
									.getBytes());
							// The echo gives waitShell output to wait for once the "ss" command
							// ends.
							out.write("echo\n".getBytes());
							out.flush();

							waitShell(sRootShell);
						}
					} catch (Exception ignored) {
						// ignored("interrupted")
					} finally {
						// reset locked status
						sLocked = false;
					}
				} // synchronized (Manager.class)
			} // run()
		};
		thread.start();
	}

	/**
	 * Remaining input stream
	 *
	 * @param inputStream input stream
	 */
	static void skip(InputStream inputStream) {
		try {
			// Only the bytes available right now are discarded, and later output is not waited
			// for.
			int count = inputStream.available();
			if (count > 0) {
				byte[] buffer = new byte[count];
				inputStream.read(buffer);
			}
		} catch (IOException ignored) {
		}
	}

	/**
	 * Remaining the output and error streams
	 *
	 * @param su root shell
	 */
	private static void skipShell(Process su) {
		skip(su.getInputStream());
		skip(su.getErrorStream());
	}

	/**
	 * Wait the operation with the root access (expected the error message (if
	 * is exists) or process finish
	 *
	 * @param su root shell
	 */
	private static void waitShell(Process su) {
		try {
			// The loop spins until either stream has output or the shell has exited, then drains
			// both streams.
			while (su.getInputStream().available() == 0 && su.getErrorStream().available() == 0) {
				try {
					// if all the data in the output stream will come, then the
					// process will live, until its streams and the stream
					// available() == 0 no throws an exception
					su.exitValue();
					// Flow completion for erroneous execution
					break;
				} catch (IllegalThreadStateException ignored) {
				}
			}
		} catch (Exception ignored) {
			// ignored("interrupted")
		} finally {
			skipShell(su);
		}
	}

	/**
	 * Returns PID by selected process name
	 *
	 * @param processName process name for check it
	 * @return PID of process name, or -1 if no such process name is present
	 */
	public static int getProcessPid(String processName) {
		int result = -1;
		ArrayList<RawProcess> allProcesses = Collector.getRunningAppProcesses(false, false);
		for (int i = 0; i < allProcesses.size(); i++) {
			// If several processes share the name, the last match's PID is returned.
			if (allProcesses.get(i).processName.equals(processName)) {
				result = allProcesses.get(i).pid;
			}
		}
		return result;
	}

	/**
	 * Returns PSS memory performance for selected process (in KB)
	 *
	 * @param processName process name to evaluate
	 * @return PSS memory for selected process, or 0 if no such process name is
	 *         present
	 */
	public static synchronized int getProcessPss(String processName) {
		try {
			ActivityManager mgr = Application.obtainActivityManager();
			int pid = Manager.getProcessPid(processName);
			if (pid >= 0) {
				android.os.Debug.MemoryInfo[] memInfo = mgr.getProcessMemoryInfo(new int[] { pid });
				// The value is in KB. Any exception, such as a missing ActivityManager result,
				// yields 0.
				return memInfo[0].getTotalPss();
			} else
				return 0;
		} catch (Exception ignored) {
			// ignored("interrupted")
			return 0;
		}
	}
}

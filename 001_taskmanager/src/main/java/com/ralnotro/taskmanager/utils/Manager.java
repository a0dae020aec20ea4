/*
 * Kills, force-stops and switches to Android app processes, using ActivityManager calls and one
 * root shell process kept in sRootShell that every shell-based method shares. runConsole starts or
 * reuses that shell and checks that it works by waiting for an echoed marker line; killProcess,
 * clearAllProcesses, stopServices and forceStopPackage then write kill or helper commands into it.
 * A freeze flag, set by markFreezed and cleared by unfreeze, marks a shell job in progress, and
 * other entry points spin or return while it is set. A watchdog thread destroys the shell if a
 * freeze lasts longer than ten seconds. freeMethod combines these steps to close every closable
 * process and, depending on settings, its services.
 */
package com.ralnotro.taskmanager.utils;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.ralnotro.taskmanager.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

@SuppressLint("NewApi")
public final class Manager {

	private static final String LINEBREAK = "\n";
	private static final String SHELL_ROOT = "su";
	/**
	 * runConsole echoes this marker line to learn that the shell accepts commands, and
	 * COMMAND_ECHO prints an empty line so callers can wait for any output after their own
	 * commands.
	 */
	private static final String FLAG = "result";
	private static final String COMMAND_ECHO = "echo" + LINEBREAK;
	private static final String COMMAND_ECHO_FLAG = "echo " + FLAG + LINEBREAK;

	/**
	 * Root shell shared by every method here; it is null when none has been started or the last
	 * start failed.
	 */
	private static Process sRootShell = null;
	/**
	 * When set, a running runConsole start-up loop gives up; the loop checks it before each line
	 * read.
	 */
	private static boolean sConsoleBreak = false;
	/**
	 * Volatile because the watchdog and worker threads clear it while other threads read it in
	 * spin loops.
	 */
	private static volatile boolean sFreezed = false;
	private static Thread sFreezeThread = null;
	private static final Object FREEZE_LOCK = new Object();

	/**
	 * Calling unfreeze first releases any earlier watchdog, so only the newest one can act. After
	 * 10000 ms, if that watchdog still owns the freeze and the flag is still set, it destroys the
	 * shell and clears the flag.
	 */
	public static void markFreezed() {
		unfreeze();
		sFreezed = true;
		sFreezeThread = new Thread() {
			@Override
			public void run() {
				try{
					Thread.sleep(10000);
				}
				catch (Exception e){
					/* Nothing to do, interrupted */
					return;
				}
				synchronized (FREEZE_LOCK) {
					// A watchdog that unfreeze() has let go no longer owns the freeze.
					if (sFreezeThread != this){
						return;
					}
					sFreezeThread = null;
					if (sFreezed){
						if (sRootShell != null){
							try{
								sRootShell.destroy();
								// Setting the reference to null makes the next runConsole start a
								// new shell instead of writing to the destroyed one.
								sRootShell = null;
							}
							catch (Exception e2) { }
						}
						sFreezed = false;
					}
				}
			}
		};
		sFreezeThread.start();
	}

	/**
	 * Clears the flag and lets the watchdog go, so even a watchdog that has already woken leaves
	 * the shell alone.
	 */
	public static void unfreeze(){
		synchronized (FREEZE_LOCK) {
			sFreezed = false;
			if (sFreezeThread != null){
				sFreezeThread.interrupt();
				sFreezeThread = null;
			}
		}
	}

	public static boolean isFreezed(){
		return sFreezed;
	}

	/**
	 * Returns true when a root shell is ready. A new shell is sent "echo result" and its output is
	 * read until the marker line appears; if the stream ends first, the shell is destroyed and set
	 * to null, so the result is false.
	 */
	public synchronized static boolean runConsole() {
		boolean flag = false;
		if (sRootShell != null){
			try{
				// exitValue throws while the process is still running, so the exception path means
				// the existing shell can be reused; if it returns, the shell has ended and a new
				// one is started below.
				sRootShell.exitValue();
			}
			catch (Exception e){
				return true;
			}
		}
		if (sConsoleBreak){
			sConsoleBreak = false;
		}
		try {
			sRootShell = Runtime.getRuntime().exec(SHELL_ROOT);
			sRootShell.getOutputStream().write(COMMAND_ECHO_FLAG.getBytes());
			sRootShell.getOutputStream().flush();
			DataInputStream reader = new DataInputStream(sRootShell.getInputStream());
			do{
				if (sConsoleBreak){
					sConsoleBreak = false;
					sRootShell.destroy();
					return false;
				}
				// Blocks until the shell prints a line or closes its output, which ends the loop
				// with flag still false.
				String line = reader.readLine();
				if (line != null){
					if (!"".equals(line)){
						if (FLAG.equals(line)){
							flag = true;
							break;
						}
					}
				}
				else{
					break;
				}
			}
			while (!flag);
			if (!flag){
				sRootShell.destroy();
			}
		}
		catch (Exception e){
			flag = false;
		}
		if (!flag){
			sRootShell = null;
		}
		if (sConsoleBreak){
			sConsoleBreak = false;
		}
		return (sRootShell != null);
	}

	/**
	 * Waits for any freeze to clear and skips protected names. For each process ProcessesBuilder
	 * returns for the name, it calls restartPackage; with root enabled and a ready shell, it also
	 * sends "kill -15" with each process id.
	 */
	public synchronized static void killProcess(Context context, String processName) {
		while (sFreezed) { }
		if (!Namespaces.isProtected(processName)){
			ArrayList<ProcessesBuilder.ProcessLow> processes = ProcessesBuilder.getProcesses(context, processName);
			ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			for (int i = 0; i < processes.size(); i++){
				manager.restartPackage(processes.get(i).mName);
			}
			SettingsContainer.load(context);
			if (SettingsContainer.sUseRoot){
				if (runConsole()){
					try{
						for (int i = 0; i < processes.size(); i++){
							sRootShell.getOutputStream().write(("/system/bin/kill -15 " + Integer.toString(processes.get(i).mId) + LINEBREAK).getBytes());
						}
						sRootShell.getOutputStream().flush();
					}
					catch (Exception e) { }
				}
			}
		}
	}

	/**
	 * Matches by prefix, so "com.x" also matches "com.x:remote"; any failure counts as not
	 * running.
	 */
	public static boolean isExists(Context context, String process){
		try{
			ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			ArrayList<RunningAppProcessInfo> runners = (ArrayList<RunningAppProcessInfo>)manager.getRunningAppProcesses();
			for (int i = 0; i < runners.size(); i++){
				if (runners.get(i).processName.startsWith(process)){
					return true;
				}
			}
			return false;
		}
		catch (Exception e){
			return false;
		}
	}

	/**
	 * The phone and system names always count as switchable; any other package counts only if some
	 * running task's top activity belongs to it.
	 */
	public static boolean canSwitch(Context context, String packageName){
		if (packageName.equals(Namespaces.NAME_PHONE) || packageName.equals(Namespaces.NAME_SYSTEM)){
			return true;
		}
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<RunningTaskInfo> runners = (ArrayList<RunningTaskInfo>)manager.getRunningTasks(Integer.MAX_VALUE);
		for (int i = 0; i < runners.size(); i++){
			if (runners.get(i).topActivity != null){ 
				if (runners.get(i).topActivity.getPackageName().equals(packageName)){
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The phone name opens the dialer. Any other name picks the last running task whose top
	 * activity is in the package. From Honeycomb on, that task is moved to the front by id; older
	 * versions relaunch its base activity with a launcher intent, and NEW_TASK with
	 * RESET_TASK_IF_NEEDED brings the existing task forward.
	 */
	public static void switchToProcess(Context context, String packageName){
		if (packageName.equals(Namespaces.NAME_PHONE)){
			Intent intent = new Intent(Intent.ACTION_DIAL);
			try{
				context.startActivity(intent);
			}
			catch (Exception e){
				Utils.showMessage(context, R.string.app_notfound, false);
			}
			return;
		}
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<RunningTaskInfo> runners = (ArrayList<RunningTaskInfo>)manager.getRunningTasks(Integer.MAX_VALUE);
		RunningTaskInfo target = null;
		for (int i = 0; i < runners.size(); i++){
			if (runners.get(i).topActivity != null && runners.get(i).topActivity.getPackageName().equals(packageName)){
				target = runners.get(i);
			}
		}
		if (target != null){
			if (SystemDump.getSdkVersion() >= Build.VERSION_CODES.HONEYCOMB){
				Support.moveTaskToFront(manager, target.id);
			}
			else{
				if (target.topActivity == null){
					Utils.showMessage(context, R.string.app_notfound, false);
				}
				else{
					Intent intent = new Intent(Intent.ACTION_MAIN);
					intent.addCategory(Intent.CATEGORY_LAUNCHER);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					intent.setComponent(target.baseActivity);
					try{
						context.startActivity(intent);
					}
					catch (Exception e){
						Utils.showMessage(context, R.string.app_notfound, false);
					}
				}
			}
		}
		else{
			Utils.showMessage(context, R.string.text_notstarted, false);
		}
	}

	/**
	 * Collects the processes to close. Excluded names are skipped unless clearExceptions is set,
	 * processes with an active task are skipped when allowActive is set, and only names that are
	 * installed packages are kept. These are then optionally force-stopped as one batch, killed
	 * one by one, and their services optionally stopped.
	 */
	public static void freeMethod(Context context, boolean allowActive, boolean clearExceptions){
		while (sFreezed) { }
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		ArrayList<RunningAppProcessInfo> runProc = (ArrayList<RunningAppProcessInfo>)manager.getRunningAppProcesses();
		ArrayList<RunningTaskInfo> runTasks = null;
		if (allowActive){
			runTasks = (ArrayList<RunningTaskInfo>)manager.getRunningTasks(Integer.MAX_VALUE);
		}
		ArrayList<String> toClose = new ArrayList<String>();
		for (int i = 0; i < runProc.size(); i++){
			if (!clearExceptions){
				if (ProcessesBuilder.getExcludedNames(context).indexOf(runProc.get(i).processName) >= 0){
					continue;
				}
			}
			if (runTasks != null){
				if (ProcessesBuilder.isActive(runTasks, runProc.get(i).processName)){
					continue;
				}
			}
			if (Utils.packageExists(context, runProc.get(i).processName)){
				toClose.add(runProc.get(i).processName);
			}
		}
		// Force stop runs only when both settings are on, and each name is first passed through
		// ProcessesBuilder.normalizeProcessName.
		if (SettingsContainer.sForceStop && SettingsContainer.sStopClear){
			String[] ids = new String[toClose.size()];
			for (int i = 0; i < toClose.size(); i++){
				ids[i] = ProcessesBuilder.normalizeProcessName(toClose.get(i));
			}
			forceStopPackage(context, ids);
		}
		for (int i = 0; i < toClose.size(); i++){
			killProcess(context, toClose.get(i));
		}

		if (SettingsContainer.sStopServices){
			ArrayList<ComponentName> services = ProcessesBuilder.getServices(context);
			if (runTasks != null){
				// Walks backwards so that remove(i) does not shift entries not yet checked.
				for (int i = services.size() - 1; i >= 0; i--){
					if (ProcessesBuilder.isActive(runTasks, services.get(i).getPackageName())){
						services.remove(i);
					}
				}
			}
			stopServices(context, services, runTasks);
		}
		runProc.clear();
		if (runTasks != null){
			runTasks.clear();
		}
		toClose.clear();
		System.gc();
	}

	/**
	 * Lists processes with ps in a separate sh, filters them, then sends "kill -9" for each pid
	 * through the root shell while holding the freeze. Returns true when listing and writing end
	 * without an exception, even if no pid matched.
	 */
	public synchronized static boolean clearAllProcesses(Context context) {
		while (sFreezed) { }
		boolean flag = false;
		if (runConsole()){
			markFreezed();
			try{
				String cmd;
				File psFile = new File("/system/bin/ps");
				if (psFile.exists()){
					cmd = "/system/bin/ps";
				}
				else{
					cmd = "ps";
				}
				// ps runs in a plain sh, not the root shell. The trailing echo adds output after
				// the listing, and the exit ends the output there.
				Process psProc = Runtime.getRuntime().exec("sh");
				skip(psProc.getInputStream());
				psProc.getOutputStream().write((cmd + LINEBREAK + COMMAND_ECHO + "exit" + LINEBREAK).getBytes());
				psProc.getOutputStream().flush();

				// Spins until sh has printed something before the output is read line by line.
				while (psProc.getInputStream().available() == 0) { }
				DataInputStream reader = new DataInputStream(psProc.getInputStream());
				ArrayList<String> pids = new ArrayList<String>();
				ArrayList<String> targets = new ArrayList<String>();
				while (true){
					String line = reader.readLine();
					if (line == null){
						break;
					}

					// Fields are read by position: 1 is the pid, 2 the parent pid and 8 the
					// process name, field 4 must be a positive number, and rows whose field 0 is
					// "shell" are dropped. A header row such as "USER PID ..." fails
					// parseInt("PID") and is dropped the same way, as are short rows.
					String[] separated = line.split(" +");
					boolean work = true;
					try{
						// Skips this app's own process and the shells it started.
						String myPid = Integer.toString(android.os.Process.myPid());
						if (separated[1].equals(myPid) || separated[2].equals(myPid)) work = false;
						if (Namespaces.isLowLevelProtected(separated[8])) work = false;
						if (separated[0].equals("shell")) work = false;
						if (Integer.parseInt(separated[1]) <= 0) work = false;
						if (Integer.parseInt(separated[4]) <= 0) work = false;
					}
					catch (Exception e1){
						work = false;
					}
					if (work){
						pids.add(separated[1]);
						targets.add(separated[8]);
					}
				}
				psProc.destroy();
				// Discards leftover root shell output so that the later available() check sees
				// only output produced after these kills.
				skip(sRootShell.getInputStream());
				for (int i = 0; i < pids.size(); i++){
					sRootShell.getOutputStream().write(("/system/bin/kill -9 " + pids.get(i) + LINEBREAK).getBytes());
				}
				// The empty echo follows the kills, so once its output arrives the shell has
				// handled every kill before the freeze is lifted.
				if (pids.size() > 0){
					sRootShell.getOutputStream().write((COMMAND_ECHO).getBytes());
					sRootShell.getOutputStream().flush();
					while (sRootShell.getInputStream().available() == 0) { }
				}
				flag = true;
			}
			catch (Exception e) { }
			unfreeze();
		}
		return flag;
	}

	/**
	 * Runs on its own thread using the root shell, and does nothing while a freeze is active or
	 * without root. The freeze lasts until the thread finishes.
	 */
	public static void stopServices(final Context context, final ArrayList<ComponentName> services, final ArrayList<RunningTaskInfo> activeTaskList){
		if (services.size() == 0){
			return;
		}
		// Returns at once if another job holds the freeze or no root shell can be started.
		if (sFreezed || !runConsole()) return;
		markFreezed();
		new Interruptible(){
			@Override
			public void run(){
				try{
					skipShell(sRootShell);
					String target = "";
					for (int i = 0; i < services.size(); i++){
						if (activeTaskList != null){
							if (ProcessesBuilder.isActive(activeTaskList, services.get(i).getPackageName())) continue;
						}
						// Builds space-separated package and class pairs, for example " a.b
						// a.b.Svc c.d c.d.Svc" for two services, again skipping packages with an
						// active task.
						target += " " + services.get(i).getPackageName() + " " + services.get(i).getClassName();
					}
					if (target.length() > 0){
						// Runs the file "manager" from the app's private files directory with "ss"
						// and the pairs; the echo and waitShell keep the freeze until the shell
						// prints something afterwards.
						sRootShell.getOutputStream().write((context.getFileStreamPath("manager").getAbsolutePath() + " ss " + target + LINEBREAK).getBytes());
						sRootShell.getOutputStream().write(COMMAND_ECHO.getBytes());
						sRootShell.getOutputStream().flush();
						waitShell(sRootShell);
					}
				}
				catch (Exception e){
					// Nothing to do
				}
				unfreeze();
			}
		};
	}

	/**
	 * Discards only what available() reports as readable without blocking; nothing is read when
	 * that is 0, and errors are ignored.
	 */
	public static void skip(InputStream stream){
		try{
			int count = stream.available();
			if (count > 0){
				byte[] temp = new byte[count];
				stream.read(temp);
			}
		}
		catch (Exception e){}
	}

	private static void skipShell(Process proc){
		skip(proc.getInputStream());
		skip(proc.getErrorStream());
	}

	/**
	 * Spins until stdout or stderr has data, then discards both.
	 */
	private static void waitShell(Process proc){
		try{
			// Waiting for shell
			while ((proc.getInputStream().available() == 0)&&(proc.getErrorStream().available() == 0)){ }
		}
		catch (Exception e){}
		skipShell(proc);
	}

	public static void forceStopPackage(Context context, String packageName){
		String[] packages = new String[1];
		packages[0] = packageName;
		forceStopPackage(context, packages);
	}

	/**
	 * Returns if a freeze is active. The freeze is set before runConsole, so the watchdog also
	 * limits the shell start. Protected packages are dropped; if all of them are protected,
	 * nothing is sent, and the freeze is cleared at the end either way.
	 */
	public synchronized static void forceStopPackage(Context context, String[] packages){
		if (sFreezed){
			return;
		}
		markFreezed();
		if (runConsole()){
			try{
				skipShell(sRootShell);
				String target = "";
				for (int i = 0; i < packages.length; i++){
					if (!Namespaces.isProtected(packages[i])){
						target += " " + packages[i];
					}
				}
				if (target.length() > 0){
					sRootShell.getOutputStream().write((context.getFileStreamPath("manager").getAbsolutePath() + " fs " + target + LINEBREAK).getBytes());
					sRootShell.getOutputStream().write(COMMAND_ECHO.getBytes());
					sRootShell.getOutputStream().flush();
					waitShell(sRootShell);
				}
			}
			catch (Exception e){
				// Nothing to do
			}
		}
		unfreeze();
	}

	/**
	 * A thread that starts itself in its constructor, so an anonymous subclass's run begins as
	 * soon as it is created; isInterrupted reports true only when both the thread flag and
	 * mInterrupted are set.
	 */
	private static class Interruptible extends Thread{
		private boolean mInterrupted = false;

		public Interruptible(){
			start();
		}

		@Override
		public void interrupt() {
			super.interrupt();
			mInterrupted = true;
		}

		@Override
		public boolean isInterrupted() {
			return super.isInterrupted() && mInterrupted;
		}
	}
}

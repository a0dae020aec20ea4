/*
 * Runs background work for one package name. Given a callback, the constructor starts a thread
 * that sums the PSS of every process Collector reports for the package, and stop starts a thread
 * that kills the package in escalating steps chosen by Preferences, polling Manager.isExists
 * between steps. Both results reach their callbacks on the worker thread. recycle interrupts both
 * threads, which check for interruption after their work or waits and then skip the callback.
 */
package com.ralnotro.taskmanager.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.ralnotro.taskmanager.Application;

import java.util.ArrayList;

public class SinglePackage {
	public interface KillCallback {
		public void onResult(String packageName, boolean killed);
	}
	
	public interface MemoryCallback {
		public void onResult(String packageName, int memory);
	}
	
	/**
	 * TIMEOUT is in milliseconds per poll, so CYCLES polls wait at most 1 s, CYCLES / 2 0.5 s and
	 * CYCLES * 2 2 s.
	 */
	private static final int TIMEOUT = 100;
	private static final int CYCLES  = 10;
	
	private final String  mPackageName;
	private       Thread  mMemoryRequest;
	private       Thread  mStopThread;
	
	public SinglePackage(String packageName, MemoryCallback callback) {
		mPackageName   = packageName;
		mMemoryRequest = (callback != null) ? new Thread(() -> {
			int memory = 0;
			ArrayList<Collector.Process> ps = Collector.getAttachedProcesses(mPackageName);
			
			for (int pcnt = 0; pcnt < ps.size(); pcnt++) {
				memory += Manager.getProcessPss(ps.get(pcnt).name);
			}
			
			// interrupted() also clears the flag; after an interruption the sum is dropped and
			// mMemoryRequest stays set.
			if (!Thread.interrupted()) {
				callback.onResult(mPackageName, memory);
				mMemoryRequest = null;
			}
		}, "TaskManagerMemoryRequestThread") : null;

		if (mMemoryRequest != null) {
			mMemoryRequest.start();
		}
	}
	
	/**
	 * Interrupts the running stop and memory request threads.
	 */
	public void recycle() {
		if (mStopThread != null) {
			mStopThread.interrupt();
		}
		
		if (mMemoryRequest != null) {
			mMemoryRequest.interrupt();
		}
	}
	
	public String getPackageName() {
		return mPackageName;
	}
	
	/**
	 * Sleeps before each check and returns false as soon as the package is gone; a count of 0
	 * returns true unchecked, and an interrupt during a sleep throws.
	 */
	private boolean waitCycles(int count) throws InterruptedException {
		boolean exists = true;
		for (int ccnt = 0; ccnt < count; ccnt++) {
			Thread.sleep(TIMEOUT);
			
			exists = Manager.isExists(mPackageName);
			if (!exists) {
				break;
			}
		}
		
		return exists;
	}
	
	public boolean stop(KillCallback callback, boolean checkAppState, boolean fictive) {
		// Starts nothing and returns false when there is no callback or the previous stop thread
		// is still alive, so a call made while a stop is running is refused.
		if (callback != null && (mStopThread == null || !mStopThread.isAlive())) {
			mStopThread = new Thread(() -> {
				boolean processIfExists = true;
				
				if (checkAppState) {
					try {
						PackageInfo info = Application.obtainPackageManager().getPackageInfo(mPackageName, 0);
						// processIfExists is true when the package is marked stopped or the lookup
						// fails; the package is then killed only if Manager sees it, and otherwise
						// it is reported killed at once. A package not marked stopped goes through
						// the kill steps in any case.
						processIfExists  = (info.applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0;
					} catch (Exception e) {
						
					}
				}
				
				if (!processIfExists || Manager.isExists(mPackageName)) {
					try {
						boolean exists = true;
						
						//protected or fictive packages are only waited for, not killed
						if (fictive || Namespaces.isProtected(mPackageName)) {
							exists = waitCycles(CYCLES * 2);
							if (Thread.interrupted()) {
								return;
							}
						} else {
							//prevent the package from starting new processes
							if (Preferences.forceStop) {
								Manager.killApplicationForced(mPackageName);
								// exists carries forward, so each later step runs only while the
								// package is still seen.
								exists = waitCycles(CYCLES / 2);
								if (Thread.interrupted()) {
									return;
								}
							}
							
							//try to stop all services initiatively
							if (exists && Preferences.stopServices) {
								Manager.stopServices(Collector.getServices(mPackageName, true, false), null);
							}
							
							//kill user processes
							if (exists) {
								Manager.killApplicationRequest(mPackageName);
								exists = waitCycles(Preferences.useRoot ? CYCLES / 2 : CYCLES);
								if (Thread.interrupted()) {
									return;
								}
							}
							
							//kill all process started by the package
							if (exists && Preferences.useRoot) {
								ArrayList<Collector.Process> ps = Collector.getAttachedProcesses(mPackageName);
								int[] pids = new int[ps.size()];
								
								for (int pcnt = 0; pcnt < pids.length; pcnt++) {
									pids[pcnt] = ps.get(pcnt).id;
								}
								
								Manager.killApplicationCommand(pids, mPackageName);
								exists = waitCycles(CYCLES);
								if (Thread.interrupted()) {
									return;
								}
							}
						}
						
						// killed is true only when the last poll no longer found the package.
						callback.onResult(mPackageName, !exists);
					} catch (InterruptedException e) {
						// Restores the interrupt flag; an interrupted stop sends no result.
						Thread.currentThread().interrupt();
					}
				} else {
					callback.onResult(mPackageName, true);
				}
			}, "TaskManagerStopThread");
			mStopThread.start();
			
			return true;
		} else {
			return false;
		}
	}
}

package com.ralnotro.taskmanager.classes;

import android.content.Context;

import com.ralnotro.taskmanager.utils.Manager;
import com.ralnotro.taskmanager.utils.Namespaces;
import com.ralnotro.taskmanager.utils.ProcessesBuilder;
import com.ralnotro.taskmanager.utils.SystemDump;

import java.util.ArrayList;

/**
 * Class for handle single process
 */
public class SingleProcess {
	public final String mProcessName;
	private static final String THREAD_NAME_STOP = "TaskManagerStopThread";
	private static final String THREAD_NAME_MEMORY = "TaskManagerMemoryRequestThread";

	/**
	 * The force path polls up to CYCLES / 2 = 5 times, about 0.5 s. The kill path polls up to 10
	 * times, about 1 s.
	 */
	private static final int TIMEOUT = 100; // sleep(ms)
	private static final int CYCLES = 10; // killing attempts(count)

	private final Context mContext;

	private Thread mStopThread; // stopping thread
	private Thread mMemoryRequest; // memory recording thread

	/**
	 * Callback for single process stop
	 */
	public static abstract class KillCallback {
		/**
		 * Respond to callback
		 * @param packageName package name
		 * @param success result
		 */
		public abstract void onResult(String packageName, boolean success);
	}

	/**
	 * Callback for memory information request
	 */
	public static abstract class MemoryCallback {
		/**
		 * Respond to callback
		 * @param packageName package name
		 * @param memory summed PSS of the processes
		 */
		public abstract void onResult(String packageName, int memory);
	}

	/**
	 * Constructor
	 * 
	 * @param context context
	 * @param processName process or package name
	 * @param callback if not NULL request memory information
	 */
	public SingleProcess(Context context, String processName, final MemoryCallback callback) {
		mProcessName = processName;
		mContext = context;

		if (callback != null) {
			mMemoryRequest = new Thread(THREAD_NAME_MEMORY) {
				@Override
				public void run() {
					int memory = 0;
					// This sums the PSS of every process matched by the name, giving 0 when none
					// match.
					ArrayList<ProcessesBuilder.ProcessLow> processes = ProcessesBuilder.getProcesses(mContext, mProcessName);

					for (int i = 0; i < processes.size(); i++) {
						memory += SystemDump.getProcessPss(mContext, processes.get(i).mName);
					}

					// A request interrupted through remove() delivers no result.
					if (!this.isInterrupted()) {
						callback.onResult(mProcessName, memory);
						mMemoryRequest = null;
					}
				}
			};
		} else {
			mMemoryRequest = null;
		}

		if (mMemoryRequest != null) {
			mMemoryRequest.start();
		}
	}

	/**
	 * Remove element
	 * interrupt all threads
	 */
	public void remove() {
		if (mStopThread != null) {
			mStopThread.interrupt();
		}

		if (mMemoryRequest != null) {
			mMemoryRequest.interrupt();
		}
	}

	/**
	 * Kill single process
	 * 
	 * @param callback callback
	 * @param force if true forcing application stopping
	 */
	public void stop(final KillCallback callback, final boolean force) {
		// With a null callback, no stop is attempted at all.
		if (callback != null) {
			// A newer stop request interrupts the one still running.
			if (mStopThread != null) {
				mStopThread.interrupt();
			}

			mStopThread = new Thread(THREAD_NAME_STOP) {
				@Override
				public void run() {
					// A process that is already gone counts as success.
					if (!Manager.isExists(mContext, mProcessName)) {
						callback.onResult(mProcessName, true);
						return;
					}

					// Protected names skip the force stop and go straight to killProcess.
					if (force && !Namespaces.isProtected(mProcessName)) {
						Manager.forceStopPackage(mContext, mProcessName);
						
						int counter = 0;
						boolean exists = false;
						
						do {
							try {
								Thread.sleep(TIMEOUT);
								exists = Manager.isExists(mContext, mProcessName);
							} catch (InterruptedException e) {
								return;
							} catch (Exception e) {
								callback.onResult(mProcessName, false);
								return;
							}
							
							counter++;
						} while (exists && (counter < (CYCLES / 2)));
						
						if (this.isInterrupted()) {
							return;
						}

						// If the force stop succeeded, the work ends here. Otherwise it falls
						// through to killProcess.
						if (!exists) {
							
							callback.onResult(mProcessName, true);
							if (mStopThread == this) {
								mStopThread = null;
							}
							return;
						}
					}

					Manager.killProcess(mContext, mProcessName);
					
					int counter = 0;
					boolean exists = false;

					do {
						try {
							Thread.sleep(TIMEOUT);
							exists = Manager.isExists(mContext, mProcessName);
						} catch (InterruptedException e) {
							return;
						} catch (Exception e) {
							callback.onResult(mProcessName, false);
							return;
						}

						counter++;
					} while (exists && (counter < CYCLES));

					// The result is false if the process still exists after the last poll.
					if (!this.isInterrupted()) {
						callback.onResult(mProcessName, !exists);
						if (mStopThread == this) {
							mStopThread = null;
						}
					}
				}
			};

			mStopThread.start();
		}
	}
}

/*
 * Writes a shell script named "manager" into the app's private files and makes it executable, so
 * other code can run the APK's Remote class through app_process. It also keeps the single
 * Application instance in a static field, so the static accessors can return system services and
 * the context. The script path comes from getManagerPath(), which is null if any step failed.
 */
package com.ralnotro.taskmanager;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.ralnotro.taskmanager.util.Preferences;
import com.ralnotro.taskmanager.util.Remote;

import java.io.File;
import java.io.OutputStream;

public class Application extends android.app.Application {
	/**
	 * Set in onCreate; every static accessor dereferences it, so calling one before onCreate runs
	 * throws NullPointerException.
	 */
	private static Application sSelf;
	private String mManagerPath;

	@Override
	public void onCreate() {
		super.onCreate();
		sSelf = this;
		Preferences.load();

		// Compose manager
		try {
			// The path is resolved before writing so the chmod below targets the same file;
			// callers of getManagerPath must handle the null left by a failure.
			mManagerPath = getFileStreamPath("manager").getAbsolutePath();
			File source = new File(getApplicationInfo().publicSourceDir);
			OutputStream output = openFileOutput("manager", MODE_PRIVATE);
			output.write("# Task Manager script to force stop package or stop service\n".getBytes());
			// base is the APK's directory, e.g. publicSourceDir /data/app/x/base.apk gives
			// base=/data/app/x and CLASSPATH=$base/base.apk.
			output.write(("base=" + source.getParent() + "\n").getBytes());
			output.write(("export CLASSPATH=$base/" + source.getName() + "\n").getBytes());
			// exec replaces the shell, and "$@" passes every script argument on to the class's
			// main.
			output.write(("exec app_process $base " + Remote.class.getName() + " \"$@\"\n").getBytes());
			output.close();

			// chmod is fed to an sh process through stdin; the trailing exit ends that shell so
			// waitFor returns.
			Process process = Runtime.getRuntime().exec("sh");
			output = process.getOutputStream();
			output.write(("chmod 755 \"" + mManagerPath + "\"\n").getBytes());
			output.write("exit\n".getBytes());
			output.flush();
			process.waitFor();
			process.destroy();
		} catch (Exception e) {
			mManagerPath = null;
		}
	}

	/*
	 * Obtain system managers
	 */
	public static NotificationManager obtainNotificationManager() {
		return (NotificationManager) sSelf.getSystemService(NOTIFICATION_SERVICE);
	}

	public static ActivityManager obtainActivityManager() {
		return (ActivityManager) sSelf.getSystemService(ACTIVITY_SERVICE);
	}

	public static PackageManager obtainPackageManager() {
		return sSelf.getPackageManager();
	}

	public static PowerManager obtainPowerManager() {
		return (PowerManager) sSelf.getSystemService(POWER_SERVICE);
	}

	public static String getManagerPath() {
		return sSelf.mManagerPath;
	}

	public static Context getContext() {
		return sSelf;
	}
}

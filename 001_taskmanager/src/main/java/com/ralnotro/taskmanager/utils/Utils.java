/*
 * Static helpers used across the app: a shared toast, count-dependent string selection, per-widget
 * settings kept in default shared preferences, the ongoing notification, package and icon lookups,
 * and unpacking of a helper script and jar into private storage. widgetListEncode and
 * widgetListDecode round-trip one space-separated string under the key widgetSettings, so their
 * formats must change together. Icon lookups fill the static sApkIcons cache on first request, and
 * nothing here clears it.
 */
package com.ralnotro.taskmanager.utils;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.ralnotro.taskmanager.Main;
import com.ralnotro.taskmanager.R;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class Utils {

	/**
	 * Written into the header of the generated manager script.
	 */
	public static String PROGRAM_AUTHOR = "Example Developer";
	private static Toast sToast = null;

	/**
	 * One Toast is shared by every call, so a new message replaces the one on screen rather than
	 * queueing. Each call sets the duration from longTime.
	 * The application context keeps the cached Toast from holding an Activity.
	 */
	public static void showMessage(Context context, int id, boolean longTime) {
		if (sToast == null) {
			sToast = Toast.makeText(context.getApplicationContext(), "",
					longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		}
		sToast.setText(id);
		sToast.setDuration(longTime ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
		sToast.show();
	}

	public static String getFormattedCountProcesses(Context context, int value) {
		return getFormattedCount(context, value, R.string.procs_0,
				R.string.procs_1, R.string.procs_2, R.string.procs_3);
	}

	public static String getFormattedCountServices(Context context, int value) {
		return getFormattedCount(context, value, R.string.servs_0,
				R.string.servs_1, R.string.servs_2, R.string.servs_3);
	}

	/**
	 * Returns s0 for exactly 1. Otherwise it returns s1, replaced by s2 when the last digit is 2
	 * to 4 or by s3 when the last digit is 1, but by neither when the tens digit is 1. Traces: 22
	 * gives s2, 21 gives s3, 12 and 11 give s1, and 0 and 5 give s1.
	 */
	private static String getFormattedCount(Context context, int value, int s0,
			int s1, int s2, int s3) {
		String result = null;

		if (value == 1) {
			result = context.getString(s0);
		} else {
			result = context.getString(s1);
			if (value % 10 > 1 && value % 10 < 5 && (value / 10) % 10 != 1) {
				result = context.getString(s2);
			}
			if (value % 10 == 1 && (value / 10) % 10 != 1) {
				result = context.getString(s3);
			}
		}

		return result;
	}

	public static class WidgetInfo {
		public final int mId;

		public final int mType;

		public final int mTransparency;

		public WidgetInfo(int id, int type, int transparency) {
			mId = id;
			mType = type;
			mTransparency = transparency;
		}
	}

	/**
	 * Each entry is id, '=', type, then the transparency digit, with 10 written as '-' so it stays
	 * one character. Entries are joined by single spaces. Example: id 42, type 1, transparency 3
	 * gives 42=13, and transparency 10 gives 42=1-. Decoding reads this back correctly only for a
	 * one-digit type and a transparency of 0 to 10.
	 */
	public static void widgetListEncode(Context context,
			ArrayList<WidgetInfo> wa) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);

		String pref = "";
		for (int q = 0; q < wa.size(); q++) {
			pref += Integer.toString(wa.get(q).mId) + "="
					+ Integer.toString(wa.get(q).mType)
					+ (wa.get(q).mTransparency == 10 ? "-" : Integer
							.toString(wa.get(q).mTransparency));
			if (q < wa.size() - 1) {
				pref += " ";
			}
		}

		SharedPreferences.Editor editor = sp.edit();
		editor.putString("widgetSettings", pref);
		editor.commit();
	}

	public static ArrayList<WidgetInfo> widgetListDecode(Context context) {
		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		ArrayList<WidgetInfo> wa = new ArrayList<WidgetInfo>();

		// An unset key yields one empty string, which the length check skips, so the list comes
		// back empty.
		String[] wl = sp.getString("widgetSettings", "").split(" ");
		for (int q = 0; q < wl.length; q++) {
			if (wl[q].length() > 0) {
				String[] sl = wl[q].split("=");

				boolean exception = false;
				// A parse failure is taken as the '-' marker. The first character is kept with '0'
				// appended, so 1- becomes 10, a single unparsable character becomes 0, and
				// transparency is then forced to 10.
				try {
					Integer.parseInt(sl[1]);
				} catch (Exception e) {
					exception = true;
					if (sl[1].length() == 1) {
						sl[1] = "0";
					} else {
						sl[1] = sl[1].charAt(0) + "0";
					}
				}

				// The tens digit gives the type and the units digit the transparency: 13 is type 1
				// with transparency 3, and 03 parses as 3, so type 0.
				wa.add(new WidgetInfo(Integer.parseInt(sl[0]), Integer
						.parseInt(sl[1]) / 10, exception ? 10 : Integer
						.parseInt(sl[1]) % 10));
			}
		}

		return wa;
	}

	/**
	 * Posts an ongoing notification under id 0, the same id notificationDestroy cancels. Tapping
	 * it starts Main with the launcher action, category and flags.
	 */
	public static void notificationMake(Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		notificationIntent.setComponent(new ComponentName(Main.class
				.getPackage().getName(), Main.class.getName()));
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		Notification nr = new Notification(R.drawable.ic_notification, null, 0);

		nr.setLatestEventInfo(context,
				context.getString(R.string.caption),
				context.getString(R.string.text_notification),
				contentIntent);

		// The assignment leaves only the ongoing flag set, which keeps the user from clearing the
		// notification.
		nr.flags = Notification.FLAG_ONGOING_EVENT;

		nm.notify(0, nr);
	}

	public static void notificationDestroy(Context context) {
		NotificationManager nm = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(0);
	}

	/**
	 * Any failure, such as an unknown package name, reports false.
	 */
	public static boolean packageExists(Context context, String pkg) {
		try {
			return context.getPackageManager().getApplicationInfo(pkg, 0) != null;
		} catch (Exception e) {
		}
		return false;
	}

	public static String getManagerVersion(Context context) {
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);

			return pi.versionName;
		} catch (Exception e) {
		}
		return "<und>";
	}

	/**
	 * Writes a script named manager into private files that points CLASSPATH at manager.jar beside
	 * it and execs app_process on the system Manager class, forwarding its arguments. The jar is
	 * then copied from assets in 1024-byte chunks. A sh child sets mode 755 on both files and is
	 * waited on until it exits. Any exception silently skips the remaining steps.
	 */
	public static void exportAssets(Context context) {
		try {
			OutputStream os;

			os = context.openFileOutput("manager", Context.MODE_PRIVATE);
			os.write("# Task Manager script to force stop package or stop service\n"
					.getBytes());
			os.write(("# " + PROGRAM_AUTHOR + ", " + getManagerVersion(context) + "\n")
					.getBytes());
			os.write(("base="
					+ context.getFilesDir().getAbsolutePath() + "\n")
					.getBytes());
			os.write("export CLASSPATH=$base/manager.jar\n".getBytes());
			os.write("exec app_process $base com.ralnotro.taskmanager.system.Manager \"$@\"\n"
					.getBytes());
			os.close();

			InputStream is = context.getAssets().open("manager.jar");
			os = context.openFileOutput("manager.jar", Context.MODE_PRIVATE);

			byte[] buffer = new byte[1024];

			while (true) {
				int read = is.read(buffer);
				if (read <= 0) {
					break;
				}

				os.write(buffer, 0, read);
			}

			is.close();
			os.close();

			Process p = Runtime.getRuntime().exec("sh");
			p.getOutputStream().write(
					("chmod 755 \""
							+ context.getFileStreamPath("manager")
									.getAbsolutePath() + "\"\n").getBytes());
			p.getOutputStream().write(
					("chmod 755 \""
							+ context.getFileStreamPath("manager.jar")
									.getAbsolutePath() + "\"\n").getBytes());
			p.getOutputStream().write("exit\n".getBytes());
			p.getOutputStream().flush();
			p.waitFor();
			p.destroy();
		} catch (Exception e) {
		}
	}

	public static void setActivityTheme(Activity activity) {
		try {
			activity.setTheme(SystemDump.getSdkVersion() >= android.os.Build.VERSION_CODES.HONEYCOMB
					? android.R.style.Theme_Holo : android.R.style.Theme);
		} catch (Exception e) {

		}
	}

	/**
	 * Looks up the framework dimension by name. If it is absent the lookup throws and 0 is
	 * returned, and negative values are also clamped to 0.
	 */
	public static int getListPadding() {
		try {
			Resources system = Resources.getSystem();
			int padding = (int) system
					.getDimension(system.getIdentifier(
							"preference_child_padding_side", "dimen",
							"android"));
			if (padding < 0) {
				padding = 0;
			}

			return padding;
		} catch (Exception r) {
		}
		return 0;
	}
	
	private static Drawable sApkNoIconDrawable;
	/**
	 * Keyed by package name. Misses are stored with the fallback icon, so failed lookups are not
	 * repeated.
	 */
	public static HashMap<String, Drawable> sApkIcons = new HashMap<String, Drawable>();
	
	/**
	 * Loaded once from the android package's icon. If that fails it stays null and is retried on
	 * the next call.
	 */
	private static Drawable getNoIconDrawable(Context context) {
		if (sApkNoIconDrawable == null) {
			try {
				sApkNoIconDrawable = context.getPackageManager().getPackageInfo("android", 0).applicationInfo.loadIcon(context.getPackageManager());
			} catch (Exception e) {				
			}
		}
		return sApkNoIconDrawable;
	}
	
	
	public static Drawable getApkIcon(Context context, String apk) {
		if (sApkIcons.containsKey(apk)) {
			return sApkIcons.get(apk);
		} else {
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(apk, 0);
				if (info != null) {
					Drawable d = info.applicationInfo.loadIcon(context.getPackageManager());
					sApkIcons.put(info.packageName, d);
					return d;
				}
			} catch (Exception e) {
			}
			
			Drawable d = getNoIconDrawable(context);
			sApkIcons.put(apk, d);
			return d;
		}
	}
}

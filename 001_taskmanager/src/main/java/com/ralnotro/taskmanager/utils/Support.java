/*
 * Thin wrappers around platform calls from newer API levels, with lint's NewApi check suppressed
 * for the whole class.
 */
package com.ralnotro.taskmanager.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.pm.PackageInfo;
import android.os.Debug;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.ralnotro.taskmanager.Main;

@SuppressLint("NewApi")
public class Support {
	public static int pssFromAM(ActivityManager am, int pid)
	{
		// Asks for memory info of a single pid and returns the total PSS of that one result.
		Debug.MemoryInfo mi[] = am.getProcessMemoryInfo(new int[] { pid });
		return mi[0].getTotalPss();
	}

	public static void setActionBarBackButton(Activity activity)
	{
		activity.getActionBar().setDisplayOptions(
				android.app.ActionBar.DISPLAY_HOME_AS_UP | android.app.ActionBar.DISPLAY_SHOW_TITLE,
				android.app.ActionBar.DISPLAY_HOME_AS_UP | android.app.ActionBar.DISPLAY_SHOW_TITLE | android.app.ActionBar.DISPLAY_USE_LOGO);
	}

	public static void moveTaskToFront(ActivityManager am, int taskId)
	{
		am.moveTaskToFront(taskId, ActivityManager.MOVE_TASK_WITH_HOME);
	}

	public static void setAlpha(View view, float alpha)
	{
		view.setAlpha(alpha);
	}

	/**
	 * Every item click is passed to main.doActionAdditional by item id. Element 0 of the result is
	 * the popup, which toggleAdditionalMenu expects, and element 1 is its Menu for the caller to
	 * fill.
	 */
	public static Object[] createAdditionalMenu(final Main main, View buttonAdditional)
	{
		PopupMenu popup = new PopupMenu(main, buttonAdditional);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
		{
			@Override
			public boolean onMenuItemClick(MenuItem item)
			{
				main.doActionAdditional(item.getItemId());
				return true;
			}
		});
		return new Object[] { popup, popup.getMenu() };
	}

	public static void toggleAdditionalMenu(Object popup)
	{
		((PopupMenu)popup).show();
	}

	/**
	 * times needs at least two slots: index 0 gets the first install time and index 1 the last
	 * update time.
	 */
	public static void getPackageDates(PackageInfo packageInfo, long[] times)
	{
		times[0] = packageInfo.firstInstallTime;
		times[1] = packageInfo.lastUpdateTime;
	}
}

/*
 * Keeps a sticky service running while a home screen widget of either size exists or the
 * free-before-sleep preference is on, and uses it to refresh those widgets and act on their
 * buttons. The widget providers start it, and onStartCommand handles the clear, open and
 * check-unused actions. Every start except the open action re-arms a shared Handler that calls
 * run, which redraws the widgets when a home screen is on top and reschedules itself every five
 * seconds while the screen is on. A screen receiver, registered once per instance, resumes that
 * loop on screen-on; on screen-off it stops the loop and may kill processes. The service stops
 * itself once isNeedService turns false.
 */
package com.ralnotro.taskmanager.app;

import android.app.ActivityManager;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;

import com.ralnotro.taskmanager.Application;
import com.ralnotro.taskmanager.Main;
import com.ralnotro.taskmanager.R;
import com.ralnotro.taskmanager.util.Manager;
import com.ralnotro.taskmanager.util.Preferences;
import com.ralnotro.taskmanager.util.Utils;

import java.util.List;

public class Background extends Service implements Runnable {

    public static final String ACTION_CLEAR = "com.ralnotro.taskmanager.action.CLEAR";
    public static final String ACTION_OPEN = "com.ralnotro.taskmanager.action.OPEN";
    public static final String ACTION_CHECK_UNUSED = "com.ralnotro.taskmanager.action.CHECK_UNUSED";

    private static final int TYPE_NORMAL = 1;
    private static final int TYPE_SMALL = 2;

    /**
     * Minimum gap, in milliseconds (10 seconds), between two screen-off process kills, measured
     * from sLastUpdate.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Time of the last screen-off kill. It starts at 0, so the first screen-off always passes the
     * TIMEOUT check.
     */
    private static long sLastUpdate = 0;

    /**
     * Shared by all instances. The posted Runnable is the service itself, so removeCallbacks(this)
     * cancels only this instance's pending run.
     */
    private static final Handler sHandler = new Handler();

    /**
     * onStartCommand runs on every start, so this flag stops the receiver from being registered
     * twice. It also lets onDestroy unregister only what was registered.
     */
    private boolean mScreenReceiverRegistered = false;

    private final BroadcastReceiver mScreenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Screen-off removed the pending run, so the loop is restarted here, but only if a
            // widget exists to refresh.
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON) && hasInstances(context)) {
                refresh(1000);
            }

            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                sHandler.removeCallbacks(Background.this);

                long now = System.currentTimeMillis();
                // The kill is throttled. For example, a screen-off at 0 ms kills, one at 8000 ms
                // is skipped (8000 < 10000), and one at 12000 ms kills again.
                if (Preferences.freeBeforeSleep && (now - sLastUpdate) >= TIMEOUT) {
                    sLastUpdate = now;
                    Manager.killAllProcesses(!Preferences.ignoreActive, false);
                }
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

    @Override
    public void run() {
        // Widgets are redrawn only when a home screen activity is in front, where they can be
        // seen.
        if (isHomeScreenTop()) {
            notifyChange(this);
        }

        // This re-posts run for 5 s later. With the screen off or no widget placed, the loop ends
        // until screen-on or the next start.
        if (Application.obtainPowerManager().isScreenOn() && hasInstances(this)) {
            refresh(5000);
        }

        // If stopSelf runs after a refresh was posted above, onDestroy removes that pending run.
        if (!isNeedService(this)) {
            stopSelf();
        }

    }

    /**
     * Removing first keeps at most one pending run, so repeated calls move the deadline instead of
     * stacking loops.
     */
    private void refresh(int delay) {
        sHandler.removeCallbacks(this);
        sHandler.postDelayed(this, delay);
    }

    /**
     * The service is needed to refresh widgets or to kill processes on screen-off.
     */
    public static boolean isNeedService(Context context) {
        return hasInstances(context) || Preferences.freeBeforeSleep;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!mScreenReceiverRegistered) {
            IntentFilter screenFilter = new IntentFilter();
            screenFilter.addAction(Intent.ACTION_SCREEN_ON);
            screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
            registerReceiver(mScreenReceiver, screenFilter);
            mScreenReceiverRegistered = true;
        }

        if (Preferences.showNotification) {
            Utils.notificationMake(this);
        }

        // The intent is null when the system restarts this sticky service; that case falls through
        // to the plain refresh below.
        if (intent != null && ACTION_CLEAR.equals(intent.getAction())) {
            Manager.killAllProcesses(!Preferences.ignoreActive, false);

            Utils.showToast(R.string.text_cleared, false);

            // The refresh is short so the widgets soon show the freed memory.
            refresh(1000);
        } else if (intent != null && ACTION_OPEN.equals(intent.getAction())) {
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a service context. This
            // branch schedules no refresh.
            startActivity(new Intent(this, Main.class).setAction(Intent.ACTION_MAIN).setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        } else if (intent != null && ACTION_CHECK_UNUSED.equals(intent.getAction())) {
            // This action is sent by markUnused after a widget is removed. The service stops
            // unless the screen-off kill still needs it.
            sHandler.removeCallbacks(this);
            if (!isNeedService(this)) {
                stopSelf();
            } else {
                refresh(1000);
            }
        } else {
            refresh(1000);
        }
        // START_STICKY makes the system recreate the service after killing it, passing a null
        // intent.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {

        sHandler.removeCallbacks(this);

        if (mScreenReceiverRegistered) {
            unregisterReceiver(mScreenReceiver);
            mScreenReceiverRegistered = false;
        }

        // The notification is removed only when the preference is off.
        if (!Preferences.showNotification) {
            Utils.notificationDestroy();
        }

    }

    private static boolean hasInstances(Context context) {
        return hasInstances(context, TYPE_NORMAL) || hasInstances(context, TYPE_SMALL);
    }

    /**
     * A type other than the two constants leaves the ids null and returns false.
     */
    private static boolean hasInstances(Context context, int type) {
        boolean hasInstances = false;

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        int[] appWidgetIds = null;
        if (type == TYPE_NORMAL) {
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, NormalProvider.class));
        } else if (type == TYPE_SMALL) {
            appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, SmallProvider.class));
        }

        if (appWidgetIds != null && appWidgetIds.length > 0) {
            hasInstances = true;
        }

        return hasInstances;
    }

    /**
     * The most recent task's top activity is compared by class name only against every activity
     * that resolves the HOME intent.
     */
    private static boolean isHomeScreenTop() {
        // get current top activity
        List<ActivityManager.RunningTaskInfo> taskList = Application.obtainActivityManager().getRunningTasks(1);

        // An empty task list or a missing top activity counts as not home.
        if (taskList.size() == 0 || taskList.get(0).topActivity == null) {
            return false;
        }

        // get all activities with category HOME
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        List<ResolveInfo> homeList = Application.obtainPackageManager().queryIntentActivities(intent, 0);

        // check top task name with all homescreen activities
        boolean isTopHome = false;
        String topActivity = taskList.get(0).topActivity.getClassName();
        for (int i = 0; i < homeList.size(); i++) {
            String homeActivity = homeList.get(i).activityInfo.name;
            if (topActivity.equals(homeActivity)) {
                isTopHome = true;
                break;
            }
        }

        return isTopHome;
    }

    /**
     * Each size is redrawn only if one is placed, so no layout is built for absent widgets.
     */
    public static void notifyChange(Context context) {
        if (hasInstances(context, TYPE_NORMAL)) {
            NormalProvider.performUpdate(context);
        }

        if (hasInstances(context, TYPE_SMALL)) {
            SmallProvider.performUpdate(context);
        }
    }

    /**
     * The check action is sent only when no widget of either size remains.
     */
    public static void markUnused(Context context) {
        if (!hasInstances(context)) {
            context.startService(new Intent(context, Background.class).setAction(ACTION_CHECK_UNUSED));
        }
    }

    /**
     * The service starts after boot only when it is needed. The notification is made even when the
     * service is not started.
     */
    public static class BootReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (isNeedService(context)) {
                context.startService(new Intent(context, Background.class));
            }

            if (Preferences.showNotification) {
                Utils.notificationMake(context);
            }

        }

    }

}

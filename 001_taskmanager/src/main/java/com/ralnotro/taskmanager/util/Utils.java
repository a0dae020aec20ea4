/*
 * Static helpers shared across the app: a reused toast, theme-based lookups of preference text
 * colors, plural count strings, the ongoing launcher notification, package queries with a
 * per-package icon cache, list padding taken from platform dimensions, and widget alpha. Most
 * helpers use the application-wide context and package manager from Application rather than a
 * caller's context. Lookups catch every exception and return a default (0, null, false or a
 * fallback string or icon), so callers must handle those values. notificationMake and
 * notificationDestroy share notification id 0, so destroy cancels the notification that make
 * posted.
 */
package com.ralnotro.taskmanager.util;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnotro.taskmanager.Application;
import com.ralnotro.taskmanager.Main;
import com.ralnotro.taskmanager.R;

import java.lang.reflect.Method;
import java.util.HashMap;

public class Utils {
    /**
     * Filled only by getApkIcon; a failed lookup is stored with the fallback icon, so that package
     * is not queried again on later calls.
     */
    public static HashMap<String, Drawable> sApkIcons = new HashMap<String, Drawable>();

    private static Toast sToast = null;
    /**
     * getIdentifier yields 0 when the platform lacks the dimension; getListPadding checks for that
     * 0 before reading either value.
     */
    private static final int CHILD_PADDING_SIDE =
            Resources.getSystem().getIdentifier("preference_child_padding_side", "dimen", "android");
    private static final int CHILD_PADDING_SIDE_MATERIAL = Resources.getSystem()
            .getIdentifier("preference_fragment_padding_side_material", "dimen", "android");
    private static Drawable sApkNoIconDrawable;

    /**
     * A single toast is reused, so a new call replaces the text of the one on screen; duration is
     * set on every call because the value given at creation only applies to the first toast.
     */
    public static void showToast(int stringId, boolean longDuration) {
        if (sToast == null) {
            int duration = longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;

            sToast = Toast.makeText(Application.getContext(), "", duration);
        }
        sToast.setText(stringId);
        sToast.setDuration(longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
        sToast.show();
    }

    @SuppressWarnings("deprecation")
    public static ColorStateList[] getTextColors(Context context, int styleId) {
        ColorStateList[] colors = null;
        int preferenceLayout = getResourceId(context, styleId, android.R.attr.layout);

        if (preferenceLayout != 0) {
            View view = LayoutInflater.from(context).inflate(preferenceLayout, null);

            colors = new ColorStateList[] { ((TextView) view.findViewById(android.R.id.title))
                    .getTextColors(), ((TextView) view.findViewById(android.R.id.summary))
                    .getTextColors() };
        }

        return colors;
    }

    /**
     * Two-step resolution: styleId is read from the theme to get a style resource, then attrId is
     * read from that style. For example, a preference style attribute with android.R.attr.layout
     * yields that preference's layout id. Returns 0 if either step finds nothing or throws.
     */
    public static int getResourceId(Context context, int styleId, int attrId) {
        int resId = 0;

        try {
            TypedArray themeValues = context.obtainStyledAttributes(new int[] { styleId });
            int style = themeValues.getResourceId(0, 0);
            themeValues.recycle();
            TypedArray styleValues = context.obtainStyledAttributes(
                    style, new int[] { attrId });
            resId = styleValues.getResourceId(0, 0);
            styleValues.recycle();
        } catch (Exception e) {
        }

        return resId;
    }

    public static String getFormattedCountProcesses(int count) {
        return DeviceFix.getQuantityString(Application.getContext().getResources(),
                DeviceFix.PLURALS_PROCESSES, R.plurals.plurals_processes, count, count);
    }

    public static String getFormattedCountServices(int count) {
        return DeviceFix.getQuantityString(Application.getContext().getResources(),
                DeviceFix.PLURALS_SERVICES, R.plurals.plurals_services, count, count);
    }

    /**
     * build() exists from Jelly Bean on; older platforms only offer getNotification().
     */
    private static Notification buildNotification(Notification.Builder builder) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            return builder.build();
        } else {
            return builder.getNotification();
        }
    }

    public static void notificationMake(Context ctx) {
        // The launcher action, category and flags make the notification bring the app's existing
        // task forward rather than start a second one.
        Intent main = new Intent(ctx, Main.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        Application.obtainNotificationManager()
                .notify(
                        0,
                        buildNotification(new Notification.Builder(ctx)
                                .setSmallIcon(R.drawable.ic_notification)
                                .setWhen(0)
                                .setContentTitle(ctx.getString(R.string.caption))
                                .setContentText(ctx.getString(R.string.text_notification))
                                .setContentIntent(
                                        PendingIntent.getActivity(ctx, 0, main, 0))
                                .setOngoing(true)));
    }

    public static void notificationDestroy() {
        Application.obtainNotificationManager().cancel(0);
    }

    /**
     * An unknown package makes getApplicationInfo throw, which is turned into false.
     */
    public static boolean packageExists(String packageName) {
        try {
            return Application.obtainPackageManager().getApplicationInfo(packageName, 0) != null;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getProgramVersion() {
        // Kept as the result when the package lookup throws.
        String result = "0.0.0.0";

        try {
            result = Application.obtainPackageManager().getPackageInfo(
                    Application.getContext().getPackageName(), 0).versionName;
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * The material dimension is preferred; with neither identifier found, or on an exception, the
     * padding is 0.
     */
    public static int getListPadding() {
        try {
            Resources res = Application.getContext().getResources();
            if (CHILD_PADDING_SIDE_MATERIAL != 0) {
                return res.getDimensionPixelSize(CHILD_PADDING_SIDE_MATERIAL);
            } else if (CHILD_PADDING_SIDE != 0) {
                return res.getDimensionPixelSize(CHILD_PADDING_SIDE);
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Lazily loads the icon of the "android" platform package as the fallback; if loading fails
     * the field stays null and the load is tried again next call.
     */
    private static Drawable getNoIconDrawable() {
        if (sApkNoIconDrawable == null) {
            try {
                PackageManager pm = Application.obtainPackageManager();
                ApplicationInfo appInfo = pm.getPackageInfo("android", 0).applicationInfo;
                sApkNoIconDrawable = appInfo.loadIcon(pm);
            } catch (Exception e) {
            }
        }
        return sApkNoIconDrawable;
    }

    /**
     * A cached entry is returned as is, even when it is null. On a miss the loaded icon is cached
     * under the package name reported by PackageInfo; if the lookup throws or returns null, the
     * fallback icon is cached under the requested name.
     */
    public static Drawable getApkIcon(String packageName) {
        Drawable icon = null;

        if (sApkIcons.containsKey(packageName)) {
            icon = sApkIcons.get(packageName);
        } else {
            try {
                PackageInfo packageInfo = Application.obtainPackageManager().getPackageInfo(packageName, 0);
                if (packageInfo != null) {
                    icon = packageInfo.applicationInfo.loadIcon(Application.obtainPackageManager());
                    sApkIcons.put(packageInfo.packageName, icon);
                    return icon;
                }
            } catch (Exception e) {
            }
            icon = getNoIconDrawable();
            sApkIcons.put(packageName, icon);
        }

        return icon;
    }

    public static void resetListPadding(ListView list) {
        int padding = getListPadding();
        // Padding is applied only when positive, so a 0 from getListPadding leaves the list
        // untouched.
        if (padding > 0) {
            list.setPadding(padding, 0, padding, 0);
            // Outside-overlay scrollbars sit in the side padding instead of over the items.
            list.setScrollBarStyle(ListView.SCROLLBARS_OUTSIDE_OVERLAY);
        }
    }

    public static void appWidgetSetAlpha(RemoteViews views, int viewId, int alpha) {
        // setDrawableParameters is hidden API, so it is called through reflection
        try {
            Method method = RemoteViews.class.getDeclaredMethod(
                    "setDrawableParameters",
                    int.class, boolean.class, int.class, int.class, PorterDuff.Mode.class,
                    int.class);
            // Any failure, such as the method being absent on the running platform, is ignored and
            // the view's alpha stays unchanged.
            method.invoke(views, viewId, false, alpha, 0, null, 0);
        } catch (Exception e) {
        }
    }
}

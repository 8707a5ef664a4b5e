/*
 * Static reads of device and process state: identifiers, pixel sizes, the navigation bar, and
 * whether a package or uid is in front. Each call queries the system afresh and keeps no state, so
 * the methods can be called in any order. Two of them build on others: getEncryptionPassword is
 * made from getDeviceId, and the uid that getAppUid returns is the kind isUidForeground expects.
 */
package com.evnerex.wawaji_android.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.view.Display;

import java.util.List;

public class DeviceUtils {

    /**
     * ANDROID_ID: the same for this app on this device until a factory reset.
     */
    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Built from device data only, so it stays the same on this device and differs between devices.
     */
    public static String getEncryptionPassword(Context context) {
        // Plain concatenation with no separator: the ANDROID_ID, then Build.BRAND, then
        // Build.MODEL.
        return getDeviceId(context) + Build.BRAND + Build.MODEL;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. At density 2.75, 10 dp gives
        // 27.5 + 0.5 = 28 px instead of the 27 a bare cast would give.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        // widthPixels follows the current orientation, so the value changes when the screen
        // rotates.
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * The navigation bar is shown when the usable display is smaller than the real one.
     */
    public static boolean isNavigationBarShown(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        Point realSize = new Point();
        // getSize leaves out areas taken by system decorations such as the navigation bar, while
        // getRealSize covers the whole panel. A 1080x1920 panel with a 126 px bar gives 1080x1794
        // against 1080x1920, so the method returns true.
        display.getSize(size);
        display.getRealSize(realSize);
        return size.x != realSize.x || size.y != realSize.y;
    }

    /**
     * The system's navigation bar height in pixels, 0 when the system defines none.
     */
    public static int getNavigationBarHeight(Activity activity) {
        Resources resources = activity.getResources();
        // The height is looked up by name among the framework's dimen resources. getIdentifier
        // returns 0 when no such resource exists, which is what the id > 0 test catches.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    /**
     * -1 when the package is not installed.
     */
    public static int getAppUid(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationInfo(packageName, 0).uid;
        } catch (PackageManager.NameNotFoundException e) {
            // Only an unknown package is caught; any other exception from the package manager
            // still propagates to the caller.
            return -1;
        }
    }

    /**
     * True when the top activity of the most recent task belongs to the package.
     */
    public static boolean isAppForeground(Context context, String packageName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the single most recent task is asked for. A package whose task sits further back
        // counts as not in front, even if it is still running.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        return tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null
                && packageName.equals(tasks.get(0).topActivity.getPackageName());
    }

    /**
     * True when a running process of this uid has foreground importance.
     */
    public static boolean isUidForeground(Context context, int uid) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        // One matching process is enough: a uid shared by several processes counts when any of
        // them is exactly IMPORTANCE_FOREGROUND. Lower importances such as VISIBLE give false.
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.uid == uid
                    && process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }
}

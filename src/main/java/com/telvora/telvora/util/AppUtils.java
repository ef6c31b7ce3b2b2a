/*
 * Static helpers that read device and app state from the platform: the device model, the installed
 * version name, and whether this app's process is running but not in the foreground.
 */
package com.telvora.telvora.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.List;

public class AppUtils {

    /**
     * Build.MODEL is whatever model name the device maker set, so it can be any string.
     */
    public static String getPhoneName() {
        return Build.MODEL;
    }

    /**
     * The versionName from the manifest, or "" if it cannot be read.
     */
    public static String getAppVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * True when the app's process is running but none of its activities is in the foreground.
     */
    public static boolean isBackground(Context context) {
        // getRunningAppProcesses may return null; that case is treated like the process not being
        // found, and both answer false.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Matches on a process name equal to the package name, so only the app's default
            // process is checked.
            if (process.processName.equals(context.getPackageName())) {
                return process.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }
}

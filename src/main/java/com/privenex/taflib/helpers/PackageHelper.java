package com.privenex.taflib.helpers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class PackageHelper {
    /** This app's label. */
    public static String getAppLabel(Context context) {
        return getAppLabel(context, context.getPackageName());
    }

    /** The label of an installed app, or an empty string when the package is not installed. */
    public static String getAppLabel(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /** The app's icon, or null when the package is not installed. */
    public static Drawable getAppIcon(Context context, String packageName) {
        try {
            return context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Packages of the installed home screens (activities handling CATEGORY_HOME), each once. */
    public static List<String> getLauncherApps(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        List<String> apps = new ArrayList<>();
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)) {
            String pkg = info.activityInfo.packageName;
            if (!apps.contains(pkg)) {
                apps.add(pkg);
            }
        }
        return apps;
    }

    public static boolean isLauncher(Context context, String packageName) {
        return getLauncherApps(context).contains(packageName);
    }

    /** True when the package has an activity the launcher can start. */
    public static boolean isLaunchable(Context context, String packageName) {
        return context.getPackageManager().getLaunchIntentForPackage(packageName) != null;
    }

    /**
     * True when the class is an activity declared by the package, so the window is one the user
     * works in, not a dialog, toast or other view of it.
     */
    public static boolean isUserActivity(Context context, String packageName, String className) {
        if (className == null) {
            return false;
        }
        try {
            context.getPackageManager().getActivityInfo(new ComponentName(packageName, className), 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

package com.privenex.taflib.helpers;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class IntentHelper {
    public static String TAG = IntentHelper.class.getSimpleName();

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            LogHelper.log(TAG, "Not launchable: " + packageName);
            return;
        }
        startActivity(context, intent);
    }

    public static void openAccessibilitySettings(Context context) {
        startActivity(context, new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
    }

    /** An address without a scheme, e.g. "example.com/page", is opened as https. */
    public static void openURL(Context context, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
        }
        startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The system's app-info screen of the package. */
    public static void showAppInfoPage(Context context, String packageName) {
        startActivity(context, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null)));
    }

    /**
     * Starts in a new task, so any context will do. Returns false, logged, when nothing handles
     * the intent.
     */
    static boolean startActivity(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogHelper.logx(e);
            return false;
        }
    }
}

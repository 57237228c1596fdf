/*
 * Answers platform-level questions by comparing Build.VERSION.SDK_INT with fixed version codes.
 * isFromMarshmallow also reads a preview field by reflection, so a preview build counts too.
 */
package com.privenex.hibernatos.utils;

import android.os.Build;

public class ApiHelper {
    public static boolean isFromLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH;
    }

    public static boolean appsWatcherNeedsAccessibility() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean appsWatcherMayNeedAccessibility() {
        // True on exactly one API level, so levels above it return false here even where
        // appsWatcherNeedsAccessibility returns true.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }

    public static boolean isFromMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                || isMPreview();
    }

    private static boolean isMPreview() {
        // PREVIEW_SDK_INT is only looked up from this level on; if reflection cannot find or read
        // it, the build is treated as not a preview.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            try {
                return android.os.Build.VERSION.class.getField("PREVIEW_SDK_INT").getInt(null) > 0;
            } catch (NoSuchFieldException | IllegalAccessException e) {
                return false;
            }
        }
        return false;
    }
}

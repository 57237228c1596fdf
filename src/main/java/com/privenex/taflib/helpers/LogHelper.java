package com.privenex.taflib.helpers;

import android.util.Log;

import com.privenex.taflib.Gtaf;

/**
 * Plain android.util.Log output. Debug messages show only in a debug build (Gtaf.isDebug());
 * warnings and exceptions always show.
 */
public class LogHelper {
    public static String TAG = LogHelper.class.getSimpleName();

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        if (Gtaf.isDebug()) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void logw(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void logx(Throwable e) {
        Log.e(TAG, String.valueOf(e), e);
    }
}

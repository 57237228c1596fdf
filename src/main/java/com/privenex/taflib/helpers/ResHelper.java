package com.privenex.taflib.helpers;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ResHelper {

    public static int getResColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }

    /** The string, with the arguments filled into its placeholders when any are given. */
    public static String getResString(Context context, int stringId, Object... args) {
        if (args.length == 0) {
            return context.getResources().getString(stringId);
        }
        return context.getResources().getString(stringId, args);
    }
}

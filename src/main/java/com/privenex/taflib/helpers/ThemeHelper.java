package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

/** Reads attributes of the context's current theme. */
public class ThemeHelper {

    /** The colour the attribute holds, directly or through a colour resource; 0 when unset. */
    public static int getColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource id the attribute points to (a style, drawable ...); 0 when unset. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId;
    }
}

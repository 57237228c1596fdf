package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.privenex.taflib.types.Size;

public class DisplayHelper {
    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** The size apps can use, without system decorations such as the navigation bar. */
    public static Size getScreenSize(Context context) {
        Point p = new Point();
        getDisplay(context).getSize(p);
        return toSize(p);
    }

    /** The whole display in its current rotation, system decorations included. */
    public static Size getScreenRawSize(Context context) {
        Point p = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getDisplay(context).getRealSize(p);
        } else {
            getDisplay(context).getSize(p);
        }
        return toSize(p);
    }

    /** The raw size in the display's natural orientation, whatever the current rotation. */
    public static Size getScreenNativeSize(Context context) {
        Size size = getScreenRawSize(context);
        int rotation = getDisplay(context).getRotation();
        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
            int width = size.width;
            size.width = size.height;
            size.height = width;
        }
        return size;
    }

    /**
     * The ActivityInfo.SCREEN_ORIENTATION_* value of the current rotation, so that a window can be
     * pinned to it. Rotations count from the natural orientation (portrait on phones, landscape on
     * some tablets).
     */
    public static int getScreenOrientation(Context context) {
        int rotation = getDisplay(context).getRotation();
        Size natural = getScreenNativeSize(context);
        int[] orientations;
        if (natural.height >= natural.width) {
            orientations = new int[]{ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                    ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT,
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE};
        } else {
            orientations = new int[]{ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE,
                    ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT};
        }
        return orientations[rotation];
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return ApiHelper.isFromLollipop() ? pm.isInteractive() : pm.isScreenOn();
    }

    private static Display getDisplay(Context context) {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    private static Size toSize(Point p) {
        Size size = new Size();
        size.width = p.x;
        size.height = p.y;
        return size;
    }
}

/*
 * Static entry point to the library. It keeps a weak reference to the application context set by
 * init, reports debug and beta flags, and forwards screen-size queries to DisplayHelper and
 * manager lookups to their singletons. getContext dereferences the reference without a check, so
 * init must run first. isDebug, by contrast, works before init.
 */
package com.privenex.taflib;

import android.content.Context;

import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.managers.OrientationManager;
import com.privenex.taflib.managers.RunningAppsManager;
import com.privenex.taflib.types.Size;

import java.lang.ref.WeakReference;

public class Gtaf {

    /**
     * A weak reference, so this static field does not keep the context alive, and get() can return
     * null.
     */
    private static WeakReference<Context> sContextPtr;

    private static String TAG = Gtaf.class.getSimpleName();
    private static boolean sIsBeta = false;

    private static boolean sForceDebug = false;

    /**
     * Returns the shorter side of the raw screen size. For example, 1080 by 2340 gives 1080.
     */
    public static int getScreenDiameter(Context context) {
        Size screenRawSize = DisplayHelper.getScreenRawSize(context);
        return Math.min(screenRawSize.width, screenRawSize.height);
    }

    public static void init(Context context) {
        if (context != null) {
            // Stores the application context rather than the caller's, which may be short-lived. A
            // null argument keeps any earlier value.
            sContextPtr = new WeakReference<Context>(context.getApplicationContext());
        }
    }

    public static void forceDebug(boolean forceDebug) {
        sForceDebug = forceDebug;
    }

    public static boolean isDebug() {
        // A forced flag wins. Otherwise AppHelper decides, and it may receive null if the referent
        // has been cleared.
        return sForceDebug || (sContextPtr != null && AppHelper.isDebug(sContextPtr.get()));
    }

    public static boolean isBeta() {
        // Beta is reported only while debug is also true, so setBeta(true) alone has no effect in
        // a release build.
        return isDebug() && sIsBeta;
    }

    public static void setBeta(boolean beta) {
        sIsBeta = beta;
    }

    public static Context getContext() {
        // Throws NullPointerException if init was never called with a non-null context.
        return sContextPtr.get();
    }

    public static RunningAppsManager getRunningAppsManager() {
        return RunningAppsManager.getInstance();
    }

    public static OrientationManager getOrientationManager() {
        return OrientationManager.i();
    }

    public static int getScreenWidth(Context context) {
        return DisplayHelper.getScreenSize(context).width;
    }

    public static int getScreenHeight(Context context) {
        return DisplayHelper.getScreenSize(context).height;
    }

    public static int getScreenRawHeight(Context context) {
        return DisplayHelper.getScreenRawSize(context).height;
    }

    public static int getScreenRawWidth(Context context) {
        return DisplayHelper.getScreenRawSize(context).width;
    }

    public static int getScreenNativeHeight(Context context) {
        return DisplayHelper.getScreenNativeSize(context).height;
    }

    public static int getScreenNativeWidth(Context context) {
        return DisplayHelper.getScreenNativeSize(context).width;
    }
}

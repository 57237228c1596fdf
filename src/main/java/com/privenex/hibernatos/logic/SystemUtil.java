/*
 * Sorts installed packages into user apps and system apps through PackageManager, optionally
 * filtered by the stopped flag, and offers single-package checks and a screen-state query. Both
 * list methods scan getInstalledPackages and skip packages that have no name, belong to this app,
 * are disabled, or fall in the other class. com.android.chrome always counts as a user app. System
 * listing also drops launchers, a fixed set of core packages, and, when a default icon bitmap
 * exists, packages whose icon equals the platform default icon, caching that verdict in
 * SettingsHelper.
 */
package com.privenex.hibernatos.logic;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.ContextCompat;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.taflib.helpers.GraphicsHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;
import java.util.List;

public class SystemUtil {

   public static String TAG = SystemUtil.class.getSimpleName();

    /**
     * User apps always come first, and system apps are appended only when system is true. stopped
     * is passed as includeStopped, so false drops stopped packages from both groups.
     */
    public static List<String> getInstalledApps(Context ctx, boolean system, boolean stopped){
        List<String> apps = new ArrayList<>();

        apps.addAll(getUserApps(ctx, stopped));

        if (system)
            apps.addAll(getSystemApps(ctx, stopped));

        return apps;
    }
    public static List<String> getRunningSystemApps(Context ctx){
        return getSystemApps(ctx, false, false);
    }

    public static List<String> getRunningUserApps(Context ctx){
        return getUserApps(ctx, false, false);
    }

    public static List<String> getStoppedSystemApps(Context ctx){
        return getSystemApps(ctx, true, true);
    }

    public static List<String> getStoppedUserApps(Context ctx){
        return getUserApps(ctx, true, true);
    }

    public static List<String> getSystemApps(Context ctx, boolean includeStopped) {
        return getSystemApps(ctx, includeStopped, false);
    }

    /**
     * The two flags combine as follows: (false, false) keeps only packages without FLAG_STOPPED,
     * (true, true) keeps only packages with FLAG_STOPPED, and (true, false) keeps both.
     */
    public static List<String> getSystemApps(Context ctx, boolean includeStopped, boolean stopped){
        PackageManager packageManager = ctx.getPackageManager();

        List<PackageInfo> packs = packageManager.getInstalledPackages(0);
        List<String> apps = new ArrayList<>();
        List<String> haystack = new ArrayList<>();
        // Launcher packages and the fixed names below are never listed as system apps; contains is
        // a linear scan for each package.
        haystack.addAll(PackageHelper.getLauncherApps(ctx));
        haystack.add("com.android.systemui");
        haystack.add("com.android.phone"); // Dialler
        haystack.add("com.android.cellbroadcastreceiver");
        haystack.add("com.android.defcontainer");
        haystack.add("com.android.settings"); // Setttings
        haystack.add("android.process.media");
        haystack.add("android.process.acore");
        haystack.add("system_process");
        haystack.add("android");
        haystack.add("com.android.externalstorage");
        haystack.add("com.android.providers.contacts");

        Bitmap defaultIconBmp = null;
        try {
            Drawable defaultIconDrw = ContextCompat.getDrawable(ctx,android.R.drawable.sym_def_app_icon);

            if (defaultIconDrw != null) defaultIconBmp = GraphicsHelper.drawableToBitmap(defaultIconDrw);

        } catch (Exception e) {
            LogHelper.logx(e);
        }


        for(PackageInfo pkg : packs) {
            try {

                // try to exclude launchers and system ui
                String packageName = pkg.packageName;
                if (packageName == null || packageName.isEmpty()) {
                    continue;
                }

                if (ctx.getPackageName().equalsIgnoreCase(packageName)) {
                    continue;
                }

                if (haystack.contains(packageName)) {
                    continue;
                }

                // If the package was removed since the listing, getApplicationInfo throws
                // NameNotFoundException; the outer catch logs it and skips the package.
                ApplicationInfo appInfo = packageManager.getApplicationInfo(pkg.packageName, 0);

                if (!appInfo.enabled)
                    continue;

                // A package counts as system when FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP is set;
                // with neither set, it is skipped.
                if (((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)  &&
                      ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) == 0)){
                    continue;
                }

                //  Exclude false positive
                if (pkg.packageName.equals("com.android.chrome")){
                    continue;
                }


                // With includeStopped false, any package carrying FLAG_STOPPED is skipped.
                if(!includeStopped && (appInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0)
                    continue;

                // With stopped true, only packages carrying FLAG_STOPPED get past this point.
                if(stopped && (appInfo.flags & ApplicationInfo.FLAG_STOPPED) == 0)
                    continue;


            /*
                * This section will check if the app icon matches the android default app icon.
                * This is an additional step to determine if this is a system app or not.
                * Otherwise, very popular apps will be falsely detected as system apps.
                * Of course this procedure will not guarantee correctness and may have false positives.
                * The result is cached to increase performance and reduce resource consumption.
                * */

                try {
                    // With no default icon bitmap, the icon test is skipped entirely. findProcess
                    // reports whether a cached verdict exists; if so, that verdict is used.
                    // Otherwise the icon is compared once with Bitmap.sameAs, and the result is
                    // stored for later scans.
                    if (defaultIconBmp != null) {
                        if (SettingsHelper.i().findProcess(pkg.packageName)) {
                            if (SettingsHelper.i().isEssentialProcess(pkg.packageName)) {
                                continue;
                            }
                        } else {
                            Bitmap appIcon = GraphicsHelper.drawableToBitmap(PackageHelper.getAppIcon(ctx, pkg.packageName));

                            boolean isEssential = appIcon.sameAs(defaultIconBmp);
                            SettingsHelper.i().setEssentialProcess(pkg.packageName, isEssential);
                            if (isEssential) continue;
                        }

                    }
                }catch (Exception e){
                    // A failure in the icon test is only logged, and the package is still added
                    // below.
                    LogHelper.logx(e);
                }

                apps.add(pkg.packageName);


            }
            catch (Exception e)
            {
                LogHelper.logx(e);
            }
        }

        // System.gc is only a request to the runtime to collect the bitmaps created during the
        // scan.
        System.gc();

        return apps;
    }

    public static List<String> getUserApps(Context ctx, boolean includeStopped) {

        return getUserApps(ctx, includeStopped, false);
    }

    /**
     * Has the same structure as getSystemApps, but the class test is inverted, with no
     * core-package list and no icon check.
     */
    public static List<String> getUserApps(Context ctx, boolean includeStopped, boolean stopped){

        PackageManager packageManager = ctx.getPackageManager();
        List<PackageInfo> packs = packageManager.getInstalledPackages(0);
        List<String> apps = new ArrayList<>();

        for(PackageInfo pkg : packs) {
            try {
                String packageName = pkg.packageName;
                if (packageName == null || packageName.isEmpty()) {
                    continue;
                }

                // Uses an exact, case-sensitive compare here, while getSystemApps uses
                // equalsIgnoreCase for the same check.
                if (ctx.getPackageName().equals(packageName)) {
                    continue;
                }

                ApplicationInfo appInfo = packageManager.getApplicationInfo(pkg.packageName, 0);

                if (!appInfo.enabled) {
                    continue;
                }

                // Exclude system and updated system apps, chrome is kept as a user app
                if ((((appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)  ||
                      ((appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0))
                        && !pkg.packageName.equals("com.android.chrome")){
                    continue;
                }

                // The same stopped-flag rules as in getSystemApps apply to user apps.
                if(!includeStopped && (appInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0)
                    continue;

                if(stopped && (appInfo.flags & ApplicationInfo.FLAG_STOPPED) == 0)
                    continue;

                apps.add(pkg.packageName);
            }
            catch (Exception e)
            {
                LogHelper.logx(e);
            }
        }

        return apps;
    }


    /**
     * Returns true when the lookup fails, for example for an unknown package, because state starts
     * true.
     */
    public static boolean isAppEnabled(String packageName){

        PackageManager pm = App.getContext().getPackageManager();
        boolean state = true;
        try{
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            state = info.enabled;

        } catch(Exception e) {
            LogHelper.logx(e);
        }
        return state;
    }
    /**
     * Returns false for com.android.chrome and on any lookup failure. A null name throws inside
     * the try, is caught, and also yields false.
     */
    public static boolean isSystemApp(String packageName){
        PackageManager pm = App.getContext().getPackageManager();
        boolean system = false;
        try{


            if (packageName.equals("com.android.chrome")){
                return system;
            }

            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);

            if ((info.flags & ApplicationInfo.FLAG_SYSTEM) !=0 ||
                    (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) !=0
                    ) {
                system = true;
            }
        } catch(Exception e) {
            LogHelper.logx(e);
        }
        return system;
    }
    /**
     * Defaults to true, so a package that cannot be looked up reads as stopped.
     */
    public static boolean isAppStopped(String packageName){
        PackageManager pm = App.getContext().getPackageManager();
        boolean stopped = true;
        try{
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            if ((info.flags & ApplicationInfo.FLAG_STOPPED) == 0){
                stopped = false;
            }
        } catch(Exception e) {
            LogHelper.logx(e);
        }
        return stopped;
    }

    /**
     * isInteractive is used from API 21 (Lollipop) on; older versions fall back to the deprecated
     * isScreenOn.
     */
    public static boolean isScreenOn() {
        PowerManager powerManager = (PowerManager)App.getContext().getSystemService(Context.POWER_SERVICE);

        boolean interactive = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            if (powerManager.isInteractive()){
                interactive = true;
            }
        } else{
            //noinspection deprecation
            if (powerManager.isScreenOn()) {
                interactive = true;
            }
        }
        return interactive;
    }



}

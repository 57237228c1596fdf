/*
 * Checks whether a given accessibility service class is enabled. It also opens the system
 * accessibility settings and shows a slow toast naming the app, telling the user to enable or
 * disable its service there.
 */
package com.privenex.taflib.helpers;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.view.accessibility.AccessibilityManager;

import com.privenex.taflib.R;

public class AccessibilityHelper {
    public static String TAG = AccessibilityHelper.class.getSimpleName();

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean isAccessibilityServiceEnabled(Context context, Class<?> serviceClass) {
       try {
           AccessibilityManager accessibilityManager = (AccessibilityManager) context
                   .getSystemService(Context.ACCESSIBILITY_SERVICE);

           // FEEDBACK_ALL_MASK lists enabled services of every feedback type. Matching compares
           // only the fully qualified class name, not the package.
           for (AccessibilityServiceInfo serviceInfo : accessibilityManager.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)) {
               if (serviceClass.getName().equals(serviceInfo.getResolveInfo().serviceInfo.name)) {
                   return true;
               }
           }

       }catch(Exception e){
           // Any exception, such as a null manager, is logged, and the method falls through to
           // return false.
           LogHelper.logx(e);
       }
        return false;
    }

    public static void openAccessibilitySettingsForDisable(Context context){
        IntentHelper.openAccessibilitySettings(context);
        // The settings screen is opened first, so the toast appears over it.
        alertDisableHere(context);
    }

    public static void openAccessibilitySettingsForEnable(Context context){
        IntentHelper.openAccessibilitySettings(context);
        alertEnableHere(context);
    }

    public static void alertDisableHere(Context context){
        String appName = PackageHelper.getAppLabel(context);
        // The app label is substituted into the localized message.
        String msg = ResHelper.getResString(context, R.string.taf_accessibility_disableServiceHere, appName);
        MsgHelper.toastSlow(context, msg);
    }
    public static void alertEnableHere(Context context){
        String appName = PackageHelper.getAppLabel(context);
        String msg = ResHelper.getResString(context, R.string.taf_accessibility_enableServiceHere, appName);
        MsgHelper.toastSlow(context, msg);
    }
}

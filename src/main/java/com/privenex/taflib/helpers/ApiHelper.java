/*
 * Static checks of Build.VERSION.SDK_INT, each reporting whether the running device meets an
 * Android release threshold.
 */
package com.privenex.taflib.helpers;

import android.os.Build;

public class ApiHelper {

    public static boolean appsWatcherNeedsAccessibility(){
        // True from API 22 upward.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }
    public static boolean appsWatcherMayNeedAccessibility(){
        // True only on API 23 exactly, unlike the other checks, which are all at-least
        // comparisons.
        return Build.VERSION.SDK_INT == Build.VERSION_CODES.M;
    }
    public static boolean isFromKitkat() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT;
    }

    public static boolean isFromLollipop() {
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP;
    }

    public static boolean isFromMarshmallow(){
        // Also true on a preview build at LOLLIPOP_MR1 or later whose PREVIEW_SDK_INT is positive.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || (isMPreview()) ;
    }

    public static boolean isFrom24(){
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N);
    }

    private static boolean isMPreview(){
        boolean result=false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            try
            {
                // Uses reflection because PREVIEW_SDK_INT may not exist on the running platform.
                // The field is static, so the receiver is null. A missing or inaccessible field
                // leaves the result false.
                result = (Build.VERSION.class.getField("PREVIEW_SDK_INT").getInt(null) > 0);
            }
            catch (NoSuchFieldException e) {}
            catch (IllegalAccessException e) {}
        return result;
    }

}

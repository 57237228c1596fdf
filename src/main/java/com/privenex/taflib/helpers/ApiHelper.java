package com.privenex.taflib.helpers;

import android.os.Build;

public class ApiHelper {

    public static boolean appsWatcherNeedsAccessibility(){
        return Build.VERSION.SDK_INT >= 22;
    }
    /**
     * True only on API 23, not on later levels.
     */
    public static boolean appsWatcherMayNeedAccessibility(){
        return Build.VERSION.SDK_INT == 23;
    }
    public static boolean isFromKitkat() {
        return android.os.Build.VERSION.SDK_INT >= 19;
    }

    public static boolean isFromLollipop() {
        return android.os.Build.VERSION.SDK_INT >= 21;
    }

    public static boolean isFromMarshmallow(){
        return (Build.VERSION.SDK_INT >= 23) || (isMPreview()) ;
    }

    public static boolean isFrom24(){
        return (Build.VERSION.SDK_INT >= 24);
    }

    /**
     * PREVIEW_SDK_INT is read by reflection because older SDKs lack it, and a missing field leaves
     * false. It is checked only from API 22, so a preview build on 22 counts as Marshmallow.
     */
    private static boolean isMPreview(){
        boolean result=false;
        if (Build.VERSION.SDK_INT >= 22)
            try
            {
                result = (Build.VERSION.class.getField("PREVIEW_SDK_INT").getInt(null) > 0);
            }
            catch (NoSuchFieldException e) {}
            catch (IllegalAccessException e) {}
        return result;
    }

}

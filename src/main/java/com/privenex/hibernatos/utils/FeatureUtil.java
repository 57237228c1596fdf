/*
 * Reports app feature switches. The accessibility check asks a helper library whether this app's
 * service class is enabled and turns any exception into a logged false. The three ad flags return
 * fixed answers.
 */
package com.privenex.hibernatos.utils;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.logic.AppAccessibilityService255;
import com.privenex.taflib.helpers.AccessibilityHelper;
import com.privenex.taflib.helpers.LogHelper;

public class FeatureUtil {

    static public boolean isAccessibilityServiceEnabled() {
        boolean result = false;
        // Any exception here is logged and leaves result false, so callers cannot tell a disabled
        // service from a failed check.
        try {
            result = AccessibilityHelper.isAccessibilityServiceEnabled(App.getContext(), AppAccessibilityService255.class);
        }catch(Exception e){
            LogHelper.logx(e);
        }

        return result;
    }

    public static boolean hasAds() {
        // Fixed values: hasAds and showContentAds are true and showFooterAds is false, with no
        // runtime input.
        return true;
    }

    static public boolean showFooterAds() {
        return false;
    }

    static public boolean showContentAds() {
        return true;
    }


}

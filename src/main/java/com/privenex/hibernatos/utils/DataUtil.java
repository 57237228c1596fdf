/*
 * A private builder returns a new list of fixed package names on each call. The public entry point
 * takes a Context and creates an empty local exclusion list.
 */
package com.privenex.hibernatos.utils;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class DataUtil {


    static private List<String> keyboardApps() {
        // A fresh ArrayList per call lets a caller change the result without touching later calls;
        // the order follows the add calls below.
        List<String> set = new ArrayList<>();
        set.add("com.syntellia.fleksy.keyboard");
        set.add("com.google.android.inputmethod.latin");
        set.add("com.cootek.smartinputv5");
        set.add("com.touchtype.swiftkey");
        set.add("com.nuance.swype.dtc");
        set.add("com.jb.gokeyboard");
        set.add("com.nuance.swype.trial");
        set.add("com.nuance.swype");
        set.add("com.touchtype.swiftkey.beta");
        set.add("com.qisiemoji.inputmethod");
        set.add("com.pinssible.fancykey");
        return set;
    }

    static public void loadInitialExcludedApps(Context context) {
        List<String> excludeSet = new ArrayList<>();
    }


}

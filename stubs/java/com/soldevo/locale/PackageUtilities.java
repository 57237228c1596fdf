// Stand-in for com.soldevo.locale.PackageUtilities, the Locale plug-in host's helper (not served
// by a registry reached here): finds an installed Locale-compatible host package.
package com.soldevo.locale;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

public final class PackageUtilities {
    static final String ACTION_EDIT_SETTING = "com.twofortyfouram.locale.intent.action.EDIT_SETTING";

    /**
     * Returns an installed package that handles the host's edit-setting action: the given package
     * if it is one of them, else the first found, else null.
     */
    public static String getCompatiblePackage(PackageManager manager, String packageHint) {
        List<ResolveInfo> infos = manager.queryIntentActivities(new Intent(ACTION_EDIT_SETTING), 0);
        String found = null;
        for (ResolveInfo info : infos) {
            String pkg = info.activityInfo.packageName;
            if (pkg.equals(packageHint)) {
                return pkg;
            }
            if (found == null) {
                found = pkg;
            }
        }
        return found;
    }
}

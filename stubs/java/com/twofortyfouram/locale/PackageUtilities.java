// Stand-in for com.twofortyfouram.locale.PackageUtilities, the Locale plug-in host's helper (not served
// by a registry reached here): finds an installed Locale-compatible host package.
package com.twofortyfouram.locale;

import android.content.pm.PackageManager;

public final class PackageUtilities {
    /** Hosts that run Locale plug-ins: Locale itself and Tasker. */
    static final String[] HOST_PACKAGES = {"com.twofortyfouram.locale", "net.dinglisch.android.taskerm"};

    /**
     * Returns an installed host package: the given one if it is an installed host, else the first
     * installed host, else null.
     */
    public static String getCompatiblePackage(PackageManager manager, String packageHint) {
        String found = null;
        for (String pkg : HOST_PACKAGES) {
            if (isInstalled(manager, pkg) && (found == null || pkg.equals(packageHint))) {
                found = pkg;
            }
        }
        return found;
    }

    static boolean isInstalled(PackageManager manager, String pkg) {
        try {
            manager.getPackageInfo(pkg, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

package com.privenex.hibernatos.permission;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.utils.RomPermissionUtil;
import com.privenex.taflib.helpers.LogHelper;

/**
 * The "draw over other apps" permission the hibernation overlays need. From API 23 it is the
 * system's per-app switch; before that only some ROMs (MIUI, Flyme) keep their own switch.
 */
public class OverlayPermission {
    public static boolean hasOverlayPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.canDrawOverlays(App.getContext());
        }
        if (RomPermissionUtil.isMIUI()) {
            try {
                return RomPermissionUtil.isMiuiFloatWindowEnablePreV7(App.getContext());
            } catch (Exception e) {
                LogHelper.logx(e);
            }
        }
        return true;
    }

    /**
     * Opens the screen where the user grants the permission to this app.
     */
    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivity(intent);
        } else if (RomPermissionUtil.needsOverlayPermissionDialog()) {
            RomPermissionUtil.showPermissionPage(activity, activity.getPackageName());
        }
    }
}

package com.privenex.hibernatos.permission;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;

import com.privenex.hibernatos.R;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Asks for runtime permissions from a framework fragment (explaining why first when the system
 * says so) and hands the result to the request's PermissionCallbacks.
 */
public class EasyPermissions {
    public static String TAG = EasyPermissions.class.getSimpleName();

    public static void requestPermissions(PermissionCallbacks callbacks, String rationale,
                                          final int requestCode, final String[] permissions) {
        final Fragment fragment = callbacks.getFragment();

        boolean showRationale = false;
        for (String permission : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                showRationale = true;
            }
        }

        if (showRationale) {
            new AlertDialog.Builder(fragment.getActivity())
                    .setMessage(rationale)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            fragment.requestPermissions(permissions, requestCode);
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            fragment.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Runs the callbacks' granted action when every permission of its request was granted;
     * otherwise (denied, or the request was cancelled) reports the denial.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults, PermissionCallbacks callbacks) {
        LogHelper.log(TAG, "onRequestPermissionsResult " + requestCode);
        if (requestCode != callbacks.getRequestCode()) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callbacks.onPermissionsGranted();
        } else {
            callbacks.onPermissionsDenied();
        }
    }
}

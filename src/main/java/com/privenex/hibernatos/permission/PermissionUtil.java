/*
 * Runtime-permission helpers plus two dialog fragments used around the permission flow.
 * hasPermissionsGranted checks a set of permissions, and storage is the packaged case.
 * requestStoragePermissions hands the request to EasyPermissions along with a storage explanation
 * string. PermissionRationaleDialog keeps the permissions, request code, message and finish flag
 * in its fragment arguments and, on OK, asks the system for those permissions through its
 * activity. ErrorDialog shows a message and finishes its activity on OK, and the static helpers
 * keep no state.
 */
package com.privenex.hibernatos.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.R;

public class PermissionUtil{


    /**
     * Returns true only when every permission is granted, stopping at the first denial. Below API
     * 23 it returns true without checking, since runtime grants start at M. An empty array also
     * yields true.
     */
    public static boolean hasPermissionsGranted(Context context, String[] permissions) {
        boolean hasPermissions = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                int res = ContextCompat.checkSelfPermission(context, permission);
                if(res != PackageManager.PERMISSION_GRANTED){
                    hasPermissions = false;
                    break;
                }
            }
        }
        return hasPermissions;
    }



    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Checks both storage permissions against the context from App.getContext().
     */
    public static boolean hasStoragePermissionsGranted() {
        return hasPermissionsGranted(App.getContext(), STORAGE_PERMISSIONS);
    }

    /**
     * Hands the request to EasyPermissions with the storage explanation string and request code
     * 55003. Code that matches the result must compare against that same literal.
     */
    public static void requestStoragePermissions(final Context context, PermissionCallbacks callbacks) {
        EasyPermissions.requestPermissions(callbacks
                , context.getResources().getString(R.string.permission_storage_request)
                , 55003
                , STORAGE_PERMISSIONS);
    }

    /**
     * Returns true as soon as the fragment reports that any one permission needs a rationale. An
     * empty array gives false.
     */
    public static boolean shouldShowRequestPermissionRationale(Fragment fragment, String[] permissions) {
        for (String permission : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    public static final String FRAGMENT_DIALOG = "dialog";


    /**
     * Explains why permissions are needed before requesting them. Create it through newInstance,
     * because onCreateDialog reads every value from the fragment arguments and would fail on a
     * null bundle.
     */
    public static class PermissionRationaleDialog extends DialogFragment {

        static String KEY_PERMISSIONS = "keyPermissions";
        static String KEY_REQUEST_CODE = "keyRequestCode";
        static String KEY_MSG = "keyMsg";
        static String KEY_FINISH = "keyFinish";
        /**
         * Stores all inputs in the arguments bundle rather than in fields, so they survive when
         * the system recreates the fragment, for instance after rotation.
         */
        public static PermissionRationaleDialog newInstance(String[] permissions, int requestCode, String msg, boolean finishOnNo) {
            Bundle args = new Bundle();
            args.putStringArray(KEY_PERMISSIONS, permissions);
            args.putInt(KEY_REQUEST_CODE, requestCode);
            args.putString(KEY_MSG, msg);
            args.putBoolean(KEY_FINISH, finishOnNo);

            PermissionRationaleDialog dialog = new PermissionRationaleDialog();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String[] permissions = getArguments().getStringArray(KEY_PERMISSIONS);
            final int requestCode = getArguments().getInt(KEY_REQUEST_CODE);
            return new AlertDialog.Builder(getActivity())
                    .setMessage(getArguments().getString(KEY_MSG))
                    .setPositiveButton(android.R.string.ok,
                            new PositiveClickListener(permissions, requestCode))
                    .setNegativeButton(android.R.string.cancel,
                            new NegativeClickListener(getArguments().getBoolean(KEY_FINISH)))
                    .create();
        }

        private class PositiveClickListener implements DialogInterface.OnClickListener {
            final String[] permissions;
            final int requestCode;
            PositiveClickListener(String[] permissions, int requestCode) {
                this.permissions = permissions;
                this.requestCode = requestCode;
            }
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Asked through the activity that showed the dialog, so the result reaches it.
                ActivityCompat.requestPermissions(getActivity(), permissions, requestCode);
            }
        }

        private class NegativeClickListener implements DialogInterface.OnClickListener {
            final boolean finish;
            NegativeClickListener(boolean finish) {
                this.finish = finish;
            }
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel leaves the activity open unless finishOnNo was set, in which case the
                // hosting activity finishes.
                if (finish){
                    getActivity().finish();
                }
            }
        }
    }






    /**
     * Shows one message with an OK button that finishes the activity. Create it through
     * newInstance so the message argument is present.
     */
    public static class ErrorDialog extends DialogFragment {

        public static String TAG = ErrorDialog.class.getSimpleName();
        private static final String ARG_MESSAGE = "message";

        public static ErrorDialog newInstance(String message) {
            ErrorDialog dialog = new ErrorDialog();
            Bundle args = new Bundle();
            args.putString(ARG_MESSAGE, message);
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The activity is captured when the dialog is created and handed to the listener, so
            // OK finishes that same activity.
            final Activity activity = getActivity();
            return new AlertDialog.Builder(activity)
                    .setMessage(getArguments().getString(ARG_MESSAGE))
                    .setPositiveButton(android.R.string.ok, new OkClickListener(activity))
                    .create();
        }

        private class OkClickListener implements DialogInterface.OnClickListener {
            final Activity activity;
            OkClickListener(Activity activity) {
                this.activity = activity;
            }
            @Override
            public void onClick(DialogInterface dialog, int which) {
                activity.finish();
            }
        }
    }


}

/*
 * Dialog fragment that stays open across configuration changes. onCreate marks the instance as
 * retained, and onDestroyView clears the dialog's dismiss message so that tearing down the view
 * does not close the dialog. isShowing is true only when a dialog exists and is on screen. The
 * other lifecycle overrides only log.
 */
package com.privenex.taflib.ui;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.privenex.taflib.helpers.LogHelper;

@TargetApi(11)
public class PersistingDialogFragment extends DialogFragment {

    public static String TAG = PersistingDialogFragment.class.getSimpleName();

    public PersistingDialogFragment(){
        super();
    }


    public boolean isShowing(){
        return (getDialog() != null  && getDialog().isShowing());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.log(TAG, "onCreate");
        // This must be set in onCreate so the fragment manager keeps this instance when the
        // activity is recreated; the check in onDestroyView depends on it being true.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // A retained dialog fragment would otherwise be dismissed when its view is torn down
        // during rotation; clearing the dismiss message keeps it open.
        if (dialog != null  && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }

        super.onDestroyView();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    public void onPause() {
        super.onPause(); LogHelper.log(TAG, "onPause");
    }

    public void onResume() {
        super.onResume();  LogHelper.log(TAG, "onResume");
    }

    public void onStop() {
        super.onStop();  LogHelper.log(TAG, "onStop");
    }
}

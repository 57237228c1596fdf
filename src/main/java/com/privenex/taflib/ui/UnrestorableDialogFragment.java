/*
 * Dialog fragment that closes itself at once when the system rebuilds it, so it never reappears
 * after a configuration change or process restore.
 */
package com.privenex.taflib.ui;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.privenex.taflib.helpers.LogHelper;

/** dialog fragment that get dismissed if it was restored
 * from a saved state
 */
@TargetApi(11)
public class UnrestorableDialogFragment extends DialogFragment {

    public static String TAG = UnrestorableDialogFragment.class.getSimpleName();

    public UnrestorableDialogFragment(){
        super();
    }


    public boolean isShowing(){
        return (getDialog() != null  && getDialog().isShowing());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogHelper.log(TAG, "onCreate");

        // A fresh instance gets a null bundle and stays open; a non-null bundle means the fragment
        // was recreated.
        if ( savedInstanceState != null) {
            dismiss();
        }
    }
}

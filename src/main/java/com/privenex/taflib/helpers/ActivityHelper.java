package com.privenex.taflib.helpers;

import android.app.Dialog;

public class ActivityHelper {

    /** Dismisses the dialog if it is showing, e.g. before its activity goes away. */
    public static void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}

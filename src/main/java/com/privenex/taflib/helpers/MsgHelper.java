package com.privenex.taflib.helpers;

import android.content.Context;
import android.widget.Toast;

/** Toasts that may be asked for from any thread: they are shown on the main thread. */
public class MsgHelper {

    public static void toastLong(Context context, String msg) {
        toast(context, msg, 1);
    }

    public static void toastSlow(Context context, int msgId) {
        toastSlow(context, context.getResources().getString(msgId));
    }

    /** For messages to read at leisure: the long toast is shown twice, about 7 s in all. */
    public static void toastSlow(Context context, String msg) {
        toast(context, msg, 2);
    }

    private static void toast(final Context context, final String msg, final int times) {
        AppHelper.postOnUi(context, new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < times; i++) {
                    Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}

/*
 * Triggers a 25-millisecond vibration through the system vibrator service, logging instead of
 * throwing if the lookup or the call fails.
 */
package com.privenex.hibernatos.utils;

import android.content.Context;
import android.os.Vibrator;

import com.privenex.taflib.helpers.LogHelper;

public class FeedbackUtil {


    public static void vibrate(Context context) {
        try {
            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // Duration is in milliseconds.
            v.vibrate(25);
        }catch(Exception e){
            LogHelper.logx(e);
        }
    }
}

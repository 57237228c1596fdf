package com.privenex.taflib.helpers;

import android.content.Context;
import android.media.AudioManager;

public class PhoneHelper {

    /** True during a phone or internet (VoIP) call; needs no permission. */
    public static boolean isCallActive(Context context) {
        int mode = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getMode();
        return mode == AudioManager.MODE_IN_CALL || mode == AudioManager.MODE_IN_COMMUNICATION;
    }
}

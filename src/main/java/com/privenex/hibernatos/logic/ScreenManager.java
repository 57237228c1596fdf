/*
 * Changes the system screen-off timeout so the screen turns off quickly, and later puts the
 * earlier timeout back. Each method probes the device's shortest accepted timeout by writing 1000
 * ms and reading the setting back. lockNow saves the prior value in SettingsHelper when it is
 * above that minimum and leaves the short timeout in place. restoreScreenTimeout writes the saved
 * value back and resets it to -1, the marker for nothing to restore. Settings are written only
 * with write-settings permission, and every exception is logged and swallowed.
 */
package com.privenex.hibernatos.logic;

import android.provider.Settings;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.permission.PermissionManager;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.taflib.helpers.LogHelper;

public class ScreenManager {

    /**
     * Created on first call to i(), under the class lock, so concurrent first calls share one
     * instance.
     */
    static ScreenManager sInstance;
    public static String TAG =ScreenManager.class.getSimpleName();

    public static ScreenManager i(){
        synchronized (ScreenManager.class) {
            if (sInstance == null) {
                sInstance = new ScreenManager();
            }
            return sInstance;
        }
    }

    /**
     * Runs the same probe as lockNow but then writes the original value back, so the system
     * setting ends unchanged and only the saved copy is updated.
     */
    private void saveScreenTimeout(){
        LogHelper.log(TAG, "saveScreenTimeout ");
        try {
            if (PermissionManager.canWriteSystemSettings()) {
                int currentVal = Settings.System.getInt(App.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
                Settings.System.putInt(App.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000);
                int minVal = Settings.System.getInt(App.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
                Settings.System.putInt(App.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, currentVal);
                // Example: the user had 60000 ms and 10000 is read back after writing 1000, so
                // 60000 is saved. If the user was already at the minimum, nothing is saved and the
                // earlier saved value is kept.
                if (currentVal > minVal){
                    LogHelper.log(TAG, "saveScreenTimeout "+currentVal );
                    SettingsHelper.i().setSavedScreenTimeout(currentVal);
                }
            }
        }
        catch (Exception e){
            LogHelper.logx(e);
        }
    }

    public void lockNow(){
        try {
            LogHelper.log(TAG, "lockNow " );
            if (PermissionManager.canWriteSystemSettings()) {

                // If the setting is missing, -1 is returned, which is never above the probed
                // value, so nothing is saved.
                int currentVal = Settings.System.getInt(App.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
                Settings.System.putInt(App.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000);
                // Unlike saveScreenTimeout, the original value is not written back; the short
                // timeout stays until restoreScreenTimeout runs.
                int minVal = Settings.System.getInt(App.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);

                if (currentVal > minVal){
                    LogHelper.log(TAG, "saveScreenTimeout "+currentVal );


                    SettingsHelper.i().setSavedScreenTimeout(currentVal);
                }

            }

        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }

    public void restoreScreenTimeout(){
        LogHelper.log(TAG, "restoreScreenTimeout ");
        try {
            if (!PermissionManager.canWriteSystemSettings()){
                // The saved value cannot be written back without permission, so it is cleared; a
                // later call that has permission then restores nothing.
                SettingsHelper.i().setSavedScreenTimeout(-1);
             }
            else {
                if (SettingsHelper.i().getSavedScreenTimeout() != -1) {
                    int currentVal = Settings.System.getInt(App.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);
                    // The probe is repeated here to learn the minimum before deciding which value
                    // to write.
                    Settings.System.putInt(App.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 1000);
                    int minVal = Settings.System.getInt(App.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, -1);

                    int saved = SettingsHelper.i().getSavedScreenTimeout();
                    LogHelper.log(TAG, "currentVal " + currentVal);
                    LogHelper.log(TAG, "saved " + saved);
                    LogHelper.log(TAG, "minVal " + minVal);
                    // Example: saved 60000 and minimum 1000 gives 60000 written back. If the saved
                    // value is not above the minimum, the value found at the start of this call is
                    // put back, undoing the probe write.
                    if (saved > minVal) {
                        LogHelper.log(TAG, "restoreScreenTimeout " + saved);

                        Settings.System.putInt(App.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, saved);
                    } else {
                        Settings.System.putInt(App.getContext().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, currentVal);
                    }
                    // Cleared in both branches, so a second restore call changes nothing.
                    SettingsHelper.i().setSavedScreenTimeout(-1);

                }
            }

        } catch (Exception e) {
            LogHelper.logx(e);
        }
    }
}

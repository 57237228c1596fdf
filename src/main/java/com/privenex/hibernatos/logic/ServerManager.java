/*
 * Static front end for the Server service. Each action method builds an Intent addressed to Server
 * with one action constant and starts it. hibernate(String) also adds the package in ARG_APP. Gate
 * methods check the needed features: accessibility service plus overlay permission to start, and
 * write-settings permission for sleep and automatic actions. isActivated and isAutoActionActivated
 * also correct stored flags. When the conditions are gone, they switch the flag off before
 * returning it; isActivated also sends a deactivate request first.
 */
package com.privenex.hibernatos.logic;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.permission.OverlayPermission;
import com.privenex.hibernatos.permission.PermissionManager;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.hibernatos.utils.FeatureUtil;
import com.privenex.taflib.helpers.LogHelper;

public class ServerManager {

    private static String TAG= ServerManager.class.getSimpleName();

    public static boolean isActivated(){
        // Example: overlay permission was revoked while the server flag is true. A deactivate
        // request is sent, the flag is cleared, and false is returned.
        if (!ServerManager.hasStartConditions() && SettingsHelper.i().getServerActivated() ){
            deactivate();
            App.settings().setServerActivated(false);
        }
        return SettingsHelper.i().getServerActivated();
    }

    public static boolean isAutoActionActivated(){
        if (!ServerManager.hasAutoActionConditions() && SettingsHelper.i().getAutomaticAction() ){
            SettingsHelper.i().setAutomaticAction( false);
        }
        return SettingsHelper.i().getAutomaticAction();
    }


    /**
     * From API 26 a service started while the app may be in the background must use
     * startForegroundService, and that service is then expected to call startForeground promptly.
     */
    public static void startService(Context ctx, Intent intent){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ctx.startForegroundService(intent);
        else
            ctx.startService(intent);
    }


    /**
     * A request is sent only when start conditions hold and either the notification setting is on,
     * or automatic action is on and write-settings permission is granted; otherwise nothing
     * happens.
     */
    public static void requestActivation(){

        if (hasStartConditions()) {

            if (SettingsHelper.i().getShowNotification())
                activate();
            else if (SettingsHelper.i().getAutomaticAction() &&
                    hasAutoActionConditions()) {
                activate();
            }
        }
    }
    /**
     * No deactivate request is sent while either the notification setting or automatic action is
     * enabled.
     */
    public static void requestDeactivation(){

        if (!SettingsHelper.i().getShowNotification() && !SettingsHelper.i().getAutomaticAction()){
            deactivate();
        }
    }

    public static void activate(){
        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_ACTIVATE);
        startService(App.getContext(), intent);
    }

    public static void deactivate(){
        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_DEACTIVATE);
        startService(App.getContext(), intent);
    }

    public static void hibernate(String app){
        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_HIBERNATE);
        intent.putExtra(Server.ARG_APP, app);
        startService(App.getContext(), intent);
    }

    /**
     * Unlike hibernate(String), no ARG_APP extra is attached.
     */
    public static void hibernate(){
        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_HIBERNATE);
        startService(App.getContext(), intent);
    }

    public static void hibernateThenSleep(){
        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_HIBERNATE_THEN_SLEEP);
        startService(App.getContext(), intent);
    }

    public static void stopThenSleep(){
        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_STOP_THEN_SLEEP);
        startService(App.getContext(), intent);
    }

    /**
     * The recover request is sent only when start conditions hold.
     */
    public static void recover(){
        if (hasStartConditions()){
            Intent intent = new Intent(App.getContext(), Server.class);
            intent.setAction(Server.ACTION_RECOVER);
            startService(App.getContext(), intent);
        }
    }

    public static void requestRelease(){
        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_REQUEST_RELEASE);
        startService(App.getContext(), intent);
    }

    public static void reloadDB(){
        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_RELOAD_DB);
        startService(App.getContext(), intent);
    }

    public static void sendLog(){

        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_SEND_LOG);
        startService(App.getContext(), intent);
    }

    public static void cancelActions(){
        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_CANCEL_ACTIONS);
        startService(App.getContext(), intent);
    }

    public static void stopActions(){
        Intent intent = new Intent(App.getContext(), Server.class);
        intent.setAction(Server.ACTION_STOP_ACTIONS);
        startService(App.getContext(), intent);
    }

    public static boolean hasStartConditions(){
        boolean allow = true;
        // Both checks must pass. The logging below calls each check again, so the logged values
        // come from a second query.
        if (! (FeatureUtil.isAccessibilityServiceEnabled() &&
                OverlayPermission.hasOverlayPermissionGranted()
              ))
            allow = false;

        if (!allow){
            LogHelper.log(TAG, "isAccessibilityServiceEnabled "+FeatureUtil.isAccessibilityServiceEnabled());
            LogHelper.log(TAG, "hasOverlayPermissionGranted  "+ OverlayPermission.hasOverlayPermissionGranted());
        }
        return allow;
    }
    /**
     * hasSleepConditions and hasAutoActionConditions test the same permission; this one also logs
     * when it is missing.
     */
    public static boolean hasSleepConditions(){
        boolean allow =PermissionManager.canWriteSystemSettings();
        if (!allow){
            LogHelper.log(TAG, "canWriteSystemSettings  "+ PermissionManager.canWriteSystemSettings());
        }

        return allow;
    }

    public static boolean hasAutoActionConditions(){
        return PermissionManager.canWriteSystemSettings();
    }

}

/*
 * Builds the app's permission and settings prompts and opens the system settings screens they
 * point to. Most public factories pass a message resource, the shared open-settings label and a
 * Runnable to one of the createRequestPermissionDialog overloads. Those overloads build an
 * AlertDialog themed from the activity's customDialog attribute, titled with the app name and
 * showing the launcher icon, and run the Runnable when the positive button is pressed. The
 * Runnables start settings activities through App.getLocalizedContext() with
 * FLAG_ACTIVITY_NEW_TASK and, for most targets, fall back to the general settings screen if the
 * start throws. The check methods read system state directly or through Util and keep no state.
 */
package com.privenex.hibernatos.permission;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.utils.Util;
import com.privenex.taflib.helpers.AccessibilityHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ThemeHelper;

public class PermissionManager
{
    public static String TAG = PermissionManager.class.getSimpleName();

    /**
     * Settings.System.canWrite exists only from API 23 (M). On older releases this method reports
     * true without checking anything.
     */
    public static boolean canWriteSystemSettings()
    {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
            return  Settings.System.canWrite(App.getLocalizedContext());

        return true;
    }

    /**
     * Opens the per-app modify-system-settings screen for this package, which is picked out by the
     * package: URI. If that start throws, for example when no activity handles the action, the
     * exception is logged and the general settings screen opens instead. That second start is not
     * inside a try, so a failure there reaches the caller.
     */
    public static void showWriteSettingsPermissionSetting(){
        try {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS );
            intent.setData(  Uri.parse("package:" + App.getLocalizedContext().getPackageName() ));
            // NEW_TASK lets the start succeed even when the context is not an Activity. Every
            // settings intent in this class sets it for the same reason.
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getLocalizedContext().startActivity(intent);
        } catch (Exception e) {
            LogHelper.logx(e);
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
            App.getLocalizedContext().startActivity(intent);
        }
    }

    /**
     * The button hands the activity to OverlayPermission.requestOverlayPermission. Like every
     * factory that uses the int-message Activity overload, the dialog gets no cancel button.
     */
    public static AppCompatDialog createRequestOverlayPermissionDialog(final Activity activity){
        return createRequestPermissionDialog(activity, R.string.perm_msg_enableOverlayPermission
                ,R.string.perm_action_openSettings
                ,new Runnable() {
            @Override
            public void run() {
                OverlayPermission.requestOverlayPermission(activity);
            }
        });
    }

    /**
     * The button goes through showWriteSettingsPermissionSetting, so it gets the same fallback to
     * the general settings screen.
     */
    public static AppCompatDialog createRequestWriteSettingsPermissionDialog(final Activity activity){
        return createRequestPermissionDialog(activity, R.string.perm_msg_writeSettings
                ,R.string.perm_action_openSettings
                ,new Runnable() {
            @Override
            public void run() {
                showWriteSettingsPermissionSetting();
            }
        });
    }

    /**
     * Takes the same action as createRequestAccessibilityPermissionDialog, but shows the
     * accessibility service error message instead of the enable request.
     */
    static public AppCompatDialog createAccessibilityErrorDialog(final Activity activity){
        return createRequestPermissionDialog(activity, R.string.msg_error_accessibilityServiceError
                ,R.string.perm_action_openSettings
                ,new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            AccessibilityHelper.openAccessibilitySettingsForEnable(App.getLocalizedContext());
                        }
                        catch (Exception e) {
                            LogHelper.logx(e);
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getLocalizedContext().startActivity(intent);
                        }
                    }
                }
        );
    }

    /**
     * Opens the security settings screen through ACTION_SECURITY_SETTINGS. If that start throws,
     * the general settings screen opens instead.
     */
    static public AppCompatDialog createRequestPowerButtonInstantlyLocks(final Activity activity){
        return createRequestPermissionDialog(activity
                , R.string.perm_msg_powerButtonInstantlyLocks
                ,R.string.perm_action_openSettings
                ,new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
                            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getLocalizedContext().startActivity(intent);
                        }
                        catch (Exception e) {
                            LogHelper.logx(e);
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getLocalizedContext().startActivity(intent);
                        }
                    }
                }
        );
    }

    /**
     * Opens the general settings screen. That screen is already the fallback target used
     * elsewhere, so a failed start is only logged and nothing opens.
     */
    static public AppCompatDialog createRequestLockAfterScreenOffTimeout(final Activity activity){
        return createRequestPermissionDialog(activity
                , R.string.perm_msg_lockAfterScreenOffTimeout
                ,R.string.perm_action_openSettings
                ,new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS );
                            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getLocalizedContext().startActivity(intent);
                        }
                        catch (Exception e) {
                            LogHelper.logx(e);
                        }
                    }
                }
        );
    }

    /**
     * Combines the power-button and lock-timeout requests into one dialog whose message lists each
     * requested item as a "* " bullet. With both flags set the text is "* <power-button text>\n\n*
     * <timeout text>". With only the first flag it keeps the trailing blank lines, and with
     * neither flag it is empty. Unlike the other named factories, it uses the String overload, so
     * the dialog gets a cancel button and runs dismissCB on every dismissal.
     */
    static public AppCompatDialog createRequestLockChanges(final Activity activity, boolean requestPowerButtonInstantlyLocksChange, boolean requestLockAfterScreenOffTimeout, final Runnable dismissCB){
        String msg = "";
        if(requestPowerButtonInstantlyLocksChange)
            msg = "* " + ResHelper.getResString(App.getLocalizedContext(), R.string.perm_msg_powerButtonInstantlyLocks)+ "\n\n";

        if(requestLockAfterScreenOffTimeout){
            // Appended after the power-button item, so that item always comes first when both are
            // requested.
            msg += "* " + ResHelper.getResString(App.getLocalizedContext(), R.string.perm_msg_lockAfterScreenOffTimeout);
        }

        return createRequestPermissionDialog(activity
                , msg
                ,R.string.perm_action_openSettings
                ,new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            Intent intent = new Intent(Settings.ACTION_SETTINGS );
                            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getLocalizedContext().startActivity(intent);
                        }
                        catch (Exception e) {
                            LogHelper.logx(e);
                        }
                    }
                }, dismissCB
        );
    }
    /**
     * Simply negates Util.isPowerButtonInstantlyLocksOn.
     */
    static public boolean isPowerButtonInstantlyLocksDeactivated(){
        return !Util.isPowerButtonInstantlyLocksOn();
    }

    /**
     * Reads the lock delay from Util and logs it before comparing. Example: 5000 gives false and
     * 15000 gives true, since the bound is inclusive.
     */
    static public boolean isLockAfterScreenOffTimeoutEnough(){
        long timeout = Util.getLockAfterScreenOffTimeout();
        LogHelper.log(TAG, "getLockAfterScreenOffTimeout " + timeout);
        // At least 15 seconds
        return timeout >= 15000L;
    }


    /**
     * Opens the accessibility settings through AccessibilityHelper. If that throws, the general
     * settings screen opens instead.
     */
    static public AppCompatDialog createRequestAccessibilityPermissionDialog(final Activity activity){
        return createRequestPermissionDialog(activity, R.string.perm_msg_enableAccessibility
                ,R.string.perm_action_openSettings
                ,new Runnable() {
                    @Override
                    public void run() {
                        try
                        {
                            AccessibilityHelper.openAccessibilitySettingsForEnable(App.getLocalizedContext());
                        }
                        catch (Exception e) {
                            LogHelper.logx(e);
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            intent.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
                            App.getLocalizedContext().startActivity(intent);
                        }
                    }
                }
        );
    }

    /**
     * Fragment variant of the int-message builder. The theme and the dialog context come from
     * fragment.getActivity(), so the fragment must be attached when this runs. Unlike the Activity
     * variant, this dialog has a cancel button. The message is resolved through
     * App.getLocalizedContext() rather than the activity, so the text follows that context's
     * locale.
     */
    static public AppCompatDialog createRequestPermissionDialog(final Fragment fragment, int msgResId, int actionResId, final Runnable callback    ){
        FragmentActivity activity = fragment.getActivity();

        String title =  ResHelper.getResString(App.getLocalizedContext(), R.string.app_name);
        String message = App.getLocalizedContext().getString(msgResId);
        // Looks up the customDialog attribute against the activity through ThemeHelper and uses
        // the result as the dialog theme.
        int themeId = ThemeHelper.getResourceId(activity, R.attr.customDialog);

        AlertDialog.Builder builder =  new AlertDialog.Builder(activity, themeId);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(actionResId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                callback.run();
            }
        });
        // A null listener still lets the button close the dialog, with no extra action.
        builder.setNegativeButton(android.R.string.cancel, null);
        return builder.create();
    }

    /**
     * Activity variant used by most named factories above. It sets only a positive button, so the
     * user leaves the dialog through that button or by cancelling it, for example with back, since
     * AlertDialogs are cancelable by default.
     */
    static public AppCompatDialog createRequestPermissionDialog(final Activity activity, int msgResId, int actionResId, final Runnable callback    ){
        String title =  ResHelper.getResString(App.getLocalizedContext(), R.string.app_name);
        String message = App.getLocalizedContext().getString(msgResId);
        int themeId = ThemeHelper.getResourceId(activity, R.attr.customDialog);

        AlertDialog.Builder builder =  new AlertDialog.Builder(activity, themeId);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(actionResId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                callback.run();
            }
        });

        return builder.create();
    }


    /**
     * Convenience form with no dismiss callback. Passing null makes the dismiss listener do
     * nothing.
     */
    static public AppCompatDialog createRequestPermissionDialog(final Activity activity, String msg, int actionResId, final Runnable callback    ){
        return createRequestPermissionDialog(activity, msg, actionResId, callback , null);
    }


    /**
     * String-message builder with both a cancel button and a dismiss listener. The listener fires
     * on every dismissal, including the cancel button, a back press and the positive button, so
     * dismissCB runs on each path and not only on cancel.
     */
    static public AppCompatDialog createRequestPermissionDialog(final Activity activity, String message, int actionResId, final Runnable callback , final Runnable dismissCB ){
        String title =  ResHelper.getResString(App.getLocalizedContext(), R.string.app_name);
        int themeId = ThemeHelper.getResourceId(activity, R.attr.customDialog);

        AlertDialog.Builder builder =  new AlertDialog.Builder(activity, themeId);
        builder.setIcon(R.mipmap.ic_launcher);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setPositiveButton(actionResId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                // The button then dismisses the dialog, so dismissCB runs once, after callback,
                // from the dismiss listener.
                callback.run();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                // dismissCB is optional; null skips it.
                if(dismissCB != null) dismissCB.run();

            }
        });
        return builder.create();
    }

}

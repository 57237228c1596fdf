/*
 * Settings screen backed by the named SharedPreferences file that SettingsHelper also uses.
 * onCreate loads the XML preferences, builds the permission dialogs and the theme labels, and sets
 * up a storage-permission callback. The change listener is active only between onResume and
 * onPause. While active, turning on automatic action goes through a chain of permission checks
 * that can roll the checkbox back. Other keys are copied into SettingsHelper, and a language or
 * theme change restarts the activity. Backup and restore first need storage permission; once it is
 * granted, a stored tag tells the callback which of the two to run again.
 */
package com.privenex.hibernatos.prefs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialog;

import com.privenex.hibernatos.R;
import com.privenex.hibernatos.backup.BackupUtil;
import com.privenex.hibernatos.events.RestartAppEvent;
import com.privenex.hibernatos.logic.ServerManager;
import com.privenex.hibernatos.permission.EasyPermissions;
import com.privenex.hibernatos.permission.OverlayPermission;
import com.privenex.hibernatos.permission.PermissionCallbacks;
import com.privenex.hibernatos.permission.PermissionManager;
import com.privenex.hibernatos.permission.PermissionUtil;
import com.privenex.hibernatos.utils.FeatureUtil;
import com.privenex.hibernatos.utils.Util;
import com.privenex.taflib.helpers.ActivityHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.MsgHelper;
import com.privenex.taflib.helpers.ThemeHelper;
import com.privenex.taflib.helpers.ViewHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingsFragment extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener
{
    public static String TAG = SettingsFragment.class.getSimpleName();

    private SharedPreferences mSharedPrefs;

    /**
     * These tags are stored on mStoragePermissionCallbacks so that, after a permission request,
     * its runnable knows whether to rerun backup or restore.
     */
    String TAG_BACKUP = "backup";
    String TAG_RESTORE = "restore";

    protected AppCompatDialog mRequestPowerButtonInstantlyLocks;
    protected AppCompatDialog mRequestLockAfterScreenOffTimeout;

    protected AppCompatDialog mRequestAccessibilityPermissionDialog;
    AppCompatDialog mRequestOverlayPermissionDialog;
    protected AppCompatDialog mRequestWriteSettingsPermissionDialog;
    protected AppCompatDialog mRequestLockChanges;

    /**
     * Keys whose summary onPrefChanged refreshes through SettingsHelper.updatePreferenceSummary.
     * onCreate fills it with language and theme.
     */
    private ArrayList<String> mAutoSummaryPrefs;

    /**
     * Stops the lock-changes dialog from being shown again by this fragment instance. It is
     * cleared in onCreate and when automatic action is turned off.
     */
    boolean mLockChangesRequested;


    private Context mContext;
    PermissionCallbacks mStoragePermissionCallbacks;
    /**
     * Kept so the notification preference can be added back after removal, because findPreference
     * returns null for a removed preference.
     */
    Preference mNotificationPref;

    private void backup() {
        // The tag is set before the check so that, if a permission request starts, the callback
        // reruns backup and not restore.
        mStoragePermissionCallbacks.setTag(TAG_BACKUP);
        if (!checkStoragePermissions())
            return;
        BackupUtil.backup(mContext, getFragmentManager());
    }

    /**
     * Checks the requirements in a fixed order: accessibility service, then overlay, then writing
     * system settings. The first one missing shows its dialog, and the method returns false. Only
     * when all three are present does it run the lock check and write true into the prefs, the
     * checkbox and SettingsHelper.
     */
    private boolean checkAutoActionConstraints(){

        if(!FeatureUtil.isAccessibilityServiceEnabled()){
            mRequestAccessibilityPermissionDialog.show();
        }
        else {
            LogHelper.log(TAG, "hasOverlayPermissionGranted()" + OverlayPermission.hasOverlayPermissionGranted());
            if(!OverlayPermission.hasOverlayPermissionGranted() ){
                mRequestOverlayPermissionDialog.show();
            }
            else if(!PermissionManager.canWriteSystemSettings()){
                mRequestWriteSettingsPermissionDialog.show();
            }
            else
            {
                // Its result is not checked, and it returns true on every path. The lock prompt
                // can appear, but it never stops automatic action from being enabled.
                checkAutoActionConstraintsPostDeviceAdmin();

                // all good set automatic action is enabled
                mSharedPrefs.edit().putBoolean(SettingsHelper.KEY_PREF_AUTOMATIC_ACTION, true).commit();
                ((CheckBoxPreference)(getPreferenceScreen().findPreference(SettingsHelper.KEY_PREF_AUTOMATIC_ACTION))).setChecked(true);
                SettingsHelper.i().setAutomaticAction(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the lock-changes dialog only when the lock screen is on and this instance has not
     * shown it yet. At least one more condition must also hold: the power button locks instantly,
     * the screen-off lock timeout is too short, or lock settings were never requested.
     */
    private boolean checkAutoActionConstraintsPostDeviceAdmin(){
        boolean ok = false;

        boolean lockscreenEnabled = Util.isLockScreenEnabled(mContext);
        LogHelper.log(TAG,"lockScreenEnabled "+lockscreenEnabled);

        if(
                lockscreenEnabled &&
                        !mLockChangesRequested &&
                 (!PermissionManager.isPowerButtonInstantlyLocksDeactivated() ||
                            !PermissionManager.isLockAfterScreenOffTimeoutEnough() ||
                            !SettingsHelper.i().getLockSettingsRequested()) )
        {
            // The first flag asks about the power button, or about everything when lock settings
            // were never requested. The second flag asks about the timeout. The runnable records
            // the request so that condition stops firing later. Each call replaces the field, so
            // onDestroy dismisses only the latest dialog.
            mRequestLockChanges = PermissionManager.createRequestLockChanges(getActivity(),
                    (!PermissionManager.isPowerButtonInstantlyLocksDeactivated() || !SettingsHelper.i().getLockSettingsRequested()),
                    (!PermissionManager.isLockAfterScreenOffTimeoutEnough()),
                    new Runnable() {
                        @Override
                        public void run() {
                            SettingsHelper.i().setLockSettingsRequested(true);
                        }
                    });
            mRequestLockChanges.show();
            mLockChangesRequested = true;
        }
        ok = true;

        return ok;
    }

    private void restore() {
        // Uses the same tag pattern as backup. With no backup available it shows a toast and
        // stops; otherwise it asks for confirmation first.
        mStoragePermissionCallbacks.setTag(TAG_RESTORE);
        if (!checkStoragePermissions())
            return;

        if (!BackupUtil.checkBackupAvailable(mContext)) {
            MsgHelper.toastSlow(mContext, R.string.msg_error_backupDataNotFound);
            return;
        }
        // Resolves the theme's customDialog attribute to a style resource, so the confirmation
        // dialog matches the current theme.
        int resId = ThemeHelper.getResourceId(getActivity(), R.attr.customDialog)   ;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), resId);
        builder.setTitle(mContext.getString(R.string.uiSettings_restore_title));
        builder.setMessage(mContext.getString(R.string.msg_info_confirmRestore));
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // After restoring, a sticky RestartAppEvent is posted and the activity is
                // recreated so the restored settings take effect. Because the event is sticky, it
                // is still available to subscribers that register after recreation.
                BackupUtil.restore(mContext, getFragmentManager(), new Runnable() {
                    public void run() {
                        EventBus.getDefault().postSticky(new RestartAppEvent());
                        getActivity().recreate();
                    }
                });

            }
        });

        // With a null listener, "No" only closes the dialog.
        builder.setNegativeButton(R.string.no, null);
        builder.show();

    }



    /**
     * Returns true when storage permission is already held. Otherwise it starts a request with the
     * shared callbacks and returns false, so the caller stops and leaves the rerun to the
     * callback's runnable.
     */
    boolean checkStoragePermissions(){
        boolean result = true;
        if(!PermissionUtil.hasStoragePermissionsGranted() ){
            PermissionUtil.requestStoragePermissions(mContext, mStoragePermissionCallbacks);
            result = false;

        }

        return result;
    }
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.uiSettings_windowTitle));
        ViewHelper.fixViewGroupRtl(mContext, getView());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = getActivity();

        mLockChangesRequested = false;

        mSharedPrefs = mContext.getSharedPreferences(SettingsHelper.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // exportPrefs receives the preferences file before the XML preferences are inflated and
        // bound to that same file.
        SettingsHelper.i().exportPrefs(mSharedPrefs);

        // Points the PreferenceManager at the same file as mSharedPrefs, so the XML preferences
        // read and write the file whose changes this fragment listens to.
        getPreferenceManager().setSharedPreferencesName(SettingsHelper.SHARED_PREFERENCES_NAME);
        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.settings);



        // The dialogs are built once here so that onDestroy can dismiss them.
        mRequestPowerButtonInstantlyLocks = PermissionManager.createRequestPowerButtonInstantlyLocks(getActivity());
        mRequestLockAfterScreenOffTimeout = PermissionManager.createRequestLockAfterScreenOffTimeout(getActivity());
        mRequestWriteSettingsPermissionDialog = PermissionManager.createRequestWriteSettingsPermissionDialog(getActivity());
        mRequestOverlayPermissionDialog = PermissionManager.createRequestOverlayPermissionDialog(getActivity());
        mRequestAccessibilityPermissionDialog = PermissionManager.createRequestAccessibilityPermissionDialog(getActivity());

        // Labels are paired with prefThemeValues by index. For example, index 0 becomes "dark 1"
        // and index 3 becomes "light 2", so the values array must follow that order and have four
        // entries.
        ListPreference preference = (ListPreference)findPreference(SettingsHelper.KEY_PREF_THEME);
        List<String> labels = new  ArrayList<>();
        List<String> values = Arrays.asList(mContext.getResources().getStringArray(R.array.prefThemeValues));

        labels.add(mContext.getString(R.string.uiSettings_general_theme_dark) + " 1");
        labels.add(mContext.getString(R.string.uiSettings_general_theme_dark) + " 2");
        labels.add(mContext.getString(R.string.uiSettings_general_theme_light) + " 1");
        labels.add(mContext.getString(R.string.uiSettings_general_theme_light) + " 2");

        // toArray with a one-element array returns a new array of the full list size when the list
        // holds more than one element.
        preference.setEntries(labels.toArray(new String[1]));
        preference.setEntryValues(values.toArray(new String[1]));

        Preference pref;
        pref = findPreference(SettingsHelper.KEY_PREF_BACKUP);
        pref.setOnPreferenceClickListener(this);

        pref = findPreference(SettingsHelper.KEY_PREF_RESTORE);
        pref.setOnPreferenceClickListener(this);

        String msg = mContext.getResources().getString(R.string.permission_storage_request);
        // Request code 55003 identifies this storage request. When permission is granted, the
        // runnable reads the tag that backup or restore set.
        mStoragePermissionCallbacks  = new PermissionCallbacks(this,PermissionUtil.STORAGE_PERMISSIONS, 55003, msg, new Runnable() {
            @Override
            public void run() {
                if(mStoragePermissionCallbacks.getTag().equals(TAG_BACKUP)){
                    backup();
                }
                else if(mStoragePermissionCallbacks.getTag().equals(TAG_RESTORE)){
                    restore();
                }
            }
        });

        mAutoSummaryPrefs = new ArrayList<>();

        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_LANGUAGE);
        mAutoSummaryPrefs.add(SettingsHelper.KEY_PREF_THEME);


        // Fills the summaries once at startup, before the user changes anything.
        for(String prefKey : mAutoSummaryPrefs){

            onPrefChanged(prefKey);
        }

        onPrefChanged(SettingsHelper.KEY_PREF_SHOW_NOTIFICATION);
        onPrefChanged(SettingsHelper.KEY_PREF_AUTOMATIC_ACTION);
        onPrefChanged(SettingsHelper.KEY_PREF_ADD_NEW_APPS_TO_CUSTOM_LIST);
        onPrefChanged(SettingsHelper.KEY_PREF_AUTO_HIBERNATION_THROTTLE);

        // The notification preference is hidden while automatic action is on. It stays in the
        // field so it can be added back later.
        mNotificationPref = findPreference(SettingsHelper.KEY_PREF_SHOW_NOTIFICATION);
        if( SettingsHelper.i().getAutomaticAction() && mNotificationPref != null ){
            getPreferenceScreen().removePreference(mNotificationPref);
        }


    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG, "onDestroy");


        ActivityHelper.dismissDialog(mRequestPowerButtonInstantlyLocks);
        ActivityHelper.dismissDialog(mRequestLockAfterScreenOffTimeout);
        ActivityHelper.dismissDialog(mRequestAccessibilityPermissionDialog);
        // mRequestLockChanges exists only after the lock dialog has been shown, hence the null
        // check. The other dialogs are always created in onCreate.
        if(mRequestLockChanges != null ) ActivityHelper.dismissDialog(mRequestLockChanges);
        ActivityHelper.dismissDialog(mRequestWriteSettingsPermissionDialog);
        ActivityHelper.dismissDialog(mRequestOverlayPermissionDialog);



    }


    @Override
    public void onPause() {
        LogHelper.log(TAG, "onPause");
        super.onPause();
        // Unregistering here means changes made while the fragment is paused do not reach
        // onSharedPreferenceChanged.
        mSharedPrefs.unregisterOnSharedPreferenceChangeListener(this);

    }

    /**
     * Keys in mAutoSummaryPrefs get their summary from SettingsHelper. The throttle key's summary
     * is the selected entry label, a newline, then the notice. For example, with no entry selected
     * the summary is an empty line followed by the notice.
     */
    public void onPrefChanged(String key){
        LogHelper.log("onPrefChanged : "+key);

        Preference pref = findPreference(key);

        if(mAutoSummaryPrefs.contains(key)){
            SettingsHelper.i().updatePreferenceSummary(mContext, pref, key);
        }
        else if(key.equals(SettingsHelper.KEY_PREF_AUTO_HIBERNATION_THROTTLE)){
            String msg = mContext.getResources().getString(R.string.uiSettings_autoHibernation_throttle_notice);
            String summary ="";
            if(pref!=null && ((ListPreference)pref).getEntry()!=null)
                summary = ((ListPreference)pref).getEntry().toString();

            pref.setSummary(summary + "\n" + msg);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mSharedPrefs.registerOnSharedPreferenceChangeListener(this);

    }
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
        LogHelper.log("onSharedPreferenceChanged : "+key);

        // Comparing the new value with SettingsHelper ignores writes that only repeat the current
        // state. For example, the rollback to false below fires this listener again, but
        // SettingsHelper is still false, so it returns at once.
        if(key.equals(SettingsHelper.KEY_PREF_AUTOMATIC_ACTION)){

            boolean checked = sharedPrefs.getBoolean(SettingsHelper.KEY_PREF_AUTOMATIC_ACTION, false);
            if(checked == SettingsHelper.i().getAutomaticAction()) return;


            if(checked){
                // A missing requirement has already shown its dialog. The pref and the checkbox
                // are reset so the box does not stay checked without the permissions.
                if(!checkAutoActionConstraints()) {
                    sharedPrefs.edit().putBoolean(SettingsHelper.KEY_PREF_AUTOMATIC_ACTION, false).commit();
                    ((CheckBoxPreference) (getPreferenceScreen().findPreference(SettingsHelper.KEY_PREF_AUTOMATIC_ACTION))).setChecked(false);
                    return;
                }
                SettingsHelper.i().setAutomaticAction(true);
                ServerManager.requestActivation();
            }
            else {

                // Deactivates only if automatic action was on. It also clears
                // mLockChangesRequested, so the next enable can prompt about the lock settings
                // again.
                if(SettingsHelper.i().getAutomaticAction()){
                    SettingsHelper.i().setAutomaticAction(false);
                    ServerManager.requestDeactivation();
                    mLockChangesRequested = false;
                }
            }

            // The findPreference checks stop the notification preference from being removed twice
            // or added twice.
            if(checked && getPreferenceScreen().findPreference(SettingsHelper.KEY_PREF_SHOW_NOTIFICATION) != null  ){
               if( mNotificationPref != null ) getPreferenceScreen().removePreference(mNotificationPref);
            }
            else if(!checked && getPreferenceScreen().findPreference(SettingsHelper.KEY_PREF_SHOW_NOTIFICATION) == null  ) {
                if(mNotificationPref != null )getPreferenceScreen().addPreference(mNotificationPref);
            }

        }
        else {
            // The value is copied into SettingsHelper first, so getShowNotification below reads
            // the new value.
            SettingsHelper.i().importPref(key, sharedPrefs);

            // Language and theme apply only after a restart, so a sticky RestartAppEvent is posted
            // before the activity is recreated.
            if(key.equals(SettingsHelper.KEY_PREF_LANGUAGE)){
                EventBus.getDefault().postSticky(new RestartAppEvent());
                getActivity().recreate();
            }
            else if(key.equals(SettingsHelper.KEY_PREF_THEME)){

                EventBus.getDefault().postSticky(new RestartAppEvent());
                getActivity().recreate();
            }
            else if(key.equals(SettingsHelper.KEY_PREF_SHOW_NOTIFICATION)){
                if(SettingsHelper.i().getShowNotification()){

                    ServerManager.requestActivation();
                }
                else {

                    ServerManager.requestDeactivation();
                }
            }

        }

        // Refreshes the summary after every handled change, including a rolled-back
        // automatic-action toggle.
        onPrefChanged(key);

        return;
    }


    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        LogHelper.log(TAG, "onStop");
        super.onStop();

    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {




        return false;

    }
    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        if(key.equals(SettingsHelper.KEY_PREF_BACKUP)){
            backup();
        }
        else if(key.equals(SettingsHelper.KEY_PREF_RESTORE)){
            restore();
        }

        // Returning false reports the click as not consumed.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Every permission result is passed to EasyPermissions together with the storage
        // callbacks, the only permission callbacks this fragment creates.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, mStoragePermissionCallbacks);
    }
}

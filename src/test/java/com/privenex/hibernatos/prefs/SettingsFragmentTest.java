/*
 * Drives the settings screen hosted in FragmentWrapperActivity under Robolectric by changing
 * preferences the way the UI would. Each test then checks the stored settings, the Server service
 * intents, and the dialogs, toasts and activity starts that follow. setUp gives every test a fresh
 * app and an already set-up screen. The helpers settings, pref, nextServerAction, click and
 * waitFor all read from that one screen and from the application shadow. Several tests check
 * permission gating, backup and restore through external storage, and that theme and language
 * changes recreate the screens.
 */
package com.privenex.hibernatos.prefs;

import static com.privenex.hibernatos.testing.AppTestUtil.freshApp;
import static com.privenex.hibernatos.testing.AppTestUtil.grantStart;
import static com.privenex.hibernatos.testing.AppTestUtil.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialog;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.MainActivity;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.backup.BackupUtil;
import com.privenex.hibernatos.db.AppEntity;
import com.privenex.hibernatos.db.CustomAppDB;
import com.privenex.hibernatos.db.DbHelper;
import com.privenex.hibernatos.events.RestartAppEvent;
import com.privenex.hibernatos.logic.Server;
import com.privenex.hibernatos.permission.PermissionManager;
import com.privenex.hibernatos.permission.PermissionUtil;
import com.privenex.hibernatos.ui.FragmentWrapperActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * The controller for the screen under test. It is replaced in setUp, and mScreen.get() returns
     * a new instance after a recreate, so tests re-read it rather than caching the activity.
     */
    ActivityController<FragmentWrapperActivity> mScreen;

    /**
     * freshApp runs before the screen is built, so each test starts from default settings and an
     * empty custom list. The idle call lets the fragment transaction and the queued main-thread
     * work finish before the fragment is looked up.
     */
    @Before
    public void setUp() {
        freshApp();
        Intent intent = new Intent(App.getContext(), FragmentWrapperActivity.class)
                .putExtra(FragmentWrapperActivity.KEY_FRAGMENT, FragmentWrapperActivity.FRAGMENT_SETTINGS);
        mScreen = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup();
        idle();
    }

    /**
     * Looks the fragment up by tag on every call, so a recreated activity yields its new fragment
     * and not a stale one.
     */
    SettingsFragment settings() {
        return (SettingsFragment) mScreen.get().getFragmentManager().findFragmentByTag(SettingsFragment.TAG);
    }

    <T extends Preference> T pref(String key) {
        // Unchecked cast to whatever preference type the caller expects. It returns null when the
        // key is not on the screen, which the automatic-action test relies on.
        return (T) settings().findPreference(key);
    }

    /**
     * Consumes one queued started-service intent per call. It returns null when none is queued,
     * and fails if the intent targets anything other than Server.
     */
    String nextServerAction() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) return null;
        assertEquals(Server.class.getName(), intent.getComponent().getClassName());
        return intent.getAction();
    }

    @Test
    public void languageAndThemeBringTheScreensBackInTheNewOnes() {
        // The main screen is paused and stopped so that restarting it later shows whether it
        // reacts to the restart event left by the settings changes.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.pause().stop();

        // Setting the value fires the change listener. It stores the language and recreates the
        // screen, which the idle call lets finish.
        this.<ListPreference>pref(SettingsHelper.KEY_PREF_LANGUAGE).setValue("de");
        idle();
        assertEquals("de", App.settings().getLanguage());
        // The German locale must reach both the recreated settings activity and the app-wide
        // localized context.
        assertEquals(new Locale("de"), mScreen.get().getResources().getConfiguration().getLocales().get(0));
        assertEquals(new Locale("de"), App.getLocalizedContext().getResources().getConfiguration().getLocales().get(0));
        assertEquals("Deutsch", pref(SettingsHelper.KEY_PREF_LANGUAGE).getSummary());

        // Selecting DARK_1 is stored as "dark" and shown with a " 1" suffix, as the next
        // assertions check on the recreated screen.
        this.<ListPreference>pref(SettingsHelper.KEY_PREF_THEME).setValue(ThemeValues.DARK_1);
        idle();
        assertEquals(R.style.AppTheme_Dark, (int) shadowOf(mScreen.get()).callGetThemeResId());
        // the recreated settings show the stored choice
        assertEquals("dark", this.<ListPreference>pref(SettingsHelper.KEY_PREF_THEME).getValue());
        assertEquals(mScreen.get().getString(R.string.uiSettings_general_theme_dark) + " 1",
                pref(SettingsHelper.KEY_PREF_THEME).getSummary());

        // back on the main screen: it consumes the restart and comes back in both
        MainActivity before = main.get();
        // Bringing the stopped main screen back makes it recreate itself. It gets a new instance
        // with the dark theme and German locale, and removes the sticky RestartAppEvent.
        main.restart().start().resume();
        idle();
        assertNotSame(before, main.get());
        assertEquals(R.style.AppTheme_Dark, (int) shadowOf(main.get()).callGetThemeResId());
        assertEquals(new Locale("de"), main.get().getResources().getConfiguration().getLocales().get(0));
        assertNull(EventBus.getDefault().getStickyEvent(RestartAppEvent.class));
    }

    @Test
    public void notificationSwitchActivatesAndDeactivatesTheServer() {
        // grantStart is called first, so the server action asserted below is not blocked by
        // missing start requirements.
        grantStart();
        CheckBoxPreference notification = pref(SettingsHelper.KEY_PREF_SHOW_NOTIFICATION);
        assertTrue(notification.isChecked());

        // Unchecking both stores the setting and sends ACTION_DEACTIVATE to Server. Checking again
        // sends ACTION_ACTIVATE.
        notification.setChecked(false);
        assertFalse(App.settings().getShowNotification());
        assertEquals(Server.ACTION_DEACTIVATE, nextServerAction());

        notification.setChecked(true);
        assertTrue(App.settings().getShowNotification());
        assertEquals(Server.ACTION_ACTIVATE, nextServerAction());
    }

    @Test
    public void automaticActionAsksForEachMissingPermissionThenSwitchesOn() {
        Context app = App.getContext();
        AppOpsManager ops = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        // Puts WRITE_SETTINGS into the errored mode, so that permission counts as missing until it
        // is set to allowed further down.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        SettingsFragment f = settings();
        CheckBoxPreference auto = pref(SettingsHelper.KEY_PREF_AUTOMATIC_ACTION);

        // With nothing granted, the accessibility prompt opens and the check is rolled back, both
        // on the preference and in the stored setting.
        auto.setChecked(true);
        assertTrue(f.mRequestAccessibilityPermissionDialog.isShowing());
        assertFalse(auto.isChecked());
        assertFalse(App.settings().getAutomaticAction());

        // Once grantStart has run, the next missing requirement reported is the overlay
        // permission.
        grantStart();
        ShadowSettings.setCanDrawOverlays(false);
        auto.setChecked(true);
        assertTrue(f.mRequestOverlayPermissionDialog.isShowing());
        assertFalse(App.settings().getAutomaticAction());
        ((AlertDialog) f.mRequestOverlayPermissionDialog)
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(mScreen.get()).getNextStartedActivity().getAction());

        // With overlays allowed, only WRITE_SETTINGS is still missing. Its prompt shows, the
        // setting stays off and no server intent is sent.
        ShadowSettings.setCanDrawOverlays(true);
        auto.setChecked(true);
        assertTrue(f.mRequestWriteSettingsPermissionDialog.isShowing());
        assertFalse(App.settings().getAutomaticAction());
        assertNull(nextServerAction());

        // All permissions are now in place, and the device is made secure so that the
        // lock-settings prompt below is expected.
        shadowOf(ops).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        auto.setChecked(true);
        assertTrue(auto.isChecked());
        assertTrue(App.settings().getAutomaticAction());
        assertEquals(Server.ACTION_ACTIVATE, nextServerAction());
        // the lock-settings prompt, and the notification switch is hidden while automatic action is on
        assertTrue(f.mRequestLockChanges.isShowing());
        // While automatic action is on, the notification preference is taken off the screen.
        // Turning automatic action off brings it back.
        assertNull(pref(SettingsHelper.KEY_PREF_SHOW_NOTIFICATION));

        auto.setChecked(false);
        assertFalse(App.settings().getAutomaticAction());
        assertNotNull(pref(SettingsHelper.KEY_PREF_SHOW_NOTIFICATION));
    }

    @Test
    public void throttleChoiceIsStoredAndShownInTheSummary() {
        ListPreference throttle = pref(SettingsHelper.KEY_PREF_AUTO_HIBERNATION_THROTTLE);
        String notice = mScreen.get().getString(R.string.uiSettings_autoHibernation_throttle_notice);
        // The summary is the chosen entry's label, a newline, then the fixed notice. The default
        // entry is "No delay".
        assertEquals("No delay\n" + notice, throttle.getSummary().toString());

        throttle.setValue(AutoHibernationThrottleValues._5_MIN);
        // The stored value is the entry value "5min", while the summary uses the label "5
        // minutes".
        assertEquals("5min", App.settings().getAutoHibernationThrottle());
        assertEquals("5 minutes\n" + notice, throttle.getSummary().toString());
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, running idle each round, for work that does not
     * finish within a single idle pass. The final assertion fails the test if the condition is
     * still false after about five seconds.
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            idle();
            Thread.sleep(10);
        }
        assertTrue(done.call());
    }

    /**
     * Calls the preference's click listener directly instead of going through the list view, then
     * idles so any dialog or activity start is posted.
     */
    void click(String key) {
        Preference p = pref(key);
        p.getOnPreferenceClickListener().onPreferenceClick(p);
        idle();
    }

    @Test
    public void backupAndRestoreTheListsAndSettingsAfterTheStoragePermission() throws Exception {
        final Context app = App.getContext();
        // This entry and the checked add-new-apps switch are the state saved by the backup. The
        // restore must bring them back.
        CustomAppDB.add(new AppEntity("com.example.kept"));
        this.<CheckBoxPreference>pref(SettingsHelper.KEY_PREF_ADD_NEW_APPS_TO_CUSTOM_LIST).setChecked(true);

        // restore first asks for storage, and once granted finds no backup
        click(SettingsHelper.KEY_PREF_RESTORE);
        Intent asked = shadowOf(mScreen.get()).getNextStartedActivity();
        assertArrayEquals(PermissionUtil.STORAGE_PERMISSIONS,
                asked.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.STORAGE_PERMISSIONS);
        // Passes the grant back to the fragment with the same request code it asks with. A result
        // of 0 is PERMISSION_GRANTED. The restore then runs and finds no backup.
        settings().onRequestPermissionsResult(55003, PermissionUtil.STORAGE_PERMISSIONS, new int[]{0, 0});
        idle();
        assertEquals(app.getString(R.string.msg_error_backupDataNotFound), ShadowToast.getTextOfLatestToast());

        click(SettingsHelper.KEY_PREF_BACKUP);
        // The success toast includes the backup path. The test waits for it because the backup
        // does not complete within the click's idle.
        final String saved = app.getString(R.string.msg_success_backupCompleted, BackupUtil.getBackupPath(app));
        waitFor(() -> saved.equals(ShadowToast.getTextOfLatestToast()));
        // A backup holds the database file and a prefs.xml file in the backup directory.
        assertTrue(new File(BackupUtil.getBackupPath(app), DbHelper.DATABASE_NAME).exists());
        assertTrue(new File(BackupUtil.getBackupPath(app), "prefs.xml").exists());

        // These changes are made after the backup, so a working restore must undo both of them.
        CustomAppDB.add(new AppEntity("com.example.later"));
        this.<CheckBoxPreference>pref(SettingsHelper.KEY_PREF_ADD_NEW_APPS_TO_CUSTOM_LIST).setChecked(false);
        FragmentWrapperActivity before = mScreen.get();
        click(SettingsHelper.KEY_PREF_RESTORE);
        // Restore asks for confirmation first, and only the positive button starts it.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A restore ends by recreating the screen, so a new activity instance marks completion.
        waitFor(() -> mScreen.get() != before);
        assertEquals(app.getString(R.string.msg_success_restoreCompleted), ShadowToast.getTextOfLatestToast());
        assertTrue(CustomAppDB.exists("com.example.kept"));
        assertFalse(CustomAppDB.exists("com.example.later"));
        assertTrue(App.settings().getAddNewAppsToCustomList());
        assertTrue(this.<CheckBoxPreference>pref(SettingsHelper.KEY_PREF_ADD_NEW_APPS_TO_CUSTOM_LIST).isChecked());
        // The restore also leaves a sticky RestartAppEvent for other screens to pick up, as the
        // main screen does in the language test.
        assertNotNull(EventBus.getDefault().getStickyEvent(RestartAppEvent.class));
    }

    // ---- rules and error paths

    @Test
    public void storageDeniedOrNothingToBackUpIsReported() throws Exception {
        final Context app = App.getContext();
        click(SettingsHelper.KEY_PREF_BACKUP);
        // A result of -1 is PERMISSION_DENIED. The fragment shows the storage-permission message
        // and creates no backup directory.
        settings().onRequestPermissionsResult(55003, PermissionUtil.STORAGE_PERMISSIONS, new int[]{-1, -1});
        idle();
        assertEquals(app.getString(R.string.permission_storage_request), ShadowToast.getTextOfLatestToast());
        assertFalse(new File(BackupUtil.getBackupPath(app)).exists());

        // granted: the backup runs, but there is no database to save yet
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PermissionUtil.STORAGE_PERMISSIONS);
        // Nothing has opened the database in this test, so the granted backup is expected to end
        // with the failure toast.
        settings().onRequestPermissionsResult(55003, PermissionUtil.STORAGE_PERMISSIONS, new int[]{0, 0});
        waitFor(() -> app.getString(R.string.msg_error_backupFailed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void notificationWithoutAccessibilityOrOverlayStartsNothing() {
        CheckBoxPreference notification = pref(SettingsHelper.KEY_PREF_SHOW_NOTIFICATION);
        // Turning the switch off sends one deactivate. Turning it back on without accessibility or
        // overlay access sends nothing, so the second read finds the queue empty.
        notification.setChecked(false);
        notification.setChecked(true);
        assertEquals(Server.ACTION_DEACTIVATE, nextServerAction());
        assertNull(nextServerAction());
    }

    @Test
    public void permissionPromptButtonRunsTheDismissCallbackOnce() {
        // A one-element array serves as a counter the lambda can change.
        final int[] dismissed = {0};
        AppCompatDialog dialog = PermissionManager.createRequestPermissionDialog(mScreen.get(), "msg",
                R.string.perm_action_openSettings, () -> { }, () -> dismissed[0]++);
        dialog.show();
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, dismissed[0]);
    }

    @Test
    public void rationaleDialogAsksThroughTheActivityThatShowedIt() {
        // The rationale dialog is shown through the activity's support fragment manager. Its
        // positive button must request the permissions with the request code it was given.
        PermissionUtil.PermissionRationaleDialog.newInstance(PermissionUtil.STORAGE_PERMISSIONS, 55003, "why", false)
                .show(mScreen.get().getSupportFragmentManager(), PermissionUtil.FRAGMENT_DIALOG);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(55003, shadowOf(mScreen.get()).getLastRequestedPermission().requestCode);
    }

    @Test
    public void dismissListenerMayRemoveItself() {
        final ActionParamsDialog dialog = new ActionParamsDialog();
        dialog.addListener(new ActionParamsDialog.Listener());
        // This listener removes itself while the listeners are being notified. That must not break
        // the pass, and only the first listener must remain afterwards.
        dialog.addListener(new ActionParamsDialog.Listener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dialog.removeListener(this);
            }
        });
        // A null dialog interface is passed because neither listener uses it.
        dialog.notifyOnDismissListenerListeners(null);
        assertEquals(1, dialog.count());
    }
}

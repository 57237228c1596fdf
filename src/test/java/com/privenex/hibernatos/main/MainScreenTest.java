/*
 * Drives MainActivity and its main fragment under Robolectric, with fixed memory figures and five
 * installed apps: Notes and Beta running, Alpha stopped, Keep running but in the persistent list,
 * and Sys flagged as a system app. start() builds the activity and settles its pending work, and
 * labels() reads one of the four RecyclerView lists by the app_name text of each row. The tests
 * cover the memory panel, the close-all and custom modes, the system-app switch in the free and
 * paid states, the picker dialog, the row context menus and buttons, repeated setData calls on the
 * adapters, saved section collapse, the system-apps screen, and the permission dialogs shown
 * before a run.
 */
package com.privenex.hibernatos.main;

import static com.privenex.hibernatos.testing.AppTestUtil.contextMenu;
import static com.privenex.hibernatos.testing.AppTestUtil.field;
import static com.privenex.hibernatos.testing.AppTestUtil.install;
import static com.privenex.hibernatos.testing.AppTestUtil.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.ContextMenu;
import android.widget.ListView;
import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.widget.TextView;

import com.privenex.hibernatos.MainActivity;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.db.AppEntity;
import com.privenex.hibernatos.db.CustomAppDB;
import com.privenex.hibernatos.db.ExceptionAppDB;
import com.privenex.hibernatos.db.PersistentAppDB;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.hibernatos.testing.AppTestUtil;
import com.privenex.hibernatos.ui.FragmentWrapperActivity;
import com.privenex.hibernatos.ui.listDialog.DefaultListDialog;
import com.privenex.hibernatos.ui.listDialog.Entry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The controller is kept so tearDown, and tests that restart the activity, can pause, stop and
     * destroy it.
     */
    private ActivityController<MainActivity> mController;

    @Before
    public void setUp() {
        AppTestUtil.freshApp();
        AppTestUtil.setMemory();
        install("com.example.notes", "Notes", 0);
        install("com.example.alpha", "Alpha", ApplicationInfo.FLAG_STOPPED);
        install("com.example.beta", "Beta", 0);
        install("com.example.keep", "Keep", 0);
        install("com.example.sys", "Sys", ApplicationInfo.FLAG_SYSTEM);
        // Keep starts in the persistent table, so it is shown as persistent and not as running.
        PersistentAppDB.add(new AppEntity("com.example.keep"));
    }

    @After
    public void tearDown() {
        if (mController != null) {
            // The null check covers a test that fails before start() has been called.
            mController.pause().stop().destroy();
        }
    }

    private MainActivity start() {
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        settle(mController.get());
        return mController.get();
    }

    private static List<String> labels(MainActivity a, int listId) {
        RecyclerView list = a.findViewById(listId);
        // The RecyclerView is measured and laid out with a 4000-pixel height so it binds its rows,
        // since getChildCount counts only laid-out children; rows past that height would be
        // missed.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Labels are collected in on-screen order, so the assertions also check how each list
            // is sorted.
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.app_name)).getText().toString());
        }
        return labels;
    }

    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsMemoryAndTheFourLists() throws Exception {
        ExceptionAppDB.add(new AppEntity("com.example.beta"));
        MainActivity a = start();

        View ram = a.findViewById(R.id.ram_progress);
        // The progress is the used share of memory: 3000 of 4000 MB gives 75. The private
        // mProgress value is read through the field helper.
        assertEquals(75, field(ram.getClass(), ram, "mProgress"));
        assertEquals(Formatter.formatFileSize(a, 1000L * 1024 * 1024), text(a, R.id.free_ram));
        assertEquals(Formatter.formatFileSize(a, 3000L * 1024 * 1024), text(a, R.id.used_ram));
        assertEquals(Formatter.formatFileSize(a, 4000L * 1024 * 1024), text(a, R.id.total_ram));

        assertEquals(a.getString(R.string.uiMain_whitelist_apps), text(a, R.id.applist_title));
        assertEquals("[Beta]", labels(a, R.id.list).toString());
        assertEquals("[Notes]", labels(a, R.id.running_apps_list).toString());
        // Only Notes is running: Beta is an exception, Keep is persistent, Alpha is stopped and
        // Sys is a system app.
        assertEquals("1", text(a, R.id.running_apps_count));
        assertEquals("[Alpha]", labels(a, R.id.hibernated_apps_list).toString());
        assertEquals("1", text(a, R.id.hibernated_apps_count));
        assertEquals("[Keep]", labels(a, R.id.persistent_apps_list).toString());
    }

    @Test
    public void modesListsAndAppSwitches() {
        CustomAppDB.add(new AppEntity("com.example.notes"));
        ExceptionAppDB.add(new AppEntity("com.example.beta"));
        SettingsHelper.i().setCloseSystemApps(true);
        MainActivity a = start();
        SwitchCompat system = a.findViewById(R.id.system_apps);
        // Although closeSystemApps was stored as true, an unpaid start turns it off: the switch is
        // unchecked and disabled and the setting reads false.
        assertFalse(system.isChecked() || system.isEnabled() || SettingsHelper.i().getCloseSystemApps());
        assertEquals("[Beta]", labels(a, R.id.list).toString());

        // Selected-apps mode stores closeAll as false and shows the custom list title and its
        // Notes entry.
        a.findViewById(R.id.radio_selected_apps).performClick();
        settle(a);
        assertFalse(SettingsHelper.i().getCloseAll());
        assertEquals(a.getString(R.string.uiMain_customList), text(a, R.id.applist_title));
        assertEquals("[Notes]", labels(a, R.id.list).toString());

        a.findViewById(R.id.user_apps).performClick();
        settle(a);
        // After the user_apps click all four lists are empty.
        assertEquals("[][][][]", labels(a, R.id.list).toString() + labels(a, R.id.running_apps_list)
                + labels(a, R.id.hibernated_apps_list) + labels(a, R.id.persistent_apps_list));

        a.findViewById(R.id.radio_all_apps).performClick();
        settle(a);
        assertTrue(SettingsHelper.i().getCloseAll());
        assertEquals(a.getString(R.string.uiMain_whitelist_apps), text(a, R.id.applist_title));

        // The activity is restarted after setPaid(true), which enables the switch; turning it on
        // adds Sys to the running list.
        mController.pause().stop().destroy();
        AppTestUtil.setPaid(true);
        a = start();
        system = a.findViewById(R.id.system_apps);
        system.performClick();
        settle(a);
        assertTrue(SettingsHelper.i().getCloseSystemApps());
        assertEquals("[Notes, Sys]", labels(a, R.id.running_apps_list).toString());
    }

    @Test
    public void pickerAddsSeveralAppsByCategoryAndLabel() {
        AppTestUtil.setPaid(true);
        SettingsHelper.i().setCloseSystemApps(true);
        SettingsHelper.i().setCloseAll(false);
        CustomAppDB.add(new AppEntity("com.example.notes"));
        MainActivity a = start();

        a.findViewById(R.id.add).performClick();
        // Idling the main looper lets the picker fragment be added, so it can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DefaultListDialog picker = (DefaultListDialog) a.getSupportFragmentManager()
                .findFragmentByTag(DefaultListDialog.TAG);
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        ListView list = dialog.findViewById(R.id.list_dialog_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((Entry) list.getAdapter().getItem(i)).getTitle());
        }
        // Entries are grouped under user and system category headers, and Notes is left out
        // because it is already in the custom list.
        assertEquals("[" + a.getString(R.string.uiApps_cat_user) + ", Alpha, Beta, Keep, "
                + a.getString(R.string.uiApps_cat_system) + ", Sys]", titles.toString());

        // Positions include the header, so 2 and 3 are Beta and Keep, and the positive button adds
        // both.
        shadowOf(list).performItemClick(2);
        shadowOf(list).performItemClick(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(a);
        assertTrue(CustomAppDB.exists("com.example.beta") && CustomAppDB.exists("com.example.keep"));
        // Putting Keep in the custom list also removes it from the persistent table, so the
        // persistent list becomes empty.
        assertFalse(PersistentAppDB.exists("com.example.keep"));
        assertEquals("[Beta, Keep, Notes]", labels(a, R.id.list).toString());
        assertEquals("[]", labels(a, R.id.persistent_apps_list).toString());
    }

    @Test
    public void removingATargetThroughItsContextMenu() {
        ExceptionAppDB.add(new AppEntity("com.example.beta"));
        MainActivity a = start();
        View row = ((RecyclerView) a.findViewById(R.id.list)).getChildAt(0);
        // Remove on the only exception row deletes the entry, and Beta goes back to the running
        // list.
        assertTrue(contextMenu(row).performIdentifierAction(R.id.action_remove, 0));
        settle(a);
        assertFalse(ExceptionAppDB.exists("com.example.beta"));
        assertEquals("[]", labels(a, R.id.list).toString());
        assertEquals("[Beta, Notes]", labels(a, R.id.running_apps_list).toString());
    }

    @Test
    public void rowContextMenusOfRunningHibernatedAndPersistentApps() {
        MainActivity a = start();
        assertEquals("[Beta, Notes]", labels(a, R.id.running_apps_list).toString());
        // The running list is sorted by label, so index 1 is Notes; adding it as an exception
        // moves it from running to the exception list.
        ContextMenu menu = contextMenu(((RecyclerView) a.findViewById(R.id.running_apps_list)).getChildAt(1));
        assertTrue(menu.performIdentifierAction(R.id.action_add_exception, 0));
        settle(a);
        assertTrue(ExceptionAppDB.exists("com.example.notes"));
        assertEquals("[Beta]", labels(a, R.id.running_apps_list).toString());
        assertEquals("[Notes]", labels(a, R.id.list).toString());

        View hibernatedRow = ((RecyclerView) a.findViewById(R.id.hibernated_apps_list)).getChildAt(0);
        // Hibernate on the stopped Alpha row adds it to the custom list, and after that the row's
        // menu hides the hibernate item.
        assertTrue(contextMenu(hibernatedRow).performIdentifierAction(R.id.action_hibernate, 0));
        settle(a);
        assertTrue(CustomAppDB.exists("com.example.alpha"));
        assertFalse(contextMenu(hibernatedRow).findItem(R.id.action_hibernate).isVisible());

        // The persistent list is laid out first so getChildAt(0) finds the Keep row.
        labels(a, R.id.persistent_apps_list);
        View persistentRow = ((RecyclerView) a.findViewById(R.id.persistent_apps_list)).getChildAt(0);
        assertTrue(contextMenu(persistentRow).performIdentifierAction(R.id.action_remove, 0));
        settle(a);
        assertFalse(PersistentAppDB.exists("com.example.keep"));
        assertEquals("[]", labels(a, R.id.persistent_apps_list).toString());
        // Removing Keep from the persistent table makes it show as running again.
        assertEquals("[Beta, Keep]", labels(a, R.id.running_apps_list).toString());
    }

    @Test
    public void listsGivenTheSameListAgainKeepItsRows() {
        MainActivity a = start();
        List<String> apps = new ArrayList<>();
        apps.add("com.example.alpha");
        HibernatedAppsAdapter hibernated = (HibernatedAppsAdapter) ((RecyclerView) a.findViewById(R.id.hibernated_apps_list)).getAdapter();
        RunningAppsAdapter running = (RunningAppsAdapter) ((RecyclerView) a.findViewById(R.id.running_apps_list)).getAdapter();
        PersistentAppsAdapter persistent = (PersistentAppsAdapter) ((RecyclerView) a.findViewById(R.id.persistent_apps_list)).getAdapter();
        // Each adapter gets the same one-item list twice; they must each report one item and must
        // not grow the caller's list.
        hibernated.setData(apps);
        hibernated.setData(apps);
        running.setData(apps);
        running.setData(apps);
        persistent.setData(apps);
        persistent.setData(apps);
        assertEquals(1, apps.size());
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(hibernated.getItemCount(), running.getItemCount(), persistent.getItemCount()));
    }

    @Test
    public void hibernatedRowLaunchesTheAppAndOpensItsInfoPage() {
        MainActivity a = start();
        View row = ((RecyclerView) a.findViewById(R.id.hibernated_apps_list)).getChildAt(0);
        // start_app launches Alpha, and show_app_info opens its details settings page using the
        // "package:" URI.
        row.findViewById(R.id.start_app).performClick();
        Intent launch = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals("com.example.alpha", launch.getComponent().getPackageName());

        row.findViewById(R.id.show_app_info).performClick();
        Intent info = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.getAction());
        assertEquals("package:com.example.alpha", info.getDataString());
    }

    @Test
    public void persistentAppsMoveBackIntoTheCustomList() {
        SettingsHelper.i().setCloseAll(false);
        MainActivity a = start();
        // hibernate_all moves every persistent app into the custom list, so Keep becomes a target
        // and shows as running.
        a.findViewById(R.id.hibernate_all).performClick();
        settle(a);
        assertEquals(0, PersistentAppDB.getCount());
        assertTrue(CustomAppDB.exists("com.example.keep"));
        assertEquals("[Keep]", labels(a, R.id.list).toString());
        assertEquals("[Beta, Keep, Notes]", labels(a, R.id.running_apps_list).toString());
    }

    @Test
    public void sectionsKeepTheirCollapseAcrossStarts() {
        MainActivity a = start();
        int[][] sections = {{R.id.toggle_selection_list, R.id.selection_list_content},
                {R.id.toggle_running_list, R.id.running_list_content},
                {R.id.toggle_hibernated_list, R.id.hibernated_list_content},
                {R.id.toggle_persistent_list, R.id.persistent_list_content}};
        String before = "";
        for (int[] s : sections) {
            before += a.findViewById(s[1]).getVisibility() + " ";
            a.findViewById(s[0]).performClick();
        }
        // The visibility values are 0 for VISIBLE and 8 for GONE: three sections start expanded
        // and the persistent one starts collapsed, and each toggle flips one section.
        assertEquals("0 0 0 8 ", before);
        mController.pause().stop().destroy();
        a = start();
        String after = "";
        for (int[] s : sections) {
            after += a.findViewById(s[1]).getVisibility() + " ";
        }
        // After a restart each section comes back in its flipped state, so the collapse state was
        // saved.
        assertEquals("8 8 8 0 ", after);
    }

    @Test
    public void eyeIconOpensTheSystemAppsScreen() {
        MainActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.system_apps_panel).getVisibility());
        a.findViewById(R.id.show_system_apps).performClick();
        Intent intent = shadowOf(a.getApplication()).getNextStartedActivity();
        // The eye icon opens FragmentWrapperActivity with the system-apps fragment key.
        assertEquals(FragmentWrapperActivity.FRAGMENT_SYSTEM_APPS,
                intent.getStringExtra(FragmentWrapperActivity.KEY_FRAGMENT));

        FragmentWrapperActivity w = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().get();
        settle(w);
        assertEquals(w.getString(R.string.uiMain_system_apps), w.getSupportActionBar().getTitle());
        RecyclerView list = w.findViewById(R.id.running_apps_list);
        // That screen lists only Sys, the single system app.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("com.example.sys", ((RunningAppsAdapter) list.getAdapter()).getItem(0));
    }

    @Test
    public void startButtonAsksForOverlayThenAccessibility() {
        MainActivity a = start();
        MainFragment f = (MainFragment) a.getSupportFragmentManager().findFragmentByTag(MainFragment.TAG);
        // With the overlay permission denied, the start button shows the overlay dialog, and its
        // positive button opens the overlay permission settings.
        ShadowSettings.setCanDrawOverlays(false);
        a.findViewById(R.id.start).performClick();
        assertTrue(f.mRequestOverlayPermissionDialog.isShowing());
        ((AlertDialog) f.mRequestOverlayPermissionDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                shadowOf(a.getApplication()).getNextStartedActivity().getAction());

        // The dialog is dismissed first, so seeing it showing after the row's hibernate click
        // proves that click asked again.
        f.mRequestOverlayPermissionDialog.dismiss();
        ((RecyclerView) a.findViewById(R.id.running_apps_list)).getChildAt(0)
                .findViewById(R.id.hibernate_app).performClick();
        assertTrue(f.mRequestOverlayPermissionDialog.isShowing());

        // Once the overlay permission is granted, the next dialog asks for the accessibility
        // service and opens the accessibility settings.
        ShadowSettings.setCanDrawOverlays(true);
        a.findViewById(R.id.start).performClick();
        assertTrue(f.mRequestAccessibilityPermissionDialog.isShowing());
        ((AlertDialog) f.mRequestAccessibilityPermissionDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS,
                shadowOf(a.getApplication()).getNextStartedActivity().getAction());
    }
}

/*
 * Runs the hibernation chain from each place a user can start it (the start button, a running-app
 * row, a persistent-app row and the notification action) through AppDriver, with three installed
 * running apps and all permissions granted. Outcomes are read from SystemUtil.isAppStopped, the
 * overlay's app names and progress texts, and the main screen's lists after the run. Other tests
 * cover cancelling from the overlay, an app-lock screen interrupting the run, the toast shown when
 * nothing is selected, refusal during a call or on a restricted keyguard, a CloseAppsAction
 * executed directly, and the order of the overlay listener's callbacks.
 */
package com.privenex.hibernatos.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.hibernatos.R;
import com.privenex.hibernatos.db.AppEntity;
import com.privenex.hibernatos.db.CustomAppDB;
import com.privenex.hibernatos.db.ExceptionAppDB;
import com.privenex.hibernatos.db.PersistentAppDB;
import com.privenex.hibernatos.logic.actions.ActionManager;
import com.privenex.hibernatos.logic.actions.CloseAppsAction;
import com.privenex.hibernatos.logic.actions.OverlayWaitScreen;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.hibernatos.testing.AppDriver;
import com.privenex.uitasks.UiTaskOverlay;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The app's main job, from where a user starts it, through the whole chain. */
@RunWith(RobolectricTestRunner.class)
public class HibernationTest {
    /**
     * The labels installed for these packages are Mail, Maps and Notes, and the overlay and list
     * assertions use those labels.
     */
    static final String MAIL = "com.example.mail", MAPS = "com.example.maps", NOTES = "com.example.notes";
    AppDriver d;

    @Before
    public void setUp() {
        // Each test gets a new AppDriver with all permissions granted, and tearDown releases it.
        d = new AppDriver().grantAll();
        d.install(MAIL, "Mail", true);
        d.install(MAPS, "Maps", true);
        d.install(NOTES, "Notes", true);
    }

    @After
    public void tearDown() {
        d.release();
    }

    private void selectOnly(String... apps) {
        // Turning close-all off switches to custom-list mode, so only the given packages are
        // targets; called with no arguments it leaves the custom list empty.
        SettingsHelper.i().setCloseAll(false);
        for (String app : apps) CustomAppDB.add(new AppEntity(app));
    }

    private void assertStopped(boolean mail, boolean maps, boolean notes) {
        // All three states are compared as one ordered list (mail, maps, notes), so a failure
        // shows the whole set at once.
        assertEquals(Arrays.asList(mail, maps, notes), Arrays.asList(SystemUtil.isAppStopped(MAIL),
                SystemUtil.isAppStopped(MAPS), SystemUtil.isAppStopped(NOTES)));
    }

    private void pressStart() {
        d.main.get().findViewById(R.id.start).performClick();
    }

    @Test
    public void startButtonStopsSelectedApps() {
        selectOnly(MAIL, MAPS);
        d.startMain();
        // Before the run all three apps show as running, and NOTES, which was not selected, is
        // still among them.
        assertEquals(Arrays.asList(MAIL, MAPS, NOTES), d.list(R.id.running_apps_list));

        pressStart();
        assertTrue(d.runHibernation());
        // With two targets the overlay names only Mail and Maps, and its progress text goes
        // through four values ending at "100%".
        assertEquals(Arrays.asList("Mail", "Maps"), d.overlayNames);
        assertEquals(Arrays.asList("Starting", "33%", "66%", "100%"), d.overlayProgress);
        d.backToMain();
        // After the run the selected apps move to the hibernated list and only NOTES remains
        // running.
        assertEquals(Arrays.asList(MAIL, MAPS), d.list(R.id.hibernated_apps_list));
        assertEquals(Collections.singletonList(NOTES), d.list(R.id.running_apps_list));
    }

    @Test
    public void closeAllStopsEveryRunningAppButTheWhitelisted() {
        // selectOnly is not called here, so the default close-all mode runs, and NOTES, as an
        // exception, is the only app left running.
        ExceptionAppDB.add(new AppEntity(NOTES));
        d.startMain();
        pressStart();
        assertTrue(d.runHibernation());
        assertStopped(true, true, false);
    }

    @Test
    public void runningRowHibernatesThatApp() {
        d.startMain();
        // The hibernate button on the MAPS running row stops only that app, without any selection
        // being set.
        d.clickRow(R.id.running_apps_list, MAPS, R.id.hibernate_app);
        assertTrue(d.runHibernation());
        assertStopped(false, true, false);
    }

    @Test
    public void persistentRowLeavesTheListAndHibernates() {
        PersistentAppDB.add(new AppEntity(MAPS));
        // The persistent list is expanded so that its MAPS row can be clicked.
        SettingsHelper.i().setExpandPersistentList(true);
        d.startMain();
        d.clickRow(R.id.persistent_apps_list, MAPS, R.id.hibernate_app);
        assertTrue(d.runHibernation());
        assertStopped(false, true, false);
        // Hibernating from a persistent row also removes the package from the persistent table.
        assertFalse(PersistentAppDB.exists(MAPS));
    }

    @Test
    public void appStillRunningAfterItsTaskBecomesPersistent() {
        selectOnly(MAIL, MAPS);
        // MAPS survives the stop attempt here, so after the run it is shown in the persistent list
        // and not as hibernated.
        d.settingsApp.keepRunning(MAPS);
        d.startMain();
        pressStart();
        assertTrue(d.runHibernation());
        assertStopped(true, false, false);
        d.backToMain();
        assertEquals(Collections.singletonList(MAPS), d.list(R.id.persistent_apps_list));
    }

    @Test
    public void overlayCloseButtonCancelsTheRun() {
        d.settingsAnswers = false;
        d.startMain();
        pressStart();
        assertTrue(d.runUntil(d::overlayShown, 3000));
        d.overlay().findViewById(R.id.close).performClick();
        assertTrue(d.runUntil(() -> !d.overlayShown(), 5000));
        // Cancelling must leave every app running and send the user home through the accessibility
        // service's GLOBAL_ACTION_HOME.
        assertStopped(false, false, false);
        assertTrue(shadowOf(d.a11y).getGlobalActionsPerformed().contains(AccessibilityService.GLOBAL_ACTION_HOME));
    }

    @Test
    public void appLockInTheForegroundShowsTheErrorLayout() {
        String lock = "com.example.lock";
        d.install(lock, "Lock", true);
        // The lock app gets a registered LockActivity, so the window-state events below name a
        // real activity.
        ComponentName lockScreen = new ComponentName(lock, lock + ".LockActivity");
        shadowOf(d.app.getPackageManager()).addActivityIfNotPresent(lockScreen);
        d.settingsAnswers = false;
        d.startMain();
        pressStart();
        // each time the app-info screen is asked for, the lock screen answers
        assertTrue(d.runUntil(() -> {
            // Each poll removes one started activity and answers only app-details requests, so
            // every time the run opens an app's info page the lock package comes to the
            // foreground.
            Intent intent = shadowOf(d.app).getNextStartedActivity();
            if (intent != null && Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(intent.getAction())) {
                AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                event.setPackageName(lock);
                event.setClassName(lockScreen.getClassName());
                shadowOf(event).setSourceNode(AccessibilityNodeInfo.obtain());
                d.a11y.onAccessibilityEvent(event);
            }
            View overlay = d.overlay();
            return overlay != null && overlay.findViewById(R.id.error_layout).getVisibility() == View.VISIBLE;
        }, 10000));
        // The error layout replaces the main layout and the two are not visible at the same time.
        assertEquals(View.GONE, d.overlay().findViewById(R.id.main_layout).getVisibility());
    }

    @Test
    public void notificationActionStartsAHibernation() {
        // runFor gives the server time to post its notification, whose first action must be the
        // start-hibernation action.
        d.runFor(300);
        NotificationManager nm = (NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(d.app.getString(R.string.notif_startHibernation), notification.actions[0].title.toString());
        try {
            // send() can throw PendingIntent.CanceledException, which is rewrapped as an
            // AssertionError so the test fails with its cause.
            notification.actions[0].actionIntent.send();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        assertTrue(d.runHibernation());
        // The notification uses the default close-all mode, so all three apps stop.
        assertStopped(true, true, true);
    }

    @Test
    public void nothingSelectedSaysTheSelectedAppsAreClosed() {
        // Custom mode with an empty list means there is nothing to close.
        selectOnly();
        d.startMain();
        pressStart();
        // Instead of an overlay, the user gets the "selected apps are closed" toast.
        assertTrue(d.runUntil(() -> ShadowToast.getLatestToast() != null, 3000));
        assertEquals(d.app.getString(R.string.msg_selectedAppsAreClosed), ShadowToast.getTextOfLatestToast());
        assertFalse(d.overlayShown());
    }

    @Test
    public void noHibernationDuringACallOrOnTheLockedScreen() {
        d.startMain();
        AudioManager audio = (AudioManager) d.app.getSystemService(Context.AUDIO_SERVICE);
        // A call is simulated first and then a restricted keyguard with normal audio; each press
        // gets 500 of driver time, and neither may show the overlay or stop an app.
        audio.setMode(AudioManager.MODE_IN_CALL);
        pressStart();
        d.runFor(500);
        audio.setMode(AudioManager.MODE_NORMAL);
        shadowOf((KeyguardManager) d.app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
        pressStart();
        d.runFor(500);
        assertFalse(d.overlayShown());
        assertStopped(false, false, false);
    }

    @Test
    public void oneArgumentExecuteDimsTheOverlay() {
        selectOnly(MAPS);
        d.startMain();
        // A CloseAppsAction is built directly with a new ActionManager and a null second argument,
        // so the single-argument execute path is tested outside the Server.
        CloseAppsAction action = new CloseAppsAction(new ActionManager(), null);
        assertTrue(action.execute(true));
        assertTrue(d.runUntil(d::overlayShown, 3000));
        assertEquals(View.VISIBLE, d.overlay().findViewById(R.id.dim_view).getVisibility());
        // cancel() ends the run before tearDown releases the driver.
        action.cancel();
    }

    @Test
    public void overlayTellsItsListenersWhenHidden() {
        final List<String> calls = new ArrayList<>();
        OverlayWaitScreen overlay = new OverlayWaitScreen(d.app);
        // A dynamic proxy implements UiTaskOverlay.Listener and records the name of each callback
        // in the order it is called.
        overlay.addListener((UiTaskOverlay.Listener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{UiTaskOverlay.Listener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        overlay.show();
        d.runFor(100);
        overlay.hide();
        d.runFor(100);
        // A show and a hide, each followed by 100 of driver time, must produce exactly these four
        // callbacks in this order.
        assertEquals(Arrays.asList("onPreShow", "onShown", "onPreHide", "onHidden"), calls);
    }
}

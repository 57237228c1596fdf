/*
 * Tests the automatic action end to end through AppDriver, with every permission granted, one
 * installed running app, a 60000 ms screen-off timeout and the automatic-action setting on. Screen
 * broadcasts reach the Server, which handles them on its own looper thread and may start
 * HibernateAndSleepActivity. screen() delivers one event, idles both loopers and reports whether
 * that activity was started. The tests cover a full screen-off cycle (dim overlay, timeout lowered
 * to 1000 ms, app stopped, timeout given back on screen-on), the throttle that blocks a run
 * started too soon after the last one, and recovery of an activated server after a boot broadcast.
 */
package com.privenex.hibernatos.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.provider.Settings;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.R;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.hibernatos.testing.AppDriver;
import com.privenex.hibernatos.ui.HibernateAndSleepActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Automatic hibernate-then-sleep on screen events, and boot recovery. */
@RunWith(RobolectricTestRunner.class)
public class AutoActionTest {
    AppDriver d;
    ContentResolver mResolver;

    @Before
    public void setUp() {
        // Each test builds a new AppDriver, and tearDown releases it.
        d = new AppDriver().grantAll();
        d.install("com.example.mail", "Mail", true);
        mResolver = d.app.getContentResolver();
        // A known user timeout of 60000 ms is written so the test can check that the sleep step
        // later restores this exact value.
        Settings.System.putInt(mResolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        SettingsHelper.i().setAutomaticAction(true);
    }

    @After
    public void tearDown() {
        d.release();
    }

    /** Sends a screen event; true when the server started the dimming activity for it. */
    private boolean screen(String action) {
        // The broadcast is delivered on the main looper, and then the server thread's looper is
        // idled, so the Server has handled the event before the started activities are read.
        d.app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(d.server.get().mThread.getLooper()).idle();
        // taken before the Settings stand-in, which consumes every started activity
        Intent next = shadowOf(d.app).peekNextStartedActivity();
        boolean started = next != null && next.getComponent() != null
                && next.getComponent().getClassName().equals(HibernateAndSleepActivity.class.getName());
        // Only a matching intent is removed from the queue, so other started activities remain for
        // AppDriver to consume during runFor.
        if (started) shadowOf(d.app).getNextStartedActivity();
        d.runFor(300);
        return started;
    }

    private boolean dimmingShown() {
        // The dim view is searched for in every view held by the window manager of the localized
        // context, because the overlay is added as a window and not inside an activity.
        ShadowWindowManagerImpl wm = Shadow.extract(App.getLocalizedContext().getSystemService(Context.WINDOW_SERVICE));
        return wm.getViews().stream().anyMatch(v -> v.findViewById(R.id.dim_view) != null);
    }

    private int timeout() {
        return Settings.System.getInt(mResolver, Settings.System.SCREEN_OFF_TIMEOUT, -1);
    }

    private boolean stopped(String pkg) throws Exception {
        // The FLAG_STOPPED bit on the package's ApplicationInfo is the test's sign that the app
        // was stopped.
        return (d.app.getPackageManager().getApplicationInfo(pkg, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

    @Test
    public void screenOffHibernatesThenSleepsAndScreenOnRestoresTimeout() throws Exception {
        // The server is activated explicitly, and runFor gives it time to register its screen
        // receiver before the first event.
        ServerManager.activate();
        d.runFor(300);
        assertTrue(screen(Intent.ACTION_SCREEN_OFF));
        // the system shows it, which turns the screen on
        Robolectric.buildActivity(HibernateAndSleepActivity.class).setup();
        // The screen-on event that comes right after the activity starts must not abort the run,
        // as the next three assertions show.
        screen(Intent.ACTION_SCREEN_ON);

        assertTrue(d.runUntil(this::dimmingShown, 20000));
        // The timeout has up to 60000 of driver time to drop to 1000, the value the sleep step
        // writes.
        assertTrue(d.runUntil(() -> timeout() == 1000, 60000));
        assertTrue(stopped("com.example.mail"));
        // A later off/on pair must end with the timeout back at the user's 60000.
        screen(Intent.ACTION_SCREEN_OFF);
        screen(Intent.ACTION_SCREEN_ON);
        assertEquals(60000, timeout());
    }

    @Test
    public void throttledScreenOffStartsNothingUntilTheDelayIsOver() {
        // With a "5min" throttle and the last run one minute ago, 1 is less than 5, so screen-off
        // starts nothing.
        SettingsHelper.i().setAutoHibernationThrottle("5min");
        SettingsHelper.i().setLastAutoHibernationTime(System.currentTimeMillis() - 60 * 1000);
        d.runFor(300);
        assertFalse(screen(Intent.ACTION_SCREEN_OFF));

        // Six minutes ago is beyond the five-minute throttle, so the next screen-off starts the
        // dimming activity.
        SettingsHelper.i().setLastAutoHibernationTime(System.currentTimeMillis() - 6 * 60 * 1000);
        assertTrue(screen(Intent.ACTION_SCREEN_OFF));
        // a started run counts toward the next throttle
        assertTrue(System.currentTimeMillis() - SettingsHelper.i().getLastAutoHibernationTime() < 10000);
    }

    @Test
    public void bootRecoversAnActivatedServer() {
        // The persisted activated flag is what boot recovery reads.
        SettingsHelper.i().setServerActivated(true);
        d.runFor(300);
        // the device restarts
        d.server.destroy();
        d.server = null;
        d.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot receiver has to start the Server with ACTION_RECOVER rather than a plain start.
        assertEquals(Server.ACTION_RECOVER, shadowOf(d.app).peekNextStartedService().getAction());
        d.runFor(300);
        // Recovery has to run activation again: the flag is set and a screen receiver is
        // registered again.
        assertTrue(d.server.get().mActivated);
        assertNotNull(d.server.get().mScreenStateReceiver);
    }
}

/*
 * Tests the Server's activation rules through AppDriver and ServerManager. A server counts as
 * activated only when the persisted flag is set and AppDriver holds a live service. The tests
 * check that the notification setting turns activation and its single notification on and off,
 * that the automatic action needs the WRITE_SETTINGS app-op and registers a screen-off receiver,
 * that without the accessibility service no service starts and a toast is shown, and that a
 * restarted service takes its activation from the stored flag.
 */
package com.privenex.hibernatos.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.app.AppOpsManager;
import android.app.NotificationManager;

import com.privenex.hibernatos.R;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.hibernatos.testing.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

/** The Server's own rules: activation from the settings, start conditions, recovery. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest {
    /**
     * A field initializer gives each test its own driver, and tearDown releases it.
     */
    AppDriver d = new AppDriver();

    @After
    public void tearDown() {
        d.release();
    }

    private boolean activated() {
        // Both the stored flag and a live service are required, so a flag left behind without a
        // running service does not count as activated.
        return SettingsHelper.i().getServerActivated() && d.server != null;
    }

    private int notifications() {
        return shadowOf((NotificationManager) d.app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    private boolean screenReceiver() {
        // The screen receiver is found by scanning every registered receiver for a filter that
        // includes ACTION_SCREEN_OFF.
        for (ShadowApplication.Wrapper w : shadowOf(d.app).getRegisteredReceivers()) {
            if (w.getIntentFilter().hasAction(Intent.ACTION_SCREEN_OFF)) return true;
        }
        return false;
    }

    private void writeSettings(int mode) {
        // The WRITE_SETTINGS decision is driven by this app-op mode for the process uid and the
        // app's package.
        shadowOf((AppOpsManager) d.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                android.os.Process.myUid(), d.app.getPackageName(), mode);
    }

    @Test
    public void notificationSettingActivatesAndDeactivates() {
        SettingsHelper.i().setShowNotification(false);
        // With the notification off and nothing else asking for the server, it stays inactive even
        // with every permission granted.
        d.grantAll().runFor(300);
        assertFalse(activated());

        SettingsHelper.i().setShowNotification(true);
        // Turning the notification on and requesting activation must give an active server that
        // shows exactly one notification.
        ServerManager.requestActivation();
        d.runFor(300);
        assertTrue(activated());
        assertEquals(1, notifications());

        SettingsHelper.i().setShowNotification(false);
        ServerManager.requestDeactivation();
        d.runFor(300);
        assertFalse(activated());
        assertEquals(0, notifications());
    }

    @Test
    public void automaticActionNeedsWriteSettingsAndWatchesTheScreen() {
        SettingsHelper.i().setShowNotification(false);
        d.grantAll().runFor(300);
        // MODE_ERRORED denies writing settings, so an activation needed only for the automatic
        // action must fail.
        writeSettings(AppOpsManager.MODE_ERRORED);
        SettingsHelper.i().setAutomaticAction(true);
        ServerManager.requestActivation();
        d.runFor(300);
        assertFalse(activated());

        writeSettings(AppOpsManager.MODE_ALLOWED);
        ServerManager.requestActivation();
        d.runFor(300);
        assertTrue(activated());
        assertTrue(screenReceiver());

        // Turning the automatic action off deactivates the server and unregisters its screen
        // receiver.
        SettingsHelper.i().setAutomaticAction(false);
        ServerManager.requestDeactivation();
        d.runFor(300);
        assertFalse(activated());
        assertFalse(screenReceiver());
    }

    @Test
    public void withoutTheAccessibilityServiceNothingStarts() {
        // Only the overlay permission is granted; without the accessibility service,
        // requestActivation starts no service at all.
        ShadowSettings.setCanDrawOverlays(true);
        ServerManager.requestActivation();
        assertNull(shadowOf(d.app).peekNextStartedService());

        // hibernate() instead tells the user to enable the accessibility service and activates
        // nothing.
        ServerManager.hibernate();
        d.runFor(300);
        assertEquals(d.app.getString(R.string.perm_msg_enableAccessibility), ShadowToast.getTextOfLatestToast());
        assertFalse(activated());
    }

    @Test
    public void restartedServerRecoversItsActivation() {
        d.grantAll().runFor(300);
        assertTrue(activated());
        d.install("com.example.mail", "Mail", true);

        // After a restart the service takes its activation from the stored flag, and a hibernation
        // through it still stops the installed app.
        d.restartServer();
        d.runFor(300);
        assertTrue(activated());
        ServerManager.hibernate();
        assertTrue(d.runHibernation());
        assertTrue(SystemUtil.isAppStopped("com.example.mail"));

        // With both the notification setting and the stored flag cleared, a restarted service
        // stays inactive.
        SettingsHelper.i().setShowNotification(false);
        SettingsHelper.i().setServerActivated(false);
        d.restartServer();
        d.runFor(300);
        assertFalse(activated());
    }
}

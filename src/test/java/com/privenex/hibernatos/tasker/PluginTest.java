/*
 * Exercises the Locale/Tasker plug-in through its three entry points. The edit screen is started
 * with the host's edit action and a stored bundle, then driven through its menu. The fire action
 * is sent as a broadcast, and the test checks whether a service start results. The info activity
 * is checked with and without the host app installed. PluginBundleManager builds the bundles that
 * the edit screen reads and the fire receiver checks. In the fire test, AppDriver runs the app's
 * hibernation so that the effect on a user app and on the screen timeout can be observed.
 */
package com.privenex.hibernatos.tasker;

import static com.twofortyfouram.locale.api.Intent.ACTION_EDIT_SETTING;
import static com.twofortyfouram.locale.api.Intent.ACTION_FIRE_SETTING;
import static com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE;
import static com.twofortyfouram.locale.api.Intent.EXTRA_STRING_BLURB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.widget.RadioButton;

import com.privenex.hibernatos.R;
import com.privenex.hibernatos.logic.Server;
import com.privenex.hibernatos.tasker.bundle.PluginBundleManager;
import com.privenex.hibernatos.tasker.ui.EditActivity;
import com.privenex.hibernatos.tasker.ui.InfoActivity;
import com.privenex.hibernatos.testing.AppDriver;
import com.twofortyfouram.locale.api.R.id;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** The plug-in as a Locale host drives it, with the host API's intent names: edit screen, fire receiver, info activity. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * A null stored bundle starts the screen with no previous choice, as a host does for a new
     * setting.
     */
    private Activity edit(Bundle stored) {
        Intent intent = new Intent(ACTION_EDIT_SETTING);
        if (stored != null) intent.putExtra(EXTRA_BUNDLE, stored);
        return Robolectric.buildActivity(EditActivity.class, intent).setup().get();
    }

    /**
     * Idles the main looper so the receiver runs before the check. The service queue is only
     * peeked, not consumed, and null means the broadcast started no service.
     */
    private Intent fire(Bundle bundle) {
        Intent intent = new Intent(ACTION_FIRE_SETTING);
        if (bundle != null) intent.putExtra(EXTRA_BUNDLE, bundle);
        mApp.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(mApp).peekNextStartedService();
    }

    /** Picks a menu item as the user does: it must be in the inflated options menu. */
    private void menu(Activity activity, int item) {
        assertNotNull(shadowOf(activity).getOptionsMenu().findItem(item));
        assertTrue(shadowOf(activity).clickMenuItem(item));
    }

    private boolean checked(Activity activity, int radio) {
        return ((RadioButton) activity.findViewById(radio)).isChecked();
    }

    @Test
    public void editScreenReturnsBundleAndBlurbForEachChoice() {
        int[][] choices = {{R.id.radio_hibernate, PluginBundleManager.ACTION_HIBERNATE},
                {R.id.radio_hibernateAndSleep, PluginBundleManager.ACTION_HIBERNATE_AND_SLEEP}};
        String[] blurbs = {"Hibernate", "Hibernate and sleep"};
        // Each pass opens the screen with the other action stored, checks that its radio is
        // selected, then switches choice and saves. For i = 0 it starts from hibernate-and-sleep,
        // saves hibernate, and expects the blurb "Hibernate".
        for (int i = 0; i < 2; i++) {
            Activity activity = edit(PluginBundleManager.generateBundle(mApp, choices[1 - i][1]));
            assertTrue(checked(activity, choices[1 - i][0]));
            ((RadioButton) activity.findViewById(choices[i][0])).performClick();
            menu(activity, id.twofortyfouram_locale_menu_save);

            ShadowActivity shadow = shadowOf(activity);
            assertEquals(Activity.RESULT_OK, shadow.getResultCode());
            Bundle bundle = shadow.getResultIntent().getBundleExtra(EXTRA_BUNDLE);
            // The saved bundle must pass the same validity check the fire side uses, and carry the
            // chosen action as an int.
            assertTrue(PluginBundleManager.isBundleValid(bundle));
            assertEquals(choices[i][1], bundle.getInt(PluginBundleManager.BUNDLE_EXTRA_INT_ACTION));
            assertEquals(blurbs[i], shadow.getResultIntent().getStringExtra(EXTRA_STRING_BLURB));
        }
    }

    @Test
    public void editScreenDiscardsOnCancel() {
        Activity activity = edit(PluginBundleManager.generateBundle(mApp, PluginBundleManager.ACTION_HIBERNATE));
        ((RadioButton) activity.findViewById(R.id.radio_hibernateAndSleep)).performClick();
        // The don't-save item finishes with RESULT_CANCELED and no result intent, even though the
        // choice was changed.
        menu(activity, id.twofortyfouram_locale_menu_dontsave);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void editScreenHelpShowsTheAppsHelp() {
        Activity activity = edit(null);
        menu(activity, id.twofortyfouram_locale_menu_help);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.uiHelp_dialogTitle), shadowOf(dialog).getTitle().toString());
        assertEquals(mApp.getString(R.string.uiHelp_text), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void invalidIncomingBundleSelectsNothing() {
        Bundle stored = PluginBundleManager.generateBundle(mApp, PluginBundleManager.ACTION_HIBERNATE);
        // An extra unknown key makes the bundle invalid, so neither radio is selected.
        stored.putString("other", "x");
        Activity activity = edit(stored);
        assertFalse(checked(activity, R.id.radio_hibernate));
        assertFalse(checked(activity, R.id.radio_hibernateAndSleep));
    }

    @Test
    public void fireHibernatesOrHibernatesThenSleepsAndIgnoresAnInvalidBundle() throws Exception {
        AppDriver d = new AppDriver().grantAll();
        try {
            d.runFor(300);
            // Action -1 is not a known action, and a missing bundle is also rejected; neither
            // starts a service.
            assertNull(fire(PluginBundleManager.generateBundle(mApp, -1)));
            assertNull(fire(null));

            ContentResolver resolver = mApp.getContentResolver();
            // The screen-off timeout is set to a known value first, so the test can see whether a
            // fire changed it.
            Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
            d.install("com.example.mail", "Mail", true);
            assertNotNull(fire(PluginBundleManager.generateBundle(mApp, PluginBundleManager.ACTION_HIBERNATE)));
            // Plain hibernate stops the installed user app but leaves the screen timeout at 60000.
            assertTrue(d.runHibernation());
            assertTrue(stopped("com.example.mail"));
            assertEquals(60000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, -1));

            d.install("com.example.mail", "Mail", true);
            assertNotNull(fire(PluginBundleManager.generateBundle(mApp, PluginBundleManager.ACTION_HIBERNATE_AND_SLEEP)));
            // Hibernate-and-sleep also sets the screen-off timeout to 1000. runUntil waits,
            // bounded by 60000, for that to happen.
            assertTrue(d.runUntil(() -> Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, -1) == 1000, 60000));
            assertTrue(stopped("com.example.mail"));
        } finally {
            // The driver is released in finally so that a failed assertion still releases it.
            d.release();
        }
    }

    private boolean stopped(String pkg) throws Exception {
        // Reads the FLAG_STOPPED bit from the package's ApplicationInfo.
        return (mApp.getPackageManager().getApplicationInfo(pkg, 0).flags & ApplicationInfo.FLAG_STOPPED) != 0;
    }

    @Test
    public void infoOpensTheInstalledHostElseItsStorePage() {
        // With no host installed, the info activity opens the host's store page through a market
        // URI.
        Robolectric.buildActivity(InfoActivity.class).setup();
        Intent store = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getData().toString().startsWith("market://details?id=com.twofortyfouram.locale&"));

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName("com.twofortyfouram.locale", "com.twofortyfouram.locale.Main");
        ShadowPackageManager pm = shadowOf(mApp.getPackageManager());
        // Registers a launcher activity for the host package, so the second start launches that
        // component directly instead of the store.
        pm.addActivityIfNotPresent(launch.getComponent());
        pm.addIntentFilterForActivity(launch.getComponent(), new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        Robolectric.buildActivity(InfoActivity.class).setup();
        assertEquals(launch.getComponent(), shadowOf(mApp).getNextStartedActivity().getComponent());
    }
}

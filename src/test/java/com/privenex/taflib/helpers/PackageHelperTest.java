/*
 * Tests PackageHelper's queries against Robolectric's package manager, set up with three installed
 * packages: one with a home-category main activity, one with a launcher-category main activity,
 * and one with no activity. The tests check app labels, which packages count as launchers (home
 * screens), which are launchable, and whether a class name is an activity declared by a package.
 */
package com.privenex.taflib.helpers;

import static com.privenex.hibernatos.testing.AppTestUtil.installPackage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class PackageHelperTest {

    private Context mContext;
    private final ComponentName mHome = new ComponentName("com.example.home", "com.example.home.Home");
    private final ComponentName mNotes = new ComponentName("com.example.notes", "com.example.notes.Main");

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(mContext.getPackageManager());
        installPackage("com.example.home", "Home", 0);
        installPackage("com.example.notes", "Notes", 0);
        // Installed with no activity, so it stands for an app that cannot be launched.
        installPackage("com.example.service", "Service only", 0);

        pm.addActivityIfNotPresent(mHome);
        pm.addIntentFilterForActivity(mHome, filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME));
        pm.addActivityIfNotPresent(mNotes);
        pm.addIntentFilterForActivity(mNotes, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
    }

    /**
     * Adds CATEGORY_DEFAULT beside the given category, so the filter also matches queries that ask
     * only for default activities.
     */
    private static IntentFilter filter(String action, String category) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void labelOfInstalledAppAndEmptyForMissingOne() {
        assertEquals("Notes", PackageHelper.getAppLabel(mContext, "com.example.notes"));
        // A package that is not installed is expected to give an empty string, not null or an
        // exception.
        assertEquals("", PackageHelper.getAppLabel(mContext, "com.example.gone"));
    }

    @Test
    public void homeScreensAreTheLaunchers() {
        assertTrue(PackageHelper.getLauncherApps(mContext).contains("com.example.home"));
        assertTrue(PackageHelper.isLauncher(mContext, "com.example.home"));
        // Notes has a launcher activity but no home activity, so it is launchable yet not a
        // launcher.
        assertFalse(PackageHelper.isLauncher(mContext, "com.example.notes"));
    }

    @Test
    public void launchableOnlyWithLauncherActivity() {
        assertTrue(PackageHelper.isLaunchable(mContext, "com.example.notes"));
        assertFalse(PackageHelper.isLaunchable(mContext, "com.example.service"));
    }

    @Test
    public void userActivityIsADeclaredActivityOfThePackage() {
        assertTrue(PackageHelper.isUserActivity(mContext, "com.example.notes", "com.example.notes.Main"));
        // A class name from outside the package and a null name are both expected to give false.
        assertFalse(PackageHelper.isUserActivity(mContext, "com.example.notes", "android.widget.FrameLayout"));
        assertFalse(PackageHelper.isUserActivity(mContext, "com.example.notes", null));
    }
}

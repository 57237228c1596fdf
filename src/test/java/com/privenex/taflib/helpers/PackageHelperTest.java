package com.privenex.taflib.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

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
        install(pm, "com.example.home", "Home");
        install(pm, "com.example.notes", "Notes");
        install(pm, "com.example.service", "Service only");

        pm.addActivityIfNotPresent(mHome);
        pm.addIntentFilterForActivity(mHome, filter(Intent.ACTION_MAIN, Intent.CATEGORY_HOME));
        pm.addActivityIfNotPresent(mNotes);
        pm.addIntentFilterForActivity(mNotes, filter(Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER));
    }

    private static void install(ShadowPackageManager pm, String pkg, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        pm.installPackage(info);
    }

    private static IntentFilter filter(String action, String category) {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        return filter;
    }

    @Test
    public void labelOfInstalledAppAndEmptyForMissingOne() {
        assertEquals("Notes", PackageHelper.getAppLabel(mContext, "com.example.notes"));
        assertEquals("", PackageHelper.getAppLabel(mContext, "com.example.gone"));
    }

    @Test
    public void homeScreensAreTheLaunchers() {
        assertTrue(PackageHelper.getLauncherApps(mContext).contains("com.example.home"));
        assertTrue(PackageHelper.isLauncher(mContext, "com.example.home"));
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
        assertFalse(PackageHelper.isUserActivity(mContext, "com.example.notes", "android.widget.FrameLayout"));
        assertFalse(PackageHelper.isUserActivity(mContext, "com.example.notes", null));
    }
}

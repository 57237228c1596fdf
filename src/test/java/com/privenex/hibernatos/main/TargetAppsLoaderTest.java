/*
 * Checks the list the target-apps loader builds from five installed packages that are all on the
 * custom list: one package is disabled, and the close-all, close-user-apps and close-system-apps
 * settings are varied. The test asserts which entries appear and in what order.
 */
package com.privenex.hibernatos.main;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.privenex.hibernatos.db.AppEntity;
import com.privenex.hibernatos.db.CustomAppDB;
import com.privenex.hibernatos.model.TargetAppEntry;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.hibernatos.testing.AppTestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TargetAppsLoaderTest {

    /**
     * Joins the entry titles in the loader's own order into a string such as "[Alpha, Zed]", so
     * one assertEquals checks both membership and order.
     */
    private static String load(Context context) {
        List<String> titles = new ArrayList<>();
        for (TargetAppEntry entry : new TargetAppsLoader(context).loadInBackground()) {
            titles.add(entry.getAppTitle());
        }
        return titles.toString();
    }

    @Test
    public void userAppsThenSystemAppsByLabelWithoutDisabledOrSwitchedOffOnes() {
        AppTestUtil.freshApp();
        Context context = RuntimeEnvironment.getApplication();
        String[][] apps = {{"com.example.zed", "Zed"}, {"com.example.sys", "Sys"},
                {"com.example.alpha", "Alpha"}, {"com.example.off", "Off"}, {"com.example.core", "Core"}};
        // Labels that start with S or C get FLAG_SYSTEM, so Sys and Core are system apps and Zed,
        // Alpha and Off are user apps.
        for (String[] app : apps) {
            AppTestUtil.install(app[0], app[1], app[1].startsWith("S") || app[1].startsWith("C")
                    ? ApplicationInfo.FLAG_SYSTEM : 0);
            CustomAppDB.add(new AppEntity(app[0]));
        }
        // Off is disabled in the package manager, so it is expected to be missing even though it
        // was added to the custom list.
        context.getPackageManager().setApplicationEnabledSetting("com.example.off",
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        SettingsHelper.i().setCloseAll(false);
        SettingsHelper.i().setCloseSystemApps(true);
        // User apps come first, sorted by label (Alpha before Zed), then system apps sorted by
        // label (Core before Sys).
        assertEquals("[Alpha, Zed, Core, Sys]", load(context));

        // With user apps switched off, only the two system apps remain.
        SettingsHelper.i().setCloseUserApps(false);
        assertEquals("[Core, Sys]", load(context));

        // With close-all on, the loader returns no entries at all, whatever the other two switches
        // say.
        SettingsHelper.i().setCloseAll(true);
        assertEquals("[]", load(context));
    }
}

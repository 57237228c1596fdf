/*
 * Checks that a running Server reacts to package-added broadcasts by putting the new package into
 * the custom list. This happens only when the add-new-apps setting is on, the install is not a
 * replacement, and the package is not the app itself.
 */
package com.privenex.hibernatos.logic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.db.CustomAppDB;
import com.privenex.hibernatos.testing.AppTestUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnInstallAppReceiverTest {

    static void install(String pkg, boolean replacing) {
        // The package is passed as a "package:" data URI, and EXTRA_REPLACING marks an update to
        // an app that is already installed.
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg))
                .putExtra(Intent.EXTRA_REPLACING, replacing);
        App.getContext().sendBroadcast(added);
        // Idling the main looper makes the broadcast receivers run before the caller makes its
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theRunningServerAddsNewlyInstalledAppsToTheCustomListWhenTheSettingIsOn() {
        AppTestUtil.freshApp();
        // Only creating the Server is needed here; no activation is requested.
        Robolectric.buildService(Server.class).create();

        // Right after freshApp the setting is off, so a fresh install is ignored.
        install("com.example.off", false);
        assertFalse(CustomAppDB.exists("com.example.off"));

        App.settings().setAddNewAppsToCustomList(true);
        install("com.example.fresh", false);
        // Updates and the app's own package are skipped even with the setting on.
        install("com.example.updated", true);
        install(App.getContext().getPackageName(), false);
        assertTrue(CustomAppDB.exists("com.example.fresh"));
        assertFalse(CustomAppDB.exists("com.example.updated"));
        assertFalse(CustomAppDB.exists(App.getContext().getPackageName()));
    }
}

/*
 * Tests how ScreenManager handles the system screen-off timeout. Two lockNow calls must save the
 * user's value only once and write 1000 ms. restoreScreenTimeout must then write the saved value
 * back a single time and leave any later user change alone.
 */
package com.privenex.hibernatos.logic;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.provider.Settings;

import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.hibernatos.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The screen-off timeout that the sleep flow lowers and gives back. */
@RunWith(RobolectricTestRunner.class)
public class ScreenManagerTest {

    @Test
    public void lockKeepsTheUsersTimeoutOnceAndRestoreGivesItBack() {
        // the app's singletons as in a fresh process
        ContentResolver resolver = new AppDriver().app.getContentResolver();
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        ScreenManager.i().lockNow();
        // The second lockNow must not overwrite the saved 60000 with the 1000 that is already in
        // place.
        ScreenManager.i().lockNow();
        assertEquals(1000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, -1));
        assertEquals(60000, SettingsHelper.i().getSavedScreenTimeout());

        ScreenManager.i().restoreScreenTimeout();
        assertEquals(60000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, -1));
        // The user then sets 30000 by hand, and a second restore must leave it there, because the
        // first restore already used the saved value.
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 30000);
        ScreenManager.i().restoreScreenTimeout();
        assertEquals(30000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, -1));
    }
}

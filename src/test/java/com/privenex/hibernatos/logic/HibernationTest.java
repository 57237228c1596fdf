package com.privenex.hibernatos.logic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privenex.hibernatos.R;
import com.privenex.hibernatos.db.AppEntity;
import com.privenex.hibernatos.db.CustomAppDB;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.hibernatos.testing.AppDriver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The app's main job, from where a user starts it, through the whole chain. */
@RunWith(RobolectricTestRunner.class)
public class HibernationTest {
    AppDriver d;

    @Before
    public void setUp() {
        d = new AppDriver().grantAll();
        d.install("com.example.mail", "Mail", true);
        d.install("com.example.maps", "Maps", true);
        d.install("com.example.notes", "Notes", true);
    }

    @After
    public void tearDown() {
        d.release();
    }

    @Test
    public void startButtonStopsSelectedApps() {
        SettingsHelper.i().setCloseAll(false);
        CustomAppDB.add(new AppEntity("com.example.mail"));
        CustomAppDB.add(new AppEntity("com.example.maps"));
        d.startMain();
        assertEquals(Arrays.asList("com.example.mail", "com.example.maps", "com.example.notes"), d.list(R.id.running_apps_list));

        d.main.get().findViewById(R.id.start).performClick();
        assertTrue(d.runHibernation());
        assertEquals(Arrays.asList("Mail", "Maps"), d.overlayNames);
        assertEquals(Arrays.asList("Starting", "33%", "66%", "100%"), d.overlayProgress);
        d.backToMain();
        assertEquals(Arrays.asList("com.example.mail", "com.example.maps"), d.list(R.id.hibernated_apps_list));
        assertEquals(Arrays.asList("com.example.notes"), d.list(R.id.running_apps_list));
    }
}

package com.privenex.hibernatos;

import com.privenex.hibernatos.testing.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start program (not a test): opens the main screen with a few running apps, presses the start
 * button and runs a whole hibernation through the system's parts the driver plays, printing what
 * happens. mvn -q test -Dtest=StartHibernation -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartHibernation {

    @Test
    public void run() {
        AppDriver d = new AppDriver().grantAll();
        d.install("com.example.mail", "Mail", true);
        d.install("com.example.maps", "Maps", true);
        d.install("com.example.music", "Music", true);
        d.install("com.example.notes", "Notes", false);
        d.startMain();
        print(d, "before");

        System.out.println("press start (close all running user apps)");
        d.main.get().findViewById(R.id.start).performClick();
        boolean done = d.runHibernation();
        System.out.println("overlay names:    " + d.overlayNames);
        System.out.println("overlay progress: " + d.overlayProgress);
        System.out.println(done ? "run ended, overlay gone" : "run did not end in time");
        d.backToMain();
        print(d, "after");
        d.release();
    }

    private static void print(AppDriver d, String when) {
        System.out.println("running " + when + ":    " + d.list(R.id.running_apps_list));
        System.out.println("hibernated " + when + ": " + d.list(R.id.hibernated_apps_list));
    }
}

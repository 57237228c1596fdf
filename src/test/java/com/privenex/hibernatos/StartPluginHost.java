/*
 * Runs three host steps in order against the app under Robolectric and prints each one. First it
 * resolves the edit activity and opens it with a stored bundle. Then it changes the radio choice
 * and saves through the plug-in menu to read back the result bundle and blurb. Finally it
 * broadcasts the fire action with that bundle and reads which service the receiver started. Each
 * step's output feeds the next.
 */
package com.privenex.hibernatos;

import static com.twofortyfouram.locale.api.Intent.ACTION_EDIT_SETTING;
import static com.twofortyfouram.locale.api.Intent.ACTION_FIRE_SETTING;
import static com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE;
import static com.twofortyfouram.locale.api.Intent.EXTRA_STRING_BLURB;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Plays a Locale-compatible host for the plug-in (README, "Locale/Tasker plug-in"):
 * mvn -q test -Dtest=StartPluginHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartPluginHost {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();

        // 1. The host finds the plug-in's edit screen and opens it with the bundle it stored earlier
        ResolveInfo edit = app.getPackageManager().queryIntentActivities(new Intent(ACTION_EDIT_SETTING), 0).get(0);
        // Bundle in the form the edit screen reads when it opens; the checked line printed after
        // opening shows which choice it restored from it.
        Bundle stored = new Bundle();
        stored.putInt("com.privenex.hibernatos.extra.INT_VERSION_CODE", 1);
        stored.putInt("com.privenex.hibernatos.extra.INT_ACTION", 1);
        Intent open = new Intent(ACTION_EDIT_SETTING)
                .setComponent(new ComponentName(edit.activityInfo.packageName, edit.activityInfo.name))
                .putExtra(EXTRA_BUNDLE, stored);
        System.out.println("1. host opens " + edit.activityInfo.name + " with " + stored);
        // The intent is passed when the controller is built, so the activity already sees the
        // extras in onCreate.
        Activity editScreen = Robolectric.buildActivity(classOf(edit), open).setup().get();
        System.out.println("   checked: " + checked(editScreen));

        // 2. The user picks "Hibernate and sleep" and saves; the host reads the bundle and blurb
        ((RadioButton) editScreen.findViewById(R.id.radio_hibernateAndSleep)).performClick();
        // Clicks the library's save menu item; the result code and intent are read from the shadow
        // right after.
        shadowOf(editScreen).clickMenuItem(com.twofortyfouram.locale.api.R.id.twofortyfouram_locale_menu_save);
        ShadowActivity result = shadowOf(editScreen);
        Bundle bundle = result.getResultIntent().getBundleExtra(EXTRA_BUNDLE);
        System.out.println("2. result " + result.getResultCode() + ": bundle " + bundle
                + ", blurb \"" + result.getResultIntent().getStringExtra(EXTRA_STRING_BLURB) + "\"");

        // 3. The host fires the setting with the saved bundle; the plug-in starts its action
        Intent fire = new Intent(ACTION_FIRE_SETTING).putExtra(EXTRA_BUNDLE, bundle);
        System.out.println("3. host fires " + fire.getAction());
        // sendBroadcast only queues the delivery. Idling the main looper runs the receiver, and
        // the shadow application records any service it starts.
        app.sendBroadcast(fire);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService takes the oldest recorded service start and removes it from the
        // shadow's queue.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("   plug-in started " + started.getComponent().getShortClassName() + " " + started.getAction());
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(ResolveInfo info) {
        try {
            return (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hibernate wins if both buttons are checked; with neither checked the result is "nothing".
     */
    static String checked(Activity editScreen) {
        RadioButton hibernate = editScreen.findViewById(R.id.radio_hibernate);
        RadioButton sleep = editScreen.findViewById(R.id.radio_hibernateAndSleep);
        return hibernate.isChecked() ? "Hibernate" : sleep.isChecked() ? "Hibernate and sleep" : "nothing";
    }
}

/*
 * Drives MainActivity's options menu under Robolectric and follows each item's result. Settings
 * and About start FragmentWrapperActivity with a fragment key in the intent. The About screen is
 * then built from that captured intent and checked for its title, version text, button visibility,
 * the intents its buttons start, and the asset pages its two web dialogs load. Help starts no
 * activity and shows a dialog instead. Every click is followed by a main-looper idle so the queued
 * work runs before the result is read.
 */
package com.privenex.hibernatos.ui;

import static com.privenex.hibernatos.testing.AppTestUtil.freshApp;
import static com.privenex.hibernatos.testing.AppTestUtil.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.MainActivity;
import com.privenex.hibernatos.R;
import com.privenex.taflib.ui.windows.WebDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class AboutAndHelpTest {
    MainActivity mMain;

    @Before
    public void setUp() {
        // Runs before the activity is built, so singletons left by an earlier test are dropped and
        // the app starts over.
        freshApp();
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Asserts that the menu item was handled. Returns the activity intent the click started, or
     * null when it started none.
     */
    Intent menu(int id) {
        assertTrue(shadowOf(mMain).clickMenuItem(id));
        idle();
        return shadowOf(mMain).getNextStartedActivity();
    }

    /**
     * Works the same way as menu, but for a view on the About screen. Each call takes its own
     * started intent off the shadow's queue.
     */
    Intent click(FragmentWrapperActivity about, int id) {
        about.findViewById(id).performClick();
        idle();
        return shadowOf(about).getNextStartedActivity();
    }

    @Test
    public void menuOpensSettingsAndAboutWhoseButtonsLeadOut() throws Exception {
        Intent settings = menu(R.id.action_settings);
        assertEquals(FragmentWrapperActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals(FragmentWrapperActivity.FRAGMENT_SETTINGS, settings.getStringExtra(FragmentWrapperActivity.KEY_FRAGMENT));

        Intent intent = menu(R.id.action_about);
        assertEquals(FragmentWrapperActivity.FRAGMENT_ABOUT, intent.getStringExtra(FragmentWrapperActivity.KEY_FRAGMENT));
        // Robolectric only records the started intent, so the About activity is built and set up
        // from it here.
        FragmentWrapperActivity about = Robolectric.buildActivity(FragmentWrapperActivity.class, intent).setup().get();
        idle();
        assertEquals("About", about.getSupportActionBar().getTitle());
        String version = ((TextView) about.findViewById(R.id.tv_version)).getText().toString();
        // Passes the whole text as the message, so a failure shows what the version line actually
        // held.
        assertTrue(version, version.contains("v1.0\n"));
        assertEquals(View.GONE, about.findViewById(R.id.gdpr).getVisibility());
        // freshApp left Upgrader's paid flag false; with that state the upgrade button is expected
        // to be visible.
        assertEquals(View.VISIBLE, about.findViewById(R.id.upgrade).getVisibility());

        assertEquals("market://details?id=com.privenex.hibernatos", click(about, R.id.rate).getDataString());
        Intent mail = click(about, R.id.contact_us);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(App.VENDOR_EMAIL, mail.getData().getSchemeSpecificPart());
        assertEquals("https://social-one.example/example-vendor", click(about, R.id.social_facebook).getDataString());

        // Each pair holds a button id and a selector: 0 picks contributions.html, 1 picks
        // licenses.html.
        for (int[] button : new int[][]{{R.id.show_contributions, 0}, {R.id.show_legal_notices, 1}}) {
            String page = button[1] == 0 ? "contributions.html" : "licenses.html";
            click(about, button[0]);
            DialogFragment web = (DialogFragment) about.getSupportFragmentManager().findFragmentByTag(WebDialog.TAG);
            // Expects the WebView as the first child of the dialog's content view.
            WebView view = (WebView) ((ViewGroup) web.getDialog().findViewById(android.R.id.content)).getChildAt(0);
            assertEquals("file:///android_asset/" + page, shadowOf(view).getLastLoadedUrl());
            InputStream in = about.getAssets().open(page);
            // read returns -1 for an empty stream, so a value above zero shows that the asset
            // exists and is not empty.
            assertTrue(in.read() > 0);
            in.close();
            // Dismissing and idling closes this dialog before the next pass looks up the WebDialog
            // tag again.
            web.dismiss();
            idle();
        }
    }

    /**
     * Walks the view tree depth first. It returns true as soon as a TextView's whole text equals
     * the given text, so "Help" matches a TextView showing "Help" but not one showing "Help me".
     */
    static boolean shows(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return true;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void helpDialogShowsTheHelpAndCloses() {
        // Null here means the help item opened no activity.
        assertNull(menu(R.id.action_help));
        // HelpDialog is looked up under its simple class name as the fragment tag.
        DialogFragment help = (DialogFragment) mMain.getSupportFragmentManager().findFragmentByTag(HelpDialog.class.getSimpleName());
        AlertDialog dialog = (AlertDialog) help.getDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shows(dialog.getWindow().getDecorView(), mMain.getString(R.string.uiHelp_dialogTitle)));
        assertTrue(shows(dialog.getWindow().getDecorView(), mMain.getString(R.string.uiHelp_text)));

        // The negative button is expected to close the dialog once the looper has run.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }
}

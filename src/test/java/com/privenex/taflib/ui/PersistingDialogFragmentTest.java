/*
 * Checks that a PersistingDialogFragment shown by tag survives activity recreation as the same
 * instance and is still showing afterwards.
 */
package com.privenex.taflib.ui;

import static com.privenex.hibernatos.testing.AppTestUtil.idle;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PersistingDialogFragmentTest {

    @Test
    public void plainDialogStaysAcrossRotation() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class).setup();
        PersistingDialogFragment dialog = new PersistingDialogFragment();
        dialog.show(controller.get().getSupportFragmentManager(), "dialog");
        idle();

        // Recreation stands in for a rotation; assertSame needs the fragment manager to hand back
        // the very object shown before, not a new one.
        controller.recreate();
        idle();
        assertSame(dialog, controller.get().getSupportFragmentManager().findFragmentByTag("dialog"));
        assertTrue(dialog.isShowing());
    }
}

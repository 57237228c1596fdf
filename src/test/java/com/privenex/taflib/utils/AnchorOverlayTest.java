/*
 * Checks that AnchorOverlay keeps the fullscreen flag while it is not running, both after a start
 * and stop and before any start.
 */
package com.privenex.taflib.utils;

import static com.privenex.hibernatos.testing.AppTestUtil.idle;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnchorOverlayTest {

    private AnchorOverlay mOverlay;

    @Before
    public void setUp() {
        mOverlay = new AnchorOverlay(RuntimeEnvironment.getApplication());
    }

    @Test
    public void fullscreenWhileHiddenKeepsTheFlag() {
        mOverlay.start();
        idle();
        mOverlay.stop();
        idle();

        // Set only after stop(), so the flag must hold with no overlay shown.
        mOverlay.setFullscreen(true);
        assertTrue(mOverlay.isFullscreen());
    }

    @Test
    public void leavingFullscreenBeforeStart() {
        mOverlay.setFullscreen(false);
        assertFalse(mOverlay.isFullscreen());
    }
}

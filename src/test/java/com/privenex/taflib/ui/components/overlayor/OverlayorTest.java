/*
 * Drives an Overlayor with synthetic touch events to check that dragging its content past the left
 * edge pins it when only left pinning is enabled.
 */
package com.privenex.taflib.ui.components.overlayor;

import static com.privenex.hibernatos.testing.AppTestUtil.idle;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OverlayorTest {

    /**
     * Builds a single-pointer event with down time and event time both now and no meta state,
     * dispatches it, then recycles it back to the event pool.
     */
    private static void touch(View view, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void dragPastTheLeftEdgePinsLeftWithOnlyLeftPinningOn() {
        Context context = RuntimeEnvironment.getApplication();
        Overlayor overlayor = new Overlayor(context);
        FrameLayout content = new FrameLayout(context);
        overlayor.setContentView(content);
        overlayor.setLeftPinnedView(new View(context));
        overlayor.setDragHandles(Collections.<View>singletonList(content));
        overlayor.enableLeftPinning(true);
        overlayor.show(100, 100);
        idle();

        touch(content, MotionEvent.ACTION_DOWN, 110, 110);
        // Moves from x 110 to x -100 at the same y, 210 pixels to the left, ending beyond the left
        // edge.
        touch(content, MotionEvent.ACTION_MOVE, -100, 110);
        assertTrue(overlayor.isPinned());
    }
}

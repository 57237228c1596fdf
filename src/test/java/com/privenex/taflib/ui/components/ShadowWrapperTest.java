/*
 * Checks that a ShadowWrapper made in code, with no layout attributes, paints its drop shadow in
 * DEFAULT_SHADOW_COLOR once laid out.
 */
package com.privenex.taflib.ui.components;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShadowWrapperTest {

    @Test
    public void wrapperBuiltInCodeDrawsTheDefaultShadow() {
        ShadowWrapper wrapper = new ShadowWrapper(RuntimeEnvironment.getApplication());
        wrapper.setPadding(10, 10, 10, 10);
        // Measures at exactly 100 by 100 so that the layout below sets the same size the measure
        // gave.
        int size = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        wrapper.measure(size, size);
        // the size change draws the shadow into the wrapper's background
        wrapper.layout(0, 0, 100, 100);

        assertEquals(ShadowWrapper.DEFAULT_SHADOW_COLOR, wrapper.mDropShadowPaint.getColor());
    }
}

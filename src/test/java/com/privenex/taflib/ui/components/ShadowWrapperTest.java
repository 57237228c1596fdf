package com.privenex.taflib.ui.components;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShadowWrapperTest {

    @Test
    public void wrapperBuiltInCodeDrawsTheDefaultShadow() {
        ShadowWrapper wrapper = new ShadowWrapper(RuntimeEnvironment.getApplication());
        wrapper.setPadding(10, 10, 10, 10);
        int size = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY);
        wrapper.measure(size, size);
        wrapper.layout(0, 0, 100, 100);

        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        wrapper.draw(new Canvas(bitmap));
        // the middle of the shadow, well inside its blur
        assertEquals(Color.alpha(ShadowWrapper.DEFAULT_SHADOW_COLOR), Color.alpha(bitmap.getPixel(50, 50)));
    }
}

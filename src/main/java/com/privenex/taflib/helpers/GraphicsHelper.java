package com.privenex.taflib.helpers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RectShape;

public class GraphicsHelper {
    /** Any other shape value gives a rectangle. */
    public static final int SHAPE_OVAL = 1;

    /**
     * A radial gradient from the centre (first colour) to the edge, filling the shape at
     * whatever size the drawable gets. Positions (0..1) place the colours along the radius.
     */
    public static Drawable createRGradient(int shape, final int[] colors, final float[] positions) {
        ShapeDrawable drawable = new ShapeDrawable(shape == SHAPE_OVAL ? new OvalShape() : new RectShape());
        drawable.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                float radius = Math.max(1f, Math.min(width, height) / 2f);
                return new RadialGradient(width / 2f, height / 2f, radius, colors, positions, Shader.TileMode.CLAMP);
            }
        });
        return drawable;
    }

    /** The drawable at its intrinsic size (at least 1x1 px). */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}

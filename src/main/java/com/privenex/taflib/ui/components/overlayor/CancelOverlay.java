/*
 * Shows one plain View with an oval GradientDrawable background as its own system window, added
 * and removed through the WindowManager. The mIsShowing flag keeps addView and removeView from
 * running twice. enbleHoverState changes the hover flag and the circle colour together. A caller
 * can compare a drag position against getBounds() and set the hover state from the result.
 */
package com.privenex.taflib.ui.components.overlayor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.privenex.taflib.helpers.DisplayHelper;

/**
 * Round drop target shown near the bottom of the screen while an overlay is dragged. It turns red
 * while hovered; dropping the overlay there removes it.
 */
public class CancelOverlay {
    private static int COLOR_NORMAL = Color.parseColor("#99555555");
    private static int COLOR_HOVER = Color.parseColor("#CCD32F2F");

    private WindowManager mWinManager;
    private WindowManager.LayoutParams mLayoutParams;
    private View mView;
    private GradientDrawable mCircle;
    private boolean mIsShowing = false;
    private boolean mIsHovering = false;

    public CancelOverlay(Context context) {
        mWinManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int size = DisplayHelper.dpToPx(context, 64);

        mCircle = new GradientDrawable();
        mCircle.setShape(GradientDrawable.OVAL);
        mView = new View(context);
        mView.setBackground(mCircle);

        // TYPE_APPLICATION_OVERLAY is required from Android O on, and older versions use
        // TYPE_PHONE. Either type needs the draw-over-other-apps permission.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // The target never takes touches: the dragged overlay keeps them.
        mLayoutParams = new WindowManager.LayoutParams(size, size, type,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        mLayoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // With bottom gravity, y counts up from the screen's bottom edge, so the circle sits one
        // diameter (64dp) above it.
        mLayoutParams.y = size;
    }

    public void show() {
        if (!mIsShowing) {
            // Each show starts in the normal colour, whatever hover state the last drag left.
            enbleHoverState(false);
            mWinManager.addView(mView, mLayoutParams);
            mIsShowing = true;
        }
    }

    public void hide() {
        // The guard matters because removing a view that is not attached throws.
        if (mIsShowing) {
            mWinManager.removeView(mView);
            mIsShowing = false;
        }
    }

    public boolean isShowing() {
        return mIsShowing;
    }

    public boolean isHoveringStateEnabled() {
        return mIsHovering;
    }

    public void enbleHoverState(boolean enable) {
        mIsHovering = enable;
        mCircle.setColor(enable ? COLOR_HOVER : COLOR_NORMAL);
    }

    /** The target's area in screen coordinates. */
    public Rect getBounds() {
        int[] location = new int[2];
        // Before the window has been laid out, its size is zero and the rect is empty.
        mView.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + mView.getWidth(), location[1] + mView.getHeight());
    }
}

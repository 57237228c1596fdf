/*
 * Keeps the selector's geometry in its parent's MarginLayoutParams. Touch handling rewrites the
 * margins or the width and height and calls setLayoutParams, which moves or resizes the view;
 * drawing only fills and outlines whatever bounds result. The colour setters only store values,
 * and setup() builds the paints from them. The outline switches to the active colour for the
 * length of a touch.
 */
package com.privenex.taflib.ui.components.hotspot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.privenex.taflib.helpers.DisplayHelper;

/**
 * Rectangle the user places by touch inside its parent: dragging moves it, dragging its
 * bottom-right corner resizes it. Its position is its left/top margin, its size that of its
 * layout params.
 */
public class RectSelectorView extends View {
    private int mBgColor;
    private int mSelectorColor;
    private int mSelectorActiveColor;
    private Paint mBgPaint = new Paint();
    private Paint mSelectorPaint = new Paint();
    /**
     * Side of the square resize handle, 24dp in pixels. It also sets the stroke width, the
     * smallest allowed size and the touch margin.
     */
    private int mHandleSize;
    private boolean mIsActive = false;
    private boolean mIsResizing;
    private float mStartX;
    private float mStartY;
    private int mStartLeft;
    private int mStartTop;
    private int mStartWidth;
    private int mStartHeight;

    public RectSelectorView(Context context) {
        super(context);
        mHandleSize = DisplayHelper.dpToPx(context, 24);
    }

    public void setBgColor(int color) {
        mBgColor = color;
    }

    public void setSelectorColor(int color) {
        mSelectorColor = color;
    }

    public void setSelectorActiveColor(int color) {
        mSelectorActiveColor = color;
    }

    /** Applies the colours; call after setting them. */
    public void setup() {
        mBgPaint.setColor(mBgColor);
        mSelectorPaint.setStyle(Paint.Style.STROKE);
        // The stroke is a sixth of the handle, e.g. 8px for a 48px handle.
        mSelectorPaint.setStrokeWidth(mHandleSize / 6f);
        updateSelectorColor();
    }

    private void updateSelectorColor() {
        mSelectorPaint.setColor(mIsActive ? mSelectorActiveColor : mSelectorColor);
        // Invalidating here is what repaints the outline in its new colour when a touch starts or
        // ends.
        invalidate();
    }

    /**
     * Requires the parent to give MarginLayoutParams, or this cast throws.
     */
    private ViewGroup.MarginLayoutParams params() {
        return (ViewGroup.MarginLayoutParams) getLayoutParams();
    }

    public Point getPosition() {
        return new Point(params().leftMargin, params().topMargin);
    }

    public void setPosition(int x, int y) {
        ViewGroup.MarginLayoutParams lp = params();
        lp.leftMargin = x;
        lp.topMargin = y;
        // Setting the params again requests a layout, so the new margins move the view.
        setLayoutParams(lp);
    }

    /** The rect in its parent, grown by half a handle on each side so touches on the border count. */
    public Rect getAugmentedRect() {
        // Example: margins 10,20, size 100x50 and a 48px handle give a margin of 24 and Rect(-14,
        // -4, 134, 94).
        int margin = mHandleSize / 2;
        ViewGroup.MarginLayoutParams lp = params();
        return new Rect(lp.leftMargin - margin, lp.topMargin - margin,
                lp.leftMargin + lp.width + margin, lp.topMargin + lp.height + margin);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centred on its path, so insetting by half its width keeps the whole outline
        // inside the view.
        float half = mSelectorPaint.getStrokeWidth() / 2;
        canvas.drawRect(0, 0, getWidth(), getHeight(), mBgPaint);
        canvas.drawRect(half, half, getWidth() - half, getHeight() - half, mSelectorPaint);
        // The handle is a square one handle wide in the bottom-right corner, the same area that
        // ACTION_DOWN treats as the resize zone.
        canvas.drawRect(getWidth() - mHandleSize, getHeight() - mHandleSize, getWidth() - half, getHeight() - half, mSelectorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ViewGroup.MarginLayoutParams lp = params();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The view-local touch position chooses between resize and move for the whole
                // gesture.
                mIsResizing = event.getX() >= getWidth() - mHandleSize && event.getY() >= getHeight() - mHandleSize;
                // Raw screen coordinates are used because the view moves under the finger, which
                // would shift local coordinates during a drag.
                mStartX = event.getRawX();
                mStartY = event.getRawY();
                mStartLeft = lp.leftMargin;
                mStartTop = lp.topMargin;
                mStartWidth = lp.width;
                mStartHeight = lp.height;
                mIsActive = true;
                updateSelectorColor();
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = Math.round(event.getRawX() - mStartX);
                int dy = Math.round(event.getRawY() - mStartY);
                if (mIsResizing) {
                    // Size never goes below one handle: a start width of 200 dragged by -300 gives
                    // max(48, -100) = 48 for a 48px handle.
                    lp.width = Math.max(mHandleSize, mStartWidth + dx);
                    lp.height = Math.max(mHandleSize, mStartHeight + dy);
                } else {
                    lp.leftMargin = mStartLeft + dx;
                    lp.topMargin = mStartTop + dy;
                }
                setLayoutParams(lp);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsActive = false;
                updateSelectorColor();
                break;
        }
        // Returning true for every event keeps the move and up events of the gesture coming to
        // this view.
        return true;
    }
}

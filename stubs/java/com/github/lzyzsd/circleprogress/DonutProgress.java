// Stand-in for com.github.lzyzsd.circleprogress.DonutProgress (the circle-progress library's only
// served version, 1.1.0, has no setText(String) and no setProgress(float), which the app calls):
// a small view drawing a ring filled clockwise from the
// top to progress/max, with the given text in the middle.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class DonutProgress extends View {
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mProgress = 0f;
    private int mMax = 100;
    private String mText = "";

    public DonutProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        // The layout's android:textColor, else the theme's textColorPrimary (ids in ascending order)
        TypedArray a = context.obtainStyledAttributes(attrs,
                new int[]{android.R.attr.textColorPrimary, android.R.attr.textColor});
        mTextPaint.setColor(a.getColor(1, a.getColor(0, Color.DKGRAY)));
        a.recycle();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    public void setText(String text) {
        mText = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 10f;
        mRingPaint.setStrokeWidth(stroke);
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float top = (getHeight() - size) / 2f + stroke / 2f;
        mRect.set(left, top, left + size - stroke, top + size - stroke);

        mRingPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mRect, 0f, 360f, false, mRingPaint);
        mRingPaint.setColor(0xFF2E86DE);
        float sweep = mMax > 0 ? 360f * Math.min(mProgress, mMax) / mMax : 0f;
        canvas.drawArc(mRect, -90f, sweep, false, mRingPaint);

        if (mText != null) {
            mTextPaint.setTextSize(size / 7f);
            float y = mRect.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
            canvas.drawText(mText, mRect.centerX(), y, mTextPaint);
        }
    }
}

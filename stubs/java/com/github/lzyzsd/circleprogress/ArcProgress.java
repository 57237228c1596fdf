// Stand-in for com.github.lzyzsd.circleprogress.ArcProgress (the circle-progress library's only
// served version, 1.1.0, lacks the DonutProgress members that the app calls, and this class comes
// with that one in the same library): a small view drawing a 270-degree arc filled to
// progress/max, with the progress and its suffix (e.g. "42%") in the middle.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ArcProgress extends View {
    private static final float ARC_ANGLE = 270f;

    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mProgress = 0;
    private int mMax = 100;
    /**
     * Empty by default in this stub; the library's default suffix is "%".
     */
    private String mSuffixText = "";

    public ArcProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        // Passes no AttributeSet, so colours, widths and text set in the layout are not read,
        // unlike the library's ArcProgress, which reads its own styled attributes.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
        mTextPaint.setColor(a.getColor(0, Color.DKGRAY));
        a.recycle();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setSuffixText(String suffixText) {
        mSuffixText = suffixText;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size / 12f;
        mArcPaint.setStrokeWidth(stroke);
        float left = (getWidth() - size) / 2f + stroke / 2f;
        float top = (getHeight() - size) / 2f + stroke / 2f;
        mRect.set(left, top, left + size - stroke, top + size - stroke);

        float start = 270f - ARC_ANGLE / 2f;
        float done = mMax > 0 ? ARC_ANGLE * Math.min(mProgress, mMax) / mMax : 0f;
        mArcPaint.setColor(Color.LTGRAY);
        canvas.drawArc(mRect, start, ARC_ANGLE, false, mArcPaint);
        mArcPaint.setColor(0xFF2E86DE);
        canvas.drawArc(mRect, start, done, false, mArcPaint);

        mTextPaint.setTextSize(size / 4f);
        float y = mRect.centerY() - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        canvas.drawText(mProgress + mSuffixText, mRect.centerX(), y, mTextPaint);
    }
}

/*
 * Frame layout that paints a blurred drop shadow, as a rectangle or an oval, behind its children
 * and removes the shadow while it is pressed. The shadow is rendered into an off-screen bitmap
 * that is created in onSizeChanged and redrawn by updateUI on touch down, up and cancel; onDraw
 * only copies that bitmap to the screen. Shadow colour and shape come from XML attributes or
 * setters. The largest padding sets both the blur radius and how far the shadow shape is inset.
 */
package com.privenex.taflib.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.privenex.taflib.R;
import com.privenex.taflib.helpers.GraphicsHelper;
import com.privenex.taflib.helpers.LangHelper;
import com.privenex.taflib.helpers.LogHelper;

public class ShadowWrapper extends FrameLayout{

    public static String TAG = ShadowWrapper.class.getSimpleName();
    public static int SHAPE_RECT = 0;
    public static int SHAPE_OVAL = 1;
    /**
     * SHAPE_MAX is the upper bound used when reading the shape attribute from XML.
     */
    public static int SHAPE_MAX = 1;

    public static int DEFAULT_SHAPE = SHAPE_RECT;
    /**
     * The alpha byte 0x99 (153 of 255) makes the default shadow roughly 60% opaque black.
     */
    public static int DEFAULT_SHADOW_COLOR = Color.parseColor("#99000000");


    float mDropShadowSize;
    Paint mDropShadowPaint;

    Bitmap mBackground;
    Canvas mBackgroundCanvas;

    /**
     * These stay -1 until the first onSizeChanged, and no bitmap exists before then.
     */
    int mWidth = -1;
    int mHeight = -1;
    /**
     * Set between touch down and up or cancel; while it is true dropShadow draws nothing, so a
     * pressed view has no shadow.
     */
    boolean mIsPressed = false;

    private int mShape;
    private int mShadowColor = DEFAULT_SHADOW_COLOR;

    private Paint backgroundPaint;

    public ShadowWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.ShadowWrapper);
        // The loop visits only the attributes actually given in XML; the others keep their field
        // defaults.
        int n = typeArray.getIndexCount();
        for (int i = 0; i < n; ++i) {
            int attr = typeArray.getIndex(i);

            if ( attr == R.styleable.ShadowWrapper_android_color   ) {
                mShadowColor = typeArray.getColor(attr, DEFAULT_SHADOW_COLOR);
            }
            else if ( attr == R.styleable.ShadowWrapper_taf_shape   ) {
                // The XML shape value passes through LangHelper.clamp with bounds 0 and SHAPE_MAX
                // before it is stored.
                mShape = LangHelper.clamp(typeArray.getInt(attr, DEFAULT_SHAPE), 0, SHAPE_MAX);
            }
        }

        typeArray.recycle();

        // Both constructors end in init, after the attributes are read, so the paints and touch
        // listener exist in either case.
        init();
    }

    public ShadowWrapper(Context context) {
        super(context, null);
        init();
    }

    private void drawBackground(Canvas canvas){
        // The bitmap is null until the view has had a positive size; in that case nothing is
        // drawn.
        if ( mBackground == null){
            LogHelper.logw(TAG, "Background not created");
            return;
        }

        canvas.drawBitmap(mBackground,0,0,backgroundPaint);
    }

    private void dropShadow(Canvas canvas){

        // The largest of the four paddings is used as the blur radius below.
        int padding = LangHelper.max(new Integer[]{getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom()});

        if ( !mIsPressed ){

            RectF rect = new RectF();
            // Each edge sits 2*padding minus that side's own padding in from the border, which is
            // never less than padding, so the blur fits inside the bitmap. Example: paddings 10,
            // 10, 10, 20 give padding 20, a left and top of 30, right w-30 and bottom h-20.
            rect.set(padding*2 - getPaddingLeft(),
                    padding*2 - getPaddingTop(),
                    mWidth - (padding*2 - getPaddingRight()),
                    mHeight - (padding*2 - getPaddingBottom()));


            mDropShadowPaint.setColor(mShadowColor);
            mDropShadowPaint.setMaskFilter(new BlurMaskFilter(padding, BlurMaskFilter.Blur.NORMAL));
            if ( mShape == SHAPE_OVAL )
                canvas.drawOval(rect, mDropShadowPaint);
            else
                canvas.drawRect(rect, mDropShadowPaint);

        }
    }

    private void initBackground(){
        // Only before Honeycomb is the previous bitmap recycled explicitly; on later versions the
        // old bitmap is simply replaced.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && mBackground != null) {
            mBackground.recycle();
        }

        // ARGB_8888 keeps an alpha channel, so the cleared areas stay transparent and the blur
        // fades out smoothly.
        mBackground = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mBackgroundCanvas = new Canvas(mBackground);

    }


    private void regenerateBackground(){

        // CLEAR mode erases the previous shadow, so the pressed state ends up with an empty bitmap
        // rather than a stale shadow.
        mBackgroundCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        dropShadow(mBackgroundCanvas);
    }

    /**
     * This relies on mBackgroundCanvas, which onSizeChanged creates once the view has a positive
     * size.
     */
    private void updateUI(){
        regenerateBackground();
        invalidate();
    }

    Drawable createShadow(){
        int[] colors = new int[] { Color.parseColor("#000000"), Color.parseColor("#00777777") };
        return GraphicsHelper.createRGradient(GraphicsHelper.SHAPE_OVAL,
                colors, new float[]{0.0f,1f});

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        LogHelper.log(TAG, "Override");
        if ( ev.getAction() == MotionEvent.ACTION_DOWN ) {
            mIsPressed = true;
                updateUI();
        }
        else if ( ev.getAction() == MotionEvent.ACTION_UP  || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            mIsPressed = false;
            updateUI();
        }

        return super.dispatchTouchEvent(ev);
    }



    void init(){
        // FrameLayout skips onDraw by default, so without this line the shadow bitmap would never
        // be painted.
        this.setWillNotDraw(false);
        this.setClickable(true);

        mDropShadowPaint = new Paint();
        mDropShadowPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
        mDropShadowPaint.setDither(true);

        mDropShadowPaint.setStyle(Paint.Style.FILL);

        backgroundPaint = new Paint();
        backgroundPaint.setFilterBitmap(true);
        backgroundPaint.setDither(true);

        setOnTouchListener(new OnTouchListener(){

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                LogHelper.log(TAG, "onTouch");
                if ( ev.getAction() == MotionEvent.ACTION_DOWN ) {
                    mIsPressed = true;
                    updateUI();
                }
                else if ( ev.getAction() == MotionEvent.ACTION_UP  || ev.getAction() == MotionEvent.ACTION_CANCEL) {
                    mIsPressed = false;
                    updateUI();
                }

                // Returning false lets the event continue to the normal click and touch handling.
                return false;
            }
        });

    }
    protected void initSizes(){
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();

    }
    @Override
    protected void onDraw(Canvas canvas) {
        LogHelper.log(TAG, "onDraw");
        drawBackground(canvas);
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        LogHelper.log(TAG, "onSizeChanged" +  w + ":" + h);
        initSizes();

        // Bitmap.createBitmap rejects zero sizes, so a view laid out with no width or height keeps
        // its old bitmap, if it has one.
        if ( mWidth > 0 && mHeight > 0) {
            initBackground();
            regenerateBackground();
        }
    }

    /**
     * Neither setter redraws; the new value appears at the next touch or size change.
     */
    public void setShadowColor(int shadowColor) {
        mShadowColor = shadowColor;
    }

    public void setShape(int shape) {
        mShape = shape;
    }
}

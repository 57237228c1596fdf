/*
 * Floating system window that shows a rectangular hotspot above other apps, in one of two modes.
 * In display mode the window has the hotspot's own size and position, clamped to the screen, and
 * passes touch down, touch up and clicks to registered listeners. In edit mode a full-screen
 * window holds a RectSelectorView; a tap that both starts and ends outside the selected rect
 * reports the new position and size through onHotspotChanged and closes the overlay. start stores
 * the geometry and calls show through showOnUi; show adds the window and uses a one-time layout
 * listener to fit the views to the mode. The visible and started flags are guarded by the instance
 * lock.
 */
package com.privenex.taflib.ui.components.hotspot;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.privenex.taflib.R;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ResHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.Dimension;
import com.privenex.taflib.types.Size;
import com.privenex.taflib.types.WeakArrayList;

public class HotspotOverlay extends RelativeLayout {
    public static String TAG = HotspotOverlay.class.getSimpleName();

    /**
     * True only while this view is added to the window manager; show and hide check it so the view
     * is never added or removed twice.
     */
    private boolean mIsVisible = false;
    private WindowManager mWinManager;
    private WindowManager.LayoutParams mOverlayLayoutParams;
    public static int MODE_DISPLAY = 0;
    public static int MODE_EDIT = 1;
    /**
     * Set only in start, to MODE_DISPLAY or MODE_EDIT, and read by show and onViewLoaded.
     */
    private int mMode;

    protected Context mContext;
    private RectSelectorView mRectSelector;
    /**
     * mHotspot is shown in display mode and mRectSelector in edit mode; onViewLoaded hides
     * whichever one is not in use.
     */
    private View mHotspot = null;
    private boolean mIsAreaPointerMoving = false;

    /**
     * The requested geometry from start; show uses it for the window and onViewLoaded uses it for
     * the child views.
     */
    private Dimension mHotspotSize;
    private Point mHotspotPosition;
    private Handler mUiHandler;
    private boolean mIsStarted = false;

    protected WeakArrayList<HotspotListener> mListeners;


    public HotspotOverlay(Context context){
        super(context);
        mContext = context;

        // A Handler created this way runs on the looper of the thread that constructs the overlay;
        // the OnUi orientation methods post to it.
        mUiHandler = new Handler();

        initWinManager();
        initView();

        mListeners= new WeakArrayList<HotspotListener>();
    }

    void initWinManager(){
        mOverlayLayoutParams = new WindowManager.LayoutParams();
        // Both window types need the system alert window permission. Apps targeting Android O or
        // later must use TYPE_APPLICATION_OVERLAY.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // A translucent format lets the transparent parts of the overlay show the apps beneath it.
        mOverlayLayoutParams.format = PixelFormat.TRANSLUCENT;
        // With TOP|LEFT gravity, the window's x and y are offsets from the top-left corner of the
        // screen.
        mOverlayLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;

        mWinManager = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE));
    }


    void initView(){
        // Configure the overlay container.
        LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        setLayoutParams(containerParams);

        setFocusable(true);
        setFocusableInTouchMode(true);
        setClickable(true);

        // Configure the visible hotspot view
        mHotspot = new View(mContext);
        // The 100x100 sizes are placeholders; onViewLoaded resizes the view to the requested size.
        LayoutParams hotspotParams = new LayoutParams(100,100);
        mHotspot.setBackgroundColor(Color.TRANSPARENT);
        mHotspot.setFocusable(true);
        mHotspot.setClickable(true);
        addView(mHotspot, hotspotParams);

        // Configure the view that renders the editable hotspot rect.
        mRectSelector = new RectSelectorView(mContext);
        LayoutParams selectorParams = new LayoutParams(100,100);

        addView(mRectSelector, selectorParams);
        mRectSelector.setBgColor(ResHelper.getResColor(mContext, R.color.hotspot_bc));
        mRectSelector.setSelectorColor(ResHelper.getResColor(mContext, R.color.hotspot_selector_normalColor));
        mRectSelector.setSelectorActiveColor(ResHelper.getResColor(mContext, R.color.hotspot_selector_ActiveColor));
        mRectSelector.setup();

        mHotspot.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                notifyHotspotClickedListeners();
            }
        });


        mHotspot.setOnTouchListener(new OnTouchListener() {
            // isTouchDown makes sure touch-up listeners fire only after a down seen by this
            // listener. Returning false lets the click listener still receive the gesture.
            boolean isTouchDown = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if ( event.getAction() == MotionEvent.ACTION_DOWN){
                    isTouchDown = true;

                    Vibrator vibe = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                    // Each press gives a short 20 ms vibration; this needs the VIBRATE permission.
                    vibe.vibrate(20);

                    notifyHotspotTouchDownListeners();

                }
                else if ( event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL ){
                    if ( isTouchDown )
                        notifyHotspotTouchUpListeners();

                    isTouchDown = false;

                }

                return false;
            }
        });

        mHotspotPosition = new Point();
        mHotspotSize = new Dimension();

    }

    private Point getHotspotPosition(){
        // Returns a new Point, so callers get a snapshot of the selector's position.
        return new Point(mRectSelector.getPosition());
    }
    private Size getHotspotSize(){
        Size size = new Size();
        // The size is read from the selector's layout params, not from its measured size.
        LayoutParams layoutParams = (LayoutParams) mRectSelector.getLayoutParams();

        size.width = layoutParams.width;
        size.height = layoutParams.height;

        return size;
    }
    /**
     * Used by the touch handlers to decide whether a touch falls outside the hotspot. Edit mode
     * uses the selector's augmented rect; display mode builds the rect from the hotspot view's
     * location in the window and its size.
     */
    private Rect getHotspotRect(){
        Rect rect;

        if ( mMode == MODE_EDIT)
            rect = mRectSelector.getAugmentedRect();
        else{
            Point location= ViewHelper.getLocationInWindow(mHotspot);
            rect = new Rect(location.x, location.y, location.x + mHotspot.getWidth(), location.y + mHotspot.getHeight());
        }

        return rect;
    }

    /**
     * Runs once after each show, on the first layout. In display mode the window itself is already
     * positioned, so only the size is applied; in edit mode the selector is also moved inside the
     * full-screen window.
     */
    private void onViewLoaded(){
        LogHelper.log(TAG, "onViewLoaded");
        if ( mMode ==  MODE_DISPLAY){
            LogHelper.log("Hotspot visible");

            mHotspot.setVisibility(View.VISIBLE);
            mRectSelector.setVisibility(View.GONE);
            ViewHelper.resizeView(mHotspot, mHotspotSize.width, mHotspotSize.height);
        }
        else if ( mMode ==  MODE_EDIT){
            mRectSelector.setVisibility(View.VISIBLE);
            mHotspot.setVisibility(View.GONE);
            mRectSelector.setPosition(mHotspotPosition.x, mHotspotPosition.y);
            ViewHelper.resizeView(mRectSelector, mHotspotSize.width, mHotspotSize.height);
        }
    }


    private void onViewUnloaded(){
        LogHelper.log(TAG, "onViewUnloaded");

    }



    public void hide() {
        // Removes the window only while it is visible, so a second call does nothing. It also
        // clears the started flag.
        synchronized (HotspotOverlay.this) {
            if (mIsVisible) {

                mWinManager.removeView(this);
                mIsVisible = false;
                mIsStarted = false;
            }
        }
    }

    public void end(){
        synchronized (HotspotOverlay.this){
            if ( mIsVisible)
                hide();
        }
    }

    public void show() {
        synchronized (HotspotOverlay.this) {
            if (!mIsVisible) {
                mIsStarted = true;

                // used to inform when the view is ready
                final HotspotOverlay view = this;
                // The listener is registered before addView so that the first layout triggers it.
                // It then removes itself, so onViewLoaded runs once per show.
                getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        ViewHelper.removeOnGlobalLayoutListener(view, this);
                        onViewLoaded();
                    }
                });

                if (mMode ==  MODE_DISPLAY) {

                    Size size = DisplayHelper.getScreenSize(mContext);
                    LogHelper.log("MODE_DISPLAY mHotspotPosition x:"+ mHotspotPosition.x + " , y:" + mHotspotPosition.y);

                    mOverlayLayoutParams.width = mHotspotSize.width;
                    mOverlayLayoutParams.height =  mHotspotSize.height;
                    mOverlayLayoutParams.x = mHotspotPosition.x;
                    mOverlayLayoutParams.y = mHotspotPosition.y;

                    // Keeps the whole hotspot on screen. Example: on a screen 1920 high, a
                    // 200-high hotspot at y=1800 gives 2000 >= 1920, so y becomes 1720; a negative
                    // y becomes 0.
                    if ( mOverlayLayoutParams.y < 0 )
                        mOverlayLayoutParams.y = 0;
                    else if ( mOverlayLayoutParams.y + mHotspotSize.height >= size.height)
                        mOverlayLayoutParams.y = size.height - mHotspotSize.height;

                    if ( mOverlayLayoutParams.x < 0 )
                        mOverlayLayoutParams.x = 0;
                    else if ( mOverlayLayoutParams.x + mHotspotSize.width >= size.width)
                        mOverlayLayoutParams.x = size.width - mHotspotSize.width;

                    LogHelper.log("MODE_DISPLAY x:"+ mOverlayLayoutParams.x + " , y:" + mOverlayLayoutParams.y);
                    LogHelper.log("MODE_DISPLAY w:"+ mHotspotSize.width + " , w:" + mHotspotSize.height);


                    // NOT_FOCUSABLE sends key input to the app below, and NOT_TOUCH_MODAL passes
                    // touches outside the small window to the windows behind. Edit mode leaves the
                    // window focusable.
                    mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                }
                else if ( mMode ==  MODE_EDIT){

                    mOverlayLayoutParams.width = LayoutParams.MATCH_PARENT;
                    mOverlayLayoutParams.height =  LayoutParams.MATCH_PARENT;
                    mOverlayLayoutParams.x = 0;
                    mOverlayLayoutParams.y = 0;

                    mOverlayLayoutParams.flags =  WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                }

                mWinManager.addView(this, mOverlayLayoutParams);
                mIsVisible = true;
            }
        }
    }

    public void start(int mode,int x, int y, int width, int height) {
        // The geometry is always stored. If the overlay is already visible in the same mode,
        // nothing is redrawn until the next show; a change of mode hides the window and re-adds it
        // in the new mode.
        synchronized (HotspotOverlay.this) {
            mHotspotPosition.x = x;
            mHotspotPosition.y = y;
            mHotspotSize.width = width;
            mHotspotSize.height = height;

            if (!mIsVisible) {
                mMode = mode;
                showOnUi();
            } else if ( mode != mMode ){
                mMode = mode;
                end();
                showOnUi();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        onViewUnloaded();
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key closes the overlay only while it is visible and the window has key focus,
        // which display mode's not-focusable flag withholds.
        if (keyCode == KeyEvent.KEYCODE_BACK && mIsVisible ) {
            end();
        }
        return super.onKeyDown(keyCode, event);
    }

    void onTouchDown(int x, int y){
        // Marks only presses that start outside the hotspot rect; presses inside are left to the
        // hotspot and selector.
        if (!getHotspotRect().contains(x, y))
            mIsDownTouched = true;
    }

    private boolean mIsDownTouched = false;
    void onTouchUp(int x, int y){
        // The change is committed only when both the press and the release are outside the rect:
        // listeners get the current selector geometry and the overlay closes. In every case the
        // flag is reset for the next gesture.
        if ( mIsDownTouched ) {
            if (!getHotspotRect().contains(x, y)) {

                notifyHotspotChangedListeners(getHotspotPosition(), getHotspotSize());

                end();
            }
        }
        mIsDownTouched = false;
    }

    public boolean onTouchEvent(MotionEvent event) {
        int x;
        int y;
        int action = event.getAction();


        // These coordinates are relative to this overlay view.
        x = (int) event.getX();
        y = (int) event.getY();

        if ( action == MotionEvent.ACTION_DOWN)
            onTouchDown(x,y);
        else if ( action == MotionEvent.ACTION_UP)
            onTouchUp(x,y);

        return false;
    }



    public void lockOrientation(){
        // Pins the window to the orientation it has now through screenOrientation; this has effect
        // only while the window is added.
        if (mIsVisible) {
            int orientation = DisplayHelper.getScreenOrientation(mContext);

            mOverlayLayoutParams.screenOrientation = orientation;
            mWinManager.updateViewLayout(this, mOverlayLayoutParams);
        }
    }
    public void unlockOrientation(){
        synchronized (HotspotOverlay.this) {
            if ( mIsVisible){
                mOverlayLayoutParams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                mWinManager.updateViewLayout(this, mOverlayLayoutParams);
            }
        }
    }
    /**
     * Both OnUi variants post to mUiHandler instead of running at once, so they execute on the
     * thread that built the overlay.
     */
    public void unlockOrientationOnUi(){
        mUiHandler.post(new Runnable(){
            public void run(){
                unlockOrientation();
            }
        });
    }


    public void lockOrientationOnUi(){
        mUiHandler.post(new Runnable(){
            public void run(){
                lockOrientation();
            }
        });
    }

    public void reload(){
        // Rebuilding through initView also replaces mHotspotPosition and mHotspotSize with new
        // zeroed objects, so the geometry must be set again by the next start.
        removeAllViews();
        initView();
    }
    public boolean isStarted(){
        boolean isStarted;
        // The read takes the same lock that show and hide hold while they change the flag.
        synchronized (HotspotOverlay.this){
            isStarted = mIsStarted;
        }

        return isStarted;
    }


    /**
     * All callbacks are empty by default, so a listener overrides only the ones it needs.
     */
    static public class HotspotListener {
        public void onTouchDown(){}
        public void onTouchUp(){}
        public void onClick(){}

        public void onHotspotChanged(Point position, Size size){}
    }
    public void addListener(HotspotListener listener){
        mListeners.addUnique(listener);
    }
    public void removeListener(HotspotListener listener){
        mListeners.remove(listener);
    }

    protected void notifyHotspotTouchDownListeners(){
        for ( HotspotListener listener : mListeners)
            listener.onTouchDown();
    }

    protected void notifyHotspotTouchUpListeners(){
        for ( HotspotListener listener : mListeners)
            listener.onTouchUp();
    }

    protected void notifyHotspotClickedListeners(){
        for ( HotspotListener listener : mListeners)
            listener.onClick();
    }

    protected void notifyHotspotChangedListeners(Point position, Size size){
        for ( HotspotListener listener : mListeners)
            listener.onHotspotChanged(position, size);
    }

    /**
     * start reaches show through here; the call is handed to AppHelper.postOnUi together with this
     * overlay's context.
     */
    public void showOnUi(){
        AppHelper.postOnUi(mContext, new Runnable() {
            @Override
            public void run() {
                show();
            }
        });
    }

    /**
     * Returns a new, separate overlay built with the given context; no state is shared with this
     * instance.
     */
    public HotspotOverlay createOverlay(Context context) {
        return new HotspotOverlay(context);
    }


}

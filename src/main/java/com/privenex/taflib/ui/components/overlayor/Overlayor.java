/*
 * Runs a floating overlay window through the system WindowManager: a content view that the user
 * drags by chosen handle views, kept inside the raw screen bounds, and swapped for a left or right
 * pinned view when dragged far enough past an edge. Touch listeners pass raw touch coordinates to
 * onDrag and dragTo, which change the shown view's window layout params; pin and unpin swap which
 * view is attached via setCurrentView and move it once it has laid out. A hidden 1x1 helper window
 * passes configuration changes to onScreenRotation, which re-reads the screen size and snaps
 * pinned views back to their edge. Listener callbacks are posted to the main looper, except
 * onPreHide, which runs at once. show must be called, with a content view set, before dragging,
 * moving or pinning has any effect.
 */
package com.privenex.taflib.ui.components.overlayor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.Size;
import com.privenex.taflib.types.WeakArrayList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Overlayor {
    private static String TAG = Overlayor.class.getSimpleName();
    private volatile boolean mIsDragging = false;
    /**
     * Offset between the finger's raw position and the window's top-left corner, set on
     * ACTION_DOWN so that dragTo keeps the same point of the window under the finger; moveTo, pin
     * and unpin zero it so that coordinates are taken as absolute window positions.
     */
    private int mStartDraggingX;
    private int mStartDraggingY;

    private boolean mEnableFullscreen;
    boolean mEnableFocus;
    private boolean mEnableLeftPinning;
    private boolean mEnableRightPinning;
    /**
     * Fraction of the current view's width that must lie past the screen edge before a drag pins;
     * with the default 0.1 a 200 px wide view pins once 20 px or more would be off screen.
     */
    float mLeftPinSensitivity;
    float mRightPinSensitivity;

    /**
     * Set by dragTo only while pinned and the computed y exceeds the computed x; cleared by any
     * other drag step and by resetParams.
     */
    private boolean mIsPinViewMoved;
    private ViewGroup mContentView;
    /**
     * The view currently attached to the window manager: the content view, one of the pinned
     * views, or null while hidden.
     */
    private View mCurrentView;
    private View mRightPinnedView;
    private View mLeftPinnedView;
    private boolean mIsLeftPinned;
    private boolean mIsRightPinned;
    private boolean mEnableRemoveOverlay;

    private View.OnTouchListener mPinnedViewTouchListener;
    private DragOnTouchListener mDragOnTouchListener;
    private UnpinTouchListener mUnpinToucnListener;
    private WeakArrayList<OverlayorListener> mOverlayorListeners;

    private WindowManager mWinManager;
    private WindowManager.LayoutParams mOverlayLayoutParams;
    /**
     * Filled by copyFrom at init, so it keeps the initial flags and size even after show rewrites
     * mOverlayLayoutParams; used only for the helper configuration window.
     */
    private WindowManager.LayoutParams mHelperOverlayLayoutParams;
    private CancelOverlay mRemoveOverlay;

    private volatile boolean mIsVisible = false;
    private Handler mUiHandler;
    /**
     * Handles are copied in by setDragHandles and the list is emptied again by hide and release.
     */
    private List<View> mDragHandles;

    /**
     * Clamping bounds for every move; recomputed in onScreenRotation, with the width kept 2 px
     * below what Gtaf reports.
     */
    int mScreenRawWidth;
    int mScreenRawHeight;
    private ConfigChangeView mConfigChangeView;
    protected Context mContext;

    public Overlayor(Context context) {
        mContext = context;
        init();
        initWinManager();
    }

    /**
     * Turns a raw touch point into a new window origin by subtracting the start offset, clamps it
     * vertically, then horizontally; crossing a side edge by more than the sensitivity share pins
     * that side instead and returns without moving. Example: bounds width 1078, view width 200,
     * sensitivity 0.1 gives a limit of 20; newX 900 puts 22 px off screen and pins right, while
     * newX 890 (12 px off) is clamped to 878.
     */
    private void dragTo(final int x, final int y)
    {
        synchronized (this) {
            // The view's own window params are changed in place and then handed back to
            // updateViewLayout.
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) mCurrentView.getLayoutParams();
            int newX = Math.round(x - mStartDraggingX);
            int newY = Math.round(y - mStartDraggingY);
            if ((mIsLeftPinned || mIsRightPinned) && newY > newX) {
                mIsPinViewMoved = true;
            } else {
                mIsPinViewMoved = false;
            }

            // The ">=" test means a view whose bottom exactly meets the screen bottom is set to
            // the same value again, so its bottom edge stays on the screen bottom.
            if (newY < 0) {
                newY = 0;
            } else if (newY + mCurrentView.getHeight() >= mScreenRawHeight) {
                newY = mScreenRawHeight - mCurrentView.getHeight();
            }

            // Example: width 200 and sensitivity 0.1 give -20; newX -25 pins left when left
            // pinning is on, while newX -15 is clamped to 0. Once left-pinned, further left drags
            // just clamp, so the pinned view slides along the edge.
            if (newX < 0) {
                if ((newX < -(int)(mCurrentView.getWidth() * mLeftPinSensitivity)) && mEnableLeftPinning && !mIsLeftPinned) {
                    pin(PIN_LEFT);
                    return;
                }
                newX = 0;
            } else if (newX + mCurrentView.getWidth() >= mScreenRawWidth) {
                int maxX = (int)(mCurrentView.getWidth()*mRightPinSensitivity);
                if ((newX + mCurrentView.getWidth() - mScreenRawWidth) > maxX && mEnableRightPinning && !mIsRightPinned) {
                    pin(PIN_RIGHT);
                    return;
                }
                newX = mScreenRawWidth - mCurrentView.getWidth();
            }

            params.x = newX;
            params.y = newY;

            // The view is attached only while shown, so while hidden the params change but no
            // window update is made.
            if (mIsVisible) {
                mWinManager.updateViewLayout(mCurrentView, params);
            }
        }
    }

    /**
     * Needs mContext already set, since the screen size lookup and both helper views use it; the
     * constructor calls this before initWinManager.
     */
    private void init() {
        mIsVisible = false;
        mEnableRightPinning = false;
        mIsLeftPinned = false;
        mIsRightPinned = false;
        mOverlayorListeners = new WeakArrayList<OverlayorListener>();
        mUnpinToucnListener = new UnpinTouchListener(this);
        mDragOnTouchListener = new DragOnTouchListener(this);

        mScreenRawWidth = Gtaf.getScreenRawWidth(mContext) - 2;
        mScreenRawHeight = Gtaf.getScreenRawHeight(mContext);

        mLeftPinSensitivity = 0.1f;
        mRightPinSensitivity = 0.1f;

        mIsPinViewMoved = false;

        mDragHandles = new ArrayList<View>();

        mEnableFullscreen = false;
        mEnableRemoveOverlay = false;
        mEnableFocus = false;

        // The helper views and the main-looper Handler are built once here and reused across every
        // show and hide.
        mConfigChangeView = new ConfigChangeView(mContext, this);
        mRemoveOverlay = new CancelOverlay(mContext);
        mUiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Ignores moves coming from a view that is no longer shown, such as a content-view handle
     * still receiving events after the window was swapped to a pinned view.
     */
    private void onDrag(final View view, int x, int y) {
        synchronized (this) {
            if (view.isShown()) {
                dragTo(x, y);
            }
        }
    }

    /**
     * Runs once the content view has laid out after show; if the start position leaves the view
     * partly off screen, clampPosition corrects the point and dragTo applies it. The drag offset
     * is zero here (resetParams ran in show), so the point is used as an absolute position.
     */
    private void onViewLoaded()
    {
        Point lastPos = getPosition();
        if(lastPos != null) {
            if(clampPosition(lastPos))
                dragTo(lastPos.x, lastPos.y);
        }

        notifyViewLoadedListeners();
    }

    /**
     * Drives the remove target from any drag gesture: ACTION_DOWN shows it when enabled,
     * ACTION_MOVE turns hover on while the raw point is inside its bounds, and release, cancel or
     * outside fires onRemove if hovering, otherwise hides it. In the hovering case the target is
     * not hidden here.
     */
    private void processRemoveOverlay(MotionEvent motionEvent)
    {
        int rawX = (int) motionEvent.getRawX();
        int rawY = (int) motionEvent.getRawY();

        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (mEnableRemoveOverlay) {
                mRemoveOverlay.show();
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                motionEvent.getAction() == MotionEvent.ACTION_CANCEL ||
                motionEvent.getAction() == MotionEvent.ACTION_OUTSIDE) {

            if (mRemoveOverlay.isShowing()) {
                if (mRemoveOverlay.isHoveringStateEnabled()) {
                    notifyOnRemoveListeners();
                } else {
                    mRemoveOverlay.hide();
                }
            }
        } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
            if (mRemoveOverlay.isShowing()) {
                if (mRemoveOverlay.getBounds().contains(rawX, rawY)) {
                    mRemoveOverlay.enbleHoverState(true);
                } else {
                    mRemoveOverlay.enbleHoverState(false);
                }
            }
        }
    }

    /**
     * Called from show so each showing starts unpinned with a zero drag offset.
     */
    private void resetParams()
    {
        mIsRightPinned = false;
        mIsLeftPinned = false;
        mIsDragging = false;
        mIsPinViewMoved = false;
        mStartDraggingX = 0;
        mStartDraggingY = 0;
    }

    /**
     * Detaches the old view before attaching the new one with the shared overlay params; passing
     * null only detaches. The visibility callback reports true only when the new view is the
     * content view, so a pinned view or null reports false.
     */
    private void setCurrentView(View view) {
        if (mCurrentView != null) {
            mWinManager.removeView(mCurrentView);
        }

        if (view != null) {
            mWinManager.addView(view, mOverlayLayoutParams);
        }

        mCurrentView = view;
        notifyOnContentViewVisiblityListeners(mCurrentView == mContentView);
    }

    /**
     * Handles get the shared drag listener; the pinned views are only made clickable here, since
     * their touch listener is set in setLeftPinnedView and setRightPinnedView.
     */
    private void setupDragHandles()
    {
        if(mDragHandles != null){
            for (View v : mDragHandles) {
                v.setClickable(true);
                v.setOnTouchListener(mDragOnTouchListener);
            }
        }

        if(mRightPinnedView != null)
            mRightPinnedView.setClickable(true);

        if(mLeftPinnedView != null)
            mLeftPinnedView.setClickable(true);
    }

    /**
     * Clears the list as well as the listeners, so setDragHandles replaces the handles instead of
     * adding to them.
     */
    private void unsetupDragHandles()
    {
        for (View v : mDragHandles) {
            v.setOnTouchListener(null);
        }

        mDragHandles.clear();
    }

    public void addListener(Overlayor.OverlayorListener listener) {
        mOverlayorListeners.addUnique(listener);
    }

    /**
     * Changes pos in place and reports whether it was adjusted; the current view must be attached,
     * since its size is read. Example: view height 300, bounds height 1920, y 1700 gives 2000 >=
     * 1920, so y becomes 1620 and it returns true; because of ">=", y 1620 also returns true
     * though it stays 1620.
     */
    public boolean clampPosition(final Point pos) {
        boolean clamped = false;
        synchronized (this) {

        if (pos.y < 0) {
            pos.y = 0;
            clamped = true;
        } else if (pos.y + mCurrentView.getHeight() >= mScreenRawHeight) {
            pos.y = mScreenRawHeight - mCurrentView.getHeight();
            clamped = true;
        }

        if (pos.x < 0) {
            pos.x = 0;
            clamped = true;
        } else if (pos.x + mCurrentView.getWidth() >= mScreenRawWidth) {
            pos.x = mScreenRawWidth - mCurrentView.getWidth();
            clamped = true;
        }
        }
        return clamped;
    }

    /**
     * Read only in show, so the change applies at the next show.
     */
    public void enableFocus(boolean enable) {
        mEnableFocus = enable;
    }

    /**
     * Read only in show: true makes the window match its parent, false wraps content.
     */
    public void enableFullscreen(boolean enable) {
        mEnableFullscreen = enable;
    }

    /**
     * Read on every dragTo, so it takes effect during the current showing.
     */
    public void enableLeftPinning(boolean enable) {
        mEnableLeftPinning = enable;
    }

    public void enableRemoveOverlay(boolean enable) {
        mEnableRemoveOverlay = enable;
    }

    public void enableRightPinning(boolean enable) {
        mEnableRightPinning = enable;
    }

    /**
     * Returns a new Point copied from the attached view's window params, or null when no view is
     * attached or it has no params; changing the result does not move the window.
     */
    public Point getPosition() {
        synchronized (this) {
            if (mCurrentView != null) {
                WindowManager.LayoutParams lp = (WindowManager.LayoutParams) mCurrentView.getLayoutParams();
                Point pos = new Point();
                if (lp != null) {
                    pos.x = lp.x;
                    pos.y = lp.y;
                } else{
                    pos = null;
                }

                return pos;
            }
            return null;
        }
    }

    /**
     * Pre-hide listeners run first, on the caller's thread, while the views are still attached;
     * then the remove target, helper window and current view are removed. Drag handles are
     * detached and the list is cleared, so they must be passed again through setDragHandles before
     * the next show. mIsVisible is cleared only after these steps, just before post-hide listeners
     * are posted.
     */
    public void hide() {
        synchronized (this) {
            if (mIsVisible) {
                notifyOnPreHideListeners();

                if (mRemoveOverlay.isShowing()) {
                    mRemoveOverlay.hide();
                }

                mWinManager.removeView(mConfigChangeView);
                setCurrentView(null);

                notifyOnHideListeners();

                unsetupDragHandles();

                mIsVisible = false;

                notifyOnPostHideListeners();
            }
        }
    }

    /**
     * Picks the overlay window type by API level (TYPE_APPLICATION_OVERLAY from O on). Top-left
     * gravity makes x and y plain offsets from the screen's top-left corner, which all the
     * clamping arithmetic assumes; wrap content, not touch modal and not focusable are defaults
     * that show may overwrite.
     */
    void initWinManager() {
        mOverlayLayoutParams = new WindowManager.LayoutParams();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE; // deprecated after o
        }
        mOverlayLayoutParams.format = PixelFormat.TRANSLUCENT;
        mOverlayLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mOverlayLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        mWinManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        mOverlayLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        mOverlayLayoutParams.x = 0;
        mOverlayLayoutParams.y = 0;

        mHelperOverlayLayoutParams = new WindowManager.LayoutParams();
        mHelperOverlayLayoutParams.copyFrom(mOverlayLayoutParams);
    }

    public boolean isPinned()
    {
        synchronized (this) {
            return mIsLeftPinned || mIsRightPinned;
        }
    }

    public boolean isVisible() {
        synchronized (this) {
            return mIsVisible;
        }
    }

    /**
     * Zeroes the drag offset so that x and y are used as the window origin; dragTo still clamps
     * and may pin. Does nothing while hidden.
     */
    public void moveTo(final int x, final int y) {
        synchronized (this) {
            if (mIsVisible) {
                mStartDraggingX = 0;
                mStartDraggingY = 0;
                dragTo(x, y);
            }
        }
    }

    /**
     * Like the other posted notifiers, it captures its argument now but calls the listeners later
     * on the main thread, after the caller's state change and outside its lock.
     */
    public void notifyOnContentViewVisiblityListeners(final boolean visible) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<OverlayorListener> iterator = mOverlayorListeners.iterator();
                while (iterator.hasNext()) {
                    OverlayorListener l = iterator.next();
                    l.onContentViewVisibilityChange(visible);
                }
            }
        });
    }

    public void notifyOnHideListeners() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<OverlayorListener> iterator = mOverlayorListeners.iterator();
                while (iterator.hasNext()) {
                    OverlayorListener l = iterator.next();
                    l.onHide();
                }
            }
        });
    }

    public void notifyOnPositionChangedListeners() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<OverlayorListener> iterator = mOverlayorListeners.iterator();
                while (iterator.hasNext()) {
                    OverlayorListener l = iterator.next();
                    l.onPositionChanged();
                }
            }
        });
    }

    public void notifyOnPostHideListeners() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<OverlayorListener> iterator = mOverlayorListeners.iterator();
                while (iterator.hasNext()) {
                    OverlayorListener l = iterator.next();
                    l.onPostHide();
                }
            }
        });
    }

    /**
     * The only notifier that calls listeners directly, on the caller's thread and, from hide,
     * while the instance lock is held.
     */
    public void notifyOnPreHideListeners() {
        for (OverlayorListener l : mOverlayorListeners) {
            l.onPreHide();
        }
    }

    public void notifyOnRemoveListeners() {
      mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<OverlayorListener> iterator = mOverlayorListeners.iterator();
                while (iterator.hasNext()) {
                    OverlayorListener l = iterator.next();
                    l.onRemove();
                }
            }
        });
    }

    public void notifyOnScreenRotationListeners() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<OverlayorListener> iterator = mOverlayorListeners.iterator();
                while (iterator.hasNext()) {
                    OverlayorListener l = iterator.next();
                    l.onScreenRotation();
                }
            }
        });
    }

    public void notifyOnShowListeners() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<OverlayorListener> iterator = mOverlayorListeners.iterator();
                while (iterator.hasNext()) {
                    OverlayorListener l = iterator.next();
                    l.onShow();
                }
            }
        });
    }

    public void notifyOnUnpinListeners() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<OverlayorListener> iterator = mOverlayorListeners.iterator();
                while (iterator.hasNext()) {
                    OverlayorListener l = iterator.next();
                    l.onUnpin();
                }
            }
        });
    }

    public void notifyViewLoadedListeners() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                Iterator<OverlayorListener> iterator = mOverlayorListeners.iterator();
                while (iterator.hasNext()) {
                    OverlayorListener l = iterator.next();
                    l.onViewLoaded();
                }
            }
        });
    }

    /**
     * Refreshes the bounds and, while shown, moves a pinned view to its edge at the same y;
     * unpinned content is not moved here. Example right-pinned: bounds width 1078, view width 100
     * gives moveTo(978, y), and dragTo finds 0 px off screen, below the limit, so it stays at 978.
     */
    public void onScreenRotation() {
        synchronized (this) {
            mScreenRawWidth = Gtaf.getScreenRawWidth(mContext) - 2;
            mScreenRawHeight = Gtaf.getScreenRawHeight(mContext);

            if (mIsVisible) {
                if (mIsRightPinned) {
                    moveTo(mScreenRawWidth - mCurrentView.getWidth(), getPosition().y);
                } else if (mIsLeftPinned) {
                    moveTo(0, getPosition().y);
                }
                notifyOnScreenRotationListeners();
            }
        }
    }

    /**
     * Chooses the side by the current x against half the bounds width; with width 1078, x 540 or
     * more pins right and 539 or less pins left.
     */
    public void pin() {
        synchronized (this) {
            if (mCurrentView != null) {
                Point pos = getPosition();
                if (pos.x > mScreenRawWidth / 2) {
                    pin(PIN_RIGHT);
                } else {
                    pin(PIN_LEFT);
                }
            }
        }
    }

    /**
     * Records the content view's vertical center, sets the chosen pin flag, and swaps in the
     * pinned view; a layout task then centers the pinned view on that y. Example: y 400, content
     * height 300 gives 550; a pinned view 100 high lands at y 500. The right side passes
     * mScreenRawWidth, which dragTo clamps to width minus view width without pinning again since
     * the flag is already set. Any other value clears both flags and swaps nothing.
     */
    public void pin(final int where) {
        synchronized (this) {
            if (mIsVisible) {
                if (mRemoveOverlay.isShowing()) {
                    mRemoveOverlay.hide();
                }

                final Point p = getPosition();
                mIsLeftPinned = false;
                mIsRightPinned = false;
                if (where == PIN_LEFT) {
                    final int posY = p.y+(mContentView.getHeight()/2);
                    mIsLeftPinned = true;
                    ViewHelper.addOnGlobalLayoutTask(mLeftPinnedView, new Runnable() {
                        @Override
                        public void run() {
                            if(mLeftPinnedView != null) {
                                moveTo(0, posY - (mLeftPinnedView.getHeight() / 2));
                            }
                        }
                    });
                    setCurrentView(mLeftPinnedView);
                } else if (where == PIN_RIGHT) {
                    final int posY = p.y+(mContentView.getHeight()/2);
                    mIsRightPinned = true;
                    ViewHelper.addOnGlobalLayoutTask(mRightPinnedView, new Runnable() {
                        @Override
                        public void run() {
                            if(mRightPinnedView != null) {
                                moveTo(mScreenRawWidth, posY - (mRightPinnedView.getHeight() / 2));
                            }
                        }
                    });
                    setCurrentView(mRightPinnedView);
                }
                mStartDraggingX=mStartDraggingY=0;
            }
        }
    }

    /**
     * Hides first when shown, then drops the content and pinned view references, their click
     * listeners and the drag handles; a later show needs setContentView again or it throws.
     */
    public void release() {
        synchronized (this) {
            if (mIsVisible) {
                hide();
            }
            mContentView = null;
            if (mRightPinnedView != null) {
                mRightPinnedView.setOnClickListener(null);
            }
            mRightPinnedView = null;
            if (mLeftPinnedView != null) {
                mLeftPinnedView.setOnClickListener(null);
            }
            mLeftPinnedView = null;
            for (View v : mDragHandles) {
                    v.setOnTouchListener(null);
            }
            mDragHandles.clear();
        }
    }

    public void removeListener(OverlayorListener listener) {
        mOverlayorListeners.remove(listener);
    }

    /**
     * Clamps the window to the left, right and bottom edges and pushes the result; unlike dragTo
     * it never pins, and with ">" a view exactly touching an edge is left as is.
     */
    public void resetTouchDrag() {
        mIsDragging = false;
        mStartDraggingX = 0;
        mStartDraggingY = 0;
        if (mIsVisible && mCurrentView != null) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) mCurrentView.getLayoutParams();
            int x = params.x;
            int y = params.y;
            if (x < 0) {
                x = 0;
            }
            if (x + mCurrentView.getWidth() > mScreenRawWidth) {
                x = mScreenRawWidth - mCurrentView.getWidth();
            }
            if (y + mCurrentView.getHeight() > mScreenRawHeight) {
                y = mScreenRawHeight - mCurrentView.getHeight();
            }
            params.x = x;
            params.y = y;

            mWinManager.updateViewLayout(mCurrentView, params);
        }
    }

    /**
     * While pinned the new view is stored but not shown; unpin attaches it later.
     */
    public void setContentView(ViewGroup contentView) {
        synchronized (this) {
            mContentView = contentView;
            if (mIsVisible && !isPinned()) {
                setCurrentView(mContentView);
            }
        }
    }

    /**
     * Copies the given views into the internal list; when hidden, show attaches them later.
     */
    public void setDragHandles(List<View> dragHandles) {
        unsetupDragHandles();

        if(dragHandles != null) {
            mDragHandles.addAll(dragHandles);
        }

        if(mIsVisible){
            setupDragHandles();
        }
    }

    public void setLeftPinSensitivity(float sensitivity) {
        mLeftPinSensitivity = sensitivity;
    }

    /**
     * Needs a non-null view; it gets the unpin touch listener, which also forwards events to
     * dragging, so the pinned view can be moved along its edge.
     */
    public void setLeftPinnedView(View view) {
        mLeftPinnedView = view;
        mLeftPinnedView.setOnTouchListener(mUnpinToucnListener);
        mLeftPinnedView.setOnClickListener(new UnpinListener(this));
    }

    /**
     * Called by the pinned views' touch listener for every event while shown, before the drag
     * handling.
     */
    public void setPinnedViewTouchListener(View.OnTouchListener listener) {
        mPinnedViewTouchListener = listener;
    }

    public void setRightPinSensitivity(float sensitivity) {
        mRightPinSensitivity = sensitivity;
    }

    public void setRightPinnedView(View view) {
        mRightPinnedView = view;
        mRightPinnedView.setOnTouchListener(mUnpinToucnListener);
        mRightPinnedView.setOnClickListener(new UnpinListener(this));
    }

    /**
     * Throws when no content view is set. Resets pin and drag state, attaches handles, rebuilds
     * flags and size from the focus and fullscreen settings and places the window at startX,
     * startY. The layout task is registered before the view is added so onViewLoaded runs after
     * its first layout; the helper window is added before the content view, and mIsVisible is set
     * only after both are attached.
     */
    public void show(int startX, int startY) {
        synchronized (this) {
            if (!mIsVisible) {
                if (mContentView == null) {
                    throw new RuntimeException("Content view null cannot be null");
                }

                resetParams();
                setupDragHandles();

                if (mEnableFocus) {
                    mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                } else {
                    mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                }

                if (mEnableFullscreen) {
                    mOverlayLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    mOverlayLayoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                } else {
                    mOverlayLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    mOverlayLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }

                mOverlayLayoutParams.x = startX;
                mOverlayLayoutParams.y = startY;

                ViewHelper.addOnGlobalLayoutTask(mContentView, new Runnable() {
                    @Override
                    public void run() {
                        onViewLoaded();
                    }
                });
                mWinManager.addView(mConfigChangeView, mHelperOverlayLayoutParams);
                setCurrentView(mContentView);
                mIsVisible = true;

                notifyOnShowListeners();
            }
        }
    }

    /**
     * Swaps the content view back in and, after it lays out, centers it vertically on the pinned
     * view's center at the pinned x. The pin flag is cleared only inside that task, so isPinned
     * stays true until then. Example: right-pinned at x 978, y 500, height 100 gives 550; content
     * 300 high is moved to (978, 400), and with width 200 dragTo clamps x to 878 without pinning
     * because the right flag is still set.
     */
    public void unpin() {
        synchronized (this) {
            if (mIsVisible) {
                Point p = getPosition();
                if (mIsLeftPinned) {
                    final int posY = p.y + (mLeftPinnedView.getHeight() / 2);
                    final int posX = p.x;
                    ViewHelper.addOnGlobalLayoutTask(mContentView, new Runnable() {
                        @Override
                        public void run() {
                            if(mContentView != null) {
                                moveTo(posX, posY - (mContentView.getHeight() / 2));
                                mIsLeftPinned = false;
                            }
                        }
                    });
                } else if (mIsRightPinned) {
                    final int posY = p.y + (mRightPinnedView.getHeight() / 2);
                    final int posX = p.x;
                    ViewHelper.addOnGlobalLayoutTask(mContentView, new Runnable() {
                        @Override
                        public void run() {
                            if(mContentView != null) {
                                moveTo(posX, posY - (mContentView.getHeight() / 2));
                                mIsRightPinned = false;
                            }
                        }
                    });
                }
                setCurrentView(mContentView);

                notifyOnUnpinListeners();
                mStartDraggingX=mStartDraggingY=0;
            }
        }
    }

    // Invisible 1x1 helper window used to receive configuration changes.
    static class ConfigChangeView extends View {
        /**
         * Only used to forward configuration changes.
         */
        private Overlayor mOverlayor;

        public ConfigChangeView(Context context, Overlayor overlayor) {
            super(context);
            mOverlayor = overlayor;
            // Returns false, leaving touch events unconsumed.
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return false;
                }
            });
        }

        /**
         * Every configuration change, not just a rotation, triggers onScreenRotation.
         */
        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            mOverlayor.onScreenRotation();
        }

        /**
         * Forces a 1x1 px size whatever the window asks for.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            super.onMeasure(MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(1, MeasureSpec.EXACTLY));
        }
    }

    /**
     * Drag listener shared by all handles; holds the overlay weakly and always returns false, so
     * the touched view still gets its own handling. The remove target is updated even while
     * hidden. Example: window at (100, 200) touched at raw (130, 260) gives offset (30, 60); a
     * move to (400, 500) places the window at (370, 440).
     */
    private static class DragOnTouchListener implements View.OnTouchListener {
        WeakReference<Overlayor> outerPtr;
        boolean mIsDown=false;
        boolean mEnabled = true;
        public DragOnTouchListener(Overlayor outer) {
            outerPtr = new WeakReference<Overlayor>(outer);
        }

        /**
         * Only move handling is switched; down and up are still tracked.
         */
        public void enable(final boolean enabled){
            mEnabled = enabled;
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            Overlayor outer = outerPtr.get();
            if (outer != null) {

                outer.processRemoveOverlay(motionEvent);

                if(outer.isVisible()) {
                    final int rawX = (int) motionEvent.getRawX();
                    final int rawY = (int) motionEvent.getRawY();

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        WindowManager.LayoutParams params = (WindowManager.LayoutParams) outer.mCurrentView.getLayoutParams();
                        outer.mStartDraggingX=rawX - params.x;
                        outer.mStartDraggingY=rawY - params.y;
                        mIsDown=true;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                            motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        mIsDown=false;
                        outer.notifyOnPositionChangedListeners();
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        if(mIsDown && mEnabled) {
                            outer.onDrag(view, rawX, rawY);
                        }
                    }
                }
            }
            return false;
        }
    }

    private static class UnpinListener implements View.OnClickListener {
        WeakReference<Overlayor> outerPtr;

        public UnpinListener(Overlayor outer) {
            outerPtr = new WeakReference<Overlayor>(outer);
        }

        @Override
        public void onClick(View v) {
            Overlayor outer = outerPtr.get();
            if (outer != null) {
                if (outer.mIsPinViewMoved) {
                }
            }
        }
    }



    /**
     * Touch listener for the pinned views. On release after a press it sorts the gesture: vertical
     * travel over three times the horizontal keeps the pin, horizontal travel of half the screen
     * width or more flips to the other side, and anything else, a plain tap included, unpins.
     * Every event is then passed on to the optional listener and to the drag listener.
     */
    private static class UnpinTouchListener implements View.OnTouchListener {
        WeakReference<Overlayor> outerPtr;
        boolean mIsDown=false;
        boolean mMoved= false;
        int mStartX=0;
        int mStartY=0;
        public UnpinTouchListener(Overlayor outer) {
            outerPtr = new WeakReference<Overlayor>(outer);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            final Overlayor outer = outerPtr.get();
            if (outer != null) {
                outer.processRemoveOverlay(motionEvent);
                if(outer.isVisible()) {
                    final int rawX = (int) motionEvent.getRawX();
                    final int rawY = (int) motionEvent.getRawY();

                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        mStartX = rawX;
                        mStartY = rawY;
                        mIsDown = true;
                        mMoved=false;
                    } else if (motionEvent.getAction() == MotionEvent.ACTION_UP ||
                            motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        if(mIsDown ){
                            // Example with screen width 1080: start (1000, 500), end (980, 800)
                            // gives 20 and 300, and 300 > 60 keeps the pin; end (400, 520) gives
                            // 600 >= 540 and flips; end (1000, 500) gives 0 and 0, so it unpins.
                            int xDistance = Math.abs(Math.abs(mStartX) - Math.abs(rawX));
                            int yDistance = Math.abs(Math.abs(mStartY) - Math.abs(rawY));
                            Size screenSize = DisplayHelper.getScreenSize(outer.mContext);
                            if(yDistance > 3 * xDistance){
                                //Mostly vertical movement: keep the pinned state
                            }
                            else if(xDistance >= (screenSize.width)/2)
                            {
                                if(outer.mIsRightPinned)
                                    outer.pin(Overlayor.PIN_LEFT);
                                else
                                    outer.pin(Overlayor.PIN_RIGHT);
                            }
                            else{
                                outer.unpin();
                            }

                        }
                        mIsDown = false;

                    }
                    if(outer.mPinnedViewTouchListener != null) {
                        outer.mPinnedViewTouchListener.onTouch(view, motionEvent);
                    }
                    // Passed on after any unpin or flip; the swapped-out view is no longer shown,
                    // so onDrag ignores its moves.
                    outer.mDragOnTouchListener.onTouch(view, motionEvent);
                }
            }
            return false;
        }
    }

    /**
     * Base class with empty hooks; subclasses override only what they need. Each hook except
     * onPreHide runs on the main thread after the event.
     */
    public static class OverlayorListener {
        public void onScreenRotation() {
        }

        public void onPositionChanged() {
        }

        public void onHide() {
        }

        public void onPostHide() {
        }

        public void onPreHide() {
        }

        public void onShow() {
        }

        public void onUnpin() {
        }

        public void onRemove() {
        }

        public void onContentViewVisibilityChange(boolean contentViewVisble) {
        }

        public void onViewLoaded() {
        }
    }

    /**
     * Side codes for pin(int), where 0 is left and 1 is right.
     */
    private static int PIN_LEFT=0;
    private static int PIN_RIGHT=1;
}

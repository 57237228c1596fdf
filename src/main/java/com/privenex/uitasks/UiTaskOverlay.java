package com.privenex.uitasks;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;

import java.util.ArrayList;

/**
 * Full-screen system overlay window drawn over other apps. Subclasses supply the view through
 * setupView and react through the protected hooks.
 */
public class UiTaskOverlay {
    public static String TAG = UiTaskOverlay.class.getSimpleName();

    protected ArrayList<Listener> mListeners;
    protected CancelListener mCancelListener;

    protected Context mContext;
    protected Handler mUiHandler;
    protected boolean mRunning;
    protected boolean mDimScreen;

    protected View mView;
    protected boolean mIsVisible;
    protected WindowManager mWinManager;

    protected Mode mMode;
    Layout mLayout;
    String mAppLockPackage;
    protected WindowManager.LayoutParams mOverlayLayoutParams;
    protected int mUiOptions;

    public UiTaskOverlay(Context context) {
        if (Gtaf.isDebug())
            LogHelper.log(TAG, "UiTaskOverlay " );

        mIsVisible = false;
        mRunning = false;

        mContext = context;
        mAppLockPackage = "";
        mListeners = new ArrayList<>();
        mDimScreen = false;
        mMode = Mode.PROGRESS;
        mLayout = Layout.DEFAULT;
        initWinManager();
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void dim() {
        mDimScreen = true;
        updateFlags();
    }

    public void enableDefaultMode() {
        synchronized (this) {
            if (mLayout != Layout.DEFAULT)
                mLayout = Layout.DEFAULT;

        }
    }

    public void enableDefaultModeOnUi() {
        synchronized (this) {
            postOnUi(new Runnable() {
                public void run() {
                    enableDefaultMode();
                }
            });
        }
    }

    public void enableErrorMode(String appLockPackage) {
        synchronized (this) {
            // The package is recorded only when entering the error layout. Later calls made while
            // already in error keep the first package.
            if (mLayout != Layout.ERROR) {
                mLayout = Layout.ERROR;
                mAppLockPackage = appLockPackage;
            }
        }
    }

    public void enableErrorModeOnUi(final String errorSourceApp) {
        synchronized (this) {
            postOnUi(new Runnable() {
                public void run() {
                    enableErrorMode(errorSourceApp);
                }
            });
        }
    }

    public String getAppLockPackage() {
        return mAppLockPackage;
    }

    public synchronized void hide() {
        if (Gtaf.isDebug())
            LogHelper.log(TAG, "hide" );
        try {
            // Cleared first so that progress updates still queued on the UI handler are dropped.
            mRunning = false;

            if (Gtaf.isDebug())
                LogHelper.log(TAG, "hide " + mIsVisible);

            if (mIsVisible) {
                // Pre-hide listeners run synchronously on the calling thread, before the view
                // leaves the window.
                notifyOnPreHideListeners();

                // removeView throws for a view that is not attached to the window manager, hence
                // the parent check.
                if(mView.getParent() != null) {
                    mWinManager.removeView(mView);
                }

                mIsVisible = false;
                onViewUnloaded();
            }
        }catch (Exception ex){
            if (Gtaf.isDebug())
                LogHelper.logx(ex);
        }
    }

    public void hideOnUI() {
        AppHelper.postOnUi(mContext, new Runnable() {
            public void run() {
                hide();
            }
        });
    }

    protected void initWinManager(){
        mOverlayLayoutParams = new WindowManager.LayoutParams();

        // Apps targeting Android O or later must use TYPE_APPLICATION_OVERLAY. TYPE_PHONE serves
        // older releases.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        mOverlayLayoutParams.format = PixelFormat.RGBA_8888;

        mOverlayLayoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
        mOverlayLayoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
        // The flags depend on mMode and mDimScreen, which the constructor sets before it calls
        // this method.
        updateFlags();
        mWinManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        // Top-left gravity with x and y at 0 pins the full-screen window to the screen origin.
        mOverlayLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;
        mOverlayLayoutParams.x = 0;
        mOverlayLayoutParams.y = 0;

        // Immersive sticky, with the status and navigation bars hidden. These options are applied
        // to the view in show().
        mUiOptions = 0;
        mUiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        mUiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        mUiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        mUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        mUiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;

        mWinManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

        // Hook for subclasses to adjust the freshly built params. It also runs from the superclass
        // constructor, before subclass field initializers have run.
        onWinManagerInitialized();
    }

    public boolean isErrorLayout() {
        return mLayout == Layout.ERROR;
    }

    public boolean isProgressMode() {
        return mMode == Mode.PROGRESS;
    }

    public boolean isShown() {
        synchronized (this) {
            return mIsVisible;
        }
    }

    public boolean isSleepMode() {
        return mMode == Mode.SLEEP;
    }

    protected void notifyCancelledListeners() {
        postOnUi(new Runnable() {
            public void run() {
                LogHelper.log(TAG, "mCancelListener  " + mCancelListener);
                if (mCancelListener != null)
                    mCancelListener.onCancelled();
            }
        });
    }

    public void notifyOnCloseClickedListeners() {
        postOnUi(new Runnable() {
            public void run() {
                for (final Listener listener : mListeners) {
                    listener.onCloseClicked();
                }
            }
        });
    }

    public void notifyOnHiddenListeners() {
        postOnUi(new Runnable() {
            public void run() {
                for (final Listener listener : mListeners) {
                    listener.onHidden();
                }
            }
        });
    }

    public void notifyOnPreHideListeners() {
        for (final Listener listener : mListeners) {
            listener.onPreHide();
        }
    }

    public void notifyOnPreShowListeners() {
        for (final Listener listener : mListeners) {
            listener.onPreShow();
        }
    }

    public void notifyOnShowFailedListeners() {
        postOnUi(new Runnable() {
            public void run() {
                for (final Listener listener : mListeners) {
                    listener.onShowFailed();
                }
            }
        });
    }

    public void notifyOnShownListeners() {
        postOnUi(new Runnable() {
            public void run() {
                for (Listener listener : mListeners) {
                    listener.onShown();
                }
            }
        });
    }

    protected void onProgressUpdated(float progress) {
    }

    protected void onUpdateOverlay() {
    }

    protected void onViewLoaded() {
        if (Gtaf.isDebug())
            LogHelper.log(TAG, "onViewLoaded" );

        notifyOnShownListeners();
    }

    protected void onViewUnloaded() {
        if (Gtaf.isDebug())
            LogHelper.log(TAG, "onViewUnloaded" );

        notifyOnHiddenListeners();

    }

    protected void onWinManagerInitialized() {
    }


    /**
     * mUiHandler is only set in setupView. Anything posted before the first show(), including the
     * *OnUi mode changes, is silently dropped.
     */
    public void postOnUi(Runnable r) {
        if (mUiHandler != null)
            mUiHandler.post(r);
    }

    public void removeAllListeners() {
        mListeners.clear();
        mCancelListener = null;
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void setMode(Mode mode) {
        mMode = mode;
        updateFlags();
    }

    public void setOnCancelListener(CancelListener listener) {
        LogHelper.log(TAG, "setOnCancelListener  " + listener);
        mCancelListener = listener;
    }


    /**
     * new Handler() binds to the calling thread's looper, so this must run on a looper thread such
     * as the UI thread (see showOnUI). Subclasses return the overlay view here; a null return
     * makes show() fail and report onShowFailed.
     */
    protected View setupView() {
        mUiHandler = new Handler();
        return null;
    }

    public void show() {
        synchronized (this) {
            if (Gtaf.isDebug())
                LogHelper.log(TAG, "show " + mIsVisible );

            if (!mIsVisible) {
                try {
                    mRunning = true;

                    mView = setupView();
                    mView.setSystemUiVisibility(mUiOptions);
                    // The listener removes itself on its first call, so onViewLoaded and the
                    // onShown notification fire once per show, after the first layout pass.
                    mView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        public void onGlobalLayout() {
                            ViewHelper.removeOnGlobalLayoutListener(mView, this);
                            onViewLoaded();
                        }
                    });

                    mOverlayLayoutParams.x = 0;
                    mOverlayLayoutParams.y = 0;

                    // The params are rebuilt on every show, so the current mode and dim flags are
                    // applied.
                    initWinManager();

                    notifyOnPreShowListeners();

                    if(mView.getParent() == null) {
                        mWinManager.addView(mView, mOverlayLayoutParams);
                    }

                    // Set only after addView succeeded. On failure it stays false, so a later
                    // show() tries again.
                    mIsVisible = true;
                }

                catch (Exception ex){
                    if (Gtaf.isDebug())
                        LogHelper.logx(ex);

                    notifyOnShowFailedListeners();
                }
            }

        }
    }

    public void showOnUI() {
        AppHelper.postOnUi(mContext, new Runnable() {
            public void run() {
                show();
            }
        });
    }

    public void undim() {
        mDimScreen = false;
        updateFlags();
    }

    /**
     * Flags are rebuilt from zero so they always match the current mode and dim state. Only
     * mOverlayLayoutParams changes here; a visible overlay picks this up only through
     * updateOverlay().
     */
    void updateFlags() {
        if (Gtaf.isDebug())
            LogHelper.log(TAG, " updateFlags " );

        mOverlayLayoutParams.flags = 0;

        mOverlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        mOverlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        mOverlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        // Not focusable, so key input keeps going to the window beneath.
        mOverlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        if (mMode == Mode.PROGRESS) {
            // Progress mode keeps the screen on and shows the overlay above the lock screen.
            mOverlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
            mOverlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
        }

        if (mDimScreen) {
            mOverlayLayoutParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        }

    }

    public void updateOverlay() {
        synchronized (this) {
            // updateViewLayout throws for a view that is not attached, so hidden or detached views
            // are skipped.
            if (!mIsVisible || mView.getParent()==null)
                return;

            mWinManager.updateViewLayout(mView, mOverlayLayoutParams);
            onUpdateOverlay();
        }


    }

    public void updateOverlayOnUi() {
        synchronized (this) {
            postOnUi(new Runnable() {
                public void run() {
                    updateOverlay();
                }
            });
        }
    }

    public void updateProgress(final float progress) {
        postOnUi(new Runnable() {
            public void run() {
                // Checked when the runnable runs, so progress arriving after hide() is dropped.
                if (mRunning) {
                    onProgressUpdated(progress);
                }
            }
        });
    }

    public interface CancelListener {
        void onCancelled();
    }

    public interface Listener {

        void onCloseClicked();

        void onHidden();

        void onPreHide();

        void onPreShow();

        void onShowFailed();

        void onShown();
    }

    public enum Mode {
        PROGRESS,
        SLEEP,
        ERROR,
    }

    public enum Layout {
        DEFAULT,
        ERROR
    }
}

/*
 * Shows this layout as its own system overlay window: a translucent window anchored top-left at
 * 0,0 that takes neither touches nor key focus, added through WindowManager in show and removed in
 * hide. The flag mIsVisible records whether the window manager currently holds the view. Methods
 * that change the stored window parameters (system UI, orientation, screen-on) push them with
 * updateViewLayout only while it is true. The *OnUI variants and start move the work onto the main
 * thread, where view and window calls must run.
 */
package com.privenex.taflib.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.privenex.taflib.helpers.AppHelper;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.ViewHelper;
import com.privenex.taflib.types.WeakArrayList;

public class AnchorOverlay extends RelativeLayout {

	public static String TAG = AnchorOverlay.class.getSimpleName();
	public static int MODE_DISPLAY = 0;
	public static int MODE_EDIT = 1;
	protected Context mContext;
	private WindowManager mWinManager;
	private WindowManager.LayoutParams mOverlayLayoutParams;
	/**
	 * True from a successful addView in show until removeView in hide; it guards against adding
	 * the view twice and against updating a window that is not attached.
	 */
	private boolean mIsVisible = false;
	private boolean mIsStarted = false;
	protected WeakArrayList<AnchorOverlay.AnchorListener> mListeners;
	private Handler  mUiHandler;
	
	
	
	public AnchorOverlay(Context context ) {
		super(context);
		
		
		mContext = context;
		
		// Bound to the main looper, so the posted *OnUI runnables run on the UI thread whatever
		// thread calls them.
		mUiHandler = new Handler( Looper.getMainLooper() );
		initWinManager();
		initView();

		
        mListeners = new WeakArrayList<AnchorOverlay.AnchorListener>();
	}
	
	void initView(){
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);

		// The view fills its parent, while the window itself is sized WRAP_CONTENT in
		// initWinManager.
		this.setLayoutParams(layoutParams);
		
		setFocusable(true); 
		setFocusableInTouchMode(true);
        setClickable(true);
		
	}
	
	private void onViewLoaded(){
		LogHelper.log(TAG, "onViewLoaded");
		
	}
	private void onViewUnloaded(){
	
	
		LogHelper.log(TAG, "onViewUnloaded");
	}


	/**
	 * Builds a fresh parameter object on every call, from the constructor and again from show.
	 * Flags or an orientation set while the overlay is hidden are therefore replaced when it is
	 * next shown.
	 */
	void initWinManager(){
		mOverlayLayoutParams = new WindowManager.LayoutParams();
		
		// Apps targeting Android O or later must use TYPE_APPLICATION_OVERLAY.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
		} else {
			mOverlayLayoutParams.type = WindowManager.LayoutParams.TYPE_PHONE;
		}
		mOverlayLayoutParams.format = PixelFormat.TRANSLUCENT;
		mOverlayLayoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		mOverlayLayoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// FLAG_NOT_TOUCHABLE lets touches fall through to windows below, and FLAG_NOT_FOCUSABLE
		// leaves key input with other windows.
		mOverlayLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
		|   WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		
		mWinManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		
		mOverlayLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		mOverlayLayoutParams.x = 0;
		mOverlayLayoutParams.y = 0;
		
		
		mWinManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
	}
	
	public void addListener(AnchorOverlay.AnchorListener listener){
		mListeners.addUnique(listener);
	}

	public void removeListener(AnchorOverlay.AnchorListener listener){
		mListeners.remove(listener);
	}
	
	
	
    public static class AnchorListener {


    }

	
	protected void notifyHotspotTouchDownListeners(){
		for (AnchorOverlay.AnchorListener listener : mListeners){
			
		}		
	}
	
	protected void notifyHotspotClickedListeners(){
		for (AnchorOverlay.AnchorListener listener : mListeners){
			
		}		
	}
	
	
	public void show(){
		synchronized (this) {
			if( !mIsVisible ){
				mIsStarted = true;
				final View view = this;
				// The listener is registered before addView, so the first layout after attaching
				// calls onViewLoaded. It then removes itself, so this happens once per show.
				this.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								ViewHelper.removeOnGlobalLayoutListener(view,this);
								onViewLoaded();
								
							}
						});
				
				mOverlayLayoutParams.x = 0;
				mOverlayLayoutParams.y = 0;
				initWinManager();
				// The parameters were rebuilt just above, so the window always opens with the
				// default flags and no locked orientation.
				mWinManager.addView(this, mOverlayLayoutParams); 
				mIsVisible = true;
			}
		}
	}
	
	
	
	
	public void showOnUI(){
		AppHelper.postOnUi(mContext, new Runnable(){
			@Override
			public void run() {
				show();
			}
		});			
	}
	
	public void hide(){
		synchronized (this) {
			if( mIsVisible ){
				mWinManager.removeView(this);
				mIsVisible = false;
				mIsStarted = false;

			}
		}
	}
	
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		onViewUnloaded();
	}
	
	/**
	 * Only schedules show, and mIsVisible stays false until the posted call runs. Two quick start
	 * calls can both post show; the second finds mIsVisible true and adds nothing.
	 */
	public void start(){
		synchronized (this) {
			if(!mIsVisible){
				showOnUI();
			}
		}
		
	}

	public void stop(){
		synchronized (this) {
			if(mIsVisible){
				hide();
			}
			
		}
	}
	
	public boolean isStarted(){
		synchronized (this) {
			return mIsStarted;
		}
		
	}

	public void showSystemUI(){
		LogHelper.log("showSystemUI");
		
		// Zero clears every system UI visibility flag on this view.
		setSystemUiVisibility(0);
		// Restores the same flags as initWinManager; without FLAG_FULLSCREEN, isFullscreen reports
		// false.
		mOverlayLayoutParams.flags = 
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
		|   WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		
		// Only a view the window manager has attached takes a layout update.
		if( mIsVisible ){
			mWinManager.updateViewLayout(this, mOverlayLayoutParams);
		}
    }
    
    public void hideSystemUI(){
		LogHelper.log("hideSystemUI");
		
		
	    // Before Jelly Bean only navigation hiding is requested. From Jelly Bean the layout and
	    // fullscreen flags are added, and from KitKat the sticky immersive flag as well.
	    int visibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        visibility =    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
	        		| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
	                | View.SYSTEM_UI_FLAG_FULLSCREEN
	                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
	    }
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
	        visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
	    }
		
		setSystemUiVisibility(visibility);
		// Replaces the flags wholesale, so FLAG_NOT_FOCUSABLE is dropped while fullscreen and the
		// window can take focus.
		mOverlayLayoutParams.flags =
			    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE 
			    | WindowManager.LayoutParams.FLAG_FULLSCREEN;
		
		// Only a view the window manager has attached takes a layout update.
		if( mIsVisible ){
			mWinManager.updateViewLayout(this, mOverlayLayoutParams);
		}
    }
	
    public void setFullscreen(boolean fullscreen){
    	if( fullscreen ) hideSystemUI();
    	else showSystemUI();
    }

    public boolean isFullscreen(){
		
		// Reads only the FLAG_FULLSCREEN bit of the stored parameters. After hideSystemUI it is
		// set and the result is true, so toggleFullscreen then calls showSystemUI.
		return (mOverlayLayoutParams.flags & WindowManager.LayoutParams.FLAG_FULLSCREEN )
				== WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }
    
    public void toggleFullscreen(){
    	setFullscreen(!isFullscreen());
    }
    
    public void toggleFullscreenOnUI(){
    	mUiHandler.post(new Runnable() {

			@Override
			public void run() {
				toggleFullscreen();
			}
		});
       
    }
    
    public void showSystemUIOnUI(){
    	mUiHandler.post(new Runnable() {

			@Override
			public void run() {
				showSystemUI();
			}
		});
       
    }
    
    public void hideSystemUIOnUI(){
    	mUiHandler.post(new Runnable() {

			@Override
			public void run() {
				hideSystemUI();
			}
		});
       
    }
    
    public void lockOrientation(){
    	if( mIsVisible ){
        	// Pins the window to the orientation the display reports now; while hidden nothing is
        	// stored or sent.
        	int orientation = DisplayHelper.getScreenOrientation(mContext);
        	mOverlayLayoutParams.screenOrientation = orientation;
        	mWinManager.updateViewLayout(this, mOverlayLayoutParams);
    	}
    }
    
    public void lockOrientationOnUI(){
    	mUiHandler.post(new Runnable() {

			@Override
			public void run() {
		    	lockOrientation();
			}
		});
       
    }

    public void unlockOrientation(){
    	synchronized (this) {
			if( mIsVisible ){
	    		
	    		// UNSPECIFIED hands the orientation choice back to the system.
	    		mOverlayLayoutParams.screenOrientation = 
	    				ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
	    		mWinManager.updateViewLayout(this, mOverlayLayoutParams);
	       	}
		}
    }
    
    public void unlockOrientationOnUI(){
    	mUiHandler.post(new Runnable() {

			@Override
			public void run() {
		    	unlockOrientation();
			}
		});
       
    }

    public void turnScreenOn(){
    	if( mIsVisible ){
	    	// Replaces the whole flag set, so FLAG_FULLSCREEN is cleared and isFullscreen returns
	    	// false afterwards. The window stays non-touchable and non-focusable, and it asks to
	    	// keep the screen on, show over the lock screen and dismiss the keyguard.
	    	mOverlayLayoutParams.flags = 
		    		WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
					|	WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					|	WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE 
					|	WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
					|	WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
					|	WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
					|	WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
	    	mWinManager.updateViewLayout(this, mOverlayLayoutParams);
    	}
    }
    
}

/*
 * Accessibility service that exposes its connected instance through a static field, so that other
 * code can drive UI tasks and global actions through static methods. sInstance is set in
 * onServiceConnected and cleared on unbind or destroy. The static helpers lock on the class and do
 * nothing, or return a default, when no instance exists. enableUiTasking hands in a UiTaskManager
 * and narrows the event subscription to window state changes with view ids reported, and
 * disableUiTasking undoes both. While tasking is on, events go to the manager unless the screen is
 * off or a call is active, which turns tasking off and stops ServerManager actions.
 */
package com.privenex.hibernatos.logic;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.uitasks.UiTaskManager;

public class AppAccessibilityService255 extends AccessibilityService{
    public static String TAG = AppAccessibilityService255.class.getSimpleName();

    /**
     * The connected service, set in onServiceConnected and cleared by release.
     */
    private static AppAccessibilityService255 sInstance = null;
    UiTaskManager mUiTaskManager;
    /**
     * Drives both the event subscription in updateServiceInfo and the routing in
     * onAccessibilityEvent.
     */
    boolean mEnableUiTasking = false;
    private Context mContext;
    TelephonyManager mTelephonyManager;

    AccessibilityNodeInfo mSource;

    /**
     * Clears the flag and the manager, then rewrites the service info so that the system stops
     * delivering window events; it only logs when no service is connected.
     */
    public static void disableUiTasking() {
        synchronized (AppAccessibilityService255.class) {
            if (sInstance != null ) {
                sInstance.mEnableUiTasking =  false;
                sInstance.mUiTaskManager =  null;
                sInstance.updateServiceInfo();
            } else {
                LogHelper.log( TAG,  "null instance");
            }
        }
    }

    /**
     * Stores the manager, turns tasking on and resubscribes to window state changes; it only logs
     * when no service is connected.
     */
    public static void enableUiTasking(UiTaskManager uiTaskManager) {
        synchronized (AppAccessibilityService255.class) {
            if (sInstance != null ) {
                sInstance.mUiTaskManager =  uiTaskManager;
                sInstance.mEnableUiTasking =  true;
                sInstance.updateServiceInfo();
            } else {
                LogHelper.log( TAG,  "null instance");
            }
        }
    }

    /**
     * Maps an event type to a readable label for logging.
     */
    private String getEventType(AccessibilityEvent event) {
        String eventType = null;
        switch (event.getEventType()) {
            case AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED:
                eventType = "TYPE_NOTIFICATION_STATE_CHANGED";
                break;
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_END:
                eventType = "TYPE_TOUCH_INTERACTION_END";
                break;
            case AccessibilityEvent.TYPE_TOUCH_INTERACTION_START:
                eventType = "TYPE_TOUCH_INTERACTION_START";
                break;
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED:
                eventType = "TYPE_VIEW_ACCESSIBILITY_FOCUSED";
                break;
            case AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED:
                eventType = "TYPE_VIEW_TEXT_SELECTION_CHANGED";
                break;
            case AccessibilityEvent.TYPE_VIEW_CLICKED:
                eventType = "TYPE_VIEW_CLICKED";
                break;
            case AccessibilityEvent.TYPE_VIEW_CONTEXT_CLICKED:
                eventType = "TYPE_VIEW_CONTEXT_CLICKED";
                break;
            case AccessibilityEvent.TYPE_VIEW_FOCUSED:
                eventType = "TYPE_VIEW_FOCUSED";
                break;
            case AccessibilityEvent.TYPE_VIEW_HOVER_ENTER:
                eventType = "TYPE_VIEW_HOVER_ENTER";
                break;
            case AccessibilityEvent.TYPE_VIEW_HOVER_EXIT:
                eventType = "TYPE_VIEW_HOVER_EXIT";
                break;
            case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
                eventType = "TYPE_VIEW_LONG_CLICKED";
                break;
            case AccessibilityEvent.TYPE_VIEW_SCROLLED:
                eventType = "TYPE_VIEW_SCROLLED";
                break;
            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                eventType = "TYPE_VIEW_SELECTED";
                break;
            case AccessibilityEvent.TYPE_VIEW_TEXT_SELECTION_CHANGED:
                eventType = "TYPE_VIEW_TEXT_SELECTION_CHANGED";
                break;
            case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
                eventType = "TYPE_WINDOW_STATE_CHANGED";
                break;
            case AccessibilityEvent.TYPE_WINDOW_CONTENT_CHANGED:
                eventType = "TYPE_WINDOW_CONTENT_CHANGED";
                break;
            case AccessibilityEvent.TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY:
                eventType = "TYPE_VIEW_TEXT_TRAVERSED_AT_MOVEMENT_GRANULARITY";
                break;
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_START:
                eventType = "TYPE_GESTURE_DETECTION_START";
                break;
            case AccessibilityEvent.TYPE_GESTURE_DETECTION_END:
                eventType = "TYPE_GESTURE_DETECTION_END";
                break;

            default:
                // Unlisted types yield their numeric value as a string, so the result is never
                // null.
                eventType = ""+event.getEventType();
                break;
        }
        return eventType;

    }

    /**
     * Returns null when no service is connected or tasking has been disabled.
     */
    public static UiTaskManager getUiTaskManager() {
        UiTaskManager manager = null;
        synchronized (AppAccessibilityService255.class) {
            if (sInstance != null ) {
                manager = sInstance.mUiTaskManager;


            }
        }

        return manager;

    }

    /**
     * Returns the instance without taking the class lock; callers must handle null.
     */
    public static AppAccessibilityService255 i(){ return sInstance;}

    private void init(){


    }

    public static boolean isUiTaskingEnabled(){
        boolean res = false;
        synchronized (AppAccessibilityService255.class) {
            if (sInstance != null ) {
                res = sInstance.mEnableUiTasking;
            }
        }

        return res;

    }

    /**
     * True only when a service is connected and the system returns service info for it.
     */
    public static boolean isValid() {
        boolean res = false;
        synchronized (AppAccessibilityService255.class) {
            if (sInstance != null && sInstance.getServiceInfo() != null) {
                res = true;
            }
        }

        return res;

    }

    public static void openPowerMenu() {
        synchronized (AppAccessibilityService255.class) {
            if (sInstance != null ) {
                sInstance.openPowerMenuImpl();
            }

        }
    }

    /**
     * Below Lollipop, no action is performed and nothing is reported.
     */
    private void openPowerMenuImpl() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            performGlobalAction(GLOBAL_ACTION_POWER_DIALOG);
        }
    }

    public static void performBackAction() {
        synchronized (AppAccessibilityService255.class) {
            if (sInstance != null ) {
                sInstance.performGlobalAction(GLOBAL_ACTION_BACK);
            }

        }
    }

    public static void performHomeAction() {
        synchronized (AppAccessibilityService255.class) {
            if (sInstance != null ) {
                sInstance.performGlobalAction(GLOBAL_ACTION_HOME);
            }
        }
    }

    private void release() {
        sInstance = null;
    }

    /**
     * Rebuilds the subscription from scratch by zeroing eventTypes and flags. With tasking on,
     * only TYPE_WINDOW_STATE_CHANGED is requested and FLAG_REPORT_VIEW_IDS is the sole flag; with
     * tasking off, no event types are requested.
     */
    private void updateServiceInfo() {
        LogHelper.log( TAG,  "updateServiceInfo() ");
        AccessibilityServiceInfo serviceInfo = getServiceInfo();
        if (serviceInfo != null) {
            serviceInfo.eventTypes = 0;
            serviceInfo.flags = 0;

            if (mEnableUiTasking) {
                serviceInfo.eventTypes |=  AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED;
                serviceInfo.flags = AccessibilityServiceInfo.FLAG_REPORT_VIEW_IDS;
            }

            setServiceInfo(serviceInfo);
        }
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Null events are ignored, and exceptions from the checks or the manager are logged and
        // swallowed.
        if(event != null){
            try {


                if(mEnableUiTasking ){
                    // The screen check runs before the call check; either condition ends tasking
                    // and stops ServerManager actions instead of forwarding the event.
                    if(!DisplayHelper.isScreenOn(mContext)){
                        LogHelper.log( TAG," Screen OFF ! ");
                        disableUiTasking();
                        ServerManager.stopActions();
                    } else if(mTelephonyManager.getCallState() != TelephonyManager.CALL_STATE_IDLE){
                        LogHelper.log( TAG,"Call active ! ");
                        disableUiTasking();
                        ServerManager.stopActions();
                    } else {
                        mUiTaskManager.onAccessibilityEvent(event);
                    }

                } else {
                    // An event arriving while tasking is off causes the subscription to be reset
                    // to no event types.
                    updateServiceInfo();
                }

            } catch (Exception e) {
                LogHelper.logx( e);
            }
        }

    }

    @Override
    public void onCreate() {
        LogHelper.log( TAG, "onCreate");
        mContext = this.getApplicationContext();
        // Kept for the call-state check in onAccessibilityEvent.
        mTelephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);


    }

    @Override
    public void onDestroy() {
        LogHelper.log( TAG, "onDestroy");
        super.onDestroy();

        if (sInstance != null) {
            release();
        }
    }

    @Override
    public void onInterrupt() {
        LogHelper.log( TAG, "onInterrupt");
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        LogHelper.log( TAG, "onServiceConnected");

        // The instance is published before ServerManager.recover and updateServiceInfo run, so
        // static helpers called from then on find it.
        sInstance= this;
        init();
        ServerManager.recover();
        updateServiceInfo();
        LogHelper.log( TAG, "Time  "+ System.currentTimeMillis());

    }

    @Override
    public boolean onUnbind(Intent intent) {
        LogHelper.log( TAG, "onUnbind");
        // Clearing the instance here makes every static helper a no-op once the system unbinds.
        release();
        return super.onUnbind(intent);
    }


}

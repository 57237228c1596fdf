/*
 * Wraps the platform DevicePolicyManager around one admin component, MyDeviceAdminReceiver, and
 * fans admin events out to registered listeners. One shared instance is handed out by i().
 * enableDeviceAdmin starts the system activation screen. The host activity or fragment must pass
 * its result to onActivityResult here, which reports the user's answer through onEnableResult. The
 * other on... methods re-broadcast enable, disable and password events to every listener that has
 * not been garbage collected. Password-length calls go through the policy manager and only log
 * their exceptions.
 */
package com.privenex.taflib.services.deviceAdmin;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;

import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.types.WeakArrayList;

public class DeviceAdminManager {

    public static String TAG = DeviceAdminManager.class.getSimpleName();
    /**
     * Lazily created by i() and then shared; the constructor is also public, so other instances
     * can exist beside it.
     */
    private static DeviceAdminManager sInstance = null;
    /**
     * The request code that onActivityResult matches to recognise the answer from the activation
     * screen.
     */
    static final int REQUEST_ENABLE = 50;
    DevicePolicyManager mDevicePolicyManager;
    ComponentName mDeviceAdminReceiver;
    Context mContext;
    /**
     * Listeners are held weakly, so a listener that nothing else references stops getting
     * callbacks once collected.
     */
    WeakArrayList<DeviceAdminManager.Listener> mListeners;
    //-----------------------------------------------------------------------
    public static class Listener {
        /**
         * Every callback has an empty body, so a subclass overrides only the events it cares
         * about.
         */
        public void onEnabled(Context context) { }
        public void onDisabled(Context context) { }
        public void onPasswordChanged(Context context) { }
        public void onPasswordFailed(Context context) { }
        public void onPasswordSucceeded(Context context) { }
        public void onEnableResult(Boolean result) { }
    }
    //-----------------------------------------------------------------------
    public static DeviceAdminManager i(Context context){
        // Locking on the class makes the first creation happen once, even under concurrent calls;
        // the context passed on any later call is ignored.
        synchronized(DeviceAdminManager.class){
            if (sInstance == null)
                sInstance = new DeviceAdminManager(context);

            return sInstance;
        }
    }
    //-----------------------------------------------------------------------
    public DeviceAdminManager(Context context) {

        mContext = context;
        mDevicePolicyManager = (DevicePolicyManager)
        mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);

        // Every policy query, removal and activation request names this component.
        mDeviceAdminReceiver = new ComponentName(mContext,
                MyDeviceAdminReceiver.class);

        mListeners = new WeakArrayList<Listener>();
    }
    //-----------------------------------------------------------------------
    public void addListener(Listener listener){
        mListeners.add(listener);
    }
    //-----------------------------------------------------------------------
    public void disableDeviceAdmin(){
        LogHelper.log(TAG, "disableDeviceAdmin");
        // Removal is only requested while the admin is active; otherwise the call does nothing.
        if (isDeviceAdminEnabled()) {
            mDevicePolicyManager.removeActiveAdmin(mDeviceAdminReceiver);
        }
    }
    //-----------------------------------------------------------------------
    public void enableDeviceAdmin(Activity activity){
        // The user's answer returns to this activity's onActivityResult with REQUEST_ENABLE, and
        // must be forwarded to onActivityResult here for listeners to hear it.
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                mDeviceAdminReceiver);
        activity.startActivityForResult(intent, REQUEST_ENABLE);
    }
    //-----------------------------------------------------------------------
    public void enableDeviceAdmin(Fragment fragment){
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN,
                mDeviceAdminReceiver);
        // Same request as the activity version, but the answer is delivered to this fragment's
        // onActivityResult.
        fragment.startActivityForResult(intent, REQUEST_ENABLE);
    }
    //-----------------------------------------------------------------------
    public int getMinPasswordLength(){
        // If the query throws, the exception is logged and 0 is returned, so a failure looks the
        // same as no minimum.
        int length = 0;
        try{
            length = mDevicePolicyManager.getPasswordMinimumLength(mDeviceAdminReceiver);
        }catch (Exception e)
        {
            LogHelper.logx(e);
        }

        return length;
    }
    //-----------------------------------------------------------------------
    public DevicePolicyManager getPolicyManager(){
        return mDevicePolicyManager;
    }
    //-----------------------------------------------------------------------
    public boolean isDeviceAdminEnabled(){
        return mDevicePolicyManager.isAdminActive(mDeviceAdminReceiver);
    }
    //-----------------------------------------------------------------------
    public boolean onActivityResult (int requestCode, int resultCode, Intent data){
        LogHelper.log(TAG, "onActivityResult");

        // True means the request code was REQUEST_ENABLE and was handled here, so the caller can
        // skip its own handling; any other code returns false and notifies nobody.
        boolean result = true;
        switch (requestCode) {
            case REQUEST_ENABLE:
                if (resultCode == Activity.RESULT_OK) {
                    LogHelper.log(TAG, "REQUEST_ENABLE");
                }
                for (Listener listener:mListeners){
                    // Listeners get true only for RESULT_OK; a cancelled screen gives false.
                    listener.onEnableResult(resultCode == Activity.RESULT_OK);
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }
    //-----------------------------------------------------------------------
    public void onDisabled(Context context, Intent intent){
        // Like the other event methods below, this ignores the Intent and passes only the context
        // to each live listener.
        for (Listener listener:mListeners){
            listener.onDisabled(context);
        }
    }
    //-----------------------------------------------------------------------
    public void onEnabled(Context context, Intent intent){
        for (Listener listener:mListeners){
            listener.onEnabled(context);
        }
    }
    //-----------------------------------------------------------------------
    public void onPasswordChanged(Context context, Intent intent){
        for (Listener listener:mListeners){
            listener.onPasswordChanged(context);
        }
    }
    //-----------------------------------------------------------------------
    public void onPasswordFailed(Context context, Intent intent){
        for (Listener listener:mListeners){
            listener.onPasswordFailed(context);
        }
    }
    //-----------------------------------------------------------------------
    public void onPasswordSucceeded(Context context, Intent intent){
        for (Listener listener:mListeners){
            listener.onPasswordSucceeded(context);
        }
    }
    //-----------------------------------------------------------------------
    public void removeListener(Listener listener){
        mListeners.remove(listener);
    }
    //-----------------------------------------------------------------------
    public void setMinPasswordLength(int length){
        try{
            // Exceptions are logged and swallowed, so the caller gets no sign that the minimum was
            // not applied.
            mDevicePolicyManager.setPasswordMinimumLength(mDeviceAdminReceiver, length);
        }catch (Exception e)
        {
            LogHelper.logx(e);
        }
    }
}

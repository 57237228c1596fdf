package com.privenex.taflib.managers;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;
import com.privenex.taflib.types.Size;
import com.privenex.taflib.types.WeakArrayList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton holding the current foreground package and its window bounds. Listener callbacks are
 * posted to a private handler thread, and only between start() and stop().
 */
public class RunningAppsManager {
    public static String TAG = RunningAppsManager.class.getSimpleName();
    String PACKAGE_ANDROID_SYSTEM_UI="com.android.systemui";

    private static int RECENT_APPS_LIST_SIZE=8;
    List<String> mRunningApps;
    private String mCurrentRunningApp;
    private Rect mWindowBounds;
    protected  volatile Handler mAsyncHandler;
    protected volatile HandlerThread mThread;

    private WeakArrayList<RunningAppsListener> mRunningAppsListeners;
    protected boolean mStarted=false;


    // Implement as a singleton
    public static RunningAppsManager i(){
        return getInstance();
    }
    public static RunningAppsManager getInstance(){
        return Loader.INSTANCE;
    }

    /**
     * Holder idiom: the instance is built on first getInstance() call, and class initialisation
     * makes that thread-safe.
     */
    private static class Loader {
        private static final RunningAppsManager INSTANCE= new RunningAppsManager();
    }

    private  RunningAppsManager(){
        mRunningApps = new ArrayList<>();
        mRunningAppsListeners= new WeakArrayList<>();
        // Seeds an empty package name and full-screen bounds, so the first real package always
        // counts as a change.
        reset();
    }

    // System UI and launchers are always allowed; other packages only when the activity resolves
    private boolean isAllowed(String packageName,String activityName){
        boolean allowed=true;

        if(packageName.equals(PACKAGE_ANDROID_SYSTEM_UI)){
            return true;
        }
        else if(PackageHelper.isLauncher(Gtaf.getContext(),packageName)){
            return true;
        }
        else if(tryGetActivity(new ComponentName(packageName,activityName)) ==null){
            allowed=false;
        }

        return allowed;
    }




    private ActivityInfo tryGetActivity(ComponentName componentName) {
        try {
            return Gtaf.getContext().getPackageManager().getActivityInfo(componentName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * addUnique keeps the same listener from being notified twice per change.
     */
    public void addListener(RunningAppsListener listener){
        mRunningAppsListeners.addUnique(listener);
    }


    public  String getRunningApp(){
        return mCurrentRunningApp;
    }
    @SuppressLint("WrongConstant")
    public List<String> getRunningApps() {
        LogHelper.log(TAG, "getRunningApps ");

        String ourPackageName= Gtaf.getContext().getPackageName();
        Context context= Gtaf.getContext();
        // Above 20 means API 21 or later, where UsageStatsManager is queried over the last 1000
        // ms; older releases list running tasks instead.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            UsageStatsManager usm = (UsageStatsManager) context.getSystemService("usagestats");
            long time = System.currentTimeMillis();
            List<UsageStats> appList = usm.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000, time);
            LogHelper.log(TAG, "appList " + appList.size());
            // An empty result keeps the previous list contents rather than clearing them.
            if (appList != null && appList.size() > 0) {
                mRunningApps.clear();
                for (UsageStats usageStats : appList) {
                    LogHelper.log(TAG, "app " +  usageStats.getPackageName());
                    LogHelper.log(TAG, "currentTimeMillis " + System.currentTimeMillis());
                    LogHelper.log(TAG, "getLastTimeStamp " +  usageStats.getLastTimeStamp());
                    LogHelper.log(TAG, "getLastTimeUsed " + usageStats.getLastTimeUsed());
                    mRunningApps.add(usageStats.getPackageName());
                }
            }
        } else {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1000);
            mRunningApps.clear();
            for (ActivityManager.RunningTaskInfo task : taskInfo) {
                mRunningApps.add(task.topActivity.getPackageName());
            }
        }
        // remove the app itself
        mRunningApps.remove(ourPackageName);

        return mRunningApps;
    }



    private  void onRunningAppChanged(String packageName){
        // State is updated before the post, so getRunningApp() reflects the change before
        // listeners run.
        mCurrentRunningApp= packageName;
        notifyRunningAppStateListeners(mCurrentRunningApp);
    }

    private  void onRunningAppChanged(String packageName,Rect bounds){
        mCurrentRunningApp= packageName;
        mWindowBounds=bounds;
        notifyRunningAppStateListeners(mCurrentRunningApp,  mWindowBounds);
    }

    private  void onWindowBoundsChanged(Rect bounds){
        mWindowBounds=bounds;
        notifyRunningAppStateListeners(mWindowBounds);
    }




    /**
     * Nothing is posted unless started. Listeners run on the handler thread with the values
     * captured at post time.
     */
    public void notifyRunningAppStateListeners(final Rect bounds){
        if(mStarted){
            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator<RunningAppsListener> itr = mRunningAppsListeners.iterator();
                    while (itr.hasNext()) {
                        RunningAppsManager.RunningAppsListener listener = itr.next();
                        listener.onWindowBoundsChanged(bounds);
                    }
                }
            });
        }
    }

    public void notifyRunningAppStateListeners(final String packageName){
        if(mStarted){
            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator<RunningAppsManager.RunningAppsListener> itr = mRunningAppsListeners.iterator();
                    while (itr.hasNext()) {
                        RunningAppsManager.RunningAppsListener listener = itr.next();
                        listener.onRunningAppChanged(packageName);
                    }
                }
            });

        }
    }

    public void notifyRunningAppStateListeners(final String packageName, final Rect bounds){
        if(mStarted){
            mAsyncHandler.post(new Runnable() {
                @Override
                public void run() {
                    Iterator<RunningAppsManager.RunningAppsListener> itr = mRunningAppsListeners.iterator();
                    while (itr.hasNext()) {
                        RunningAppsManager.RunningAppsListener listener = itr.next();
                        listener.onRunningAppChanged(packageName, bounds);
                    }
                }
            });

        }
    }


    /**
     * Re-sends the current package without any equality check, for example so a newly added
     * listener gets the current state.
     */
    public void recallListeners(){
        onRunningAppChanged(mCurrentRunningApp);
    }

    public void removeListener(RunningAppsListener listener){
        mRunningAppsListeners.remove(listener);

    }

    public void reset(){
        // An empty name means no app is known yet.
        mCurrentRunningApp="";

        Context context= Gtaf.getContext();
        Size screenSize= DisplayHelper.getScreenSize(context);
        mWindowBounds=new Rect(0,0,screenSize.width, screenSize.height);
    }


    /**
     * Calling start() again while started is ignored.
     */
    public void start(){
        synchronized (this) {
            if(!mStarted){
                mThread= new HandlerThread("");
                mThread.start();
                mAsyncHandler= new Handler(mThread.getLooper());
                mStarted=true;
            }
        }
    }

    public void stop() {
        synchronized (this) {
            if(mStarted){
                // Listeners are dropped, so they must be added again after the next start().
                mRunningAppsListeners.clear();
                // Pending notifications are removed first. quitSafely() then lets only messages
                // already due finish.
                mAsyncHandler.removeCallbacksAndMessages(null);
                mThread.getLooper().quitSafely();

                mThread=null;
                mAsyncHandler=null;

                mStarted=false;
            }
        }
    }



    /**
     * Ignored before start(). A notification is sent only when the package differs.
     */
    public void updateCurrentRunningApp(final String packageName){
        if( !mStarted){
            LogHelper.log(TAG, "not started");
        }
        else{
            if(!packageName.equals(mCurrentRunningApp)){
                onRunningAppChanged(packageName);
            }
        }
    }

    public void updateCurrentRunningApp(final String packageName, final Rect bounds){
        if( !mStarted){
            LogHelper.log(TAG, "not started");
        }
        else{
            if(!packageName.equals(mCurrentRunningApp)){
                onRunningAppChanged(packageName, bounds);
            }
            else if(mWindowBounds.contains(bounds)
                    && bounds.width() > mWindowBounds.width() *0.65f
                    && bounds.height() > mWindowBounds.height() *0.65f){
                onWindowBoundsChanged(bounds);
            }
        }
    }

    public void updateCurrentRunningApp(final String packageName, final String activityName){
        // Returning early here skips the package manager lookup when nothing changed.
        if(packageName.equals(mCurrentRunningApp) ) return;

        if(isAllowed(packageName, activityName)){
            // Routes through the singleton, which is this same instance.
            RunningAppsManager.i().updateCurrentRunningApp(packageName);
        }
    }

    public void updateCurrentRunningApp(final String packageName, final String activityName, final Rect bounds){
        // Returns early only if both the package and the bounds are unchanged. A same-package
        // bounds change still passes through the 65% rule.
        if((
                packageName.equals(mCurrentRunningApp)
                && bounds.equals(mWindowBounds))){
            return;
        }

        if(isAllowed(packageName, activityName)){
            RunningAppsManager.i().updateCurrentRunningApp(packageName ,bounds);
        }
    }


    /**
     * All callbacks arrive on the manager's handler thread.
     */
    public interface RunningAppsListener {
        public void onRunningAppChanged(String pacakgeName);
        public void onRunningAppChanged(String pacakgeName, Rect bounds);
        public void onWindowBoundsChanged(Rect bounds);
    }


}

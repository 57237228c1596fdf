package com.privenex.taflib.managers;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.privenex.taflib.Gtaf;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Singleton that polls the foreground package every mWatcherRefreshDelay ms (500 by default) on
 * its own handler thread and forwards it to RunningAppsManager.
 */
public class RunningAppsWatcher {

    public static String TAG = RunningAppsWatcher.class.getSimpleName();
    private Context mContext;
    private boolean mIsSetup=false;
    private Handler mAsyncHandler;
    private HandlerThread mThread;
    private String mCurrentRunningAppPackage;
    private WatcherRunnable mWatcher;

    private static int WATCHER_REFRESH_DELAY = 500;
    long mWatcherRefreshDelay = WATCHER_REFRESH_DELAY;

    public static RunningAppsWatcher i() {
        return Loader.INSTANCE;
    }

    private static class Loader {
        private static final RunningAppsWatcher INSTANCE = new RunningAppsWatcher();
    }

    private RunningAppsWatcher() {
        mContext= Gtaf.getContext();
        mIsSetup=false;
        mWatcher= new WatcherRunnable();
        setup();
    }

    private  void onNewAppStarted(String packageName){
        RunningAppsManager.i().updateCurrentRunningApp(packageName);
    }

    public void release(){
        if(mIsSetup) {
            stop();
            mThread.quit();
            mIsSetup=false;
        }
    }

    /**
     * Takes effect when the next poll is scheduled.
     */
    public void setWatcherRefreshDelay(long watcherRefreshDelay) {
        this.mWatcherRefreshDelay = watcherRefreshDelay;
    }

    public void setup(){

        if(!mIsSetup){
            mThread= new HandlerThread("");
            mThread.start();
            mAsyncHandler= new Handler(mThread.getLooper());
            mIsSetup=true;
        }
    }



    public void start(){
        mWatcher.start();
    }

    public void stop(){
        // Drops queued polls. A poll already running still sees mIsRunning false and does not
        // repost.
        mAsyncHandler.removeCallbacksAndMessages(null);
        mWatcher.stop();
    }




    public class WatcherRunnable implements Runnable {
        boolean mIsRunning = false;

        @Override
        public void run() {
            // Shares a lock with start() and stop(), and mIsRunning is checked again before
            // rescheduling.
            synchronized (this){
                if(mIsRunning){
                    String packageName="";
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                        packageName= getActivePackage();
                    }
                    else{
                        packageName= getActivePackageCompat();
                    }

                    // Null when usage stats give nothing. The manager itself ignores an unchanged
                    // package.
                    if(packageName != null){
                        onNewAppStarted(packageName);
                    }

                    if(mIsRunning)
                        mAsyncHandler.postDelayed(this,  mWatcherRefreshDelay);

                }
            }
        }

        public boolean isRunning() {
            return mIsRunning;
        }

        List<String> mOldActivePackages=new ArrayList<>();


        /**
         * Returns the first package not in mOldActivePackages, or "" if all are known or the list
         * is empty.
         */
        String getNewPackage(List<String> aciveAppsList){
            String newPackage="";

            for(String activePackage: aciveAppsList){
                if(!mOldActivePackages.contains(activePackage)){
                    newPackage= activePackage;
                    break;
                }
            }
            return newPackage;

        }


        @SuppressLint("WrongConstant")
        private String  getActivePackage(){
            String packageName=null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                UsageStatsManager usageStatsManager = (UsageStatsManager) mContext.getSystemService("usagestats");
                long time = System.currentTimeMillis();
                List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY,
                        time - 1000*10, time);
                if (stats != null) {
                    // Keyed by last-used time, so lastKey() is the most recent. On equal
                    // timestamps the later entry overwrites.
                    SortedMap<Long,UsageStats> mySortedMap = new TreeMap<Long,UsageStats>();
                    for (UsageStats usageStats : stats) {
                        mySortedMap.put(usageStats.getLastTimeUsed(), usageStats);
                    }
                    if (mySortedMap != null && !mySortedMap.isEmpty()) {
                        packageName =  mySortedMap.get( mySortedMap.lastKey()).getPackageName();
                    }
                }

            }

            return packageName;
        }



        private String getActivePackageCompat(){
            ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
            // Assumes at least one running task.
            ActivityManager.RunningTaskInfo info =  manager.getRunningTasks(1).get(0);
            return info.topActivity.getPackageName();
        }

        public void start() {
            synchronized (this) {
                // Already polling: a second chain would poll twice as often.
                if(mIsRunning)
                    return;
                mIsRunning = true;
                // The first poll runs synchronously on the caller's thread. Later polls run on the
                // handler thread.
                run();
            }
        }

        public void stop() {
            synchronized (this) {
                mIsRunning = false;

                mOldActivePackages.clear();
            }
        }
    }
    public interface LaunchAppListener {
        public void onLaunchApp(String pacakgeName);
    }

}

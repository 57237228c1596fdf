/*
 * Builds, on a background thread, a list of running (not stopped) user and/or system app package
 * names, removes the ones to leave alone, and hands it to a listener on the main thread. The flow
 * matches ReadHibernatedAppsTask with one difference. Before filtering, the exception list is
 * trimmed by the custom-app database when the close-all setting is off. Persistent apps are
 * removed in every case.
 */
package com.privenex.hibernatos.logic;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.db.AppEntity;
import com.privenex.hibernatos.db.CustomAppDB;
import com.privenex.hibernatos.db.ExceptionAppDB;
import com.privenex.hibernatos.db.PersistentAppDB;
import com.privenex.hibernatos.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class ReadLaunchedAppsTask extends AsyncTask<Void, Void, Void> {

    public interface Listener{
        public void onReadRunningAppsCompleted(List<String> data);
    }

    Handler mHandler;
    List<String> mRunningApps;
    List<String> mExceptoinApps;
    Listener mListener;

    /**
     * Both flags default to false, so without enableUserApps or enableSystemApps the result is
     * empty.
     */
    boolean mEnableUserApps = false;
    boolean mEnableSystemApps = false;

    public ReadLaunchedAppsTask(Handler handler){
        mHandler = handler;
        mRunningApps = new ArrayList<>();
        mExceptoinApps = new ArrayList<>();
    }

    /**
     * doInBackground(Params... params)
     *      Override this method to perform a computation on a background thread.
     */
    @Override
    protected Void doInBackground(Void... params) {

        if (mHandler==null)
            mHandler = new Handler(Looper.getMainLooper());

        // get exception apps
        for(AppEntity e :ExceptionAppDB.getAll()){
            // The exception list must be filled before the custom-app step below, because that
            // step edits this list rather than the result.
            mExceptoinApps.add(e.getPackage());
        }

        if (mEnableUserApps)
            mRunningApps.addAll(Util.sortAppsAlpha(SystemUtil.getRunningUserApps(App.getContext())));

        if (mEnableSystemApps)
            mRunningApps.addAll(Util.sortAppsAlpha(SystemUtil.getRunningSystemApps(App.getContext())));

        // Custom apps are not treated as exceptions unless closing all
        if (!App.settings().getCloseAll()) {
            // Example: a package in both ExceptionAppDB and CustomAppDB, with close-all off, is
            // taken out of the exception list here. It therefore stays in the result. With
            // close-all on, it is filtered out as an exception.
            for (AppEntity e : CustomAppDB.getAll()) {
                mExceptoinApps.remove(e.getPackage());
            }
        }
        // Remove exception apps
        for(String e :mExceptoinApps){
            mRunningApps.remove(e);
        }

        // Remove persistent apps
        for(AppEntity e :PersistentAppDB.getAll()){
            // This step runs after the exception step and ignores close-all, so a persistent
            // package is never delivered.
            mRunningApps.remove(e.getPackage());
        }

        return null;
    }

    public void enableSystemApps(boolean state){
        mEnableSystemApps = state;
    }

    public void enableUserApps(boolean state){
        mEnableUserApps = state;
    }

    @Override
    protected void onPostExecute(Void  v) {
        // Called on the main thread with the filtered list; nothing happens without a listener.
        if (mListener != null) mListener.onReadRunningAppsCompleted(mRunningApps);

    }

    public void setListener(Listener listener){
        mListener = listener;
    }

}

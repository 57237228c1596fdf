/*
 * Builds, on a background thread, a list of stopped app package names, minus excluded ones, and
 * hands it to a listener on the main thread. Call enableUserApps and/or enableSystemApps before
 * execute. doInBackground adds stopped user apps, then stopped system apps, and then removes every
 * package held in ExceptionAppDB or PersistentAppDB.
 */
package com.privenex.hibernatos.logic;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.db.AppEntity;
import com.privenex.hibernatos.db.ExceptionAppDB;
import com.privenex.hibernatos.db.PersistentAppDB;
import com.privenex.hibernatos.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class ReadHibernatedAppsTask extends AsyncTask<Void, Void, Void> {

    public interface Listener{
        public void onReadHibernatedAppsCompleted(List<String> data);
    }

    Handler mHandler;
    List<String> mHibernatedApps;
    List<String> mExceptoinApps;
    List<String> mPersistentApps;
    Listener mListener;

    /**
     * Both flags start false, so a task executed without an enable call delivers an empty list.
     */
    boolean mEnableUserApps = false;
    boolean mEnableSystemApps = false;

    public ReadHibernatedAppsTask(Handler handler){
        mHandler = handler;
        mHibernatedApps = new ArrayList<>();
        mExceptoinApps = new ArrayList<>();
        mPersistentApps = new ArrayList<>();
    }

    @Override
    protected Void doInBackground(Void... params) {

        // A null handler from the constructor is replaced here by one bound to the main looper.
        if (mHandler==null)
            mHandler = new Handler(Looper.getMainLooper());

        // get exception apps
        for(AppEntity e :ExceptionAppDB.getAll()){
            mExceptoinApps.add(e.getPackage());
        }

        // The user group is added before the system group, and each group goes through
        // Util.sortAppsAlpha on its own. Any ordering it gives holds only within a group, not
        // across the combined list.
        if (mEnableUserApps)
            mHibernatedApps.addAll(Util.sortAppsAlpha(SystemUtil.getStoppedUserApps(App.getContext())));

        if (mEnableSystemApps)
            mHibernatedApps.addAll(Util.sortAppsAlpha(SystemUtil.getStoppedSystemApps(App.getContext())));

        // Remove exception apps
        for(String e :mExceptoinApps){
            // remove(Object) drops the first matching entry and does nothing when the package is
            // not in the list.
            mHibernatedApps.remove(e);
        }

        // Remove persistent apps
        for(AppEntity e :PersistentAppDB.getAll()){
            mHibernatedApps.remove(e.getPackage());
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
        // Runs on the main thread after doInBackground returns; with no listener set, the result
        // is dropped.
        if (mListener != null) mListener.onReadHibernatedAppsCompleted(mHibernatedApps);

    }

    public void setListener(Listener listener){
        mListener = listener;
    }

}

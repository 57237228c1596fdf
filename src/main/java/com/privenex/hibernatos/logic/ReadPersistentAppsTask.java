/*
 * Reads, on a background thread, every package stored in PersistentAppDB. It keeps each one only
 * if the SettingsHelper close setting for its kind (system or user) is on, then gives the list to
 * a listener on the main thread. The settings decide what is kept, not the enable flags declared
 * here.
 */
package com.privenex.hibernatos.logic;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.privenex.hibernatos.db.AppEntity;
import com.privenex.hibernatos.db.PersistentAppDB;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.hibernatos.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class ReadPersistentAppsTask extends AsyncTask<Void, Void, Void> {

    public interface Listener{
        public void onReadPersistentAppsCompleted(List<String> data);
    }

    Handler mHandler;
    List<String> mPersistentApps;
    Listener mListener;

    boolean mEnableUserApps = false;
    boolean mEnableSystemApps = false;

    public ReadPersistentAppsTask(Handler handler){
        mHandler = handler;
        mPersistentApps = new ArrayList<>();
    }

    /**
     * doInBackground(Params... params)
     *      Override this method to perform a computation on a background thread.
     */
    @Override
    protected Void doInBackground(Void... params) {

        if (mHandler==null)
            mHandler = new Handler(Looper.getMainLooper());

        for(AppEntity e :PersistentAppDB.getAll()){
            // Example: a system package is kept only when getCloseSystemApps is true, and a user
            // package only when getCloseUserApps is true. With both settings off, the list ends
            // empty. isSystemApp is looked up twice per entry.
            if ((SystemUtil.isSystemApp(e.getPackage()) && SettingsHelper.i().getCloseSystemApps()) ||
                ((!SystemUtil.isSystemApp(e.getPackage()) && SettingsHelper.i().getCloseUserApps())))
                mPersistentApps.add(e.getPackage());
        }
        // The return value of sortAppsAlpha is not used, so the delivered order is whatever that
        // call leaves in mPersistentApps itself.
        Util.sortAppsAlpha(mPersistentApps);


        return null;
    }


    @Override
    protected void onPostExecute(Void  v) {
        // Runs on the main thread; without a listener the list is dropped.
        if (mListener != null) mListener.onReadPersistentAppsCompleted(mPersistentApps);

    }

    public void setListener(Listener listener){
        mListener = listener;
    }

}

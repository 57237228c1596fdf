/*
 * Lists, on a background thread, the enabled system apps that are not stopped, passed through
 * Util.sortAppsAlpha. It returns them as the task result, which onPostExecute gives to the
 * listener on the main thread. Unlike the other read tasks, this one applies no exception or
 * persistent filtering.
 */
package com.privenex.hibernatos.logic;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.utils.Util;

import java.util.ArrayList;
import java.util.List;

public class ReadLaunchedSystemAppsTask extends AsyncTask<Void, Void, List<String>> {

    public interface Listener{
        public void onReadLaunchedAppsCompleted(List<String> data);
    }

    Handler mHandler;

    Listener mListener;
    /**
     * Holds the size of the list found; it stays 0 until doInBackground finishes.
     */
    int mParamCount = 0;
    public ReadLaunchedSystemAppsTask(Handler handler){
        mHandler = handler;
    }

    /**
     * doInBackground(Params... params)
     *      Override this method to perform a computation on a background thread.
     */
    @Override
    protected List<String> doInBackground(Void... params) {

        if (mHandler==null)
            mHandler = new Handler(Looper.getMainLooper());

        List<String> autoApps = new ArrayList<>();


        autoApps.addAll(Util.sortAppsAlpha(SystemUtil.getSystemApps(App.getContext(), false)));


        mParamCount = autoApps.size() ;
            return autoApps;
    }

    @Override
    protected void onPostExecute(List<String>  result) {
        if (mListener != null) mListener.onReadLaunchedAppsCompleted(result);

    }

    public void setListener(Listener listener){
        mListener = listener;
    }
}

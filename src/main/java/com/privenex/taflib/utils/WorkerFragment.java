package com.privenex.taflib.utils;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.privenex.taflib.helpers.DisplayHelper;
import com.privenex.taflib.helpers.LogHelper;

/**
 * Headless retained fragment that runs one Task on an AsyncTask. It can show a progress dialog and
 * reports progress and the result through Callback. Adding it with start triggers onCreate, and
 * onCreate launches the worker.
 */
public class WorkerFragment extends Fragment {
    public static String TAG = WorkerFragment.class.getSimpleName();
    private static String TAG_PROGRESS_DIALOG = "progressDialog";
    public interface Callback {
        void onProgress(int progress);

        void onTaskFinished(Bundle result);
    }

    public interface Task {
        /**
         * Runs on a background thread. params is the bundle passed to start, and the returned
         * bundle reaches Callback.onTaskFinished. If this throws, the callback receives null.
         */
        Bundle run(Worker worker, Bundle params);
    }

    /**
     * Caller's interface implementation.
     */
    private Callback mCallback;

    private Context mContext;

    /**
     * An identifier for this fragment.
     */
    private String mTag;

    private FragmentManager mFragmentManager;

    /**
     * The task implementation, run by {@link #mWorker}.
     */
    private Task mTask;

    private String mTitle;
    private Bundle mParams;

    /**
     * Holds a reference to the async task.
     */
    private Worker mWorker;

    private boolean mIsRunning = false;

    private MyProgressDialog mProgressDialog;

    private boolean mEnableProgressUi = true;

    public void enableProgressUi(boolean enable){
        mEnableProgressUi = enable;
    }

    public boolean isProgressDialogShowing(){
        if( mFragmentManager.findFragmentByTag(mTag + TAG_PROGRESS_DIALOG) != null){
            return  true;
        }else return false;
    }

    /**
     * Sets the callback implementation. Called by the caller.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    public boolean isRunning(){
        synchronized (this){
            return mIsRunning;
        }

    }

    /**
     * Implementation of the task, defined by the caller.
     */
    public void setTask(Task task) {
        mTask = task;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * Starts the task. Called by the caller.
     */
    public synchronized boolean start(FragmentManager fragmentManager, String tag, Bundle params) {
        // Returns false if a run is already in progress or the transaction fails. The task does
        // not run here: it begins in onCreate once the committed add is applied. mTag must be set
        // before that, because the dialog tag is derived from it.
        LogHelper.log(TAG+" start");

        boolean success = true;
        try{
            if( isRunning())
                throw new Exception("Worker is already running");

            mTag = tag;
            mParams = params;

            // Kills an old instance of the fragment if necessary.
            WorkerFragment oldFragment = (WorkerFragment)fragmentManager.findFragmentByTag(tag);
            // Only one worker per tag. An earlier fragment under the same tag is stopped before
            // this one is added.
            if(oldFragment != null){
                LogHelper.log("old instance found");
                oldFragment.stop();
            }

            // Attaches new instance to the activity.
            fragmentManager.beginTransaction().add(this, tag).commit();

            mIsRunning = true;

        }catch(Exception e){
            success = false;
            LogHelper.logx(e);
        }

        return success;
    }

    /**
     * Sets the state of the worker "thread" as finished.
     * (the worker is actually an AsyncTask, not a thread).
     * Removes the fragment, dismisses the progress dialog and cancels the worker.
     */
    public boolean stop() {
        synchronized (this){
            LogHelper.log(TAG+" stop");
            // Depends on mFragmentManager captured in onAttach. Any exception is logged and skips
            // the remaining steps, including cancelling the worker.
            try{
                // Removes the fragment.
                mFragmentManager.beginTransaction().remove(this).commit();

                if( mEnableProgressUi ){
                    if( isProgressDialogShowing()){
                        mProgressDialog.dismiss();
                    }
                }

                // cancel(true) may interrupt the background thread. Task code should check
                // worker.isCancelled to stop early.
                if( mWorker != null)
                    mWorker.cancel(true);
                mWorker = null;
                mIsRunning = false;

            }catch (Exception e){
                LogHelper.logx(e);
            }

        }
        // Always returns true, even when a step failed.
        return true;
    }



    /**
     * Called when the fragment is attached to an Activity, including a new
     * Activity instance after a configuration change.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        LogHelper.log(TAG+" onAttach");
        // We grab the FragmentManager when attached so that we can kill the
        // fragment even when it is not attached.
        mFragmentManager = getFragmentManager();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Because the instance is retained, the dialog and the worker are created only once and
        // survive configuration changes.
        mContext = getActivity().getApplicationContext();

        // This method will only be called once when the retained Fragment is first created.
        setRetainInstance(true);

        mProgressDialog = new MyProgressDialog();
        mProgressDialog.setFragment(this);

        // Uses the same tag that isProgressDialogShowing looks up.
        if( mEnableProgressUi )
            mProgressDialog.show(mFragmentManager, mTag+TAG_PROGRESS_DIALOG);
        // Starts the task with the parameters bundle.
        mWorker = new Worker();
        mWorker.setFragment(this);

        // doInBackground reads only params[0], which is the bundle given to start.
        mWorker.execute(mParams);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A task that ended while the fragment was not resumed is stopped here.
        if( mWorker != null && mWorker.getStatus() == AsyncTask.Status.FINISHED){
            stop();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogHelper.log(TAG+" onDestroy");

    }

    /**
     * Releases the FragmentManager reference.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        LogHelper.log(TAG+" onDetach");

        // After detach, stop and isProgressDialogShowing can no longer reach a FragmentManager.
        mFragmentManager = null;
    }



    public void onProgress(int progrss){
        if( mCallback != null){
            mCallback.onProgress(progrss);
        }
    }

    /**
     * The task has ended, stops the worker if resumed (else onResume does) and notifies the
     * callback.
     */
    public void onTaskFinished(Bundle outputBundle) {
        // Committing a fragment transaction after state is saved throws, so removal is only
        // attempted while resumed, or at the next onResume. The callback still runs either way.
        if( isResumed()){
            stop();
        }
        if( mCallback != null){
            mCallback.onTaskFinished(outputBundle);
        }
    }


    /**
     * Holds the actual task implementation.
     */
    public static class Worker extends AsyncTask<Bundle, Integer, Bundle> {

        WorkerFragment mFragment ;

        /**
         * Actual task, runs in background.
         */
        @Override
        protected Bundle doInBackground(Bundle... params) {
            Bundle outputBundle = null;
            try{
                if( mFragment != null) {
                    // mTask must be set before start. A null task throws, the exception is logged,
                    // and the result is null.
                    outputBundle = mFragment.mTask.run(this, params[0]);
                }
            }catch(Exception e){
                LogHelper.logx(e);
            }
            return outputBundle;
        }

        /**
         * Calls onTaskFinished() on the fragment.
         * Runs in the UI thread
         */
        @Override
        protected void onPostExecute(Bundle resultBundle) {
            if( mFragment != null)
            {
                mFragment.onTaskFinished(resultBundle);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            if( mFragment != null)
            {
                mFragment.onProgress(values[0]);
            }
        }

        void setFragment(WorkerFragment f){
            mFragment = f;
        }

        /**
         * Called from Task code on the background thread. Only the first value reaches
         * Callback.onProgress.
         */
        public void updateProgress(Integer... values){
            super.publishProgress(values);
        }

    }

    public static class MyProgressDialog extends DialogFragment {

        Context mContext;
        WorkerFragment mFragment;
        TextView mLabelView;
        ProgressBar mProgressView;

        @Override
        public void onCreate(Bundle savedInstanceState) {
                    super.onCreate(savedInstanceState);

                    mContext = getActivity().getApplicationContext();
                    setRetainInstance(true);
                }

                @Override
                public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                    int dpBase = DisplayHelper.dpToPx(mContext, 7);
                    int labelMargin = DisplayHelper.dpToPx(mContext, 10);

                    // The title feature must be requested before the dialog's content is set. This
                    // method runs before that happens.
                    getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                    LinearLayout progressLayout = new LinearLayout(mContext);
                    progressLayout.setOrientation(LinearLayout.HORIZONTAL);
                    LinearLayout.LayoutParams lpars = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    progressLayout.setGravity(Gravity.CENTER);
                    progressLayout.setPadding(dpBase, dpBase, dpBase , dpBase);

                    mProgressView = new ProgressBar(mContext);
                    mProgressView.setIndeterminate(true);
                    mLabelView =  new TextView(mContext);
                    mLabelView.setTextAppearance(mContext, android.R.style.TextAppearance_Medium);
                    // setFragment must be called before the view is created. The title is read
                    // once, at creation time.
                    mLabelView.setText(mFragment.mTitle);

                    progressLayout.addView(mProgressView, lpars);
                    lpars.setMargins(labelMargin, 0, 0, 0);
                    progressLayout.addView(mLabelView, lpars);

                    // Touching outside does not dismiss the dialog, though the back key can still
                    // cancel it.
                    getDialog().setCanceledOnTouchOutside(false);

                    return progressLayout;
                }



                /**
                 * Clears the dismiss message of the retained dialog so it is not
                 * dismissed when its view is destroyed.
                 */
                @Override
                public void onDestroyView() {
                    if (getDialog() != null && getRetainInstance()) {
                        getDialog().setDismissMessage(null);
                    }

                    super.onDestroyView();
                }

                @Override
                public void onDismiss(DialogInterface dialog) {
                    super.onDismiss(dialog);
                }

                void setFragment(WorkerFragment f){
                    mFragment = f;
                }

    }


}

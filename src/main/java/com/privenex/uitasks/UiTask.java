package com.privenex.uitasks;

import android.content.Context;
import android.os.Handler;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered list of stages, with mStagePointer indexing the active one. Each window event runs the
 * active stage. Its result moves forward or back, or finishes the task. A timeout finishes it as
 * failed.
 */
public class UiTask{

    public static String TAG = UiTask.class.getSimpleName();

    Context  mContext;
    List<TaskStage> mStages;
    boolean mRunning;
    protected int mStagePointer;
    protected Listener mListener;

    protected TaskStage mActiveStage;
    protected UiTaskManager mManager;
    protected boolean mCompleted;

    protected int mTimeout;
    protected long mStartTime;
    protected Handler mTimeoutHandler;

    protected AccessibilityEvent mEvent;
    protected boolean mAcceptNullableRoot;
    /**
     * Milliseconds from start(). 10000 is 10 seconds.
     */
    public static int TASK_TIMEOUT_MILLIS = 10000;

    public UiTask(){
        mStages = new ArrayList<>();
        mRunning = false;
        mCompleted = false;
        mStagePointer = 0;

        mTimeout = TASK_TIMEOUT_MILLIS;
        mAcceptNullableRoot = false;
    }


    public void addStage(int pos, TaskStage stage){
        mStages.add(pos, stage);
    }

    public void addStage(TaskStage stage){
        mStages.add(stage);
    }

    /**
     * mCompleted is set before stop(), so isRunning() is already false while onCompleted runs.
     */
    protected void finish(boolean success){
        synchronized (this) {
            if(Gtaf.isDebug()) LogHelper.log(TAG, "finish");

            mCompleted = true;
            stop();

            onCompleted(success);
        }

    }

    /**
     * Decimal hashCode, so two tasks can share an id.
     */
    public String getId() {
        return "" + hashCode();
    }

    public UiTaskManager getManager(){
        return mManager;
    }

    /**
     * Null when the first stage is active.
     */
    public TaskStage getPreviousStage(){
        if(mStagePointer > 0){
            return mStages.get(mStagePointer - 1);
        }
        else{
            return null;
        }
    }

    public List<TaskStage> getStages() {
        return mStages;
    }


    /**
     * With 3 stages, pointer 0 or 1 gives true and pointer 2 gives false.
     */
    protected boolean hasNextStage(){
        synchronized (this) {
            return mStagePointer < (mStages.size() - 1);
        }
    }

    protected boolean hasPrevStage(){
        synchronized (this) {
            return mStagePointer > 0;
        }
    }


    public boolean isRunning() {
        synchronized (this) {
            return mRunning && !mCompleted;
        }
    }


    /**
     * The current stage is stopped even when there is no next one, and it stays mActiveStage.
     * Callers check hasNextStage first.
     */
    protected void moveToNextStage(){
        synchronized (this) {
            if (Gtaf.isDebug()) LogHelper.log(TAG, "moveToNextStage ");

            mActiveStage.stop();

            if (mStagePointer < (mStages.size() - 1)) {
                mStagePointer++;
                mActiveStage = mStages.get(mStagePointer);
                mActiveStage.start();
            }
        }
    }

    public void moveToPrevStage(){
        synchronized (this) {
            if (Gtaf.isDebug()) LogHelper.log(TAG, "moveToPrevStage ");

            mActiveStage.stop();

            if (mStagePointer > 0) {
                mStagePointer--;
                mActiveStage = mStages.get(mStagePointer);
                mActiveStage.start();
            }
        }
    }

    /**
     * The listener runs in a posted runnable, outside this task's lock. If release() ran first,
     * mListener is null and nothing is reported.
     */
    protected void notifyTaskCompleted(final boolean success){

        getManager().post(new Runnable() {
            @Override
            public void run() {
                if(mListener != null) {
                    mListener.onTaskCompleted(UiTask.this, success);
                }
            }
        });
    }

    protected void onCompleted(boolean success){
        notifyTaskCompleted(success);
    }

    /**
     * Check order matters. A previous-stage result on the first stage, and a repeat-stage result,
     * fall through to the last branch and finish as failed. Skip stage on the last stage finishes
     * as success, since getSuccess counts skips.
     */
    public void onStageCompleted(TResult result){
        synchronized (this) {
            if(Gtaf.isDebug()) LogHelper.log(TAG, "onStageCompleted "+ result.getStatus());

            if(result.getPrevStage() && hasPrevStage()){
                moveToPrevStage();
            }
            else if(result.getSkipTask()){
                skipTask();
            }
            else if (result.getSuccess() || result.getSkipStage()) {
                if (hasNextStage()) {
                    moveToNextStage();
                } else {
                    finish(result.getSuccess());
                }
            } else {
                finish(result.getSuccess());
            }
        }

    }

    /**
     * Returns false when the task or active stage is not running, or on an exception. A null root
     * is ignored, with true returned, unless setAcceptNullableRoot(true) was called.
     */
    public synchronized boolean onWindowEvent(String packageName, String className, AccessibilityNodeInfo root) {
        if(Gtaf.isDebug()) LogHelper.log(TAG, "onWindowEvent " + className);

        try {
            // isRunning() is checked first so mActiveStage is not read before start() has set it.
            if (!isRunning() || !mActiveStage.isRunning()) return false;
            if (root == null && !mAcceptNullableRoot) {
                if(Gtaf.isDebug()) LogHelper.log(TAG, "onWindowEvent root is null");
                return true;
            }

            processWindowEvent(packageName, className, root);
        }catch (Exception e){
            LogHelper.logx(e);
            return false;
        }
        return true;

    }

    protected void processWindowEvent(String packageName, String className, AccessibilityNodeInfo root){
        synchronized (this) {
            if (Gtaf.isDebug()) LogHelper.log(TAG, "processWindowEvent ");

            TResult result;
            try {
                result = mActiveStage.execute(packageName, className, root);

                // A keep-stage result leaves the stage active to handle the next window event.
                if (!result.getKeepStage()) {
                    onStageCompleted(result);
                }
            } catch (Exception e) {
                LogHelper.logx(e);
                // An exception counts as a failed stage, which finishes the task as failed.
                onStageCompleted(new TResult(false));
            }

        }
    }

    public void release(){
        synchronized (this) {
            if (mRunning) {
                stop();
            }
            for (TaskStage stage : mStages) {
                stage.release();
            }

            mListener = null;

            if (mTimeoutHandler != null) {
                mTimeoutHandler.removeCallbacksAndMessages(null);
                mTimeoutHandler = null;
            }
            mManager = null;
        }
    }

    public void removeStage(TaskStage stage){
        mStages.remove(stage);
    }

    public void repeatStage() {
        synchronized (this) {
            if (Gtaf.isDebug()) LogHelper.log(TAG, "repeatStage ");

            mActiveStage.stop();
            mActiveStage.start();
        }
    }

    public void setAcceptNullableRoot(boolean accepted) {
        mAcceptNullableRoot = accepted;
    }

    public void setTimeout(int ms){
        mTimeout = ms;
    }

    /**
     * A skipped task is reported as successful.
     */
    protected void skipTask() {
        if(Gtaf.isDebug()) LogHelper.log(TAG, "skipTask");

        finish(true);

    }

    /**
     * Does nothing while already running. Throws if no stages were added, since stage 0 is read
     * directly. If the first stage fails to start, the task finishes as failed, and no timeout is
     * armed.
     */
    public void start(UiTaskManager manager){
        synchronized (this) {
            if (!mRunning) {
                mRunning = true;
                mCompleted = false;

                if (Gtaf.isDebug()) LogHelper.log(TAG, "start " + getId());
                mManager = manager;


                for (TaskStage stage : mStages) {
                    stage.initialize();
                }

                mListener = mManager;
                mContext = mManager.getContext();

                boolean startResult;
                mStagePointer = 0;
                mActiveStage = mStages.get(mStagePointer);
                startResult = mActiveStage.start();

                mStartTime = System.currentTimeMillis();

                if (!startResult) {
                    if (Gtaf.isDebug()) LogHelper.log(TAG, "startResult " + startResult);
                    finish(false);
                } else {
                    // The timeout Handler uses the calling thread's Looper, so start() must run on
                    // a thread that has one.
                    mTimeoutHandler = new Handler();
                    mTimeoutHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (Gtaf.isDebug()) LogHelper.log(TAG, "Task timeouted - " + getId());
                            // Skipped once the task has finished or stopped. stop() also removes
                            // this callback.
                            if (isRunning()) {
                                finish(false);
                            }
                        }
                    }, mTimeout);
                }
            }
        }
    }

    /**
     * Does not mark the task completed. Only finish() does, so a stopped task never notifies the
     * listener.
     */
    public void stop() {
        synchronized (this) {
            if (Gtaf.isDebug()) LogHelper.log(TAG, "stop ");

            if (mRunning) {
                mActiveStage.stop();

                long duration = System.currentTimeMillis() - mStartTime;
                if (Gtaf.isDebug()) LogHelper.log(TAG, "task duration " + duration + " (" + getId() + ")");

                if (mTimeoutHandler != null) {
                    mTimeoutHandler.removeCallbacksAndMessages(null);
                }

                mRunning = false;
            }
        }
    }

    public interface Listener{
        void onTaskCompleted(UiTask task, boolean result);
    }

}

package com.privenex.uitasks;

import android.content.Context;
import android.os.Bundle;
import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.PackageHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * One screen of a task: an ordered list of actions run on each window event while the stage is
 * active. Subclasses override showUi and reshowUi to bring that screen up.
 */
public class  TaskStage {


    public static String TAG = TaskStage.class.getSimpleName();
    protected List<TaskAction> mActions;
    Bundle mExtras;
    protected Context mContext;
    protected UiTask mTask;
    protected boolean mCompleted;

    String mWindowClass;
    String mPackageName;
    protected long mDelayBeforeActions;

    public static int STAGE_DELAY_BEFORE_ACTIONS = 100;
    boolean mRunning;
    public static int RESHOW_STAGE_MAX_COUNT = 5;
    protected int mReshowCount;


    public TaskStage(UiTask task){
        mActions = new ArrayList<>();
        mExtras = new Bundle();
        mRunning = false;
        mCompleted = false;
        mContext = UiTaskLib.getContext();
        mDelayBeforeActions  = STAGE_DELAY_BEFORE_ACTIONS;
        mReshowCount = 0;

        mTask = task;
        mWindowClass = "";
        mPackageName = "";
    }


    public void addAction(int pos, TaskAction action){
        mActions.add(pos, action);
    }

    public void addAction(TaskAction action){
        mActions.add(action);
    }

    public boolean canReshowUi(){
        return true;
    }

    /**
     * Runs the actions. An exception becomes an error result, so the task sees a failure instead
     * of a throw.
     */
    public TResult execute(String packageName, String className, AccessibilityNodeInfo root) {
        TResult execResult;

        try{
            if(Gtaf.isDebug()) LogHelper.log(TAG, "execute ");

            execResult = executeActions(packageName, className, root);

            // Failed on a user activity of another app: show the stage UI again, up to a limit
            if(!execResult.getSuccess()
                    && packageName != null
                    && !packageName.equalsIgnoreCase("com.android.settings")
                    && canReshowUi()
                    && PackageHelper.isUserActivity(mContext, packageName, className)
                    && !getManager().getLaunchers().contains(packageName)){

                // The count starts at 0 in the constructor and is not reset by start(), so it
                // covers every failure over this stage's lifetime.
                mReshowCount++;

                if(Gtaf.isDebug()) LogHelper.log(TAG, "mReshowCount " + mReshowCount);


                // With a maximum of 5, failures 1 to 5 post a reshow. The sixth and every later
                // failure report an app lock instead.
                if (mReshowCount <= RESHOW_STAGE_MAX_COUNT) {
                    // Posted rather than run inline. The stage may have been stopped by the time
                    // it runs, hence the isRunning check.
                    getManager().post(new Runnable() {
                        @Override
                        public void run() {
                            if(isRunning()) {
                                reshowUi();
                            }
                        }
                    });
                }
                else{
                    // Too many retries: report the foreground app as a possible app lock
                    getManager().notifyAppLockDetected(packageName);
                }
            }
        }catch (Exception e){
            LogHelper.logx(e);
            execResult = new TResult(false);
        }
        return execResult;
    }

    /**
     * Runs the actions in order. The first result that keeps the stage, skips the task or stage,
     * or is not success is returned as is. Previous and repeat stage are not success, so they
     * return too. Skip actions ends the loop as plain success. An empty action list also gives
     * success.
     */
    protected TResult executeActions(String packageName, String className, AccessibilityNodeInfo root){

        if(Gtaf.isDebug()) LogHelper.log(TAG, "executeActions ");

        TResult execResult;
        // Stored before any action runs so actions can read them through getWindowClass and
        // getPackageName.
        mWindowClass = className;
        mPackageName = packageName;

        for(TaskAction action: mActions) {
            execResult = action.execute(root);
            if (execResult.getSkipActions()) {
                return new TResult(true);
            }
            if (execResult.getKeepStage()|| execResult.getSkipTask() || execResult.getSkipStage() || !execResult.getSuccess()) {
                return execResult;
            }
        }
        return new TResult(true);
    }

    public List<TaskAction> getActions() {
        return mActions;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    public UiTaskManager getManager() {
        return mTask.getManager();
    }


    public String getPackageName() {
        return mPackageName;
    }

    public TaskStage getPreviousStage() {
        return getTask().getPreviousStage();
    }

    public UiTask getTask() {
        return mTask;
    }

    public String getWindowClass() {
        return mWindowClass;
    }

    public void initialize(){
        for(TaskAction action: mActions) {
            action.initialize();
        }
    }

    public boolean isCompleted() {
        return mCompleted;
    }

    public boolean isRunning(){
        return mRunning;
    }

    /**
     * After this, mTask is null, so getManager() and getPreviousStage() throw.
     */
    public void release(){
        if(mRunning){
            stop();
        }
        for(TaskAction action: mActions) {
            action.release();
        }
        mTask = null;

    }

    public void removeAction(TaskAction action){
        mActions.remove(action);
    }

    public void reshowUi() {

    }

    public void showUi() {

    }

    /**
     * mRunning is set before showUi. If showUi throws, start returns false but the stage still
     * reports running until stop().
     */
    public boolean start(){

        mRunning = true;
        boolean success = true;
        try {
            showUi();
        } catch (Exception e) {
            LogHelper.logx(e);
            success = false;
        }
        return success;

    }

    public void stop() {
        mRunning = false;
    }






}

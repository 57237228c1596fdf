/*
 * Runs one close-apps pass at a time. start checks that the screen is unlocked and that
 * ServerManager's start conditions hold, sets a running flag, asks ActionManager to close apps,
 * and then spawns a thread that waits for the returned CloseAppsAction to finish. That thread
 * clears the flag and releases the manager. It then tells ServerManager to cancel, to stop then
 * sleep, or to stop, depending on whether the action was cancelled and on sleepAfterCompletion.
 * cancel and stop clear the flag from outside, and the dim methods touch the wait screen only
 * while an action is held.
 */
package com.privenex.hibernatos.logic;

import android.content.Context;
import android.os.HandlerThread;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.logic.actions.ActionManager;
import com.privenex.hibernatos.logic.actions.CloseAppsAction;
import com.privenex.hibernatos.utils.Util;
import com.privenex.taflib.helpers.LogHelper;

import java.util.concurrent.atomic.AtomicBoolean;

public class ActionController {
    public static String TAG =  ActionController.class.getSimpleName();
    private HandlerThread mThread;
    /**
     * Guards against overlapping runs; it is set only in start, and cleared by the worker thread,
     * cancel and stop.
     */
    private AtomicBoolean mRunning = new AtomicBoolean(false);

    ActionManager mActionManager;
    CloseAppsAction mCloseAction;
    private Context mContext =  App.getContext();

    public ActionController(){
        LogHelper.log( TAG,"onCreate");
        mActionManager =new ActionManager();
    }

    public void cancel(){
        LogHelper.log( TAG,"cancel");
        mRunning.set(false);
        mActionManager.cancel();
    }


    public void dimScreen(){
        if(mCloseAction != null){
            mCloseAction.getWaitScreen().dim();
            mCloseAction.getWaitScreen().updateOverlayOnUi();
        }
    }

    public boolean isRunning(){
        return  mRunning.get();
    }


    public boolean start(boolean startMainApp){
        return start(null, startMainApp, false);
    }
    public boolean start(String foregroundApp, boolean startMainApp){
        return start(foregroundApp, startMainApp, false);
    }

    public boolean start(boolean startMainApp, boolean sleepAfterCompletion){
        return start(null, startMainApp, sleepAfterCompletion);
    }

    public boolean start(String foregroundApp, boolean startMainApp, boolean sleepAfterCompletion){
        boolean result = true;
        LogHelper.log( TAG,"start "+mRunning.get());

        // A call made while a run is active reports true without starting a second pass.
        if(mRunning.get())  return  result;

        // Only a locked screen yields false; if start conditions fail, result stays true even
        // though nothing runs.
        if(Util.isScreenLocked()){
            LogHelper.log( TAG,"Screen locked ! ");
            result = false;
        } else if(ServerManager.hasStartConditions() ){
            mRunning.set(true);


            try{
                // If closeApps throws, the exception is only logged and the worker thread below
                // still starts, performing the cleanup and the ServerManager call.
                mCloseAction = mActionManager.closeApps(foregroundApp, sleepAfterCompletion, startMainApp);
            } catch (Exception e) {
                LogHelper.logx( e);
            }

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // If cancel or stop already cleared the flag, the wait is skipped and cleanup
                    // runs at once.
                    if (mRunning.get() && mCloseAction!= null) {
                        mCloseAction.waitForCompletion();
                    }

                    mRunning.set(false);
                    mActionManager.release();

                    // Cancellation takes precedence over sleepAfterCompletion, so a cancelled run
                    // never goes to stopThenSleep.
                    if(mCloseAction != null && mCloseAction.isCancelled()){
                        ServerManager.cancelActions();
                    } else if (sleepAfterCompletion) {
                        ServerManager.stopThenSleep();
                    }else {
                        ServerManager.stopActions();
                    }
                    // Dropping the action makes dimScreen and undimScreen no-ops until the next
                    // run.
                    mCloseAction = null;

                    System.gc();
                }
            });

            thread.start();
        }


        return result;

    }



    public void stop(){
        LogHelper.log( TAG,"stop");
        // Unlike cancel, this asks the manager to stop its actions rather than cancel them.
        mRunning.set(false);
        mActionManager.stopActions();

    }

    public void undimScreen(){
        if(mCloseAction != null){
            mCloseAction.getWaitScreen().undim();
            mCloseAction.getWaitScreen().updateOverlayOnUi();
        }
    }


}

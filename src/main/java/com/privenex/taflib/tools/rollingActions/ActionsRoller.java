/*
 * Runs a list of actions one after another inside a retained fragment, stopping at the first
 * action that reports a negative state. startRolling resets the state and runs the first action.
 * Each finished action calls back into actionDone, which updates progress, records a result
 * message and starts the next action. Progress goes to weakly held listeners. The result messages
 * stay readable after the run ends.
 */
package com.privenex.taflib.tools.rollingActions;

import android.os.Bundle;

import com.privenex.taflib.entities.ResultMessage;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.taflib.helpers.TaskFragment;
import com.privenex.taflib.types.WeakArrayList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActionsRoller extends TaskFragment implements ActionListener {
    public static String TAG = ActionsRoller.class.getSimpleName();

    private ArrayList<ResultMessage> mResultMessagesList;

    /**
     * Counts finished actions in the current run; it also serves as the index of the next action
     * to run.
     */
    private volatile int mRolledActionsCount = 0;
    /**
     * Progress added per finished action, 1 / number of actions; 4 actions give 0.25.
     */
    private volatile float mProgressStep;
    private volatile float mProgress;
    private volatile boolean mIsRolling;
    private List<AbstractAction> mActions = new ArrayList<>();


    private WeakArrayList<ActionsRollerListener> mListeners = new WeakArrayList<>();

    /**
     * A new roller starts with an empty result list, so the message getters work before any run.
     */
    public ActionsRoller() {
        reset();
    }
    //-----------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retaining the fragment keeps a running chain, its actions and its messages across
        // activity recreation.
        super.onCreate(savedInstanceState);
        // retain this fragment
        setRetainInstance(true);
    }
    //-----------------------------------------------------------------------
    private void notifyOnProgressListener(float progress, AbstractAction action){

        // The WeakArrayList iterator skips and prunes listeners that have been collected.
        for (Iterator<ActionsRollerListener> ait = mListeners.iterator();  ait.hasNext();){
            ActionsRollerListener actionListener = ait.next();
            actionListener.onRollerProgress(progress, action);
        }

    }
    //------------------------------------------------------------------------
    @Override
    public void actionDone(AbstractAction action) {
        // The lock keeps the counter, progress and message list consistent if actions report from
        // different threads.
        synchronized (this) {

            mRolledActionsCount++;

            // With 4 actions, after the third one finishes, progress is 3 × 0.25 = 0.75.
            mProgress = (float) mRolledActionsCount * mProgressStep;


            // Only enabled actions add a message, using the positive or negative text according to
            // the action's state.
            if (action.isEnabled()) {
                String message = action.getState() ? action.getPositiveMessage() : action.getNegativeMessage();
                mResultMessagesList.add(new ResultMessage(action.getState(), message, action.getMoreInfo()));
            }

            notifyOnProgressListener(mProgress, action);

            try {
                // A fixed 200 ms pause between actions; the lock is held, so other calls into
                // actionDone wait.
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }

            // The next action runs only if this one succeeded and one remains; a failure or the
            // last action ends the run.
            if (action.getState() && mRolledActionsCount < mActions.size()) {
                mActions.get(mRolledActionsCount).callRun();
            } else {
                stopRolling();
            }
        }
    }
    //-----------------------------------------------------------------------
    public void addAction(AbstractAction action) {
        action.setActionListener(this);
        mActions.add(action);
    }
    //-----------------------------------------------------------------------
    public void addListener(ActionsRollerListener listener) {
        // addUnique compares by identity, so registering the same listener twice gives one
        // callback per event.
        mListeners.addUnique(listener);
    }
    //-----------------------------------------------------------------------
    public void addResultMessage(ResultMessage resultMessage) {
        mResultMessagesList.add(resultMessage);
    }
    //-----------------------------------------------------------------------
    public void clearActions() {
        mActions.clear();
    }
    //-----------------------------------------------------------------------
    public float getProgress(){
       return mProgress;
    }
    //-----------------------------------------------------------------------
    public ResultMessage[] getResultMessagesArray() {
        ResultMessage[]ret = new ResultMessage[0];
        // Passing a zero-length array makes toArray allocate a correctly sized array.
        return mResultMessagesList.toArray(ret);
    }
    //-----------------------------------------------------------------------
    public int getResultMessagesCount() {
        return mResultMessagesList.size();
    }
    //-----------------------------------------------------------------------
    public ArrayList<ResultMessage> getResultMessagesList() {
        // This is the live list; reset replaces it with a new one, so a reference held by a caller
        // keeps the old messages.
        return mResultMessagesList;
    }
    //-----------------------------------------------------------------------
    public boolean isRolling(){
        return mIsRolling;
    }
    //------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    //-------------------------------------------------------------------------
    @Override
    public void onDetach() {
        super.onDetach();

    }
    //------------------------------------------------------------------------
    public void removeListener(ActionsRollerListener listener){
        mListeners.remove(listener);
    }
    //------------------------------------------------------------------------
    public void reset() {
        // Every action is stopped before the counters are cleared.
        stopActions();
        mIsRolling = false;
        mRolledActionsCount = 0;
        mProgress = 0;
        mResultMessagesList = new ArrayList<ResultMessage>();

    }
    //------------------------------------------------------------------------
    public void startRolling() {
        try {
            // A chain already running is left alone.
            if (mIsRolling)
                return;

            reset();
            mIsRolling = true;
            // For 4 actions the step is 0.25; with no actions it would be infinite, but the check
            // below throws first.
            mProgressStep = 1 / (float) mActions.size();

            if (mActions.size() == 0)
                throw new Exception("No actions found");

            // Only the first action is switched on here.
            mActions.get(mRolledActionsCount).setEnabled(true);
            mActions.get(mRolledActionsCount).callRun();


        } catch (Exception e) {
            LogHelper.logx(e);
            // A failed start ends up here. While the index points at an action, that action is
            // sent a false result; otherwise rolling is simply stopped.
            if (mRolledActionsCount < mActions.size()) {
                mActions.get(mRolledActionsCount).sendResult(false);
            } else {
                stopRolling();
            }
        }
    }
    //-----------------------------------------------------------------------
    public void stopActions() {
        for (AbstractAction action : mActions) {
            // Null entries in the list are skipped.
            if (action != null)
                action.stop();
        }
    }
    //-----------------------------------------------------------------------
    public void stopRolling() {
        // Progress and result messages are kept, so listeners can still read the final state.
        mIsRolling = false;
        mRolledActionsCount = 0;
    }
}

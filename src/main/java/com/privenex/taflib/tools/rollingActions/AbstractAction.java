package com.privenex.taflib.tools.rollingActions;

/**
 * One step of an ActionsRoller. run() does the work and ends with sendResult(state), on any
 * thread. A disabled action is not run and reports success, so the roller goes on.
 */
public abstract class AbstractAction {
    private ActionListener mListener;
    private boolean mEnabled = true;
    private boolean mState;
    protected String mPositiveMessage;
    protected String mNegativeMessage;
    protected String mMoreInfo;

    public AbstractAction(String positiveMessage, String negativeMessage) {
        mPositiveMessage = positiveMessage;
        mNegativeMessage = negativeMessage;
    }

    protected abstract void run();

    /** Called when the roller stops; an action that works in the background ends it here. */
    public void stop() {
    }

    public void callRun() {
        if (mEnabled) {
            run();
        } else {
            sendResult(true);
        }
    }

    public void sendResult(boolean state) {
        mState = state;
        if (mListener != null) {
            mListener.actionDone(this);
        }
    }

    public void setActionListener(ActionListener listener) {
        mListener = listener;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean getState() {
        return mState;
    }

    public String getPositiveMessage() {
        return mPositiveMessage;
    }

    public String getNegativeMessage() {
        return mNegativeMessage;
    }

    public String getMoreInfo() {
        return mMoreInfo;
    }
}

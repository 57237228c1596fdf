package com.privenex.taflib.entities;

/** Outcome of one action: whether it succeeded, its message and optional details. */
public class ResultMessage {
    public final boolean mState;
    public final String mMessage;
    public final String mMoreInfo;

    public ResultMessage(boolean state, String message, String moreInfo) {
        mState = state;
        mMessage = message;
        mMoreInfo = moreInfo;
    }
}

package com.privenex.uitasks;

/**
 * Outcome of one action or stage. The status decides whether the stage ends, repeats or goes back,
 * and whether the task moves on or ends.
 */
public class TResult {

    public static int STATUS_SUCCESS = 0;
    public static int STATUS_ERROR = 1;
    public static int STATUS_SKIP_STAGE = 2;
    public static int STATUS_SKIP_TASK = 3;
    public static int STATUS_PREV_STAGE = 4;
    public static int STATUS_KEEP_STAGE = 5;
    public static int STATUS_SKIP_ACTIONS = 6;
    public static int STATUS_REPEAT_STAGE = 7;

    private int mStatus;

    public TResult(int status) {
        mStatus = status;
    }

    /**
     * true maps to STATUS_SUCCESS and false to STATUS_ERROR.
     */
    public TResult( boolean status) {
        mStatus = status ? STATUS_SUCCESS : STATUS_ERROR;
    }

    static public TResult error() {
        return new TResult(false);
    }

    static public TResult keepStage() {
        return new TResult(STATUS_KEEP_STAGE);
    }

    static public TResult prevStage() {
        return new TResult(STATUS_PREV_STAGE);
    }

    static public TResult repeatStage() {
        return new TResult(STATUS_REPEAT_STAGE);
    }

    static public TResult skipActions() {
        return new TResult(STATUS_SKIP_ACTIONS);
    }

    static public TResult skipStage() {
        return new TResult(STATUS_SKIP_STAGE);
    }

    static public TResult skipTask() {
        return new TResult(STATUS_SKIP_TASK);
    }

    static public TResult success() {
        return new TResult(true);
    }

    public boolean getKeepStage() {
        return mStatus == STATUS_KEEP_STAGE;
    }

    public boolean getPrevStage() {
        return mStatus == STATUS_PREV_STAGE;
    }

    public boolean getRepeatStage() {
        return mStatus == STATUS_REPEAT_STAGE;
    }

    /**
     * Matches all three skip statuses. getSkipTask, getSkipStage and getSkipActions tell them
     * apart.
     */
    public boolean getSkip() {
        return mStatus == STATUS_SKIP_TASK
                ||  mStatus == STATUS_SKIP_STAGE
                ||  mStatus == STATUS_SKIP_ACTIONS;
    }

    public boolean getSkipActions() {
        return mStatus == STATUS_SKIP_ACTIONS;
    }

    public boolean getSkipStage() {
        return mStatus == STATUS_SKIP_STAGE;
    }

    public boolean getSkipTask() {
        return mStatus == STATUS_SKIP_TASK;
    }

    public int getStatus() {
        return mStatus;
    }

    /**
     * The skip statuses count as success, so a skipped stage or task still ends as successful.
     * Keep, previous and repeat stage do not count as success.
     */
    public boolean getSuccess() {
        return mStatus == STATUS_SUCCESS
                ||  mStatus == STATUS_SKIP_TASK
                ||  mStatus == STATUS_SKIP_STAGE
                ||  mStatus == STATUS_SKIP_ACTIONS;
    }
}

package com.privenex.taflib.tools.rollingActions;

public interface ActionsRollerListener {
    /** progress goes from 0 to 1 as the actions are done. */
    void onRollerProgress(float progress, AbstractAction action);
}

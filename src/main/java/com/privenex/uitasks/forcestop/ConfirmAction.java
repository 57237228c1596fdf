package com.privenex.uitasks.forcestop;

import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.uitasks.TResult;
import com.privenex.uitasks.TaskAction;
import com.privenex.uitasks.TaskStage;

/**
 * Presses OK on the force-stop confirmation. Without it the stage waits for the next window.
 */
public class ConfirmAction extends TaskAction {
    public ConfirmAction(TaskStage stage) {
        super(stage);
    }

    @Override
    protected TResult onExecute() {
        AccessibilityNodeInfo button = findSettingsButtonById("button1");
        if (button == null) {
            button = findButtonByText(getSettingsString("dlg_ok"));
        }
        if (button == null) {
            return TResult.keepStage();
        }
        performClick(button);
        return TResult.success();
    }
}

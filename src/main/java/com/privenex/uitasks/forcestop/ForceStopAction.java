package com.privenex.uitasks.forcestop;

import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.uitasks.TResult;
import com.privenex.uitasks.TaskAction;
import com.privenex.uitasks.TaskStage;

/**
 * Presses the force-stop button of the app-info screen. A disabled button means the app is
 * already stopped: the task is skipped. Without the button the stage waits for the next window.
 */
public class ForceStopAction extends TaskAction {
    public ForceStopAction(TaskStage stage) {
        super(stage);
    }

    @Override
    protected TResult onExecute() {
        AccessibilityNodeInfo button = findSettingsButtonById("force_stop_button");
        if (button == null) {
            button = findButtonByText(getSettingsString("force_stop"));
        }
        if (button == null) {
            return TResult.keepStage();
        }
        if (!button.isEnabled()) {
            return TResult.skipTask();
        }
        performClick(button);
        return TResult.success();
    }
}

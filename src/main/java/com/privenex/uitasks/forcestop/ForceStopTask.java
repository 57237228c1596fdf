package com.privenex.uitasks.forcestop;

import com.privenex.uitasks.TaskStage;
import com.privenex.uitasks.UiTask;

/**
 * Force-stops one app through the system's app-info screen: presses its force-stop button, then
 * OK on the confirmation. An app already stopped (button disabled) is skipped as done.
 */
public class ForceStopTask extends UiTask {
    private String mAppPackage;

    public ForceStopTask(String packageName) {
        super();
        mAppPackage = packageName;

        addStage(new AppInfoStage(this, packageName));

        TaskStage confirmStage = new TaskStage(this);
        confirmStage.addAction(new ConfirmAction(confirmStage));
        addStage(confirmStage);
    }

    /**
     * The package, so the task manager's listener can tell which app was stopped.
     */
    @Override
    public String getId() {
        return mAppPackage;
    }
}

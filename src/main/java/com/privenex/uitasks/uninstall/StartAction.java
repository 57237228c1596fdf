package com.privenex.uitasks.uninstall;

import android.view.accessibility.AccessibilityNodeInfo;

import com.privenex.uitasks.TResult;
import com.privenex.uitasks.TaskAction;

/**
 * Presses OK on the system's uninstall confirmation (READY to CONFIRMED); the next window, once
 * the confirmation is gone, ends the stage (COMPLETED).
 */
public class StartAction extends TaskAction {
    private MainStage mMainStage;

    public StartAction(MainStage stage) {
        super(stage);
        mMainStage = stage;
    }

    @Override
    protected TResult onExecute() {
        if (mMainStage.getUninstallState() == MainStage.UninstallState.READY) {
            AccessibilityNodeInfo button = findButtonById("android:id/button1");
            if (button == null) {
                button = findButtonByText(getSystemString("ok"));
            }
            if (button == null) {
                return TResult.keepStage();
            }
            performClick(button);
            mMainStage.setUninstallState(MainStage.UninstallState.CONFIRMED);
            return TResult.keepStage();
        }
        mMainStage.setUninstallState(MainStage.UninstallState.COMPLETED);
        return TResult.success();
    }
}

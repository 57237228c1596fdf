/*
 * Stage that opens the system's app details screen for its package and holds the one
 * ForceStopAction that runs on that screen. Reshowing simply fires the same intent again.
 */
package com.privenex.uitasks.forcestop;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.privenex.uitasks.TaskStage;
import com.privenex.uitasks.UiTask;

/**
 * The system's app-info screen of one package.
 */
public class AppInfoStage extends TaskStage {
    private String mAppPackage;

    public AppInfoStage(UiTask task, String appPackage) {
        super(task);
        mAppPackage = appPackage;
        addAction(new ForceStopAction(this));
    }

    @Override
    public void reshowUi() {
        showUi();
    }

    @Override
    public void showUi() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + mAppPackage));
        // NEW_TASK lets the start work from a non-activity context. NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep the screen out of the back stack and the recents list once it
        // is left.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        mContext.startActivity(intent);
    }
}

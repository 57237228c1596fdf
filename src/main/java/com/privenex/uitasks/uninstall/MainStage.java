/*
 * Drives one stage of a UI task that asks the system to uninstall a given package by opening the
 * platform uninstall screen. The constructor stores the package name, sets the state to READY and
 * registers a StartAction. Outside code reads and changes the state through the getter and setter.
 * showUi and reshowUi build the same uninstall intent from the stored package name.
 */
package com.privenex.uitasks.uninstall;

import android.content.Intent;
import android.net.Uri;

import com.privenex.uitasks.TaskStage;
import com.privenex.uitasks.UiTask;

public class MainStage extends TaskStage {
    public static String TAG = MainStage.class.getSimpleName();
    private static final String WINDOW_CLASS = "android.app.AlertDialog";
    private String mAppPackage;

    /**
     * Progress of the uninstall prompt; only the constructor and setUninstallState assign it here.
     */
    public enum UninstallState{
        READY,
        CONFIRMED,
        COMPLETED
    }

    UninstallState mState;

    public MainStage(UiTask task, String appPackage) {
        super(task);

        mAppPackage = appPackage;
        mState =  UninstallState.READY;

        addAction(new StartAction(this));
    }

    public UninstallState getUninstallState() {
        return mState;
    }

    @Override
    public boolean canReshowUi(){
        return false;
    }

    @Override
    public void reshowUi(){
        // Moves the owning task back one stage before opening the uninstall screen again for the
        // same package.
        getTask().moveToPrevStage();
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        // The package: scheme names the app to remove, for example "package:com.example.app".
        intent.setData(Uri.parse("package:"+mAppPackage));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mContext.startActivity(intent);
    }

    public void setUninstallState(UninstallState state) {
        mState = state;
    }

    @Override
    public void showUi() {
        // Builds the same intent as reshowUi but leaves the task's current stage unchanged.
        Intent intent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE);
        intent.setData(Uri.parse("package:"+mAppPackage));
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                | Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mContext.startActivity(intent);
    }
}

package com.privenex.uitasks;

import android.content.Context;

/**
 * Holds the application context for the tasks, stages and the task manager. The app calls
 * init(Context) at start.
 */
public class UiTaskLib {
    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}

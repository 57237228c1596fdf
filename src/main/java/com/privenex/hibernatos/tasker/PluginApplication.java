/*
 * Application subclass whose onCreate only defers to the platform. It also holds two static
 * helpers: one turns on loader and fragment debug logging, the other applies StrictMode's default
 * policies.
 */
package com.privenex.hibernatos.tasker;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.LoaderManager;
import android.os.StrictMode;
import android.support.v4.app.FragmentManager;

public final class PluginApplication extends Application {
    @TargetApi(11)
    private static void enableApiLevel11Debugging() {
        LoaderManager.enableDebugLogging(true);
        FragmentManager.enableDebugLogging(true);
    }

    @TargetApi(9)
    private static void enableApiLevel9Debugging() {
        StrictMode.enableDefaults();
    }

	@Override
	public void onCreate() {
		super.onCreate();
	}
}

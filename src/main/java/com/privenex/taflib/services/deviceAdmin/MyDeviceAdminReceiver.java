/*
 * Receives the system's device admin callbacks for enabling, disabling and a password being
 * changed, failing or succeeding, and hands each one with its context and intent to the
 * DeviceAdminManager singleton. All handling of these events happens there.
 */
package com.privenex.taflib.services.deviceAdmin;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

/** The app's device admin component: relays the admin events to DeviceAdminManager. */
public class MyDeviceAdminReceiver extends DeviceAdminReceiver {

    @Override
    public void onEnabled(Context context, Intent intent) {
        // The singleton is looked up with the application context rather than the receiver's own
        // context, which is valid only during this call.
        DeviceAdminManager.i(context.getApplicationContext()).onEnabled(context, intent);
    }

    @Override
    public void onDisabled(Context context, Intent intent) {
        DeviceAdminManager.i(context.getApplicationContext()).onDisabled(context, intent);
    }

    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        DeviceAdminManager.i(context.getApplicationContext()).onPasswordChanged(context, intent);
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        DeviceAdminManager.i(context.getApplicationContext()).onPasswordFailed(context, intent);
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        DeviceAdminManager.i(context.getApplicationContext()).onPasswordSucceeded(context, intent);
    }
}

package com.privenex.hibernatos.tasker.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.privenex.hibernatos.logic.ServerManager;
import com.privenex.hibernatos.tasker.bundle.BundleScrubber;
import com.privenex.hibernatos.tasker.bundle.PluginBundleManager;
import com.privenex.taflib.helpers.LogHelper;

/**
 * This is the "fire" BroadcastReceiver of the plug-in.
 * <p>
 * When the plug-in is fired by its host, this receiver runs the action stored in its bundle.
 */
public final class FireReceiver extends BroadcastReceiver {

    /**
     * @param context the Context
     * @param intent  the Intent sent by the host when invoking the plug-in
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Logs every delivery, before the action is checked.
        LogHelper.log("FireReceiver FireReceiver");

        // Only the fire action is handled; any other broadcast to this receiver is ignored.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(intent.getAction())) {
            return;
        }

        // Scrub before getBundleExtra, which would otherwise unparcel and could throw on foreign
        // classes.
        BundleScrubber.scrub(intent);

        final Bundle bundle = intent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        BundleScrubber.scrub(bundle);

        // A null, cleared or malformed bundle does nothing and reports nothing.
        if (PluginBundleManager.isBundleValid(bundle)) {
            int action = bundle.getInt(PluginBundleManager.BUNDLE_EXTRA_INT_ACTION);
            LogHelper.log("action " + action);
            // Any value other than ACTION_HIBERNATE, unknown ones included, runs
            // hibernate-then-sleep.
            if(action == PluginBundleManager.ACTION_HIBERNATE) {
                ServerManager.hibernate();
            }
            else {
                ServerManager.hibernateThenSleep();
            }
        }

    }
}

/*
 * On a package broadcast, adds a freshly installed package to the custom app list when the setting
 * to add new apps to that list is on.
 */
package com.privenex.hibernatos.logic;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.privenex.hibernatos.db.AppEntity;
import com.privenex.hibernatos.db.CustomAppDB;
import com.privenex.hibernatos.db.ExceptionAppDB;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.taflib.helpers.LogHelper;

public class OnInstallAppReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        LogHelper.log( "OnInstallAppReceiver", "onReceive");
        // in this case we add the new apps to the custom list
        boolean addToCustom = SettingsHelper.i().getAddNewAppsToCustomList();
        if (addToCustom && intent != null && intent.getData() != null) {
            // Broadcasts flagged EXTRA_REPLACING are updates to existing apps and are skipped, so
            // only new installs are added.
            if (!intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
                // adding a new app
                String appName = intent.getData().getEncodedSchemeSpecificPart();
                // Skips the app's own package and any package already in the custom or exception
                // lists, so no duplicates are added.
                if (appName != null && !appName.equals(context.getPackageName()) && !CustomAppDB.exists(appName) && !ExceptionAppDB.exists(appName)) {
                    CustomAppDB.add(new AppEntity(appName));
                }
            }

        }
    }

}

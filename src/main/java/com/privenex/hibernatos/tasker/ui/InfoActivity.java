/*
 * Trampoline activity with no layout. It asks the package manager for an installed
 * Locale-compatible host and launches that host in a new task. If none is found, it opens a store
 * listing for the host instead, tagged with this app's package as referrer. It finishes at once in
 * either case.
 */
package com.privenex.hibernatos.tasker.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.tasker.Constants;
import com.privenex.taflib.helpers.LocaleContextWrapper;
import com.twofortyfouram.locale.PackageUtilities;

import java.util.Locale;

/**
 * Launches the installed Locale-compatible host, or its store page when none is installed.
 */
public final class InfoActivity extends Activity {

	/**
	 * The first %s receives the package to install and the second the referrer source. For
	 * example, a call with a host package and this app's package name fills both values into one
	 * market: URI.
	 */
	private static final String APP_STORE_URI = "market://details?id=%s&referrer=utm_source=%s&utm_medium=app&utm_campaign=plugin";

	@Override
	protected void attachBaseContext(Context newBase) {
		// Wrapping the base context applies the language chosen in the app settings to resources
		// loaded by this activity.
		super.attachBaseContext( LocaleContextWrapper.wrap(newBase, App.settings().getLanguage()));
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*
		 * Check if a Locale-compatible package is installed.
		 */
		final PackageManager packageManager = getPackageManager();
		// A null result means no compatible host was found, which selects the store branch below.
		final String infoPackageName = PackageUtilities.getCompatiblePackage(packageManager,
				null);
		if (null != infoPackageName) {
			Log.v(Constants.LOG_TAG,
					String.format(Locale.US,
							"Locale-compatible package %s is installed",
							infoPackageName));

			try {
				// A package with no launchable activity gives null here, so addFlags throws and
				// the catch below logs the error instead of crashing.
				final Intent infoIntent = packageManager.getLaunchIntentForPackage(infoPackageName);
				// A new task is requested because this activity finishes immediately and should
				// not own the host's screen.
				infoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(infoIntent);
			} catch (final Exception e) {
				Log.e(Constants.LOG_TAG, "Error launching Activity", e); //$NON-NLS-1$
			}
		} else {
			Log.i(Constants.LOG_TAG, "Locale-compatible package is not installed"); //$NON-NLS-1$
			
			/*
			 * Open the store page that lets the user install the package.
			 */
			try {
				final Intent installIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(String.format(Locale.US, APP_STORE_URI, "com.twofortyfouram.locale", getPackageName()))) //$NON-NLS-1$
						.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

				startActivity(installIntent);
			} catch (final Exception e) {
				Log.e(Constants.LOG_TAG, "Error launching Activity", e); //$NON-NLS-1$
			}
		}

		// Both branches reach this, so the activity never stays on screen.
		finish();
	}
	
	
}

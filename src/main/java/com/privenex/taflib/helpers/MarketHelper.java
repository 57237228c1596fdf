package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class MarketHelper {
    /** This app's page in the store app, or on the store's web site when no store app is there. */
    public static void showProductPage(Context context) {
        String pkg = context.getPackageName();
        if (!IntentHelper.startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)))) {
            IntentHelper.openURL(context, "https://play.google.com/store/apps/details?id=" + pkg);
        }
    }
}

package com.privenex.hibernatos.pro;

import android.content.Context;

import com.privenex.hibernatos.App;
import com.privenex.hibernatos.R;

public class ProHelper {

    /**
     * The app name, marked " Pro" when the pro version is paid.
     */
    public static String getAppTitle(Context context) {
        String title = context.getString(R.string.app_name);
        return App.isPro() ? title + " Pro" : title;
    }
}

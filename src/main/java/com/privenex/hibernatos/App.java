package com.privenex.hibernatos;

import android.app.Application;
import android.content.Context;

import com.privenex.hibernatos.db.DbHelper;
import com.privenex.hibernatos.prefs.SettingsHelper;
import com.privenex.hibernatos.pro.Upgrader;
import com.privenex.taflib.Gtaf;
import com.privenex.taflib.helpers.LocaleContextWrapper;
import com.privenex.taflib.helpers.LogHelper;
import com.privenex.uitasks.UiTaskLib;

/**
 * The application: sets up the libraries and, on the very first start, the default settings.
 */
public class App extends Application {
    public static String TAG = App.class.getSimpleName();

    public static final String VENDOR_EMAIL = "support@vendor.example";

    private static App sInstance;
    private static Context sLocalizedContext;
    private static String sLocalizedLanguage;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;

        Gtaf.init(this);
        UiTaskLib.init(this);

        if (settings().getFirstTime()) {
            LogHelper.log(TAG, "first start");
            settings().loadDefaultPrefs();
        }
    }

    public static Context getContext() {
        return sInstance;
    }

    public static SettingsHelper settings() {
        return SettingsHelper.i();
    }

    /**
     * The application context in the language chosen in the settings. Rebuilt when that language
     * changes.
     */
    public static Context getLocalizedContext() {
        synchronized (App.class) {
            String language = settings().getLanguage();
            if (sLocalizedContext == null || !language.equals(sLocalizedLanguage)) {
                sLocalizedContext = LocaleContextWrapper.wrap(sInstance, language);
                sLocalizedLanguage = language;
            }
            return sLocalizedContext;
        }
    }

    public static DbHelper getDbHelper() {
        return DbHelper.i();
    }

    public static boolean isPro() {
        return Upgrader.i().isPro();
    }
}

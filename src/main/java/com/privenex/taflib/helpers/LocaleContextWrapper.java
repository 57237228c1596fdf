/*
 * Wraps a context so its resources use the given language code, by setting that locale on a copy
 * of the current configuration and wrapping the resulting context.
 */
package com.privenex.taflib.helpers;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/** A context whose resources speak the given language, whatever the device's is. */
public class LocaleContextWrapper extends ContextWrapper {

    public LocaleContextWrapper(Context base) {
        super(base);
    }

    public static ContextWrapper wrap(Context context, String language) {
        Locale locale = new Locale(language);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            // From API 17 a separate context carries the new configuration, and the passed
            // context's resources stay as they were.
            context = context.createConfigurationContext(config);
        } else {
            config.locale = locale;
            // Before API 17 the passed context's own resources are changed in place, so it also
            // shows the new language.
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
        return new LocaleContextWrapper(context);
    }
}

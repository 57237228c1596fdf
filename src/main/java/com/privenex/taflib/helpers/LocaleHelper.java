package com.privenex.taflib.helpers;

import java.util.Locale;

public class LocaleHelper {

    /** The device's language code, e.g. "en". */
    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }
}

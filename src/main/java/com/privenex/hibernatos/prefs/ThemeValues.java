/*
 * String ids of the selectable themes; SettingsHelper stores one, defaulting to LIGHT_1.
 */
package com.privenex.hibernatos.prefs;

public interface ThemeValues {
    public  static String LIGHT_1 = "light";
    public  static String LIGHT_2 = "light2";
    public  static String DARK_1 = "dark";
    public  static String DARK_2 = "dark2";
}

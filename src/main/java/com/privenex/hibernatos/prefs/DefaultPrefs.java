/*
 * Fallback preference values: the light theme, with the persistent notification turned off.
 */
package com.privenex.hibernatos.prefs;

public interface DefaultPrefs {
    public String THEME = "light";
    public boolean PERSISTENT_NOTIFICATION=false;
}

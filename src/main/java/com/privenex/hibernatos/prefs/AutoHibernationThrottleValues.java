/*
 * String keys for the auto-hibernation throttle choices, from no delay up to one day. Fields of an
 * interface are implicitly public, static and final.
 */
package com.privenex.hibernatos.prefs;

public interface AutoHibernationThrottleValues {

    public String NO_DELAY = "noDelay";
    public String _1_MIN = "1min";
    public String _5_MIN = "5min";
    public String _15_MIN = "15min";
    public String _30_MIN = "30min";
    public String _1_HOUR = "1hour";
    public String _3_HOURS = "3hours";
    public String _6_HOURS = "6hours";
    public String _12_HOURS = "12hours";
    public String _1_DAY = "1day";

}

/*
 * Default values for user preferences such as widget, scrolling and server-autostart settings;
 * interface fields are implicitly public static final.
 */
package com.privenex.hibernatos.constants;

public interface DefaultPrefs {
    boolean ONE_SHAKE_WIDGET = false;
    int WIDGET_TRANSPARENCY = 90;
    boolean AUTOSTART_SERVER_ON_APP_OPENING= false;

    int SCROLL_DECELERATION = 70;
    public static final int SCROLL_ACCELERATION = 27;
    public static final boolean SCROLL_ACCELERATION_BY_VOLUME_BUTTONS = false;
    public static final int VERTICAL_SCROLLING_SPEED = 75;
    public static final int HORIZONTAL_SCROLLING_SPEED = 40;

    boolean INVERT_DIRECTION = false;

}

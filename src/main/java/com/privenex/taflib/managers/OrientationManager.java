package com.privenex.taflib.managers;

/**
 * The library's orientation manager, reached through Gtaf.getOrientationManager(). It keeps no
 * state yet: the overlays pin and release their orientation themselves.
 */
public class OrientationManager {
    private static OrientationManager sInstance;

    private OrientationManager() {
    }

    public static synchronized OrientationManager i() {
        if (sInstance == null) {
            sInstance = new OrientationManager();
        }
        return sInstance;
    }
}

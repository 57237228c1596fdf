/*
 * Hands out increasing int ids from one class-wide counter; the first call returns 1.
 */
package com.privenex.hibernatos.utils;

public class AppUtil {
    static int sIntId = 0;
    static public int nextInt() {
        // Locking on the class keeps concurrent callers from getting the same value.
        synchronized (AppUtil.class) {
            return ++sIntId;
        }
    }

}

package com.privenex.taflib.helpers;

public class UID {

    static long current= System.currentTimeMillis();

    /**
     * Values start at the class-load time in milliseconds and rise by one per call.
     */
    public synchronized static long get() {
        return current++;
    }
}

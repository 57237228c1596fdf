package com.privenex.hibernatos.pro;

/**
 * Stand-in for the billing service (in-app purchase of the pro version), which is not rebuilt
 * here. It always answers unpaid.
 */
public class Upgrader {
    private static Upgrader sInstance;
    private static boolean sPaid = false;

    public static Upgrader i() {
        synchronized (Upgrader.class) {
            if (sInstance == null) {
                sInstance = new Upgrader();
            }
            return sInstance;
        }
    }

    public boolean isPro() {
        return sPaid;
    }
}

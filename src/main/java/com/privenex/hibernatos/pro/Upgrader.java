package com.privenex.hibernatos.pro;

/**
 * Stand-in for the billing service (in-app purchase of the pro version), which is not rebuilt
 * here. It always answers unpaid; only a test may set paid through setPaidForTest.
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

    /**
     * For tests only (same package); no production code calls it.
     */
    static void setPaidForTest(boolean paid) {
        sPaid = paid;
    }
}

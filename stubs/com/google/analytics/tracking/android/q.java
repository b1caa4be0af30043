/*
 * Stand-in for the Google Analytics v3 class of this obfuscated name, which no registry serves.
 * It sends nothing anywhere: it keeps what it is given in memory.
 */
package com.google.analytics.tracking.android;

/** Holds the dispatch settings; with nothing to send to, a dispatch only counts. */
public class q {
    private static final q instance = new q();
    public int dispatchPeriod;
    public int dispatches;

    public static q a() {
        return instance;
    }

    public synchronized void c() {
        dispatches++;
    }

    public synchronized void a(int seconds) {
        dispatchPeriod = seconds;
    }
}

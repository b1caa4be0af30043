/*
 * Stand-in for the Google Analytics v3 class of this obfuscated name, which no registry serves.
 * It sends nothing anywhere: it keeps what it is given in memory.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

/** Keeps an uncaught exception as a hit on the tracker, then hands it on. */
public class n implements Thread.UncaughtExceptionHandler {
    private final ak tracker;
    private final q serviceManager;
    private final Thread.UncaughtExceptionHandler next;

    public n(ak tracker, q serviceManager, Thread.UncaughtExceptionHandler next, Context context) {
        this.tracker = tracker;
        this.serviceManager = serviceManager;
        this.next = next;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        java.util.Map<String, String> hit = new java.util.HashMap<>();
        hit.put("&t", "exception");
        hit.put("&exd", String.valueOf(throwable));
        tracker.a(hit);
        serviceManager.c();
        if (next != null) {
            next.uncaughtException(thread, throwable);
        }
    }
}

/*
 * Stand-in for the Google Analytics v3 class of this obfuscated name, which no registry serves.
 * It sends nothing anywhere: it keeps what it is given in memory.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** The analytics instance: its trackers and the app's opt-out. */
public class u {
    private static u instance;
    static volatile boolean optOut;
    private final Map<String, ak> trackers = new HashMap<>();

    public static synchronized u a(Context context) {
        if (instance == null) {
            instance = new u();
        }
        return instance;
    }

    public synchronized ak a(String name, String trackingId) {
        ak tracker = trackers.get(name);
        if (tracker == null) {
            tracker = new ak();
            tracker.a("&tid", trackingId);
            trackers.put(name, tracker);
        }
        return tracker;
    }

    public void a(boolean appOptOut) {
        optOut = appOptOut;
    }

    public boolean c() {
        return optOut;
    }
}

/*
 * Stand-in for the Google Analytics v3 class of this obfuscated name, which no registry serves.
 * It sends nothing anywhere: it keeps what it is given in memory.
 */
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/** The tracker that follows the activities' starts and stops. */
public class l extends ak {
    private static l instance;

    public boolean a = true;
    public int b;
    public long c = 30000L;
    public long d;
    public Map<String, String> e = new HashMap<>();
    public Names f = new Names();
    public Clock g = new Clock();
    public Timer h;
    public TimerTask i;
    public boolean j;
    public boolean k;

    public static synchronized l a(Context context) {
        if (instance == null) {
            instance = new l();
        }
        return instance;
    }

    /** Cancels the timer that waits for the next activity. */
    public synchronized void a() {
        if (h != null) {
            h.cancel();
            h = null;
        }
    }

    /** Leaves the foreground when no activity started before the timer ran out. */
    public class a_2 extends TimerTask {
        public a_2(byte unused) {
        }

        @Override
        public void run() {
            if (b == 0) {
                j = false;
            }
        }
    }

    /** Gives the screen name of an activity class; none is configured. */
    public static class Names {
        public String a(String className) {
            return null;
        }
    }

    public static class Clock {
        public long a() {
            return System.currentTimeMillis();
        }
    }
}

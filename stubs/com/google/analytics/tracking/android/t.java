/*
 * Stand-in for the Google Analytics v3 class of this obfuscated name, which no registry serves.
 * It sends nothing anywhere: it keeps what it is given in memory.
 */
package com.google.analytics.tracking.android;

import java.util.EnumSet;
import java.util.Set;

/** Records which features were used. */
public class t {
    private static final t instance = new t();
    public final Set<a_2> used = EnumSet.noneOf(a_2.class);
    private boolean disabled;

    public static t a() {
        return instance;
    }

    public synchronized void a(a_2 field) {
        if (!disabled) {
            used.add(field);
        }
    }

    public synchronized void a(boolean disable) {
        disabled = disable;
    }

    public enum a_2 {
        EASY_TRACKER_ACTIVITY_START, EASY_TRACKER_ACTIVITY_STOP
    }
}

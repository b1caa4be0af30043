/*
 * Holds the Google Analytics objects used as the custom tracker in a single lazily created
 * instance. Analytics.initialize fills these in through the package-private fields. sendScreen and
 * sendEvent do nothing until tracker is set and the static initialized flag is true.
 */
package com.mivorio.dev396765.app392115;

import android.content.Context;

public final class TrackerManager {

    com.google.analytics.tracking.android.u analytics;
    com.google.analytics.tracking.android.ak tracker;
    private static boolean initialized = false;
    /**
     * disabled starts as true and blocks sendScreen but not sendEvent, so Analytics checks
     * isDisabled itself before sending events.
     */
    private static boolean disabled = true;
    Context appContext;

    private TrackerManager() {}

    public static TrackerManager getInstance() {
        return SingletonHolder.instance;
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean isDisabled() {
        return disabled;
    }

    public final void sendScreen(final String screenName) {
        if (tracker != null && initialized) {
            if (!disabled) {
                tracker.a("&cd", screenName);
                tracker.a(com.google.analytics.tracking.android.z.b().a());
            }
        }
    }

    public final void sendEvent(final String category, final String action, String label,
                                final Long value) {
        if (tracker != null && initialized) {
            if (label == null) {
                // A null label becomes the package name, so events from the two-argument
                // Analytics.trackEvent still carry a label.
                label = "com.mivorio.dev396765.app392115";
            }
            tracker.a(com.google.analytics.tracking.android.z.a(category, action, label, value).a());
        }
    }

    /**
     * instance is created when SingletonHolder is first used, and class initialization ensures
     * only one instance is created even across threads.
     */
    static final class SingletonHolder {
        public static final TrackerManager instance = new TrackerManager();
    }

}

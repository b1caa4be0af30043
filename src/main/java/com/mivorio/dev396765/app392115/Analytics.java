/*
 * Routes screen views and events to up to three trackers: Google Analytics, TrackerManager (the
 * custom tracker) and ExtraTracker. Three private static flags gate them. They are set only in
 * their declarations, so each path's reach is fixed at class load. trackScreenView and
 * activityStopped must be called in pairs per activity, because they raise and lower a shared
 * counter on the per-context Google Analytics tracker. sendScreenName and sendEvent rely on
 * appContext, which initialize stores. The "enable_analytics" entry in the default
 * SharedPreferences links the user's choice to the Google Analytics opt-out.
 */
package com.mivorio.dev396765.app392115;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.preference.PreferenceManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;

/**
 * Analytics wrapper class.
 */
public final class Analytics {

    /**
     * Nothing in this class reassigns these flags, so with these values only the Google Analytics
     * branches run and the custom and extra tracker branches are skipped.
     */
    private static boolean analyticsEnabled   = true;
    private static boolean useCustomTracker   = false;
    private static boolean useExtraTracker    = false;

    // set by initialize()
    private static Context appContext;

    //
    // Basic Tracking methods (when analyticsEnabled = true)
    //

    // called when an activity starts
    static void trackScreenView(final Activity activity, final String screenName) {
        // Each start raises counter b, which activityStopped lowers again, so an unpaired start
        // keeps the count above zero and the one-second stop timer is never scheduled.
        if (analyticsEnabled) {
            final com.google.analytics.tracking.android.l gaTracker = com.google.analytics.tracking.android.l.a(activity);
            com.google.analytics.tracking.android.t.a()
                    .a(com.google.analytics.tracking.android.t.a_2.EASY_TRACKER_ACTIVITY_START);
            gaTracker.a();
            // first activity after the session timeout has passed
            if (!gaTracker.j && gaTracker.b == 0
                    && (gaTracker.c == 0L || (gaTracker.c > 0L && gaTracker.g.a() > gaTracker.d + gaTracker.c))) {
                gaTracker.k = true;
            }
            gaTracker.j = true;
            gaTracker.b++;
            if (gaTracker.a) {
                final Map<String, String> params = new HashMap<>();
                params.put("&t", "appview");
                com.google.analytics.tracking.android.t.a().a(true);
                final String className = activity.getClass().getCanonicalName();
                String screen;
                // The lookup through f runs at most once per activity class, because its result is
                // cached in e under the canonical class name. When f returns null the class name
                // itself is sent, so com.x.MainActivity with no mapping is reported as
                // "com.x.MainActivity".
                if (gaTracker.e.containsKey(className)) {
                    screen = gaTracker.e.get(className);
                } else {
                    screen = gaTracker.f.a(className);
                    if (screen == null) {
                        screen = className;
                    }
                    gaTracker.e.put(className, screen);
                }
                // The screenName argument is not used here; only the custom tracker receives it,
                // and the Google Analytics hit carries the name derived from the activity class.
                gaTracker.a("&cd", screen);
                gaTracker.a(params);
                com.google.analytics.tracking.android.t.a().a(false);
            }
        }
        // TrackerManager.sendScreen checks the same disabled flag again, so this outer check only
        // saves the call.
        if (useCustomTracker) {
            final TrackerManager trackerManager = TrackerManager.getInstance();
            if (!TrackerManager.isDisabled()) {
                trackerManager.sendScreen(screenName);
            }
        }
        if (useExtraTracker) {
            final ExtraTracker extraTracker = ExtraTracker.SingletonHolder.instance;
        }
    }

    // called when an activity stops
    static void activityStopped(final Activity activity) {
        if (analyticsEnabled) {
            final com.google.analytics.tracking.android.l gaTracker = com.google.analytics.tracking.android.l.a(activity);
            com.google.analytics.tracking.android.t.a()
                    .a(com.google.analytics.tracking.android.t.a_2.EASY_TRACKER_ACTIVITY_STOP);
            gaTracker.b--;
            // Clamping keeps an extra stop from leaving b at -1. With b at -1, the next start
            // would raise it only to 0, and the b == 0 check in trackScreenView would then fail.
            gaTracker.b = Math.max(0, gaTracker.b);
            // The stop time kept in d is what the next start compares against d + c.
            gaTracker.d = gaTracker.g.a();
            if (gaTracker.b == 0) {
                // no active activity left: wait a second for another one to start
                gaTracker.a();
                // A fresh task and Timer are created on every stop that brings the count to zero,
                // and the task runs 1000 ms later on that timer's thread.
                gaTracker.i = gaTracker.new a_2((byte) 0);
                gaTracker.h = new Timer("waitForActivityStart");
                gaTracker.h.schedule(gaTracker.i, 1000L);
            }
        }
        if (useCustomTracker) {
            final TrackerManager trackerManager = TrackerManager.getInstance();
            if (!TrackerManager.isDisabled()) {
                trackerManager.sendEvent("", "", "", (long) 0);
            }
        }
        if (useExtraTracker) {
            final ExtraTracker extraTracker = ExtraTracker.SingletonHolder.instance;
        }
    }

    // sends a screen view with the given screen name to Google Analytics
    static void sendScreenName(final String screenName) {
        if (analyticsEnabled) {
            // Until initialize has stored a non-null context the hit is dropped without any error.
            if (appContext != null) {
                final com.google.analytics.tracking.android.ak tracker =
                        com.google.analytics.tracking.android.l.a(appContext);
                tracker.a("&cd", screenName);
                tracker.a(com.google.analytics.tracking.android.z.b().a());
            }
        }
    }

    // sends an event to Google Analytics
    static void sendEvent(final String category, final String action, final String label) {
        if (analyticsEnabled) {
            if (appContext != null) {
                // The value argument is always null here, and the label is null when the call
                // comes through the two-argument trackEvent.
                com.google.analytics.tracking.android.l.a(appContext)
                        .a(com.google.analytics.tracking.android.z.a(category, action, label, null).a());
            }
        }
    }

    // sends an event with a label to every enabled tracker
    static void trackEvent(final String category, final String action, final String label) {
        // The sends run in a fixed order: Google Analytics, then the custom tracker, then the
        // extra tracker. Each is gated by its own flag, so turning one off does not stop the
        // others.
        sendEvent(category, action, label);
        sendCustomEvent(category, action, label);
        flushExtraTracker();
    }

    // sends an event to every enabled tracker
    private static void trackEvent(final String category, final String action) {
        // With a null label, TrackerManager.sendEvent substitutes the package name, while the
        // Google Analytics event is sent with no label.
        sendEvent(category, action, null);
        sendCustomEvent(category, action, null);
        flushExtraTracker();
    }

    // reports an AdMob ad click
    static void trackAdClick() {
        // For example, this sends category "AdMob" and action "Clicked" with no label to every
        // enabled tracker.
        trackEvent("AdMob", "Clicked");
    }

    // reports a received AdMob ad
    static void trackAdReceived() {
        trackEvent("AdMob", "Received");
    }

    // reports a failed AdMob ad request
    static void trackAdFailed() {
        trackEvent("AdMob", "Failed (Nothing Received)");
    }

    // true if any tracker is enabled
    static boolean isTrackingEnabled() {
        // With the current flag values this is true, because analyticsEnabled is true.
        return analyticsEnabled || useCustomTracker || useExtraTracker;
    }

    // sends an event through the custom tracker unless it is disabled
    static void sendCustomEvent(final String category, final String action, final String label) {
        if (useCustomTracker) {
            final TrackerManager trackerManager = TrackerManager.getInstance();
            if (!TrackerManager.isDisabled()) {
                trackerManager.sendEvent(category, action, label, null);
            }
        }
    }

    // sends a screen view through the custom tracker
    static void sendCustomScreen(final String screenName) {
        if (useCustomTracker) {
            TrackerManager.getInstance().sendScreen(screenName);
        }
    }

    // obtains the extra tracker instance when it is enabled
    static void flushCustomTracker() {
        if(useExtraTracker) {
            final ExtraTracker extraTracker = ExtraTracker.SingletonHolder.instance;
        }
    }

    // obtains the extra tracker instance when it is enabled
    static void flushExtraTracker() {
        if (useExtraTracker) {
            final ExtraTracker extraTracker = ExtraTracker.SingletonHolder.instance;
        }
    }

    // opts the app out of Google Analytics
    static void optOutTracking(final Context context) {
        if (isTrackingEnabled()) {
            // When all three flags are false the opt-out is not touched.
            com.google.analytics.tracking.android.u.a(context).a(true);
        }
    }

    // turns off the analytics preference
    static void disableAnalyticsPref(final Context context) {
        // A null context or null preferences leaves the stored value unchanged. apply updates the
        // in-memory preferences at once and writes to disk in the background, unlike the commit in
        // initialize.
        if (context != null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("enable_analytics", false);
                editor.apply();
            }
        }
    }

    // Returns true if tracking is enabled in Prefs
    static boolean isAnalyticsEnabledPref(final Context context) {
        // A missing key counts as enabled, but a null context returns false, so a caller cannot
        // tell "no context" from "disabled by the user".
        if (context != null) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            if (prefs != null) {
                return prefs.getBoolean("enable_analytics", true);
            }
        }
        return false;
    }

    // applies the stored preference to the Google Analytics opt-out
    static void syncOptOutWithPrefs(final Context context) {
        if (isTrackingEnabled()) {
            final boolean isEnabled = isAnalyticsEnabledPref(context);
            // The opt-out is the inverse of the preference, so "enable_analytics" true leads to
            // a(false).
            com.google.analytics.tracking.android.u.a(context).a(!isEnabled);
        }
    }

    // applies a changed opt-out setting and reports it
    static void handlePreferenceChange(final Context context, final boolean value) {
        new StringBuilder().append("handlePreferenceChange - calling GoogleAnalytics.setAppOptOut(").append(value).append(")");
        com.google.analytics.tracking.android.u.a(context).a(value);

        if (useCustomTracker) {

            // Order matters here. On disabling, the "Disabled in Prefs" event is sent before the
            // custom tracker's analytics object gets the new value. On enabling, "Enabled in
            // Prefs" is sent only after it.
            if (value) {
                trackEvent("Analytics", "Disabled in Prefs");
                com.google.analytics.tracking.android.q.a().c();
            }
            final TrackerManager trackerManager = TrackerManager.getInstance();
            // analytics stays null until initialize has filled it in, so this call is skipped
            // before then.
            if (trackerManager.analytics != null) {
                trackerManager.analytics.a(value);
            }
            if (!value) {
                trackEvent("Analytics", "Enabled in Prefs");
            }
        } else if (useExtraTracker) {

            if (value) {
                trackEvent("Analytics", "Disabled in Prefs");
                com.google.analytics.tracking.android.q.a().c();
            }
            final ExtraTracker extraTracker = ExtraTracker.SingletonHolder.instance;
            if (!value) {
                trackEvent("Analytics", "Enabled in Prefs");
            }
        }
    }

    // stores the context and sets up the enabled trackers
    static void initialize(final Context applicationContext) {
        // The context is kept exactly as passed, and sendScreenName and sendEvent depend on it
        // being non-null.
        appContext = applicationContext;

        if (useCustomTracker) {

            final TrackerManager trackerManager = TrackerManager.getInstance();
            // initTracker is read before appContext is assigned below, so only a call that finds
            // appContext unset can run the setup block further down.
            final boolean initTracker =
                    trackerManager.appContext == null;

            if (applicationContext != null && TrackerManager.isInitialized()) {
                trackerManager.appContext = applicationContext.getApplicationContext();
                trackerManager.analytics = com.google.analytics.tracking.android.u.a(applicationContext);
                trackerManager.tracker = trackerManager.analytics.a("", "");

                // Sets the anonymize-IP and app-version parameters on this tracker, so later hits
                // from it carry both.
                trackerManager.tracker.a("&aip", "1");
                trackerManager.tracker.a("&av", "5.3.16");

            }
            if (initTracker && trackerManager.tracker != null) {
                final com.google.analytics.tracking.android.u analytics =
                        com.google.analytics.tracking.android.u.a(trackerManager.appContext);
                // The preference is written as the negation of analytics.c(). commit writes
                // synchronously, so the value is on disk before the exception handler is
                // installed.
                final boolean enabled = !analytics.c();
                if (trackerManager.appContext != null) {
                    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(trackerManager.appContext);
                    if (prefs != null) {
                        final SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean("enable_analytics", enabled);
                        editor.commit();
                    }
                }

                com.google.analytics.tracking.android.q.a().a(300);
                // The current default handler is read before it is replaced and is handed to n
                // together with the tracker and the context.
                Thread.setDefaultUncaughtExceptionHandler(new com.google.analytics.tracking.android.n(trackerManager.tracker,
                        com.google.analytics.tracking.android.q.a(), Thread.getDefaultUncaughtExceptionHandler(), trackerManager.appContext));
            }
        }

        if (useExtraTracker) {
            final ExtraTracker extraTracker = ExtraTracker.SingletonHolder.instance;
        }
    }

}

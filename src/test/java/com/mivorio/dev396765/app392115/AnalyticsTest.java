/*
 * Robolectric test checking that analytics events stop once the preference opts out: one event
 * before opting out gives one hit carrying its label, and a second event after disabling the
 * preference and syncing adds none.
 */
package com.mivorio.dev396765.app392115;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.google.analytics.tracking.android.l;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void eventsStopWhenThePreferenceOptsOut() {
        Context context = RuntimeEnvironment.getApplication();
        Analytics.initialize(context);
        // Syncing from the default preferences is expected to leave events enabled, since the
        // first event below must give a hit.
        Analytics.syncOptOutWithPrefs(context);
        l tracker = l.a(context);
        // Cleared so the hit counts below start from zero and are not affected by the initialize
        // and sync calls.
        tracker.hits.clear();

        Analytics.trackEvent("Radio", "Play", "Radio72892");
        assertEquals(1, tracker.hits.size());
        assertEquals("Radio72892", tracker.hits.get(0).get("&el"));

        Analytics.disableAnalyticsPref(context);
        assertFalse(Analytics.isAnalyticsEnabledPref(context));
        // Disabling the preference alone is not enough here; the opt-out takes effect through this
        // sync before the next event.
        Analytics.syncOptOutWithPrefs(context);
        Analytics.trackEvent("Radio", "Play", "Radio72892");
        // Still one hit: the event sent after opting out was dropped.
        assertEquals(1, tracker.hits.size());
    }
}

package com.mivorio.dev396765.app392115;

import android.app.Activity;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Loads the content banner through the banner helpers, the first one that adds a view wins.
 */
final class AdManager {

    private static final BannerHelperBase[] bannerHelpers = {
            new NullBannerHelperA(), new NullBannerHelperB(), new NullBannerHelperC(), new NullBannerHelperD()
    };

    private static WeakReference<Activity> lastActivity = new WeakReference<>(null);
    private static WeakReference<LinearLayout> lastLayout = new WeakReference<>(null);

    private AdManager() {}

    // loads a banner into the given layout; true if a helper added one
    static boolean loadContentAd(final Activity activity, final LinearLayout layout) {
        if (activity == null || layout == null) {
            return false;
        }
        lastActivity = new WeakReference<>(activity);
        lastLayout = new WeakReference<>(layout);
        for (BannerHelperBase helper : bannerHelpers) {
            if (helper.load(activity, layout)) {
                return true;
            }
        }
        return false;
    }

    // loads the banner again into the last layout
    static void refresh() {
        final LinearLayout layout = lastLayout.get();
        if (layout != null) {
            layout.removeAllViews();
            loadContentAd(lastActivity.get(), layout);
        }
    }
}

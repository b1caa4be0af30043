package com.mivorio.dev396765.app392115;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the helpers that put a banner into an activity's ad layout.
 */
public abstract class BannerHelperBase {

    protected abstract boolean isBannerEnabled();

    protected abstract int getBannerPosition();

    public abstract boolean addBannerView(Activity activity, ViewGroup layout, int position);

    protected abstract boolean canShowBanner(Activity activity, View bannerView);

    // adds the banner when this helper is enabled; true if a view was added
    final boolean load(final Activity activity, final ViewGroup layout) {
        return isBannerEnabled() && addBannerView(activity, layout, getBannerPosition());
    }
}

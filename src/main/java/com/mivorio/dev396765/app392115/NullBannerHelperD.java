/*
 * Banner helper that turns banners off: it reports them disabled at position 0 and returns false
 * from both addBannerView and canShowBanner, so no view is ever added.
 */
package com.mivorio.dev396765.app392115;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public final class NullBannerHelperD extends BannerHelperBase {

    @Override
    protected final boolean isBannerEnabled() { return false; }

    @Override
    protected final int getBannerPosition() { return 0; }

    @Override
    public final boolean addBannerView(final Activity activity, final ViewGroup layout, final int position) { return false; }

    @Override
    protected final boolean canShowBanner(final Activity activity, final View bannerView) { return false; }

}

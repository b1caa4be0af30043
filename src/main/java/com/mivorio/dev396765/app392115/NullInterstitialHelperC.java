/*
 * Interstitial helper that turns interstitials off: preload, readiness, loaded and show checks all
 * return false, dismissal does nothing, and its request code is RequestCodes.NO_INTERSTITIAL.
 */
package com.mivorio.dev396765.app392115;

import android.app.Activity;

public final class NullInterstitialHelperC extends InterstitialHelperBase {

    @Override
    protected final boolean isPreloadEnabled() { return false; }

    @Override
    protected final void onDismissed() {}

    @Override
    protected final boolean showIfReady(final Activity activity) { return false; }

    @Override
    protected final boolean isLoaded() { return false; }

    @Override
    protected final boolean canShow(final Activity activity) { return false; }

    @Override
    protected final int getRequestCode() { return RequestCodes.NO_INTERSTITIAL; }
}

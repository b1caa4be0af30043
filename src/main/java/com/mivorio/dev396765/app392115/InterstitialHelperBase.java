package com.mivorio.dev396765.app392115;

import android.app.Activity;

/**
 * Base of the helpers that show an interstitial ad.
 */
public abstract class InterstitialHelperBase {

    protected abstract boolean isPreloadEnabled();

    protected abstract void onDismissed();

    protected abstract boolean showIfReady(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract boolean canShow(Activity activity);

    /**
     * Each subclass supplies its own request code; nothing in this class picks or checks the
     * value.
     */
    protected abstract int getRequestCode();
}

/*
 * onTrackInfo forwards the result to showTrackInfoOf for the item given at construction, and
 * onLookupError only records the returned text.
 */
package com.mivorio.dev396765.app392115;

/**
 * Listener for a track info lookup started for an audio item.
 */
final class Radio76556StreamInfoListener implements StreamInfoTask.LookupListener {
    final Radio76556 radio;
    final AudioItem item;
    Radio76556StreamInfoListener(Radio76556 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Radio76556.showTrackInfoOf(radio, item, trackInfo);
    }

    @Override
    public final void onLookupError(final String data, final int responseCode) {
        // Cases -3 and -1 share one branch through fall-through; every other code goes to the
        // empty default branch and leaves lastBadHtml unchanged.
        switch (responseCode) {
            case -3:
            case -1:
                radio.lastBadHtml = data;
                break;
            default:
                break;
        }
    }
}

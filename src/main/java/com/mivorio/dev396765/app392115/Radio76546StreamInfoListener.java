/*
 * Passes a stream lookup result for one item to showTrackInfoOf, and on error codes -3 and -1
 * stores the returned text in lastBadHtml.
 */
package com.mivorio.dev396765.app392115;

final class Radio76546StreamInfoListener implements StreamInfoTask.LookupListener {
    final Radio76546 radio;
    final AudioItem item;

    Radio76546StreamInfoListener(Radio76546 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Radio76546.showTrackInfoOf(radio, item, trackInfo);
    }

    @Override
    public final void onLookupError(String str, int i) {
        if (i == -3 || i == -1) {
            // Other codes change nothing.
            radio.lastBadHtml = str;
        }
    }
}

/*
 * Passes a finished stream-info lookup for the held item to Radio259192.showTrackInfoOf. On a
 * lookup error with code -3 or -1, it saves the page in radio.lastBadHtml.
 */
package com.mivorio.dev396765.app392115;

final class Radio259192StreamInfoListener implements StreamInfoTask.LookupListener {

    final Radio259192 radio;
    final AudioItem item;

    Radio259192StreamInfoListener(Radio259192 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Radio259192.showTrackInfoOf(radio, item, trackInfo);
    }

    @Override
    public final void onLookupError(final String page, int type) {
        switch (type) {
            // With no break, -3 runs on into the -1 case; any other code leaves lastBadHtml as it
            // was.
            case -3:
                radio.lastBadHtml = page;

            case -1: {
                radio.lastBadHtml = page;
            }
        }
    }
}

/*
 * Routes StreamInfoTask results back to Radio72889: a TrackInfo goes with the stored item to
 * showTrackInfoOf.
 */
package com.mivorio.dev396765.app392115;

final class Radio72889StreamInfoListener implements StreamInfoTask.LookupListener {

    final Radio72889 radio;
    final AudioItem item;

    Radio72889StreamInfoListener(Radio72889 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        Radio72889.showTrackInfoOf(radio, item, trackinfo);
    }

    @Override
    public final void onLookupError(String response, int errorCode) {
        // Only -3 and -1 store the response text; other codes are dropped.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = response;
        }
    }
}

/*
 * Passes a stream lookup result for one item on to showTrackInfoOf, and stores the returned text
 * in lastBadHtml for error codes -3 and -1.
 */
package com.mivorio.dev396765.app392115;

final class Radio76543StreamInfoListener implements StreamInfoTask.LookupListener {
    final Radio76543 radio;
    final AudioItem item;
    Radio76543StreamInfoListener(Radio76543 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        Radio76543.showTrackInfoOf(radio, item, trackinfo);
    }
    @Override
    public final void onLookupError(String message, int errorCode) {
        // Any other error code leaves lastBadHtml unchanged.
        if(errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = message;
    }
}

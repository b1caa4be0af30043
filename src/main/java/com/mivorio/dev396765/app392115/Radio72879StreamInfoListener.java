/*
 * Listener for a StreamInfoTask lookup on Radio72879: success goes to showTrackInfoOf with the
 * stored item, failure may save the error text.
 */
package com.mivorio.dev396765.app392115;

final class Radio72879StreamInfoListener implements StreamInfoTask.LookupListener {
	
    final Radio72879 outer;
    final AudioItem item;

    Radio72879StreamInfoListener(Radio72879 radio, AudioItem audioitem) {

        outer = radio;
        item = audioitem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        Radio72879.showTrackInfoOf(outer, item, trackinfo);
    }

    @Override
    public final void onLookupError(String s, int i) {
        // Only -3 and -1 are kept.
        if (i == -3 || i == -1) {
            outer.lastBadHtml = s;
        }
    }
}

/*
 * Routes StreamInfoTask results back to Radio72884: a TrackInfo goes to showTrackInfoOf with the
 * stored track, and only codes -3 and -1 keep the error text.
 */
package com.mivorio.dev396765.app392115;

final class Radio72884StreamInfoListener implements StreamInfoTask.LookupListener {
    final Radio72884 owner;
    final AudioItem track;
    
    Radio72884StreamInfoListener(Radio72884 activity, AudioItem track) {
        owner = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        Radio72884.showTrackInfoOf(owner, track, info);
    }

    @Override
    public final void onLookupError(String packedHtml, int result) {
        if ((result == -3) || (result == -1))
            owner.lastBadHtml = packedHtml;
    }
}

/*
 * Hands the result of a stream-info lookup for one audio item back to its Radio72888 owner, which
 * displays the track info.
 */
package com.mivorio.dev396765.app392115;

final class AudioItemTrackCallback implements StreamInfoTask.LookupListener {
    final Radio72888 owner;
    final AudioItem item;

    AudioItemTrackCallback(Radio72888 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        Radio72888.showTrackInfoOf(owner, item, trackInfo);
    }

    @Override
    public final void onLookupError(String html, int errorCode) {
        // Only error codes -3 and -1 store the returned HTML on the owner; any other error is
        // dropped without effect.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadTrackInfoHtml = html;
        }
    }
}

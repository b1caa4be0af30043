/*
 * Opens Radio72884's track info dialog without metadata, filling only trackTitle and
 * trackDescription from the item and logging an error-labelled event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72884TrackInfoErrorTask implements Runnable {
    final Radio72884 owner;
    final AudioItem track;
    Radio72884TrackInfoErrorTask(Radio72884 activity, AudioItem track) {
        owner = activity;
        this.track = track;
    }
    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio72884.clearPendingTrackInfoItem(owner);
        // Both clears run before any field is written, earlier than in the metadata listener.
        Radio72884.clearTrackInfoTask(owner);
        owner.trackTitle = track.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = track.description;
        Radio72884.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);				
        Analytics.trackEvent("Radio", "Show Track Info",
                    "Error (AssetFileDescriptor)");
    }    
}

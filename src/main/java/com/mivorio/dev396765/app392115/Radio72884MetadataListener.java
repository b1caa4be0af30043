/*
 * Applies one metadata result and its AudioItem to Radio72884's track fields, then clears the task
 * reference, opens dialog 2 and logs a MediaMetadata event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72884MetadataListener implements MetadataCallback {
    final Radio72884 owner;
    final AudioItem track;
    Radio72884MetadataListener(Radio72884 activity, AudioItem track) {
        owner = activity;
        this.track = track;
    }
    @Override
    public final void onMetadata(TrackMetadata metadata) {
        owner.removeDialog(3);
        // The pending item is cleared first, while the task reference is cleared only after all
        // fields are set.
        Radio72884.clearPendingTrackInfoItem(owner);
        owner.trackTitle = track.title;
        // Null metadata blanks artist, album and year; the title still comes from the item.
        if (metadata != null) {
            owner.trackArtist = metadata.artist;
            owner.trackAlbum = metadata.album;
            owner.trackYear = metadata.year;
        }
        else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // Shoutcast is empty on this path whether or not metadata arrived.
        owner.trackShoutcast = "";

        // Fill in locally-known track info
        owner.trackDescription = track.description;
        Radio72884.resetTrackInfoScroll(owner);
        
        // Show the track info dialog and reflect that it is visible
        owner.showingTrackInfo = true;
        Radio72884.clearTrackInfoTask(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info",
                    "MediaMetadata");
    }
}

/*
 * Fills the owner's track-info fields for one audio item from media metadata and opens the
 * track-info dialog. It removes dialog 3 and clears the pending item before setting the fields,
 * then shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app392115;

final class MetadataShowCallback implements MetadataCallback {
    final Radio72888 owner;
    final AudioItem item;

    MetadataShowCallback(Radio72888 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        owner.removeDialog(3);
        Radio72888.clearPendingTrackInfoItem(owner);
        // show dialog
        owner.trackInfoTitle = item.title;
        // Null metadata sets artist, album and year to empty strings, so values left from a
        // previously shown item never carry over.
        if (trackMetadata != null) {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio72888.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Radio72888.clearTrackInfoTask(owner);
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

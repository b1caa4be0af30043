/*
 * Fills the screen's track-info fields for one audio item from its read metadata, taking the title
 * and description from the item, and then shows dialog 2 and records the "MediaMetadata" analytics
 * event.
 */
package com.mivorio.dev396765.app392115;

final class Radio76546MetadataListener implements MetadataCallback {
    final Radio76546 radio;
    final AudioItem item;

    Radio76546MetadataListener(Radio76546 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata trackMetadata) {
        radio.removeDialog(3);
        Radio76546.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        if (trackMetadata != null) {
            radio.trackInfoArtist = trackMetadata.artist;
            radio.trackInfoAlbum = trackMetadata.album;
            radio.trackInfoYear = trackMetadata.year;
        }
        else {
            // With null metadata the dialog still opens; the fields are emptied so a previous
            // track's details are not kept.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio76546.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio76546.clearTrackInfoTask(radio);
        // Every track-info field is set before this line, so dialog 2 is requested with this
        // item's values in place.
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

/*
 * The listener copies the item's title and description and the metadata's artist, album and year
 * into the screen, sets showingTrackInfo, clears the pending item and task, and opens dialog 2;
 * this file logs through Analytics.sendEvent where the other screens use trackEvent.
 */
package com.mivorio.dev396765.app392115;

/**
 * Shows the track info dialog once metadata for an audio item has been read.
 */
final class Radio76556MetadataListener implements MetadataCallback {
    final Radio76556 radio;
    final AudioItem item;
    Radio76556MetadataListener(Radio76556 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metaData) {
        radio.removeDialog(3);
        Radio76556.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        if (metaData != null) {
            radio.trackInfoArtist = metaData.artist;
            radio.trackInfoAlbum = metaData.album;
            radio.trackInfoYear = metaData.year;
        } else {
            // Null metadata gives empty strings, so an earlier track's values never sit beside
            // this item's title.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio76556.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio76556.clearTrackInfoTask(radio);
        // This follows every field assignment, so dialog 2 is requested only once all the fields
        // hold this item's values.
        radio.showDialog(2);
        Analytics.sendEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

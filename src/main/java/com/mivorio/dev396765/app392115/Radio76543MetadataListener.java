/*
 * Turns metadata read for one audio item into the screen's track-info fields, taking the title and
 * description from the item and the rest from the metadata, then shows dialog 2 and logs an event.
 */
package com.mivorio.dev396765.app392115;

final class Radio76543MetadataListener implements MetadataCallback {
    final Radio76543 radio;
    final AudioItem item;
    Radio76543MetadataListener(Radio76543 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onMetadata(TrackMetadata trackmetadata) {
        radio.removeDialog(3);
        Radio76543.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        if(trackmetadata != null) {
            radio.trackInfoArtist = trackmetadata.artist;
            radio.trackInfoAlbum = trackmetadata.album;
            radio.trackInfoYear = trackmetadata.year;
        } else {
            // For null metadata the fields become empty strings, not null and not the previous
            // track's values.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio76543.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio76543.clearTrackInfoTask(radio);
        // Every track-info field is assigned above, so dialog 2 is requested only after they all
        // hold this item's values.
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

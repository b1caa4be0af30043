/*
 * Fills the radio's track-info fields for one AudioItem when a metadata callback arrives, then
 * removes dialog 3, shows dialog 2 and logs an analytics event. Title and description always come
 * from the held item. Artist, album and year come from the metadata.
 */
package com.mivorio.dev396765.app392115;

final class Radio259192MetadataListener implements MetadataCallback {

    final Radio259192 radio;
    final AudioItem item;

    Radio259192MetadataListener(Radio259192 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        Radio259192.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        // A null callback is allowed: the three fields are blanked rather than read, so nothing
        // from an earlier item stays.
        if (metadata != null) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio259192.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio259192.clearTrackInfoTask(radio);
        radio.showDialog(0x2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

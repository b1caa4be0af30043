/*
 * Applies one metadata result and its AudioItem to Radio72889's track info fields, then clears the
 * task reference, opens dialog 2 and logs a MediaMetadata event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72889MetadataListener implements MetadataCallback {

    final Radio72889 radio;
    final AudioItem item;

    Radio72889MetadataListener(Radio72889 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        radio.removeDialog(3);
        Radio72889.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year so they hold no earlier track's values.
        if(null != metadata) {
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
        }
        else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Shoutcast is empty on this path whether or not metadata arrived.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio72889.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio72889.clearTrackInfoTask(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

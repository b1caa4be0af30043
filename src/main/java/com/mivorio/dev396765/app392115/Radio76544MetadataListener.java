/*
 * Fills the screen's track-info fields from one track's read metadata, with the title and
 * description taken from the track, then opens dialog 2 and sends the "MediaMetadata" analytics
 * event.
 */
package com.mivorio.dev396765.app392115;

final class Radio76544MetadataListener implements MetadataCallback {
    final Radio76544 radio;
    final AudioItem track;

    Radio76544MetadataListener(Radio76544 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void onMetadata(TrackMetadata md) {
        radio.removeDialog(3);
        Radio76544.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = track.title;
        if (md != null) {
            radio.trackInfoArtist = md.artist;
            radio.trackInfoAlbum = md.album;
            radio.trackInfoYear = md.year;
        } else {
            // No metadata still leads to the dialog; the three fields are blanked so an earlier
            // track's values do not linger.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        Radio76544.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio76544.clearTrackInfoTask(radio);
        // This comes after every field has been set, so the request for dialog 2 sees this track's
        // values.
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

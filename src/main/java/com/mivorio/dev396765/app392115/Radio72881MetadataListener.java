/*
 * Turns a metadata result for one AudioItem into Radio72881's track info dialog, closing dialog 3
 * first and logging a MediaMetadata event after dialog 2 opens.
 */
package com.mivorio.dev396765.app392115;

final class Radio72881MetadataListener implements MetadataCallback {
  final Radio72881 radio;
  final AudioItem item;

  Radio72881MetadataListener(Radio72881 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackMetadata) {
    radio.removeDialog(3);
    Radio72881.clearPendingTrackInfoItem(radio);
    radio.trackInfoTitle = item.title;
    // A null result blanks artist, album and year instead of keeping values from an earlier track.
    if (trackMetadata != null) {
      radio.trackInfoArtist = trackMetadata.artist;
      radio.trackInfoAlbum = trackMetadata.album;
      radio.trackInfoYear = trackMetadata.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio72881.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    // Cleared only once every field is set.
    Radio72881.clearTrackInfoTask(radio);
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}

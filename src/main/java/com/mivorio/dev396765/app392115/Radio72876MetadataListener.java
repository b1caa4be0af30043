/*
 * Turns a TrackMetadata result for one AudioItem into Radio72876's track info dialog: dialog 3
 * closes, the info fields are filled, the task reference is cleared, dialog 2 opens and a
 * MediaMetadata event is logged.
 */
package com.mivorio.dev396765.app392115;

final class Radio72876MetadataListener implements MetadataCallback {
  final Radio72876 radio;
  final AudioItem item;

  Radio72876MetadataListener(Radio72876 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata trackmetadata) {
    radio.removeDialog(3);
    Radio72876.clearPendingTrackInfoItem(radio);
    radio.trackInfoTitle = item.title;
    // A null result still shows the dialog, with empty strings for artist, album and year.
    if (trackmetadata != null) {
      radio.trackInfoArtist = trackmetadata.artist;
      radio.trackInfoAlbum = trackmetadata.album;
      radio.trackInfoYear = trackmetadata.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio72876.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    Radio72876.clearTrackInfoTask(radio);
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }

}

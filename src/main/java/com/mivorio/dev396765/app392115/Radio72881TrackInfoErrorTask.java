/*
 * Opens Radio72881's track info dialog without metadata, using only the item's title and
 * description and logging an error-labelled event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72881TrackInfoErrorTask implements Runnable {
  final Radio72881 radio;
  final AudioItem item;

  Radio72881TrackInfoErrorTask(Radio72881 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio72881.clearPendingTrackInfoItem(radio);
    Radio72881.clearTrackInfoTask(radio);
    radio.trackInfoTitle = item.title;
    // Empty strings replace artist, album, year and shoutcast so nothing from an earlier track
    // remains.
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio72881.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

/*
 * Shows Radio72876's track info without metadata, from the item's title and description only, then
 * opens dialog 2 and logs an error-labelled event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72876TrackInfoErrorTask implements Runnable {
  final Radio72876 radio;
  final AudioItem item;

  Radio72876TrackInfoErrorTask(Radio72876 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio72876.clearPendingTrackInfoItem(radio);
    // Here the task reference is cleared before the fields are filled, earlier than in the
    // metadata listener.
    Radio72876.clearTrackInfoTask(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio72876.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

}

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
    Radio72876.access$5200(radio);
    Radio72876.access$5400(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio72876.access$5000(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }

}

package com.mivorio.dev396765.app392115;

final class Radio76556TrackInfoErrorTask implements Runnable {
    final Radio76556 radio;
    final AudioItem item;
    Radio76556TrackInfoErrorTask(Radio76556 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio76556.access$5200(radio);
        Radio76556.access$5400(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio76556.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

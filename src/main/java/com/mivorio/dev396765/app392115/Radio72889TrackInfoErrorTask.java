/*
 * Opens Radio72889's track info dialog without metadata, using the item's title and description,
 * empty strings elsewhere, and an error-labelled analytics event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72889TrackInfoErrorTask implements Runnable {

    final Radio72889 radio;
    final AudioItem item;

    Radio72889TrackInfoErrorTask(Radio72889 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio72889.clearPendingTrackInfoItem(radio);
        // The task reference is cleared here before the fields are set, unlike in the metadata
        // listener.
        Radio72889.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio72889.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

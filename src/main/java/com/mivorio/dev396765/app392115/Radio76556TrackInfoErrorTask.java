/*
 * Handles a failed track-info read: closes dialog 3, clears the pending item and task, then opens
 * dialog 2 with the item's title and description, logging through sendEvent.
 */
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
        Radio76556.clearPendingTrackInfoItem(radio);
        Radio76556.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // Emptied so that details from the previous track are not shown.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio76556.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.sendEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

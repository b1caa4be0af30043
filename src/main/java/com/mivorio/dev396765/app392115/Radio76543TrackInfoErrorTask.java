/*
 * Shown path for a failed track-info read: it closes dialog 3, clears the pending item and task,
 * and opens dialog 2 with the item's title and description and the other fields blank.
 */
package com.mivorio.dev396765.app392115;

final class Radio76543TrackInfoErrorTask implements Runnable {
    final Radio76543 radio;
    final AudioItem item;
    Radio76543TrackInfoErrorTask(Radio76543 radio, AudioItem item) {
        super();
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio76543.clearPendingTrackInfoItem(radio);
        Radio76543.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // Blank strings overwrite the previous track's values so they cannot show for this item.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio76543.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

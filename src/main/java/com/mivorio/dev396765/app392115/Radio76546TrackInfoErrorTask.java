/*
 * Fallback when an item's track info cannot be read: it closes dialog 3, clears the pending item
 * and the task, and shows dialog 2 with only the title and description.
 */
package com.mivorio.dev396765.app392115;

final class Radio76546TrackInfoErrorTask implements Runnable {
    final Radio76546 radio;
    final AudioItem item;

    Radio76546TrackInfoErrorTask(Radio76546 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio76546.clearPendingTrackInfoItem(radio);
        Radio76546.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // Blanked so the previous track's artist, album, year and stream values are not shown.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio76546.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

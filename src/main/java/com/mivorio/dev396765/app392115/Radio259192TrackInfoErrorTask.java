/*
 * Runnable that removes dialog 3 and clears the pending item and the track-info task for one item.
 * It then shows dialog 2 with only the item's title and description, setting every other
 * track-info field to an empty string. It ends by logging an analytics event labelled as an error.
 */
package com.mivorio.dev396765.app392115;

final class Radio259192TrackInfoErrorTask implements Runnable {

    final Radio259192 radio;
    final AudioItem item;

    Radio259192TrackInfoErrorTask(Radio259192 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(0x3);
        Radio259192.clearPendingTrackInfoItem(radio);
        Radio259192.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio259192.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(0x2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

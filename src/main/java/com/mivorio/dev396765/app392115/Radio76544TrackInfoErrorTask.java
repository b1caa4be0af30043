/*
 * Handles a failed track-info read by closing dialog 3, clearing the pending item and task, then
 * opening dialog 2 with only the track's title and description filled in.
 */
package com.mivorio.dev396765.app392115;

final class Radio76544TrackInfoErrorTask implements Runnable {
    final Radio76544 radio;
    final AudioItem track;

    Radio76544TrackInfoErrorTask(Radio76544 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio76544.clearPendingTrackInfoItem(radio);
        Radio76544.clearTrackInfoTask(radio);
        radio.trackInfoTitle = track.title;
        // Set to empty strings so a previous track's details are not shown.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = track.description;
        Radio76544.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

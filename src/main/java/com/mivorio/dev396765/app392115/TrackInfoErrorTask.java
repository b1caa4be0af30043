/*
 * Fallback used when an audio item's metadata can't be read: it clears the pending item and task,
 * shows only title and description with the other fields empty, resets scrolling, opens dialog 2
 * and logs an analytics event naming the error source.
 */
package com.mivorio.dev396765.app392115;

final class TrackInfoErrorTask implements Runnable {
    final Radio72888 owner;
    final AudioItem item;

    TrackInfoErrorTask(Radio72888 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Radio72888.clearPendingTrackInfoItem(owner);
        // show dialog
        Radio72888.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio72888.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

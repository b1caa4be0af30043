/*
 * Shows Radio72879's track info view without metadata, using the item's title and description and
 * empty strings for artist, album, year and shoutcast, then logs an error-labelled event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72879TrackInfoErrorTask implements Runnable {
	
    final Radio72879 outer;
    final AudioItem item;
    
    Radio72879TrackInfoErrorTask(Radio72879 radio, AudioItem audioitem) {
    
        outer = radio;
        item = audioitem;
    }
    
    @Override
    public final void run() {
        outer.removeDialog(3);
        Radio72879.clearPendingTrackInfoItem(outer);
        Radio72879.clearTrackInfoTask(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio72879.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        // Every field and the showing flag are set before dialog 2 is requested.
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
    
}

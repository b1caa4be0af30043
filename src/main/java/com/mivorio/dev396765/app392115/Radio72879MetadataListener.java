/*
 * Applies one metadata result to Radio72879: the item supplies title and description, the metadata
 * supplies artist, album and year, then dialog 2 opens and a MediaMetadata event is logged.
 */
package com.mivorio.dev396765.app392115;

final class Radio72879MetadataListener implements MetadataCallback {
	
    final Radio72879 outer;
    final AudioItem item;
    
    Radio72879MetadataListener(Radio72879 radio, AudioItem audioitem) {
        
        outer = radio;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata md) {
        
        // Same dialog id 3 that the other handlers close directly.
        final int dialogId = 3;
        outer.removeDialog(dialogId);
        Radio72879.clearPendingTrackInfoItem(outer);
        outer.trackInfoTitle = item.title;
        // Null metadata leaves the three fields as empty strings rather than stale values.
        if (md != null) {
            outer.trackInfoArtist = md.artist;
            outer.trackInfoAlbum = md.album;
            outer.trackInfoYear = md.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Radio72879.resetTrackInfoScroll(outer);
        outer.showingTrackInfo = true;
        Radio72879.clearTrackInfoTask(outer);
        outer.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
    
    
}

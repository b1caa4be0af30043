/*
 * Applies one metadata result to Radio72885: dialog 3 closes, title and description come from the
 * item, artist, album and year from the metadata, then dialog 2 opens and a MediaMetadata event is
 * logged.
 */
package com.mivorio.dev396765.app392115;

final class Radio72885MetadataListener implements com.mivorio.dev396765.app392115.MetadataCallback
{
    final Radio72885 owner;
    final AudioItem item;
    
    Radio72885MetadataListener(Radio72885 arg, AudioItem item) {
    	
    	super();
    	owner = arg;
    	this.item = item;
    }

	@Override
	public void onMetadata(TrackMetadata metadata) {
		
		owner.removeDialog(3);
		
		Radio72885.clearPendingTrackInfoItem(owner);

		owner.trackInfoTitle = item.title; 

		if (metadata != null) {
			
			// Note that the displayed metadata is not refreshed if it changes
			// (such as song title) while the dialog is displayed.
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			// Null metadata leaves empty strings for these three fields.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			
		}
		
		owner.trackInfoShoutcast = ""; 
		owner.trackInfoDescription = item.description; 

		Radio72885.resetTrackInfoScroll(owner);

		owner.showingTrackInfo = true;

		// Cleared only after every field and the showing flag are set.
		Radio72885.clearTrackInfoTask(owner);
		owner.showDialog(2);
		
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
	
	
}

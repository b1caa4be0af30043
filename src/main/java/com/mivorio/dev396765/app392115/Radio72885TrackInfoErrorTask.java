/*
 * Shows Radio72885's track info without metadata, built from the item's title and description with
 * every other field empty, and logs an error-labelled event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72885TrackInfoErrorTask implements Runnable
{
    final Radio72885 owner;
    final AudioItem item;
    
    Radio72885TrackInfoErrorTask(Radio72885 arg, AudioItem audioItem) {
    	
    	super();
    	owner = arg;
    	item = audioItem;
    }

    @Override
    public void run()
    {
		owner.removeDialog(3);
		
		Radio72885.clearPendingTrackInfoItem(owner);
		// Both clears happen before the fields are written.
		Radio72885.clearTrackInfoTask(owner);

		owner.trackInfoTitle = item.title; 
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = ""; 
		owner.trackInfoDescription = item.description; 

		Radio72885.resetTrackInfoScroll(owner);
		
		owner.showingTrackInfo = true;

		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

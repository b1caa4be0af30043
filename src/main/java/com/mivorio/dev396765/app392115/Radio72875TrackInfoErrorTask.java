/*
 * Shows Radio72875's track info without any metadata, from the AudioItem's title and description
 * only, then opens dialog 2 and logs an error-labelled event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72875TrackInfoErrorTask implements Runnable {
	final Radio72875 radio;
	final AudioItem item;
	
	Radio72875TrackInfoErrorTask(final Radio72875 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void run() {
		radio.removeDialog(3);
		
		Radio72875.clearPendingTrackInfoItem(radio);
		
		Radio72875.clearTrackInfoTask(radio);	
		
		// Only title and description come from the item; empty strings replace the rest so no
		// earlier track's values remain.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio72875.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;

		// Show Track Info
		radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");							
	}
}

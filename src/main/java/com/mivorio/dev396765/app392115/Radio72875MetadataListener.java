/*
 * Turns a metadata callback for one AudioItem into the track-info display. It removes dialog 3,
 * clears the pending item, writes title and description from the item and artist, album and year
 * from the metadata, then shows dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72875MetadataListener implements MetadataCallback {
	final Radio72875 radio;
	final AudioItem item;
	
	Radio72875MetadataListener(final Radio72875 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onMetadata(final TrackMetadata trackMetadata) {
		radio.removeDialog(3);
		Radio72875.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		
		if (trackMetadata != null) {
			radio.trackInfoArtist = trackMetadata.artist;
			radio.trackInfoAlbum = trackMetadata.album;
			radio.trackInfoYear = trackMetadata.year;
		} else {			
			// No metadata available
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}					
		// Cleared on both branches, so it never carries a value over from a previous item.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio72875.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;

		// Show Track Info
		Radio72875.clearTrackInfoTask(radio);
		radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

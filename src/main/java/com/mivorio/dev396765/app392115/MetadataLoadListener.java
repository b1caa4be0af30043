/*
 * Turns a metadata result for one audio item into the radio's track info display. Title and
 * description come from the item, and artist, album and year come from the metadata; the Shoutcast
 * field is always blanked.
 */
package com.mivorio.dev396765.app392115;

final class MetadataLoadListener implements MetadataCallback {
	
	final Radio72890 radio;
	final AudioItem item;

	MetadataLoadListener(Radio72890 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		/*
		 * Cancel dialog indicating track info is being looked up.
		 */
		radio.removeDialog(3);
		Radio72890.clearPendingTrackInfoItem(radio);
		/*
		 * Update track info with info obtained from metadata.
		 */
		radio.trackInfoTitle = item.title;
		// A null result is the failure case, so the three metadata fields are cleared rather than
		// left holding whatever an earlier track put there.
		if (trackMetadata != null) {
			radio.trackInfoArtist = trackMetadata.artist;
			radio.trackInfoAlbum = trackMetadata.album;
			radio.trackInfoYear = trackMetadata.year;
		} else {
			// Metadata failed
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		/*
		 * Display track info.
		 */
		Radio72890.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio72890.clearTrackInfoTask(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info",
		"MediaMetadata");
	}
}

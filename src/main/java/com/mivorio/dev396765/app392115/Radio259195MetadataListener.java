package com.mivorio.dev396765.app392115;

/**
 * Handles one item's metadata callback for the track info dialog. A null result still opens the
 * dialog.
 */
final class Radio259195MetadataListener implements
        com.mivorio.dev396765.app392115.MetadataCallback
{
	final Radio259195 radio;
	final AudioItem item;

	Radio259195MetadataListener(Radio259195 radio
			, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		// Both branches dismiss dialog 3 and clear the pending item first. They differ only in
		// where artist, album and year come from.
		if(metadata != null) {
			radio.removeDialog(3);
            Radio259195.clearPendingTrackInfoItem(radio);
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = metadata.artist;
            radio.trackInfoAlbum = metadata.album;
            radio.trackInfoYear = metadata.year;
		}
		else {
            // No metadata; show only the general description for this item.
			radio.removeDialog(3);
            Radio259195.clearPendingTrackInfoItem(radio);
            radio.trackInfoTitle = item.title;
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

		// Display additional information
		// from configuration items.
		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;

        Radio259195.resetTrackInfoScroll(radio);

		// Display the Track Info dialog.
		radio.showingTrackInfo = true;
        Radio259195.clearTrackInfoTask(radio);
		radio.showDialog(2);

		// Record the event after the dialog appears.
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

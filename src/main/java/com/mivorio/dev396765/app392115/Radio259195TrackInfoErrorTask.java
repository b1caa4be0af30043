package com.mivorio.dev396765.app392115;

/**
 * Shows a basic version of the Track Info dialog
 * with only the general description for this item.
 */
final class Radio259195TrackInfoErrorTask implements Runnable
{
	final Radio259195 radio;
	final com.mivorio.dev396765.app392115.AudioItem item;

	Radio259195TrackInfoErrorTask(Radio259195 radio
			, com.mivorio.dev396765.app392115.AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
        Radio259195.clearPendingTrackInfoItem(radio);

		// The pending task is cleared before any field is set, whereas the metadata path clears it
		// after marking the dialog shown.
		Radio259195.clearTrackInfoTask(radio);
        // Every other field is blanked so no earlier item's values remain.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";

		// Display additional information
		// from configuration items.
		radio.trackInfoShoutcast = "";

		radio.trackInfoDescription = item.description;

        Radio259195.resetTrackInfoScroll(radio);

		// Display the Track Info dialog.
		radio.showingTrackInfo = true;
		radio.showDialog(2);

		// Record the event after the dialog appears.
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

/*
 * Applies one metadata result and its AudioItem to Radio72892's track info fields, then clears the
 * task reference, opens dialog 2 and logs a MediaMetadata event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72892MetadataListener implements MetadataCallback
{

	Radio72892MetadataListener(Radio72892 activity, AudioItem audioItem)
		{
			radio = activity;
			item = audioItem;
	    }

	@Override
	public final void onMetadata(TrackMetadata trackmetadata)
	{
		radio.removeDialog(3);
		Radio72892.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		// Null metadata blanks artist, album and year instead of keeping older values.
		if (trackmetadata != null)
		{
			radio.trackInfoArtist = trackmetadata.artist;
			radio.trackInfoAlbum = trackmetadata.album;
			radio.trackInfoYear = trackmetadata.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio72892.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio72892.clearTrackInfoTask(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

	/**
	 * Declared after the methods but set once in the constructor.
	 */
	final Radio72892 radio;
	final AudioItem item;
}

/*
 * Fills the radio screen's track-info fields for one audio item from a metadata lookup, then
 * removes dialog 3, shows dialog 2 and logs an analytics event.
 */
package com.mivorio.dev396765.app392115;

final class MetadataLoadCallback
	implements MetadataCallback
{
	final Radio72882 radio;
	final AudioItem item;
	
	MetadataLoadCallback(	Radio72882 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		radio.removeDialog(3);
		Radio72882.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year set to empty strings
		// so nothing is left over from an earlier track.
		if (metadata != null)
		{
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio72882.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio72882.clearTrackInfoTask(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

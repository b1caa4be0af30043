/*
 * Fills Radio72880's track info from one metadata result and its AudioItem, then opens dialog 2
 * and logs a MediaMetadata event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72880MetadataListener implements MetadataCallback
{
	final Radio72880 radio;
	final AudioItem track;

	Radio72880MetadataListener(Radio72880 radio, AudioItem track)
	{
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata)
	{
		radio.removeDialog(3);
		Radio72880.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = track.title;
		// Without metadata, artist, album and year are blanked to empty strings; title and
		// description still come from the track.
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
		radio.trackInfoDescription = track.description;
		Radio72880.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		// The task reference is cleared only after the fields are set.
		Radio72880.clearTrackInfoTask(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}

}

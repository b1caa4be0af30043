/*
 * Shows the track-info dialog for one audio item after its metadata could not be read. Only the
 * item's title and description are filled; artist, album, year and shoutcast are left empty, and
 * an analytics event records the error case.
 */
package com.mivorio.dev396765.app392115;

final class TrackInfoErrorRunnable
	implements Runnable
{
	final Radio72882 radio;
	final AudioItem item;
	
	TrackInfoErrorRunnable(	Radio72882 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio72882.clearPendingTrackInfoItem(radio);
		Radio72882.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio72882.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

/*
 * Shows Radio72892's track info without metadata, using the item's title and description with
 * every other field empty, and logs an error-labelled event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72892TrackInfoErrorTask implements Runnable
{

	Radio72892TrackInfoErrorTask(Radio72892 activity, AudioItem audioItem)
		{
			radio = activity;
			item = audioItem;
	    }

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Radio72892.clearPendingTrackInfoItem(radio);
		// Both clears run before any field is written.
		Radio72892.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio72892.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}

	final Radio72892 radio;
	final AudioItem item;
}

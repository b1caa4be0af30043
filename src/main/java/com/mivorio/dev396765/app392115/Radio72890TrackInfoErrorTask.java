/*
 * Shows the track info dialog for one audio item after a lookup error. It closes the pending
 * lookup dialog, clears the pending item and task, fills title and description from the item, and
 * blanks the other fields.
 */
package com.mivorio.dev396765.app392115;

final class Radio72890TrackInfoErrorTask implements Runnable {

	final Radio72890 radio;
	final AudioItem item;

	Radio72890TrackInfoErrorTask(Radio72890 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio72890.clearPendingTrackInfoItem(radio);
		Radio72890.clearTrackInfoTask(radio);
		/*
		 * Update track info.
		 */
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio72890.resetTrackInfoScroll(radio);
		/*
		 * Display track info.
		 */
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
}

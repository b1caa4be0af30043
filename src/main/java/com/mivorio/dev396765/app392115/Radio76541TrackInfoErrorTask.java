/*
 * Runs when reading an item's track info fails: it closes dialog 3, clears the pending item and
 * task, then opens dialog 2 showing only the item's title and description.
 */
package com.mivorio.dev396765.app392115;

final class Radio76541TrackInfoErrorTask
	implements Runnable {

	final Radio76541 radio;
	final AudioItem item;

	Radio76541TrackInfoErrorTask(Radio76541 radio76541, AudioItem audioitem) {
		this.radio = radio76541;
		item = audioitem;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio76541.clearPendingTrackInfoItem(radio);
		Radio76541.clearTrackInfoTask(radio);
		radio.trackInfoTitle = item.title;
		// Blanked so that values from a previous track are not shown.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio76541.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

/*
 * Runnable that shows dialog 2 for one item after clearing dialog 3, the pending item and the
 * track-info task. Only the title and description come from the item. Artist, album, year and
 * trackInfoShoutcast are set to empty strings, and the analytics label marks this as the error
 * path.
 */
package com.mivorio.dev396765.app392115;

final class Radio259194TrackInfoErrorTask implements Runnable {
	final Radio259194 radio;
	final AudioItem item;

	Radio259194TrackInfoErrorTask(Radio259194 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio259194.clearPendingTrackInfoItem(this.radio);
		Radio259194.clearTrackInfoTask(this.radio);

		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		Radio259194.resetTrackInfoScroll(radio);
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info",
				"Error (AssetFileDescriptor)");
	}
};

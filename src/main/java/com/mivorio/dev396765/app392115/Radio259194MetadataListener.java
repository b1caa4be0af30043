/*
 * Handles a metadata callback for one AudioItem by removing dialog 3, clearing the pending item
 * and filling the radio's track-info fields. Artist, album and year come from the metadata, while
 * title and description come from the item. Afterwards it clears the track-info task, shows dialog
 * 2 and logs the event.
 */
package com.mivorio.dev396765.app392115;

final class Radio259194MetadataListener implements
		MetadataCallback {
	final Radio259194 radio;
	final AudioItem item;

	Radio259194MetadataListener(
			Radio259194 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onMetadata(
			final TrackMetadata metadata) {
		radio.removeDialog(3);
		Radio259194.clearPendingTrackInfoItem(this.radio);

		this.radio.trackInfoTitle = this.item.title;

		// A null callback blanks artist, album and year instead of reading them, so values from a
		// previous item do not remain.
		if (metadata != null) {
			this.radio.trackInfoArtist = metadata.artist;
			this.radio.trackInfoAlbum = metadata.album;
			this.radio.trackInfoYear = metadata.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;

		Radio259194.resetTrackInfoScroll(this.radio);
		this.radio.showingTrackInfo = true;
		Radio259194.clearTrackInfoTask(this.radio);
		this.radio.showDialog(2);

		Analytics.trackEvent("Radio", "Show Track Info",
				"MediaMetadata");
	}
}

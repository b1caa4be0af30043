/*
 * Takes the metadata read for one audio item, fills the screen's track-info fields from it and
 * from the item, then opens dialog 2 and records an analytics event.
 */
package com.mivorio.dev396765.app392115;

final class Radio76541MetadataListener
	implements MetadataCallback {

	final Radio76541 radio;
	final AudioItem item;

	Radio76541MetadataListener(Radio76541 radio76541, AudioItem audioitem) {
		this.radio = radio76541;
		item = audioitem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		radio.removeDialog(3);
		Radio76541.clearPendingTrackInfoItem(radio);
		radio.trackInfoTitle = item.title;
		if (metadata != null) {
			radio.trackInfoArtist = metadata.artist;
			radio.trackInfoAlbum = metadata.album;
			radio.trackInfoYear = metadata.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio76541.resetTrackInfoScroll(radio);
		radio.showingTrackInfo = true;
		Radio76541.clearTrackInfoTask(radio);
		radio.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

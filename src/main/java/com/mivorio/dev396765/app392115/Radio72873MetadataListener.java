/*
 * When metadata arrives for the held item, it removes dialog 3, clears the owner's pending item
 * and fills its track-info fields. It then resets the scroll, clears the track-info task, shows
 * dialog 2 and logs the event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72873MetadataListener implements MetadataCallback {
	final Radio72873 owner;
	final AudioItem item;

	Radio72873MetadataListener(Radio72873 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		owner.removeDialog(3);
		Radio72873.clearPendingTrackInfoItem(owner);
		owner.trackInfoTitle = item.title;
		// If the callback passes null, artist, album and year become empty strings rather than
		// being read from the metadata.
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio72873.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		Radio72873.clearTrackInfoTask(owner);
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
	}
}

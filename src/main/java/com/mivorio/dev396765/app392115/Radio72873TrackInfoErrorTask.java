/*
 * Runnable that removes dialog 3, clears the owner's pending item and track-info task, and fills
 * the track-info fields from the item alone. Title and description are copied, and the rest are
 * emptied. It then shows dialog 2 and logs an error-labelled analytics event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72873TrackInfoErrorTask implements Runnable {
	final Radio72873 owner;
	final AudioItem item;

	Radio72873TrackInfoErrorTask(Radio72873 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Radio72873.clearPendingTrackInfoItem(owner);
		Radio72873.clearTrackInfoTask(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Radio72873.resetTrackInfoScroll(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
		Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}

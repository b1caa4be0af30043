/*
 * Sends a successful lookup's TrackInfo for the held item to Radio72873.showTrackInfoOf. Failures
 * with code -3 or -1 keep their text in owner.lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev396765.app392115;

final class Radio72873StreamInfoListener implements StreamInfoTask.LookupListener {
	final Radio72873 owner;
	final AudioItem item;

	Radio72873StreamInfoListener(Radio72873 radio, AudioItem audioItem) {
		owner = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		Radio72873.showTrackInfoOf(owner, item, info);
	}

	@Override
	public final void onLookupError(String lastBadHtml, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = lastBadHtml;
		}
	}
}

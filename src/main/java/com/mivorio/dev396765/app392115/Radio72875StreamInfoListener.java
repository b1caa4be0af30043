/*
 * Forwards a finished lookup's TrackInfo for the held item to Radio72875.showTrackInfoOf. On
 * error, it keeps the message in lastBadHtml only for result codes -3 and -1.
 */
package com.mivorio.dev396765.app392115;

final class Radio72875StreamInfoListener implements StreamInfoTask.LookupListener {
	final Radio72875 radio;
	final AudioItem item;

	Radio72875StreamInfoListener(final Radio72875 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfo(final TrackInfo trackInfo) {
		Radio72875.showTrackInfoOf(radio, item, trackInfo);
	}

	@Override
	public void onLookupError(final String errorMsg, final int result) {		
		// Keep the message for these error codes
		if (result == -3 ||
			result == -1) {
			// Other result codes leave the earlier text in place.
			radio.lastBadHtml = errorMsg;
		}
	}
}

/*
 * Forwards a stream lookup result for its track to showTrackInfoOf, and on error may keep the
 * returned text in lastBadHtml.
 */
package com.mivorio.dev396765.app392115;

final class Radio76544StreamInfoListener implements StreamInfoTask.LookupListener {
	final Radio76544 radio;
	final AudioItem track;

	Radio76544StreamInfoListener(Radio76544 radio, AudioItem track) {
		this.radio = radio;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo stream) {
		Radio76544.showTrackInfoOf(radio, track, stream);
	}

	@Override
	public final void onLookupError(String data, int errorCode) {
		// Keep the response for these two error codes.
		if (errorCode == -3 || errorCode == -1) {
			// This overwrites any response kept there earlier.
			radio.lastBadHtml = data;
		}
	}

}

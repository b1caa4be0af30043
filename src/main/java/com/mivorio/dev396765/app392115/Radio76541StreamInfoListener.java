/*
 * Hands a finished stream lookup for one item to the screen's showTrackInfoOf, and keeps the
 * returned page text for two error codes.
 */
package com.mivorio.dev396765.app392115;

final class Radio76541StreamInfoListener
	implements StreamInfoTask.LookupListener {

	final Radio76541 radio;
	final AudioItem item;

	Radio76541StreamInfoListener(Radio76541 radio76541, AudioItem audioitem) {
		this.radio = radio76541;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		Radio76541.showTrackInfoOf(radio, item, trackinfo);
	}

	@Override
	public final void onLookupError(String html, int statusCode) {
		// Any other code leaves lastBadHtml as it was.
		if (statusCode == -3 || statusCode == -1)
			radio.lastBadHtml = html;
	}
}

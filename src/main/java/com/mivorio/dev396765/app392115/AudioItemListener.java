/*
 * Forwards a stream lookup's outcome for one audio item to the radio. Track info found is shown
 * through showTrackInfoOf, and error codes -3 or -1 store the content type in lastBadHtml.
 */
package com.mivorio.dev396765.app392115;

final class AudioItemListener implements StreamInfoTask.LookupListener {

	final Radio72890 radio;
	final AudioItem item;

	AudioItemListener(Radio72890 radio, AudioItem item) {
		super();
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		Radio72890.showTrackInfoOf(radio, item, trackInfo);
	}

	@Override
	public final void onLookupError(String contentType, int httpRspCode) {
		// Remember the content type for these two failure codes
		if ((httpRspCode == -3)
				|| (httpRspCode == -1)) {
			radio.lastBadHtml = contentType;
		}
	}
}

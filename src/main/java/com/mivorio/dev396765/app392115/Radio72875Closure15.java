package com.mivorio.dev396765.app392115;

final class Radio72875Closure15 implements TrackInfoLookup.LookupListener {
	final Radio72875 radio;
	final AudioItem item;

	Radio72875Closure15(final Radio72875 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public void onTrackInfoFound(final TrackInfo trackInfo) {
		Radio72875.access$3100(radio, item, trackInfo);
	}

	@Override
	public void onError(final String errorMsg, final int result) {		
		// Keep the message for these error codes
		if (result == -3 ||
			result == -1) {
			radio.lastBadHtml = errorMsg;
		}
	}
}

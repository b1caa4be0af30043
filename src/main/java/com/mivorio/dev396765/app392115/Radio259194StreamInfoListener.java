/*
 * Hands the TrackInfo from a completed lookup for the held item to Radio259194.showTrackInfoOf. On
 * failure, it stores the page text in radio.lastBadHtml.
 */
package com.mivorio.dev396765.app392115;

final class Radio259194StreamInfoListener implements
		StreamInfoTask.LookupListener {
	final Radio259194 radio;
	final AudioItem item;

	Radio259194StreamInfoListener(Radio259194 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo lookupInfo) {
		Radio259194.showTrackInfoOf(this.radio, this.item, lookupInfo);
	}

	@Override
	public final void onLookupError(final String html,
			final int lookupResResponse) {
		// Keep the html of lookups that failed with these responses
		if (lookupResResponse == -3 || lookupResResponse == -1) {
			// Any other response code keeps the html stored earlier.
			radio.lastBadHtml = html;
		}
	}
}

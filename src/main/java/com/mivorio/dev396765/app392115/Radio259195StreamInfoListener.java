package com.mivorio.dev396765.app392115;

/**
 * Receives the result of a stream info lookup for the Track Info dialog.
 */
final class Radio259195StreamInfoListener
        implements com.mivorio.dev396765.app392115.StreamInfoTask.LookupListener
{
	final Radio259195 radio;
	final com.mivorio.dev396765.app392115.AudioItem item;

	Radio259195StreamInfoListener(Radio259195 radio
			, com.mivorio.dev396765.app392115.AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
        // Hands the result, with the item this listener was made for, to the owning screen.
        Radio259195.showTrackInfoOf(radio, item, trackInfo);
	}

	/**
	 * Any other request state is dropped without a trace.
	 */
	@Override
	public final void onLookupError(String html, int requestState)
	{
		// Remember the returned text for these request states.
		if(requestState == -3
			|| requestState == -1) {
            radio.lastBadHtml = html;
        }
	}
}

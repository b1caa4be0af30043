/*
 * Handles a stream lookup for one audio item by passing a result to Radio72882.showTrackInfoOf, or
 * keeping the returned HTML on error.
 */
package com.mivorio.dev396765.app392115;

final class TrackLoadCallback
	implements StreamInfoTask.LookupListener
{
	final Radio72882 radio;
	final AudioItem item;
	
	TrackLoadCallback(	Radio72882 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		Radio72882.showTrackInfoOf(radio, item, info);
	}
	
	@Override
	public final void onLookupError(String html, int errorCode)
	{
		// Only codes -1 and -3 store the HTML; other codes leave lastBadHtml unchanged.
		if (errorCode == -3 || errorCode == -1)
		{
			radio.lastBadHtml = html;
		}
	}
}

/*
 * Routes StreamInfoTask results back to Radio72892: a TrackInfo goes to showTrackInfoOf with the
 * stored item.
 */
package com.mivorio.dev396765.app392115;

final class Radio72892StreamInfoListener implements StreamInfoTask.LookupListener
{

	Radio72892StreamInfoListener(Radio72892 activity, AudioItem audioItem)
		{
			radio = activity;
			item = audioItem;
	    }

	@Override
	public final void onTrackInfo(TrackInfo info)
		{
            Radio72892.showTrackInfoOf(radio, item, info);
	    }

	@Override
	public final void onLookupError(String response, int errorCode)
	{
		if (errorCode == -3 || errorCode == -1)
		{
		   // This activity keeps the text in lastBadTrackHtml, only for codes -3 and -1.
		   radio.lastBadTrackHtml = response;
		}
	}

	final Radio72892 radio;
	final AudioItem item;
}

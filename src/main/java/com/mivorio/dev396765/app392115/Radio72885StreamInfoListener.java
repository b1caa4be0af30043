/*
 * Passes StreamInfoTask results back to Radio72885, sending a found TrackInfo with the stored item
 * to showTrackInfoOf.
 */
package com.mivorio.dev396765.app392115;

final class Radio72885StreamInfoListener implements com.mivorio.dev396765.app392115.StreamInfoTask.LookupListener
{
    final Radio72885 owner;
    final AudioItem item;
    
    Radio72885StreamInfoListener(Radio72885 arg, AudioItem item) {
    	
    	owner = arg;
    	this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo)
    {
    	Radio72885.showTrackInfoOf(owner, item, trackInfo);
    }

    @Override
	public void onLookupError(String badHtml, int resultOnError) {
		// Keep the HTML returned by a failed lookup.
		if (resultOnError == -3 
				|| resultOnError == -1) {
			// Any code other than -3 or -1 leaves lastBadHtml as it was.
			owner.lastBadHtml  = badHtml;
		}
    }
}

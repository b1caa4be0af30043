/*
 * Listener connecting a StreamInfoTask lookup to Radio72891: a TrackInfo is sent with the stored
 * item to showTrackInfoOf, and an error may save its first argument.
 */
package com.mivorio.dev396765.app392115;

final class Radio72891StreamInfoListener implements StreamInfoTask.LookupListener
{
    final Radio72891 radio;
    final AudioItem item;


    Radio72891StreamInfoListener(
            final Radio72891 radio,
            final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        Radio72891.showTrackInfoOf(radio, item, trackInfo);
    }


    @Override
    public final void onLookupError(
            final String failedSoFarURL,
            final int resultCode)
    {
        // Only these result codes record the value on the activity.
        if ((resultCode == -3)
            || (resultCode == -1))
        {
            // The value lands in lastBadHtml as given; other codes keep the earlier value.
            radio.lastBadHtml = failedSoFarURL;
        }
    }
}

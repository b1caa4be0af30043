/*
 * Receives StreamInfoTask results for Radio72880: a TrackInfo is passed on with the stored track
 * to showTrackInfoOf.
 */
package com.mivorio.dev396765.app392115;

final class Radio72880StreamInfoListener
  implements StreamInfoTask.LookupListener
{
  final Radio72880 radio;
  final AudioItem track;

  Radio72880StreamInfoListener(Radio72880 paramRadio, AudioItem paramAudioItem)
  {
    this.radio = paramRadio;
    this.track = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    Radio72880.showTrackInfoOf(this.radio, this.track, paramTrackInfo);
  }

  @Override
  public final void onLookupError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the text in lastBadHtml; others are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadHtml = paramString;
  }
}

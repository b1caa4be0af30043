/*
 * Forwards a successful stream lookup for its item to showTrackInfoOf, and keeps the returned text
 * only when the error code is -3 or -1.
 */
package com.mivorio.dev396765.app392115;

final class Radio86598StreamInfoListener
  implements StreamInfoTask.LookupListener
{
  final Radio86598 radio;
  final AudioItem item;

  Radio86598StreamInfoListener(Radio86598 paramRadio86598, AudioItem paramAudioItem)
  {
    this.radio = paramRadio86598;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    Radio86598.showTrackInfoOf(this.radio, this.item, paramTrackInfo);
  }

  @Override
  public final void onLookupError(String paramString, int paramInt)
  {
    // For any other code the method returns without touching lastBadHtml, so an earlier value
    // stays.
    if ((paramInt != -3) && (paramInt != -1))
      return;
    this.radio.lastBadHtml = paramString;
  }
}

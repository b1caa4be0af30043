/*
 * Forwards a successful stream lookup for its item to showTrackInfoOf, and on error keeps the page
 * text for codes -3 and -1.
 */
package com.mivorio.dev396765.app392115;

final class Radio76542StreamInfoListener
  implements StreamInfoTask.LookupListener
{
  final Radio76542 radio;
  final AudioItem item;

  Radio76542StreamInfoListener(Radio76542 paramRadio, AudioItem paramAudioItem)
  {
    this.radio = paramRadio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramAudioTrack)
  {
    Radio76542.showTrackInfoOf(this.radio, this.item, paramAudioTrack);
  }

  @Override
  public final void onLookupError(String paramString, int paramInt)
  {
    // Other codes are ignored; this method neither closes a dialog nor shows anything.
    if ((paramInt == -3) || (paramInt == -1))
      this.radio.lastBadHtml = paramString;
  }
}

/*
 * Routes a StreamInfoTask lookup back to Radio72876: a found TrackInfo is handed to
 * showTrackInfoOf with the stored item, and an error can only record its text.
 */
package com.mivorio.dev396765.app392115;

final class Radio72876StreamInfoListener implements StreamInfoTask.LookupListener {
  final Radio72876 radio;
  final AudioItem item;

  Radio72876StreamInfoListener(Radio72876 radio, AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo audiotrack) {
    Radio72876.showTrackInfoOf(radio, item, audiotrack);
  }

  @Override
  public final void onLookupError(String s, int i) {
    // Only codes -3 and -1 keep the failed response
    if (i == -3 || i == -1) {
      radio.lastBadHtml = s;
    }
  }
}

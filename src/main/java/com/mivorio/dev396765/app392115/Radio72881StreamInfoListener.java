/*
 * Passes StreamInfoTask results back to Radio72881: a TrackInfo goes to showTrackInfoOf with the
 * stored item.
 */
package com.mivorio.dev396765.app392115;

final class Radio72881StreamInfoListener implements StreamInfoTask.LookupListener {
  final Radio72881 radio;
  final AudioItem item;

  Radio72881StreamInfoListener(Radio72881 r, AudioItem item) {
    radio = r;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    Radio72881.showTrackInfoOf(radio, item, trackInfo);
  }

  @Override
  public final void onLookupError(String body, int code) {
    // Codes -3 and -1 keep the body in lastBadHtml.
    if (code == -3 || code == -1) {
      radio.lastBadHtml = body;
    }
  }
}

/*
 * Hands a completed stream lookup for one item to showTrackInfoOf, and keeps the returned text in
 * lastBadHtml when the error code is -3 or -1.
 */
package com.mivorio.dev396765.app392115;

final class Radio76545StreamInfoListener implements StreamInfoTask.LookupListener {
   final Radio76545 radio;
   final AudioItem item;

   Radio76545StreamInfoListener(Radio76545 _radio, AudioItem _playlistItem) {
      this.radio = _radio;
      this.item = _playlistItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo result) {
      Radio76545.showTrackInfoOf(radio, item, result);
   }

   @Override
   public final void onLookupError(String requestHtml, int errorCode) {
      if (errorCode == -3 || errorCode == -1) {
         // Any other code leaves the earlier value in place.
         radio.lastBadHtml = requestHtml;
      }
   }
}

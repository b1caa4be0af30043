/*
 * Carries the lookup outcome from StreamInfoTask back to Radio72877, passing a found TrackInfo
 * with the stored item to showTrackInfoOf.
 */
package com.mivorio.dev396765.app392115;

final class Radio72877StreamInfoListener implements StreamInfoTask.LookupListener {
   final Radio72877 radio;
   final AudioItem item;

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      Radio72877.showTrackInfoOf(this.radio, this.item, trackInfo);
   }

   @Override
   public final void onLookupError(String errorMessage, int errorState) {
      // Codes -3 and -1 keep the error text in lastBadHtml; other codes are dropped.
      if (errorState == -3 || errorState == -1) {
         this.radio.lastBadHtml = errorMessage;
      }
   }

   Radio72877StreamInfoListener(Radio72877 radio, AudioItem audioItem) {
      this.radio = radio;
      this.item = audioItem;
   }
}

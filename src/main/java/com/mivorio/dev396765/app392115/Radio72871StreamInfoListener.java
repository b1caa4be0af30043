/*
 * Delivers a lookup's TrackInfo for the held item to Radio72871.showTrackInfoOf. On error, it
 * records the text in lastBadHtml, but only for codes -3 and -1.
 */
package com.mivorio.dev396765.app392115;

final class Radio72871StreamInfoListener implements StreamInfoTask.LookupListener {
   final Radio72871 radio;
   final AudioItem item;
   Radio72871StreamInfoListener(Radio72871 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public final void onTrackInfo(TrackInfo track) {
      Radio72871.showTrackInfoOf(this.radio, this.item, track);
   }
   
   @Override
   public final void onLookupError(String text, int code) {
      if (-3 == code || -1 == code) {
         this.radio.lastBadHtml = text;
      }
   }
}

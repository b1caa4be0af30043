/*
 * Error path for Radio72877 without metadata: the info dialog still opens, filled from the item's
 * title and description with the remaining fields empty, and an error-labelled event is logged.
 */
package com.mivorio.dev396765.app392115;

final class Radio72877TrackInfoErrorTask implements Runnable {
   final Radio72877 radio;
   final AudioItem item;

   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio72877.clearPendingTrackInfoItem(this.radio);
      // Both the pending item and the task reference are cleared before any field is written.
      Radio72877.clearTrackInfoTask(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoYear = "";
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio72877.resetTrackInfoScroll(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }

   Radio72877TrackInfoErrorTask(Radio72877 radio, AudioItem audioItem) {
      this.radio = radio;
      this.item = audioItem;
   }
}

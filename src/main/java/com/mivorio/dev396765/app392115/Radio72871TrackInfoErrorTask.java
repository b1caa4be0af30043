/*
 * Runnable for the error path of one item. It removes dialog 3, clears the pending item and the
 * track-info task, keeps only the item's title and description, blanks the other fields, shows
 * dialog 2 and logs an error-labelled event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72871TrackInfoErrorTask implements Runnable {
   final Radio72871 radio;
   final AudioItem item;
   Radio72871TrackInfoErrorTask(Radio72871 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public final void run() {
      this.radio.removeDialog(3);
      Radio72871.clearPendingTrackInfoItem(this.radio);
      Radio72871.clearTrackInfoTask(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
      // Every track-info field is overwritten, so nothing from an earlier item reaches dialog 2.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio72871.resetTrackInfoScroll(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}

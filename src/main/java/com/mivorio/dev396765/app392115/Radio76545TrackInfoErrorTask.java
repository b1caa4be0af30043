/*
 * Runs when an item's track info cannot be read: it closes dialog 3, clears the pending item and
 * task, and opens dialog 2 with just the title and description.
 */
package com.mivorio.dev396765.app392115;

final class Radio76545TrackInfoErrorTask implements Runnable {
   final Radio76545 radio;
   final AudioItem item;

   Radio76545TrackInfoErrorTask(Radio76545 _radio, AudioItem _playlistItem) {
      this.radio = _radio;
      this.item = _playlistItem;
   }

   @Override
   public final void run() {
      radio.removeDialog(3);

      Radio76545.clearPendingTrackInfoItem(radio);
      Radio76545.clearTrackInfoTask(radio);
      radio.trackInfoTitle = item.title;
      // The other fields are blanked so the previous item's values do not show.
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio76545.resetTrackInfoScroll(radio);

      radio.showingTrackInfo = true;
      radio.showDialog(2);

      Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
   }
}

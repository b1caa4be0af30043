/*
 * Handles the metadata callback for one AudioItem on Radio72877 by closing dialog 3, filling the
 * track info fields, clearing the task reference and opening dialog 2, then logging a
 * MediaMetadata event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72877MetadataListener implements MetadataCallback {
   final Radio72877 radio;
   final AudioItem item;

   @Override
   public final void onMetadata(TrackMetadata trackMetadata) {
      radio.removeDialog(3);
      Radio72877.clearPendingTrackInfoItem(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      // With null metadata, artist, album and year become empty strings so they hold no values
      // from a previous track.
      if (trackMetadata != null) {
         this.radio.trackInfoAlbum = trackMetadata.album;
         this.radio.trackInfoArtist = trackMetadata.artist;
         this.radio.trackInfoYear = trackMetadata.year;
      } else {
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoYear = "";
      }
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio72877.resetTrackInfoScroll(this.radio);
      this.radio.showingTrackInfo = true;
      Radio72877.clearTrackInfoTask(this.radio);
      this.radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }

   Radio72877MetadataListener(Radio72877 radio, AudioItem audioItem) {
      this.radio = radio;
      this.item = audioItem;
   }
}

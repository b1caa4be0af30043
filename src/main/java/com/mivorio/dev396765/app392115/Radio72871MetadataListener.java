/*
 * Receives metadata for one AudioItem, removes dialog 3 and clears the pending item. It writes
 * title, artist, album, year, trackInfoShoutcast and description into the radio, then shows dialog
 * 2 and logs an analytics event. Title and description always come from the item.
 */
package com.mivorio.dev396765.app392115;

final class Radio72871MetadataListener implements MetadataCallback {
   final Radio72871 radio;
   final AudioItem item;
   Radio72871MetadataListener(Radio72871 radio, AudioItem item) {
      this.radio = radio;
      this.item = item;
   }
   
   @Override
   public final void onMetadata(TrackMetadata metadata) {
      this.radio.removeDialog(3);
      Radio72871.clearPendingTrackInfoItem(this.radio);
      this.radio.trackInfoTitle = this.item.title;
      // Null metadata blanks the three fields instead of dereferencing them.
      if (metadata != null) {
         this.radio.trackInfoArtist = metadata.artist;
         this.radio.trackInfoAlbum = metadata.album;
         this.radio.trackInfoYear = metadata.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.item.description;
      Radio72871.resetTrackInfoScroll(this.radio);
      this.radio.showingTrackInfo = true;
      // The track-info task is cleared here, after the fields are filled; the error task clears it
      // before filling them.
      Radio72871.clearTrackInfoTask(this.radio);
      this.radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}

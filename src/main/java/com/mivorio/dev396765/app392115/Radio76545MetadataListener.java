/*
 * Copies one playlist item's title and description and its read metadata into the screen's
 * track-info fields, then opens dialog 2 and logs the "MediaMetadata" event.
 */
package com.mivorio.dev396765.app392115;

final class Radio76545MetadataListener implements MetadataCallback {
   final Radio76545 radio;
   final AudioItem item;

   Radio76545MetadataListener(Radio76545 _radio, AudioItem _playlistItem) {
      this.radio = _radio;
      this.item = _playlistItem;
   }

   @Override
   public final void onMetadata(TrackMetadata metadata) {
      radio.removeDialog(3);

      Radio76545.clearPendingTrackInfoItem(radio);
      radio.trackInfoTitle = item.title;
      if (metadata != null) {
         radio.trackInfoArtist = metadata.artist;
         radio.trackInfoAlbum = metadata.album;
         radio.trackInfoYear = metadata.year;
      }
      else {
         // A null result blanks artist, album and year so values from an earlier item are not
         // shown beside this title.
         radio.trackInfoArtist = "";
         radio.trackInfoAlbum = "";
         radio.trackInfoYear = "";
      }
      radio.trackInfoShoutcast = "";
      radio.trackInfoDescription = item.description;
      Radio76545.resetTrackInfoScroll(radio);

      radio.showingTrackInfo = true;
      Radio76545.clearTrackInfoTask(radio);
      // All the fields were set above, so they already hold this item's values when dialog 2 is
      // requested.
      radio.showDialog(2);
      Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
   }
}

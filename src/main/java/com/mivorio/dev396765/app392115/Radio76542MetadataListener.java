/*
 * Receives the metadata for the audio item given at construction, copies the item's title and
 * description and the metadata's artist, album and year into the screen, then shows dialog 2 and
 * logs the "MediaMetadata" event.
 */
package com.mivorio.dev396765.app392115;

final class Radio76542MetadataListener
  implements MetadataCallback
{
  final Radio76542 radio;
  final AudioItem item;

  Radio76542MetadataListener(Radio76542 paramRadio, AudioItem paramAudioItem)
  {
    this.radio = paramRadio;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadata(TrackMetadata paramTrackMetadata)
  {
    this.radio.removeDialog(3);
    Radio76542.clearPendingTrackInfoItem(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    if (paramTrackMetadata != null)
    {
      this.radio.trackInfoArtist = paramTrackMetadata.artist;
      this.radio.trackInfoAlbum = paramTrackMetadata.album;
      this.radio.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      // A null result still opens the dialog; the fields are set to empty strings so nothing from
      // an earlier track is left in them.
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio76542.resetTrackInfoScroll(this.radio);
    this.radio.showingTrackInfo = true;
    Radio76542.clearTrackInfoTask(this.radio);
    // By this call all the track-info fields have been set for this item, so they are in place
    // when dialog 2 is requested.
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
  }
}

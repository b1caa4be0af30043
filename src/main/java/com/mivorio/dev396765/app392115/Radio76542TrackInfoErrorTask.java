/*
 * Fallback for a failed track-info read: it dismisses dialog 3, clears the pending item and the
 * task, fills in only the item's title and description, and opens dialog 2.
 */
package com.mivorio.dev396765.app392115;

final class Radio76542TrackInfoErrorTask
  implements Runnable
{
  final Radio76542 radio;
  final AudioItem item;

  Radio76542TrackInfoErrorTask(Radio76542 paramRadio, AudioItem paramAudioItem)
  {
    this.radio = paramRadio;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio76542.clearPendingTrackInfoItem(this.radio);
    Radio76542.clearTrackInfoTask(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // Artist, album, year and stream fields are emptied so a previous track's values are not
    // shown.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio76542.resetTrackInfoScroll(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

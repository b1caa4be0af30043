/*
 * Runs when an item's track info cannot be read: it closes dialog 3, clears the pending item and
 * the task, and opens dialog 2 with only the item's title and description filled in.
 */
package com.mivorio.dev396765.app392115;

final class Radio86598TrackInfoErrorTask
  implements Runnable
{
  final Radio86598 radio;
  final AudioItem item;

  Radio86598TrackInfoErrorTask(Radio86598 paramRadio86598, AudioItem paramAudioItem)
  {
    this.radio = paramRadio86598;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio86598.clearPendingTrackInfoItem(this.radio);
    Radio86598.clearTrackInfoTask(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // Set to empty strings so that a previous track's values are not shown.
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio86598.resetTrackInfoScroll(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

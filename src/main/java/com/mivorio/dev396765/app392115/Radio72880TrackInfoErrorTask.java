/*
 * Shows Radio72880's track info without metadata, built from the track's title and description
 * with the remaining fields empty, and logs an error-labelled event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72880TrackInfoErrorTask implements Runnable
{
  final Radio72880 radio;
  final AudioItem track;

  Radio72880TrackInfoErrorTask(Radio72880 paramRadio, AudioItem paramAudioItem)
  {
    this.radio = paramRadio;
    this.track = paramAudioItem;
  }

  @Override
  public final void run()
  {
    radio.removeDialog(3);
    Radio72880.clearPendingTrackInfoItem(radio);
    // Both clears run first, before the fields are written and dialog 2 opens.
    Radio72880.clearTrackInfoTask(radio);
    radio.trackInfoTitle = track.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = track.description;
    Radio72880.resetTrackInfoScroll(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
    Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
  }
}

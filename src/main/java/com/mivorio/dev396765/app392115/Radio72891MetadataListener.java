/*
 * Applies one metadata result to Radio72891, which marks visibility in trackInfoShowing: fields
 * are filled from the item and metadata, the task reference is cleared, dialog 2 opens and a
 * MediaMetadata event is logged.
 */
package com.mivorio.dev396765.app392115;

final class Radio72891MetadataListener implements MetadataCallback
{
    final Radio72891 radio;
    final AudioItem item;


    Radio72891MetadataListener(
            final Radio72891 radio,
            final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }


    @Override
    public final void onMetadata(final TrackMetadata metadata)
    {
        radio.removeDialog(3);
        Radio72891.clearPendingTrackInfoItem(radio);
        radio.trackInfoTitle = item.title;
        // The local alias only renames the parameter; the branch below reads it.
        TrackMetadata currentTrack = metadata;

        // When null, artist, album and year become empty strings.
        if (currentTrack != null)
        {
            radio.trackInfoArtist = currentTrack.artist;
            radio.trackInfoAlbum = currentTrack.album;
            radio.trackInfoYear = currentTrack.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }

        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio72891.resetTrackInfoScroll(radio);
        radio.trackInfoShowing = true;
        Radio72891.clearTrackInfoTask(radio);
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "MediaMetadata");
    }
}

/*
 * Shows Radio72891's track info without metadata, from the item's title and description with empty
 * strings elsewhere, and logs an error-labelled event.
 */
package com.mivorio.dev396765.app392115;

final class Radio72891TrackInfoErrorTask implements Runnable
{
    final Radio72891 radio;
    final AudioItem item;


    Radio72891TrackInfoErrorTask(final Radio72891 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }


    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio72891.clearPendingTrackInfoItem(radio);
        // Both clears run before any field is written.
        Radio72891.clearTrackInfoTask(radio);

        radio.trackInfoTitle = item.title;
        // Empty strings ensure no earlier track's artist, album, year or shoutcast remain.
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio72891.resetTrackInfoScroll(radio);

        radio.trackInfoShowing = true;
        radio.showDialog(2);
        Analytics.trackEvent("Radio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}

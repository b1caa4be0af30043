/*
 * Holds four tag strings, which are empty by default and filled from a MediaMetadataRetriever when
 * one is given.
 */
package com.mivorio.dev396765.app392115;

import android.media.MediaMetadataRetriever;

/**
 * A track's tags, read from the file's media metadata.
 */
final class TrackMetadata {
    public String artist = "";
    public String album = "";
    public String year = "";
    public String genre = "";

    TrackMetadata() {}

    /**
     * extractMetadata returns null for a missing tag, so after this constructor a field can be
     * null, unlike the empty defaults.
     */
    TrackMetadata(final MediaMetadataRetriever retriever) {
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
    }
}

/*
 * Reads the artist, album, year and genre of the file at a given address with a
 * MediaMetadataRetriever and hands them to a callback unless the task was cancelled; onCancelled
 * drops the callback so that a late result goes nowhere.
 */
package com.mivorio.dev396765.app392115;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the media metadata of a remote audio file.
 */
final class RemoteInfoTask extends TrackInfoTask<String, TrackMetadata> {
    private MetadataCallback callback;

    RemoteInfoTask(final MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(final String... params) {
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first parameter is read, and the empty map adds no request headers.
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A failed read still gives a result: the no-argument TrackMetadata, whose four fields
            // stay empty strings.
            return new TrackMetadata();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final TrackMetadata result) {
        if (!isCancelled() && callback != null) {
            callback.onMetadata(result);
        }
    }

    @Override
    protected void onCancelled() {
        callback = null;
    }
}

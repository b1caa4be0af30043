/*
 * Reads media metadata from an asset file in the background and passes it to a callback. The
 * retriever is opened on the descriptor's byte range and turned into a TrackMetadata. Any runtime
 * failure gives an empty TrackMetadata instead. Once the task is cancelled, the callback is
 * dropped, so no result is delivered.
 */
package com.mivorio.dev396765.app392115;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the media metadata of an asset file.
 */
final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private MetadataCallback callback;

    AssetInfoTask(final MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(final AssetFileDescriptor... params) {
        final AssetFileDescriptor afd = params[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An AssetFileDescriptor covers only a range of a larger file, so the offset and
            // length must go with the descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // An empty TrackMetadata still reaches the callback, so a caller always gets an
            // answer, even for an unreadable asset.
            return new TrackMetadata();
        } finally {
            // The retriever and the descriptor are released on both the success path and the
            // failure path, so neither is left open.
            try {
                retriever.release();
                afd.close();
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
        // Clearing the callback means a result that arrives after cancelling has nothing to call,
        // on top of the isCancelled check.
        callback = null;
    }
}

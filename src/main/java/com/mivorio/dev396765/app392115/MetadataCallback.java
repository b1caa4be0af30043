package com.mivorio.dev396765.app392115;

/**
 * Receives a track's metadata on the UI thread.
 */
interface MetadataCallback {
    /**
     * Having a single abstract method, it can be implemented with a lambda.
     */
    void onMetadata(TrackMetadata metadata);
}

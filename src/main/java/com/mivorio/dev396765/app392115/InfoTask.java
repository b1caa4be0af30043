package com.mivorio.dev396765.app392115;

/**
 * Something that reports the cache state of audio files.
 */
public interface InfoTask {

    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheState status);
    }
}

package com.mivorio.dev396765.app392115;

/**
 * One entry of the audio cache: where the file of a URI is kept and how far it got.
 */
public class CacheItem {

    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, STOPPED, PLAYING, STREAMING, PAUSED }

    public CacheState state = CacheState.NONE;
    // path of the cached file
    public String fileName = "";
    // true while the file is kept in the cache
    public boolean cached;
    int size;

    public static CacheItem empty() {
        return new CacheItem();
    }
}

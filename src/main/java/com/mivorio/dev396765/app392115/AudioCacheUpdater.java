/*
 * Records a finished download in a cache index and saves the index. It prefers the in-memory cache
 * that AudioCacheService has registered, and otherwise works on a copy read from disk. A broadcast
 * ending in SAVED or ERROR is then sent, carrying every extra of the request.
 */
package com.mivorio.dev396765.app392115;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a cache that is not the current one and saves that cache. Runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.getNotification(this));
    }

    // action SET_DOWNLOADED: the item KEY of the cache AUDIO_CACHE_FILENAME is downloaded at PATH
    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.KEY");
        final File file = getFileStreamPath(filename);
        String result = "SAVED";
        try {
            // Using the registered cache keeps the in-memory copy in step with the file. Otherwise
            // the file is read, or an empty map is started if there is no file yet.
            AudioCacheMap cache = AudioCacheService.findCache(filename);
            if (cache == null) {
                cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    cache.readFrom(file);
                }
            }
            // The path and flag are set before the status, so a status listener on the registered
            // cache sees a complete record.
            cache.setFilePath(key, intent.getStringExtra("com.mivorio.dev396765.app392115.extra.PATH"));
            cache.setItemFlag(key, true);
            cache.setItemStatus(key, CacheItem.CacheState.DOWNLOADED);
            // Rewrites the whole index, including records this request did not touch.
            cache.writeTo(file);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent broadcast = new Intent("com.mivorio.dev396765.app392115.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras, including KEY, PATH and the cache file name, go back to the receiver
        // unchanged.
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

/*
 * Loads a saved cache index on a worker thread and makes it available to AudioCacheService. It
 * then reports the outcome as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or
 * ERROR. The file name and the MERGE_AND_DELETE flag are echoed back, so the receiver can tell
 * which load finished and what to do next.
 */
package com.mivorio.dev396765.app392115;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache index from the app's files folder and registers it with AudioCacheService.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A bare name inside the app's files folder. The same name is used as the registration
        // key.
        final String filename = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FILENAME");
        final File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            // No delete listener is set, so records evicted while reading are not reported. Each
            // evicted record's file is still deleted.
            final AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try {
                cache.readFrom(file);
                // The cache is registered only after the whole file was read. A failed read leaves
                // no partial cache registered.
                AudioCacheService.registerCache(filename, cache);
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        final Intent broadcast = new Intent("com.mivorio.dev396765.app392115.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev396765.app392115.extra.FILENAME", filename);
        // This service does not act on the flag. It only passes it on, defaulting to false.
        broadcast.putExtra("com.mivorio.dev396765.app392115.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev396765.app392115.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

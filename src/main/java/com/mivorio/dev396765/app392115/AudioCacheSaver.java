/*
 * Writes a cache that AudioCacheService has registered to the index file of the same name in the
 * files folder. It then broadcasts an action ending in SAVED or ERROR, carrying the file name. The
 * service puts itself in the foreground when it is created, before any intent is handled.
 * getNotification is shared with AudioCacheUpdater.
 */
package com.mivorio.dev396765.app392115;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a registered cache to its index file in the app's files folder. Runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // the notification a cache service started with startForegroundService shows while it works
    static Notification getNotification(Context context) {
        // Built with the "audio_cache" channel id and ongoing, so the user cannot swipe it away
        // while the service runs.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Uses the same notification id as AudioCacheUpdater, so both services show a single
        // notification.
        startForeground(R.id.audio_download_notification, getNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FILENAME");
        // If no cache is registered under this name, the result is ERROR and nothing is written.
        final AudioCacheMap cache = AudioCacheService.findCache(filename);
        String result = "ERROR";
        if (cache != null) {
            try {
                // Writes to the same path AudioCacheLoader reads from, so a save can be loaded
                // back by name.
                cache.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.mivorio.dev396765.app392115.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev396765.app392115.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

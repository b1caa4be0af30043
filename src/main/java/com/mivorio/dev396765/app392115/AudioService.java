package com.mivorio.dev396765.app392115;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist.
 */
public class AudioService extends Service {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    // the running service, if any
    private static volatile AudioService runningService;

    private volatile Playlist playlist;

    // Called from a playlist manager's worker thread after a playlist file was read.
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    // Called from a playlist manager's worker thread with the playlist an expansion started from.
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    // The running service takes the playlist if it has none yet; the screens hand it the ones they show.
    private static void handOver(Playlist playlist) {
        AudioService service = runningService;
        if (service != null && service.getPlaylist() == null) {
            service.setPlaylist(playlist);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        runningService = this;
    }

    @Override
    public void onDestroy() {
        if (runningService == this) {
            runningService = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

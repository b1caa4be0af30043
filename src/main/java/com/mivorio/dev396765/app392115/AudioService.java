/*
 * Plays playlist tracks in a service driven by PLAY, PAUSE, STOP, NEXT and PREVIOUS intents.
 * play(int) builds a MediaPlayer for the chosen track and prepares it asynchronously; onPrepared
 * starts it, and onCompletion moves on or repeats. A PLAY naming another playlist fires the
 * intent's load PendingIntent and waits. The loaded playlist comes back through the static
 * onPlaylistLoaded and is posted to the main thread. Every state change goes through setState,
 * which drives the position ticker, the foreground notification and a STATE_CHANGED broadcast.
 */
package com.mivorio.dev396765.app392115;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer, in the foreground while a track is loaded, and tells the
 * screens about every change through local broadcasts.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefix of every action, extra and broadcast name. Screens must build the same strings to
     * talk to the service.
     */
    private static final String P = "com.mivorio.dev396765.app392115.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;
    /**
     * While playing, a POSITION_CHANGED broadcast goes out about every second.
     */
    private static final long POSITION_INTERVAL_MS = 1000;

    // the running service, if any
    private static volatile AudioService runningService;

    // the player type the screens last gave (3 = stream player); sent with each state change
    public int playerType;

    /**
     * Declared volatile so a read from another thread sees the last assigned playlist.
     */
    private volatile Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Changed only through setState, which also keeps the notification and the screens in step.
     */
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;
    /**
     * When set, a playlist handed to a stopped service starts playing at its current index.
     */
    private boolean autoPlay;
    // a PLAY for a playlist the service does not have yet waits here until the playlist manager loads it
    private String pendingPlaylistId;
    /**
     * May be -1 when the PLAY named no track. play(int) then falls back to the first track.
     */
    private int pendingIndex;
    /**
     * Bound to the main looper, so posted hand-overs and position ticks run on the same thread as
     * onStartCommand.
     */
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Reposts itself each run. setState and releasePlayer remove every pending copy before
     * anything else, so at most one chain of ticks exists.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            Intent intent = new Intent(P + "broadcast.POSITION_CHANGED");
            intent.putExtra(P + "extra.SEEK_POSITION", getPosition());
            broadcast(intent);
            handler.postDelayed(this, POSITION_INTERVAL_MS);
        }
    };

    // the playlist manager could not load the playlist a pending PLAY waits for
    private final BroadcastReceiver loadFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Acts only while a PLAY is waiting. After the playlist arrived or playback was
            // stopped, pendingPlaylistId is null and a late failure broadcast is ignored.
            if (pendingPlaylistId != null) {
                error(getString(R.string.error_no_playlist));
            }
        }
    };

    // Called from a playlist manager's worker thread after a playlist file was read.
    public static void onPlaylistLoaded(Playlist playlist) {
        // Both callbacks take the same path: the playlist is posted to the running service.
        handOver(playlist);
    }

    // Called from a playlist manager's worker thread with the playlist an expansion started from.
    public static void onPlaylistExpanded(Playlist playlist) {
        // Same hand-over as onPlaylistLoaded.
        handOver(playlist);
    }

    // The running service takes the playlist on its own thread.
    private static void handOver(final Playlist playlist) {
        // The volatile field is read once, so onDestroy clearing it cannot make the value null
        // between the check and the use.
        final AudioService service = runningService;
        if (service != null && playlist != null) {
            // Posting moves the work off the caller's worker thread onto the main looper, where
            // all other playback changes happen.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
        }
    }

    // Plays the playlist a PLAY waits for once it has tracks; else takes the playlist if it has none yet.
    private void takePlaylist(Playlist loaded) {
        // The playlist must match the waiting id and have at least one track. An empty one leaves
        // the PLAY waiting until a failure broadcast or a stop.
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id) && loaded.size() > 0) {
            pendingPlaylistId = null;
            // The wait is over, so the failure receiver is no longer needed.
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            playlist = loaded;
            play(pendingIndex);
        } else if (playlist == null) {
            // A loaded playlist is only adopted when the service has none, so it never replaces
            // the playlist in use.
            setPlaylist(loaded);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // Takes the playlist without touching the track that plays; with auto-play on, a stopped service starts it.
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (autoPlay && isStopped() && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // the track comes over the network rather than from the app's assets
    public boolean isStreaming() {
        return streaming;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    // ms into the track; -1 when no track is playing or paused
    public int getPosition() {
        // MediaPlayer reports a position only once prepared. While Preparing this returns -1.
        return player != null && (isPlaying() || isPaused()) ? player.getCurrentPosition() : -1;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    public String getNextAction() {
        return P + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return P + "audio.action.PREVIOUS";
    }

    // Stops and releases the current track.
    public void stopPlayback() {
        // releasePlayer runs first, so the position ticker stops before the state becomes Stopped.
        releasePlayer();
        // Clearing the pending id cancels any wait for a playlist.
        pendingPlaylistId = null;
        currentItem = null;
        streaming = false;
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Android 8.0 and later need a notification channel before startForeground can show the
        // notification. IMPORTANCE_LOW keeps it silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Published last, so handOver only sees a service whose handler and broadcast manager are
        // set.
        runningService = this;
    }

    @Override
    public void onDestroy() {
        // Cleared only if it still points here, so a newer instance is not unset.
        if (runningService == this) {
            runningService = null;
        }
        releasePlayer();
        broadcastManager.unregisterReceiver(loadFailedReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding can also set the player type. Without the extra, the previous value stays.
        playerType = intent.getIntExtra(P + "extra.PLAYER_TYPE", playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            playerType = intent.getIntExtra(P + "extra.PLAYER_TYPE", playerType);
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stopPlayback();
            } else if (getNextAction().equals(action)) {
                next();
            } else if (getPreviousAction().equals(action)) {
                // Unlike NEXT, a PREVIOUS that finds no earlier track leaves playback as it is
                // instead of stopping.
                if (playlist != null && playlist.previous()) {
                    play(playlist.getCurrentIndex());
                }
            }
        }
        // START_NOT_STICKY: after the process is killed the service is not restarted with a null
        // intent. The null check is still needed.
        return START_NOT_STICKY;
    }

    // PLAY: resumes the paused track, plays the given one, or first has another playlist loaded
    private void play(Intent intent) {
        String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
        // Without a TRACK_INDEX extra, the current index is used, or -1 if there is no playlist.
        int index = intent.getIntExtra(P + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
        // A missing id means the current playlist. A different id, or no playlist yet, starts a
        // load and wait.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(playlistId, index, intent);
        } else if (isPaused() && playlist != null && playlist.isValidIndex(index) && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            play(index);
        }
    }

    // Sends the playlist manager's load intent; the playlist comes back through onPlaylistLoaded.
    private void waitForPlaylist(String playlistId, int index, Intent intent) {
        // The old track is dropped, so nothing plays while the other playlist loads.
        releasePlayer();
        currentItem = null;
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        String title = intent.getStringExtra(P + "extra.TITLE");
        setNowPlayingText(title != null ? title : "");
        // Preparing puts the service in the foreground with the given title while it waits.
        setState(PlaybackState.Preparing);
        String managerPrefix = intent.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX");
        // Load failures are only heard when the intent names the manager's prefix. Otherwise the
        // wait ends only with a matching playlist or a stop.
        if (managerPrefix != null) {
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Unregistering first keeps repeated waits from registering the receiver twice.
            broadcastManager.unregisterReceiver(loadFailedReceiver);
            broadcastManager.registerReceiver(loadFailedReceiver, filter);
        }
        PendingIntent loadIntent = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
        try {
            if (loadIntent != null) {
                // Without a load intent nothing is asked for, and the wait depends on a playlist
                // arriving by other means.
                loadIntent.send();
            }
        } catch (PendingIntent.CanceledException e) {
            error(getString(R.string.error_no_playlist));
        }
    }

    // Loads the track at the index (the first when the index is not valid) and prepares it.
    private void play(int index) {
        releasePlayer();
        // No tracks stops playback and broadcasts an error.
        if (playlist == null || playlist.size() == 0) {
            error(getString(R.string.error_no_playlist));
            return;
        }
        // An invalid index falls back to the first track. For example, -1 from a PLAY without a
        // track index plays index 0.
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : 0);
        currentItem = playlist.getCurrentItem();
        // Only asset tracks count as local; every other type is played from its URI.
        streaming = !currentItem.isAsset();
        // Falls back to the URI when the title is null or empty.
        setNowPlayingText(currentItem.title != null && !currentItem.title.isEmpty() ? currentItem.title : currentItem.uri);
        // TRACK_CHANGED goes out before the new player is built, so screens can update while it
        // prepares.
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running during playback, which requires the WAKE_LOCK
        // permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                // Asset URIs are relative to the playlist's folder in the assets.
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + currentItem.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer allows the caller to close the descriptor as soon as setDataSource
                // returns.
                fd.close();
            } else {
                player.setDataSource(currentItem.uri);
            }
            // Prepares off the main thread. onPrepared then starts playback.
            player.prepareAsync();
            setState(PlaybackState.Preparing);
        } catch (IOException | RuntimeException e) {
            error(getString(R.string.unable_to_play, nowPlayingText));
        }
    }

    private void pause() {
        // Has no effect while Preparing or Stopped.
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    // the next track in play order; at the end it starts over unless repeat is off, then it stops
    private void next() {
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            play(playlist.getCurrentIndex());
        } else {
            stopPlayback();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Called once prepareAsync finishes, on the looper of the thread that created the player,
        // which is the main thread here.
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // ONE_TRACK replays the same index. Every other mode moves on the way a NEXT does.
        if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            play(playlist.getCurrentIndex());
        } else {
            next();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        error(getString(R.string.unable_to_play, nowPlayingText));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    // stops, then tells the screens why (after the state change, so the message stays shown)
    private void error(String message) {
        stopPlayback();
        Intent intent = new Intent(P + "broadcast.ERROR");
        intent.putExtra(P + "extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void releasePlayer() {
        // Ticks are stopped before the player goes away, so none runs against a released player.
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        // Broadcast on every call, even when the text is unchanged.
        nowPlayingText = text;
        Intent intent = new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(P + "extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void setState(PlaybackState state) {
        this.state = state;
        // The ticker runs only in Playing. Any other state leaves it stopped.
        handler.removeCallbacks(positionUpdater);
        if (state == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        // The notification is updated before the broadcast, so screens react to a state the
        // service already shows.
        updateForeground();
        Intent intent = new Intent(P + "broadcast.STATE_CHANGED");
        intent.putExtra(P + "extra.STATE", state.name());
        // Receivers get the last player type with each state, for example 3 for the stream player.
        intent.putExtra(P + "extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    // in the foreground with a notification while a track is loaded
    private void updateForeground() {
        if (isStopped()) {
            // Passing true also removes the notification.
            stopForeground(true);
            return;
        }
        // The icon shows pause while paused and play in Preparing and Playing.
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(nowPlayingText)
                .setContentText(getString(R.string.app_name))
                .setSmallIcon(isPaused() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
                .setCategory(Notification.CATEGORY_SERVICE)
                .setOngoing(true)
                .setShowWhen(false)
                .build();
        startForeground(NOTIFICATION_ID, notification);
    }

    private void broadcast(Intent intent) {
        // Local broadcasts match categories strictly, so every receiver's filter must list
        // CATEGORY_DEFAULT, as the filter in waitForPlaylist does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }
}

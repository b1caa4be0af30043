/*
 * Runs a radio playlist screen: it lists stations and tracks in a RecyclerView and controls
 * playback through a bound AudioService, with download bookkeeping through a bound
 * AudioCacheService. The playlist is either built at once from resource arrays or requested from
 * the Radio259195_PlaylistManager service, which answers with local broadcasts that swap in the
 * new playlist, hand it to AudioService through updateServicePlaylist and refresh the adapter.
 * Service broadcasts and a one-second polling runnable keep the title, time, seek bar and
 * play/pause buttons current, but only while the service holds this activity's playlist. onStart
 * binds the services and registers the receivers, and onStop undoes both, so every service-driven
 * update happens between those two calls. Context menus add track info dialogs, ringtone setting
 * behind two permission steps, sharing and cache actions.
 */
package com.mivorio.dev396765.app392115;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * PlaylistAdapter takes this activity as its item-click and context-menu listener, so row taps
 * arrive in onItemClick and long presses arrive in onCreateTrackContextMenu, both keyed by row
 * position.
 */
public class Radio259195 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    // Static fields and methods
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean sFirstRun = true;

    /**
     * Dialog ids passed to showDialog and removeDialog; onCreateDialog and onPrepareDialog switch
     * on the same two values, so each id must stay unique among the dialogs this activity manages.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    /**
     * Showing this dialog also starts the info fetch, because onPrepareDialog launches the task
     * for trackInfoItem when the progress dialog is prepared.
     */
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * -1 means not yet resolved; onCreate fills it once from AppUtils.getThemeId, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int accentColor = -1;
    private int displayRotationValue = -1;

    private boolean retainingInstance;
    /**
     * Both pending fields are set together by setRingtoneWithPermission and
     * requestWriteSettingsPermission, and are reset to -1 together once a dialog is declined or a
     * permission result arrives, so -1 in either one means no request is outstanding.
     */
    private int pendingRingtoneType = -1;           // Holds the menu group (1, 2 or 3) while waiting for permission
    private int pendingTrackIndex = -1;             // holds the index of the track to be ringtoned

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The playlist shown in the list. It stays null until it is built in onCreate or delivered by
     * the playlist manager broadcast, and onServiceConnected may swap it for the service's own
     * instance when both describe the same playlist.
     */
    private Playlist playlist;
    private InfoTask trackInfoLoader;

    /**
     * Non-null while a track info fetch is wanted or running. It is saved across recreation under
     * GettingTrackInfo, and onPrepareDialog reads it to start the fetch.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task. It is kept so that cancelling the progress dialog or destroying the
     * activity can cancel the task.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNotLastBadHtml against an item's uri to skip a stream lookup. It is volatile
     * so any write becomes visible to other threads, and it is carried across recreation under
     * LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True from the moment the info dialog is shown until OK or cancel. onPrepareDialog fills the
     * dialog only while this is set, and onSaveInstanceState reads the scroll offset only while it
     * is set.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The track info strings are filled by setTrackInfo, rendered by onPrepareDialog and saved in
     * onSaveInstanceState, so a rotated dialog shows the same text without a new fetch.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view. It is captured on save and re-applied in a
     * posted runnable once the dialog is laid out again.
     */
    int trackInfoScrollY;
    /**
     * The last text given to setTitleText, kept even when the title view is missing. The Stopped
     * and now-playing handlers compare it with the no_track string, and it is restored in
     * onCreate.
     */
    private String statusText;
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * A single Toast is reused by showToast, so a new message replaces the text of a visible toast
     * instead of queueing another one.
     */
    private Toast toast = null;

    /**
     * Placeholder colours that applyToolbarColors overwrites when onCreate calls it and when a
     * toolbar swatch arrives.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * audioService is set in onServiceConnected and cleared only in onDestroy. Every use checks it
     * for null because binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared when onStop unbinds, so onStart and playTrack do
     * not issue a second bind while the first connection is still pending.
     */
    private boolean serviceBindRequested = false;
    private AudioCacheService audioCacheService;
    private CacheSyncTask cacheSyncTask;
    /**
     * Tracks the cache service binding separately, so onStop unbinds each connection only if it
     * was bound.
     */
    private boolean cacheServiceBound;

    // UI controls

    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * These flags gate both sides of each context menu action: onCreateTrackContextMenu adds an
     * entry only when its flag is set, and onContextItemSelected checks the flag again before
     * acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionAllowed = true;

    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh item
     * is removed. showRefreshAction and hideRefreshAction tolerate the null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the options menu existed.
     * onCreateOptionsMenu replays the request, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist can
     * be expanded and is saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * When true, the next refreshAdapter or service connection starts track 0, unless an explicit
     * autoPlayTrack takes priority.
     */
    private boolean pendingAutoPlay;

    // Receivers and receiver-related Methods
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop; a
     * null field means that receiver is currently not registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if (!"com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Reacts to results from Radio259195_PlaylistManager: a loaded or expanded playlist replaces
     * the current one, a failed load triggers an expansion, and an expansion error stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev396765.app392115.Radio259195.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only hand the new playlist to the service when it is not holding another playlist
                boolean updateService = true;

                // This is evaluated before the playlist field is replaced, so it compares the
                // service against the old playlist. The service is updated only when it holds no
                // playlist or the same one. For example, when the service is playing another
                // screen's playlist, updateService becomes false and that playback is left alone.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Carries the repeat mode over from the old playlist and takes the shuffle mode
                // from getPlaylistMode, so a newly loaded playlist keeps the user's modes instead
                // of whatever the file held.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager hands over the playlist through a static getter rather than the
                // intent. A null result means nothing is applied, but the branch still finishes
                // normally.
                Playlist newPlaylist = Radio259195_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the playlist in the audio service
                    updateServicePlaylist(playlist);

                    // The adapter is rebuilt from the new playlist before it is saved.
                    // savePlaylist also stores it as the manager's current playlist for the save
                    // action.
                    refreshAdapter();
                    savePlaylist();

                    // Update the service
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes time, title and buttons in case the service is already playing
                    // this playlist.
                    updatePlaybackUi();

                    // Apply some additional processing if we are paused

                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // If the service is paused on this playlist, the time display resumes
                        // blinking so the paused state stays visible after the swap.
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev396765.app392115.Radio259195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the manager is asked to build one from the resource
                // arrays; its EXPANDED broadcast comes back to the branch below.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app392115.Radio259195.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement steps as the loaded branch, without the save, because
                // expandPlaylist already asks the manager to save after expanding. It also skips
                // updatePlaybackUi.
                boolean updateService = true;

                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio259195_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update the playlist in the audio service
                    updateServicePlaylist(playlist);

                    refreshAdapter();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is stopped whether or not a playlist was delivered, so a null result
                // still ends the refresh indicator.
                hideRefreshAction();
            } else if (!"com.mivorio.dev396765.app392115.Radio259195.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app392115.Radio259195.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the extra is not a PlaylistStatus
                    // name, so the manager must send enum names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING: {
                            // Only an expansion failure needs the spinner stopped; other error
                            // statuses leave the UI unchanged.
                            hideRefreshAction();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts into the controls. State changes, positions, now-playing
     * text and errors are handled, and TRACK_CHANGED is accepted but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();

            // Every broadcast is dropped unless the service holds this activity's playlist, so
            // playback started from another screen does not change this screen's controls.
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must be present and must be a PlaybackState name; Enum.valueOf
                // throws NullPointerException on null and IllegalArgumentException on an unknown
                // name.
                final String stateString = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows the pause button, stops any blinking and zeroes the seek bar
                    // and time before the new track reports a position.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Clears the title on stop unless it already shows the no_track text, so
                        // the placeholder text stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }

                        break;
                    }

                    case Playing: {
                        // updatePlaybackUi also schedules progressUpdater, which starts the
                        // once-per-second time updates.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        // While paused, the time display blinks until a Preparing, Stopped or
                        // Playing broadcast stops it.
                        startBlinking();
                        break;
                    }

                    default: {
                        break;
                    }
                }

                // Rows are redrawn after every state change so the adapter can mark the current
                // row. recyclerView is set in onCreate and assumed to be non-null here.
                final RecyclerView.Adapter recyclerViewAdapter = recyclerView.getAdapter();

                if (recyclerViewAdapter != null) {
                    recyclerViewAdapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0; the seek bar is moved only when it has
                    // been looked up, but the time text is updated in both branches.
                    final int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");

                // Empty or missing text becomes the no_track string. Otherwise, if the service is
                // stopped and the title currently shows real text, the new text is replaced by an
                // empty string. For example, a stopped service sending "Station A" while
                // statusText is "Station B" leaves the title blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTitleText(text);
            } else if (!"com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Flipped on each blink tick, so visibility alternates between VISIBLE and INVISIBLE. Despite
     * the name, it drives the time view, not the title.
     */
    private boolean titleBlinkVisible = false;

    // Runnables
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Each tick applies the current flag and then inverts it. If timeCurrentView has
                // not been looked up yet, the tick does nothing.
                timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * A no-argument Handler binds to the looper of the thread that creates it. The activity is
     * created on the main thread, so runnables posted here run on the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Polls the service for its position. The runnable reschedules itself one second later only
     * while the service reports playing, so pausing or stopping ends the loop without explicit
     * removal.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();

                    // A position of -1 means the service has none, and the time then shows 0:00.
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Posting on the view keeps the callback tied to that view's handler, so
                        // the 1000 ms delay is relative to the last tick.
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();

                    if (currentPosition != -1) {
                        setTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The service is taken from the binder's stored reference, and that lookup can yield
            // null, which is why the code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI is refreshed first so controls reflect an already-running service, even
            // before any playlist reconciliation.
            updatePlaybackUi();

            // If we are already paused, start blinking the time display.

            if (audioService != null && isPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Update the playlist in the audio service

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // Three cases: the service holds the same non-empty playlist, so that instance is
                // adopted; it holds a different non-empty playlist, which is left alone; or it
                // holds none or an empty one, so this playlist is given to it without starting
                // playback.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Set the playlist to the service playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        // Don't start playback
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A track requested through the launch intent has priority over a pending autoplay
                // of track 0. Both flags are cleared once a track is started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            // Only the bound flag is cleared; audioService keeps its reference, and the next
            // onStart binds again because serviceBound is false.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // On connect, the cache service is pointed at its current file and the old per-screen
            // cache file is merged into it.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio259195_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName arg0) {
            cacheServiceBound = false;
            // Clears the info loader reference together with the binding flag when the cache
            // service goes away.
            trackInfoLoader = null;
        }
    };

    // Other fields and methods

    private SeekBar seekBar;

    /**
     * The swatch colour received in onToolbarSwatchReady, applied as the controls' background.
     */
    private int toolbarSwatchColor;

    /**
     * A track index from the AutoPlayTrack intent extra, or -1 for none. It is consumed by
     * refreshAdapter or onServiceConnected, whichever first finds both playlist and service ready.
     */
    private int autoPlayTrack = -1;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private void setTitleText(final String titleText) {
        // statusText is updated even when the view cannot be found, so the text survives into
        // saved state and is shown later. The view is looked up lazily because onStop and
        // playTrack null it.
        statusText = titleText;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleText);
        }
    }

    private void setTimeText(final String timeText) {
        // Looked up lazily, so this works before the controls are inflated and after fields are
        // reset.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    private void updatePlayPauseButtons(final boolean isPlaying) {
        // The buttons show playing only when the service is playing this activity's playlist. For
        // example, isPlaying true while another playlist is loaded still shows play and hides
        // pause.
        final boolean playing = isPlaying && isPlaylistPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {

            // Play and pause occupy the same place: exactly one is VISIBLE and the other GONE.
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startBlinking() {
        // The timer is started without checking timeCurrentView; each tick checks the view itself.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time view VISIBLE, so it is not left hidden halfway through a
        // blink. Nothing happens if the time view was never found.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        // Looks the seek bar up lazily, since onStop nulls it.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    // Playlist functions

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText) {
        // Applies the new repeat mode in three places: the service, the local playlist, and the
        // REPEAT_MODE preference written with a synchronous commit. A null or empty toastText
        // shows nothing.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Save the new mode

        final SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Show the toast

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String toastText) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        final Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        // Save the new mode

        final SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Show the toast

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void savePlaylistState() {

        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            // findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
            // visible, for example in an empty list; that is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track when possible
    private void updateServicePlaylist(final Playlist newPlaylist) {
        // Does nothing when either the service or the new playlist is missing.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // This compares against the field playlist, not newPlaylist. Index matching is
                // skipped when the service already holds the field's playlist, and the playback
                // state is still copied below.
                if (!servicePlaylist.equals(playlist)) {

                    // A service busy with a different playlist keeps it; the method returns
                    // without replacing the service's playlist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's own index is trusted only when its item matches the service's
                    // current item; otherwise the current item is searched for in the new
                    // playlist, first as an item and then by uri. For example, if the current item
                    // sits at index 4 of the new playlist, index 4 is chosen even when the old
                    // playlist had it at 2.
                    int playlistIndex = servicePlaylist.getCurrentIndex();

                    if (playlistIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            playlistIndex = newPlaylist.indexOf(currentItem);

                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }

                    // An index of -1 or out of range leaves newPlaylist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }

                // Copying the service's state lets rows and controls of the new list show the
                // service's playing or paused status.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached when the service had no playlist, or held the same one; the new list then
            // replaces it.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // Preference functions

    private SharedPreferences getAudioPrefs() {
        // A named preferences file, unlike getPreferences, which is keyed to this activity class.
        // The shuffle and repeat modes therefore live in a file that any component can open by the
        // same name.
        return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", MODE_PRIVATE);
    }

    // Static Methods
    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts as available; read-only or removed storage fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String getEventName() {
        // Lowercasing "Radio" gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // Precedence: the saved PLAYLIST_MODE preference, then the local playlist, then the
        // service, then SEQUENTIAL. valueOf throws if the preference holds a name that is not a
        // ShuffleMode.
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences prefs = getAudioPrefs();

        if (prefs != null) {
            final String savedMode = prefs.getString("PLAYLIST_MODE", null);

            if (savedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    // Methods

    private void showToast(final String text) {
        // Null or empty text is ignored. The Toast is created once with empty text and then
        // re-texted, so rapid calls replace the message instead of stacking toasts.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            // The playlist is handed over with autoplay off; the explicit play intent carrying
            // TRACK_INDEX is what starts the track.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            service.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackIndex);
            startService(service);
            // Nulling the title view makes the next updatePlaybackUi rewrite the title with the
            // new now-playing text.
            trackTitleView = null;

            // If the service is not bound yet, binding with the same play intent lets
            // onServiceConnected refresh the UI once it connects.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    private void refreshAdapter() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio259195));
        } else {
            PlaylistAdapter listAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                // Play the track passed from the notification
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist. For example, a service paused on this same playlist is left paused,
                // but autoPlayTrack is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isServicePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing to autoplay, this returns early and leaves pendingAutoPlay as it
                // was.
                return;
            }

            pendingAutoPlay = false;
        }
    }

    private void restoreScrollPosition() {
        // The index saved by savePlaylistState, defaulting to row 0.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo audioTrack) {
        // The task and item are cleared first, so a late cancel of the progress dialog finds no
        // task to cancel. The dialog work is posted to the main handler, so this may be called
        // from any thread.
        trackInfoTask = null;
        trackInfoItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    setTrackInfo(item, audioTrack);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    // The analytics label depends on whether the item's uri differs from
                    // lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info", isNotLastBadHtml(item.uri)
                            ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    private void setTrackInfo(final AudioItem item, final TrackInfo audioTrack) {
        // The title gets the song title after a blank line when stream data is present and
        // non-empty. For example, station "Jazz FM" with song "Blue" becomes "Jazz FM", an empty
        // line, then "Blue". Without stream data, only the item title is used.
        String shoutcastText;

        if (audioTrack != null && audioTrack != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = audioTrack.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + audioTrack.getSongTitle() : item.title;
            StringBuilder stringBuilder = new StringBuilder();
            // A non-zero status selects the online text, and zero selects offline. The following
            // lines add listeners (current and unique), peak, maximum and bitrate, one per line.
            stringBuilder.append(getString(audioTrack.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline));
            stringBuilder.append(lineSeparator);
            stringBuilder.append(getString(R.string.metadata_current_listeners,
                    audioTrack.currentListeners, audioTrack.uniqueListeners));
            stringBuilder.append(lineSeparator);
            stringBuilder.append(getString(R.string.metadata_peak_listeners, audioTrack.peakListeners));
            stringBuilder.append(lineSeparator);
            stringBuilder.append(getString(R.string.metadata_max_listeners, audioTrack.maxListeners));
            stringBuilder.append(lineSeparator);
            stringBuilder.append(getString(R.string.metadata_bitrate, audioTrack.bitrate));
            shoutcastText = stringBuilder.toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always set empty here, so onPrepareDialog hides those
        // sections for info built by this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void setRingtoneWithPermission(final int ringtoneType, final int trackIndex) {
        // The pending values are stored before any asynchronous step, because the permission
        // callbacks read them after the dialog or the system prompt returns.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // The ringtone file is written to external storage, so WRITE_EXTERNAL_STORAGE is needed
        // before SetRingtoneService starts.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The request code is the ringtone kind (1, 2 or 3), which
                                // onRequestPermissionsResult maps back to the RingtoneManager
                                // type.
                                ActivityCompat.requestPermissions(Radio259195.this,
                                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                break;
                            }

                            default: {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Permission is already held, so the menu group is mapped directly: 1 to ringtone, 2
            // to notification, 3 to alarm. Any other value does nothing.
            switch (ringtoneType) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by the which argument.
        // The cancel listener covers back presses and outside taps, which send no button click.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private void requestWriteSettingsPermission(final int ringtoneType, final int trackIndex) {
        // Android M and later need the system write-settings screen before a ringtone can be
        // assigned. Request code 50 is the value onActivityResult checks to resume the pending
        // ringtone.
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri is "package:" plus this app's package name, which makes the
                        // settings screen open on this app's entry.
                        myIntent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
                        startActivityForResult(myIntent, 50);
                        break;
                    }

                    default: {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void applyToolbarColors(int toolbarColor) {

        // Compute primary color (main screen) from toolbar color

        if (toolbarColor == -1) {
            int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (resId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resId));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }

        // secondaryColor starts equal to the primary colour and is replaced by the theme's
        // secondary colour when the toolbar theme resolves.
        secondaryColor = primaryColor;

        int resId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resId), primaryColor);
        }

        ImageView imageView;

        imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            // SRC_IN keeps each icon's shape and replaces its pixels with the colour.
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        // Maps a RingtoneManager type to its display name for error toasts. Any other value throws
        // IllegalArgumentException, so callers must pass one of the three types.
        final int resourceId;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return getString(resourceId);
    }

    private void startSetRingtone(final int trackIndex, final int ringtoneType) {
        // The checks run in order: external storage mounted, playlist present, index valid, item
        // not a live stream, and telephony present for a ringtone. The first failure shows a long
        // toast and stops.
        if (Radio259195.isExternalStorageMounted()) {

            // Get the track info

            final Playlist playlist = this.playlist;
            final AudioItem selectedItem;

            if (playlist != null) {
                // An invalid index yields a null item, which is reported with the
                // could-not-get-item toast.
                selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;

                if (selectedItem != null) {
                    // If the item is a stream, we can't set it
                    if (selectedItem.type.isLiveStream()) {
                        // A live stream has no fixed file to assign, so the message names the
                        // requested sound type.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();

                        return;
                    }

                    // If there is no telephone, we can't set the ringtone
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // Only the ringtone type needs telephony; notification and alarm sounds
                        // are allowed without it.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                    return;
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                return;
            }

            // SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
            final Intent service = new Intent(this, SetRingtoneService.class);
            service.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", selectedItem);
            service.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            service.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(service);
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void savePlaylist() {
        // The manager's static current playlist must be set before the SAVE intent is started,
        // because the intent carries only the filename.
        Intent service = new Intent("com.mivorio.dev396765.app392115.Radio259195.PlaylistManager.action.SAVE", null,
                this, Radio259195_PlaylistManager.class);
        service.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio259195_playlist.json");
        Radio259195_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    private void showRefreshAction() {
        // If the menu item does not exist yet, the expansion is deferred through
        // startProgressWhenReady until onCreateOptionsMenu runs.
        boolean startLater;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startLater = false;
        } else {
            startLater = true;
        }

        startProgressWhenReady = startLater;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clearing the flag also cancels any deferred request, so a later menu build does not show
        // the spinner.
        startProgressWhenReady = false;
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Setup service intent
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app392115.Radio259195.PlaylistManager.action.LOAD", null,
                this, Radio259195_PlaylistManager.class);

        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio259195_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(serviceIntent);
    }

    private String describeItem(final AudioItem audioItem) {
        // Builds "title (artist, album, year)" from the parts that are present. For example, title
        // "Dawn" with artist "Kai" and year "1999" gives "Dawn (Kai, 1999)"; with only the year it
        // gives "Dawn (1999)". Remote items get their uri appended, and an untitled item uses its
        // uri alone.
        String trackTitle = "";

        if (audioItem != null) {
            final String title = audioItem.title;

            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                trackTitle = title;

                // Parentheses are added only when at least one tag exists; a bare title is used
                // unchanged.
                if (haveArtist || haveAlbum || haveYear) {
                    String tagString = title + " (";
                    StringBuilder stringBuilder;

                    if (haveArtist) {
                        tagString += artist;

                        if (haveAlbum) {
                            tagString += ", " + album;
                        }

                        if (haveYear) {
                            stringBuilder = new StringBuilder();
                            stringBuilder.append(tagString);
                            stringBuilder.append(", ");
                            stringBuilder.append(year);
                            tagString = stringBuilder.toString();
                        }
                    } else {
                        if (haveAlbum) {
                            tagString += album;

                            if (haveYear) {
                                stringBuilder = new StringBuilder();
                                stringBuilder.append(tagString);
                                stringBuilder.append(", ");
                                stringBuilder.append(year);
                                tagString = stringBuilder.toString();
                            }
                        } else if (haveYear) {
                            stringBuilder = new StringBuilder();
                            stringBuilder.append(tagString);
                            stringBuilder.append(year);
                            tagString = stringBuilder.toString();
                        }
                    }

                    tagString += ")";

                    trackTitle = tagString;
                }

                // Remote items have their uri appended after a space, so the shared text includes
                // a link to the stream.
                if (audioItem.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }

                    trackTitle += audioItem.uri;
                }
            } else {
                final String path = audioItem.uri;

                if (path != null && path.length() > 0) {
                    trackTitle = audioItem.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to string, even when trackTitle is empty.
        return getString(R.string.listening_to, trackTitle);
    }

    private void updatePlaybackUi() {

        if (audioService != null && isPlaylistPlaying()) {

            if (audioService.hasCurrentTrack()) {

                // The title is only re-read when the view reference was cleared (first run, after
                // onStop or after playTrack); at other times broadcasts keep it current.
                if (trackTitleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();

                if (currentPosition != -1) {
                    setTimeText(TimeFormatter.format(currentPosition));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeCurrentView != null) {
                    // The first progress tick is delayed by one second; progressUpdater then keeps
                    // rescheduling itself while playback continues.
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private boolean isNotLastBadHtml(final String from7) {
        // True only for a non-null value that differs from lastBadHtml; a null argument gives
        // false.
        return from7 != null && from7.equals(lastBadHtml) == false;
    }

    private boolean cachedFileExists(final String fileName) {
        // Requires a bound cache service and a non-empty name, then checks the resolved path on
        // disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private boolean isPlaylistPlaying() {
        // True whenever the service holds this playlist, whether it is playing, paused or stopped;
        // callers check the playback state separately.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; earlier versions grant the permission at
        // install, so true is returned.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private boolean hasTelephony() {
        // Assumes telephony when the TelephonyManager is unavailable; only PHONE_TYPE_NONE reports
        // a device without phone support.
        boolean hasTelephony = true;
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }

        return hasTelephony;
    }

    /**
     * These static helpers give other classes in the package access to this activity's private
     * state. Each clear-style helper returns the value it stores, so it can be used inline in an
     * expression.
     */
    static InfoTask clearTrackInfoLoader(Radio259195 radio) {
        radio.trackInfoLoader = null;
        return null;
    }

    static void setTrackInfoOf(Radio259195 radio, AudioItem item, TrackInfo audioTrack) {
        radio.setTrackInfo(item, audioTrack);
    }

    /**
     * Fixed feature flags for this screen: no track art, current time and now-playing text shown,
     * caching off.
     */
    static boolean showsTrackArt() {
        return false;
    }

    static boolean hasCachedFile(Radio259195 radio, String fileName) {
        return radio.cachedFileExists(fileName);
    }

    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    static void showTrackInfoOf(Radio259195 radio, AudioItem item, TrackInfo audioTrack) {
        radio.showTrackInfo(item, audioTrack);
    }

    static void updateServicePlaylistOf(Radio259195 radio, Playlist newPlaylist) {
        radio.updateServicePlaylist(newPlaylist);
    }

    static boolean showsCurrentTime() {
        return true;
    }

    static boolean showsNowPlayingText() {
        return true;
    }

    static boolean isCacheEnabled() {
        return false;
    }

    static int clearPendingRingtoneType(Radio259195 radio) {
        radio.pendingRingtoneType = -1;
        return -1;
    }

    static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    static int clearPendingTrackIndex(Radio259195 radio) {
        radio.pendingTrackIndex = -1;
        return -1;
    }

    static int resetTrackInfoScroll(Radio259195 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio259195 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio259195 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    static void stopBlinkingOf(Radio259195 radio) {
        radio.stopBlinking();
    }

    static void resetSeekBarOf(Radio259195 radio) {
        radio.resetSeekBar();
    }

    static void startBlinkingOf(Radio259195 radio) {
        radio.startBlinking();
    }

    static int clearAutoPlayTrack(Radio259195 radio) {
        radio.autoPlayTrack = -1;
        return -1;
    }

    static boolean clearPendingAutoPlay(Radio259195 radio) {
        radio.pendingAutoPlay = false;
        return false;
    }

    // Callback implementations

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title and type identify this screen in tracked events.
        return getString(R.string.Radio259195_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names are read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The checker is static, so one instance is shared by every Radio259195 instance.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        // Uses the shared audio_main layout; onCreate swaps the radio controls into its stub.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int vibrantColor) {

        // If we got a swatch, set it in the controls layout

        if (swatch != -1) {
            // -1 means no swatch; otherwise the swatch colours the controls background and is kept
            // in toolbarSwatchColor.
            toolbarSwatchColor = swatch;

            LinearLayout seekBarLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (seekBarLayout != null) {
                seekBarLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // Apply the other colors

        applyToolbarColors(vibrantColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // After the base class handles the delayed ad load, the content ad is loaded into
        // contentAdLayout.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Interface implementation methods

    @Override
    public final void onItemClick(int index) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored, so taps on a row
        // that is being removed start nothing.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio259195");
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int itemPosition) {
        // Row positions double as menu item ids, and the group id names the action, so
        // onContextItemSelected can recover both. Invalid positions get no menu entries.
        if (playlist != null && playlist.isValidIndex(itemPosition)) {
            final AudioItem selectedItem = playlist.getItem(itemPosition);

            if (selectedItem != null) {
                contextMenu.setHeaderTitle(selectedItem.title);
                // Group 6 opens track info; groups 1, 2 and 3 match the ringtone kinds used by
                // setRingtoneWithPermission, and group 4 is share.
                contextMenu.add(6, itemPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check in startSetRingtone.
            if (ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, itemPosition, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                contextMenu.add(2, itemPosition, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                contextMenu.add(3, itemPosition, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                contextMenu.add(4, itemPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onClick(final View v) {
        if (v != null) {

            switch (v.getId()) {
                case R.id.next: {
                    // When the service holds this playlist, next is delegated to it; otherwise
                    // only the local index moves and the rows are redrawn; with no playlist a
                    // toast explains why.
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.prev: {
                    if (isPlaylistPlaying()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    break;
                }

                case R.id.play: {
                    // Hands the current playlist to the service and plays its current index, or
                    // index 0 when there is no playlist. PLAYER_TYPE is sent as 3 to match the
                    // value stored on the service.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        service.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        service.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                        startService(service);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio259195");
                    }

                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;
                }

                case R.id.indicator_shuffle: {
                    // Toggles based on the stored mode, so the toast shows the state after the
                    // change.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;
                }

                case R.id.indicator_repeat: {
                    // A null or missing repeat mode counts as OFF. Taps cycle OFF, ONE_TRACK,
                    // ALL_TRACKS, then back to OFF.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }

                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }

                        default: {
                            break;
                        }
                    }

                    break;
                }

                default: {
                    break;
                }
            }
        }
    }

    // Lifecycle Methods

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves dialog state and status text so onCreate can rebuild the info dialog and the title
        // after recreation.
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read live from the dialog only while it is shown; otherwise the
        // last stored trackInfoScrollY is saved only if it was put earlier.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the controls stub is inflated before the buttons are looked up, since the
        // buttons live in radio_controls, and recyclerView is set up before refreshAdapter runs.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio259195_activity_title);

        // Inflate the radio controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated layout keeps its own root id instead of taking the stub's
            // id.
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring itself when only row contents change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getThemeId(this);
        }

        // True while the track info dialog is showing or its info is still being fetched
        boolean trackInfoPending;

        if (savedInstanceState != null) {
            // The pending flag starts from the saved dialog state and becomes true if a fetch was
            // in progress, so the reload below does not restrict the playlist age.
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (trackInfoItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // A track index from the launching intent, or -1 when absent; it is played once the
            // playlist and service are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Depending on the setting we will either build the playlist from the raw arrays,
        // or load it from a saved JSON file.

        pendingAutoPlay = false;

        // When the manager is idle, an expandable playlist is loaded from the saved file and
        // otherwise built at once from the resource arrays. When it is busy, its broadcast will
        // deliver the playlist, so only the refresh state is set up here.
        if (!Radio259195_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable is decided from the track types and files arrays; the result also
            // controls whether the refresh action is shown.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio259195_track_types, R.array.Radio259195_track_files);

            if (playlistExpandable) {
                // Show the refresh action icon (not visible until after onCreateOptionsMenu is called)

                needRefreshAction = true;

                // Load the playlist; while track info is pending, accept a saved file of any age.

                startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // The fixed name identifies the playlist; the same name is used in expandPlaylist.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio259195/radio_playlist_26";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this, R.array.Radio259195_track_files,
                        R.array.Radio259195_track_titles,
                        R.array.Radio259195_track_descriptions,
                        R.array.Radio259195_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The owner class name ties the playlist to this activity.
                tracksBuilder.ownerClassName = getClass().getName();

                playlist = tracksBuilder.build();
                refreshAdapter();
            }
        } else {
            // After recreation, playlistExpandable and needRefreshAction come from saved state, so
            // they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio259195_track_types, R.array.Radio259195_track_files);

                needRefreshAction = playlistExpandable;
            }

            // A running expansion shows the spinner again; the menu may not exist yet, in which
            // case the request is deferred.
            if (Radio259195_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotationValue = display.getRotation();
        }

        // Starts with theme colours; onToolbarSwatchReady applies swatch colours later if they
        // arrive.
        applyToolbarColors(-1);
    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again and
        // a SAVED status reloads with the 24-hour limit. Other statuses do nothing.
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio259195_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 86400000 ms is 24 hours (24 × 60 × 60 × 1000).
                startPlaylistLoad(86400000L);
            }
        }
    }

    private void expandPlaylist() {
        // The intent is built on the application context so it does not hold this activity.
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app392115.Radio259195.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio259195_PlaylistManager.class);

        // Create the initial playlist and set it in the playlist manager
        // for use by the expand action

        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        // Builds an initial playlist with the fixed name and current modes, and no tracks added in
        // this method; the manager's EXPAND action fills it from the resource ids below.
        playlistBuilder.name = "Radio259195/radio_playlist_26";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.ownerClassName = getClass().getName();

        // The manager receives the base playlist through a static setter, so this must happen
        // before startService.
        Radio259195_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        // Setup service intent

        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio259195_track_files);

        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio259195_track_titles);

        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio259195_track_descriptions);

        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio259195_track_types);

        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME",
                "Radio259195_playlist.json");

        // Asks the manager to save after expanding, which is why the EXPANDED branch of the
        // receiver does not call savePlaylist.
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        // Shows the spinner until the EXPANDED or ERROR_EXPANDING broadcast hides it.
        showRefreshAction();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Saves the scroll row each time the activity leaves the foreground, so a new playlist or
        // a new instance can restore it.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the preferred player type each time the screen becomes visible.
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds only when neither bound nor pending; serviceBindRequested is cleared in onStop, so
        // each start binds once. The START action and PLAYER_TYPE 3 go with the bind intent.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent service = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for service broadcasts

        if (audioServiceReceiver == null) {
            // The filter lists every action the AudioServiceReceiver handles, including
            // TRACK_CHANGED, which the receiver ignores.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // Registering each time the screen becomes visible means a playlist manager broadcast sent
        // while the screen was stopped is not received.
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev396765.app392115.Radio259195.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev396765.app392115.Radio259195.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev396765.app392115.Radio259195.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev396765.app392115.Radio259195.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev396765.app392115.Radio259195.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        // At the first start, binding is still pending, so this usually does nothing until
        // onServiceConnected.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves only expandable playlists, and only when the manager is not already saving or
        // expanding, since an expansion saves by itself.
        if (playlistExpandable && !Radio259195_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags so the next onStart binds afresh.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next setTitleText and resetSeekBar look them up again. A
        // null title view also makes updatePlaybackUi re-read the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {

        // A running info task is cancelled so it does not post results after the activity is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        this.audioService = null;

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        // onCreateDialog runs once per id until removeDialog; onPrepareDialog then runs on every
        // showDialog.
        final Dialog dialog;

        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // OK and cancel both clear showingTrackInfo, so a later rotation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // An indeterminate dialog, since the fetch reports no progress.
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling aborts the fetch and removes the dialog, so the next
                        // showDialog builds a fresh one and onPrepareDialog starts a new fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu optionsMenu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, optionsMenu);

        // Share is forced onto the toolbar with its icon; when sharing is not allowed, the item is
        // removed from the menu.
        if (shareActionAllowed) {
            MenuItem item = optionsMenu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            optionsMenu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist can be expanded. A spinner requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = optionsMenu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            optionsMenu.removeItem(R.id.refresh);
        }

        // The three-argument base call receives the inflater and menu.
        return super.onCreateOptionsMenu(menuInflater, optionsMenu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu optionsMenu) {
        return super.onPrepareOptionsMenu(optionsMenu);
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        // Called on every showDialog. The info dialog is filled from the stored strings, and the
        // progress dialog starts the fetch for trackInfoItem.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case TRACK_INFO_DIALOG: {
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView;

                    // Title

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // An empty or null title shows the track_has_no_title text instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // Artist

                    View artistView = trackInfoView.findViewById(R.id.artist_heading);
                    View dividerView1 = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section (heading, divider line, text) is shown only when its value is
                    // non-empty and hidden with GONE otherwise. The same pattern repeats for
                    // album, year, station data and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {

                        if (artistView != null) {
                            artistView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView1 != null) {
                            dividerView1.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }

                        if (dividerView1 != null) {
                            dividerView1.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album

                    View albumView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView1 = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {

                        if (albumView != null) {
                            albumView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView1 != null) {
                            dividerView1.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }

                        if (dividerView1 != null) {
                            dividerView1.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year

                    View yearView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView1 = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {

                        if (yearView != null) {
                            yearView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView1 != null) {
                            dividerView1.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }

                        if (dividerView1 != null) {
                            dividerView1.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View stationTitleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView1 = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    // This section shows the station statistics text built by setTrackInfo.
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {

                        if (stationTitleView != null) {
                            stationTitleView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView1 != null) {
                            dividerView1.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {

                        if (stationTitleView != null) {
                            stationTitleView.setVisibility(View.GONE);
                        }

                        if (dividerView1 != null) {
                            dividerView1.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description

                    View descriptionView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView1 = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.VISIBLE);
                        }

                        if (dividerView1 != null) {
                            dividerView1.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is restored in a posted runnable because the new text has
                            // not been laid out yet; scrolling before layout would be clamped to
                            // zero.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            // Restore the previous scroll position

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {

                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }

                        if (dividerView1 != null) {
                            dividerView1.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case GETTING_TRACK_INFO_DIALOG: {
                // Preparing the progress dialog starts the lookup for trackInfoItem; a null item
                // posts the unavailable task and logs an analytics event.
                final AudioItem item = trackInfoItem;

                if (item != null) {

                    // Live streams query the stream for station data unless the uri equals
                    // lastBadHtml; in that case empty info is shown at once without a network
                    // task.
                    if (item.type.isLiveStream()) {
                        if (isNotLastBadHtml(item.uri)) {
                            trackInfoItem = item;
                            Radio259195StreamInfoListener streamListener = new Radio259195StreamInfoListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(streamListener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }

                        break;
                    }

                    // Non-stream items read their metadata through the same listener, from assets
                    // or from a remote uri.
                    trackInfoItem = item;
                    Radio259195MetadataListener infoListener = new Radio259195MetadataListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                        trackInfoTask = assetTask;

                        try {
                            String filePath = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed to the asset path. For
                            // example, folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null
                            // or empty folder uses "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + filePath : filePath;

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // If the asset cannot be opened, the fetch state is cleared and an
                            // error task is posted, so the progress dialog does not wait forever.
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (mainHandler != null) {
                                mainHandler.post(new Radio259195TrackInfoErrorTask(this, item));
                            }
                        }
                    } else {
                        // Remote items are read from their uri by RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new Radio259195TrackInfoUnavailableTask(this));
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 are the ringtone kinds passed by setRingtoneWithPermission. On
        // a grant, the stored pending track index is used; other codes go to the base class.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending values are cleared after every result, granted or not.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 comes from requestWriteSettingsPermission. If writing settings is now allowed,
        // the ringtone request is replayed, which may then ask for storage permission; otherwise
        // the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {

                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                // The shuffle cases leave handled false, so these items also reach
                // super.onOptionsItemSelected.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            }

            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            }

            case R.id.repeat_mode_single: {

                // The repeat items are marked handled only when a playlist exists; otherwise they
                // fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;
            }

            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.share: {
                String trackTitle = "";

                // When the service has a track, its now-playing text is shared even if it comes
                // from another playlist. The no_track placeholder is skipped, and remote items get
                // their uri appended.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    final String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0
                            && title.equals(getString(R.string.no_track)) == false) {
                        trackTitle = getString(R.string.listening_to, title);
                    }

                    final AudioItem item1 = audioService.getCurrentItem();

                    if (item1 != null && item1.isRemote()) {
                        if (trackTitle.length() > 0) {
                            trackTitle += " ";
                        }

                        trackTitle += item1.uri;
                    }
                } else {
                    // Else - use the current playlist item.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        // Without a service track, the playlist's current item is described
                        // instead; an index of -1 leaves the text empty.
                        trackTitle = describeItem(playlist.getCurrentItem());
                    }
                }

                // Empty text falls back to "listening to" with the app name.
                if (trackTitle.length() == 0) {
                    trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }

                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.refresh: {
                // The scroll row is saved before expanding, so the rebuilt list returns to the
                // same row.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio259195");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;
                break;
            }

            default: {
                break;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // The item id is the row position set in onCreateTrackContextMenu, and the group id
        // selects the action. Handled groups return true; unknown groups go to the base class.
        final int itemId = menuItem.getItemId();

        if (itemId != RecyclerView.NO_POSITION) {
            final int menuGroupId = menuItem.getGroupId();

            switch (menuGroupId) {
                // Track info
                case 6: {
                    // trackInfoItem is set before showDialog because onPrepareDialog reads it to
                    // start the fetch.
                    if (playlist != null) {
                        final AudioItem selectedItem = playlist.getItem(itemId);

                        if (selectedItem != null) {
                            trackInfoItem = selectedItem;
                            showDialog(GETTING_TRACK_INFO_DIALOG);
                        }
                    }

                    break;
                }

                // Ringtone
                case 1: {
                    // Writing system settings is checked first; only after that is allowed does
                    // setRingtoneWithPermission check storage permission. Groups 2 and 3 follow
                    // the same path.
                    if (ringtoneAllowed) {

                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }

                    break;
                }

                // Notification sound
                case 2: {
                    if (notificationSoundAllowed) {

                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }

                    break;
                }

                // Alarm sound
                case 3: {
                    if (alarmSoundAllowed) {

                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }

                    break;
                }

                // Share
                case 4: {
                    if (shareAllowed) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            // Builds the same text as the share menu, but for the long-pressed
                            // row; a missing item or playlist shows an error toast instead.
                            AudioItem audioItem = playlist.getItem(itemId);

                            if (audioItem != null) {
                                String trackTitle = describeItem(audioItem);

                                if (trackTitle.length() == 0) {
                                    trackTitle = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", trackTitle);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }

                    break;
                }

                // Download and play when done
                case 11: {
                    // Download, then play: a PendingIntent for AudioService's PLAY action is built
                    // and handed to the cache service, which fires it when the download finishes.
                    // Live streams and non-downloadable items are skipped.
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so it does not match and replace an earlier
                            // PendingIntent built from an equal intent.
                            int requestCode = RequestCodes.next();

                            Playlist currentPlaylist = playlist;
                            String title = item.title;

                            Intent playIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", itemId);
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX", Radio259195_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
                            }

                            // Playlist fallback

                            Intent loadPlaylistIntent = Radio259195_PlaylistManager.createLoadIntent(this,
                                    "Radio259195_playlist.json");
                            // A second PendingIntent, to load the saved playlist file, is attached
                            // so the service can rebuild the playlist if it no longer holds it.
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadPlaylistIntent, 0));

                            PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pi != null) {

                                // If the cache service is bound, it is called directly; otherwise
                                // a DOWNLOAD intent with AUTOPLAY true carries the same
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri, false, true, pi);
                                } else {
                                    Intent service = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    service.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item.uri);
                                    service.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                                    service.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", pi);
                                    startService(service);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio259195");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                    break;
                }

                // Download
                case 12: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {

                            // Without a bound cache service, the download goes through a DOWNLOAD
                            // intent with AUTOPLAY false.
                            if (audioCacheService == null) {
                                Intent service = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item.uri);
                                service.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
                                startService(service);
                            } else {
                                audioCacheService.startDownload(item.uri);
                            }
                        }
                    }

                    break;
                }

                case 13: {
                    // Cancelling needs the bound cache service; otherwise nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }

                    break;
                }

                // Play
                case 14:
                case 15: {
                    // Groups 14 and 15 both just play the row.
                    playTrack(itemId);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio259195");
                    break;
                }

                // Pause, if this is the current track
                case 16: {
                    // Pause and stop act only when the row is the current track of the service's
                    // playlist; for any other row they do nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }

                    break;
                }

                // Stop, if this is the current track
                case 17: {
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }

                    break;
                }

                case 18: {
                    boolean playlistChanged = false;

                    if (audioService != null && playlist != null) {

                        // For the current track, playback stops before the cached size is reset to
                        // 0; for any other row, only the size is reset, which needs the bound
                        // cache service. The rows are redrawn when something changed.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            }

                            playlistChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            playlistChanged = true;
                        }

                        if (playlistChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;
                }

                // Delete cached file
                case 19: {
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemId);

                        if (item != null) {

                            // Deletes the cached copy through an intent when the cache service is
                            // not bound, or directly when it is.
                            if (audioCacheService == null) {
                                Intent service = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                service.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item.uri);
                                startService(service);
                            } else {
                                audioCacheService.deleteCache(item.uri);
                            }
                        }
                    }

                    break;
                }

                default: {
                    return super.onContextItemSelected(menuItem);
                }
            }

            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Brings the cache entries in line with the files on disk and the service's playback state,
     * then redraws the rows if anything changed. The activity field must be set before execute,
     * because doInBackground reads it immediately.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio259195 activity;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean anyChanged = false;

            if (playlist != null && activity.audioCacheService != null) {
                // Cached files count only on Wi-Fi, and queued downloads start only when
                // connected.
                final boolean useCache = NetworkState.isWifi();
                final boolean autoDownload = NetworkState.isConnected();

                if (activity.audioService != null) {
                    final boolean isCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, a placeholder empty item is used,
                    // so no row is treated as current.
                    final AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int playlistSize = activity.playlist.size();

                    // Checking isCancelled on each pass lets cancel(true) from onStop end the loop
                    // early.
                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        final AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem == null) {
                            continue;
                        }

                        final String fromUri = playlistItem.uri;
                        final boolean isCurrentItem = playlistItem.matches(currentItem);

                        if (activity.audioCacheService.hasItem(fromUri)) {
                            final CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                            // A cached entry whose file is gone, or any cached entry when not on
                            // Wi-Fi, loses its cached flag. A DOWNLOADED entry gains the flag when
                            // its file exists on Wi-Fi and is otherwise reset to NONE. For
                            // example, a DOWNLOADED item over mobile data becomes NONE.
                            if (cacheItem.cached) {
                                if (!(useCache && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    anyChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }

                                anyChanged = true;
                            }

                            final CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued items start downloading when connected, if downloadable and
                            // not live streams. PLAYING or STREAMING entries that are no longer
                            // the service's current item are marked STOPPED.
                            if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {

                                if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(playlistItem.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING)
                                    && (!isCurrent || !isCurrentItem)) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                anyChanged = true;
                            }
                        }

                        // The current item's entry is set from the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused, and unchanged when stopped.
                        if (isCurrent && isCurrentItem) {

                            if (activity.audioService.isPlaying()) {

                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }

                                anyChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                                anyChanged = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cached flags are reconciled; playback
                    // states are left as they are.
                    final int playlistSize = activity.playlist.size();

                    for (int i = 0; i < playlistSize && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);

                        if (playlistItem == null) {
                            continue;
                        }

                        String fromUri = playlistItem.uri;

                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                            if (cacheItem.cached) {
                                if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }

                                activity.audioCacheService.setItemFlag(fromUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }

                                if (useCache && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }

                            anyChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return anyChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean anyChanged = (Boolean) o;

            // doInBackground returns an autoboxed boolean, so the cast here is never null. Rows
            // are redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && anyChanged && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

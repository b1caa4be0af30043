/*
 * Runs a radio playlist screen. It builds a Playlist from resource arrays, or loads a saved JSON
 * copy through Radio72882_PlaylistManager, and shows it in a RecyclerView. Playback goes to a
 * bound AudioService, which receives start intents carrying a track index. Local broadcasts from
 * the audio service, the playlist manager and the ringtone service come back through receivers
 * that are registered in onStart and removed in onStop; they update the title, the time display,
 * the play/pause buttons and the list rows. Broadcasts and controls from the service only affect
 * the screen while isPlaylistActive finds that the service holds this screen's playlist.
 * Context-menu actions start track-info lookups in background tasks, cache downloads, and
 * ringtone, notification or alarm assignment once permissions are granted.
 */
package com.mivorio.dev396765.app392115;

import android.Manifest;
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
import android.support.v7.app.AlertDialog;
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
 * Acts as the click listener for the control buttons and as both callbacks of PlaylistAdapter.
 * Rows report taps through onItemClick and long-presses through onCreateTrackContextMenu. The menu
 * entries they create come back through onContextItemSelected. Each entry's group id selects the
 * action, and its item id carries the row position.
 */
public class Radio72882 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    private static boolean initialized = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private CacheSyncTask cacheTask;
    private Playlist playlist;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Runs each time the audio service connects. It brings this screen and the service onto one
     * playlist, then runs any autoplay request that was waiting for the connection. When the
     * service already holds a different, non-empty playlist, neither side is changed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only carries a reference to the service, so the service is read through
            // serviceReference.get(). The result can be null, which is why the later steps check
            // audioService again before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            isTimeDisplayEnabled();
            // Runs before the playlist reconciliation below, so the buttons and time reflect the
            // service's current state even when the reconciliation returns early.
            updatePlaybackUi();
            // A paused service only makes the time display blink when it is playing this screen's
            // playlist, the same rule that AudioServiceReceiver applies.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent non-empty playlist, this screen
                    // adopts the service's own instance instead of replacing it. Its current index
                    // and playback state are kept that way, and the adapter is pointed at the same
                    // object so both stay in step.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        // isCacheEnabled always returns false, so autoplay on the service is
                        // switched off here.
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter)
                          recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // An explicit track from the launching intent, stored in autoPlayTrack by
                // onCreate, takes priority over autoPlayPending. Both are cleared after use so a
                // later reconnection does not replay them. For example, AutoPlayTrack=2 plays
                // index 2 once, then resets to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here. audioService keeps its last value until onDestroy, so
            // code that checks audioService != null can still reach a disconnected service.
            serviceBound = false;
        }
    };
    /**
     * When set, the first track (index 0) is played once both the service and the playlist are
     * ready. onCreate sets it to false.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrack;
    TrackInfoTask trackInfoTask;
    /**
     * The uri compared by isNewBadHtml. A live-stream lookup starts only when the item's uri
     * differs from this value. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Records a refresh animation that was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is available.
     */
    private boolean refreshPending;
    /**
     * True when the resource arrays describe a playlist that must be expanded and saved by the
     * playlist manager, rather than built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item. It is saved in the instance
     * state so the menu stays the same after recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    boolean showingTrackInfo;
    /**
     * The last text passed to setTrackTitle. It is kept so the title can be restored after
     * recreation and compared against the no_track string.
     */
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int swatchColor;
    private int toolbarColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * pendingType and pendingPosition hold a ringtone request (type 1, 2 or 3, and a playlist
     * position) while a permission prompt is pending. -1 means no request is pending. Every path
     * through the permission flow resets them.
     */
    private int pendingType = -1;
    private int pendingPosition = -1;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    private Toast toast = null;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private LocalBroadcastManager broadcastManager;
    private Radio72882.SetRingtoneReceiver ringtoneReceiver;
    /**
     * A track index from the launching intent's AutoPlayTrack extra. -1 means none. It is used
     * once by onServiceConnected or setupPlaylistList, whichever can play it first.
     */
    private int autoPlayTrack = -1;
    /**
     * A theme-derived id. It is read lazily in onCreate and passed to AppUtils.getAppName to build
     * fallback share text.
     */
    private int stationId = -1;
    private PlayerType displayMode = PlayerType.STREAM;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72882_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
          .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Listens for the ringtone service's result broadcasts. onStart registers it with
     * LocalBroadcastManager and onStop unregisters it.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the one used by requestWriteSettingsPermission when it opens the
        // system write-settings screen. On return, the pending ringtone request continues only if
        // the permission is now held. Otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    setRingtoneWithPermission(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands this screen's playlist to the service before starting it. The PLAY intent
            // carries the playlist's current index, or 0 when there is no playlist, so the service
            // resumes at the selected row.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                      this,
                      audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio72882");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                      null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                      null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                      this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int msgId = R.string.error_no_playlist;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        int msgId = R.string.error_no_playlist;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                String toastMsg;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    toastMsg = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    toastMsg = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, toastMsg);
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                          getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                          getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                          getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // The adapter may report a negative position, for example for a row that no longer maps to
        // an item. Such taps are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio72882");
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // onCreateTrackContextMenu adds each entry with the row position as its item id. -1 is
        // therefore not a track row, and the base class handles it.
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            // Group 6 is track info. The item is stored in pendingTrack, and showDialog(3) opens
            // the progress dialog. onPrepareDialog then reads pendingTrack and starts the matching
            // lookup task.
            case 6:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingTrack = item;
                        showDialog(3);
                    }
                }
                break;
            // Groups 1, 2 and 3 are ringtone, notification and alarm. On Android M and later, the
            // system write-settings permission is checked first. Without it, the request is stored
            // and the user is sent to grant it; onActivityResult resumes the request.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Group 4 shares the item. buildNowPlayingText wraps the text in the listening_to
            // string, and the code falls back to the app name when that result is empty.
            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String text = buildNowPlayingText(item);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to,
                                  AppUtils.getAppName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            int msgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int msgId = R.string.error_no_playlist;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Group 11 downloads a non-live, downloadable item and plays it afterwards. The PLAY
            // intent, wrapped in a PendingIntent, carries the track index, player type, playlist
            // id, manager prefix, optional title, and a second PendingIntent that reloads the
            // saved playlist file first.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null
                      && item.isDownloadable()
                      && !item.type.isLiveStream()) {
                        // Each PendingIntent takes its own code from RequestCodes.next(), so the
                        // system does not match it with an earlier PendingIntent that has the same
                        // intent and request code.
                        int rc = RequestCodes.next();
                        Playlist p = playlist;
                        String title = item.title;
                        Intent iPlay = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY",
                          null, this, AudioService.class);
                        iPlay.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", position);
                        iPlay.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            iPlay.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", p.id);
                        }
                        iPlay.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX",
                          Radio72882_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            iPlay.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
                        }
                        Intent iLoad = Radio72882_PlaylistManager.createLoadIntent(this, "Radio72882_playlist.json");
                        iPlay.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT",
                          PendingIntent.getService(this, RequestCodes.next(), iLoad, 0));
                        PendingIntent pi = PendingIntent.getService(this, rc, iPlay, 0);
                        if (pi != null) {
                            // A bound cache service is called directly. Otherwise the same request
                            // is sent as a DOWNLOAD intent to AudioCacheService, with
                            // AUTOPLAY=true and the PendingIntent to fire when the download is
                            // done.
                            if (cacheService != null) {
                                cacheService.download(item.uri, false, true, pi);
                            } else {
                                Intent intent = new Intent(
                                  "com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD",
                                  null,
                                  getApplicationContext(),
                                  AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", pi);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio72882");
                        } else {
                            int msgId = R.string.error_unable_to_start_audio_service;
                            Toast.makeText(this, msgId,
                              Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Group 12 is a plain download with AUTOPLAY=false. It uses the same bound-or-intent
            // choice as group 11, minus the play PendingIntent.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null
                      && item.isDownloadable()
                      && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                              "com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.startDownload(item.uri);
                        }
                    }
                }
                break;
            // Group 13 cancels a download. This needs a bound cache service, because no intent
            // fallback exists for cancelling.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio72882");
                break;
            // Groups 16 and 17 pause or stop, but only when the service holds this playlist and
            // the chosen row is its current track. A long-press on any other row does nothing.
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent iPause = new Intent(audioService.getPauseAction(),
                          null, this, audioService.getClass());
                        startService(iPause);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent iStop = new Intent(audioService.getStopAction(),
                          null, this, audioService.getClass());
                        startService(iStop);
                    }
                }
                break;
            // Group 18 stops the current track when it is the chosen row, and sets the chosen
            // item's cached size to 0. refreshNeeded records whether either happened, so the list
            // is only redrawn after a change.
            case 18:
                boolean refreshNeeded = false;
                if (audioService != null && playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(servicePlaylist) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        refreshNeeded = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        refreshNeeded = true;
                    }
                    if (refreshNeeded) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, either directly or through a DELETE intent when
            // the cache service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent(
                              "com.mivorio.dev396765.app392115.AudioCache.action.DELETE",
                              null,
                              getApplicationContext(),
                              AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio72882_activity_title);
        // The stub is inflated with the radio controls layout before any button lookups, because
        // the play, pause and stop views only exist after inflation.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // stationId starts at -1, so the theme id is read on the first onCreate.
        if (stationId == -1) {
            stationId = AppUtils.getThemeId(this);
        }

        boolean gettingTrackInfo;
        // Restores the track-info and refresh state saved by onSaveInstanceState. A saved
        // pendingTrack means a lookup was running, so gettingTrackInfo is forced true, which makes
        // the playlist load below use a max age of 0.
        if (savedInstanceState != null) {
            Bundle state = savedInstanceState;
            gettingTrackInfo = state.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = state.getString("LastBad7Html");
            pendingTrack = (AudioItem) state.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = state.getString("TrackInfoTitle");
            trackInfoAlbum = state.getString("TrackInfoAlbum");
            trackInfoArtist = state.getString("TrackInfoArtist");
            trackInfoYear = state.getString("TrackInfoYear");
            trackInfoShoutcast = state.getString("TrackInfoShoutcast");
            trackInfoDescription = state.getString("TrackInfoDescription");
            trackInfoScrollY = state.getInt("TrackInfoScrollY", 0);
            statusText = state.getString("StatusText");
            // The restored title is shown at once, so the screen does not stay blank until the
            // service reports the now-playing text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Only one load runs at a time. If the manager is not busy, the playlist is either loaded
        // from its saved file or built directly from the resource arrays. If the manager is busy,
        // the screen waits for its broadcast and only restores the refresh state.
        if (!Radio72882_PlaylistManager.isBusyLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
              R.array.Radio72882_track_types,
              R.array.Radio72882_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMsecs;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    // 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. This is the max age passed to
                    // the manager on a normal start. While track info is shown or being fetched, 0
                    // is passed instead.
                    maxAgeMsecs = 1000 * 60 * 60 * 24;
                } else {
                    maxAgeMsecs = 0;
                }
                loadPlaylist(maxAgeMsecs);
            } else {
                // A non-expandable playlist is built right here from the files, titles,
                // descriptions and types arrays. The shuffle mode comes from the stored preference
                // and repeat starts at OFF, so the list can be shown without a service round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio72882/radio_playlist_9";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                    R.array.Radio72882_track_files,
                    R.array.Radio72882_track_titles,
                    R.array.Radio72882_track_descriptions,
                    R.array.Radio72882_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                setupPlaylistList();
            }
        } else {
            // With saved state, playlistExpandable and needRefreshAction have already been
            // restored. They are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                  .isExpandable(this,
                    R.array.Radio72882_track_types,
                    R.array.Radio72882_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the refresh animation is started. When the menu does
            // not exist yet, startRefreshAnimation sets refreshPending and the menu starts the
            // animation later.
            if (Radio72882_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager
          .loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
        // The current rotation is recorded from the default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 tells applyToolbarColor to take the color from the toolbar theme.
        applyToolbarColor(-1);
    }


    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog 2 shows the track details and dialog 3 is the indeterminate progress dialog shown
        // during a lookup. The views of dialog 2 are filled in onPrepareDialog, which runs before
        // every showing.
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                  .inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder
                  .setTitle(R.string.track_info_dialog_title)
                  .setView(trackInfoView)
                  .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // OK and cancel both clear showingTrackInfo. It is saved in the instance
                        // state, so a dismissed dialog is not treated as open after recreation.
                        @Override
                        public final void onClick(DialogInterface arg0, int arg1) {
                            showingTrackInfo = false;
                        }

                    })
                  .setOnCancelListener(new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel(DialogInterface dialog) {
                          showingTrackInfo = false;
                      }
                  })
                  .create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and clears the pending
                // item. removeDialog discards the dialog instance, so the next showDialog(3)
                // builds a new one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }

                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // showShareAction is initialized to true, so the share item is forced into the action bar
        // and its icon is replaced.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshMenuItem is only kept while the refresh action applies. startRefreshAnimation and
        // stopRefreshAnimation check it for null, which they do in any state. A refresh requested
        // before this point is started now through refreshPending.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager
          .loadContentAd(this,
            (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Builds the long-press menu for a row. Each entry uses the action's group id and the row
     * position as its item id, which onContextItemSelected decodes. As the fields are initialized,
     * only the track-info (6) and share (4) entries are added.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                  R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, which hasTelephony reports.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The lookup task is cancelled and the fields cleared, so a late callback does not show a
        // dialog for a destroyed activity. The service reference is dropped here too, because
        // onServiceDisconnected only clears serviceBound.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position first, because expandPlaylist replaces the
            // playlist and setupPlaylistList later restores the position from preferences.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio72882");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                      null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Share text is built from the service's now-playing text when it holds a current
            // track. The no_track placeholder is skipped, and for a remote item the uri is
            // appended. Otherwise the text comes from this playlist's current item, and last of
            // all from the app name.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null
                      && trackTitle.length() > 0
                      && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null
                      && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if (playlist != null
                  && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to,
                      AppUtils.getAppName(Radio72882.this, stationId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The visible list position is saved on every pause, so restoreListPosition can return to
        // it.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section (artist, album, year, shoutcast, description) has a heading, a
                // divider line and a text view. A section is shown only when its string is
                // non-empty. After applyTrackInfo, artist, album and year are empty strings, so
                // those sections are hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }

                    View artistHeading =
                      trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine =
                      trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading =
                      trackInfoView.findViewById(R.id.album_heading);
                    View albumLine =
                      trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading =
                      trackInfoView.findViewById(R.id.year_heading);
                    View yearLine =
                      trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading =
                      trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine =
                      trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                      trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                      trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            String allDesc = trackInfoDescription;
                            tv.setText(allDesc);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (sv != null) {
                                // The scroll is posted so it runs on a later pass of the UI
                                // thread, after the new description text has taken effect. The
                                // saved offset from trackInfoScrollY is then applied to the scroll
                                // view.
                                sv.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Each showing of the progress dialog starts the lookup for pendingTrack. There
                // are three kinds: live streams, assets packaged with the app, and other items
                // fetched by uri. Every path ends in showTrackInfo or in an error runnable, which
                // closes the progress dialog.
                AudioItem item = pendingTrack;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String html = item.uri;
                        // A live stream is only queried when its uri differs from lastBadHtml.
                        // Otherwise the dialog is shown at once with TrackInfo.empty(), so only
                        // the item's own title and description appear.
                        boolean isNew = isNewBadHtml(html);
                        if (isNew) {
                            pendingTrack = item;
                            TrackLoadCallback callback = new TrackLoadCallback(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            String[] location = new String[1];
                            location[0] = item.uri;
                            streamTask.execute(location);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingTrack = item;
                        MetadataLoadCallback callback = new MetadataLoadCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String fileName = item.uri;
                                // Asset paths are relative to the playlist folder. With folder
                                // "music" and uri "a.mp3", the file opened is "music/a.mp3". With
                                // no folder, or an empty one, the uri is used as it stands.
                                String assetPath = playlist != null ? playlist.folder : null;
                                if (assetPath != null && !"".equals(assetPath)) {
                                    fileName = assetPath + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioex) {
                                ioex.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                            trackInfoTask = remoteTask;
                            String[] location = new String[1];
                            location[0] = item.uri;
                            remoteTask.execute(location);
                        }
                    }
                } else {
                    // Reached when the dialog is shown without a pending item, for example after
                    // recreation when nothing was saved under "GettingTrackInfo".
                    if (handler != null) {
                        handler.post(new UnableTrackInfoRunnable(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        // The request codes are the pendingType values passed to requestPermissions: 1 ringtone, 2
        // notification, 3 alarm. The stored pendingPosition selects the track. The pending request
        // is cleared afterwards whatever the result, including the default case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                  && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is reread when the activity returns. If the manager reports
        // EXPANDED, the playlist is expanded again. If it reports SAVED, the saved file is loaded
        // with a one-day max age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio72882_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change retains the instance. onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A running lookup is saved by its item. After recreation, onCreate sees it and treats
        // track info as still being fetched.
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is only read while the info dialog is open, because the scroll view
        // only holds a meaningful offset then. Otherwise the last stored value is kept.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View sv = trackInfoView.findViewById(R.id.scrollview);
                if (sv != null) {
                    int y = sv.getScrollY();
                    trackInfoScrollY = y;
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        displayMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding keeps the service from being bound twice when onStart runs again before
        // the connection arrives. Both flags are reset in onStop after unbinding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev396765.app392115.audio.action.START",
              null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if its field is null. onStop unregisters and nulls all
        // three, so every start/stop pair registers them once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Radio72882.SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.Radio72882.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72882.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72882.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Brings the controls up to date when the service is already bound, because
        // onServiceConnected will not run again in that case.
        updatePlaybackUi();
    }

    /**
     * Compares the cache service's records for every playlist item with the cache files on disk
     * and the current playback state, on a background thread. The Boolean result says whether
     * anything changed, and onPostExecute then redraws the list unless the task was cancelled.
     * activity must be assigned before execute is called.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio72882 activity;

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean notifyDataSetChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // online comes from isWifi and downloadsAllowed from isConnected. So a cached file
                // only counts as available on Wi-Fi and when it exists, while queued downloads may
                // start on any connection.
                boolean online = NetworkState.isWifi();
                boolean downloadsAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // The service's current item only matters when it is playing this playlist.
                    // Otherwise an empty item is used for matching, so no row is treated as
                    // current.
                    boolean isActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    if (isActive) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.matches(audioItem);

                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // A row marked cached loses the flag when its file is missing or
                                // the device is off Wi-Fi. A row in state DOWNLOADED gets the flag
                                // when its file is present, and is otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    boolean isCached = online &&
                                      activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isCached) {
                                        activity.cacheService.setItemFlag(key, false);
                                        notifyDataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = online &&
                                      activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isCached) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    notifyDataSetChanged = true;
                                }
                                CacheItem.CacheState currentState = cacheItem.state;
                                // A QUEUED, downloadable, non-live item starts downloading while
                                // connected. A row still marked PLAYING or STREAMING that is not
                                // the active current track is set to STOPPED, so only one row
                                // shows playback.
                                if (downloadsAllowed &&
                                  currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if (currentState == CacheItem.CacheState.PLAYING ||
                                  currentState == CacheItem.CacheState.STREAMING) {
                                    if (!isActive || !isCurrent) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        notifyDataSetChanged = true;
                                    }
                                }
                            }
                            // The active current row takes its state from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused. This is written on
                            // every pass, so the list is redrawn whenever a current track is
                            // playing or paused.
                            if (isActive && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    notifyDataSetChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    notifyDataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    boolean isCached = online &&
                                      activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!isCached) {
                                        activity.cacheService.setItemFlag(key, false);
                                        notifyDataSetChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = online &&
                                      activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (isCached) {
                                        activity.cacheService.setItemFlag(key, true);
                                    } else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    notifyDataSetChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return notifyDataSetChanged;
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean notifyDataSetChanged = (Boolean) result;
            if (!isCancelled() && notifyDataSetChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving. The
        // screen's shuffle and repeat changes thereby persist to the JSON file.
        if (playlistExpandable) {
            if (!Radio72882_PlaylistManager.isBusySaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // These view references are dropped, so the next update looks them up again.
        // updatePlaybackUi only refreshes the title when trackTitleView is null, so this also
        // makes the next start re-read the now-playing text.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Updates the seek bar and time once a second while the service is playing. It posts itself
     * again with a 1000 ms delay after each run and stops rescheduling once playback stops. A
     * position of -1 shows "0:00".
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatPosition(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000);
                    }
                } else {
                    isTimeDisplayEnabled();
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(formatPosition(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(positionUpdater, 1000);
                    }
                }
            }
        }

    };

    // Called from the track info callbacks.
    static void showTrackInfoOf(Radio72882 radio, AudioItem item, TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    /**
     * Each of these helpers clears one field of the given activity and returns the cleared value,
     * so a callback can reset state in a single expression.
     */
    static int resetTrackInfoScroll(Radio72882 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio72882 radio) {
        radio.pendingTrack = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio72882 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Turns the lookup result into the strings the info dialog shows. With stream info, the song
     * title goes two line separators below the item title, and the shoutcast block lists status,
     * listeners, peak, max and bitrate, one per line. Status reads online when trackInfo.status is
     * non-zero. Artist, album and year are always set empty.
     */
    private void applyTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String shoutcast;
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + newLine + newLine + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            int onlineId = trackInfo.status;
            String status = getString(onlineId != 0 ?
              R.string.metadata_status_online :
              R.string.metadata_status_offline);
            shoutcast = status + newLine + getString(R.string.metadata_current_listeners,
              trackInfo.currentListeners, trackInfo.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners,
              trackInfo.peakListeners) + newLine + getString(R.string.metadata_max_listeners,
              trackInfo.maxListeners) + newLine + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The new shuffle mode goes to this screen's playlist and the service's playlist, which can be
     * different objects. It is also stored under PLAYLIST_MODE as the enum name, which
     * getShuffleMode reads back with valueOf.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMsg) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Like setShuffleMode, but the service applies repeat itself through setRepeatMode, and the
     * value is stored under REPEAT_MODE. A null message skips the toast, which the options menu
     * uses.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMsg != null && toastMsg.length() > 0) {
            showToast(toastMsg);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. A separate
     * cancel listener covers back-press and outside-touch dismissal.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        Dialog dialog = new AlertDialog.Builder(this)
          .setMessage(message)
          .setPositiveButton(android.R.string.ok, onClickListener)
          .setNegativeButton(android.R.string.cancel, onClickListener)
          .setOnCancelListener(onCancelListener)
          .create();
        dialog.show();
    }

    private void updatePlayButtons(boolean isPlaying) {
        // The pause button shows only while the service is playing this screen's playlist. In
        // every other case the play button shows, including when another playlist is playing.
        boolean activePlaylist = (isPlaying && isPlaylistActive());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (activePlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (activePlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The manager is asked to load Radio72882_playlist.json. Its result comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72882.PlaylistManager.action.LOAD",
          null, this, Radio72882_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME",
          "Radio72882_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS",
          maxAgeMillis);
        startService(intent);
    }

    /**
     * Can be called from lookup callbacks, so the dialog work is posted to the handler. There the
     * progress dialog is removed, the strings are filled, the scroll is reset to the top and
     * dialog 2 is shown. The task and pending item are cleared at once, so a second result is not
     * mistaken for a running lookup.
     */
    private void showTrackInfo(AudioItem item, TrackInfo trackInfo) {
        final TrackInfo ti = trackInfo;
        final AudioItem i = item;
        trackInfoTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(i, ti);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Radio",
                      "Show Track Info",
                      isNewBadHtml(i.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    // Brings the service's playlist in line with a freshly loaded one.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Called after playlist has already been set to newPlaylist. When the service
                // still holds an older equivalent playlist, the current track is carried over to
                // the new one. A service playing an unrelated playlist is left untouched: the
                // early return also skips setPlaylist.
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if the item at that index is what
                    // the service is actually playing. Otherwise the playing item is looked up in
                    // the new playlist, by item and then by uri. Example: index 4 holds X but Y is
                    // playing, and Y sits at index 2 in the new list, so the new current index is
                    // 2.
                    if (trackIndex == -1 ||
                      !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem newItem = audioService.getCurrentItem();
                        if (newItem != null) {
                            trackIndex = newPlaylist.indexOf(newItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(newItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied into the new playlist, so rows and saved
                // preferences show the right state before the next broadcast.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Handles the playlist manager's results. A loaded or expanded playlist replaces the screen's
     * playlist, keeping the screen's repeat and shuffle choices, and is passed to the service and
     * the adapter. A missing saved playlist triggers an expansion, and an expansion error stops
     * the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app392115.Radio72882.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasActive must be computed before playlist is replaced. It compares the service
                // with the old playlist, and a service that has no playlist yet also counts as
                // active.
                boolean wasActive = (audioService != null) &&
                  ((audioService.getPlaylist() == null) ||
                  audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio72882_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylistList();
                    // A freshly loaded playlist is saved right away, so the file reflects the
                    // repeat and shuffle modes applied above.
                    savePlaylist();
                    if (wasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekBarEnabled();
                    isTimeDisplayEnabled();
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            } else if ("com.mivorio.dev396765.app392115.Radio72882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so one is expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app392115.Radio72882.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasActive = (audioService != null &&
                  (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist =
                  Radio72882_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    // No save is needed here, because expandPlaylist sends
                    // SAVE_AFTER_EXPANDING=true with the expand request.
                    setupPlaylistList();
                    if (wasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                stopRefreshAnimation();
            } else if (!"com.mivorio.dev396765.app392115.Radio72882.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app392115.Radio72882.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Applies the audio service's broadcasts to the controls. Every broadcast is ignored unless
     * the service is playing this screen's playlist, so another screen's playback never changes
     * this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show the pause button and stop the blink. Preparing also
                // resets the position to 0:00. Stopped resets the seek bar and clears the title
                // unless it is already the no_track text. Paused shows the play button and starts
                // the blink. In every case the list is then redrawn, so the row states follow.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        isSeekBarEnabled();
                        isTimeDisplayEnabled();
                        updatePlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position defaults to 0 when the extra is missing. Without a seek bar, only
            // the time text changes.
            if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatPosition(seekPosition));
                    return;
                }
                isTimeDisplayEnabled();
                int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                setCurrentTimeText(formatPosition(seekPosition));
                return;
            }
            if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                String text = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. While the service is
                // stopped and the title shows something other than no_track, incoming text is
                // blanked, matching the Stopped case above.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }
            // Only ERROR shows its message. TRACK_CHANGED reaches this point and is ignored.
            if (!"com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The adapter is created on the first call and reused afterwards by swapping in the new
     * playlist, which keeps the RecyclerView's adapter instance stable. The stored scroll position
     * is restored after each swap.
     */
    private void setupPlaylistList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72882);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // By Java precedence this reads as stopped || (paused && !isCurrentPlaylist). A
                // stopped service always autoplays, while a paused one only autoplays when it
                // holds a different playlist. autoPlayTrack is cleared whether or not it played.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track or a pending request there is nothing to start, so the
                // method returns with autoPlayPending unchanged.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", Context.MODE_PRIVATE);
        return prefs;
    }

    /**
     * Seeds the manager with an empty playlist that carries this screen's name, source, shuffle
     * mode and owner. The manager then fills it from the four resource arrays and saves it as
     * Radio72882_playlist.json. The animation starts now and stops when PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72882.PlaylistManager.action.EXPAND",
          null, getApplicationContext(), Radio72882_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio72882/radio_playlist_9";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio72882_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID",
          R.array.Radio72882_track_files);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID",
          R.array.Radio72882_track_titles);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Radio72882_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Radio72882_track_types);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME",
          "Radio72882_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72882.PlaylistManager.action.SAVE",
          null, this, Radio72882_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME",
          "Radio72882_playlist.json");
        // The manager takes the playlist from its static current slot, so it has to be set before
        // the SAVE intent is sent.
        Radio72882_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Formats an item as "title (artist, album, year)", leaving out the empty parts. Examples:
     * artist A and year 1999 give "Song (A, 1999)", and year alone gives "Song (1999)". A remote
     * item gets " " and its uri appended. An item without a title falls back to its uri. The
     * result is always wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    String details = title + " (";
                    if (haveArtist) {
                        details += artist;
                        if (haveAlbum) {
                            details += ", " + album;
                        }
                        if (haveYear) {
                            details += ", " + year;
                        }
                    } else if (!haveAlbum) {
                        if (haveYear) {
                            details += year;
                        }
                    } else {
                        details += album;
                        if (haveYear) {
                            details += ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (item.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void playTrack(int position) {
        if (playlist != null) {
            // The playlist's current index is moved first. The service is then given the updated
            // playlist, so its state matches the PLAY intent's TRACK_INDEX.
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                  this,
                  audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", position);
                startService(intent);
                // Dropping the title view reference makes the next updatePlaybackUi fetch the new
                // track's now-playing text.
                trackTitleView = null;
                // If the service is not bound, the same PLAY intent is used to bind it.
                // onServiceConnected then refreshes the UI, and updatePlaybackUi is called
                // directly only when already bound.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void updatePlaybackUi() {
        // Only runs when the service holds this playlist. The title is read only when no title
        // view is cached. The position comes from the service, with -1 shown as 0:00, and
        // positionUpdater is scheduled while playing.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String formattedPosition;
                if (seekPosition != -1) {
                    formattedPosition = TimeFormatter.format(seekPosition);
                } else {
                    formattedPosition = "0:00";
                }
                setCurrentTimeText(formattedPosition);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(positionUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void startRefreshAnimation() {
        // Before the options menu exists there is no item to animate, so refreshPending records
        // the request for onCreateOptionsMenu. The flag is saved in the instance state.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The position saved by saveListPosition, from this activity's own preferences. It
            // defaults to the top row.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is completely visible, for example an empty list or a very tall row.
            // The top row is saved instead. The playlist's playback state name and current index
            // are stored alongside.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored PLAYLIST_MODE wins when present. Without a stored value, the mode is taken from
     * this playlist, then from the service, then defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String saved = prefs.getString("PLAYLIST_MODE", null);
            if (saved != null) {
                mode = Playlist.ShuffleMode.valueOf(saved);
            }
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * True only when the service is bound, a playlist exists, and the service's playlist is the
     * same as this one by isSamePlaylist. Broadcasts, buttons and blinking all depend on this
     * check.
     */
    private boolean isPlaylistActive() {
        boolean result = (audioService != null) &&
          (playlist != null) &&
          playlist.isSamePlaylist(audioService.getPlaylist());
        return result;
    }

    private boolean isNewBadHtml(String html) {
        boolean isNew = (html != null) && !html.equals(lastBadHtml);
        return isNew;
    }

    private boolean isCachedFileAvailable(String fileName) {
        // All four checks must pass: a bound cache service, a non-empty name, and an existing file
        // at the path the service builds from that name.
        return cacheService != null && fileName != null && fileName.length() > 0
          && new File(cacheService.getFilePath(fileName)).exists();
    }

    private boolean canWriteSettings() {
        // Before Android M, writing system settings needs no runtime grant, so this returns true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The request is stored before the prompt. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult resumes the request. Cancel, back or any
     * other button clears it.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        int msgId = R.string.write_settings_permission_request;
        showPermissionDialog(getString(msgId),
          new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(DialogInterface dialog, int which) {
                  switch (which) {
                      case DialogInterface.BUTTON_POSITIVE:
                          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                          intent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
                          startActivityForResult(intent, 50);
                          break;
                      case DialogInterface.BUTTON_NEGATIVE:
                          pendingType = -1;
                          pendingPosition = -1;
                          break;
                      default:
                          pendingType = -1;
                          pendingPosition = -1;
                          break;
                  }
              }
          }, new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(DialogInterface dialog) {
                  pendingType = -1;
                  pendingPosition = -1;
              }
          });
    }

    /**
     * Setting a sound needs WRITE_EXTERNAL_STORAGE at run time. The request type (1, 2 or 3) is
     * used as the permission request code, so onRequestPermissionsResult can map it back to a
     * ringtone kind. When a rationale is due, it is shown first. With the grant already held, the
     * sound is set at once and the request cleared.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingType = type;
        pendingPosition = position;
        int permissionCheck = ContextCompat
          .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                int msgId = R.string.file_save_permission_request;
                showPermissionDialog(getString(msgId),
                  new DialogInterface.OnClickListener() {
                      @Override
                      public final void onClick(DialogInterface dialog, int which) {
                          switch (which) {
                              case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat.requestPermissions(Radio72882.this,
                                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingType);
                                  break;
                              case DialogInterface.BUTTON_NEGATIVE:
                                  pendingType = -1;
                                  pendingPosition = -1;
                                  break;
                              default:
                                  pendingType = -1;
                                  pendingPosition = -1;
                                  break;
                          }
                      }
                  }, new DialogInterface.OnCancelListener() {
                      @Override
                      public final void onCancel(DialogInterface dialog) {
                          pendingType = -1;
                          pendingPosition = -1;
                      }
                  });
            } else {
                ActivityCompat.requestPermissions(this,
                  new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  type);
            }
        } else {
            switch (type) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * One Toast instance is reused, and each call only replaces its text. Null or empty messages
     * are ignored.
     */
    private void showToast(String toastMsg) {
        if (toastMsg != null && toastMsg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMsg);
                toast.show();
            }
        }
    }

    // -1 means no override: the color comes from the toolbar theme.
    private void applyToolbarColor(int overridePrimaryColorValue) {
        // With -1 the primary color is read from the toolbar theme, and if that theme attribute
        // resolves to 0 the previous toolbarColor stays. The secondary color is derived from the
        // chosen primary. The play, pause and stop icons and the two text views are then tinted
        // with toolbarColor.
        if (overridePrimaryColorValue == -1) {
            int ti = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (ti != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, ti));
            }
        } else {
            toolbarColor = overridePrimaryColorValue;
        }
        toolbarAccentColor = toolbarColor;
        int ti = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (ti != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, ti), toolbarColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primary, int primaryDark) {
        // A primary of -1 leaves the control bar background alone. primaryDark is passed on as the
        // override, so a -1 there falls back to the theme color.
        if (primary != -1) {
            swatchColor = primary;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(primaryDark);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private static String getEventName() {
        // Always returns "radio_event".
        String name = "Radio";
        name = name.toLowerCase();
        return name + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Alternates the time view between visible and invisible on each tick. blinkVisible starts
     * false, so the first tick hides the text. It does nothing until currentTimeView has been
     * looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                int vis = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(vis);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // The view is forced visible after stopping, because the last tick may have left the
            // time hidden.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private static String formatPosition(int position) {
        return TimeFormatter.format(position);
    }

    private static boolean isSeekBarEnabled() {
        return false;
    }

    private static boolean isTimeDisplayEnabled() {
        return true;
    }

    private static boolean isNowPlayingTextEnabled() {
        return true;
    }

    /**
     * Returns false, so every setAutoPlay(isCacheEnabled()) call in this class turns service
     * autoplay off.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * When the cache service connects, the service and the bound flag are stored and two file
     * names are passed to it: setCurrentFile first, then mergeAndDeleteCache. On disconnect the
     * flag and the observer are cleared, but cacheService itself is kept.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                       IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio72882_cache.dat");
            isCacheEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheObserver = null;
            isCacheEnabled();
        }
    };

    private AudioCacheService cacheService;

    private boolean cacheBound;

    private InfoTask cacheObserver;

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks run in order: external storage must be mounted, a playlist must exist, the position
     * must be valid, the item must not be a live stream, and a ringtone needs telephony. Only then
     * does SetRingtoneService receive the item, the playlist folder and the ringtone type. Its
     * result arrives as a local broadcast.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            int msgId = R.string.unable_to_set_no_external_storage;
            Toast.makeText(Radio72882.this,
              getString(msgId, getRingtoneTypeLabel(ringtoneType)),
              Toast.LENGTH_LONG)
              .show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    int msgId = R.string.unable_to_set_live_stream;
                    Toast.makeText(Radio72882.this,
                        getString(msgId, getRingtoneTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG)
                        .show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    int msgId = R.string.unable_to_set_ringtone_on_wifi;
                    Toast.makeText(Radio72882.this,
                      msgId,
                      Toast.LENGTH_LONG)
                      .show();
                } else {
                    Intent intent = new Intent(Radio72882.this,
                      SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                int msgId = R.string.error_could_not_get_selected_item;
                Toast.makeText(Radio72882.this, msgId,
                  Toast.LENGTH_LONG).show();
            }
        } else {
            int msgId = R.string.error_no_playlist;
            Toast.makeText(Radio72882.this, msgId, Toast.LENGTH_LONG)
              .show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels. Any other value throws
     * IllegalArgumentException. setAsSound, which passes its ringtoneType here, is called in this
     * class only with those three types.
     */
    private String getRingtoneTypeLabel(int type) {
        int msgId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                msgId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                msgId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                msgId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(msgId);
    }

    private boolean hasTelephony() {
        // When no TelephonyManager is available, the device is assumed to have telephony.
        // Otherwise a phone type of PHONE_TYPE_NONE counts as no telephony.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return true;
    }
}

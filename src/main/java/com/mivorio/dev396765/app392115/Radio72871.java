/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives a bound
 * AudioService through start intents while mirroring its local broadcasts in the track title, time
 * text, seek bar and buttons. The playlist is either built on the spot from resource arrays or,
 * when Playlist.isExpandable says so, loaded, expanded and saved by the Radio72871_PlaylistManager
 * service; its broadcasts replace the playlist field and resync the service. A second bound
 * AudioCacheService handles per-track download, delete and cache-size changes from the row context
 * menu. Track info is fetched by background tasks behind progress dialog 3 and then shown in
 * dialog 2, and setting a track as a system sound first passes the write-settings and storage
 * permission checks. Services are bound and receivers registered in onStart and released in
 * onStop, while dialog, spinner and title state travel through the saved-instance Bundle.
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
import android.support.v4.view.MenuItemCompat;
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
 * The activity answers the control buttons through onClick, row taps through onItemClick and row
 * long-presses through onCreateTrackContextMenu; refreshPlaylistView passes it to PlaylistAdapter
 * as both listeners.
 */
public class Radio72871 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * -1 means not yet set. onCreate fills it from AppUtils.getThemeId, and the share paths pass
     * it as the second argument of AppUtils.getAppName.
     */
    int defaultColor = -1;
    private int toolbarColor;
    /**
     * Starting value only; applyThemeColors overwrites both colour fields before either is used to
     * tint views.
     */
    private int themeColor = -536870913;
    private int themeAccentColor = -536870913;
    /**
     * Records which sound type (1 ringtone, 2 notification, 3 alarm) and which playlist row a
     * permission flow is working on, because the answer arrives later in onActivityResult or
     * onRequestPermissionsResult. Both -1 means no flow is pending, and every exit path resets
     * both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Set in playerConnection.onServiceConnected and cleared in onDestroy; most controls silently
     * do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * True between cacheConnection's connect callback and the unbind in onStop; onStart binds the
     * cache service only while it is false.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so quick repeated mode changes replace the shown text instead
     * of queueing a toast per tap.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so its background loop stops checking items.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Root view of track-info dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description area, written to the Bundle and reapplied by a posted
     * scrollTo when dialog 2 is prepared again.
     */
    int trackInfoScrollY;
    /**
     * Text blocks shown in dialog 2. populateTrackInfo fills them and they go through the Bundle,
     * so a recreated activity can rebuild the dialog without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null from the moment the "track info" menu entry is
     * chosen until the task reports back or is cancelled. Saved as "GettingTrackInfo" so a
     * restored activity knows a fetch was under way.
     */
    AudioItem pendingTrack;
    /**
     * The running fetch task, kept so the progress dialog's cancel and onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * The URI that isNewBadHtml compares against; volatile so a write made on another thread is
     * visible to the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from Radio72871_PlaylistManager instead of being built in
     * onCreate; it gates saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshPlaylistView and playerConnection start track 0 once the service and
     * playlist are both present, then clear it.
     */
    private boolean autoPlayPending;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept so the spinner can be expanded and collapsed on it; null while
     * the menu has not been built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request made while refreshMenuItem was still null; onCreateOptionsMenu honours it
     * once the item exists.
     */
    private boolean refreshSpinning;
    /**
     * Whether the refresh item stays in the options menu; true only for expandable playlists.
     */
    private boolean needsRefresh;
    /**
     * True while dialog 2 is on screen; both dialog buttons clear it, and onCreate restores it to
     * choose the playlist load age.
     */
    boolean showingTrackInfo;

    /**
     * Shared by all instances; isParentReachable queries it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean ready = true;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private InfoTask dialogTask;


    /**
     * Last text put in the track title view, kept even when the view is missing so it can be saved
     * and reapplied; the receiver also compares it with the no_track string to decide whether to
     * blank the title.
     */
    private String statusText;
    /**
     * Views looked up lazily and cached; onStop nulls trackTitleView and seekBar so they are
     * looked up again later.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * serviceBound is set by the connect callback; bindRequested is set as soon as bindService is
     * called, so a second onStart before the callback does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the row context menu: each false flag leaves its entry out of
     * onCreateTrackContextMenu and makes onContextItemSelected ignore its group.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Controls whether the options-menu share item is pinned in the action bar or removed.
     */
    private boolean shareInActionBar = true;

    /**
     * Display rotation captured in onCreate; -1 if no display was available.
     */
    private int rotation = -1;
    /**
     * Row index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * consumed once by refreshPlaylistView or playerConnection.
     */
    private int autoPlayTrack = -1;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // If permission is now granted and a sound request is still pending, the flow continues to
        // the storage check; otherwise the pending request is dropped. Every request code, 50
        // included, still reaches super.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        checkStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72871_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The reachability answer comes from the shared static checker, queried with the key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // A null view is ignored; otherwise the clicked view's id picks the action.
        if (v != null) {
            final int viewId = v.getId();

            if (viewId == R.id.play) {
                // Play needs the bound service: it hands over the whole playlist and starts at the
                // playlist's current index, or 0 with no playlist, and sends player type 3 both on
                // the service field and as an intent extra.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent audio = new Intent(audioService.getPlayAction(), null, Radio72871.this, audioService.getClass());
                    audio.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    audio.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                    startService(audio);

                    // Analytics: track when user uses player service
                    getEventName();
                    getActivityTitleForAnalytics();
                    // Event category is the activity type "Radio", action "Play", label the class
                    // name.
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio72871");
                }

            } else if (viewId == R.id.pause) {
                // Pause and stop are sent only when the service is bound; otherwise the tap does
                // nothing.
                if (audioService != null) {
                    Intent audio = new Intent(audioService.getPauseAction(), null, Radio72871.this, audioService.getClass());
                    startService(audio);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent audio = new Intent(audioService.getStopAction(), null, Radio72871.this, audioService.getClass());
                    startService(audio);
                }

            } else if (viewId == R.id.prev) {
                // When the service is playing this same list, prev goes to the service. Otherwise
                // only the local cursor moves and the rows are redrawn so the current-row
                // highlight follows; with no playlist the user gets a toast.
                if (isCurrentPlaylist()) {
                    Intent audio = new Intent(audioService.getPreviousAction(), null, Radio72871.this, audioService.getClass());
                    startService(audio);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isCurrentPlaylist()) {
                    Intent audio = new Intent(audioService.getNextAction(), null, Radio72871.this, audioService.getClass());
                    startService(audio);
                } else if (playlist != null) {
                    // Same choice as prev; a local advance is tagged MANUAL so the playlist can
                    // tell it apart from an automatic end-of-track advance.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // The indicator toggles between the two modes, and setPlaylistMode also persists
                // the choice and shows the matching toast.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(
                            Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. No playlist or a
                // null mode counts as OFF, so the first tap in that state turns on ONE_TRACK.
                final Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu stores the playlist position as the item id and the action as
        // the group id. Id -1 is not a row entry and goes straight to super.
        final int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Branches that need a service started build the intent here; it is started once after the
        // switch, and only if some branch set it.
        Intent audio = null;
        switch (item.getGroupId()) {
            // Only records the item and opens progress dialog 3; the fetch itself starts when
            // onPrepareDialog runs for that dialog.
            case 6: // show track info
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        pendingTrack = selected;
                        showDialog(3);
                    }
                }
                break;

            case 1: // ringtone
                // Each sound type first needs write-settings permission, then storage permission,
                // then setAsSound. Example: group 2 on a device where canWrite is false calls
                // requestWriteSettingsPermission(2, index), the user comes back through
                // onActivityResult(50), and checkStoragePermission(2, index) carries on.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4: // share
                // Builds a text/plain ACTION_SEND from the row's title, artist, album, year and
                // remote URI; a missing playlist or item gives a toast and nothing is sent.
                if (shareEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            String shareString = buildNowPlayingText(selected);
                            if (shareString.length() == 0) {
                                shareString =
                                        getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, shareString);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;

            // Groups 14 and 15 both play the long-pressed row.
            case 14: // play track
            case 15:
                playTrack(index);
                // Analytics: track when user uses player service
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio72871");
                break;

            case 16: // pause
                // Pause and stop act only when the service is playing this list and the row is its
                // current track; otherwise no intent is built. Auto-play is switched off first so
                // the service does not move on by itself.
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audio = new Intent(audioService.getPauseAction(), null, Radio72871.this, audioService.getClass());
                }
                break;

            case 17: // stop
                if (audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audio = new Intent(audioService.getStopAction(), null, Radio72871.this, audioService.getClass());
                }
                break;

            case 18: // clear cache file
                // If the row is the track now playing, playback stops before its cache size is set
                // to 0. Any other row is only changed when the cache service is bound. Rows are
                // redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        changed = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 12: // start cache download
                // Downloads are only for downloadable, non-live items. A bound cache service is
                // called directly; otherwise the same request goes out as a DOWNLOAD intent with
                // AUTOPLAY false.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(selected.uri);
                        } else {
                            audio = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            audio.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", selected.uri);
                            audio.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
                        }
                    }
                }
                break;

            case 13: // cancel cache download
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (playlist != null && audioCacheService != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        audioCacheService.cancelDownload(selected.uri);
                    }
                }
                break;

            case 19: // delete cache file
                // Same direct-or-intent choice as the download branch, using the DELETE action.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(selected.uri);
                        } else {
                            audio = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            audio.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", selected.uri);
                        }
                    }
                }
                break;

            case 11: // start cache playback
                // Download-then-play: a PLAY intent for this row is wrapped in a PendingIntent
                // that the cache service receives with autoplay on, so playback can start once the
                // file is ready. A second PendingIntent that loads the saved playlist file is
                // nested inside it. Each PendingIntent gets its own RequestCodes.next() code so
                // the two do not match each other.
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final Playlist p = playlist;
                        final String title = selected.title;
                        Intent play = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", index);
                        play.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                        if (p != null) {
                            play.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", p.id);
                        }
                        play.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio72871_PlaylistManager.getPrefsPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
                        }

                        Intent loadPlaylistIntent = Radio72871_PlaylistManager.createLoadIntent(Radio72871.this, "Radio72871_playlist.json");
                        PendingIntent loadPlaylistPending = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                        play.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT", loadPlaylistPending);

                        PendingIntent pi = PendingIntent.getService(this, requestCode, play, 0);
                        // A null PendingIntent gives a toast, and no download is requested.
                        if (pi != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selected.uri, false, true, pi);
                            } else {
                                Intent download = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", selected.uri);
                                download.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", pi);
                                startService(download);
                            }

                            // Analytics: track when user uses player service
                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio72871");

                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            default:
                // Groups not listed here, and the built-in ones, go to super.
                return super.onContextItemSelected(item);
        }

        if (audio != null) {
            startService(audio);
        }

        // Any handled group reports the selection as consumed, even when its guards meant nothing
        // was done.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers the three local receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio72871_activity_title);
        // The control strip is inflated from the stub. With the inflated id set to NO_ID, the
        // inflated root keeps the id from its own layout; if inflation gives nothing, the stub is
        // hidden.
        final ViewStub playerControls = (ViewStub) findViewById(R.id.music_controls);
        if (playerControls != null) {
            playerControls.setLayoutResource(R.layout.radio_controls);
            playerControls.setInflatedId(View.NO_ID);
            View playerView = playerControls.inflate();
            if (playerView == null) {
                playerControls.setVisibility(View.GONE);
            }
        }

        boolean trackInfoPending = false;

        // Buttons are cached in fields so updatePlaybackButtons can reuse them, and each sends its
        // clicks to onClick.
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
        // Fixed size lets RecyclerView skip re-measuring itself when the adapter's content
        // changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppUtils.getThemeId(this);
        }

        // Restores the track-info state. A saved pendingTrack means a fetch was interrupted, so it
        // also counts as a pending dialog, which changes the playlist load age chosen below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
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
            // The restored title text is reapplied so the strip does not come back blank.
            if (statusText != null) {
                setTrackTitle(statusText);
            }


            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager service is not already loading, the list is either requested from the
        // saved file or built at once from four parallel resource arrays. Example: a fresh start
        // with no dialog pending asks for a file at most 86400000 ms (24 hours) old; a pending or
        // visible info dialog asks with 0.
        if (!Radio72871_PlaylistManager.isLoading(Radio72871.this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72871_track_types, R.array.Radio72871_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylistFile(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);

            } else {
                // The non-expandable list gets the shuffle mode saved in preferences and repeat
                // OFF; the owner class name ties it to this activity.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio72871/radio_playlist_1";
                Playlist.PlaylistBuilder pb = builder.fromResources(this,
                        R.array.Radio72871_track_files,
                        R.array.Radio72871_track_titles,
                        R.array.Radio72871_track_descriptions,
                        R.array.Radio72871_track_types);
                pb.source = Playlist.PlaylistSource.AUTOMATIC;
                pb.shuffleMode = getPlaylistMode();
                pb.repeatMode = Playlist.RepeatMode.OFF;
                pb.ownerClassName = getClass().getName();
                playlist = pb.build();

                refreshPlaylistView();
            }

        } else {
            // While a load is already running, the expandable flag is only recomputed on a fresh
            // start, since a restored Bundle already carries it; a running expansion gets the
            // spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio72871_track_types, R.array.Radio72871_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Radio72871_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Set up the window layout
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // The window manager's default display gives the current rotation, stored in the rotation
        // field.
        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the colour from the toolbar theme attribute.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        // Dialog 2 shows fetched track info; its OK button and cancel both clear showingTrackInfo
        // so a later save does not bring it back. Dialog 3 is the indeterminate wait while a fetch
        // runs.
        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: // track info progress
                final ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling the wait interrupts the running task, forgets the item and
                    // removes the managed dialog so the next showDialog(3) builds a fresh one.
                    // With no task running, cancel changes nothing here.
                    @Override
                    public void onCancel(DialogInterface dialog) {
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

        // Share is pinned to the action bar with its icon when shareInActionBar is set; otherwise
        // it is removed from the menu.
        if (shareInActionBar) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists, and its reference is stored for
        // the spinner. A spinner request made before the menu existed is shown now.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshSpinner();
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

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    public void onDestroy() {
        // Interrupts any running fetch and drops the references to the item and the service.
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
        int itemId = item.getItemId();
        boolean handled = true;

        switch (itemId) {
            case R.id.shuffle_mode_off:
                // Shuffle items set and persist the mode but leave handled false, so super still
                // receives the item.
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Repeat items count as handled only when a playlist exists; otherwise super gets
            // them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;


            case R.id.stop:
                if (audioService != null) {
                    Intent audio = new Intent(audioService.getStopAction(), null, Radio72871.this, audioService.getClass());
                    startService(audio);
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;


            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // it; expandPlaylist also starts the spinner. The event is logged twice, with and
                // without the class-name label.
                saveListPosition();
                expandPlaylist();

                // Analytics: track refresh event
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", "Radio72871");
                Analytics.trackEvent(getActivityTypeForAnalytics(), "Refresh", null);

                break;

            case R.id.share:
                String text = "";
                // Prefers the service's now-playing text, skipped when it is just the no_track
                // string, then appends the URI of a remote current item. Example: text "Morning
                // Mix" and a remote item give the listening_to text followed by a space and the
                // stream URI. Without a current service track, the local current item is used.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += item1.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Falls back to a "listening to" line built from the app name.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items go to super.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll position and playback snapshot in the activity's private preferences
        // each time the activity leaves the foreground.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each of artist, album, year, shoutcast and description shows its heading,
        // divider line and text only when its value is non-empty, and the title falls back to
        // track_has_no_title. populateTrackInfo always leaves artist, album and year empty, so
        // with its data those three sections stay hidden.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {

            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
                titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title));
            }
            View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
            View artistLineView = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.VISIBLE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingView != null) {
                    artistHeadingView.setVisibility(View.GONE);
                }
                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }

            View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
            View albumLineView = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.VISIBLE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeadingView != null) {
                    albumHeadingView.setVisibility(View.GONE);
                }
                if (albumLineView != null) {
                    albumLineView.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }

            View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
            View yearLineView = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.VISIBLE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeadingView != null) {
                    yearHeadingView.setVisibility(View.GONE);
                }
                if (yearLineView != null) {
                    yearLineView.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }

            View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.VISIBLE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeadingView != null) {
                    shoutcastHeadingView.setVisibility(View.GONE);
                }
                if (shoutcastLineView != null) {
                    shoutcastLineView.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            }

            View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.VISIBLE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);

                    // The restore scroll is posted so it runs after the dialog's views are laid
                    // out; a scroll applied before layout could not reach the stored offset.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                if (descriptionHeadingView != null) {
                    descriptionHeadingView.setVisibility(View.GONE);
                }
                if (descriptionLineView != null) {
                    descriptionLineView.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }


        } else if (id == 3 && pendingTrack != null) {
            // For dialog 3, live streams are queried with StreamInfoTask unless their URI equals
            // lastBadHtml, in which case empty info is shown at once without a fetch.
            final AudioItem item = pendingTrack;
            if (item.type.isLiveStream()) {
                if (isNewBadHtml(item.uri)) {
                    pendingTrack = item;
                    Radio72871StreamInfoListener callback = new Radio72871StreamInfoListener(this, item);
                    trackInfoTask = new StreamInfoTask(callback);
                    trackInfoTask.execute(new String[]{item.uri});
                } else {
                    showTrackInfo(item, TrackInfo.empty());
                }

            } else {
                pendingTrack = item;
                final AudioItem trackItem = pendingTrack;
                Radio72871MetadataListener callback = new Radio72871MetadataListener(this, item);

                // Assets are opened through AssetManager.openFd, prefixed with the playlist folder
                // when there is one. Example: folder "radio" and uri "a.mp3" open "radio/a.mp3". A
                // failure clears the task and item and posts the error task to the main thread.
                if (item.isAsset()) {
                    trackInfoTask = new AssetInfoTask(callback);
                    try {
                        String uri = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            uri = folder + "/" + uri;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(uri);
                        trackInfoTask.execute(new AssetFileDescriptor[]{afd});

                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Radio72871TrackInfoErrorTask(this, item));
                        }
                    }

                } else {
                    // Anything that is neither live nor an asset is fetched by URI with
                    // RemoteInfoTask.
                    trackInfoTask = new RemoteInfoTask(callback);
                    trackInfoTask.execute(new String[]{item.uri});
                }
            }

        } else if (id == 3) {
            // Dialog 3 opened without an item posts the "unavailable" task and logs the error
            // event.
            if (handler != null) {
                handler.post(new Radio72871TrackInfoUnavailableTask(this));
            }
            Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from checkStoragePermission and map to ringtone, notification and
        // alarm; the row is read from pendingTrackIndex because the result callback does not carry
        // it. A denied or empty result sets nothing.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Pending state is cleared for every request code, including those passed to super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react: the ad is refreshed and the stored manager status decides
        // what follows. EXPANDED re-expands, SAVED reloads a file at most 24 hours old, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio72871_PlaylistManager.getStoredStatus(Radio72871.this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(86400000L);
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
        // Marks that a configuration change is retaining state; onPause clears the mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending; onCreate treats its presence as "fetch
        // in progress".
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read and saved only while dialog 2 is showing; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type preference is refreshed each time the activity becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 3; both flags guard it, so a repeated
        // onStart before the connect callback does not bind a second time.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audio = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, Radio72871.this, AudioService.class);
            audio.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
            bindService(audio, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service binding is guarded only by cacheBound, which becomes true in the
        // connect callback.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each local receiver is registered only while its field is null; onStop unregisters it
        // and nulls the field so the next onStart can register again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.Radio72871.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio72871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio72871.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio72871.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio72871.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update UI to current state
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is handed back to the manager for saving unless the manager is
        // already saving or expanding.
        if (playlistExpandable) {
            if (!Radio72871_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding clears both bind flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up afresh; this also makes updatePlayerUi
        // rewrite the title on the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int accentOrTextColor) {
        // -1 means no toolbar colour, in which case the strip background stays as it is. The
        // accent or text colour then goes to applyThemeColors, where -1 again means "resolve from
        // the theme".
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentOrTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        // Analytics: track when user uses music player list item
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent(getActivityTypeForAnalytics(), "Play", "Radio72871");
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Every entry uses the row position as its item id and an action code as its group id;
        // onContextItemSelected decodes both. Invalid positions get no menu entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only when the device reports a phone type.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so no runtime
        // check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * True only when the external storage state is exactly MEDIA_MOUNTED, which excludes read-only
     * mounts.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void checkStoragePermission(int requestCode, int position) {
        // Pending state is stored first because the permission answer arrives later in
        // onRequestPermissionsResult, which reads pendingTrackIndex.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When Android advises a rationale, the request is made only after the user presses
            // OK; cancel or the negative button drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio72871.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                        break;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Permission already held: the sound is set right away and the pending state is cleared.
        switch (requestCode) {
            case 1:
                setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    private void requestWriteSettingsPermission(int requestCode, int position) {
        // Stores the pending request, then offers the system write-settings screen for this
        // package. The return comes back through onActivityResult with request 50, which continues
        // to the storage check.
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    private void showPermissionDialog(final String message,
                                      final DialogInterface.OnClickListener clickListener,
                                      final DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons, so callers tell them apart by checking for
        // BUTTON_POSITIVE; a back-press cancel goes to the separate cancel listener.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setNegativeButton(android.R.string.cancel, clickListener)
                        .setOnCancelListener(cancelListener);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void applyThemeColors(int color) {
        // -1 means no colour was supplied: the primary colour of the toolbar_theme context is
        // used, or themeColor keeps its old value if the attribute does not resolve. The accent
        // starts as the main colour and is replaced by the theme's secondary colour when the
        // attribute resolves.
        if (color == -1) {
            final int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            themeColor = color;
        }

        themeAccentColor = themeColor;

        final int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (attr != 0) {
            themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), themeColor);
        }

        // SRC_IN paints the icons in the colour while keeping their shape's alpha; only themeColor
        // is applied to the views.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(themeColor);
        }

        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(themeColor);
        }

        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // reapplied later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        // Builds "title (artist, album, year)" from whichever parts are non-empty, then appends
        // the URI of a remote item. Example: title "Song", artist "A", no album, year "1999" gives
        // "Song (A, 1999)". An item with no title uses its URI alone, and the result always goes
        // through the listening_to format, even when empty.
        if (item != null) {
            String itemTitle = item.title;
            if (itemTitle != null && itemTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    itemTitle += " (";

                    if (hasArtist) {
                        itemTitle += artist;
                        if (hasAlbum) {
                            itemTitle += ", " + album;
                        }
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemTitle += album;
                        if (hasYear) {
                            itemTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        itemTitle += year;
                    }

                    itemTitle += ")";
                }

                if (item.isRemote()) {
                    if (itemTitle.length() > 0) {
                        itemTitle += " ";
                    }
                    itemTitle += item.uri;
                }

                nowPlayingText = itemTitle;

            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    private void setTimeText(String time) {
        // Looked up lazily and cached; a missing view leaves the call without effect.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void updatePlaybackButtons(boolean playing) {
        // Pause replaces play only when the service is playing and the list it plays is this
        // activity's; playing some other list shows the play button.
        boolean player = playing && isCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (player) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (player) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCached(String uri) {
        // True only when the cache service is bound, the URI is non-empty and a file exists at the
        // path the service gives for it.
        return (audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getFilePath(uri)).exists());
    }

    private void playTrack(int index) {
        // The local cursor moves even if nothing can be played. The item is taken from the
        // adapter, so without an adapter, item or service no intent is sent.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent audio = new Intent(audioService.getPlayAction(), null, Radio72871.this, audioService.getClass());
            audio.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", index);
            startService(audio);
            // Nulling the cached title view makes updatePlayerUi write the new now-playing text,
            // since it sets the title only when that field is null.
            trackTitleView = null;

            // Not yet bound: bind with the same play intent and let the connect callback update
            // the UI; bindRequested keeps onStart from binding again.
            if (!serviceBound) {
                bindRequested = true;
                bindService(audio, playerConnection, Context.BIND_AUTO_CREATE);

            } else {
                // Update UI to current state
                updatePlayerUi();
            }
        }
    }

    private void setAsSound(int index, int type) {
        // Checks in order: storage mounted, playlist present, valid index, not a live stream, and
        // telephony for ringtones. Each failure shows its own toast. A passing item goes to
        // SetRingtoneService with the playlist folder and RingtoneManager type.
        if (isExternalStorageMounted()) {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean allowed = hasTelephony() || type != RingtoneManager.TYPE_RINGTONE;

                    if (!allowed) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);

                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getSoundTypeName(int type) {
        final int resId;
        // Only the three RingtoneManager types are accepted and any other value throws; every
        // caller in this class passes one of the three.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * @return The event name, which is activity name in lowercase, with _event (i.e. myapp_event)
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // The manager receives a bare playlist (name, source, modes, owner) through its static
        // slot, along with the resource-array ids to fill it. SAVE_AFTER_EXPANDING makes it save
        // the result, and completion comes back as the PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72871.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio72871_PlaylistManager.class);
        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Radio72871/radio_playlist_1";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getPlaylistMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = getClass().getName();
        Radio72871_PlaylistManager.setCurrentPlaylist(pb.build());
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72871_track_files);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72871_track_titles);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72871_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72871_track_types);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72871_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    private void refreshPlaylistView() {
        if (recyclerView != null) {
            // The adapter is created once, with this activity as its listeners, and later only
            // gets its playlist swapped, after which the saved scroll position is reapplied.
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72871));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            restoreListPosition();

            // An explicit auto-play row is consumed once whether or not it plays. It plays only
            // when the service is stopped, or paused on a different list. Example: service paused
            // on this same list means nothing plays, and autoPlayTrack still becomes -1.
            if (playlist != null && audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;

                } else {
                    // With no auto-play pending there is nothing more to do, and autoPlayPending
                    // stays false.
                    if (!autoPlayPending) {
                        return;
                    }
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Position 0 is used when nothing was saved.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // -1 means no row is fully visible and is stored as 0. The playback state and current
            // index are stored next to it, and commit writes synchronously.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void loadPlaylistFile(long periodInMilliseconds) {
        // The manager replies with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a file older than the
        // given age is meant to be treated as not loaded, and the not-loaded reply leads to a
        // fresh expansion.
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72871.PlaylistManager.action.LOAD", null, this,
                Radio72871_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72871_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", periodInMilliseconds);

        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72871.PlaylistManager.action.SAVE", null,
                Radio72871.this, Radio72871_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72871_playlist.json");
        // The manager reads the list from its static slot, so the slot is set before the SAVE
        // intent starts.
        Radio72871_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private SharedPreferences getAppPreferences() {
        // Preference file shared by the shuffle and repeat settings; it is separate from the
        // per-activity preferences used for the list position.
        return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getAppPreferences();
        // A stored name is turned back into the enum, and valueOf throws if the name is not a
        // constant. With nothing stored, the mode comes from the local playlist, then the service,
        // then SEQUENTIAL.
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;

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

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        // Both the local and the service playlist are updated, since they may be different
        // objects, and the mode is persisted as "PLAYLIST_MODE". A null or empty message shows no
        // toast.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the local playlist and the preferences are updated in that order, and the
        // mode is stored as "REPEAT_MODE".
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        // Empty messages are ignored; otherwise the single cached toast gets the new text and is
        // shown again.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isCurrentPlaylist() {
        // True only when both are present and the service's playlist has the same identity as the
        // local one, as judged by isSamePlaylist.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the current track
    private void syncPlaylist(Playlist newPlaylist) {
        // When the service plays another object with the same identity, the current index is
        // carried over. It is kept if it still points at the service's current item; otherwise the
        // item is looked up in the new list, first as an item and then by URI. A list with a
        // different identity returns early and is not handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.equals((Object) playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, then replaces the service's
                // playlist; with no service playlist it is simply handed over.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void updatePlayerUi() {
        // Only runs while the service plays this list. The title is set only when the cached view
        // is null, a -1 position shows "0:00", and a playing service starts the one-second refresh
        // loop.
        if (audioService != null && isCurrentPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlaybackButtons(audioService.isPlaying());
        }
    }

    private void resetSeekBar() {
        // Zeroes the seek bar, when found, and the time text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void showRefreshSpinner() {
        // With the menu item ready, its action view is expanded and the request is cleared.
        // Otherwise the request is remembered for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            MenuItem refreshItem = refreshMenuItem;
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;

        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshSpinner() {
        // Also cancels a request still waiting for the menu.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    // Keeps runnable for updating progress bar
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {
            // Reposts itself every 1000 ms, on the seek bar or the time view, while the service
            // reports playing, and stops once it does not. A position of -1 goes into the bar as
            // is and shows "0:00".
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    // Handle event messages from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast is ignored unless the service plays this activity's list.
            String action = intent.getAction();
            final boolean player = isCurrentPlaylist();
            if (player) {
                if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);

                    // The state extra must name a PlaybackState constant. Preparing shows the new
                    // title and a zero position, Playing refreshes the UI, Paused stops the
                    // blinking time, and Stopped resets the bar and blanks the title unless it
                    // already reads no_track. The rows are redrawn afterwards for every state.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlaybackButtons(true);
                            startBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setTimeText("0:00");
                            break;

                        case Playing:
                            updatePlayerUi();

                            updatePlaybackButtons(true);
                            startBlinking();
                            break;

                        case Paused:
                            updatePlaybackButtons(false);
                            stopBlinking();
                            break;

                        case Stopped:
                            resetSeekBar();

                            updatePlaybackButtons(false);
                            startBlinking();
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing position extra counts as 0.
                        int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
                    // An empty text becomes no_track. A non-empty text that arrives while the
                    // service is stopped is blanked instead, unless the title already reads
                    // no_track.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }

                    setTrackTitle(nowPlayingText);

                } else if (!"com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)
                        && "com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
                    // Error broadcasts put their message in the title; a null message leaves the
                    // title unchanged.
                    String message = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitle(message);
                    }
                }
            }
        }
    }

    // Handle event messages from SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // Handle event messages from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handle event messages from PlaylistManager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The sync decision is made before the playlist field is replaced, so it compares the
            // service with the old list; a service without a playlist also counts. The new list
            // keeps the current repeat mode and the stored shuffle mode, is synced and redrawn,
            // and is then saved back to the manager.
            if ("com.mivorio.dev396765.app392115.Radio72871.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final boolean sync = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist p = Radio72871_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update UI to current state
                    updatePlayerUi();
                    // A paused service on this list stops the blinking that other paths start.
                    if (audioService != null && isCurrentPlaylist()) {
                        boolean paused = audioService.getState() == AudioService.PlaybackState.Paused;
                        if (paused) {
                            stopBlinking();
                        }
                    }
                }

            } else if ("com.mivorio.dev396765.app392115.Radio72871.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is rebuilt from resources.
                expandPlaylist();

            } else if ("com.mivorio.dev396765.app392115.Radio72871.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same replacement as the loaded case but without saving, since the expansion
                // request already asked the manager to save; the spinner is hidden even when no
                // list arrived.
                final boolean sync = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                final Playlist p = Radio72871_PlaylistManager.getCurrentPlaylist();

                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    if (sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();

            } else if (!"com.mivorio.dev396765.app392115.Radio72871.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app392115.Radio72871.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR_EXPANDING status has an effect, hiding the spinner; the status
                // extra must name a PlaylistStatus constant.
                String status = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    private boolean isNewBadHtml(String html) {
        // True for a non-null URI that differs from lastBadHtml; a null URI gives false.
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Package-level entry points that let other classes in this package reach the activity's
     * private track-info state; the three clearing helpers always return 0 or null.
     */
    static void showTrackInfoOf(Radio72871 radio, AudioItem item, TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Radio72871 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio72871 radio) {
        radio.pendingTrack = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio72871 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Task and item are cleared at once; the UI work is posted to the main-thread handler so
        // the call may come from another thread.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before dialog 2 is shown, and the scroll
                    // starts at the top.
                    removeDialog(3);

                    populateTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label depends on whether the URI differs from lastBadHtml.
                    String resultType = isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent(getActivityTypeForAnalytics(), "Show Track Info", resultType);
                }
            });
        }
    }

    private void populateTrackInfo(AudioItem item, TrackInfo info) {
        // The check compares object identity with the shared empty instance. With real info, a
        // non-empty song title is added after two line breaks. Example: item "Morning Mix" with
        // song "Blue" gives "Morning Mix", a blank line, then "Blue". The status reads online for
        // any non-zero status, followed by listener counts and bitrate.
        if (info != null && info != TrackInfo.empty()) {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + nl + nl + info.getSongTitle() : item.title;
            final int statusRes = info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
            trackInfoShoutcast =
                    getString(statusRes) + nl +
                            getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl +
                            getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                            getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                            getString(R.string.metadata_bitrate, info.bitrate);

        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always cleared; only the title, stream block and description
        // carry data.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Created together with the activity on the main thread, so posted runnables run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's reference may yield null, which is why later steps check audioService.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Update UI to current state
            updatePlayerUi();
            if (audioService != null && isCurrentPlaylist()) {
                boolean paused = audioService.getState() == AudioService.PlaybackState.Paused;
                if (paused) {
                    stopBlinking();
                }
            }

            // An empty service gets this playlist. A service already playing the same list keeps
            // its object, and the activity and adapter adopt it, so both share one instance. Any
            // other list is left alone.
            if (playlist != null && audioService != null) {
                final Playlist playingList = audioService.getPlaylist();
                if (playingList == null || playingList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(playingList)) {
                    playlist = playingList;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playingList);
                    }
                }

                // Auto-play track either by track index or starting from first item in list
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // After connecting, the cache service is pointed at "audio_cache.dat" and asked to
            // merge and delete this activity's own "Radio72871_cache.dat".
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio72871_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            dialogTask = null;
        }
    };

    private void startBlinking() {
        // Needs the time view to have been found; the view is made visible when blinking starts.
        if (blinker != null && timeCurrentView != null) {
            blinker.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Flips on every blinker tick; starting false means the first tick hides the time text.
     */
    private boolean blinkVisible = false;

    // Toggles the current time display on and off
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Alternates the time text between visible and invisible; INVISIBLE keeps its space so
            // the strip does not shift.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reconciles the cache service's records for each playlist row with the files on disk and the
     * service's playback on a background thread. It reads everything through radio, which must be
     * assigned before execute. The returned Boolean tells onPostExecute whether rows need
     * redrawing.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio72871 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateNeeded = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                boolean onWifi = NetworkState.isWifi();
                boolean online = NetworkState.isConnected();

                // Rows are checked one by one and the loop stops early on cancel. serviceItem is
                // the service's current item only when the service plays this list, otherwise an
                // empty item, so items_equal can only be true for the playing list.
                if (radio.audioService != null) {
                    boolean playingThisList = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem serviceItem = playingThisList ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    final int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean items_equal = item.matches(serviceItem);

                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                // A flagged entry loses its flag off Wi-Fi or when its file is
                                // missing. A DOWNLOADED but unflagged entry is flagged when on
                                // Wi-Fi with the file present, and otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!onWifi || !radio.isCached(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        updateNeeded = true;
                                    }

                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = false;
                                        if (onWifi) {
                                            cached = radio.isCached(cacheItem.fileName);
                                        }
                                        if (cached) {
                                            radio.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updateNeeded = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries start downloading once online, if downloadable
                                // and not live. PLAYING or STREAMING entries that are not the
                                // service's current track become STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.startDownload(item.uri);
                                    }

                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!playingThisList || !items_equal) {
                                        radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updateNeeded = true;
                                    }
                                }
                            }

                            // Sync AudioItems with AudioService item
                            if (playingThisList && items_equal) {
                                // The service's current row takes the service's live state:
                                // STREAMING or PLAYING while playing, PAUSED while paused.
                                if (radio.audioService.isPlaying()) {
                                    CacheItem.CacheState state = radio.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    radio.audioCacheService.setItemStatus(uri, state);
                                    updateNeeded = true;

                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the service, only the flag and file checks run; play states are left
                    // untouched.
                    final int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (radio.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!onWifi || !radio.isCached(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(uri, false);
                                        updateNeeded = true;
                                    }

                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean cached = false;
                                        if (onWifi) {
                                            cached = radio.isCached(cacheItem.fileName);
                                        }
                                        if (cached) {
                                            radio.audioCacheService.setItemFlag(uri, true);
                                        } else {
                                            radio.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return updateNeeded;
        }

        @Override
        protected void onCancelled() {

        }

        @Override
        protected void onPostExecute(Object updateNeeded) {
            Boolean result = (Boolean) updateNeeded;
            // The rows are redrawn only when a change was made and the task was not cancelled.
            if (!isCancelled() && result && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

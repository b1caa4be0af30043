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

public class Radio72877 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance of the activity; it is read only by isParentReachable, which asks
     * it whether the parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means not resolved yet; onCreate fills it from AppUtils.getThemeId, and both share paths
     * pass it to AppUtils.getAppName to build the fallback text when no track text is available.
     */
    int appLabelId = -1;

    /**
     * A sound-setting request that is waiting on a permission or the write-settings screen:
     * pendingType holds one of the REQUEST_WRITE_PERMISSION_* codes and pendingIndex the track
     * index. -1 in either one means nothing is pending. The permission, dialog and activity-result
     * callbacks reset both to -1 once the request finishes or is declined.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;

    private static boolean firstRun = true;

    /**
     * Starts as STREAM but is replaced in every onStart by the value stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;
    /**
     * Starting tint for the controls, kept until applyThemeColor resolves a color from the toolbar
     * theme or from the swatch callback; secondaryColor starts as the same value and is recomputed
     * together with it.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = primaryColor;
    private int swatchColor;

    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or onStop.
     * bindRequested covers the gap between calling bindService and the connection arriving, so
     * onStart does not bind twice; onStop clears both so the next start binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which items onCreateTrackContextMenu adds and which groups
     * onContextItemSelected acts on. Ringtone, notification and alarm start false and share starts
     * true; the ringtone item also needs telephony. shareMenuAllowed decides whether the toolbar
     * share item is kept.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareContextAllowed = true;
    private boolean shareMenuAllowed = true;

    /**
     * Flipped on each blinkTimer tick; it chooses whether the next tick shows or hides the
     * elapsed-time view.
     */
    private boolean blinkOn = false;

    /**
     * Created when the activity is constructed, so it posts to the main thread; showTrackInfo and
     * the info error paths use it to reach the UI from task callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation read in onCreate; it stays -1 when no default display is returned.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent, -1 when absent. It is used once, either in
     * onServiceConnected or in refreshAdapter (whichever sees both a playlist and a service
     * first), and reset to -1 there so it cannot replay.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one item as "title (album, artist, year)", leaving out empty
     * parts, and wraps it in the listening_to string. Example: title "Song", album empty, artist
     * "Band", year "1999" gives "Song (Band, 1999)"; with no metadata it is just "Song". With no
     * title only the uri is used. A null item puts an empty string into the format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            // Without a title the metadata is ignored and the uri alone is used, so a remote item
            // does not get its uri added twice.
            if (title == null || title.length() <= 0) {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            } else {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                // The parts go inside one pair of parentheses in the fixed order album, artist,
                // year, joined by ", ", so the opening parenthesis is written only when at least
                // one part is present.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }
                // Remote items also get their uri after a single space, so the shared text points
                // to the stream; the space is added only when some text is already there.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    private String statusText;

    /**
     * True only when the service is connected, a local playlist exists, and the service holds a
     * playlist that isSamePlaylist matches. The receivers, controls and now-playing updates use it
     * to ignore playback that belongs to another screen.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Refreshes the seek bar and elapsed time from the service, then reposts itself one second
     * later while the service reports playing, so the loop ends by itself on pause or stop. It
     * posts through the seek bar when one exists and through the time view otherwise, because
     * onStop clears seekBar.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int positionMs = audioService.getPosition();
                // A position of -1 means the service has no position; the bar is still set to that
                // value but the text shows "0:00" instead of a formatted time.
                if (positionMs != -1) {
                    seekBar.setProgress(positionMs);
                    String timeText = TimeFormatter.format(positionMs);
                    setTimeText(timeText);
                } else {
                    seekBar.setProgress(positionMs);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                int positionMs = audioService.getPosition();
                if (positionMs != -1) {
                    String timeText = TimeFormatter.format(positionMs);
                    setTimeText(timeText);
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Each tick flips the time view between visible and invisible. blink() starts it when playback
     * is playing, preparing or stopped, and the paused paths stop it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * On connect it takes the service from the binder's reference, and it handles the case where
     * get() returns null. If the service already holds the same non-empty playlist, the activity
     * takes over the service's instance so the current index and state are shared. If the service
     * holds nothing, it is given the local playlist. A different non-empty service playlist is
     * left in place. Pending auto-play then runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            // Reaching a paused session of this playlist must not leave the time view blinking, so
            // the timer is stopped.
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.stop();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like a missing one and replaced with the
                // local playlist, so it is never taken over as the local one.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit auto-play index wins over playFirstOnLoad: it plays that track,
                // clears both, and returns so track 0 is not started afterwards.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                    return;
                }
                if (playFirstOnLoad) {
                    playTrack(0);
                    playFirstOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Once connected, the cache service is pointed at the shared cache file and the
     * activity-specific cache file is merged into it. The merge only runs when this connection is
     * made.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio72877_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Clearing infoTask on disconnect means no task reference is kept after the cache
            // service goes away.
            infoTask = null;
        }
    };

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Set true when the activity hands over a non-configuration instance for recreation, and set
     * false again in every onPause.
     */
    private boolean retainingConfig;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheUpdateTask cacheUpdateTask;
    /**
     * The playlist shown in the list. For a non-expandable list it is built from resources in
     * onCreate; otherwise it stays null until PlaylistManagerReceiver installs a loaded or
     * expanded one. onServiceConnected may replace it with the service's own instance.
     */
    private Playlist playlist;
    /**
     * Decided by Playlist.isExpandable from the resource arrays. It chooses loading or expanding
     * over building in place, and makes onStop save and onRestart reload.
     */
    private boolean playlistExpandable;
    /**
     * onCreate sets it false. When true, the first connection or adapter refresh that sees a
     * service plays track 0 and then clears it.
     */
    private boolean playFirstOnLoad;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and restored from saved state.
     */
    private boolean needRefreshAction;

    private InfoTask infoTask;
    /**
     * The item whose info is being fetched. It survives recreation as a parcelable, and its
     * presence in onCreate makes the playlist load pass a maximum age of 0. The info paths set it
     * back to null once info is shown or fails.
     */
    AudioItem infoItem;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * True from showTrackInfo until the info dialog's OK or cancel. It is saved in the bundle, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The inflated info dialog content, created in onCreateDialog; onPrepareDialog fills it, and
     * onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the info dialog, saved across recreation and applied after layout
     * in onPrepareDialog. showTrackInfo resets it to 0 for each new item.
     */
    int trackInfoScrollY;

    /**
     * Text of each info dialog section. They are written by showTrackInfo, persisted in the bundle
     * and read by onPrepareDialog, where null or empty text hides the whole section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The info fetch in progress, if any. It is cancelled from the progress dialog's cancel
     * listener and from onDestroy, and showTrackInfo sets it back to null.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A uri that isNewHtml treats as already known to be bad, so stream info is not fetched again
     * for it. The field is volatile, so a write on any thread is seen by the UI-thread reads. It
     * is persisted in the bundle.
     */
    volatile String lastBadHtml;

    /**
     * Remembers that the refresh animation was asked for before the menu item existed;
     * onCreateOptionsMenu starts it once refreshItem is found.
     */
    private boolean startProgressWhenReady;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio72877_activity_title);

        //Inflate controls
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        // The stub is replaced by the radio controls layout. An inflated id of -1 (View.NO_ID)
        // lets the inflated root keep its own id. If inflation yields no view, the stub is hidden
        // instead.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            View view = viewStub.inflate();
            if (view == null) {
                view = viewStub;
                view.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when not already set, and all clicks go to onClick, which
        // tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view is used without a null check here and in playTrack; a fixed size tells
        // RecyclerView that adapter changes do not change its own size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1) {
            appLabelId = AppUtils.getThemeId(this);
        }

        boolean hasState = false;
        // Restores the info dialog text, the pending info item, the status line and the menu
        // flags. hasState records that an info fetch was pending, which changes the playlist load
        // below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7HTML);
            infoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (infoItem != null) {
                hasState = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            // A restored status line is shown straight away so the title does not go blank until
            // the service reports again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_ACTION_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested; onServiceConnected or refreshAdapter play the
            // stored index later.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Cleared on every creation, so track 0 never starts automatically unless some later code
        // sets this flag.
        playFirstOnLoad = false;

        // If the playlist manager is still busy from an earlier instance, no new request is
        // started; its broadcast will deliver the playlist. On a fresh start only the expandable
        // flags are computed, and the refresh animation resumes if an expansion is running.
        boolean loadOrExpanding = Radio72877_PlaylistManager.isLoadingOrExpanding(this);
        if (loadOrExpanding) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio72877_track_types, R.array.Radio72877_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio72877_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Expandable playlists load from the stored file and wait for a broadcast. Normally
            // the maximum age is one day, SECONDS_IN_DAY * 1000 = 86,400,000 ms; when info is
            // showing or pending, 0 is passed instead.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72877_track_types, R.array.Radio72877_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                //Load stored playlist
                long maxAge = (showingTrackInfo || hasState) ? 0 : SECONDS_IN_DAY * 1000;
                loadPlaylist(maxAge);
            } else {
                // Non-expandable playlists are built from the resource arrays at once, with repeat
                // off, shuffle from preferences and this class as owner, so the adapter can be
                // filled before any service connects.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio72877/radio_playlist_5";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio72877_track_files, R.array.Radio72877_track_titles, R.array.Radio72877_track_descriptions, R.array.Radio72877_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshAdapter();
            }
        }

        // Set up audio controller to control music stream by default
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into its container here and again in onDelayedAdLoad.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        // Only the rotation is read from the display; a null display leaves it at -1.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects the color from the toolbar theme
        applyThemeColor(-1);
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll row. If a service is connected, a pending auto-play index or playFirstOnLoad
     * plays a track only when the service is stopped, or paused on a different playlist. Example:
     * the service is playing another screen's list, so nothing starts, yet autoPlayTrack is still
     * reset to -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72877);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                // Condition for starting playback: the service must be stopped, or paused on a
                // playlist that isSamePlaylist does not match.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstOnLoad) {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing to auto-play, the method returns early so playFirstOnLoad is left
                // untouched.
                return;
            }
            playFirstOnLoad = false;
        }
    }

    /**
     * Row taps arrive here with the row's index; negative indexes are ignored. Each valid tap
     * plays the track and records a Radio/Play analytics event.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        eventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio72877");
    }

    /**
     * Builds the long-press menu for one track. Each item's id is the track index and its group is
     * the action, which lets onContextItemSelected recover both. A null playlist or an invalid
     * index gives an empty menu; a null item still gets a header but no info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist == null) {
            return;
        }

        if (!playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(MENU_GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and a phone radio, because setAsSound refuses
        // ringtones on devices with PHONE_TYPE_NONE.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(MENU_GROUP_SET_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(MENU_GROUP_SET_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(MENU_GROUP_SET_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareContextAllowed) {
            menu.add(MENU_GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id carries the track index, and -1 marks items that did not come from
     * onCreateTrackContextMenu, which go to the base class. Known groups return true; unknown
     * groups also go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Only stores the item and shows the progress dialog; the fetch itself starts in
            // onPrepareDialog for DIALOG_GETTING_TRACK_INFO.
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        infoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Setting a sound takes two grants. Without write-settings access the user is first
            // sent to the system screen, and onActivityResult continues with the
            // storage-permission step using the stored pendingType and pendingIndex.
            case MENU_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQUEST_WRITE_PERMISSION_RINGTONE, index);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_PERMISSION_RINGTONE, index);
                    }
                }
                break;
            case MENU_GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQUEST_WRITE_PERMISSION_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_PERMISSION_NOTIFICATION, index);
                    }
                }
                break;
            case MENU_GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(REQUEST_WRITE_PERMISSION_ALARM, index);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_PERMISSION_ALARM, index);
                    }
                }
                break;
            // Shares one row's text as plain text. If buildNowPlayingText returns an empty string
            // the app name is used instead; a missing item or playlist shows a toast and sends
            // nothing.
            case MENU_GROUP_SHARE: {
                if (shareContextAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                String appName = AppUtils.getAppName(this, appLabelId);
                                nowPlaying = getString(R.string.listening_to, appName);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            // Downloads the track and plays it when done. The play intent carries the index,
            // playlist id, manager prefix and an intent to reload the saved playlist. Each
            // PendingIntent gets its own request code from RequestCodes.next(), because
            // PendingIntents that differ only in extras would otherwise match and be reused. Live
            // streams and items that cannot be downloaded are skipped.
            case MENU_GROUP_DOWNLOAD_AND_AUTOPLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;

                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX", Radio72877_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
                        }

                        Intent playlistIntent = Radio72877_PlaylistManager.createLoadIntent(this, "Radio72877_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // When the cache service is bound it is called directly; otherwise the
                            // same request goes out as an intent to the cache service.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio72877");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Plain download with no auto-play, either through the bound cache service or through
            // a DOWNLOAD intent with AUTOPLAY set to false.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            cacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; if it is not connected this group does
            // nothing but still counts as handled.
            case MENU_GROUP_REMOVE_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Both groups play the selected track
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio72877");
                break;
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing, so a long-press on any other row sends nothing to the service.
            case MENU_GROUP_PLAY_PAUSE:
                if (audioService != null && playlist != null) {
                    boolean isPlaylistPlayable = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (isPlaylistPlayable) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    boolean isPlaylistPlayable = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (isPlaylistPlayable) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                }
                break;
            // For the current track of the playing playlist, playback is stopped and the item's
            // cached size is set to 0. For any other row only the size is reset, and only when the
            // cache service is bound. Rows are redrawn only if something changed.
            case MENU_GROUP_CLEAR: {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    boolean isPlaylistPlayable = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                    if (isPlaylistPlayable) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(index), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached file for the item, through the bound service if there is one and
            // otherwise through a DELETE intent.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent serviceIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            cacheService.deleteCache(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Hands the playlist over in the manager's static slot before starting the SAVE action,
     * because the service reads that slot instead of the intent. Completion comes back as
     * PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        String filename = "Radio72877_playlist.json";
        Intent intent = new Intent(
                "com.mivorio.dev396765.app392115.Radio72877.PlaylistManager.action.SAVE",
                null, this, Radio72877_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", filename);
        Radio72877_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the stored playlist file, passing the age limit in milliseconds.
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        String filename = "Radio72877_playlist.json";
        Intent intent = new Intent(
                "com.mivorio.dev396765.app392115.Radio72877.PlaylistManager.action.LOAD",
                null, this, Radio72877_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Puts an empty playlist with this screen's name, modes and owner into the manager's slot,
     * then asks the manager to fill it from the four resource arrays and save it to the same file.
     * Completion comes back as PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev396765.app392115.Radio72877.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio72877_PlaylistManager.class);
        String parentPath = "Radio72877";
        String path = parentPath + "/radio_playlist_5";
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = path;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist chosenPlaylist = builder.build();
        Radio72877_PlaylistManager.setCurrentPlaylist(chosenPlaylist);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72877_track_files);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72877_track_titles);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72877_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72877_track_types);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72877_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Receives the fetched info for an item, possibly from a background callback, so all UI work
     * is posted to the main thread. The task and pending item are cleared at once. The progress
     * dialog is removed, the info fields are filled, and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo i) {
        trackInfoTask = null;
        infoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(Radio72877.DIALOG_GETTING_TRACK_INFO);
                    // The comparison with TrackInfo.empty() is by reference. Example: a song title
                    // "Live Set" gives a title of the item title, two line separators and "Live
                    // Set", followed by the status and listener lines.
                    if (i != null && i != TrackInfo.empty()) {
                        String sep = System.getProperty("line.separator");
                        String description = i.getSongTitle();
                        if (description.length() > 0) {
                            trackInfoTitle = item.title + sep + sep + description;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status counts as online; the listener counts and bitrate are
                        // put into their own formatted lines, joined by the system line separator.
                        trackInfoShoutcast = ""
                                + (i.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + sep
                                + getString(R.string.metadata_current_listeners, i.currentListeners, i.uniqueListeners) + sep
                                + getString(R.string.metadata_peak_listeners, i.peakListeners) + sep
                                + getString(R.string.metadata_max_listeners, i.maxListeners) + sep
                                + getString(R.string.metadata_bitrate, i.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for radio items.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    Radio72877.this.showDialog(Radio72877.DIALOG_TRACK_INFO);
                    Analytics.trackEvent("Radio", "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Static entry point that forwards to the private showTrackInfo for code holding a Radio72877
     * reference.
     */
    static void showTrackInfoOf(Radio72877 radio, AudioItem item, TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Resets the dialog scroll offset of the given activity and returns the new value, 0.
     */
    static int resetTrackInfoScroll(Radio72877 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Drops the pending info item of the given activity and returns null.
     */
    static AudioItem clearPendingTrackInfoItem(Radio72877 radio) {
        radio.infoItem = null;
        return null;
    }

    /**
     * Drops the info task reference of the given activity and returns null.
     */
    static TrackInfoTask clearTrackInfoTask(Radio72877 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. Example: with lastBadHtml "a"
     * the uri "b" is new and "a" is not; a null lastBadHtml makes every non-null uri new.
     */
    private boolean isNewHtml(String html) {
        String bad = lastBadHtml;
        return (html != null) && (bad == null || !html.equals(bad));
    }

    /**
     * Needs a bound cache service and a non-empty file name, and then checks the real file at the
     * path the service gives.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Gives a newly loaded playlist to the service without losing its place. If the service's
     * playlist is not equal to the old local one, it must at least be the same playlist, or the
     * method returns and leaves the service as it was. The current index is kept if it still
     * points at the service's current item; otherwise that item is looked up in the new list by
     * item, then by uri. The playback state is copied across in either case.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3, but index 3 now holds a different item
                    // after a reload. The current item is found at index 5 of the new list, so 5
                    // becomes current there.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that was not found (-1) leaves the new playlist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached after the state copy, and also when the service had no playlist; either way
            // the service now plays from the new object.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles playback broadcasts from the audio service, but only while the service is playing
     * this screen's playlist. State changes update the controls, blinking, time and title, and
     * then redraw the rows; position, now-playing text and error broadcasts update the time or
     * title line.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                //Not from this playlist, ignore
                return;
            }

            if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
                switch (state) {
                    case Playing:
                        updateNowPlaying();
                        updateControls(true);
                        Radio72877.this.blink();
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        Radio72877.this.blink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before the
                        // bar is reset to zero.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updateControls(false);
                        Radio72877.this.blink();
                        // On stop the title is cleared, unless it already shows the no-track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updateControls(false);
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after every state change so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 when missing; the time text is updated whether
                // or not a seek bar exists.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped and the
                // title shows something other than no-track, incoming text is replaced by an empty
                // string so the stopped title stays blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles the playlist manager's results. LOADED and EXPANDED both install the manager's
     * playlist, keep the old repeat mode and the stored shuffle mode, sync it into the service and
     * refresh the list. NOT_LOADED starts an expansion, and ERROR with ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app392115.Radio72877.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist field is replaced, since it compares against the
                // old playlist: true when the service has no playlist or is on the same one.
                boolean playlistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist newPlaylist = null;
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                newPlaylist = Radio72877_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    // Loaded playlists are saved straight back; expanded ones are not, because the
                    // expand request already asked the manager to save.
                    savePlaylist();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // A paused session of this playlist should show a steady time, so the blink
                    // timer is stopped.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.stop();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app392115.Radio72877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app392115.Radio72877.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist expandedPlaylist = null;
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                expandedPlaylist = Radio72877_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshAdapter();
                    if (playlistPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is stopped even when the manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev396765.app392115.Radio72877.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev396765.app392115.Radio72877.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant, or valueOf throws;
                    // only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Expands the refresh action view when the menu exists. Before the menu is built it only sets
     * startProgressWhenReady, which onCreateOptionsMenu acts on and onSaveInstanceState keeps
     * across recreation.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            startProgressWhenReady = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the deferred start, so a later
     * menu build does not restart the spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Shows pause and hides play only when animate is true and the service is on this playlist; in
     * every other case play is shown and pause hidden. Missing buttons are looked up lazily and
     * skipped if still absent.
     */
    private void updateControls(boolean animate) {
        boolean playing = (animate && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means resolve the color from the toolbar theme attribute; if that attribute is 0,
     * primaryColor keeps its old value. The secondary color is derived from the primary one
     * through the same theme. Play, pause and stop are tinted with SRC_IN, and the title and time
     * text take the primary color.
     */
    private void applyThemeColor(int toolbarColor) {
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = toolbarColor;
            }
        } else {
            primaryColor = toolbarColor;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView imageButton = (ImageView) findViewById(R.id.play);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageButton = (ImageView) findViewById(R.id.pause);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        imageButton = (ImageView) findViewById(R.id.stop);
        if (imageButton != null) {
            imageButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A swatch color of -1 means none and leaves the control background as it is. The text color
     * goes to applyThemeColor, where -1 again means fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int textColor) {
        if (defaultColor != -1) {
            swatchColor = defaultColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColor(textColor);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The scroll row is saved on every pause so restoreScrollPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Saves the info dialog content, the pending item, the menu flags and the status line. The
     * scroll offset is taken from the live dialog only while it is showing; otherwise that key is
     * not written and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (infoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, infoItem);
        }

        outState.putString(KEY_LAST_BAD_7HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_ACTION_REFRESH, needRefreshAction);
        outState.putBoolean(KEY_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Marks that a non-configuration instance is being handed over; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds the audio service (with the START action and a player-type extra) and the cache
     * service, then registers the playback, ringtone and playlist receivers with
     * LocalBroadcastManager, which delivers only in-process broadcasts. Each receiver field is
     * null after onStop, so registration happens once per start. Ends by refreshing the
     * now-playing line from whatever the service already knows.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Player type stored in preferences, read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is bound on every start until its connection arrives and sets
        // cacheBound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // Setup audio controller event handler.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.Radio72877.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72877.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72877.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72877.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72877.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status triggers a new
     * expansion, SAVED reloads the file with a one-day age limit, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio72877_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = SECONDS_IN_DAY * 1000;
                loadPlaylist(maxAge);
            }
        }
    }

    /**
     * Builds the managed dialogs. The info dialog keeps its inflated view in trackInfoView for
     * onPrepareDialog and state saving, and its OK and cancel both clear showingTrackInfo. The
     * progress dialog's cancel stops the running fetch and removes the dialog, so it is created
     * fresh next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            infoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For the info dialog each section (artist, album, year, status,
     * description) is shown with its heading and rule only when its text is non-empty, and is set
     * GONE otherwise. For the progress dialog it starts the right fetch for infoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View labelView;
                    View hrView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    labelView = trackInfoView.findViewById(R.id.artist_heading);
                    hrView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (hrView != null) {
                            hrView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (hrView != null) {
                            hrView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    hrView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (hrView != null) {
                            hrView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (hrView != null) {
                            hrView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    hrView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (hrView != null) {
                            hrView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (hrView != null) {
                            hrView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    hrView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (hrView != null) {
                            hrView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (hrView != null) {
                            hrView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    hrView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (labelView != null) {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (hrView != null) {
                            hrView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable, after the
                            // new description text has been laid out.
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
                        if (labelView != null) {
                            labelView.setVisibility(View.GONE);
                        }
                        if (hrView != null) {
                            hrView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO: {
                // Chooses the fetch by item kind. A live stream is queried for stream info unless
                // its uri is the known bad one, in which case empty info is shown at once. An
                // asset is read through an asset descriptor, and any other item through a remote
                // fetch. A null item posts the unavailable task.
                final AudioItem item = infoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            infoItem = item;
                            Radio72877StreamInfoListener callbacks = new Radio72877StreamInfoListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callbacks);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        infoItem = item;
                        Radio72877MetadataListener callbacks = new Radio72877MetadataListener(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                            trackInfoTask = assetTask;
                            try {
                                String url = item.uri;
                                // Assets sit under the playlist folder when one is set. Example:
                                // folder "music" and uri "a.mp3" open "music/a.mp3"; a null or
                                // empty folder uses the uri as is.
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                infoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio72877TrackInfoErrorTask(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callbacks);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio72877TrackInfoUnavailableTask(this));
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            }
        }
    }

    /**
     * The share item is shown as an always-visible action when allowed and removed otherwise. The
     * refresh item is kept and remembered only when needRefreshAction is set, and a spinner
     * requested before the menu existed starts now. The base class gets the inflater with its last
     * argument set to true.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareMenuAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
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

        boolean handled = false;

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        if (!handled) {
            handled = super.onCreateOptionsMenu(inflater, menu, true);
        }

        return handled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean pre = super.onPrepareOptionsMenu(menu);

        return pre;
    }

    /**
     * Handles the toolbar items. Refresh saves the scroll row and expands again. The shuffle items
     * leave handled false, so the base class is also asked after the mode is set. The repeat items
     * act only when a playlist exists. Share builds text from the service's current track, falling
     * back to the local current item and then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio72877");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share: {
                String nowPlaying = "";
                // The service's text is used unless it equals the no-track string, and a remote
                // current item adds its uri after a space.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(audioItem);
                }

                if (nowPlaying.length() == 0) {
                    String appName = AppUtils.getAppName(this, appLabelId);
                    nowPlaying = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels any
     * cache task, unbinds both services and unregisters all three receivers. The title view and
     * seek bar references are dropped so they are looked up again later, and updateNowPlaying
     * treats the null title view as a reason to set the title.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio72877_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels any running info fetch and drops the service reference before the base class tears
     * down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        infoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Called on return from the write-settings screen. If access was granted and a request is
     * pending, it moves on to the storage-permission step; if not, the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    applySoundWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the pending sound type, so a grant maps straight to the matching
     * RingtoneManager type for pendingIndex. The pending request is cleared afterwards in every
     * case, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_WRITE_PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_WRITE_PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * These values are used as pendingType and as the runtime-permission request codes, so they
     * must stay distinct from each other and from REQUEST_WRITE_SETTINGS.
     */
    private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_PERMISSION_ALARM = 3;

    /**
     * Stores the request, then makes sure storage permission is granted. If it is missing, a
     * rationale dialog (when the system asks for one) or a direct request follows, and
     * onRequestPermissionsResult finishes the job. If it is granted, the code is mapped to a
     * RingtoneManager type and setAsSound runs at once. An unknown code sets nothing, and the
     * pending request is cleared.
     */
    private void applySoundWithPermission(int requestId, int index) {
        pendingType = requestId;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending type is the request code here, so the result handler
                                // can tell which sound to set.
                                ActivityCompat.requestPermissions(Radio72877.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showPermissionRationale(message, listener, onCancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        } else {
            int type;
            switch (requestId) {
                case REQUEST_WRITE_PERMISSION_RINGTONE:
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(index, type);
                    break;
                case REQUEST_WRITE_PERMISSION_NOTIFICATION:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(index, type);
                    break;
                case REQUEST_WRITE_PERMISSION_ALARM:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(index, type);
                    break;
                default:
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Stores the request and explains why write-settings access is needed. OK opens the system
     * screen for this package with REQUEST_WRITE_SETTINGS, and the answer comes back in
     * onActivityResult. Cancel, any other button or dismissing the dialog clears the pending
     * request.
     */
    private void requestWriteSettings(int requestId, int index) {
        pendingType = requestId;
        pendingIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showPermissionRationale(message, listener, onCancelListener);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * the dialog goes to the separate cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Context-menu group ids; onContextItemSelected dispatches on them, while each item's id
     * carries the track index.
     */
    public static final int MENU_GROUP_SET_RINGTONE = 1;
    public static final int MENU_GROUP_SET_NOTIFICATION = 2;
    public static final int MENU_GROUP_SET_ALARM = 3;
    public static final int MENU_GROUP_SHARE = 4;
    public static final int MENU_GROUP_TRACK_INFO = 6;
    public static final int MENU_GROUP_DOWNLOAD_AND_AUTOPLAY = 11;
    public static final int MENU_GROUP_DOWNLOAD = 12;
    public static final int MENU_GROUP_REMOVE_DOWNLOAD = 13;
    public static final int MENU_GROUP_PLAY_PAUSE = 16;
    public static final int MENU_GROUP_STOP = 17;
    public static final int MENU_GROUP_CLEAR = 18;
    public static final int MENU_GROUP_DELETE = 19;

    /**
     * Does nothing unless the service is on this playlist. The title is set only when
     * trackTitleView is null, which is the case after playTrack or onStop. The time is shown as
     * "0:00" when there is no position, and the one-second progress loop starts while playing. The
     * play and pause buttons then follow the service state.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText( (position != -1) ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            } else {
                setTimeText("0:00");
            }
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Routes the control buttons. Play gives the service the local playlist and asks it to play
     * the current index (0 when there is no playlist). Previous and next go to the service when it
     * plays this playlist and otherwise move the local playlist's cursor and redraw the rows.
     * Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View button) {
        if (button == null) {
            return;
        }
        int id = button.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                eventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio72877");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent stopIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(stopIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The stored preference wins; without one, the mode comes from the local playlist, then the
     * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAppPreferences();
        String savedMode = (prefs != null) ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
        Playlist.ShuffleMode shuffleMode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;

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

    /**
     * Sets the mode on both the local playlist and the service's playlist, so a service on another
     * playlist is changed too. The mode is stored with commit, which writes synchronously, and the
     * optional message is shown in the shared toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        } else {
            serviceList = null;
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode through the service and on the local playlist, then stores it under
     * REPEAT_MODE_KEY; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for ringtones only, the device has telephony. Each failure
     * shows a toast naming the sound type. When all pass, it asks SetRingtoneService to set the
     * item with its folder and type; the service reports through the SetRingtoneReceiver actions.
     */
    private void setAsSound(int index, int type) {
        Playlist playlist = this.playlist;
        AudioItem item = null;
        String message;

        if (!isExternalStorageMounted()) {
            String returnValue = soundTypeName(type);
            message = getString(R.string.unable_to_set_no_external_storage, returnValue);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            message = getString(R.string.error_no_playlist);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            message = getString(R.string.error_could_not_get_selected_item);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String returnValue = soundTypeName(type);
            message = getString(R.string.unable_to_set_live_stream, returnValue);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony()) {
            if (type == RingtoneManager.TYPE_RINGTONE) {
                message = getString(R.string.unable_to_set_ringtone_on_wifi);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                return;
            }
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
    }

    /**
     * Assumes telephony when no TelephonyManager is returned, and reports none only for
     * PHONE_TYPE_NONE.
     */
    private boolean hasTelephony() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            int phoneType = manager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Before Android M the write-settings grant does not exist, so it is treated as given.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Request code for the write-settings screen; kept apart from the permission codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Ids for the two managed dialogs built in onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Bundle keys for the pending info item and the last bad uri.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD_7HTML = "LastBad7Html";

    /**
     * Shared preference file and keys for the shuffle and repeat modes; the scroll row lives
     * separately in the activity's own preferences.
     */
    private static final String AUDIO_PREFERENCES_NAME = "com.mivorio.dev396765.app392115.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_ACTION_REFRESH = "NeedRefreshAction";
    private static final String KEY_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static final String EVENT_NAME = "Radio";

    /**
     * Launch-intent extras; onCreate reads the auto-play index.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Always returns "radio_event", the lowercased EVENT_NAME with "_event" added.
     */
    private static String eventName() {
        return (EVENT_NAME.toLowerCase() + "_event");
    }

    /**
     * Brings the cache service's records into line with the playlist off the main thread and
     * reports whether anything changed. owner must be set before execute, since doInBackground
     * uses it. A cached flag is kept only on Wi-Fi with the file present. A DOWNLOADED entry
     * becomes cached or falls back to NONE. QUEUED entries download when a network is up. Stale
     * PLAYING or STREAMING marks become STOPPED, and the current item gets the service's live
     * state.
     */
    final class CacheUpdateTask extends AsyncTask {
        Radio72877 owner;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            Playlist playlist = owner.playlist;
            if (playlist != null && owner.cacheService != null) {
                boolean canUseWifi = NetworkState.isWifi();
                boolean canUseNetwork = NetworkState.isConnected();
                boolean playlistPlaying = false;
                // Placeholder current item, so item.matches always gets a non-null argument when
                // this playlist is not the one playing.
                AudioItem current = AudioItem.empty();
                if (owner.audioService != null) {
                    playlistPlaying = (owner.playlist.isSamePlaylist(owner.audioService.getPlaylist()));
                    if (playlistPlaying) {
                        current = owner.audioService.getCurrentItem();
                    }
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.matches(current);
                            if (owner.cacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    // Example: an item flagged cached while not on Wi-Fi loses the
                                    // flag even if its file exists, because cacheOk needs both
                                    // Wi-Fi and the file.
                                    boolean cacheOk = (canUseWifi && owner.cacheFileExists(cacheItem.fileName));
                                    if (!cacheOk) {
                                        owner.cacheService.setItemFlag(key, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheOk = (canUseWifi && owner.cacheFileExists(cacheItem.fileName));
                                    if (cacheOk) {
                                        owner.cacheService.setItemFlag(key, true);
                                    } else {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (canUseNetwork && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A playing or streaming mark is reset unless this item is the
                                    // current one of the playlist the service is playing.
                                    if (!playlistPlaying || !isCurrent) {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and nothing changes otherwise.
                            if (playlistPlaying && isCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached and downloaded records are reconciled. The
                    // continue statements skip setting the result when the cached file is fine or
                    // the entry is in neither state.
                    int size = owner.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (owner.cacheService.hasItem(key)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    boolean cacheOk = (canUseWifi && owner.cacheFileExists(cacheItem.fileName));
                                    if (!cacheOk) {
                                        owner.cacheService.setItemFlag(key, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheOk = (canUseWifi && owner.cacheFileExists(cacheItem.fileName));
                                    if (cacheOk) {
                                        owner.cacheService.setItemFlag(key, true);
                                    } else {
                                        owner.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                AudioCacheService service = owner.cacheService;
            }

            return result;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the rows only when the task finished without being cancelled and reported a
         * change.
         */
        @Override
        protected void onPostExecute(Object resultObj) {
            Boolean result = (Boolean) resultObj;

            if (!isCancelled()) {
                if (result) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text on screen instead of queueing
     * another toast; empty messages are ignored.
     */
    private void showToast(String message) {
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

    /**
     * Analytics reports this screen by its activity title and by the type "Radio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72877_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Parent classes for this screen come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Asks the shared static checker, passing "material", whether the parent can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        boolean parentReachable = parentChecker.isReachable(this, "material");
        return parentReachable;
    }

    /**
     * Reloads the content ad into the same container used in onCreate after the base class handles
     * the delayed load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Maps a RingtoneManager type to its display name and throws for any other value; setAsSound
     * is only reached with the three types mapped here.
     */
    private String soundTypeName(int type) {
        int returnStringId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                returnStringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                returnStringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                returnStringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(returnStringId);
    }

    /**
     * statusText is always updated, even when the view cannot be found, so the line survives
     * recreation through the bundle.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * The time view is looked up lazily and the text is dropped if it is still absent.
     */
    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    /**
     * Marks the index as current before the playlist goes to the service, and uses the adapter's
     * item to check that the index resolves. The play intent carries the index. trackTitleView is
     * cleared so updateNowPlaying will set the title. If the service is not bound yet, the same
     * intent is used to bind and onServiceConnected finishes the update.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            audioIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", index);
            startService(audioIntent);

            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Opens the private preference file that holds the shuffle and repeat modes.
     */
    private SharedPreferences getAppPreferences() {
        SharedPreferences prefs = getSharedPreferences(AUDIO_PREFERENCES_NAME, MODE_PRIVATE);
        return prefs;
    }

    /**
     * Scrolls back to the row saved under "listIndex" in this activity's preferences, defaulting
     * to row 0.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        int listIndex = 0;
        if (settings != null) {
            listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, together with the
     * playlist's playback state and current index, using a synchronous commit.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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

    /**
     * 24 * 60 * 60 = 86,400 seconds; callers multiply by 1000 to get the 86,400,000 ms age limit
     * for stored playlists.
     */
    private static final int SECONDS_IN_DAY = 24 * 60 * 60;

    /**
     * Starts the blink timer and makes the time view visible at once; nothing happens until the
     * time view has been looked up.
     */
    void blink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
}

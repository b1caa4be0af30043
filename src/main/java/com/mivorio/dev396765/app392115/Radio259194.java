/*
 * Runs a radio-style playlist screen: it builds or loads a playlist from resource arrays, shows it
 * in a RecyclerView, and sends play, pause, stop, skip, shuffle and repeat requests to a bound
 * AudioService through direct calls and service intents. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop undoes each of
 * these, so service updates and broadcasts reach the screen only while it is visible. Loading,
 * expanding and saving the playlist are done by Radio259194_PlaylistManager, which returns results
 * through a static shared playlist plus broadcasts that PlaylistManagerReceiver applies. Track
 * info dialog text, the item being fetched and the refresh flags pass through onSaveInstanceState
 * and are read back in onCreate. Context menu groups route track info lookups, setting a track as
 * ringtone, notification or alarm behind permission prompts, sharing, and cache downloads.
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
import android.content.res.AssetManager;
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
 * Serves as the click listener for the player buttons and as both listeners of PlaylistAdapter, so
 * list rows and buttons call back into methods of this activity.
 */
public class Radio259194 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // State variables

    int accentColorRes = -1;

    /**
     * Menu group of a set-as-sound request that is waiting on a permission answer: 1 ringtone, 2
     * notification, 3 alarm, -1 none. The same value is used as the request code in
     * requestPermissions, which is why onRequestPermissionsResult switches on 1, 2 and 3.
     */
    private int pendingPermissionType = -1;
    /**
     * List position that goes with pendingPermissionType; the two are set together and reset to -1
     * together once the request is carried out, denied or cancelled.
     */
    private int pendingTrackPosition = -1;

    /**
     * Overwritten in onStart with the value from PodcastPreferences, so the STREAM default holds
     * only until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so a new message replaces the text of the shown toast instead
     * of queueing another one.
     */
    private Toast toast = null;

    /**
     * Starts at a fixed ARGB value; applyToolbarColor replaces it with the passed icon color or,
     * for -1, with the toolbar theme's primary color when a toolbar theme resolves.
     */
    private int toolbarColor = -536870913;       // Toolbar icon color
    private int toolbarAccentColor = -536870913; // Toolbar highlight color
    /**
     * Stored by onToolbarSwatchReady only when the swatch is not -1, and used as the background of
     * the player controls.
     */
    private int toolbarSwatch;                   // Toolbar background color (from palette)
    /**
     * Kept by setTrackTitle on every title change and saved under StatusText, so onCreate can put
     * the same title back after the activity is recreated.
     */
    private String statusText;                   // Track title (or status)

    /**
     * Result of Playlist.isExpandable for the track type and file arrays; it decides whether the
     * playlist comes from the manager (load, expand, save) or is built directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Read by onServiceConnected and refreshList, which start track 0 when it is set and then
     * clear it; onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance, which the framework calls when the activity
     * is being recreated for a configuration change, and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * Rotation of the default display read in onCreate; stays -1 if no display is returned.
     */
    private int displayRotation = -1;

    /**
     * Set to null when the cache service disconnects.
     */
    private InfoTask infoTask;

    /**
     * Non-null exactly while registered: onStart creates and registers it, onStop unregisters it
     * and sets it to null.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // Variables used for preserving track info dialog state between screen orientation changes

    boolean showingTrackInfo;

    /**
     * Text shown in the track info dialog, filled by fillTrackInfo and saved one key each in
     * onSaveInstanceState; onPrepareDialog hides any section whose field is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog, read from its scroll view on save and reapplied
     * after layout when the description is shown; showTrackInfo resets it to 0 for each new
     * dialog.
     */
    int trackInfoScrollY;

    /**
     * Item whose track info is being fetched. It is parcelled under GettingTrackInfo, and onCreate
     * treats its presence as a fetch that was running, which sets the playlist load age to 0.
     */
    AudioItem pendingItem;
    /**
     * Running fetch started from onPrepareDialog for dialog 3; cancelling the progress dialog or
     * destroying the activity cancels it.
     */
    TrackInfoTask pendingFetch;
    /**
     * URI that isNewTrackInfo compares against: a live stream whose URI equals it skips the stream
     * info fetch and shows empty info. Declared volatile so a write from any thread is visible to
     * the UI thread.
     */
    volatile String lastBadHtml;

    // UI variables

    private SeekBar seekBar;

    /**
     * Found lazily by setTrackTitle. onStop and playTrack set it to null, and updatePlaybackUi
     * writes the now-playing title only while it is null, so clearing it is how a fresh title gets
     * shown.
     */
    private TextView trackTitleView;
    /**
     * Found lazily by setTimeText; the blink timer toggles its visibility while playback is
     * paused, and the progress ticker posts on it when there is no seek bar.
     */
    private TextView timeCurrentView;
    /**
     * Content view of the track info dialog, created in onCreateDialog and searched again by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Play and pause are shown one at a time by updatePlayControls; both are looked up again there
     * if still null.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * The toolbar refresh item, kept only when needsRefreshAction is set; null otherwise, which
     * makes showRefreshIndicator fall back to recording the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * Tells onCreateOptionsMenu to keep the refresh item; true for expandable playlists and saved
     * across recreation.
     */
    private boolean needsRefreshAction;
    /**
     * Records that the refresh indicator was requested while no menu item existed yet;
     * onCreateOptionsMenu shows the indicator once the item is found. Saved under
     * StartProgressWhenActionReady.
     */
    private boolean progressRunning;

    /**
     * Gets its PlaylistAdapter on the first refreshList call; later playlists are pushed into that
     * same adapter with setPlaylist.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Variables for preserving playlist manager state between screen orientation changes

    private Playlist playlist;

    // AudioService variables

    private AudioService audioService;
    /**
     * Set when audioConnection connects and cleared on disconnect or on unbind in onStop.
     */
    private boolean serviceBound;
    /**
     * Prevents a second bindService while a bind from onStart or playTrack is outstanding; cleared
     * with serviceBound in onStop.
     */
    private boolean bindRequested;

    /**
     * Non-null exactly while registered with the local broadcast manager.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Context menu switches: an entry is added only when its flag is true, and
     * onContextItemSelected checks the same flag again. The constructor turns on sharing only.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean showShareAction;

    // AudioCacheService variables

    private AudioCacheService audioCacheService;
    /**
     * Set when cacheConnection connects and cleared on disconnect or unbind; onStart binds only
     * while it is false.
     */
    private boolean cacheBound;
    /**
     * Non-null exactly while registered; created in onStart and dropped in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Visibility the next blink tick applies to the time text; each tick applies it and then flips
     * it.
     */
    private boolean trackInfoBlinkOn;
    /**
     * Created in the constructor, so it posts to the looper of the thread that builds the
     * activity; used to run dialog work after fetch and error callbacks.
     */
    private final Handler uiHandler;
    /**
     * Cancelled and set to null in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. onServiceConnected plays it
     * and resets it; refreshList resets it whether or not it played, once playlist and service are
     * both present.
     */
    private int autoPlayTrack;

    /**
     * Every receiver here is registered through this manager, so only broadcasts sent in-process
     * through LocalBroadcastManager reach them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Other static variables

    private static boolean isFirstRun = true;
    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable
     * queries it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


    // =========================================================================================
    // Service connection
    // =========================================================================================

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the controls, then reconciles playlists: a
        // missing or empty service playlist receives ours, and a service playlist with the same
        // contents replaces ours so screen and service share one object. A pending AutoPlayTrack
        // index is played before autoPlayPending is looked at, and the early return keeps both
        // from starting playback.
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            // The cast requires a ServiceBinder; the checks below still guard against get()
            // returning null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            updatePlaybackUi();

            // A paused service that is playing this playlist starts the blinking time text, the
            // same as a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            if (playlist != null && audioService != null)
            {
                Playlist sharedPlaylist = audioService.getPlaylist();

                // When the service already holds a different, non-empty playlist neither branch
                // runs, and this screen keeps its own playlist object.
                if (sharedPlaylist == null || sharedPlaylist.size() == 0)
                {
                    // The shared playlist doesn't exist yet, send our own to the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(sharedPlaylist))
                {
                    // The shared playlist exists and has the same contents as ours
                    playlist = sharedPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // Points the adapter at the service's playlist object too, so the list and the
                    // service read the same current index.
                    updateAdapterPlaylist(sharedPlaylist);
                }

                // The early return makes the requested index win over autoPlayPending and clears
                // both, so only one playTrack call happens per connection.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }

                if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

        }

        // Does nothing while the RecyclerView has no adapter; refreshList passes the playlist when
        // it creates the adapter.
        private void updateAdapterPlaylist(Playlist playlist)
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Only the flag is cleared here; audioService keeps its last reference until onDestroy
        // sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName component)
        {
            serviceBound = false;
        }
    };

    // =========================================================================================

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Runs on each bind from onStart, so the current cache file is set and the activity's own
        // cache file merged again every time the screen becomes visible after being unbound.
        @Override
        public final void onServiceConnected(ComponentName component, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;

            // Let the service know what data files to use.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio259194_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName component)
        {
            // Clearing cacheBound lets the next onStart bind the cache service again.
            cacheBound = false;
            infoTask = null;
        }
    };

    // =========================================================================================
    // Blink timer
    // =========================================================================================

    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        // One blink tick: applies trackInfoBlinkOn to the time text and flips it, so consecutive
        // ticks alternate visible and invisible; stopBlinking forces the text visible when
        // blinking ends.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(trackInfoBlinkOn ? View.VISIBLE : View.INVISIBLE);
                trackInfoBlinkOn = !trackInfoBlinkOn;
            }
        }
    });

    // =========================================================================================
    // Progress updater
    // =========================================================================================

    private Runnable progressTicker = new Runnable() {
        // Copies the service position into the seek bar and time text and re-posts itself one
        // second later only while the service reports playing, so the loop ends by itself on pause
        // or stop. A position of -1 shows 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        // ProgressBar clamps the -1 position to its minimum, so the bar shows
                        // empty.
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else
                {
                    // Without a seek bar the one-second re-post goes through the time text view,
                    // which setTimeText has just looked up if it was still null.
                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    // =========================================================================================
    // Constructors
    // =========================================================================================

    /**
     * Creates a new activity.
     */
    public Radio259194()
    {
        // Field defaults that differ from Java's zero values are set here, before onCreate reads
        // any of them.
        super();

        // State variables

        autoPlayTrack = -1;

        // AudioService variables

        serviceBound = false;
        bindRequested = false;

        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        // Sharing is the only context menu action switched on; ringtone, notification and alarm
        // entries stay out of the menu.
        shareAllowed = true;

        showShareAction = true;

        // Handler() with no looper argument binds to the looper of the constructing thread.
        uiHandler = new Handler();
        trackInfoBlinkOn = false;
    }

    // =========================================================================================
    // Activity lifecycle
    // =========================================================================================

    /**
     * Called when the activity is starting.
     * @param savedInstanceState Contains the activity's previously saved state, if any.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for onStart and onStop, which register and unregister all three receivers through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio259194_activity_title);

        // Inflate the player view
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        // The player controls come from a ViewStub; with NO_ID as inflated id, the inflated root
        // keeps the id set in the radio_controls layout instead of taking the stub's id.
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);

            View inflatedRoot = stub.inflate();

            // inflate() replaces the stub in the hierarchy; the stub is hidden only when no root
            // comes back.
            if (inflatedRoot == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Get button references

        if (playButton == null) {
            // Each button is looked up only if still unset and gets this activity as click
            // listener; a button missing from the layout stays null and is skipped.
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

        // Get references to UI controls
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Set the layout manager
        recyclerView.setHasFixedSize(true);
        // setHasFixedSize(true) above tells RecyclerView that adapter changes do not alter its own
        // size, so notifyDataSetChanged calls do not trigger a new measure of the list view
        // itself.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; passed later to AppUtils.getAppName for the fallback share text.
        if (accentColorRes == -1) {
            accentColorRes = AppUtils.getThemeId(this);
        }

        // Restore activity state

        boolean hasDownloadingItem = false;

        // Reads back what onSaveInstanceState wrote; the key strings in both places must match
        // exactly, including the LastBad7Html key.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // Only the item is restored, not the task that was fetching for it; its presence sets
            // maxAge to 0 below.
            if (pendingItem != null)
            {
                // Track info was being retrieved
                hasDownloadingItem = true;
            }

            // Track info dialog
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // setTrackTitle stores statusText again and finds the title view, so the restored
            // title also appears on screen.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Restores a refresh indicator request that had not yet reached the menu, for
            // onCreateOptionsMenu to act on.
            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // getIntExtra returns -1 when AutoPlayTrack is absent, which leaves autoplay off; any
        // value from 0 up is a track index.
        Intent startingIntent = getIntent();

        if (startingIntent != null) {
            // If not set as int, -1 will be returned
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }

        // After onCreate autoPlayPending is false, so playback at start comes only from
        // autoPlayTrack.
        autoPlayPending = false;

        // A new load starts only when the manager is not already loading or expanding; otherwise
        // the result arrives through PlaylistManagerReceiver once onStart has registered it.
        if (!Radio259194_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio259194_track_types, R.array.Radio259194_track_files);

            if (playlistExpandable)
            {
                needsRefreshAction = true;

                // Load from the saved file, allowing it to be 24 hours old, unless the track info
                // dialog is shown or track info is being retrieved.

                long maxAge = 24 * 60 * 60 * 1000;

                // maxAge is 24 * 60 * 60 * 1000 = 86,400,000 ms. While the info dialog is showing
                // or a fetch was pending it becomes 0 before being passed to the load request.
                if (showingTrackInfo || hasDownloadingItem) {
                    maxAge = 0;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                // The playlist is not expandable, so fill the adapter now with the generated
                // playlist.

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Non-expandable playlists are built here from the four resource arrays, so the
                // list fills at once without the manager service.
                builder.name = "Radio259194/radio_playlist_25";

                // fromResources takes the files, titles, descriptions and types arrays in that
                // order.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio259194_track_files, R.array.Radio259194_track_titles, R.array.Radio259194_track_descriptions, R.array.Radio259194_track_types);

                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle order comes from getPlayOrder, which prefers the saved preference;
                // repeat always starts OFF here.
                trackBuilder.shuffleMode = getPlayOrder();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();

                // On a fresh instance audioService is still null here because binding happens in
                // onStart, so refreshList only fills the list; any autoplay waits for
                // onServiceConnected.
                refreshList();
            }
        } else {
            // Manager busy: a fresh start recomputes the expandable flag here, while a recreated
            // instance keeps the flags restored from the bundle.
            if (savedInstanceState == null)
            {
                // See if the playlist is expandable

                playlistExpandable = Playlist.isExpandable(this, R.array.Radio259194_track_types, R.array.Radio259194_track_files);
                needsRefreshAction = playlistExpandable;
            }

            // Before the menu exists this only sets progressRunning, which onCreateOptionsMenu
            // turns into a visible indicator.
            if (Radio259194_PlaylistManager.isExpanding(this))
            {
                showRefreshIndicator();
            }
        }

        // Set volume control stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get display rotation
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        // Stays -1 when no default display is returned.
        if (d != null)
        {
            displayRotation = d.getRotation();
        }

        // -1 asks applyToolbarColor for the toolbar theme's color; onToolbarSwatchReady calls it
        // again later with an actual icon color.
        applyToolbarColor(-1);
    }

    /**
     * Called when the activity is about to be destroyed.
     */
    @Override
    public void onDestroy() {
        // cancel(true) asks AsyncTask to interrupt the worker thread, and a cancelled task
        // receives onCancelled instead of onPostExecute.
        if (pendingFetch != null) {
            pendingFetch.cancel(true);
            pendingFetch = null;
        }

        pendingItem = null;
        // audioService is dropped here rather than in onStop, so between onStop and onDestroy it
        // still holds the last service reference.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Called when the system is about to start resuming another activity.
     */
    @Override
    public void onPause() {
        // List position and playback index are written to preferences on every pause, so
        // restoreListPosition can scroll back after any restart.
        super.onPause();

        // Save our position in the list
        saveListState();

        // Clearing here means a later onRetainCustomNonConfigurationInstance call is the only
        // thing that sets it again.
        configChanging = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when the activity is restarting after being stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are checked: EXPANDED status starts a new expansion, SAVED
        // reloads the file with the 24-hour limit, and other statuses leave the current list.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus expandResult = Radio259194_PlaylistManager.readStatus(this);

            if (expandResult == PlaylistStatus.EXPANDED)
            {
                // Returns so the SAVED reload does not also run after an expansion has been
                // started.
                expandPlaylist();
                return;
            }

            if (expandResult == PlaylistStatus.SAVED)
            {
                loadPlaylist(24 * 60 * 60 * 1000);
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
        // Called by the framework while the activity is being recreated for a configuration
        // change, after onPause has cleared the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when non-null; onCreate reads an absent key as no fetch in progress.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is read live from the dialog's scroll view, since trackInfoScrollY only holds
        // the value from the last restore or 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);

            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved under StartProgressWhenActionReady, the key onCreate reads it back from.
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Read on every start, so a change in PodcastPreferences is picked up when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while one is outstanding. The START action and player
        // type 3 ride on the bind intent; bindService does not call onStartCommand, so they reach
        // the service only through the intent passed to onBind.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent startIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);

            Intent bindIntent = startIntent;
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Binds on every start where the cache service is not bound; onStop unbinds it.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register the broadcast receivers
        if (audioReceiver == null) {
            // Each receiver is created and registered only while its field is null, and onStop
            // sets the field to null after unregistering, so each start registers once.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Ringtone results and errors reach SetRingtoneReceiver, which takes no action on
            // them.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Manager broadcasts for load, no load, save, expand and error, handled by
            // PlaylistManagerReceiver.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Does nothing while audioService is null, as on the first start; onServiceConnected does
        // the same refresh once the bind completes.
        updatePlaybackUi();
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Hands the playlist to the manager for saving unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio259194_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistState();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting both flags lets the next onStart bind again.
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

        // Free variables while stopped
        trackTitleView = null;
        // With these references cleared, setTrackTitle and resetProgress look the views up again;
        // timeCurrentView is kept.
        seekBar = null;

        // Collapses the refresh action and clears progressRunning, so the indicator does not carry
        // over into the next start.
        hideRefreshIndicator();
    }

    // =========================================================================================
    // User interface
    // =========================================================================================

    /*
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        // Supplies the layout to the base activity, which is expected to contain the
        // music_controls stub, the recycler and the ad layout that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio259194_activity_title);
    }

    /**
     * Lowercases the type name and appends a suffix: "Radio" gives "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Called when a view has been clicked.
     *
     * @param view
     */
    @Override
    public void onClick(View view) {
        // Dispatches on view id. Play always hands this screen's playlist to the service first, so
        // pressing play switches the service over to this playlist.
        if (view == null) return;

        int viewId = view.getId();

        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // Starts from the playlist's current index, or 0 without a playlist; the index
                // travels in TRACK_INDEX with the service's play action.
                int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", currentIndex);
                playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();

                Analytics.trackEvent("Radio", "Play", "Radio259194");
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (viewId == R.id.prev) {
            // Skip buttons go to the service only while it plays this playlist; otherwise only the
            // local index moves and the list is redrawn, without starting playback.
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();

                // Update the list display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.next) {
            // Same as previous, with advance(MANUAL) moving the local index forward when the
            // service is not playing this playlist.
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);

                // Update the list display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (viewId == R.id.indicator_shuffle) {
            // Toggles between the two modes, treating any value other than SEQUENTIAL as shuffle
            // on; the toast confirms the new state.
            Playlist.ShuffleMode order = getPlayOrder();

            if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Without a playlist or a
            // set mode it starts from OFF, so one press gives ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (mode) {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    // =========================================================================================
    // Main menu
    // =========================================================================================

    /**
     * Creates the options menu.
     * @param menu The reference to the menu to modify.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing on, the share item is pinned to the toolbar with a share icon; with sharing
        // off it is removed from the menu.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when wanted; a request recorded in progressRunning before
        // the menu existed is applied now that the item is found.
        if (needsRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning) {
                showRefreshIndicator();
            }
        }
        else
        {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's overload that takes the inflater and the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Called when an options menu item is clicked.
     * @param op is the reference to the selected option.
     * @return true if action was handled, false otherwise.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem op) {
        boolean wasHandled = false;

        switch (op.getItemId()) {
            // Cases that set wasHandled skip the base class; the shuffle items leave it false, so
            // they also pass to super after changing the order.
            case R.id.goto_current_track:
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                    wasHandled = true;
                    break;
                }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                wasHandled = true;
                break;
            case R.id.refresh:
                {
                    // Saves the list position before the refresh, so restoreListPosition in
                    // refreshList can return to it when the expanded playlist arrives.
                    saveListState();

                    // Download and expand the playlist
                    expandPlaylist();

                    getEventName();
                    getActivityTitleForAnalytics();

                    Analytics.trackEvent("Radio", "Refresh", "Radio259194");
                    Analytics.trackEvent("Radio", "Refresh", null);

                    wasHandled = true;

                    break;
                }
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasHandled = true;
                }

                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasHandled = true;
                }

                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasHandled = true;
                }

                break;
            case R.id.share:
                {
                    // Share text prefers the service's now-playing text plus the current item's
                    // URI when remote; without a current track it uses this playlist's current
                    // item, and finally a generic message with the app name.
                    String shareText = "";

                    // Add the track currently playing
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String title = audioService.getNowPlayingText();

                        // The no_track placeholder is never shared as a title.
                        if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                            shareText = getString(R.string.listening_to, title);
                        }

                        AudioItem item = audioService.getCurrentItem();

                        if (item != null && item.isRemote()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }

                            shareText += item.uri;
                        }
                    } else if (playlist != null) {
                        int currentTrack = playlist.getCurrentIndex();

                        // A current index of -1 means no current item, leaving the text empty for
                        // the fallback below.
                        if (currentTrack != -1)
                        {
                            AudioItem item = playlist.getCurrentItem();
                            shareText = buildNowPlayingText(item);
                        }
                    }

                    // Empty text at this point falls back to "listening to" with the app name.
                    if (shareText.length() == 0)
                    {
                        shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColorRes));
                    }

                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                    startActivity(shareIntent);

                    wasHandled = true;
                }

                break;
            default:
                break;
        }

        boolean result = (wasHandled || super.onOptionsItemSelected(op));
        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad again into the same layout onCreate used once the base class
        // reports a delayed ad load.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // =========================================================================================
    // Dialogs
    // =========================================================================================

    /**
     * Creates a new dialog.
     * @param id The id of the dialog to create.
     * @return The created dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows track info and dialog 3 is the progress shown while fetching it; their
        // contents are filled in onPrepareDialog, which the framework runs on every showDialog
        // call.
        Dialog dialog = null;

        switch (id) {
            case 2: // Track Info
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState search its child
                // views later.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)

                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface clickedDialog, int i) {
                            // OK and cancel both clear showingTrackInfo, so a later save no longer
                            // marks the dialog as showing.
                            showingTrackInfo = false;
                          }
                       })

                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface cancelledDialog) {
                              showingTrackInfo = false;
                          }
                       });

                dialog = builder.create();
                break;
            case 3: // Get Track Info
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;

                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);

                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface cancelDialog)
                    {
                        // Cancelling stops the fetch and removes dialog 3, so the next
                        // showDialog(3) builds and prepares a new one, which starts a new fetch.
                        if (pendingFetch != null)
                        {
                            pendingFetch.cancel(true);

                            pendingFetch = null;
                            pendingItem = null;

                            removeDialog( 3 );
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

    /**
     * Prepares a dialog that has been previously created.
     * @param id The id of the dialog to prepare.
     * @param dialog The dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Each section below (artist, album, year, shoutcast, description) is shown with its
            // heading and divider only when its text is non-empty, and set to GONE otherwise so it
            // leaves no space.
            case 2:
                // Track Info

                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        // An empty or null title shows the track_has_no_title string instead.
                        String titleLabel = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(titleLabel);
                    }

                    {
                        View artistHead = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (artistHead != null) artistHead.setVisibility(View.VISIBLE);
                            if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

                            if (artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistHead != null) artistHead.setVisibility(View.GONE);
                            if (artistLine != null) artistLine.setVisibility(View.GONE);
                            if (artistText != null) artistText.setVisibility(View.GONE);
                        }
                    }

                    {
                        View albumHead = trackInfoView.findViewById(R.id.album_heading);
                        View albumLine = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (albumHead != null) albumHead.setVisibility(View.VISIBLE);
                            if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

                            if (albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumHead != null) albumHead.setVisibility(View.GONE);
                            if (albumLine != null) albumLine.setVisibility(View.GONE);
                            if (albumText != null) albumText.setVisibility(View.GONE);
                        }
                    }

                    {
                        View yearHead = trackInfoView.findViewById(R.id.year_heading);
                        View yearLine = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (yearHead != null) yearHead.setVisibility(View.VISIBLE);
                            if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

                            if (yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearHead != null) yearHead.setVisibility(View.GONE);
                            if (yearLine != null) yearLine.setVisibility(View.GONE);
                            if (yearText != null) yearText.setVisibility(View.GONE);
                        }
                    }

                    {
                        View shoutcastHead = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (shoutcastHead != null) shoutcastHead.setVisibility(View.VISIBLE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

                            if (shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastHead != null) shoutcastHead.setVisibility(View.GONE);
                            if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                            if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    {
                        View descriptionHead = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (descriptionHead != null) descriptionHead.setVisibility(View.VISIBLE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                            if (descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The saved offset is applied in a posted runnable, which runs
                                // after the text just set has been laid out; ScrollView clamps
                                // scrollTo to its content height.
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
                            if (descriptionHead != null) descriptionHead.setVisibility(View.GONE);
                            if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                            if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            // The fetch for pendingItem starts here, so each time the progress dialog is prepared
            // a new task is started.
            case 3:
                // Get Track Info

                AudioItem item = pendingItem;

                if (item != null)
                {
                    // Live streams fetch stream info by URI unless the URI is null or equals
                    // lastBadHtml, in which case empty info is shown at once.
                    if (item.type.isLiveStream())
                    {
                        // This is a live stream
                        if (isNewTrackInfo(item.uri))
                        {
                            pendingItem = item;

                            Radio259194StreamInfoListener handler = new Radio259194StreamInfoListener(this, item);

                            StreamInfoTask task = new StreamInfoTask(handler);
                            pendingFetch = task;

                            task.execute(new String[] { item.uri });
                        }
                        else
                        {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    }

                    else
                    {
                        pendingItem = item;

                        Radio259194MetadataListener handler = new Radio259194MetadataListener(this, item);

                        // Other items use metadata: assets are read through a file descriptor,
                        // anything else through a remote fetch by URI.
                        if (item.isAsset())
                        {
                            AssetInfoTask task = new AssetInfoTask(handler);
                            pendingFetch = task;

                            // Get the file descriptor of the asset.

                            try {
                                String fileName = item.uri;

                                // Asset path example: folder "music" and uri "a.mp3" open
                                // "music/a.mp3"; a null or empty folder opens "a.mp3" from the
                                // assets root.
                                String rootFolder = playlist != null ? playlist.folder : null;

                                // Skip subfolder if the assets are in the main assets folder
                                if (rootFolder != null && !("".equals(rootFolder)))
                                {
                                    fileName = rootFolder + "/" + fileName;
                                }

                                AssetManager assets = getAssets();
                                AssetFileDescriptor fd = assets.openFd(fileName);

                                task.execute(new AssetFileDescriptor[]{ fd });
                            } catch (IOException e) {
                                e.printStackTrace();

                                pendingFetch = null;
                                pendingItem = null;

                                if (uiHandler != null) {
                                    uiHandler.post(new Radio259194TrackInfoErrorTask(this, item));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask task = new RemoteInfoTask(handler);
                            pendingFetch = task;

                            task.execute(new String[] { item.uri });
                        }
                    }
                }
                else
                {
                    // No item to fetch: an unavailable-info task is posted and an error event is
                    // logged.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Radio259194TrackInfoUnavailableTask(this));
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }

                break;
        }
    }

    // =========================================================================================
    // Bootstrap support
    // =========================================================================================

    @Override
    public String[] getParentClassNamesArray() {
         String[] parentClassNames = getResources().getStringArray(R.array.activity_000_classes);

         return parentClassNames;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    // =========================================================================================
    // Playlist manager
    // =========================================================================================

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the saved JSON playlist; callers pass 86,400,000 ms (24 hours)
        // or 0 as the age limit. The answer arrives as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED,
        // which makes the receiver expand instead.
        Intent loadIntent = new Intent("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.action.LOAD", null, this, Radio259194_PlaylistManager.class);

        loadIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio259194_playlist.json");
        loadIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadIntent);
    }

    /**
     * Expansion passes resource ids, not data: an empty playlist template goes through the
     * manager's static shared slot, the four array ids and the JSON file name through extras, with
     * SAVE_AFTER_EXPANDING true. The intent uses the application context. The indicator stays
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio259194_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio259194/radio_playlist_25";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio259194_PlaylistManager.setSharedPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", R.array.Radio259194_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio259194_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio259194_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio259194_track_types);
        expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio259194_playlist.json");
        expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        showRefreshIndicator();
    }

    /**
     * The playlist to save travels through the manager's static shared slot, not the intent; the
     * same slot is set by expandPlaylist and read back on PLAYLIST_LOADED and PLAYLIST_EXPANDED.
     */
    private void savePlaylistState()
    {
        Intent saveIntent = new Intent("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.action.SAVE", null, this, Radio259194_PlaylistManager.class);

        saveIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio259194_playlist.json");
        Radio259194_PlaylistManager.setSharedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Carries the current track and playback state of the service's playlist over to the given
     * playlist and hands it to the service.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist sharedPlaylist = audioService.getPlaylist();

            if (sharedPlaylist != null) {
                Playlist.prepare();

                // When the service's playlist is not our current object, the new playlist copies
                // the service's position only if isSamePlaylist matches; otherwise the method
                // returns and the service keeps its own playlist.
                if (!sharedPlaylist.equals((Object) playlist)) {
                    if (!sharedPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = sharedPlaylist.getCurrentIndex();

                    // The service's index is trusted only if it points at the item the service is
                    // playing; otherwise the playing item is searched with indexOf, then by URI.
                    // Example: index -1, playing item with URI u at row 4 of the new list gives
                    // index 4.
                    if (index == -1 || !AudioItem.areSame(sharedPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Playback state is copied whenever the service has a playlist, including when the
                // equality check skipped the index work.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached also when the service had no playlist, in which case the new playlist is
            // handed over with no state copied.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // ===========================================================================================
    // Play order and repeat mode
    // ===========================================================================================

    private boolean isPlayingCurrentPlaylist() {
        // False whenever the service or playlist is missing; broadcasts, controls and skip buttons
        // check it so updates about another playlist leave this screen alone.
        boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

        return result;
    }

    private SharedPreferences getPrefs() {
        // Named preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the
        // getPreferences file used for list position.
        return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Order of precedence: saved preference, then local playlist, then the service, then
     * SEQUENTIAL. valueOf requires the saved string to name a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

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
     * Writes the mode to the local playlist, the service's playlist and preferences; commit()
     * writes synchronously on the calling thread. Menu items pass null so no toast appears.
     */
    private void setPlayOrder(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist sharedPlaylist = null;

        if (audioService != null) {
            sharedPlaylist = audioService.getPlaylist();
        }

        if (sharedPlaylist != null) {
            sharedPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Repeat reaches the service through its setter rather than its playlist field, and is saved
     * under REPEAT_MODE; the toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    // =========================================================================================
    // Track info
    // =========================================================================================

    private boolean isNewTrackInfo(String uri)
    {
        // A null URI counts as not new, so a live stream without a URI shows empty info
        // immediately.
        return ((uri != null) && (!uri.equals(lastBadHtml)));
    }

    /**
     * Clears the pending fetch state at once; the posted part removes the progress dialog, fills
     * the fields and shows dialog 2 from a zero scroll on the handler's thread, whichever thread
     * calls this.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        pendingFetch = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    fillTrackInfo(item, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;

                    showDialog(2);

                    // Label reflects isNewTrackInfo when shown: "Valid 7.html" unless the URI is
                    // null or equals lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfo(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * These static helpers give the listener and task classes access to this activity's private
     * method and fields; each clearing helper returns the value it has just stored.
     */
    static void showTrackInfoOf(Radio259194 radio, AudioItem item, TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Radio259194 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio259194 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio259194 radio) {
        radio.pendingFetch = null;
        return null;
    }

    /**
     * Null info, or the exact TrackInfo.empty() instance (compared by reference), leaves only the
     * item title and description. Otherwise the song title follows the item title after a blank
     * line, e.g. "Jazz FM", blank line, "Tune", and the shoutcast block lists status, listeners,
     * peak, maximum and bitrate on separate lines.
     */
    private void fillTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcastText;

        if (info != null && info != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;

            // A status of 0 maps to the offline string and any other value to online.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are always emptied, so those sections are hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Does nothing for null or empty messages; otherwise reuses the single toast so a new message
     * replaces the old one.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * Looks the view up on first use and does nothing if the layout has no time_current view.
     */
    private void setTimeText(final String timeString) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeString);
        }
    }

    /**
     * statusText is stored even when the view is missing, so the title still survives recreation.
     */
    private void setTrackTitle(final String titleString) {
        statusText = titleString;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }

    /**
     * Forces the time text visible because the timer may stop on an invisible tick; without a time
     * view the timer is left running.
     */
    private void stopBlinking() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Looks up the seek bar if onStop cleared it, then shows position 0 and 0:00.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    // =========================================================================================
    // Playlist display
    // =========================================================================================

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();

        Analytics.trackEvent("Radio", "Play", "Radio259194");
    }

    /**
     * Sets the playlist on the list adapter, restores the list position and starts any pending
     * automatic playback.
     */
    private void refreshList()
    {
        // Returns when called before onCreate has found the RecyclerView.
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();

        // The first call creates the adapter with this activity as context and both listeners;
        // later calls only swap in the playlist.
        if (adapter == null)
        {
            PlaylistAdapter adapter2 = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio259194);
            recyclerView.setAdapter(adapter2);
        }
        else
        {
            PlaylistAdapter adapter2 = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter2 != null)
            {
                adapter2.setPlaylist(playlist);
            }
        }

        // Scrolls to the row saved by the last saveListState, or the top if none was saved.
        restoreListPosition();

        // Tell the shared player what to play
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // The requested index plays when the service is stopped, or paused on a different
                // playlist (&& binds before ||). Example: paused on this same playlist means no
                // restart, yet the index is still reset to -1.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // Without a pending autoplay this returns before autoPlayPending would be cleared.
                if (!autoPlayPending) {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request in progressRunning for onCreateOptionsMenu.
     */
    private void showRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressRunning = false;
        }
        else
        {
            progressRunning = true;
        }
    }

    /**
     * Clears progressRunning in both cases, so a recorded request is also dropped.
     */
    private void hideRefreshIndicator()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressRunning = false;
    }

    private void saveListState()
    {
        // Stores the first fully visible row (0 when none is fully visible), plus the playlist's
        // playback state name and current index, in this activity's private preferences.
        if (layoutManager == null) return;

        // Save the current position
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == RecyclerView.NO_POSITION)
        {
            listIndex = 0;
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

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

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // Defaults to row 0 when nothing was saved.
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    // ===========================================================================================
    // Player control
    // ===========================================================================================

    private void playTrack(int index) {
        // Sets the playlist index first, then reads the item through the adapter; nothing is sent
        // to the service when the adapter, item or service is missing.
        if ((playlist != null)) {
            playlist.setCurrentIndex(index);
        }

        // Get the item to display

        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            item = (AudioItem) adapter.getItem(index);
        }

        if (item != null && audioService != null)
        {
            // Tell the AudioService to play the item
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play action carries the index; the service already has this playlist from
            // setPlaylist above.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Reset the displayed item name
            trackTitleView = null;

            // Clearing trackTitleView above lets updatePlaybackUi write the new now-playing title.
            // If the service is not bound, the play intent itself is used to bind and the refresh
            // waits for onServiceConnected.
            if (!serviceBound) {
                bindRequested = true;

                Intent bindIntent = playIntent;
                bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Acts only while the service plays this playlist. With a current track it writes the title
     * (when the view reference was cleared) and position, and posts the one-second ticker while
     * playing; play and pause visibility is set either way.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                boolean showPlaying = audioService.hasCurrentTrack();

                if (showPlaying) {
                    // Display current track name and position
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();

                    if (pos != -1) {
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null) {
                            timeCurrentView.postDelayed(progressTicker, 1000);
                        }
                    }
                } else {
                    setTimeText("0:00");
                }

                {
                    boolean isPlaying = audioService.isPlaying();

                    // Set toolbar buttons

                    updatePlayControls(isPlaying);
                }
            }
        }
    }

    /**
     * The argument is ANDed with isPlayingCurrentPlaylist, so pause shows only when this screen's
     * playlist is the one playing; the stop button is not changed.
     */
    private void updatePlayControls(boolean isPlaying) {
        isPlaying = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Needs a bound cache service and a non-empty path; the path is mapped through getFilePath and
     * then checked on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
    }

    // =========================================================================================
    // Context menu
    // =========================================================================================

    /**
     * Creates a context menu.
     * @param menu The created context menu.
     * @param position The position in the list where the context menu was activated.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The menu item id is the list position and the group chooses the action: 6 track info, 1
        // ringtone, 2 notification sound, 3 alarm sound, 4 share, going by the labels each is
        // added with. Nothing is added for an invalid position.
        int id = position;

        if ((playlist != null) && playlist.isValidIndex(id)) {
            AudioItem audioItem = playlist.getItem(id);

            if (audioItem != null) {
                // An item without data gets the generic title and no track info entry, but the
                // enabled actions are still offered.
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device with a phone type.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Handles a selection in the context menu.
     * @param item The selected option.
     * @return true if the option was handled, false otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();

        // An id of -1 goes to the base class before any group is examined.
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // The group identifies the action, the item id is the position in the list

        int groupId = item.getGroupId();

        switch (groupId) {
            // Track info: the item becomes pendingItem and showDialog(3) shows the progress
            // dialog, whose onPrepareDialog starts the fetch.
            case 6:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(id);

                    if (audio != null) {
                        pendingItem = audio;
                        showDialog(3);
                    }
                }

                break;
            // Set-as-sound groups: with system settings write access (always granted below Android
            // 6.0) go on to the storage permission step; otherwise ask the user to grant that
            // access first.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSetTrackAs(1, id);
                    } else {
                        requestWriteSettingsPermission(1, id);
                    }
                }

                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSetTrackAs(2, id);
                    } else {
                        requestWriteSettingsPermission(2, id);
                    }
                }

                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSetTrackAs(3, id);
                    } else {
                        requestWriteSettingsPermission(3, id);
                    }
                }

                break;
            // Share builds the text from the chosen row, falling back to the app name message when
            // the text is empty; missing playlist or item shows an error toast instead.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem shareAudioItem = playlist.getItem(id);

                        if (shareAudioItem != null) {
                            String shareText = buildNowPlayingText(shareAudioItem);

                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColorRes));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            // Other groups act on the item at the position: 14 and 15 play it, 16 pause and 17
            // stop it when current, 18 stops it and zeroes its cached size, 11 downloads then
            // plays, 12 downloads, 13 cancels a download, 19 deletes its cache. Unknown groups go
            // to the base class.
            default:
                switch (groupId) {
                    case 14:
                    case 15:
                        playTrack(id);

                        getEventName();
                        getActivityTitleForAnalytics();

                        Analytics.trackEvent("Radio", "Play", "Radio259194");
                        break;
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean stopped = false;

                            // Only the track the service is playing from this playlist is stopped;
                            // for any other row, with a cache service, only the cached size is set
                            // to 0. Either way the list is redrawn.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                // This track is playing, so stop the current player
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();

                                if (audioCacheService != null) {
                                    audioCacheService.setItemSize(playlist.getUri(id), 0);
                                }

                                stopped = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(id), 0);
                                stopped = true;
                            }

                            if (stopped) {
                                // Update the list display
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }

                        break;
                    case 11:
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(id);

                            if (item2 != null) {
                                // Only downloadable, non-stream items qualify. The play intent
                                // carries index, player type, playlist id, manager prefix, title
                                // and a PendingIntent that reloads the saved playlist, and is
                                // itself wrapped in a PendingIntent handed to the download
                                // request.
                                if (item2.isDownloadable() && !item2.type.isLiveStream())
                                {
                                    // Two separate RequestCodes.next() values keep the two
                                    // PendingIntents distinct, since the system shares
                                    // PendingIntents whose request code and filter-equal intent
                                    // match.
                                    int requestCode = RequestCodes.next();

                                    Playlist queue = playlist;
                                    String title = item2.title;

                                    Intent sendIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY", null, this, AudioService.class);

                                    sendIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", id);
                                    sendIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);

                                    if (queue != null) {
                                        sendIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", queue.id);
                                    }

                                    sendIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX", Radio259194_PlaylistManager.getActionPrefix());

                                    if (title != null && !title.isEmpty()) {
                                        sendIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
                                    }

                                    Intent loadIntent = Radio259194_PlaylistManager.createLoadIntent(this, "Radio259194_playlist.json");
                                    sendIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                                    final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, sendIntent, 0);

                                    // Without a bound cache service the same request goes out as a
                                    // DOWNLOAD intent with AUTOPLAY true and the PendingIntent as
                                    // autoplay intent.
                                    if (pendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.download(item2.uri, false, true, pendingIntent);
                                        } else {
                                            final Intent cacheIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                            cacheIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item2.uri);
                                            cacheIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                                            cacheIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", pendingIntent);

                                            startService(cacheIntent);
                                        }

                                        getEventName();
                                        getActivityTitleForAnalytics();

                                        Analytics.trackEvent("Radio", "Play", "Radio259194");
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }

                        break;
                    case 12:
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(id);

                            // Same item filter as group 11, but AUTOPLAY false and no
                            // PendingIntent.
                            if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(item2.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item2.uri);
                                    cacheIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);

                                    startService(cacheIntent);
                                }
                            }
                        }

                        break;
                    case 13:
                        // Cancelling needs the bound cache service; without it this does nothing.
                        if (playlist != null && audioCacheService != null) {
                            AudioItem item2 = playlist.getItem(id);

                            if (item2 != null) {
                                audioCacheService.cancelDownload(item2.uri);
                            }
                        }

                        break;
                    case 16:
                        if (audioService != null && playlist != null) {
                            // Pause acts only when the chosen row is the service's current track
                            // in this playlist.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }

                        break;
                    case 17:
                        if (audioService != null && playlist != null) {
                            // Stop follows the same rule as pause: only the service's current
                            // track in this playlist.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }

                        break;
                    case 19:
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(id);

                            // Deletes through the bound service, or through a DELETE intent when
                            // unbound.
                            if (item2 != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.deleteCache(item2.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

                                    cacheIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item2.uri);

                                    startService(cacheIntent);
                                }
                            }
                        }

                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
        }

        // Every handled group returns true, including ones whose conditions stopped them from
        // doing anything.
        return true;
    }

    /**
     * Builds "title (artist, album, year) uri" inside the listening_to string, leaving out empty
     * parts; with no title only the URI is used. Example: title "Song", artist "A", year "1999",
     * remote URI u gives "Song (A, 1999) u".
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                nowPlayingText = title;

                // Add artist, album and year info if there is any
                String artistString = item.artist;
                String albumString = item.album;
                String yearString = item.year;

                boolean hasArtist = (artistString != null && artistString.length() > 0);
                boolean hasAlbum = (albumString != null && albumString.length() > 0);
                boolean hasYear = (yearString != null && yearString.length() > 0);

                // Parentheses are added only if at least one of artist, album or year is
                // non-empty, with parts separated by ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlayingText += " (";

                    if (hasArtist) {
                        nowPlayingText += artistString;

                        if (hasAlbum) {
                            nowPlayingText += ", " + albumString;
                        }

                        if (hasYear) {
                            nowPlayingText += ", " + yearString;
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += albumString;

                        if (hasYear) {
                            nowPlayingText += ", " + yearString;
                        }
                    } else if (hasYear) {
                        nowPlayingText += yearString;
                    }

                    nowPlayingText += ")";
                }

                // The URI is appended only for remote items, after a space.
                boolean hasUri = (item.isRemote());

                if (hasUri) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }

                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // Returns the formatted listening_to string even for a null item, with empty text inside.
        return getString(R.string.listening_to, nowPlayingText);
    }

    // =========================================================================================
    // Device support
    // =========================================================================================

    private boolean hasTelephony()
    {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        boolean result = (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return result;
    }

    // =========================================================================================
    // Theme support
    // =========================================================================================

    @Override
    protected void onToolbarSwatchReady(int swatch, int iconColor)
    {
        // -1 means no swatch: the background is left unchanged, but icon colors are still applied.
        if (swatch != -1)
        {
            // Only the background color of the player controls is set here.

            toolbarSwatch = swatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);

            if (layout != null)
            {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColor(iconColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * With -1 the icon color becomes the toolbar theme's primary color, or keeps its previous
     * value when no toolbar theme resolves. The accent color is the theme's secondary color with
     * the icon color as fallback. Play, pause and stop are tinted with SRC_IN, which keeps each
     * icon's shape and replaces its color; title and time text take the same color.
     */
    private void applyToolbarColor(int iconColor)
    {
        // A value of -1 means that the color is taken from the toolbar theme, if one is set.

        if (iconColor == -1)
        {
            int customThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            if (customThemeId != 0)
            {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, customThemeId));
            }
        }
        else
        {
            toolbarColor = iconColor;
        }

        toolbarAccentColor = toolbarColor;

        int customThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (customThemeId != 0)
        {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, customThemeId), toolbarColor);
        }

        ImageView v = (ImageView) findViewById(R.id.play);

        if (v != null)
        {
            v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        v = (ImageView) findViewById(R.id.pause);

        if (v != null)
        {
            v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);

        if (tv != null)
        {
            tv.setTextColor(toolbarColor);
        }

        tv = (TextView) findViewById(R.id.time_current);

        if (tv != null)
        {
            tv.setTextColor(toolbarColor);
        }

        v = (ImageView) findViewById(R.id.stop);

        if (v != null)
        {
            v.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // ===========================================================================================
    // Permissions
    // ===========================================================================================

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        // The result code is ignored; access is checked again, and if granted the stored request
        // goes on to the storage permission step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackPosition != -1) {
                    requestSetTrackAs(pendingPermissionType, pendingTrackPosition);
                }
            } else {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes are the pending types 1, 2 and 3, mapped to ringtone, notification and
        // alarm. An empty grantResults, as on a cancelled request, or a denial does nothing.
        // Pending values are cleared afterwards in every case, including codes passed to super.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Stores type and position first, because the rationale dialog and permission callback read
     * them later. With WRITE_EXTERNAL_STORAGE granted the sound is set at once; otherwise a
     * rationale is shown when the system recommends one, or the permission is requested directly
     * with the type as request code.
     */
    private void requestSetTrackAs(int type, int trackPosition) {
        pendingPermissionType = type;
        pendingTrackPosition = trackPosition;

        boolean hasStoragePermission = (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);

        if (!hasStoragePermission) {
            // Check whether an explanation should be shown before asking
            boolean explain = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (explain) {
                int messageResId = R.string.file_save_permission_request;

                showConfirmDialog(
                getString(messageResId), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses pendingPermissionType as request code; it holds the same
                                // value as type unless a newer request has replaced it.
                                ActivityCompat.requestPermissions(Radio259194.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackPosition = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Radio259194.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Types other than 1, 2 and 3 set nothing; the pending values are cleared either way.
            switch (type) {
                case 1:
                    setTrackAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Opens the system screen for changing system settings, scoped to this package by the package:
     * URI; the answer returns through onActivityResult with code 50. Negative or cancel drops the
     * pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackPosition) {
        pendingPermissionType = type;
        pendingTrackPosition = trackPosition;

        // Ask the user
        int messageResId = R.string.write_settings_permission_request;

        showConfirmDialog(
        getString(messageResId), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                switch (i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.mivorio.dev396765.app392115"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackPosition = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingTrackPosition = -1;
            }
        });
    }

    /**
     * Settings.System.canWrite exists only from API 23, so the SDK check comes first and
     * short-circuits on older devices.
     */
    private boolean canWriteSettings() {
        // Applies only to Android 6.0 and newer
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by BUTTON_POSITIVE and
     * BUTTON_NEGATIVE; back or touching outside goes to cancelListener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();
        dialog.show();
    }

    // =========================================================================================

    private void setTrackAsSound(int position, int type) {
        // Checks in order: external storage mounted, playlist present, valid index, not a live
        // stream, and telephony for ringtones; each failure shows a toast, naming the sound type
        // where relevant. On success the item, playlist folder and RingtoneManager type go to
        // SetRingtoneService.
        if (!isStorageMounted()) {
            String mediaType = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, mediaType), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;

            if (playlist.isValidIndex(position)) {
                item = playlist.getItem(position);
            }

            if (item != null) {
                // Live streams can't be set as a sound.

                if (item.type.isLiveStream()) {
                    String mediaType = getRingtoneTypeName(type);
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, mediaType), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

                    setRingtoneIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    setRingtoneIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(setRingtoneIntent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isStorageMounted() {
        boolean mounted = (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));

        return mounted;
    }

    private String getRingtoneTypeName(int type) {
        int idResType = 0;

        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException. setTrackAsSound's callers here pass only these three.
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                idResType = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                idResType = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                idResType = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return getString(idResType);
    }

    // =========================================================================================
    // Inner classes

    // Service Receivers
    // =========================================================================================

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast while the service is not playing this playlist. STATE_CHANGED
         * updates controls, blinking and the list; POSITION_CHANGED moves the seek bar and time;
         * NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the title.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant for valueOf.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing switches to the pause button at once and resets the position
                    // display to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayControls(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");

                        break;
                    // The title is blanked unless it already shows no_track.
                    case Stopped:
                        resetProgress();

                        updatePlayControls(false);

                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    // Playing refreshes title and position and starts the ticker through
                    // updatePlaybackUi, then stops any blinking left from a pause.
                    case Playing:
                        {
                            updatePlaybackUi();

                            updatePlayControls(true);

                            stopBlinking();

                            break;
                        }
                    // Paused shows play and starts the blinking time text.
                    case Paused:
                        updatePlayControls(false);

                        startBlinking();

                        break;
                    default:
                        break;
                }

                // Update the list display
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Every state change rebinds all rows, so rows reflect the new state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
                // The position in SEEK_POSITION defaults to 0 when the extra is missing; without a
                // seek bar only the time text is updated.
                if (seekBar != null) {
                    final int pos = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);

                    setTimeText(TimeFormatter.format(pos));
                } else {
                    final int pos = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Non-empty text arriving while the service is stopped
                // becomes "" unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                final String message = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // =========================================================================================

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    // =========================================================================================

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced: true when a service is present and
                // either has no playlist or one matching the old local playlist. Example: no
                // service gives false, so the service calls below are skipped.
                boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode and shuffle order are taken from the old playlist and preferences
                // and applied to the new one, so a reload keeps the user's choice.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlayOrder();

                final Playlist newPlaylist = Radio259194_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;

                    // Order matters: sync copies the service's position into the new playlist
                    // before refreshList redraws and may autoplay, and before savePlaylistState
                    // stores it.
                    syncPlaylistWithService(playlist);

                    refreshList();

                    // Hands the loaded playlist straight back to the manager's save action through
                    // the shared slot.
                    savePlaylistState();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused service on this playlist starts blinking, as in onServiceConnected.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }

                }
            } else if ("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from resources, which also shows the
                // refresh indicator.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as for a loaded playlist, except that nothing is saved here; the
                // expand request already set SAVE_AFTER_EXPANDING.
                boolean samePlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlayOrder();

                final Playlist newPlaylist = Radio259194_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = order;

                    syncPlaylistWithService(playlist);

                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The indicator is hidden even when no playlist came back.
                hideRefreshIndicator();
            } else if ("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING hides the indicator; other statuses are ignored. A STATUS
                // extra, when present, must name a PlaylistStatus constant for valueOf.
                final String status = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Nothing to do for the ringtone results.
            intent.getAction();
        }
    }

    // =========================================================================================
    // Cache state synchronization
    // =========================================================================================

    final class CacheSyncTask extends AsyncTask {
        /**
         * Background pass that reconciles each item's cache record with files on disk and with the
         * service's playback, returning whether anything changed. It reads these activity fields
         * from the worker thread.
         */
        Radio259194 activity;

        /**
         * storageAvailable comes from NetworkState.isWifi() and networkAvailable from
         * isConnected(); both are read once per run.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;

            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isWifi();
                boolean networkAvailable = NetworkState.isConnected();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentItem is AudioItem.empty(),
                    // and each row is compared with it through matches().
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    changed = false;

                    // The loop checks isCancelled() before each item, so a cancel from onStop ends
                    // the pass between items.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // Cached flag set but file unusable: flag cleared. DOWNLOADED
                                // without the flag: flag set if the file is usable, otherwise
                                // state reset to NONE. Example: storage check false and cached
                                // true gives setItemFlag(false) and changed true.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // QUEUED items start downloading only with network and only when
                                // downloadable and not a stream; PLAYING or STREAMING records of
                                // items the service is not playing here become STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED from
                            // the service; when it is neither playing nor paused, continue leaves
                            // the record untouched.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                service.setItemStatus(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flag and DOWNLOADED state are reconciled.
                    int count = activity.playlist.size();

                    changed = false;

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // continue skips records that already agree with the disk, so
                                // changed is set only when a flag or state is written.
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Runs on the UI thread; redraws the list only when the task was not cancelled and
         * something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

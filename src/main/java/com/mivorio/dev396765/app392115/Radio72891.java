/*
 * Runs a radio screen that lists a playlist in a RecyclerView and drives playback through a bound
 * AudioService. onCreate either builds the playlist straight from string-array resources or asks
 * Radio72891_PlaylistManager to load or expand it; PlaylistManagerReceiver then swaps the result
 * into this activity, the adapter and the service. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers, and onStop unbinds and
 * unregisters them again, so service broadcasts only reach the screen between those two calls.
 * Play, pause and stop go out as service intents, and STATE_CHANGED, POSITION_CHANGED and
 * NOW_PLAYING_TEXT_CHANGED broadcasts update the title, timer, blinking and button visibility.
 * Context menu entries lead to ringtone setting behind write-settings and storage permissions,
 * sharing, cache downloads and a track info dialog filled by background info tasks.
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
 * Serves as its own click, row click and row context-menu listener, so refreshList hands this same
 * activity to the PlaylistAdapter for all three listener roles.
 */
public class Radio72891 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Managed dialog ids: showDialog creates each dialog once in onCreateDialog and refills it in
     * onPrepareDialog every time it is shown; removeDialog makes the next show build it again.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    /**
     * Showing this progress dialog starts the info fetch, because onPrepareDialog for this id
     * creates and executes the info task.
     */
    private static final int RETRIEVING_DETAILS_DIALOG_ID = 3;

    private static boolean initialized = true;

    /**
     * One checker is shared by every instance; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Each receiver is created and registered in onStart and unregistered and set to null in
     * onStop, so a null field means "not registered".
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Filled by serviceConnection when the bind completes and cleared only in onDestroy, so after
     * onStop it can still hold the last bound service.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection; while it is null, the context-menu cache actions fall back to
     * sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and cleared in onStop so a running sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * The inflated track info layout; onSaveInstanceState reads its scroll view and
     * onPrepareDialog fills its rows.
     */
    private View trackInfoView;
    /**
     * True from the moment showTrackInfo opens the dialog until OK or cancel closes it; it is
     * saved and restored so the dialog state survives recreation.
     */
    boolean trackInfoShowing;
    /**
     * Vertical scroll of the track info description, saved only while the dialog is showing and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Text blocks for the track info dialog, written by showTrackInfo and kept in the saved state;
     * onPrepareDialog hides each section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoShoutcast;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * The item whose details are being fetched; when it is restored from saved state, onCreate
     * treats a fetch as having been in progress.
     */
    AudioItem infoItem;
    /**
     * The running info task, cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * A stream URI held here makes isNewTrackHtml return false, so onPrepareDialog shows empty
     * info for it instead of starting a StreamInfoTask; volatile so writes from another thread are
     * visible here.
     */
    volatile String lastBadHtml;

    /**
     * Dark swatch colour from onToolbarSwatchReady, painted on the music controls background.
     */
    private int toolbarColor;
    private Playlist playlist;
    /**
     * Player type read from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode;
    /**
     * Single Toast reused by showToast.
     */
    private Toast toast;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Cleared when the cache service disconnects.
     */
    private InfoTask baseTask;

    /**
     * Both start at the constructor's placeholder value and are replaced by applyToolbarColor once
     * a swatch or the toolbar theme supplies a colour.
     */
    private int primaryColor;
    private int secondaryColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved and
     * restored, and compared against the no_track string when playback stops.
     */
    private String statusText;

    /**
     * The seek bar and title view are looked up lazily and set back to null in onStop, so the next
     * use looks them up again in the current layout.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item, which happens only when
     * refreshNeeded is true.
     */
    private MenuItem refreshMenuItem;

    /**
     * Set only by the cache connection callback and cleared in onStop or on disconnect.
     */
    private boolean cacheConnected;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding is set before bindService so
     * a second onStart does not bind again while the first bind is still pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Feature switches for the row context menu; the constructor leaves only sharing on, and
     * onCreateTrackContextMenu and onContextItemSelected both check them.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareOnMenu;
    /**
     * Whether the playlist comes from the playlist manager rather than straight from resources; it
     * is saved in the instance state and decides whether onRestart and onStop talk to the manager.
     */
    private boolean playlistExpandable;

    /**
     * Remembers a refresh animation requested before the options menu existed, so
     * onCreateOptionsMenu can start it once the refresh item is found.
     */
    private boolean progressPending;
    /**
     * Decides whether the options menu keeps the refresh item; set for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * Ringtone request held across permission dialogs and the system settings screen; -1 in either
     * field means no request is pending.
     */
    private int pendingRequestType;
    private int pendingTrackIndex;
    /**
     * When true and no auto-play index is set, refreshList and onServiceConnected start track 0.
     */
    private boolean pendingFirstTrack;
    /**
     * Visibility the blink runnable applies on its next tick; it flips each time.
     */
    private boolean blinkOn;

    /**
     * Created on the thread that constructs the activity, so runnables posted by showTrackInfo and
     * onPrepareDialog run there.
     */
    private final Handler handler = new Handler();
    private int displayRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; refreshList or
     * onServiceConnected plays it once and resets it to -1.
     */
    private int autoPlayTrack;
    /**
     * -1 until onCreate fills it from AppUtils.getThemeId; it is passed to AppUtils.getAppName for
     * fallback share text.
     */
    int accentColor;

    /**
     * Sets the defaults that later code tests against: -1 for "not set yet" indexes and colours,
     * share on, the other sound menu entries off, stream player type.
     */
    public Radio72891() {
        primaryColor = -536870913;
        secondaryColor = -536870913;

        accentColor = -1;
        displayRotation = -1;
        autoPlayTrack = -1;
        pendingRequestType = -1;
        pendingTrackIndex = -1;
        blinkOn = false;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = true;
        shareOnMenu = true;
        playerMode = PlayerType.STREAM;
        toast = null;
    }

    /**
     * Lower-cases "Radio" and appends the suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Static entry points that reach the instance's track info state; each clear method returns
     * the value it just stored so a caller can use the call as an expression.
     */
    static void showTrackInfoOf(Radio72891 radio, AudioItem item, TrackInfo track) {
        radio.showTrackInfo(item, track);
    }

    static int resetTrackInfoScroll(Radio72891 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio72891 radio) {
        radio.infoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio72891 radio) {
        radio.infoTask = null;
        return null;
    }

    /**
     * Builds the share and status line: the title, then album, artist and year in brackets joined
     * by ", " in that order, then the URI for remote items, all wrapped in the listening_to format
     * string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";

        // A title wins over a bare URI; an item without title but with a URI shows only the URI,
        // and a null item leaves the text empty before formatting.
        if (null != item && null != item.title && item.title.length() > 0) {
            nowPlayingText = item.title;

            final String album = item.album;
            final String artist = item.artist;
            final String year = item.year;
            final boolean hasGotAlbum = (null != album && album.length() > 0);
            final boolean hasGotArtist = (null != artist && artist.length() > 0);
            final boolean hasGotYear = (null != year && year.length() > 0);

            // Example: album "A", no artist, year "1999" gives "Song (A, 1999)"; artist "B" and
            // year "1999" without album gives "Song (B, 1999)"; with none of the three no brackets
            // are added.
            if (hasGotAlbum || hasGotArtist || hasGotYear) {
                nowPlayingText += " (";

                if (hasGotAlbum) {
                    nowPlayingText += album;

                    if (hasGotArtist) {
                        nowPlayingText += ", " + artist;
                    }
                    if (hasGotYear) {
                        nowPlayingText += ", " + year;
                    }
                }
                else if (hasGotArtist) {
                    nowPlayingText += artist;

                    if (hasGotYear) {
                        nowPlayingText += ", " + year;
                    }
                }
                else if (hasGotYear) {
                    nowPlayingText += year;
                }

                nowPlayingText += ")";
            }

            // Remote items also carry their address, separated from the title by one space.
            if (item.isRemote()) {
                if (nowPlayingText.length() > 0) {
                    nowPlayingText += " ";
                }

                nowPlayingText += item.uri;
            }
        }
        else if (null != item && null != item.uri && item.uri.length() > 0) {
            nowPlayingText = item.uri;
        }

        // The format is applied even to an empty text, so the result is never empty once the
        // resource has any text of its own.
        nowPlayingText = getString(R.string.listening_to, nowPlayingText);

        return nowPlayingText;
    }

    /**
     * Picks the primary colour from the light swatch, or from the toolbar theme when the swatch is
     * -1, and tints the play, pause and stop icons and the title and time texts with it.
     */
    private void applyToolbarColor(int swatchColor) {
        if (swatchColor != -1) {
            primaryColor = swatchColor;
        }
        else {
            final int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

            // With no toolbar theme attribute and no swatch, primaryColor keeps its earlier value.
            if (toolbarThemeResId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarThemeResId));
            }
        }

        // secondaryColor starts as the primary and is replaced by the theme's secondary colour,
        // which getSecondaryColor derives with the primary as input.
        secondaryColor = primaryColor;

        final int toolbarThemeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);

        if (toolbarThemeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, toolbarThemeResId), primaryColor);
        }

        final ImageView playImage = (ImageView)findViewById(R.id.play);

        if (null != playImage) {
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImage = (ImageView)findViewById(R.id.pause);

        if (null != pauseImage) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView titleText = (TextView)findViewById(R.id.track_title);

        if (null != titleText) {
            titleText.setTextColor(primaryColor);
        }

        final TextView currentText = (TextView)findViewById(R.id.time_current);

        if (null != currentText) {
            currentText.setTextColor(primaryColor);
        }

        final ImageView stopImage = (ImageView)findViewById(R.id.stop);

        if (null != stopImage) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Refreshes title, time and buttons only when the activity's playlist is the one the service
     * holds; otherwise the controls keep whatever they last showed.
     */
    private void updatePlaybackUi() {
        if (null != audioService && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only while no title view is cached; playTrack clears the
                // cache so the next call shows the new now-playing text.
                if (null == trackTitleView) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();

                // A position of -1 means the service has none, so "0:00" is shown instead of
                // formatting it.
                if (position != -1) {
                    String positionStr = TimeFormatter.format(position);

                    setTimeText(positionStr);
                }
                else {
                    final String positionStr = "0:00";

                    setTimeText(positionStr);
                }

                // Starts the one-second progress loop; progressRunnable reposts itself while the
                // service keeps playing.
                if (audioService.isPlaying() && null != timeCurrentView) {
                    timeCurrentView.postDelayed(progressRunnable, 1000L);
                }
            }
            else {
                final String positionStr = "0:00";

                setTimeText(positionStr);
            }

            // Runs whether or not there is a current track, so the play and pause buttons always
            // match the service state.
            updateControls(audioService.isPlaying());
        }
    }

    /**
     * Shows pause and hides play only when the service is playing this activity's playlist; in
     * every other case play is shown and pause hidden.
     */
    private void updateControls(boolean playing) {
        boolean streaming = (playing && isPlaylistActive());

        // Buttons are looked up lazily because this can run before or after the controls stub has
        // been inflated.
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (null != playButton) {
            if (streaming) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            if (streaming) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The dark swatch colours the controls background when it is not -1; the light swatch goes to
     * applyToolbarColor, which falls back to the theme colour for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColorDark, int swatchColorLight) {
        if (swatchColorDark != -1) {
            toolbarColor = swatchColorDark;

            final LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

            if (null != controlsLayout) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(swatchColorLight);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from a resource array rather than code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        final String[] parentNames;

        parentNames = getResources().getStringArray(R.array.activity_000_classes);

        return parentNames;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio72891_activity_title);
    }

    /**
     * Reachability is decided by the shared static checker for the "material" parent.
     */
    @Override
    protected boolean isParentReachable() {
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

    /**
     * Sets up the controls and list, restores track info and menu state from the bundle, then gets
     * the playlist either from resources or through the playlist manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart, which registers all three receivers with this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio72891_activity_title);

        // Inflates the radio control layout into the stub; NO_ID keeps the inflated view's own ids
        // so the play, pause and stop lookups below find their buttons.
        final ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

        if (null != controlsStub) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);

            final View inflatedControls = controlsStub.inflate();

            // If nothing was inflated the stub is hidden so no empty space is left.
            if (null == inflatedControls) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Each button is wired to onClick; a missing button is just skipped.
        if (null == playButton) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (null != playButton) {
            playButton.setOnClickListener(this);
        }

        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        if (null == stopButton) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (null != stopButton) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // Row changes do not resize the RecyclerView, so layout passes can be skipped on adapter
        // updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        boolean trackInfoTaskRunning = false;

        if (accentColor == -1) {
            accentColor = AppUtils.getThemeId(this);
        }

        // Mirrors the keys written in onSaveInstanceState; missing keys leave null strings, false
        // flags and scroll 0.
        if (null != savedInstanceState) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            infoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved infoItem means a details fetch was in progress when the state was saved.
            trackInfoTaskRunning = (null != infoItem);

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Puts the last status line back into the title view straight away, before the service
            // reconnects.
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();

        if (null != intent) {
            // -1 means the launching intent did not ask to auto-play a track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset on every create; nothing in this method requests playing the first track.
        pendingFirstTrack = false;

        // Only starts a load or builds a playlist when the manager is not already busy loading or
        // expanding one.
        if (!Radio72891_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Radio72891_track_types,
                            R.array.Radio72891_track_files);

            // Expandable playlists come from the manager and get the refresh menu item; the result
            // arrives later through PlaylistManagerReceiver.
            if (playlistExpandable) {
                refreshNeeded = true;

                // The maximum age passed to the manager is 0 when the track info dialog is open or
                // a fetch was running, and otherwise 86,400,000 ms, which is 24 hours.
                final long limit = (trackInfoShowing || trackInfoTaskRunning ? 0L : 86400000L);

                loadPlaylist(limit);
            }
            else {
                // A fixed playlist is built synchronously from the four track arrays, with the
                // saved shuffle mode, repeat off and this class as owner, then shown at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Radio72891/radio_playlist_15";

                final Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio72891_track_files,
                        R.array.Radio72891_track_titles, R.array.Radio72891_track_descriptions,
                        R.array.Radio72891_track_types);

                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();

                playlist = trackBuilder.build();

                refreshList();
            }
        }
        else {
            // While the manager is busy, only a fresh start recomputes expandability; after
            // recreation the restored flag is kept.
            if (null == savedInstanceState) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio72891_track_types,
                                R.array.Radio72891_track_files);

                refreshNeeded = playlistExpandable;
            }

            // An expansion already in progress gets its spinner back; startRefreshAnimation
            // remembers it if the menu does not exist yet.
            if (Radio72891_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        final int streamType = AudioManager.STREAM_MUSIC;

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(streamType);

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);

        // The display rotation is recorded at creation time.
        final WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();

        if (null != display) {
            displayRotation = display.getRotation();
        }

        // -1 means no swatch yet, so the toolbar theme's primary colour is used until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores the list position and current track each time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListState();

        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On returning to a stopped screen, an expandable playlist is refreshed from the manager's
     * last status: an expanded one is expanded again, a saved one is reloaded with the 24-hour
     * limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status = Radio72891_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                // Returns so a playlist that is being expanded is not also loaded.
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a running info fetch so it does not report back into a destroyed activity, and drops
     * the service reference.
     */
    @Override
    public void onDestroy() {
        if (null != infoTask) {
            infoTask.cancel(true);
            infoTask = null;
        }

        infoItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info, status and menu flags under the keys that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Absent when no fetch is running, so onCreate reads null and does not treat a fetch as in
        // progress.
        if (null != infoItem) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);

        // Scroll is captured only while the dialog is up with its view; otherwise the key is left
        // out and onCreate reads 0.
        if (trackInfoShowing && null != trackInfoView) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio and cache services, registers the receivers and
     * refreshes the controls.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(Radio72891.this);

        // Binds only when neither bound nor already binding; serviceBinding is set before
        // bindService so a second onStart cannot start a parallel bind.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            final Intent intent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null,
                    Radio72891.this, AudioService.class);
            // Player type 3 is the same value this class writes into audioService.playerType and
            // into play intents.
            intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);

            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Binding the cache service only sets audioCacheService once cacheConnection is called.
        if (!cacheConnected) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are null after each onStop, so they are created and registered again on
        // every start.
        if (null == audioServiceReceiver) {
            // Service events for playback state, now-playing text, position, track change and
            // errors all go to AudioServiceReceiver.
            final IntentFilter audioServiceFilter =
                    new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (null != audioServiceReceiver) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (null == setRingtoneReceiver) {
            final IntentFilter setRingtoneFilter =
                    new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");

            setRingtoneFilter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (null != setRingtoneReceiver) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        // Load, not-loaded, save, expand and error results from the playlist manager go to
        // PlaylistManagerReceiver.
        if (null == playlistReceiver) {
            final IntentFilter playlistFilter;

            playlistFilter = new IntentFilter("com.mivorio.dev396765.app392115.Radio72891.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app392115.Radio72891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev396765.app392115.Radio72891.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev396765.app392115.Radio72891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev396765.app392115.Radio72891.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (null != playlistReceiver) {
                localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // On a first start audioService is still null and this does nothing; onServiceConnected
        // calls it again once the bind completes.
        updatePlaybackUi();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Undoes what onStart set up and saves an expandable playlist first.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Skips saving while the manager is already saving or expanding.
            if (!Radio72891_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resets both binding flags so the next onStart binds again; audioService itself keeps its
        // reference.
        if (serviceBound) {
            unbindService(serviceConnection);

            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
        }

        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);

            setRingtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);

            playlistReceiver = null;
        }

        // Dropping the cached views makes the next use look them up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressPending so a pending spinner is not replayed when the menu is
        // created later.
        stopRefreshAnimation();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Setting a sound requires external storage in the mounted state.
     */
    private static boolean isExternalStorageMounted() {
        final String extStorageState = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(extStorageState);
    }

    /**
     * Returns false only when a TelephonyManager exists and reports no phone type; a missing
     * manager counts as phone capable.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

        if (null == telephonyManager || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * From API 23 (M) write-settings access is a special grant checked with
     * Settings.System.canWrite; on older versions this method reports it as available.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Records the pending sound request and asks the user to open the system write-settings
     * screen; onActivityResult with request code 50 continues the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int itemId) {
        pendingRequestType = requestCode;
        pendingTrackIndex = itemId;

        final String message = getString(R.string.write_settings_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app's package.
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));

                        startActivityForResult(intent, 50);
                        break;
                    // Negative, or any other button, drops the pending request.
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            // Dismissing the dialog by back or outside touch also drops the pending request.
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button value it
     * receives.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder =
                new android.support.v7.app.AlertDialog.Builder(this);

        final Dialog dialog = builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create();

        dialog.show();
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        final int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }

        final String typeName = getString(resId);

        return typeName;
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses when opening the
     * write-settings screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: // system permission to write settings
                // With the grant in place, the pending request moves on to the storage permission
                // step; without it, the request is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The request code is the sound type stored by setRingtoneWithPermission: 1 ringtone, 2
     * notification, 3 alarm; for example code 2 with a grant sets the notification sound for
     * pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // A denied or empty result sets nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Runs for every request code, so the pending request is cleared after any permission
        // answer.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Second permission step: needs WRITE_EXTERNAL_STORAGE before setSound; the type (1 to 3)
     * doubles as the permission request code so onRequestPermissionsResult can tell which sound to
     * set.
     */
    private void setRingtoneWithPermission(int type, int itemId) {
        pendingRequestType = type;
        pendingTrackIndex = itemId;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        final int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When the platform says to explain first, a dialog is shown, and only its OK button
            // asks for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                final String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio72891.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{permission},
                        type);

                // pendingRequestType and pendingTrackIndex are reset in the callback
            }
        }
        else {
            // we already have permission
            switch (type) {
                // With the permission already granted the sound is set at once, mapping 1, 2 and 3
                // to ringtone, notification and alarm.
                case 1:
                    setSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Cleared here because no permission callback will follow.
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid index and a non-live item, then
     * starts SetRingtoneService; each failed check shows a long toast instead.
     */
    private void setSound(int itemId, int type) {
        if (isExternalStorageMounted()) {
            final AudioItem item;

            if (null != playlist) {
                if (playlist.isValidIndex(itemId)) {
                    item = playlist.getItem(itemId);
                } else {
                    item = null;
                }

                if (null != item) {
                    // Live streams are refused with a message that names the sound type.
                    if (item.type.isLiveStream()) {
                        final String name = getSoundTypeName(type);
                        final String format =
                                getString(R.string.unable_to_set_live_stream);
                        final String message = String.format(format, name);
                        final int duration = Toast.LENGTH_LONG;

                        Toast.makeText(Radio72891.this,
                                message, duration).show();
                    } else {
                        // A ringtone needs a phone-capable device; notification and alarm sounds
                        // are allowed on any device.
                        if (isPhoneCapable() || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(Radio72891.this,
                                    SetRingtoneService.class);
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type.
                            intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        } else {
                            final int messageId = R.string.unable_to_set_ringtone_on_wifi;
                            final int duration = Toast.LENGTH_LONG;

                            Toast.makeText(Radio72891.this,
                                    messageId, duration).show();
                        }
                    }
                } else {
                    final int exceptionId = R.string.error_could_not_get_selected_item;
                    final int duration = Toast.LENGTH_LONG;

                    Toast.makeText(Radio72891.this,
                            exceptionId, duration).show();
                }
            } else {
                final int exceptionId = R.string.error_no_playlist;
                final int duration = Toast.LENGTH_LONG;

                Toast.makeText(Radio72891.this,
                        exceptionId, duration).show();
            }
        }
        else {
            final String name = getSoundTypeName(type);
            final String format =
                    getString(R.string.unable_to_set_no_external_storage);
            final String message = String.format(format, name);
            final int duration = Toast.LENGTH_LONG;

            Toast.makeText(Radio72891.this,
                    message, duration).show();
        }
    }

    /**
     * Updates the seek bar and time once a second and reposts itself only while the service is
     * playing, so the loop ends on pause or stop.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getPosition();

                    // -1 means no position; the time shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String positionStr = TimeFormatter.format(position);

                        setTimeText(positionStr);
                    }
                    else {
                        seekBar.setProgress(position);

                        final String positionStr = "0:00";

                        setTimeText(positionStr);
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else {
                    // Without a seek bar only the time text is updated, and the next tick is
                    // posted on the time view instead.
                    int position = audioService.getPosition();

                    if (position != -1) {
                        String positionStr = TimeFormatter.format(position);

                        setTimeText(positionStr);
                    }
                    else {
                        final String positionStr = "0:00";

                        setTimeText(positionStr);
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Dispatches the control buttons by view id: play, pause and stop become service intents, prev
     * and next go to the service or move the local selection, and shuffle and repeat change modes.
     */
    @Override
    public void onClick(View view) {
        if (null != view) {
            final int viewId = view.getId();

            if (viewId == R.id.play) {
                if (null != audioService) {
                    // The service gets this playlist before the play intent so the track index
                    // refers to it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                            Radio72891.this, audioService.getClass());
                    // Plays the playlist's current index, or index 0 when there is no playlist.
                    final int position = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    Analytics.trackEvent("Radio", "Play", "Radio72891");
                }
            }
            else if (viewId == R.id.pause) {
                if (null != audioService) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null,
                            Radio72891.this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewId == R.id.stop) {
                if (null != audioService) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                            Radio72891.this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewId == R.id.prev) {
                // When the service holds this playlist, prev is sent to the service; otherwise
                // only the local selection moves and the rows are redrawn.
                if (isPlaylistActive()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Radio72891.this, audioService.getClass());

                    startService(intent);
                }
                else {
                    if (null != playlist) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        final int exceptionId = R.string.error_no_playlist;
                        final int duration = Toast.LENGTH_LONG;

                        Toast.makeText(Radio72891.this,
                                exceptionId, duration).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                // Same split as prev: service action when the playlist is active, local advance
                // otherwise.
                if (isPlaylistActive()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null,
                            Radio72891.this, audioService.getClass());

                    startService(intent);
                }
                else {
                    if (null != playlist) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        final int exceptionId = R.string.error_no_playlist;
                        final int duration = Toast.LENGTH_LONG;

                        Toast.makeText(Radio72891.this,
                                exceptionId, duration).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle, based on the mode getShuffleMode
                // reports, and toasts the new mode.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                final String message;

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                }
                else {
                    message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                final String message;

                switch (repeatMode) {
                    case OFF:
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The group id carries the action and the item id carries the row index, so
     * onContextItemSelected needs no other state to know which track was chosen.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (null != playlist && playlist.isValidIndex(index)) {
            final AudioItem item = playlist.getItem(index);

            // The track info entry is added only when the row has an item; otherwise the header
            // falls back to a generic title.
            if (null != item) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone-capable device.
            if (ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a row menu choice by group id, with the item id as the playlist index; ids of -1
     * and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        final int itemId = menuItem.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        final int groupId = menuItem.getGroupId();

        // Remembers the item and shows the progress dialog, whose onPrepareDialog starts the
        // fetch.
        if (groupId == 6) {
            if (null != playlist) {
                final AudioItem item = playlist.getItem(itemId);

                if (null != item) {
                    infoItem = item;
                    showDialog(RETRIEVING_DETAILS_DIALOG_ID);
                }
            }

            return true;
        }

        // Groups 1 to 3 set a sound, going through the write-settings screen first when that grant
        // is missing.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;

                    if (null != playlist) {
                        final AudioItem item = playlist.getItem(itemId);

                        if (null != item) {
                            final String text = buildNowPlayingText(item);
                            // Falls back to "listening to" the app name when the built text is
                            // empty.
                            final String shareText = (text.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor))
                                    : text);

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (null != sendIntent) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Downloads the track and plays it when done: the cache service is handed a
            // PendingIntent that starts playback of this index in this playlist.
            case 11:
                if (null != playlist) {
                    final AudioItem item = playlist.getItem(itemId);

                    // Only downloadable, non-live items are cached.
                    if (null != item && item.isDownloadable() && !item.type.isLiveStream()) {
                        // A fresh request code per call keeps the PendingIntent from matching one
                        // made earlier with flags 0, which would keep the earlier intent's extras.
                        final int requestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String title = item.title;
                        final Intent playIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY",
                                null, this, AudioService.class);

                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);

                        if (null != currentPlaylist) {
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }

                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio72891_PlaylistManager.getPrefix());

                        if (null != title && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
                        }

                        // The play intent also carries a PendingIntent that asks the playlist
                        // manager to load the saved playlist file.
                        final Intent loadIntent = Radio72891_PlaylistManager.loadIntent(this,
                                "Radio72891_playlist.json");

                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (null != service) {
                            // With the cache service bound it is called directly; otherwise the
                            // same download is requested through a DOWNLOAD intent with autoplay
                            // on.
                            if (null != audioCacheService) {
                                audioCacheService.download(item.uri, false, true, service);
                            }
                            else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", service);

                                startService(downloadIntent);
                            }

                            Analytics.trackEvent("Radio", "Play", "Radio72891");
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without autoplay, directly when bound or through a DOWNLOAD intent
            // otherwise.
            case 12:
                if (null != playlist) {
                    final AudioItem item = playlist.getItem(itemId);

                    if (null != item && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (null == audioCacheService) {
                            final Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.startDownload(item.uri);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service; without one nothing happens.
            case 13:
                if (null != playlist && null != audioCacheService) {
                    final AudioItem item = playlist.getItem(itemId);

                    if (null != item) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);

                Analytics.trackEvent("Radio", "Play", "Radio72891");
                break;
            // Pause only acts when the row is the current track of the playlist the service is
            // playing; auto-play is switched off first.
            case 16:
                if (null != audioService && null != playlist
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            // Stop follows the same rule as pause: only the current track of the service's own
            // playlist.
            case 17:
                if (null != audioService && null != playlist
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // For the playing row, playback stops and the cached size is set to 0; for any other
            // row only the size is reset, and only when the cache service is bound.
            case 18:
                if (null != audioService && null != playlist) {
                    boolean changed = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (null != audioCacheService) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }

                        changed = true;
                    }
                    else if (null != audioCacheService) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);

                        changed = true;
                    }

                    // Rows are redrawn only if something was reset.
                    if (changed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly when bound or through a DELETE intent otherwise.
            case 19:
                if (null != playlist) {
                    final AudioItem item = playlist.getItem(itemId);

                    if (null != item) {
                        if (null == audioCacheService) {
                            final Intent deleteIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            deleteIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item.uri);

                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCache(item.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Stores the text in statusText even when there is no title view, so onSaveInstanceState still
     * keeps it.
     */
    private void setTrackTitle(String titleStr) {
        statusText = titleStr;

        if (null == trackTitleView) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (null != trackTitleView) {
            trackTitleView.setText(titleStr);
        }
    }

    /**
     * Looks the time view up lazily and silently skips when the layout has none.
     */
    private void setTimeText(String timeStr) {
        if (null == timeCurrentView) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (null != timeCurrentView) {
            timeCurrentView.setText(timeStr);
        }
    }

    /**
     * Each tick applies blinkOn and then flips it; since blinkOn starts false, the first tick
     * hides the time and the next shows it.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (null != timeCurrentView) {
                final int visibility = (blinkOn ? View.VISIBLE : View.INVISIBLE);
                timeCurrentView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stopping also forces the time visible, so a blink stopped on its hidden phase does not leave
     * the time blank; nothing happens while no time view is cached.
     */
    private void stopBlinking() {
        if (null != blinkRunnable && null != timeCurrentView) {
            blinkRunnable.stop();

            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (null != blinkRunnable) {
            blinkRunnable.start();
        }
    }

    /**
     * Sets the seek bar to 0 and the time to "0:00", looking the seek bar up if needed.
     */
    private void resetProgress() {
        if (null == seekBar) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (null != seekBar) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    /**
     * True only with a bound cache service, a non-empty name, and a file at the path the service
     * resolves for it.
     */
    private boolean cachedFileExists(String filePath) {
        return null != audioCacheService && null != filePath && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    /**
     * Reads the mode from the activity's playlist and falls back to OFF when there is none.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return null != playlist ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Handles service broadcasts only while the activity's playlist is the one the service holds;
     * all other broadcasts are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            final String action = receivedIntent.getAction();

            if (!isPlaylistActive()) return;

            if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
                final String stateStr =
                        receivedIntent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");

                receivedIntent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);

                // The state string must name a PlaybackState constant; a missing or unknown name
                // makes valueOf throw.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);

                switch (state) {
                    // Preparing shows the new title, switches to the pause button and resets the
                    // timer to "0:00".
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updateControls(true);

                        stopBlinking();

                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    // Stopped resets progress and clears the title, unless the title already shows
                    // the no_track text.
                    case Stopped:
                        resetProgress();

                        updateControls(false);

                        stopBlinking();

                        if (null != statusText) {
                            String noTrack = getString(R.string.no_track);

                            if (!statusText.equals(noTrack)) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    // Playing refreshes title and time, which also restarts the one-second
                    // progress loop.
                    case Playing:
                        updatePlaybackUi();

                        updateControls(true);

                        stopBlinking();
                        break;
                    // Paused shows the play button and makes the time blink.
                    case Paused:
                        updateControls(false);

                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the playing indicator follows the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (null != seekBar) {
                    final int position =
                            receivedIntent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    final String positionStr = TimeFormatter.format(position);

                    setTimeText(positionStr);
                }
                else {
                    final int position =
                            receivedIntent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    final String positionStr = TimeFormatter.format(position);

                    setTimeText(positionStr);
                }
            }
            else if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText =
                        receivedIntent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; non-empty text arriving while stopped is blanked
                // unless the title already reads no_track, so a stopped player does not show a
                // stale title.
                if (null != titleText && titleText.length() != 0) {
                    if (null != audioService && AudioService.PlaybackState.Stopped == audioService.getState()) {
                        final String noTrack = getString(R.string.no_track);

                        if (null != statusText && !statusText.equals(noTrack)) {
                            titleText = "";
                        }
                    }
                }
                else {
                    titleText = getString(R.string.no_track);
                }

                setTrackTitle(titleText);
            }
            else if ("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
                final String errorMessage =
                        receivedIntent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");

                // Errors replace the title with the service's message; a null message changes
                // nothing.
                if (null != errorMessage) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            final String action = receivedIntent.getAction();

            if ("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action)) {

            }
            else if ("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
     * failed load starts an expansion, and expansion results stop the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent receivedIntent) {
            final String action = receivedIntent.getAction();

            if ("com.mivorio.dev396765.app392115.Radio72891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old one.
                boolean updateAudioService = (null != audioService &&
                        (null == audioService.getPlaylist() ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                // Repeat and shuffle are read before the swap so the loaded playlist keeps the
                // modes in use.
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist source = Radio72891_PlaylistManager.getCurrentPlaylist();

                if (null != source) {
                    playlist = source;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    // A freshly loaded playlist is saved back through the manager straight away.
                    savePlaylist();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // Restores blinking when the service is paused on this playlist.
                    if (null != audioService && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app392115.Radio72891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expanding it from the
                // resources.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app392115.Radio72891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, minus saving, because expandPlaylist already
                // asks the manager to save after expanding.
                boolean updateAudioService = (null != audioService &&
                        (null == audioService.getPlaylist() ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist source = Radio72891_PlaylistManager.getCurrentPlaylist();

                if (null != source) {
                    playlist = source;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);

                    refreshList();

                    if (updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the manager has no playlist, so the spinner always ends.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev396765.app392115.Radio72891.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // playlist was saved (nothing to do here)
            }
            else if ("com.mivorio.dev396765.app392115.Radio72891.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extraStr = "com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS";
                String value = receivedIntent.getStringExtra(extraStr);

                if (null != value) {
                    // The status string must name a PlaylistStatus constant or valueOf throws;
                    // only ERROR_EXPANDING gets a reaction.
                    final PlaylistStatus status = PlaylistStatus.valueOf(value);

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

    // Hands the new playlist to the audio service, keeping the current track selected where possible.
    private void updateServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing changes; when the service holds no playlist,
        // the new one is handed over directly.
        if (null != audioService && null != newPlaylist) {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (null != servicePlaylist) {
                Playlist.prepare();

                // Callers have already stored newPlaylist in the playlist field, so this branch
                // runs when the service holds a different object; if that object is a different
                // playlist altogether, the method returns and the service keeps its own.
                if (!servicePlaylist.equals((Object)playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keeps the service's index when the item there is still the service's current
                    // item; otherwise looks the current item up in the new playlist, first as an
                    // item and then by URI.
                    int selectedPosition = servicePlaylist.getCurrentIndex();

                    if (selectedPosition == -1 || !AudioItem.areSame(servicePlaylist.getItem(selectedPosition),
                            audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();

                        if (null != currentItem) {
                            selectedPosition = newPlaylist.indexOf(currentItem);

                            if (selectedPosition == -1) {
                                selectedPosition = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            // No current item leaves the index at -1, which isValidIndex rejects,
                            // so no index is set.
                            selectedPosition = -1;
                        }
                    }

                    // Example: service index 4 no longer holds the current item, which now sits at
                    // index 7 of the new list; index 7 becomes current.
                    if (newPlaylist.isValidIndex(selectedPosition)) {
                        newPlaylist.setCurrentIndex(selectedPosition);
                    }
                }

                // The new playlist takes over the service's playback state whenever the service
                // already held a playlist.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores it under REPEAT_MODE, and
     * toasts the message if there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }

        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences sharedPrefs = getPrefs();

        if (null != sharedPrefs) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (null != editor) {
                final String prefName = "REPEAT_MODE";
                final String prefValue = repeatMode.name();

                editor.putString(prefName, prefValue);
                // commit writes synchronously, so the value is on disk when this returns.
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Changes shuffle on both the activity's and the service's playlist objects, which may be the
     * same object, and persists it under PLAYLIST_MODE, which getShuffleMode reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist servicePlaylist = null;

        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences sharedPrefs = getPrefs();

        if (null != sharedPrefs) {
            SharedPreferences.Editor editor = sharedPrefs.edit();

            if (null != editor) {
                final String prefName = "PLAYLIST_MODE";
                final String prefValue = shuffleMode.name();

                editor.putString(prefName, prefValue);
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True only when a service is bound and it holds the same playlist as the activity; most
     * playback UI and broadcast handling depends on this.
     */
    private boolean isPlaylistActive() {
        final boolean good = (null != audioService &&
                null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()));

        return good;
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the scroll position, and
     * then starts any pending auto-play.
     */
    private void refreshList() {
        if (null == recyclerView) {
            return;
        }

        // The activity itself is the adapter's click, item and context menu listener.
        if (null == recyclerView.getAdapter()) {
            final int rowLayout = R.layout.audio_list_row_radio72891;
            final RecyclerView.Adapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, rowLayout);

            recyclerView.setAdapter(adapter);
        }
        else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();

            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScroll();

        // Auto-play waits until both the playlist and the service exist; onServiceConnected
        // handles the case where the service arrives later.
        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                boolean updateAudioService =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                // Plays only when the service is stopped, or paused on a different playlist, so a
                // paused track of this playlist is not restarted; example: index 3 requested while
                // the service is paused on this playlist plays nothing.
                if (audioService.isStopped() || (audioService.isPaused() && !updateAudioService)) {
                    playTrack(autoPlayTrack);
                }

                // The auto-play index is used once, whether or not it played.
                autoPlayTrack = -1;
            }
            else if (pendingFirstTrack) {
                boolean updateAudioService =
                        playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !updateAudioService)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }

            pendingFirstTrack = false;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes mean no row and are ignored.
        if (index < 0) return;

        playTrack(index);

        Analytics.trackEvent("Radio", "Play", "Radio72891");
    }

    /**
     * Selects the index in the playlist, hands the playlist to the service and sends a play intent
     * for that index; nothing is sent unless the adapter has an item there and a service is bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(index) : null);

        if (null != item) {
            if (null != audioService) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                        Radio72891.this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached title view lets updatePlaybackUi write the new track's
                // title.
                trackTitleView = null;

                // If the service is not bound, the play intent is also used to bind, and
                // onServiceConnected refreshes the UI when it arrives.
                if (!serviceBound) {
                    serviceBinding = true;

                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    // next, update controls and set timer if needed
                    updatePlaybackUi();
                }
            }
        }
    }

    // saves list position
    private void saveListState() {
        // The first fully visible row is stored, or 0 when none is fully visible, in this
        // activity's private preferences along with the playback state and current track.
        if (null != layoutManager) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == -1) {
                position = 0;
            }

            SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

            if (null != sharedPrefs) {
                SharedPreferences.Editor editor = sharedPrefs.edit();

                if (null != editor) {
                    editor.putInt("listIndex", position);

                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the stored first row, or the top when nothing was stored.
     */
    private void restoreScroll() {
        final SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);

        if (null != sharedPrefs) {
            final int index = sharedPrefs.getInt("listIndex", 0);

            if (null != layoutManager) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Named preferences file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        final String LOCAL_SETTINGS_PREFERENCES = "com.mivorio.dev396765.app392115.AudioActivity";

        return getSharedPreferences(LOCAL_SETTINGS_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Takes the service from its binder, refreshes the controls, reconciles playlists and runs any
     * pending auto-play.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawService) {
            ServiceBinder binder = (ServiceBinder)rawService;

            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            // A service already paused on this playlist resumes the blinking time display.
            if (null != audioService && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (null != playlist && null != audioService) {
                final Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service gets this activity's playlist with auto-play off.
                if (null == servicePlaylist || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // When both hold the same playlist, the activity adopts the service's instance
                    // so both share one object, and the adapter is pointed at it.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter)recyclerView.getAdapter();

                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A requested index wins over playing the first track, and both requests are
                // cleared after one start.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    pendingFirstTrack = false;
                }
                else if (pendingFirstTrack) {
                    playTrack(0);

                    pendingFirstTrack = false;
                }
            }
        }

        // Only clears the bound flag; the audioService reference is left as it was.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Background pass that brings the cache service's records for every playlist item in line with
     * files on disk and with what the service is playing; the activity field has to be set before
     * execute.
     */
    static final class CacheSyncTask
            extends AsyncTask<Void, Integer, Boolean> {
        Radio72891 activity;

        @Override
        protected Boolean doInBackground(Void... none) {
            final Playlist playlist = activity.playlist;
            boolean changed = false;

            if (null != playlist && null != activity.audioCacheService) {
                // Cached files count as usable only while NetworkState reports Wi-Fi; queued
                // downloads restart only while it reports a connection.
                final boolean cacheExternalOk = NetworkState.isWifi();
                final boolean requeue = NetworkState.isConnected();

                if (null != activity.audioService) {
                    // Only the item the service is playing from this playlist is treated as
                    // current; otherwise an empty item is compared, which matches no row.
                    final boolean usePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem playingOrStreamingItem =
                            (usePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    final int count = activity.playlist.size();

                    // Stops early when the task is cancelled, for example by onStop.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem item = activity.playlist.getItem(index);

                        if (null != item) {
                            final String audioPath = item.uri;
                            final boolean isPlayingOrStreamingItem =
                                    item.matches(playingOrStreamingItem);

                            if (activity.audioCacheService.hasItem(audioPath)) {
                                final CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(audioPath);

                                // A record flagged as cached loses the flag when the file is
                                // missing or Wi-Fi is off.
                                if (cacheItem.cached) {
                                    if (!(cacheExternalOk && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(audioPath, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheExternalOk && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioPath, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                final CacheItem.CacheState state = cacheItem.state;

                                // Queued items are restarted only when downloadable and not live.
                                if (requeue && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!usePlaylist || !isPlayingOrStreamingItem)) {
                                    activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item takes its state from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused.
                            if (usePlaylist && isPlayingOrStreamingItem) {
                                final CacheItem.CacheState newState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // recorded state.
                                    continue;
                                }

                                activity.audioCacheService.setItemStatus(audioPath, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags and downloaded states are
                    // reconciled.
                    final int count = activity.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); index++) {
                        final AudioItem item = activity.playlist.getItem(index);

                        if (null != item) {
                            final String audioPath = item.uri;

                            if (activity.audioCacheService.hasItem(audioPath)) {
                                final CacheItem cacheItem =
                                        activity.audioCacheService.getCacheItem(audioPath);

                                if (cacheItem.cached) {
                                    if (cacheExternalOk && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setItemFlag(audioPath, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheExternalOk && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(audioPath, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemStatus(audioPath, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task leaves the list alone.
            if (isCancelled()) return;

            // The rows are redrawn only when a record changed.
            if (changed) {
                if (null != activity.recyclerView) {
                    final RecyclerView.Adapter adapter =
                            activity.recyclerView.getAdapter();

                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * On each connection, points the cache service at audio_cache.dat and then calls
     * mergeAndDeleteCache with this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawService) {
            ServiceBinder binder = (ServiceBinder)rawService;

            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheConnected = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio72891_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheConnected = false;

            baseTask = null;
        }
    };

    /**
     * Loads the content ad again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        final LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Asks the playlist manager to load the saved playlist file no older than the given age; the
     * result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void loadPlaylist(long millisecondAgeMaximum) {
        final Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72891.PlaylistManager.action.LOAD", null, this,
                Radio72891_PlaylistManager.class);
        final String filename = "Radio72891_playlist.json";

        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecondAgeMaximum);

        startService(intent);
    }

    /**
     * Seeds the manager with an empty playlist carrying this screen's name, shuffle mode and
     * owner, then has it build the tracks from the four resource arrays and save the result; the
     * spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING error arrives.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72891.PlaylistManager.action.EXPAND", null,
                getApplicationContext(),
                Radio72891_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Radio72891/radio_playlist_15";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio72891_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72891_track_files);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72891_track_titles);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72891_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72891_track_types);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72891_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets progressPending
     * so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    /**
     * Also clears progressPending, so a spinner requested before the menu existed is not replayed.
     */
    private void stopRefreshAnimation() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final boolean retVal = super.onPrepareOptionsMenu(menu);

        return retVal;
    }

    /**
     * Shows share as an always-visible action or removes it, keeps the refresh item only when
     * refreshNeeded, and replays a pending spinner once that item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        boolean retVal;
        final MenuInflater inflater = getMenuInflater();
        final int menuId = R.menu.radio_list_options_menu;

        inflater.inflate(menuId, menu);

        if (shareOnMenu) {
            final MenuItem shareItem = menu.findItem(R.id.share);

            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (null != shareItem) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            final int shareId = R.id.share;

            menu.removeItem(shareId);
        }

        if (refreshNeeded) {
            final int refreshId = R.id.refresh;

            refreshMenuItem = menu.findItem(refreshId);

            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;

            final int refreshId = R.id.refresh;

            menu.removeItem(refreshId);
        }

        // The base class gets the inflater and the menu for its own items.
        retVal = super.onCreateOptionsMenu(inflater, menu, true);

        return retVal;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;
        final int id = item.getItemId();

        // This entry always shows the no_current_track message.
        if (id == R.id.goto_current_track) {
            final String message = getString(R.string.no_current_track);
            final int duration = Toast.LENGTH_LONG;

            Toast.makeText(Radio72891.this,
                    message, duration).show();

            retVal = true;
        }
        else if (id == R.id.refresh) {
            // The list position is saved first, so restoreScroll returns to it once the expanded
            // playlist is shown.
            saveListState();

            expandPlaylist();

            // Two refresh events are sent, one labelled with this class and one without a label.
            Analytics.trackEvent("Radio", "Refresh", "Radio72891");

            final String category = "Radio";
            final String action = "Refresh";

            Analytics.trackEvent(category, action, null);

            retVal = true;
        }
        else if (id == R.id.repeat_mode_off) {
            if (null != playlist) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;

                setRepeatMode(mode, null);

                retVal = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (null != playlist) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;

                setRepeatMode(mode, null);

                retVal = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (null != playlist) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;

                setRepeatMode(mode, null);

                retVal = true;
            }
        }
        else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

            setShuffleMode(mode, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;

            setShuffleMode(mode, null);
        }
        else if (id == R.id.share) {
            // Share text is taken from the service's track if it has one, otherwise from the
            // playlist's current item, and falls back to the app name when both give nothing.
            String shareText = "";

            if (null != audioService && audioService.hasCurrentTrack()) {
                final String titleStr = audioService.getNowPlayingText();

                if (null != titleStr && titleStr.length() > 0) {
                    String noTrack = getString(R.string.no_track);
                    final boolean isNoTrack = titleStr.equals(noTrack);

                    // The no_track placeholder is not shared as a title.
                    if (!isNoTrack) {
                        shareText = getString(R.string.listening_to, titleStr);
                    }
                }

                final AudioItem currentItem = audioService.getCurrentItem();

                if (null != currentItem) {
                    // Remote items add their URI after a space, or alone when there is no title
                    // text.
                    if (currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }

                        shareText = shareText + currentItem.uri;
                    }
                }
            }
            else {
                if (null != playlist && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
            }

            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
            }

            final Intent sendIntent = new Intent(Intent.ACTION_SEND);

            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            startActivity(sendIntent);

            retVal = true;
        }
        else if (id == R.id.stop) {
            if (null != audioService) {
                final Intent intent = new Intent(audioService.getStopAction(), null,
                        Radio72891.this, audioService.getClass());

                startService(intent);
            }

            retVal = true;
        }

        // Items not handled here fall through to the base class.
        return retVal || super.onOptionsItemSelected(item);
    }

    /**
     * Reuses one Toast and only changes its text, so quick repeated mode changes update one toast
     * rather than stacking several; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                final Context context = this;
                final String text = "";
                final int duration = Toast.LENGTH_SHORT;

                toast = Toast.makeText(context, text, duration);
            }

            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Preference first, then the activity's playlist, then the service, then SEQUENTIAL; a stored
     * name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences sharedPrefs = getPrefs();
        String savedMode = (null != sharedPrefs ? sharedPrefs.getString("PLAYLIST_MODE", null) : null);
        Playlist.ShuffleMode mode = (null != savedMode ? Playlist.ShuffleMode.valueOf(savedMode) : null);

        if (null == mode) {
            if (null != playlist) {
                mode = playlist.shuffleMode;
            }
            else if (null != audioService) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Publishes the current playlist to the manager before sending the SAVE intent for the
     * playlist file.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72891.PlaylistManager.action.SAVE", null, this,
                Radio72891_PlaylistManager.class);
        final String filename = "Radio72891_playlist.json";

        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", filename);

        Radio72891_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Fills the track info fields and opens the dialog on the handler's thread, after removing the
     * progress dialog; the pending task and item are cleared first.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo track) {
        infoTask = null;
        infoItem = null;

        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(RETRIEVING_DETAILS_DIALOG_ID);

                    // Info counts as found only when the track is non-null and not the shared
                    // empty instance.
                    boolean good = (null != track && track != TrackInfo.empty());

                    if (good) {
                        final String lineEnd = System.getProperty("line.separator");
                        // A found song title is placed two line breaks under the item title; for
                        // example "Station" and "Song" give "Station", a blank line, then "Song".
                        final String titleStr = track.getSongTitle().length() > 0 ?
                                item.title + lineEnd + lineEnd + track.getSongTitle() : item.title;

                        trackInfoTitle = titleStr;

                        final int statusId;

                        // Any non-zero status reads as online, zero as offline.
                        if (track.status != 0) {
                            statusId = R.string.metadata_status_online;
                        }
                        else {
                            statusId = R.string.metadata_status_offline;
                        }

                        final String statusStr = getString(statusId);
                        final String currentLinePre = getString(R.string.metadata_current_listeners,
                                track.currentListeners, track.uniqueListeners);
                        final String peakLinePre = getString(R.string.metadata_peak_listeners, track.peakListeners);
                        final String maxLinePre = getString(R.string.metadata_max_listeners, track.maxListeners);
                        final String bitrateLinePre = getString(R.string.metadata_bitrate, track.bitrate);
                        // The status, listener counts and bitrate lines are joined with the
                        // platform line separator.
                        final String shoutcastStr = statusStr + lineEnd +
                                currentLinePre + lineEnd + peakLinePre + lineEnd +
                                maxLinePre + lineEnd + bitrateLinePre;

                        trackInfoShoutcast = shoutcastStr;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are always blanked, so onPrepareDialog hides those
                    // sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;

                    showDialog(TRACK_INFO_DIALOG_ID);

                    final String category = "Radio";
                    final String action = "Show Track Info";
                    // The analytics label depends on whether the item's URI differs from
                    // lastBadHtml.
                    final String label = (isNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");

                    Analytics.trackEvent(category, action, label);
                }
            });
        }
    }

    /**
     * Builds the track info dialog and the indeterminate progress dialog; any other id goes to the
     * base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog retVal;

        switch (id) {
            case TRACK_INFO_DIALOG_ID: {
                final LayoutInflater layoutInflater = LayoutInflater.from(this);
                final int layoutId = R.layout.audio_track_info;

                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the same
                // view.
                trackInfoView = layoutInflater.inflate(layoutId, null);

                final int titleId = R.string.track_info_dialog_title;
                final android.support.v7.app.AlertDialog.Builder builder =
                        new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(titleId).setView(trackInfoView);

                {
                    final DialogInterface.OnClickListener listener =
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closing by OK or by cancel both mark the dialog as no longer
                                    // showing, so it is not restored after recreation.
                                    trackInfoShowing = false;
                                }
                            };

                    builder.setPositiveButton(android.R.string.ok, listener);
                }

                {
                    final DialogInterface.OnCancelListener listener =
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    trackInfoShowing = false;
                                }
                            };

                    builder.setOnCancelListener(listener);
                }

                retVal = builder.create();
                break;
            }
            case RETRIEVING_DETAILS_DIALOG_ID: {
                final ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                {
                    final DialogInterface.OnCancelListener listener =
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    // Cancelling the progress dialog stops the running fetch and
                                    // removes the dialog so the next request builds a new one;
                                    // with no task running nothing happens.
                                    if (null != infoTask) {
                                        infoTask.cancel(true);
                                        infoTask = null;
                                        infoItem = null;

                                        removeDialog(RETRIEVING_DETAILS_DIALOG_ID);
                                    }
                                }
                            };

                    dialog.setOnCancelListener(listener);
                }

                retVal = dialog;
                break;
            }
            default: {
                retVal = super.onCreateDialog(id);
                break;
            }
        }

        return retVal;
    }

    /**
     * For the info dialog, fills each section from the saved fields; for the progress dialog,
     * starts the fetch that suits the item type.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG_ID) {
            // Sections are filled only while the dialog is marked as showing and its view exists.
            if (trackInfoShowing && null != trackInfoView) {
                final TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (null != titleView) {
                    // An empty title shows the track_has_no_title text.
                    titleView.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

                // Artist, album, year, status and description each show their heading, divider and
                // text only when the text is non-empty, and hide all three otherwise.
                if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (null != artistText) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (null != artistHeading) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (null != artistLine) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (null != artistText) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (null != albumText) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (null != albumHeading) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (null != albumLine) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (null != albumText) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (null != trackInfoYear && trackInfoYear.length() > 0) {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (null != yearText) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (null != yearHeading) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (null != yearLine) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (null != yearText) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (null != shoutcastHeading) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (null != shoutcastLine) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (null != shoutcastText) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll position is restored only when a description is shown, and it
                        // is posted so it runs after the layout pass.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                        if (null != scrollView) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (null != descriptionHeading) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (null != descriptionLine) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (null != descriptionText) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == RETRIEVING_DETAILS_DIALOG_ID) {
            final AudioItem item = infoItem;

            // A null item posts the unavailable-info runnable and records an analytics error.
            if (null != item) {
                // Live streams use a StreamInfoTask unless their URI equals lastBadHtml, in which
                // case empty info is shown at once.
                if (item.type.isLiveStream()) {
                    if (isNewTrackHtml(item.uri)) {
                        infoItem = item;

                        final Radio72891StreamInfoListener taskCallback = new Radio72891StreamInfoListener(this, item);
                        final StreamInfoTask task = new StreamInfoTask(taskCallback);

                        infoTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                infoItem = item;

                final Radio72891MetadataListener taskCallback = new Radio72891MetadataListener(this, item);

                // Asset items are read from an asset file descriptor under the playlist folder;
                // other items use a RemoteInfoTask on their URI.
                if (item.isAsset()) {
                    final AssetInfoTask descriptorTask = new AssetInfoTask(taskCallback);

                    infoTask = descriptorTask;

                    try {
                        final String uri = item.uri;
                        final String folder = (null != playlist ? playlist.folder : null);
                        // Example: folder "radio" and URI "a.mp3" open "radio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        final String assetPath = (null != folder && !"".equals(folder) ? folder + "/" + uri : uri);

                        descriptorTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        // Failing to open the asset clears the fetch state and posts the error
                        // runnable instead.
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();

                        infoTask = null;
                        infoItem = null;

                        if (null != handler) {
                            handler.post(new Radio72891TrackInfoErrorTask(this, item));
                        }

                        return;
                    }
                }

                final RemoteInfoTask task = new RemoteInfoTask(taskCallback);

                infoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }

            if (null != handler) {
                handler.post(new Radio72891TrackInfoUnavailableTask(this));
            }

            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * True for any non-null URI that differs from lastBadHtml; null is never treated as new.
     */
    private boolean isNewTrackHtml(String trackUrl) {
        final boolean newHtml;

        if (null == trackUrl) {
            newHtml = false;
        }
        else if (!trackUrl.equals(lastBadHtml)) {
            newHtml = true;
        }
        else {
            newHtml = false;
        }

        return newHtml;
    }
}

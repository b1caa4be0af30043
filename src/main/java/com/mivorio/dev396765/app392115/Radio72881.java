/*
 * Runs a radio screen that lists a playlist's stations in a RecyclerView, plays them through a
 * bound AudioService and caches them through a bound AudioCacheService. The playlist is either
 * built in onCreate from four resource arrays or requested from Radio72881_PlaylistManager. That
 * manager's LOAD, EXPAND and SAVE results come back as local broadcasts, and the playlist itself
 * passes through the manager's static setLastPlaylist/getLastPlaylist slot. onStart binds both
 * services and registers three receivers, and onStop unbinds and unregisters them. Service
 * callbacks and broadcasts update the shared playlist and audioService fields and the on-screen
 * controls. Setting a track as a system sound goes through a write-settings screen and a storage
 * permission request, with the choice carried in pendingPermissionMode and pendingItemId between
 * callbacks.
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
 * The activity is its own click listener for the play, pause and stop buttons. It is also handed
 * to the PlaylistAdapter built in updateList, which can call back onItemClick and
 * onCreateTrackContextMenu through the two adapter listener interfaces.
 */
public class Radio72881 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it with this activity and the fixed "material" argument.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * -1 marks the value as not yet resolved; onCreate fills it once from AppUtils.getThemeId, and
     * both share actions pass it to AppUtils.getAppName when no track label can be built.
     */
    int defaultColor = -1;
    private static boolean sFirstRun = true;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" so onCreate can restore the title, and the Stopped and now-playing handlers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Obtained once in onCreate; every receiver is registered on this local manager, so only
     * broadcasts sent through LocalBroadcastManager in this process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only between its registration in onStart and its removal in
     * onStop; the null checks in onStart prevent a second registration of the same receiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the binder when cacheConnection connects. While it is still null, several context
     * menu actions fall back to starting AudioCacheService with an explicit intent instead of
     * calling it.
     */
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Sound type waiting on a permission answer: 1 ringtone, 2 notification sound, 3 alarm sound,
     * -1 none. The same numbers are the context menu group ids and the permission request codes,
     * which is how onRequestPermissionsResult and onActivityResult know what to finish.
     */
    private int pendingPermissionMode = -1;
    /**
     * Playlist position of the track to use, paired with pendingPermissionMode; the two are set
     * together and reset to -1 together whenever a request is cancelled, refused or completed.
     */
    private int pendingItemId = -1;
    /**
     * True between cacheConnection connecting and either its disconnect callback or onStop;
     * onStart binds the cache service only while it is false.
     */
    private boolean cacheBound;
    /**
     * Background cache reconciliation task; onStop cancels it with interruption allowed and drops
     * the reference so a later start begins fresh.
     */
    private Radio72881.CacheSyncTask cacheTask;

    /**
     * Re-read from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast object reused by showToast, so successive shuffle and repeat messages update the
     * same toast instead of creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and the title and time labels; applyThemeColor overwrites it from
     * the toolbar theme or from the swatch text color.
     */
    private int primaryColor = -536870913;
    private int toolbarColor;
    /**
     * Derived from primaryColor in applyThemeColor, through ThemeUtils.getSecondaryColor when the
     * toolbar theme attribute resolves.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceConnected is set only once playerConnection receives the binder, while serviceBinding
     * is set as soon as bindService is called. Together they stop onStart from binding a second
     * time while a connection is still pending; onStop clears both after unbinding.
     */
    private boolean serviceConnected = false;
    private boolean serviceBinding = false;

    private AudioService audioService;
    /**
     * Switches for the track context menu. onCreateTrackContextMenu adds an entry only when its
     * switch is set, and onContextItemSelected checks the same switch again before acting. With
     * these values, only the track info and share entries are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with an icon; when false,
     * the share item is removed from the menu.
     */
    private boolean shareInMenu = true;
    /**
     * The view fields below are found lazily with findViewById on first use and cached. onStop
     * clears trackTitleView, so the title view is found again after a restart and updatePlaybackUi
     * sets a fresh title.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Content view of the track info dialog. It is inflated in onCreateDialog, filled in
     * onPrepareDialog and read for its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Flipped on every blinker tick: the label is made visible while it is true and invisible
     * while it is false.
     */
    private boolean blinkState = false;
    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that
     * constructed the activity. showTrackInfo and the info error paths use it to run dialog work
     * there.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate from the default display.
     */
    private int lastRotation = -1;
    /**
     * Vertical scroll offset of the track info dialog. It is read from the live ScrollView in
     * onSaveInstanceState, reapplied when the dialog is prepared, and reset to 0 each time new
     * info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts for the dialog sections, filled by applyTrackInfo and kept across recreation under the
     * TrackInfo* keys. A null or empty value hides that section's heading, divider and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. It survives recreation as
     * "GettingTrackInfo", and if it is present onCreate passes a maximum age of 0 to loadPlaylist.
     */
    AudioItem pendingItem;
    /**
     * The running fetch for pendingItem; cancelling the progress dialog or destroying the activity
     * cancels it and clears the reference.
     */
    TrackInfoTask infoTask;
    /**
     * Declared volatile, so a write on any thread is visible to the reads in isNewHtml. A live
     * stream URI equal to this value is not fetched again. The value is kept in instance state
     * under "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * Whether the track arrays must be expanded by Radio72881_PlaylistManager. It decides whether
     * onStop saves the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 when absent. It
     * is consumed once, by whichever of onServiceConnected or updateList first has both a playlist
     * and a service, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to play track 0. It is consumed and cleared in the same places as autoPlayTrack.
     */
    private boolean autoPlayFirst;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The layout manager's first fully visible row is saved by saveListState and scrolled back to
     * by restoreListScroll each time updateList runs.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The toolbar refresh item, which exists only after onCreateOptionsMenu has run with
     * needRefreshAction set. While it is null, startRefreshProgress can only record the request in
     * startProgressWhenReady.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu. It is set when the playlist is
     * expandable and kept in instance state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog should be visible; the dialog's OK button and its cancel
     * listener both clear it.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows. When the service holds the same playlist, this field is
     * replaced by the service's own instance, so index and state changes made by the service
     * appear in the adapter.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private InfoTask metadataTask;
    /**
     * Cleared in onStop. While it is null, the progress code updates only the time label.
     */
    private SeekBar seekBar;
    /**
     * ServiceConnection to the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // Runs once the player binding completes. It adopts the service, refreshes the controls,
        // reconciles the two playlist copies and then carries out any pending auto-play.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to the app's ServiceBinder and the service is read from its
            // serviceReference. The code below still checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceConnected = true;

            showsCurrentTime();
            // updatePlaybackUi needs a service reference to do anything, so the controls are
            // refreshed here once that reference is set.
            updatePlaybackUi();

            // Restarts the blinking time label when the service is paused on this playlist,
            // matching what AudioServiceReceiver does when it receives a Paused broadcast.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking(Radio72881.this);
            }

            // An empty service takes our playlist. A service holding the same playlist gives us
            // its instance, and the adapter is pointed at that instance. A service holding a
            // different playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist sPlaylist = audioService.getPlaylist();
                if (sPlaylist == null || sPlaylist.size() == 0) {
                    // Service's playlist is null or empty, use ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheEnabled());
                } else {
                    // Service has a playlist; if it's the same as ours, use the service's copy
                    if (playlist.isSamePlaylist(sPlaylist)) {
                        // From here on the activity and the service share one Playlist object, so
                        // the current index and playback state the service changes are what the
                        // list shows.
                        playlist = sPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sPlaylist);
                        }
                    }
                }
                isCacheEnabled();

                // Example: after a launch with AutoPlayTrack 2, the first connection that has a
                // playlist plays index 2 and resets the field to -1, so a later reconnect from
                // onStart does not play it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared. audioService keeps its last reference, so code that tests it
        // for null still finds an object.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Uses the same ServiceBinder pattern as the player connection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file name is set as the service's current file before the
            // activity-specific cache file name is passed to mergeAndDeleteCache.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio72881_cache.dat");
            isCacheEnabled();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping metadataTask here means a reconnect starts without an old metadata task.
            cacheBound = false;
            metadataTask = null;
            isCacheEnabled();
        }
    };
    // Toggles the visibility of the current time label while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Ticks that come before the label has been found do nothing. Once it is found, each
            // tick alternates the label between visible and invisible, and stopBlinking makes it
            // visible again.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Self-rescheduling progress loop. Each run shows the service's position and posts itself
     * again after 1000 ms only while the service is playing. The loop therefore ends by itself on
     * pause or stop, and updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 is shown as 0:00 but is still written to the seek bar as
                    // -1.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time label is updated. setCurrentTime finds and
                // caches currentTimeView before it is used to post the next run.
                showsCurrentTime();
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTime(formatTime(position));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Static helpers that each clear one field on the given activity and return the cleared value,
     * so package code can reset activity state in a single expression; this one clears
     * metadataTask.
     */
    static InfoTask clearMetadataTask(Radio72881 radio) {
        radio.metadataTask = null;
        return null;
    }

    /**
     * Gives package code access to the private showTrackInfo, which clears the fetch state and
     * posts the dialog switch to the handler.
     */
    static void showTrackInfoOf(Radio72881 radio, AudioItem item, TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Drops the pending sound type to -1 and returns -1.
     */
    static int clearPendingPermissionMode(Radio72881 radio) {
        radio.pendingPermissionMode = -1;
        return -1;
    }

    /**
     * Drops the pending playlist position to -1 and returns -1.
     */
    static int clearPendingItemId(Radio72881 radio) {
        radio.pendingItemId = -1;
        return -1;
    }

    /**
     * Puts the info dialog scroll offset back to the top and returns 0.
     */
    static int resetTrackInfoScroll(Radio72881 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Forgets the item whose info was being fetched and returns null.
     */
    static AudioItem clearPendingTrackInfoItem(Radio72881 radio) {
        radio.pendingItem = null;
        return null;
    }

    /**
     * Forgets the running info task without cancelling it and returns null.
     */
    static TrackInfoTask clearTrackInfoTask(Radio72881 radio) {
        radio.infoTask = null;
        return null;
    }

    /**
     * Cancels the pending auto-play index and returns -1.
     */
    static int clearAutoPlayTrack(Radio72881 radio) {
        radio.autoPlayTrack = -1;
        return -1;
    }

    /**
     * Cancels the pending play-first request and returns false.
     */
    static boolean clearAutoPlayFirst(Radio72881 radio) {
        radio.autoPlayFirst = false;
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72881_activity_title);
    }

    /**
     * The analytics events sent from this class pass the same "Radio" category literal directly.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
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
     * Builds share text for an item. With a title, any artist, album and year go in parentheses
     * joined by ", ", so title "Song", artist "Band" and year "1999" give "Song (Band, 1999)". A
     * remote item then gets a space and its uri appended. Without a title, the uri alone is used.
     * A null item gives an empty label.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist = item.artist != null && item.artist.length() > 0;
                boolean hasAlbum = item.album != null && item.album.length() > 0;
                boolean hasYear = item.year != null && item.year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    trackLabel = title + " (";
                    if (hasArtist) {
                        trackLabel = trackLabel + item.artist;
                        if (hasAlbum) {
                            trackLabel = trackLabel + ", " + item.album;
                        }
                        if (hasYear) {
                            trackLabel = trackLabel + ", " + item.year;
                        }
                    } else {
                        if (hasAlbum) {
                            trackLabel = trackLabel + item.album;
                            if (hasYear) {
                                trackLabel = trackLabel + ", " + item.year;
                            }
                        } else {
                            if (hasYear) {
                                trackLabel = trackLabel + item.year;
                            }
                        }
                    }
                    trackLabel = trackLabel + ")";
                } else {
                    trackLabel = title;
                }
                // Only titled items get the uri appended; in the untitled branch the uri is
                // already the whole label.
                if (item.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel = trackLabel + " ";
                    }
                    trackLabel = trackLabel + item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackLabel = item.uri;
                }
            }
        }
        // Every label, including an empty one, goes through the listening_to format, so the
        // returned string carries that format's fixed text.
        trackLabel = getString(R.string.listening_to, trackLabel);
        return trackLabel;
    }

    /**
     * Records the type and position first, because the permission answer arrives later in
     * onRequestPermissionsResult, which reads pendingItemId. The type doubles as the request code,
     * 1 to 3, handled there. When the storage permission is already held, the type maps directly
     * to a RingtoneManager constant and the pending fields are cleared at once.
     */
    private void saveRingtoneWithPermission(int type, int id) {
        pendingPermissionMode = type;
        pendingItemId = id;
        String ringtonePermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, ringtonePermission) != PackageManager.PERMISSION_GRANTED) {
            // After an earlier refusal the user is asked first. OK requests the permission, while
            // Cancel, any other button or cancelling the dialog drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, ringtonePermission)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionMode = -1;
                                        pendingItemId = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        String sRingtonePermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                        ActivityCompat.requestPermissions(Radio72881.this, new String[]{
                                                sRingtonePermission
                                        }, pendingPermissionMode);
                                        break;

                                    default:
                                        pendingPermissionMode = -1;
                                        pendingItemId = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionMode = -1;
                                pendingItemId = -1;
                            }
                        });
            } else {
                String sRingtonePermission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                ActivityCompat.requestPermissions(this, new String[]{
                        sRingtonePermission
                }, type);
            }
        } else {
            // A type outside 1 to 3 matches no case, so no sound is set, but the pending fields
            // are still cleared.
            switch (type) {

                case 1:
                    setRingtone(id, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(id, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(id, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionMode = -1;
            pendingItemId = -1;
        }
    }

    /**
     * Asks Radio72881_PlaylistManager to read the saved playlist file, passing maxAgeMillis as its
     * maximum age; 86400000 ms is 24 hours. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and the second of these leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72881.PlaylistManager.action.LOAD", null, this,
                Radio72881_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72881_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one click listener, so callers tell OK from Cancel by the which argument.
     * Dismissing without a button, for example with back, goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener,
                                   final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Returns false for a null URI or one equal to lastBadHtml. For example, when lastBadHtml
     * holds a stream's URI, that URI gives false and any other non-null URI gives true.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Turns fetched stream info into the dialog fields. For non-empty info, the song title goes
     * below the item title after two line separators, and five status lines are built: online or
     * offline (any non-zero status counts as online), current and unique listeners, peak, maximum
     * and bitrate. Null info, or the TrackInfo.empty() instance compared by identity, leaves just
     * the item title.
     */
    static void applyTrackInfo(Radio72881 radio, AudioItem item, TrackInfo info) {
        String shoutcastText;
        if (info != null && info != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            radio.trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(radio.getString(info.status != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(radio.getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(radio.getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            radio.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        // Artist, album and year are blanked on both paths, so those dialog sections stay hidden;
        // only the title, status block and the item's description are shown.
        radio.trackInfoShoutcast = shoutcastText;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoDescription = item.description;
    }

    static boolean showsTrackArt() {
        return false;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service builds for that name.
     */
    static boolean cachedFileExists(Radio72881 radio, String fileName) {
        return radio.cacheService != null && fileName != null && fileName.length() > 0
                && new File(radio.cacheService.getFilePath(fileName)).exists();
    }

    static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Gives newPlaylist to the service while keeping the service on its current track. If the
     * service holds another instance of the same playlist, its index is reused when that index
     * still points at its current item. Otherwise the item is searched in newPlaylist, first as an
     * object and then by uri. A service holding an unrelated playlist is left untouched.
     */
    static void syncServicePlaylist(Radio72881 radio, Playlist newPlaylist) {
        if (radio.audioService != null && newPlaylist != null) {
            Playlist sPlaylist = radio.audioService.getPlaylist();
            if (sPlaylist != null) {
                Playlist.prepare();
                if (!sPlaylist.equals((Object) radio.playlist)) {
                    if (!sPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the position of the track the service is currently on
                    int pos = sPlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(sPlaylist.getItem(pos), radio.audioService.getCurrentItem())) {
                        AudioItem item = radio.audioService.getCurrentItem();
                        if (item != null) {
                            pos = newPlaylist.indexOf(item);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // An index that was not found (-1) or is out of range leaves newPlaylist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The service's playback state is copied even when the service already holds
                // radio.playlist, so rows show playing or paused correctly.
                newPlaylist.playbackState = radio.audioService.getState();
            }
            radio.audioService.setPlaylist(newPlaylist);
            radio.audioService.playerType = 3;
        }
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

    /**
     * Falls back to OFF until a playlist has been set.
     */
    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Stopping the timer can leave the label hidden partway through a blink, so it is forced
     * visible; nothing happens before the label has been found.
     */
    static void stopBlinking(Radio72881 radio) {
        if (radio.blinker != null && radio.currentTimeView != null) {
            radio.blinker.stop();
            radio.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar again if onStop cleared it, then zeroes both the bar and the time text.
     */
    static void resetProgress(Radio72881 radio) {
        if (radio.seekBar == null) {
            radio.seekBar = (SeekBar) radio.findViewById(R.id.seekbar);
        }
        if (radio.seekBar != null) {
            radio.seekBar.setProgress(0);
        }
        radio.setCurrentTime("0:00");
    }

    static void startBlinking(Radio72881 radio) {
        if (radio.blinker != null) {
            radio.blinker.start();
        }
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission uses to open the system
     * write-settings screen. On return, if writing is now allowed, the saved type and position
     * rerun saveRingtoneWithPermission, which continues with the storage permission. Otherwise the
     * pending request is dropped. Every request code is still passed to the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionMode != -1 && pendingItemId != -1) {
                        saveRingtoneWithPermission(pendingPermissionMode, pendingItemId);
                    }
                } else {
                    pendingPermissionMode = -1;
                    pendingItemId = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the request, then asks the user to open the system screen that lets this package
     * modify system settings. Cancel drops the request; OK opens that screen with request code 50,
     * which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(final int type, final int itemId) {
        pendingPermissionMode = type;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionMode = -1;
                                pendingItemId = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
                                startActivityForResult(intent, 50);
                                break;

                            default:
                                pendingPermissionMode = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionMode = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Negative positions are ignored; any other position is played through playTrack and logged as
     * a Play event.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio72881");
    }

    /**
     * Builds the context menu for the track at the given position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires a phone radio, matching setRingtone, which refuses
            // ringtones on devices without one.
            if (ringtoneEnabled && hasCellularRadio()) {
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

    /**
     * Maps a RingtoneManager type to its display name for the refusal toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;

        switch (ringtoneType) {

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Refreshes the playlist from the track resource arrays. A template playlist with the name,
     * source, current shuffle preference, repeat OFF and this class as owner is placed in the
     * manager's static slot before the EXPAND service starts, and the manager is told to save the
     * result. PlaylistManagerReceiver reads the result from that slot and stops the refresh action
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72881.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio72881_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio72881/radio_playlist_8";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio72881_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio72881_track_files);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio72881_track_titles);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio72881_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio72881_track_types);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72881_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE. The shuffle and repeat preferences live in this named file,
     * separate from the activity's own preferences that hold the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", 0);
    }

    /**
     * Precedence is a stored PLAYLIST_MODE name, then the current playlist's mode, then the
     * service's mode, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Scrolls to the row saved by saveListState, or to the top when nothing was saved.
     */
    private void restoreListScroll() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Saves the first fully visible row, using 0 when no row is fully visible, together with the
     * playlist's playback state name and current index. commit writes synchronously, so the values
     * are stored before onPause returns.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist is the same playlist as ours. The play and pause
     * buttons, the service broadcast handling and prev/next routing all depend on it.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Build.VERSION_CODES.M there is no runtime grant for system settings, so writing is
     * treated as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as having a phone radio; only PHONE_TYPE_NONE counts as
     * having none.
     */
    private boolean hasCellularRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Compares the external storage state with MEDIA_MOUNTED; any other state, including
     * read-only, returns false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the item exists. If the menu has not been
     * created yet, startProgressWhenReady makes onCreateOptionsMenu start it later.
     */
    private void startRefreshProgress() {
        boolean startLater;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        startProgressWhenReady = startLater;
    }

    /**
     * Collapses the action view and cancels any start that was waiting for the menu.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the current playlist in the manager's static slot before starting the SAVE action,
     * using the same file name that loading reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72881.PlaylistManager.action.SAVE", null, this,
                Radio72881_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72881_playlist.json");
        Radio72881_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the external storage is mounted, reads the selected item's data and sets it as the
     * ringtone of the indicated type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {

            if (playlist != null) {

                AudioItem item = (playlist.isValidIndex(position) ?
                        playlist.getItem(position) : null);

                if (item != null) {

                    // Live streams are refused with a message that names the requested sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasCellularRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the type go to SetRingtoneService, and
                        // its RINGTONE_SET or ERROR broadcast reaches SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callback when a menu item is selected in its context menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        if (position != -1) {

            switch (item.getGroupId()) {

                // Writing settings must be allowed before the storage permission is checked. A
                // device that still needs that grant goes through requestWriteSettingsPermission
                // first and comes back through onActivityResult.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            saveRingtoneWithPermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;

                // The item is stored before showDialog(3), because onPrepareDialog for the
                // progress dialog reads pendingItem to start the fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }

                // The share text falls back to the app name when the label is empty. A missing
                // playlist or item shows an error toast and nothing is sent.
                case 4: {
                    if (shareEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String text = buildTrackLabel(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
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

                // Download only: the bound cache service is called directly, or else
                // AudioCacheService is started with a DOWNLOAD intent and autoplay off. Live
                // streams and items that are not downloadable are skipped.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri);
                                } else {
                                    Intent serviceIntent = new Intent(
                                            "com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null,
                                            this.getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI",
                                            audioItem.uri);
                                    serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
                                    startService(serviceIntent);
                                }
                            }
                        }
                    }
                    break;
                }

                // Download and play: a PendingIntent that starts AudioService on this track, with
                // its playlist id, manager prefix and title, is handed to the cache service along
                // with the download. RequestCodes.next() gives each PendingIntent its own request
                // code, so the audio and playlist-load intents do not replace each other.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                // This local variable hides the field for the rest of the block.
                                Playlist playlist = this.playlist;
                                String title = audioItem.title;
                                Intent audioIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY",
                                        null, this, AudioService.class);
                                audioIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", position);
                                audioIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                                if (playlist != null) {
                                    audioIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID",
                                            playlist.id);
                                }
                                audioIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio72881_PlaylistManager.getPrefix());
                                if (title != null && !title.isEmpty()) {
                                    audioIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
                                }
                                // The playlist-load intent is wrapped as a second PendingIntent
                                // and attached to the play intent as PLAYLIST_LOAD_INTENT.
                                Intent playlistIntent = Radio72881_PlaylistManager.createLoadIntent(this,
                                        "Radio72881_playlist.json");
                                PendingIntent playlistPendingIntent = PendingIntent.getService(this,
                                        RequestCodes.next(), playlistIntent, 0);
                                audioIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT",
                                        playlistPendingIntent);
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, audioIntent, 0);
                                // When no PendingIntent is obtained, a toast reports that the
                                // audio service could not be started, and nothing is downloaded or
                                // logged.
                                if (pendingIntent != null) {
                                    if (cacheService != null) {
                                        cacheService.download(audioItem.uri, false, true, pendingIntent);
                                    } else {
                                        Intent serviceIntent = new Intent(
                                                "com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null,
                                                this.getApplicationContext(), AudioCacheService.class);
                                        serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI",
                                                audioItem.uri);
                                        serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                                        serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                        startService(serviceIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio72881");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }

                // Cancelling a download needs the bound cache service; without it, nothing
                // happens.
                case 13: {
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }

                // Deleting a cached file works through the bound service or, when it is unbound,
                // through a DELETE intent.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCache(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent(
                                        "com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI",
                                        audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }

                case 14:
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio72881");
                    break;

                // Pause acts only when the service plays this playlist and the position is its
                // current track; autoplay is switched off first.
                case 16: {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Stop uses the same guard as pause.
                case 17: {
                    if (audioService != null && playlist != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                // Stops playback if this position is the service's current track, and resets the
                // cached size for the item's uri to 0. For other tracks only the size is reset,
                // and only while the cache service is bound. The list is redrawn whenever either
                // happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean updateUi = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                            updateUi = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            updateUi = true;
                        }
                        if (updateUi) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores saved state, reads the auto-play extra and then
     * obtains the playlist, directly or through the manager. The ad and the theme colors are
     * applied last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio72881_activity_title);


        // The control bar is a ViewStub replaced by the radio_controls layout. An inflated id of
        // -1 (View.NO_ID) keeps whatever id that layout gives its root, and the stub is hidden if
        // inflating returns nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1); // View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is found only if it is not already cached, and is wired to onClick when
        // present.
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

        // setHasFixedSize tells RecyclerView that adapter changes do not alter its own size, so
        // updates skip a full layout of the view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppUtils.getThemeId(this);
        }

        boolean dontLoadPlaylist = false;

        // Restores the info dialog texts, fetch item, title and refresh flags. A saved pending
        // fetch item sets dontLoadPlaylist.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            dontLoadPlaylist = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // If the manager is idle, an expandable playlist is requested from it, and any other
        // playlist is built here from the four resource arrays and shown at once. If the manager
        // is busy, no new request starts; the result arrives through PlaylistManagerReceiver.
        if (!Radio72881_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio72881_track_types,
                    R.array.Radio72881_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Load immediately while track info is being shown, otherwise allow a cache up to 24 hours old
                loadPlaylist(!showingTrackInfo && !dontLoadPlaylist ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio72881/radio_playlist_8";
                builder = builder.fromResources(this,
                        R.array.Radio72881_track_files,
                        R.array.Radio72881_track_titles,
                        R.array.Radio72881_track_descriptions,
                        R.array.Radio72881_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                updateList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, the expandable and refresh flags are
                // recomputed, because no saved state supplied them.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio72881_track_types,
                        R.array.Radio72881_track_files);
            }
            // Resumes the refresh action if an expansion is already running.
            if (Radio72881_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Allow volume controls to affect music channel
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the text color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while info
     * loads; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog progress;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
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

            case 3:
                progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling aborts the fetch and removes the dialog, so the next showDialog(3)
                // builds a fresh one and onPrepareDialog starts a new fetch. If no task is
                // running, cancelling only dismisses the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog call, not just the first. Case 3 therefore starts a new fetch each
     * time the progress dialog appears, and case 2 refills the fields from the current trackInfo
     * values.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section's heading, divider and text are shown together when the value is
                // non-empty and hidden together otherwise; a missing title shows the
                // track_has_no_title text.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ?
                                getString(R.string.track_has_no_title) : trackInfoTitle);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new description text
                                // has been laid out; only the description branch restores the
                                // offset.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // A live stream whose URI matches lastBadHtml skips the network and shows empty
                // info at once; other streams start a StreamInfoTask on the URI.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            Radio72881StreamInfoListener callback = new Radio72881StreamInfoListener(this, item);
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            infoTask = streamTask;
                            String[] params = {
                                    item.uri
                            };
                            streamTask.execute(params);
                        } else {
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        Radio72881MetadataListener callback = new Radio72881MetadataListener(this, item);
                        // Asset tracks are opened from the app assets, prefixed with the playlist
                        // folder when it is non-empty; folder "radio" and uri "a.mp3" open
                        // "radio/a.mp3". If opening fails, the fetch state is cleared and an error
                        // task is posted instead.
                        if (item.isAsset()) {
                            AssetInfoTask aTask = new AssetInfoTask(callback);
                            infoTask = aTask;
                            try {
                                String url = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    url = folder + "/" + url;
                                }
                                aTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Radio72881TrackInfoErrorTask(this, item));
                                }
                            }
                        } else {
                            // Any other item is read remotely from its URI by a RemoteInfoTask.
                            RemoteInfoTask rTask = new RemoteInfoTask(callback);
                            infoTask = rTask;
                            String[] params = {
                                    item.uri
                            };
                            rTask.execute(params);
                        }
                    }
                } else {
                    // If the progress dialog is shown without an item, an unavailable-info task is
                    // posted and an analytics error is logged.
                    if (handler != null) {
                        handler.post(new Radio72881TrackInfoUnavailableTask(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            default:
                break;
        }
    }

    /**
     * Clears the fetch state at once, then posts the dialog switch to the handler, so callers on
     * any thread have it run on the handler's looper. The progress dialog is removed before the
     * info is applied, and dialog 2 is shown scrolled to the top.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    applyTrackInfo(Radio72881.this, item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // The analytics label records whether the item's URI differs from lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Share is pinned with an icon or removed, and refresh is kept only while needRefreshAction is
     * set. Once refreshItem exists, a start recorded earlier by startRefreshProgress is carried
     * out.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareInMenu) {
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
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returns true for handled items. Unhandled items, the two shuffle items and repeat items
     * without a playlist also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()) {

            // Prefers the service's now-playing text, skipping the no_track placeholder, and
            // appends the stream URI for remote items. Otherwise it describes the playlist's
            // current item, and failing both it uses the app name.
            case R.id.share:
                String trackLabel = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, title);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {

                        if (trackLabel.length() > 0) {
                            trackLabel = trackLabel + " ";
                        }
                        trackLabel = trackLabel + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    trackLabel = buildTrackLabel(playlist.getCurrentItem());
                }
                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        trackLabel);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                break;

            // The list position is saved before the refresh, so restoreListScroll can return to it
            // when the expanded playlist arrives.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio72881");
                Analytics.trackEvent("Radio", "Refresh", null);
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Left unconsumed so that the superclass handler also runs for the shuffle items.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;

            // Repeat items count as handled only when a playlist exists.
            case R.id.repeat_mode_off:
                consumed = playlist != null;
                if (consumed) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_all:
                consumed = playlist != null;
                if (consumed) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                }
                break;

            case R.id.repeat_mode_single:
                consumed = playlist != null;
                if (consumed) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                }
                break;

            default:
                consumed = false;
                break;
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {

                // The service receives our playlist first, so the index sent with the play intent
                // refers to it; with no playlist, index 0 is sent.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio72881");
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlaylistActive()) {
                        // The service is playing this playlist, so go through
                        // the service to keep it in sync
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            // Get the adapter and update its visuals
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlaylistActive()) {
                        // The service is playing this playlist, so go through
                        // the service to keep it in sync
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            // Get the adapter and update its visuals
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            String message = getString(R.string.error_no_playlist);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Toggles between SEQUENTIAL and SHUFFLE, starting from the mode
                // getPlaylistShuffleMode reports, and toasts the new state.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode mode = getPlaylistShuffleMode();
                    Playlist.ShuffleMode newMode = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                            Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL);
                    String sMessage = (newMode == Playlist.ShuffleMode.SHUFFLE ?
                            getString(R.string.audio_shuffle_is_on) : getString(R.string.audio_shuffle_is_off));
                    setPlaylistMode(newMode, sMessage);
                    break;

                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode rMode = (playlist != null && playlist.repeatMode != null) ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;
                    String rMessage;
                    switch (rMode) {
                        case OFF:
                            rMode = Playlist.RepeatMode.ONE_TRACK;
                            rMessage = getString(R.string.repeating_current_song);
                            setRepeatMode(rMode, rMessage);
                            break;

                        case ONE_TRACK:
                            rMode = Playlist.RepeatMode.ALL_TRACKS;
                            rMessage = getString(R.string.repeating_all_songs);
                            setRepeatMode(rMode, rMessage);
                            break;

                        case ALL_TRACKS:
                            rMode = Playlist.RepeatMode.OFF;
                            rMessage = getString(R.string.repeat_is_off);
                            setRepeatMode(rMode, rMessage);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Pause is shown only while playing and while the service's playlist is ours; in every other
     * case play is shown. Once both buttons are found, exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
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

    /**
     * Saving on every pause keeps the list position and playback index current for the next
     * restoreListScroll.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Request codes 1 to 3 are the types passed by saveRingtoneWithPermission. An empty result
     * array, which the platform gives when the request is interrupted, counts as refused. The
     * pending request is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionMode = -1;
        pendingItemId = -1;
    }

    /**
     * Only expandable playlists are refreshed on return, and the manager's status decides how.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio72881_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                // Playlist manager has the playlist expanded, use it immediately
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Playlist is saved -- load it from the cache unless older than 24 hours
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The scroll offset is written only while the info dialog is showing; otherwise the key is
     * absent and onCreate reads the default of 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds AudioService with a START intent only when it is neither connected nor already
     * binding, and binds the cache service only while unbound. Each receiver is registered once.
     * The final updatePlaybackUi can act only if a service reference is already held.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to the player service if not already
        if (!serviceConnected && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receive updates from the player service
        if (audioReceiver == null) {
            IntentFilter iFilter = new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
            iFilter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
            iFilter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
            iFilter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, iFilter);
            }
        }
        // Get updates about ringtone/notification/alarm changes
        if (ringtoneReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        // Get updates about playlist changes
        if (playlistReceiver == null) {
            IntentFilter iFilter = new IntentFilter(
                    "com.mivorio.dev396765.app392115.Radio72881.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("com.mivorio.dev396765.app392115.Radio72881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("com.mivorio.dev396765.app392115.Radio72881.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("com.mivorio.dev396765.app392115.Radio72881.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("com.mivorio.dev396765.app392115.Radio72881.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // Now update UI based on current state
        updatePlaybackUi();
    }

    /**
     * Acts only when the service holds our playlist. The title is taken from the service only when
     * trackTitleView is null, which is the case after onStop or playTrack. A playing service
     * restarts the one-second progress loop.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                // Track is loaded and prepared
                if (trackTitleView == null) {
                    String title = audioService.getNowPlayingText();
                    setTrackTitle(title);
                }
                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setCurrentTime(TimeFormatter.format(currentPos));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves an expanded playlist if the manager is idle, cancels the cache task, unbinds the
     * connected services, unregisters the receivers, forgets cached views and stops the refresh
     * action.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio72881_PlaylistManager.isSavingOrExpanding(this)) {
            // Playlist was expanded and has not yet been saved, so save it now
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBinding = false;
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

        // Cleared so the next start finds the views again and updatePlaybackUi sets the title
        // afresh.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels any info fetch before the superclass tears down, and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Null or empty messages are ignored.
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
     * A toolbar color of -1 leaves the control bar background as it is. The text color is passed
     * on, where -1 again means that the color comes from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * Empty override, so the superclass version is not called.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Updates the service and our playlist, then stores the mode name under REPEAT_MODE; a toast
     * appears only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                String mode = repeatMode.name();
                edit.putString("REPEAT_MODE", mode);
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates our playlist and the service's, which may be the same object, then stores the mode
     * name under PLAYLIST_MODE, which getPlaylistShuffleMode reads first.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist sPlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (sPlaylist != null) {
            sPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                String mode = shuffleMode.name();
                edit.putString("PLAYLIST_MODE", mode);
                edit.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * With -1 and no toolbar theme attribute, primaryColor keeps its previous value. The resulting
     * primaryColor tints the play, pause and stop icons with SRC_IN, which draws each icon's shape
     * in that color, and colors the title and time labels.
     */
    private void applyThemeColor(int textColor) {
        if (textColor == -1) {
            // Take the text color from the toolbar theme, if one is set
            int colorTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (colorTheme != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, colorTheme));
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }

        secondaryColor = primaryColor;
        int colorTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (colorTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, colorTheme),
                    primaryColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView label = (TextView) findViewById(R.id.track_title);
        if (label != null) {
            label.setTextColor(primaryColor);
        }
        label = (TextView) findViewById(R.id.time_current);
        if (label != null) {
            label.setTextColor(primaryColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void setCurrentTime(String label) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(label);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text is still saved and
     * restored.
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
     * Sets our index first, then takes the row's item from the adapter; nothing starts without
     * both an item and a service. trackTitleView is cleared so that updatePlaybackUi refreshes the
     * title. If the service is not connected yet, it is bound with the same play intent.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        } else {
            item = null;
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", position);
                startService(intent);
                trackTitleView = null;

                if (!serviceConnected) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and later swaps in the new playlist, then restores the
     * scroll position. Pending auto-play runs only when the service is stopped, or paused on
     * another playlist. For example, AutoPlayTrack 1 with the service stopped plays index 1, while
     * a playing service drops the request.
     */
    private void updateList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {

            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio72881));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // If not already playing this playlist, start playing
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlistIsCurrent)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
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

    /**
     * Applies results from Radio72881_PlaylistManager; every new playlist is read from its static
     * getLastPlaylist slot.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app392115.Radio72881.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because it compares the
                // service's playlist with the old one. The current repeat and shuffle modes are
                // read beforehand for the same reason and copied onto the new playlist.
                boolean playPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                Playlist savedPlaylist = Radio72881_PlaylistManager.getLastPlaylist();
                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio72881.this, playlist);
                    updateList();
                    // A loaded playlist is saved back through the manager. The expanded path skips
                    // this, because expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylist();
                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    showsTrackArt();
                    showsCurrentTime();
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking(Radio72881.this);
                    }
                    isCacheEnabled();
                }
            } else {
                if ("com.mivorio.dev396765.app392115.Radio72881.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                        .equals(action)) {
                    // Expand the playlist
                    expandPlaylist();
                } else if ("com.mivorio.dev396765.app392115.Radio72881.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                        .equals(action)) {
                    boolean playPlaylist = audioService != null &&
                            (audioService.getPlaylist() == null ||
                                    audioService.getPlaylist().isSamePlaylist(playlist));
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();
                    Playlist savedPlaylist = Radio72881_PlaylistManager.getLastPlaylist();
                    if (savedPlaylist != null) {
                        playlist = savedPlaylist;
                        playlist.repeatMode = repeatMode;
                        playlist.shuffleMode = shuffleMode;
                        syncServicePlaylist(Radio72881.this, playlist);
                        updateList();
                        if (playPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                        isCacheEnabled();
                    }

                    stopRefreshProgress();
                } else {
                    // A saved broadcast needs no action. On ERROR, only a failed expansion stops
                    // the refresh action. The status extra must name a PlaylistStatus constant, or
                    // valueOf throws.
                    if (!"com.mivorio.dev396765.app392115.Radio72881.PlaylistManager.broadcast.PLAYLIST_SAVED"
                            .equals(action)
                            && "com.mivorio.dev396765.app392115.Radio72881.PlaylistManager.broadcast.ERROR"
                            .equals(action)) {
                        String error = intent.getStringExtra(
                                "com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
                        if (error != null) {
                            PlaylistStatus playlistStatus = PlaylistStatus.valueOf(error);
                            switch (playlistStatus) {
                                case ERROR_EXPANDING:
                                    stopRefreshProgress();
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service holds our
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String state;

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {

                    case Playing:
                        showsTrackArt();
                        showsCurrentTime();
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking(Radio72881.this);
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking(Radio72881.this);
                        break;

                    case Stopped:
                        resetProgress(Radio72881.this);
                        updatePlayPauseButtons(false);
                        stopBlinking(Radio72881.this);
                        // On stop, the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking(Radio72881.this);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so that rows reflect the new
                // playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(formatTime(position));
                } else {
                    showsCurrentTime();
                    int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    setCurrentTime(formatTime(position));
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                String text = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. While the service is stopped, a title other than
                // no_track is blanked instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
                // Error broadcasts replace the title with their message when one is given.
                String error = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Background pass that brings AudioCacheService entries in line with the playlist, the files
     * on disk and, when the player is bound, what it is playing. Cancellation is checked before
     * each item. onPostExecute redraws the list only when the pass reported a change and was not
     * cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio72881 radio;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean didSomething = (Boolean) result;
            if (!isCancelled() && didSomething) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] arg) {
            Playlist currentPlaylist = radio.playlist;
            boolean didSomething = false;
            int playlistSize;
            if (currentPlaylist != null && radio.cacheService != null) {
                boolean mobileData = NetworkState.isWifi();
                boolean wifi = NetworkState.isConnected();
                // A playlist is set and the cache service is available
                if (radio.audioService != null) {
                    boolean usingSessionPlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    AudioItem currentItem = (usingSessionPlaylist ?
                            radio.audioService.getCurrentItem() : AudioItem.empty());
                    playlistSize = radio.playlist.size();
                    for (int j = 0; j < playlistSize; j++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            // A cached entry loses its flag unless mobileData is set and its file
                            // exists. A DOWNLOADED entry without the flag gains it under the same
                            // test, or else is reset to NONE.
                            if (radio.cacheService.hasItem(url)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(mobileData && cachedFileExists(radio, cacheItem.fileName))) {
                                        radio.cacheService.setItemFlag(url, false);
                                        didSomething = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (mobileData && cachedFileExists(radio, cacheItem.fileName)) {
                                        radio.cacheService.setItemFlag(url, true);
                                    } else {
                                        radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    didSomething = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED, downloadable, non-live item starts downloading while
                                // the wifi flag is set. A PLAYING or STREAMING entry that is not
                                // the service's current item becomes STOPPED.
                                if (wifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.cacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!usingSessionPlaylist || !isCurrentItem) {
                                        radio.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                        didSomething = true;
                                    }
                                }
                            }
                            // The service's current item is then marked STREAMING, PLAYING or
                            // PAUSED according to the service's state.
                            if (usingSessionPlaylist && isCurrentItem) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.cacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                        didSomething = true;
                                    } else {
                                        radio.cacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                        didSomething = true;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    radio.cacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    didSomething = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check each cached item against the files actually available
                    // and correct the cache if needed
                    playlistSize = radio.playlist.size();
                    // Without a bound player, only the flag and file checks run, and any entry
                    // that is touched counts as a change.
                    for (int j = 0; j < playlistSize; j++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = radio.playlist.getItem(j);
                        if (item != null) {
                            String url = item.uri;
                            if (radio.cacheService.hasItem(url)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (mobileData && cachedFileExists(radio, cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.cacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (mobileData && cachedFileExists(radio, cacheItem.fileName)) {
                                        radio.cacheService.setItemFlag(url, true);
                                    } else {
                                        radio.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                didSomething = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.cacheService;
            }
            return Boolean.valueOf(didSomething);
        }

        @Override
        protected final void onCancelled() {

        }
    }
}

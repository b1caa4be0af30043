/*
 * Drives a radio-style audio screen: it shows a playlist in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads, and sends play, pause, stop, next and
 * previous requests to the playback service as startService intents. Playlist contents come either
 * straight from resource arrays or from Radio72885_PlaylistManager, which loads, expands and saves
 * a JSON playlist and reports back through local broadcasts caught by PlaylistManagerReceiver.
 * Playback state, position and title changes reach the screen through AudioServiceReceiver, which
 * acts only while the service holds this screen's playlist. Track details are fetched by async
 * tasks behind a progress dialog and shown in a second dialog. Tracks can be set as ringtone,
 * notification or alarm sounds after write-settings and storage permission checks. Services are
 * bound and receivers registered in onStart and released in onStop, so broadcast-driven UI updates
 * happen only between those two calls.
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
 * Serves as its own click listener for the transport buttons and as the PlaylistAdapter's
 * item-click and context-menu listener, so taps on rows arrive in onItemClick and long-press menus
 * are built in onCreateTrackContextMenu.
 */
public class Radio72885 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean initialState = true;

    // Parent activity information
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background color for the music_controls layout; only onToolbarSwatchReady changes it, and
     * only when it receives a color other than -1.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" so a recreated activity
     * can put the same title back, and it is compared with the no_track string to decide whether a
     * stop or a stopped-state title change should blank the title.
     */
    private String statusText;

    // Audio service
    private AudioService audioService;
    /**
     * Non-null exactly while the receiver is registered with broadcastManager. onStart registers
     * only when it is null and onStop unregisters and clears it, which keeps registrations from
     * piling up across start and stop cycles.
     */
    private AudioServiceReceiver audioServiceReceiver;

    // Cache service
    private boolean cacheBound;
    /**
     * Set when cacheConnection connects and left unchanged after a disconnect. Callers that find
     * it null fall back to sending AudioCacheService intents instead of calling the service
     * directly.
     */
    private AudioCacheService audioCacheService;

    // Receivers
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate and used for every receiver registration and unregistration, so the
     * receivers here only get broadcasts sent through LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;

    // Cache sync task to keep cache status up to date on the list items
    private CacheSyncTask cacheTask;

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. It is captured in
     * onSaveInstanceState, reset to 0 for each newly shown track, and re-applied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track info dialog sections. fillTrackInfo writes them, onPrepareDialog hides
     * any section whose value is null or empty, and all of them go into the saved state bundle so
     * the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. It is set before the progress dialog appears and
     * cleared when the result is shown, the fetch fails or the dialog is cancelled. A non-null
     * value restored from the bundle marks a fetch as still pending.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata fetch, kept so it can be cancelled when the progress dialog is
     * cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared against each live stream's URI by isNewHtml; a match makes onPrepareDialog show
     * empty info instead of starting a fetch. The volatile modifier makes a write from any thread
     * visible to later reads.
     */
    volatile String lastBadHtml;

    // Playlist
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the playlist and the service are ready;
     * onCreate sets it false, and onServiceConnected and refreshAdapter each clear it after acting
     * on it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;

    // Playlist view
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only after onCreateOptionsMenu kept the refresh item; the refresh animation is
     * shown by expanding this item's action view and hidden by collapsing it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed, so onCreateOptionsMenu can
     * start it later; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps the refresh item; it is set for expandable playlists,
     * the ones the playlist manager can expand again.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment the track info dialog is shown until its OK button or a cancel clears
     * it; onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. It is replaced by loaded or expanded copies from the playlist
     * manager, or by the service's own instance when the service already holds the same list.
     */
    private Playlist playlist;
    private InfoTask trackInfoLoader;

    // Media controls
    private SeekBar seekBar;
    /**
     * View references looked up lazily on first use; onStop clears trackTitleView and seekBar, so
     * their next use finds them again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Starts at -1 and is filled from AppUtils.getThemeId in onCreate; it is then passed to
     * AppUtils.getAppName to build the fallback share text.
     */
    int nowPlayingIndex = -1;
    /**
     * Pending ringtone request: the menu group (1 ringtone, 2 notification, 3 alarm) and the track
     * index. -1 means nothing is pending, and every path that completes or abandons a request puts
     * both back to -1.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;
    /**
     * Replaced in onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop buttons and the title and time text. applyThemeColors sets
     * secondaryColor on every call and sets accentColor whenever a color is passed in or can be
     * resolved from the toolbar theme.
     */
    private int accentColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound mirrors the audio connection, while bindRequested stops onStart from calling
     * bindService again while a bind is still waiting for onServiceConnected; onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    // Playback options
    private boolean ringtoneAllowed = false;
    /**
     * Each flag is checked twice: when the context menu is built and again when the chosen item is
     * handled in onContextItemSelected.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, the share item is removed from the options menu; when true it is pinned to the
     * toolbar with a share icon.
     */
    private boolean shareActionVisible = true;

    /**
     * Visibility that the next blink tick will apply to the time view.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the no-argument constructor while the activity is being built, so it posts to
     * the main thread's looper; showTrackInfo and the track info error paths use it to run dialog
     * work on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It is consumed once, by whichever
     * of onServiceConnected or refreshAdapter runs with both the playlist and the service
     * available, and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection for AudioService. On connect it adopts the service's playlist when the service
     * holds the same non-empty list, otherwise hands our list over, and then performs any pending
     * auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service whose get() may return null, which is
            // why every later use of audioService checks it first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused service is shown by blinking the time readout, so a reconnection to a
            // paused player of this list resumes the blink.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty playlist already in the service is kept, and ours is replaced only
                // when it is the same list; a missing or empty one is replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Use the playlist already in the service, if ours is the same
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Using the service's own instance means index and playback state changes
                        // made by the service show up in this list without copying.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The playlist, player type 3 and the auto-play setting are pushed to the
                    // service in the same way on both branches that hand it a list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A requested track takes priority over playing the first one; the early return
                // skips the autoPlayFirst branch, and both flags are reset here.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last value until onDestroy clears it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Points the cache service at the shared "audio_cache.dat" first, then folds the
            // entries from "Radio72885_cache.dat" into it and deletes that file, so these two
            // calls must stay in this order.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio72885_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time view between visible and invisible. With titleBlinkVisible
            // false the view goes invisible and the flag turns true, so the next tick makes it
            // visible again.
            if (currentTimeView != null) {
                // Toggle visibility
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Timer handler to update the seek bar and current time readout
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Refreshes the seek bar and time text from the service's position and re-posts itself
            // one second later while the service reports playing, so the loop ends on its own
            // after a pause or stop.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // -1 from getPosition means there is no position; the bar is given -1 and the
                    // text falls back to "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    // Repeat the operation after a while
                    if (audioService.isPlaying()) {
                        // The re-post goes through whichever view exists, so the loop runs on the
                        // seek bar when there is one and on the time view otherwise.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, using the same -1 rule.
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }

                // Repeat the operation after a while
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };


    /**
     * Builds share text of the form title (artist, album, year), leaving out any empty part, and
     * appends the URI for remote items. For title "Song", artist "A", no album and year "1999" the
     * text is "Song (A, 1999)"; with no title it is the URI alone. The result always comes from
     * R.string.listening_to with that text as its argument, even when the text is empty.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesis is opened only when at least one of the three parts is present,
                // so a bare title stays unchanged.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                // Remote items get their URI after the title, separated by a space.
                if (audioItem.isRemote()) {
                    nowPlayingText = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    nowPlayingText = title;
                }
            } else {
                // Without a title the URI is used alone; with neither, the text stays empty.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }


    /**
     * Stores the request first, because the rationale dialog and onRequestPermissionsResult both
     * read permissionRequestType and permissionTrackIndex later. The menu group doubles as the
     * permission request code, which is why onRequestPermissionsResult switches on the values 1 to
     * 3.
     */
    private void setRingtoneOrRequestPermission(int ringtoneType, int trackIndex) {
        permissionRequestType = ringtoneType;
        permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system says a rationale should be shown, the request waits behind a
                // confirm dialog: OK asks for the storage permission with the stored request code,
                // and any other button or a cancel drops the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio72885.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining leaves nothing pending, so a later permission
                                        // result cannot act on this track.
                                        permissionRequestType = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }

            // No explanation needed, we can request the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    ringtoneType);
            return;
        }

        // Permission has already been granted
        switch (ringtoneType) {
            // Maps menu groups to the type passed to setAsRingtone: 1 stays 1, 2 stays 2, and 3
            // becomes 4. For example an alarm request for track 5 arrives as (3, 5) and leads to
            // setAsRingtone(5, 4).
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        // The request is complete, so the pending values go back to -1.
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }


    /**
     * Asks Radio72885_PlaylistManager to load the saved JSON playlist, passing the maximum age the
     * saved copy may have. The outcome arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the second one triggers refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.action.LOAD", null,
                this, Radio72885_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72885_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }


    /**
     * Show track info for live streams as well as local and network audio files.
     *
     * @param audioItem The audio item whose info is shown.
     * @param trackInfo The metadata for the track.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        // Clears the fetch bookkeeping at once, then posts the dialog work to the main-thread
        // handler, so it can be called from a fetch callback. The posted step removes the progress
        // dialog, fills the text fields, resets the scroll offset and shows the info dialog, whose
        // views onPrepareDialog then fills.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label records whether the item's URI differs from lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }


    /**
     * Writes the shuffle mode to our playlist, to the service's playlist when there is one, and to
     * preferences, so getShuffleMode returns the same value later. commit writes synchronously
     * before the toast appears.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update the playlist, audio service, and saved settings
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null  &&  message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Same three-way update as setPlaylistMode, except that the service receives the mode through
     * setRepeatMode rather than a direct field write.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null  &&  message.length() > 0) {
            showToast(message);
        }
    }


    /**
     * Builds the dialog texts. When stream info is present, its song title is appended below the
     * item title after a blank line, and the general text lists online status, current and unique
     * listeners, peak, maximum and bitrate on separate lines. TrackInfo.empty() is compared by
     * reference, so only that exact object counts as no info.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
        String generalInfo;

        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (trackInfo.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title
                        + lineSeparator + lineSeparator + trackInfo.getSongTitle();
            } else {
                trackInfoTitle = audioItem.title;
            }
            // A status other than 0 is reported as online.
            generalInfo = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = audioItem.title;
            generalInfo = "";
        }

        trackInfoShoutcast = generalInfo;
        // Artist, album and year are cleared on every call, which makes onPrepareDialog hide those
        // three sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }


    /**
     * The same click listener serves both buttons and tells them apart by its which argument; a
     * back-press or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Play and pause swap places: pause shows only when the service is playing and holds this
     * screen's playlist, and play shows in every other case. Buttons not found yet are looked up
     * again on each call.
     */
    private void updateControlVisibility(boolean playing) {
        boolean playerActionsAvailable = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playerActionsAvailable) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playerActionsAvailable) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * True only when the cache service is bound, a non-empty file name is given, and a file exists
     * at the path the service reports for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }


    /**
     * A null URI counts as not new; any other value is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }


    /**
     * After confirmation this opens the system write-settings screen for this package with request
     * code 50, and onActivityResult re-checks the grant and continues the ringtone request.
     * Declining or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        permissionRequestType = ringtoneType;
        permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestType = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }


    /**
     * Static forwarder that lets other classes in the package reach the private showTrackInfo.
     */
    static void showTrackInfoOf(Radio72885 radio, AudioItem audioItem, TrackInfo trackInfo) {
        radio.showTrackInfo(audioItem, trackInfo);
    }

    /**
     * Static helpers that reset one track info field on the given activity and return the value
     * they wrote.
     */
    static int resetTrackInfoScroll(Radio72885 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio72885 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio72885 radio) {
        radio.trackInfoTask = null;
        return null;
    }


    // Ensures the audio service has the latest playlist, and updates the current track, if necessary.
    private void updateServicePlaylist(Playlist loadedPlaylist) {
        // Does nothing unless both the service and the loaded playlist exist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // The service's current position is carried over only when the service holds a
                // playlist object other than our field; if that playlist is a different list
                // altogether, the method returns and the service keeps it.
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only while the item at that index is
                    // the item the service is on. Otherwise the service's item is looked up in the
                    // loaded list, first as an item and then by URI; if the service plays "b.mp3"
                    // and the loaded list has it at position 2, index 2 becomes current.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = loadedPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found in the loaded list, such as -1, leaves its current index
                    // untouched.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Copying the service's state lets the list show the playing track correctly once
                // the loaded copy replaces the service's playlist.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }


    /**
     * Null or empty messages are ignored. A single Toast is created once and its text replaced on
     * each call, so successive messages share one toast.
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
     * -1 means take the accent from the toolbar theme's primary color; if the theme attribute does
     * not resolve, the previous accentColor stays. The secondary color starts as the accent and is
     * replaced by the theme's secondary color when the attribute resolves. The accent then tints
     * play, pause and stop and colors the title and time text.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int styleRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (styleRes != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleRes));
                this.accentColor = accentColor;
            }
        } else {
            this.accentColor = accentColor;
        }

        // By default, the secondary color is tied to the accent color
        secondaryColor = this.accentColor;

        int styleRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (styleRes != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleRes), this.accentColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.accentColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(this.accentColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony for type 1. Each failure shows a long toast and returns; success hands the item,
     * the playlist folder and the type to SetRingtoneService. Types are 1, 2 or 4, the values
     * getRingtoneTypeName accepts.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.getItem(trackIndex);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the phone ringtone and is refused when hasTelephony reports no
                    // phone type.
                    if (!hasTelephony() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
    }


    /**
     * Looks the view up on first use and ignores the call if it still cannot be found.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }


    /**
     * Marks the track current in our playlist, reads it back through the adapter, hands the
     * playlist to the service and sends the play action with the track index. recyclerView must
     * already exist, since its adapter is read without a null check. Without a track or a service
     * nothing is sent.
     */
    private void playTrack(int trackIndex) {
        // Assign the track as the current track
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            track = (AudioItem) adapter.getItem(trackIndex);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clear title, so it can be set again when the service is updated.
            trackTitleView = null;

            // If the service is not bound yet, binding with the same intent makes
            // onServiceConnected refresh the UI; otherwise the refresh happens right here.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }


    /**
     * Keeps the text in statusText so it can be saved and restored with the instance state.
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
     * Accepts only 1, 2 and 4; anything else, including menu group 3, throws
     * IllegalArgumentException, so callers translate group 3 into 4 before reaching this method.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }


    /**
     * Lower-cases the literal and appends the suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }


    /**
     * Stores a bare playlist description (name, source, shuffle from getShuffleMode, repeat off,
     * owner class) as the manager's current playlist, then asks the manager to expand it from the
     * four resource arrays and save the result to the JSON file. The expanded list comes back as a
     * PLAYLIST_EXPANDED broadcast, whose handler also stops the refresh animation started here.
     */
    private void refreshPlaylist() {
        // Request a playlist to work from
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio72885_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio72885/radio_playlist_11";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio72885_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio72885_track_files);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio72885_track_titles);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio72885_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio72885_track_types);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72885_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the progress of the request
        startRefreshAnimation();
    }


    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position. Auto-play starts only when the service is stopped, or paused on
     * some other list, so a track of this list that is already playing is not restarted. With
     * autoPlayTrack 3 and a stopped service, track 3 plays and autoPlayTrack becomes -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72885));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending track, auto-play runs only if autoPlayFirst was requested; the
                // return leaves the flag untouched.
                if (!autoPlayFirst) {
                    return;
                }
                boolean activePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist)) {
                    playTrack(0);
                }
            }

            // If we get here, then we must have been checking for auto play
            autoPlayFirst = false;
        }
    }


    /**
     * Named preference file holding the playlist and repeat modes, separate from the
     * activity-private getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", MODE_PRIVATE);
    }


    /**
     * A stored mode wins; otherwise our playlist's mode, then the service's, then SEQUENTIAL.
     * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getAudioPreferences();
        String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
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


    /**
     * Scrolls to the index stored by saveListState, or to 0 when nothing has been stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listOffset = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listOffset);
            }
        }
    }


    /**
     * Saves the first fully visible row (0 when none is), plus the playlist's playback state and
     * current index; nothing is written before the layout manager exists.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listOffset = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listOffset == RecyclerView.NO_POSITION) {
                listOffset = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listOffset);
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
     * The view is forced visible afterwards because the blink may stop while the time text is
     * hidden.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * True when the service holds the same list as this screen, the condition under which controls
     * and broadcasts apply here.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }


    /**
     * Below API 23 no write-settings grant is needed, so the check always passes there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                ? Settings.System.canWrite(this) : true;
    }


    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }


    /**
     * A missing TelephonyManager is treated as having telephony; otherwise any phone type other
     * than PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }


    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Before the options menu exists the request is only recorded, and onCreateOptionsMenu starts
     * the animation once the refresh item is available.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }


    /**
     * Clears the deferred request too, so a menu built later does not start an animation that is
     * no longer wanted.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }


    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }


    /**
     * Acts only when the service holds this screen's playlist. With a current track the title is
     * fetched only while trackTitleView is null, the time is shown, and the progress loop starts
     * when playing; without one the time reads "0:00".
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updateControlVisibility(audioService.isPlaying());
        }
    }


    /**
     * The playlist is placed in the manager's static current-playlist slot and then the SAVE
     * action is sent with the JSON file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.action.SAVE", null,
                this, Radio72885_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72885_playlist.json");
        Radio72885_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * Negative positions are ignored; any other position starts that track and is recorded as a
     * play event.
     */
    @Override
    public final void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio72885");
    }


    /**
     * The menu group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id carries the track index, which onContextItemSelected decodes. Nothing is
     * added for an invalid index, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }


    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72885_activity_title);
    }


    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    /**
     * Parent activity class names come from the activity_000_classes array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    /**
     * Reachability is decided by the shared static ParentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Request code 50 comes from the write-settings screen opened by
     * requestWriteSettingsPermission. If the grant is now present, the pending request continues,
     * which may still ask for storage permission; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                    setRingtoneOrRequestPermission(permissionRequestType, permissionTrackIndex);
                }
            } else {
                permissionRequestType = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Dispatches on the clicked view's id: transport buttons reach the service through intents,
     * while the shuffle and repeat indicators change the modes locally, in the service and in
     * preferences.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands our playlist to the service first so the index sent with it
                    // refers to this list; the index is the playlist's current one, or 0 without a
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio72885");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // When the service holds this list it moves to the previous track itself;
                // otherwise only our playlist's cursor moves and the rows are redrawn. Next below
                // follows the same pattern.
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with
                // a toast stating the new setting.
                String message = null;
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setPlaylistMode(mode, message);
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the cycle
                // starts from OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * Group ids select the action and the item id is the track index set in
     * onCreateTrackContextMenu. Handled groups return true; an item id of -1 and unknown groups go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the track index
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Stores the item and shows the progress dialog; onPrepareDialog for that dialog starts
        // the actual fetch. The group counts as handled even when no item is found.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    pendingTrackItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Each ringtone group checks the write-settings grant first and storage permission
                // only after that, so a missing grant goes through onActivityResult and back into
                // setRingtoneOrRequestPermission.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneOrRequestPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;

            case 4:
                // Shares the selected track's text from buildNowPlayingText, falling back to the
                // app name text when it is empty; a missing item or playlist shows a toast and
                // nothing is shared.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(trackIndex);
                        if (currentTrack != null) {
                            String nowPlayingText = buildNowPlayingText(currentTrack);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, nowPlayingIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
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

            // Download-then-play for downloadable, non-live items. Two PendingIntents get separate
            // request codes from RequestCodes.next: one reloads the JSON playlist and is carried
            // as an extra by the other, which plays the track. The play intent goes to the cache
            // service directly when bound, or inside a DOWNLOAD intent with AUTOPLAY set
            // otherwise.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = audioItem.title;
                        Intent playReelsIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY", null,
                                this, AudioService.class);
                        playReelsIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackIndex);
                        playReelsIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playReelsIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", playlist.id);
                        }
                        playReelsIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio72885_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playReelsIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
                        }

                        Intent prepareIntent = Radio72885_PlaylistManager.createLoadIntent(this, "Radio72885_playlist.json");
                        playReelsIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), prepareIntent, 0));

                        PendingIntent playIntentForReelsDownload = PendingIntent.getService(this, requestCode, playReelsIntent, 0);
                        if (playIntentForReelsDownload != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntentForReelsDownload);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT",
                                        playIntentForReelsDownload);
                                startService(downloadIntent);
                            }

                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio72885");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, for downloadable non-live items: a direct call when the cache service
            // is bound, otherwise a DOWNLOAD intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14:
            case 15: {
                playTrack(trackIndex);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio72885");
                break;
            }

            // Pause here and stop below apply only when the track is the current one in the list
            // the service holds.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the current track of the active list, playback stops and its cached size is
            // reset to 0; for other tracks only the size is reset, which needs the bound cache
            // service. Rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean needsInvalidated = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        }
                        needsInvalidated = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                        needsInvalidated = true;
                    }

                    if (needsInvalidated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the item's cached file, by a direct call when bound or by a DELETE intent
            // otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(audioItem.uri);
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
     * Order matters here: the controls stub must be inflated before its buttons are looked up, the
     * RecyclerView and layout manager must exist before refreshAdapter or restoreScrollPosition
     * run, and saved state is read before choosing how the playlist is loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio72885_activity_title);

        // Insert the streaming controls into the base layout's ViewStub...
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);  // keep the id set in our layout
            // If inflation yields no view, the stub is hidden instead.
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Get reference to the media controls and assign handlers
        if (playButton == null) {
            // Listeners are attached once here; onClick tells the buttons apart by view id.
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

        // Configure list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells RecyclerView that its own size does not depend on the adapter's contents.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (nowPlayingIndex == -1) {
            nowPlayingIndex = AppUtils.getThemeId(this);
        }

        // The local flag starts from the saved value and also turns true when a fetch was pending,
        // while the field keeps just the saved value; both feed the playlist age limit below.
        boolean showingTrackInfo;
        if (savedInstanceState != null) {
            // Persist info after screen rotation
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back so the control bar shows text before the service
            // reconnects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh and expandability flags are restored so the menu and onRestart behave as
            // before recreation, even when no new load is started below.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        // Handle any index param passed in the intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is already loading or expanding, for example after a rotation, no new
        // request is sent; the flags are recomputed only on a fresh start, and the refresh
        // animation resumes for an expand in progress.
        if (!Radio72885_PlaylistManager.isLoadingOrExpanding(this)) {
            // Cache whether or not this is an expandable playlist
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio72885_track_types, R.array.Radio72885_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // On a normal start the saved playlist may be up to one day old (86,400,000 ms);
                // when track info was showing or being fetched, the limit passed is 0.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);
            } else {
                // Load from resources...
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Non-expandable lists are built straight from the four resource arrays and shown
                // at once, with no round trip through the playlist manager.
                builder.name = "Radio72885/radio_playlist_11";
                builder = builder.fromResources(this,
                        R.array.Radio72885_track_files,
                        R.array.Radio72885_track_titles,
                        R.array.Radio72885_track_descriptions,
                        R.array.Radio72885_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                // Initialize the playlist display.
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Both flags receive the same result of isExpandable.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio72885_track_types, R.array.Radio72885_track_files);
            }
            if (Radio72885_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Allow volume to be controlled independently of ringtones with the hard keys.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the accent from the toolbar theme; onToolbarSwatchReady
        // may later pass a swatch color.
        applyThemeColors(-1);
    }


    /**
     * Dialog 2 is the track info dialog; its inflated view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its fields. Dialog 3 is the indeterminate
     * progress dialog shown while a fetch runs; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog,
                        // so it is created afresh next time; without a running task the dialog
                        // just closes.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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
     * The share item is pinned to the toolbar or removed, and the refresh item is kept only when
     * needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
            // Always show share action at top level
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // An animation requested before the menu existed starts now that the refresh item is
        // known.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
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
        // Loads into the same layout as onCreate does.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Cancels any running fetch and drops the pending item and the service reference before the
     * superclass tears the activity down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }


    /**
     * goto_current_track always reports that there is no current track. The shuffle items leave
     * handled false, so the superclass also receives them after the mode is set.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                saveListState();
                refreshPlaylist();

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio72885");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.share: {
                // With a current service track, the text is the service's now-playing text, unless
                // it is the no_track placeholder, plus the URI of a remote item; otherwise it
                // comes from the playlist's current item, and finally from the app name. A remote
                // stream titled "News" gives listening_to("News"), a space and its URI.
                String nowPlayingText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String audioServiceNowPlaying = audioService.getNowPlayingText();
                    if (audioServiceNowPlaying != null && audioServiceNowPlaying.length() > 0 &&
                            !audioServiceNowPlaying.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, audioServiceNowPlaying);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, nowPlayingIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * Saves the list position whenever the activity leaves the foreground, for
     * restoreScrollPosition to use later.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the list position, so it can be restored.
        saveListState();
        retainingInstance = false;
    }


    /**
     * For dialog 2, each section (artist, album, year, general info, description) is shown with
     * its heading and line only when its text is non-empty, and the title falls back to
     * track_has_no_title. For dialog 3 the fetch for pendingTrackItem starts here, because this
     * runs each time the progress dialog appears, including after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistHorizontalLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistHorizontalLine != null) {
                        artistHorizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistHorizontalLine != null) {
                        artistHorizontalLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumHorizontalLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumHorizontalLine != null) {
                        albumHorizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumHorizontalLine != null) {
                        albumHorizontalLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearHorizontalLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearHorizontalLine != null) {
                        yearHorizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearHorizontalLine != null) {
                        yearHorizontalLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastHorizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastHorizontalLine != null) {
                        shoutcastHorizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastHorizontalLine != null) {
                        shoutcastHorizontalLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionHorizontalLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionHorizontalLine != null) {
                        descriptionHorizontalLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionHorizontalLine != null) {
                        descriptionHorizontalLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Live streams whose URI differs from lastBadHtml get a StreamInfoTask, and a matching
            // URI shows empty info right away. Assets are read through AssetInfoTask and
            // everything else through RemoteInfoTask; each result goes to a listener built for
            // this activity and the item.
            AudioItem audioItem = pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (isNewHtml(audioItem.uri)) {
                        pendingTrackItem = audioItem;
                        Radio72885StreamInfoListener callback = new Radio72885StreamInfoListener(this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    // Already seen, just show the plain info
                    showTrackInfo(audioItem, TrackInfo.empty());
                    return;
                }

                pendingTrackItem = audioItem;
                Radio72885MetadataListener callback = new Radio72885MetadataListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are folder/file when the playlist has a non-empty folder;
                        // folder "tracks" and URI "a.mp3" give "tracks/a.mp3". Otherwise the URI
                        // is used alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;

                        if (handler != null) {
                            handler.post(new Radio72885TrackInfoErrorTask(this, audioItem));
                        }
                        return;
                    }
                }

                RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{audioItem.uri});
                return;
            }

            // With no item to describe, a posted task reports that info is unavailable and the
            // case is recorded in analytics.
            if (handler != null) {
                handler.post(new Radio72885TrackInfoUnavailableTask(this));
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Request codes 1 to 3 come from setRingtoneOrRequestPermission and map to ringtone types 1, 2
     * and 4. An empty grantResults array means the request was cancelled. The pending request is
     * cleared after any outcome, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(permissionTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }


    /**
     * Only expandable playlists are revisited: an EXPANDED status repeats the expand request, and
     * a SAVED status reloads the JSON copy with a one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio72885_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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


    /**
     * Marks that the instance is being retained across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Key names must match those read in onCreate. The scroll offset is read live from the dialog
     * only while it is showing; otherwise it is not written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Binds to AudioService with a START intent unless already bound or binding, binds the cache
     * service, and registers each of the three receivers only if it is not already registered. The
     * final updatePlaybackUi covers a service that is already bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent audioIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null,
                    this, AudioService.class);
            // The same player type value 3 is used on every intent and service field write in this
            // class.
            audioIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Do initial update, in case the service is already running.
        updatePlaybackUi();
    }


    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache sync, unbinds and unregisters what onStart set up, and drops view references that are
     * looked up again on next use.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio72885_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Clearing bindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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

        // Clear controls' references; they are looked up again when needed.
        trackTitleView = null;
        seekBar = null;

        // Also clears a deferred animation request, so a menu built after the activity returns
        // starts without one.
        stopRefreshAnimation();
    }


    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int lightMutedColor) {
        // -1 means there's no toolbar color; then only the text color is set.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        // The light muted color becomes the accent; -1 makes applyThemeColors fall back to the
        // theme.
        applyThemeColors(lightMutedColor);
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Registered in onStart for the ringtone-set and error actions of SetRingtoneService.
     */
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
     * Handles playlist manager results: a loaded or expanded list replaces ours, a missing saved
     * copy triggers an expand, and an ERROR with ERROR_EXPANDING status stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean updateService = true;
                // The service is updated afterwards only when it exists and holds no playlist or
                // the same list as ours; this is decided before the playlist field is replaced.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Any settings we're enforcing
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The repeat mode read just before from the outgoing playlist and the stored
                // shuffle mode are written onto the loaded copy, so those settings survive the
                // replacement.
                Playlist loadedPlaylist = Radio72885_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Enforce the settings
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Service sync runs first so the loaded list takes over the service's current
                    // track, then the list is redrawn (which may auto-play) and the result is
                    // saved back.
                    updateServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();

                    // When the service held no playlist, updateServicePlaylist skipped index
                    // matching but still handed over the list, so this call repeats that and sets
                    // the player type.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the controls and, for a paused service, resumes the blink, the
                    // same steps onServiceConnected takes.
                    updatePlaybackUi();
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist wasn't loaded from a local file, so refresh.
                refreshPlaylist();
                return;
            }

            // Same replacement as for a loaded list but without a save here, since the expand
            // request already asked the manager to save; the refresh animation stops whether or
            // not a list was returned.
            if ("com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    updateService = false;
                }

                // Any settings we're enforcing
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio72885_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Enforce the settings
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    updateServicePlaylist(playlist);
                    refreshAdapter();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }

            // Only ERROR broadcasts reach the status check; PLAYLIST_SAVED leads to no action. The
            // status string is parsed with valueOf, which throws for a name that is not a
            // PlaylistStatus constant.
            if (!"com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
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


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Every broadcast is ignored while the service holds another list, so playback of a different
     * playlist leaves these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        // Preparing shows the service's now-playing text and the pause button,
                        // stops any blink and resets the progress to zero.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControlVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    // On stop the title is blanked unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updateControlVisibility(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // updatePlaybackUi restarts the one-second progress loop for the playing
                    // track.
                    case Playing:
                        updatePlaybackUi();
                        updateControlVisibility(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the time text.
                    case Paused:
                        updateControlVisibility(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }
                // The list is redrawn after any state change, because rows show the playback state
                // of their track.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position comes with the broadcast, defaulting to 0, so the service is
                    // not queried.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
                return;
            }

            if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked while the
                // service is stopped and the title shows something other than no_track, matching
                // the blanking done for the Stopped state.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            // Only ERROR broadcasts reach this block; TRACK_CHANGED leads to no action. A non-null
            // message replaces the title.
            if (!"com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }


    // Keeps the cache status of the list items up to date
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services are read; doInBackground dereferences it right
         * away, so it has to be set before the task runs.
         */
        Radio72885 radio;

        /**
         * Runs on a worker thread and reconciles each playlist entry's cache record: cached flags
         * stay only while NetworkState.isWifi() is true and the file exists, finished downloads
         * are promoted or reset, queued ones start when connected, and play states follow the
         * service's current track. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist playlist = radio.playlist;
            boolean update = false;

            if (playlist != null && radio.audioCacheService != null) {
                boolean hasNetwork = NetworkState.isWifi();
                boolean autoDownload = NetworkState.isConnected();

                if (radio.audioService != null) {
                    boolean activePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // When the service holds another list, activePlaylist is false, so the block
                    // that writes play states for the current track never runs.
                    AudioItem currentTrack = activePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = radio.playlist.size();
                    update = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean currentItem = audioItem.matches(currentTrack);
                            if (radio.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
                                // A cached entry loses its flag unless Wi-Fi is reported and the
                                // file is still on disk.
                                if (cacheItem.cached) {
                                    if (!(hasNetwork && radio.isCachedFileAvailable(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemFlag(key, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry not yet flagged becomes cached when the
                                    // same check passes, or falls back to NONE otherwise.
                                    if (hasNetwork && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads start only while NetworkState.isConnected() is
                                // true and the item is downloadable and not a live stream.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        radio.audioCacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!activePlaylist || !currentItem)) {
                                    // Rows still marked PLAYING or STREAMING that are no longer
                                    // the service's current track of this list are set to STOPPED.
                                    radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; in any other state the loop
                            // moves on without marking a change.
                            if (activePlaylist && currentItem) {
                                CacheItem.CacheState cacheState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!radio.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                radio.audioCacheService.setItemStatus(key, cacheState);
                                update = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are reconciled, with the
                    // same Wi-Fi and file check; play states are left alone.
                    int trackCount = radio.playlist.size();
                    update = false;
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (radio.audioCacheService.hasItem(key)) {
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(key);
                                if (cacheItem.cached) {
                                    if (hasNetwork && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(key, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasNetwork && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(key, true);
                                    } else {
                                        radio.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }

            return update;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only after an uncancelled pass that changed
         * something, and only while the activity's list view exists.
         */
        @Override
        protected final void onPostExecute(Object response) {
            Boolean update = (Boolean) response;
            if (!isCancelled() && update && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

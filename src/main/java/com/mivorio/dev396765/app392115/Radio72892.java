/*
 * Drives a radio station list screen: it shows a playlist in a RecyclerView, binds to AudioService
 * for playback and to AudioCacheService for downloads, and keeps the controls in step with local
 * broadcasts. The playlist is either built directly from resource arrays or loaded and expanded by
 * the Radio72892_PlaylistManager service. That service's broadcasts replace the playlist field,
 * which is then reconciled with the service's copy. onStart binds both services and registers
 * three receivers, and onStop undoes all of it, so those fields are only live between the two.
 * Track info runs through dialog 3 (fetch) and then dialog 2 (display), and ringtone-style actions
 * chain through permission prompts.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Passed as the click listener, item listener and context-menu listener to PlaylistAdapter in
 * setupAdapter. Row taps therefore arrive in onItemClick and row menus in
 * onCreateTrackContextMenu, and the chosen menu entry is handled in onContextItemSelected.
 */
public class Radio72892 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean startupFlag = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the material key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private int swatchColor;
    /**
     * Last text handed to setTrackTitle. It is saved under StatusText so the title survives
     * recreation, and it is compared with the no_track string when playback stops or new
     * now-playing text arrives.
     */
    private String statusText;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy. It keeps its value after
     * onServiceDisconnected, so code checks it for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Null until cacheConnection connects. Several context-menu actions fall back to starting
     * AudioCacheService with an intent while it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. All three receivers are registered with it, so they only receive
     * broadcasts sent within this app's process.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so the background pass does not outlive the bound services.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Root of the track-info layout inflated for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info text. It is reset to 0 for each newly shown track and
     * applied in onPrepareDialog once the dialog has laid out.
     */
    int trackInfoScrollY;
    /**
     * These track-info strings are filled by fillTrackInfo and saved in the instance state, so
     * dialog 2 can be redrawn after recreation without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is up. A non-null value is saved as
     * GettingTrackInfo and makes onCreate treat track info as pending.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch for dialog 3; cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml: when a live stream's uri equals it, onPrepareDialog skips the stream
     * fetch and shows empty info. Kept across recreation under LastBad7Html.
     */
    volatile String lastBadTrackHtml;
    /**
     * True when the resource arrays need expanding by the playlist manager. It chooses between
     * loading the saved JSON and building from resources in onCreate, and it gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track plays once both the playlist and the service are ready. onCreate
     * sets it false and each consumer clears it after use.
     */
    private boolean autoPlayOnLoad;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the refresh menu item exists;
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is on screen. Its OK button and cancel listener clear it, and it is
     * saved so the dialog's text and scroll can be restored.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private InfoTask infoLoadTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means the theme has not been looked up yet. onCreate fills it, and the share fallback
     * passes it to AppUtils.getAppName.
     */
    int themeIndex = -1;
    /**
     * These two carry a ringtone, notification or alarm request across the explanation dialog, the
     * runtime permission request and the system settings screen; -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Reloaded from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both start values are replaced by applyColors, which onCreate calls with -1 to take the
     * theme's toolbar colour.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBound is true only between a connect callback and unbinding. bindRequested stops
     * onStart or playTrack from issuing a second bindService while the first is pending, and
     * onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context-menu entries and their handlers; only sharing starts
     * enabled here.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the share item is pinned to the toolbar with an icon; otherwise it is removed
     * from the menu.
     */
    private boolean showShareIcon = true;
    /**
     * Phase for the next blink tick: the tick applies it to the time view and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the track-info swap, run where views may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when absent. It is consumed once, either
     * when the audio service connects or when setupAdapter finds the service ready, and it takes
     * precedence over autoPlayOnLoad.
     */
    private int autoPlayIndex = -1;
    /**
     * Adopts the bound AudioService and reconciles playlists. If the service already holds a
     * non-empty copy of the same playlist, the activity switches to the service's instance so its
     * current index and state match. If the service has no playlist or an empty one, it is given
     * this activity's list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes from a reference held by the binder; the code below null-checks
            // the result before any playlist work.
            Radio72892.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Radio72892.this.serviceBound = true;
            // Runs before reconciliation, so the controls first reflect whatever the service
            // already has.
            Radio72892.this.updatePlaybackUi();
            // A paused service on this playlist makes the elapsed time blink, matching the Paused
            // case in AudioServiceReceiver.
            if (Radio72892.this.audioService != null && Radio72892.this.isCurrentPlaylistActive()
                    && Radio72892.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Radio72892.this.startBlinking();
            }
            if (Radio72892.this.playlist != null && Radio72892.this.audioService != null) {
                Playlist servicePlaylist = Radio72892.this.audioService.getPlaylist();
                // An empty or missing service playlist leads to the else branch, which installs
                // this activity's list.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // A different non-empty playlist in the service is left alone, so playback
                    // started on another list is not replaced on connect.
                    if (Radio72892.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Radio72892.this.playlist = servicePlaylist;
                        Radio72892.this.audioService.playerType = 3;
                        Radio72892.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Radio72892.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    Radio72892.this.audioService.setPlaylist(Radio72892.this.playlist);
                    Radio72892.this.audioService.playerType = 3;
                    Radio72892.this.audioService.setAutoPlay(false);
                }
                // An explicit launch index wins over plain autoplay, and both flags are cleared so
                // a later reconnect does not start playback again. Example: AutoPlayTrack 4 plays
                // row 4 and skips the row 0 branch.
                if (Radio72892.this.autoPlayIndex >= 0) {
                    Radio72892.this.playTrack(Radio72892.this.autoPlayIndex);
                    Radio72892.this.autoPlayIndex = -1;
                    Radio72892.this.autoPlayOnLoad = false;
                    return;
                }
                if (Radio72892.this.autoPlayOnLoad) {
                    Radio72892.this.playTrack(0);
                    Radio72892.this.autoPlayOnLoad = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy
            // clears it.
            Radio72892.this.serviceBound = false;
        }
    };
    /**
     * On connect it sets audio_cache.dat as the current file, then calls mergeAndDeleteCache with
     * this activity's own cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Radio72892.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Radio72892.this.cacheBound = true;
            Radio72892.this.cacheService.setCurrentFile("audio_cache.dat");
            Radio72892.this.cacheService.mergeAndDeleteCache("Radio72892_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Radio72892.this.cacheBound = false;
            Radio72892.this.infoLoadTask = null;
        }
    };
    // Toggles the elapsed time on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Ticks change nothing until the time view has been looked up.
            if (Radio72892.this.currentTimeView != null) {
                if (Radio72892.this.blinkVisible) {
                    Radio72892.this.currentTimeView.setVisibility(0);
                } else {
                    // INVISIBLE (4), unlike GONE, keeps the view's space, so the controls row does
                    // not shift on each tick. Starting from blinkVisible false, the first tick
                    // hides the time and the next one shows it.
                    Radio72892.this.currentTimeView.setVisibility(4);
                }
                Radio72892.this.blinkVisible = !Radio72892.this.blinkVisible;
            }
        }
    });
    /**
     * Refreshes the seek bar and elapsed time from the service, then reposts itself one second
     * later only while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio72892.this.audioService != null) {
                if (Radio72892.this.seekBar != null) {
                    int position = Radio72892.this.audioService.getPosition();
                    // getPosition returns -1 when there is no position, which is shown as 0:00.
                    if (position != -1) {
                        Radio72892.this.seekBar.setProgress(position);
                        Radio72892.this.setCurrentTimeText(Radio72892.getTimeText(position));
                    } else {
                        Radio72892.this.seekBar.setProgress(position);
                        Radio72892.this.setCurrentTimeText("0:00");
                    }
                    // The next tick is posted on the seek bar view.
                    if (Radio72892.this.audioService.isPlaying()) {
                        Radio72892.this.seekBar.postDelayed(Radio72892.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, and the loop is reposted on
                // the time view instead.
                int position = Radio72892.this.audioService.getPosition();
                if (position != -1) {
                    Radio72892.this.setCurrentTimeText(Radio72892.getTimeText(position));
                } else {
                    Radio72892.this.setCurrentTimeText("0:00");
                }
                if (Radio72892.this.audioService.isPlaying()) {
                    Radio72892.this.currentTimeView.postDelayed(Radio72892.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds share text for an item: the title with an optional parenthesised detail list, then
     * the uri for remote items, all wrapped in the listening_to string. Example: title Song,
     * artist A, year 1999 and no album give Song (A, 1999); title Song with album B only gives
     * Song (B).
     */
    private String buildListeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, so a bare title stays bare.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get a space and the uri appended; other items keep just the title
                // text.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                // An item with no title falls back to its uri, and to empty text when that is
                // missing too.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // listening_to is formatted in every case, so even a null item yields the resource text
        // with an empty argument.
        return getString(com.mivorio.dev396765.app392115.R.string.listening_to, text);
    }

    /**
     * Records the request, then either asks for WRITE_EXTERNAL_STORAGE or, when already granted
     * (0), calls setAsSound at once. Permission answers continue in onRequestPermissionsResult
     * under the same request code.
     */
    private void requestSaveTrack(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When Android says a rationale should be shown, an explanation appears first, and the
            // system request is made only if OK is pressed.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(com.mivorio.dev396765.app392115.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // -2 is the negative button and -1 the positive one; anything but OK
                            // discards the pending request.
                            case -2:
                                Radio72892.this.pendingRequestCode = -1;
                                Radio72892.this.pendingItemIndex = -1;
                                return;
                            case -1:
                                // pendingRequestCode doubles as the permission request code, so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Radio72892.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Radio72892.this.pendingRequestCode);
                                return;
                            default:
                                Radio72892.this.pendingRequestCode = -1;
                                Radio72892.this.pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio72892.this.pendingRequestCode = -1;
                        Radio72892.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Maps context-menu group to sound type: 1 to 1, 2 to 2 and 3 to 4, the values
        // getSoundTypeName accepts for ringtone, notification and alarm.
        switch (requestCode) {
            case 1:
                setAsSound(itemIndex, 1);
                break;
            case 2:
                setAsSound(itemIndex, 2);
                break;
            case 3:
                setAsSound(itemIndex, 4);
                break;
            default:
                break;
        }
        // Cleared here only on the immediate path; the permission paths clear them in their dialog
        // callbacks or in onRequestPermissionsResult.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks Radio72892_PlaylistManager to load the saved JSON playlist, passing the oldest age it
     * will accept. The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter triggers refreshPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.action.LOAD", null, this,
                Radio72892_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72892_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Reached through showTrackInfoOf. The task and pending item are cleared first, then the
     * dialog swap is posted to the main-thread handler: progress dialog 3 is removed, the fields
     * are filled, the scroll is reset and dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio72892.this.removeDialog(3);
                    Radio72892.this.fillTrackInfo(audioItem, trackInfo);
                    Radio72892.this.trackInfoScrollY = 0;
                    Radio72892.this.showingTrackInfo = true;
                    Radio72892.this.showDialog(2);
                    // The analytics label records whether the uri differed from lastBadTrackHtml
                    // when the info was shown.
                    Analytics.trackEvent("Radio", "Show Track Info",
                            Radio72892.this.isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Writes the mode into both the activity's playlist and the service's playlist, which can be
     * separate objects. The mode is committed under PLAYLIST_MODE, the key getPlaybackMode reads
     * first; a null or empty message skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences sharedPreferences = this.getAudioPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes the preferences file before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and to the local playlist field, then
     * is committed under REPEAT_MODE; menu callers pass null to skip the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getAudioPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Turns fetched TrackInfo into dialog 2's strings. A real result adds the song title under the
     * item title plus a five-line listener summary; an empty or null result leaves only the item
     * title. Artist, album and year are emptied here in both branches, so onPrepareDialog hides
     * those rows.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo trackInfo) {
        String shoutcastText;
        // Compares by identity with TrackInfo.empty(), which onPrepareDialog passes for live
        // streams whose fetch is skipped.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title Station and song title News give Station, two line separators,
            // then News; an empty song title leaves just Station.
            this.trackInfoTitle = trackInfo.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + trackInfo.getSongTitle() : audioItem.title;
            // A non-zero status reads as online. The remaining four lines come from the current
            // and unique listener counts, the peak count, the maximum count and the bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(trackInfo.status != 0 ? com.mivorio.dev396765.app392115.R.string.metadata_status_online
                    : com.mivorio.dev396765.app392115.R.string.metadata_status_offline)).append(separator)
                    .append(getString(com.mivorio.dev396765.app392115.R.string.metadata_current_listeners,
                    Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(separator)
                    .append(getString(com.mivorio.dev396765.app392115.R.string.metadata_peak_listeners,
                    Integer.valueOf(trackInfo.peakListeners))).append(separator)
                    .append(getString(com.mivorio.dev396765.app392115.R.string.metadata_max_listeners,
                    Integer.valueOf(trackInfo.maxListeners))).append(separator)
                    .append(getString(com.mivorio.dev396765.app392115.R.string.metadata_bitrate,
                    Integer.valueOf(trackInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the item in both branches, so it shows even when no stream
        // info exists.
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Static relay to the private showTrackInfo, for use by the listener classes that receive
     * fetch results.
     */
    static void showTrackInfoOf(Radio72892 radio, AudioItem audioItem, TrackInfo trackInfo) {
        radio.showTrackInfo(audioItem, trackInfo);
    }

    /**
     * Returns the value it stored, 0, so the call can be used inline.
     */
    static int resetTrackInfoScroll(Radio72892 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    /**
     * Clears the item being fetched and returns null for inline use.
     */
    static AudioItem clearPendingTrackInfoItem(Radio72892 radio) {
        radio.pendingTrackInfoItem = null;
        return null;
    }

    /**
     * Drops the reference to the fetch task without cancelling it.
     */
    static TrackInfoTask clearTrackInfoTask(Radio72892 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Both buttons share one listener that switches on the which value. Cancelling by back press
     * or outside touch goes to the separate cancel listener, so every way out can clear the
     * pending request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only when playing and this activity's playlist is the service's, so playback
     * from another list leaves the play button visible. The buttons are looked up lazily because
     * they come from the inflated controls stub.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && this.isCurrentPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.mivorio.dev396765.app392115.R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.mivorio.dev396765.app392115.R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastBadTrackHtml; when lastBadTrackHtml is null,
     * every non-null uri counts as new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadTrackHtml);
    }

    /**
     * Needs the bound cache service to resolve the path; with no service, or a null or empty name,
     * the file counts as absent.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0
                && new File(this.cacheService.getFilePath(fileName)).exists();
    }

    private static String getTimeText(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Explains why the system write-settings screen is needed and, on OK, opens it for this
     * package. onActivityResult picks the pending request back up.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        this.showPermissionDialog(this.getString(com.mivorio.dev396765.app392115.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        Radio72892.this.pendingRequestCode = -1;
                        Radio72892.this.pendingItemIndex = -1;
                        return;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
                        // Request code 50 is the value onActivityResult checks for.
                        Radio72892.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Radio72892.this.pendingRequestCode = -1;
                        Radio72892.this.pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Radio72892.this.pendingRequestCode = -1;
                Radio72892.this.pendingItemIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's current track.
     * Callers assign the new list to the playlist field first. When the service holds a different
     * playlist, the method returns without touching the service. For the same playlist, the
     * current index is carried over, found by item and then by uri when the service's index does
     * not match its current item.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals((Object) this.playlist)) {
                    // A service playing another list keeps it, because this return comes before
                    // setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service is at index 3, but its item 3 is not the service's
                    // current item. The current item is then looked up in the new list; if found
                    // at 5, index 5 is used. Not found by item or uri gives -1, which isValidIndex
                    // rejects.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied whenever it has a playlist, so rows drawn
                // from the new list show the live state.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Also reached when the service has no playlist, which installs the new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * Reuses one Toast and changes its text rather than creating a Toast per message; null or
     * empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means the primary colour is taken from the toolbar_theme attribute; any other value is
     * used directly. The secondary colour is derived from the primary. The play, pause and stop
     * icons and the title and time text all take the primary colour.
     */
    private void applyColors(int color) {
        int themeRes;
        if (color == -1) {
            themeRes = ThemeUtils.resolveAttribute(this, com.mivorio.dev396765.app392115.R.attr.toolbar_theme);
            // If the attribute resolves to 0, primaryColor keeps its previous value.
            if (themeRes != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeRes));
            }
        } else {
            this.primaryColor = color;
        }
        this.secondaryColor = this.primaryColor;
        themeRes = ThemeUtils.resolveAttribute(this, com.mivorio.dev396765.app392115.R.attr.toolbar_theme);
        if (themeRes != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeRes), this.primaryColor);
        }
        ImageView playView = (ImageView) this.findViewById(com.mivorio.dev396765.app392115.R.id.play);
        if (playView != null) {
            // SRC_IN keeps the icon's shape and replaces its pixels with the colour.
            playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) this.findViewById(com.mivorio.dev396765.app392115.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) this.findViewById(com.mivorio.dev396765.app392115.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.primaryColor);
        }
        TextView timeView = (TextView) this.findViewById(com.mivorio.dev396765.app392115.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.primaryColor);
        }
        ImageView stopView = (ImageView) this.findViewById(com.mivorio.dev396765.app392115.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, item at the index, not a
     * live stream, and for ringtones a phone radio. Each failure shows a long toast naming the
     * reason. When all checks pass, SetRingtoneService receives the item, the playlist folder and
     * the sound type.
     */
    private void setAsSound(int itemIndex, int soundType) {
        if (Radio72892.isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(itemIndex) ? this.playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    // Live streams are refused for every sound type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.mivorio.dev396765.app392115.R.string.unable_to_set_live_stream,
                                this.getSoundTypeName(soundType)), 1).show();
                        return;
                    }
                    // Only ringtones (type 1) need a phone radio; notification and alarm sounds go
                    // ahead on devices without one.
                    if (!this.isPhoneAvailable() && soundType == 1) {
                        Toast.makeText(this, com.mivorio.dev396765.app392115.R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                } else {
                    Toast.makeText(this, com.mivorio.dev396765.app392115.R.string.error_could_not_get_selected_item, 1).show();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev396765.app392115.R.string.error_no_playlist, 1).show();
            }
        } else {
            Toast.makeText(this, this.getString(com.mivorio.dev396765.app392115.R.string.unable_to_set_no_external_storage,
                    this.getSoundTypeName(soundType)), 1).show();
        }
    }

    /**
     * The time view is looked up lazily, and the lookup repeats while it is missing.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(com.mivorio.dev396765.app392115.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Sets the index locally. When the adapter has an item there and the service exists, it
     * installs the playlist in the service and starts it with a play action carrying TRACK_INDEX.
     * If the service is not bound yet, the same intent is bound with BIND_AUTO_CREATE (1), and the
     * UI refresh waits for the connect callback.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updatePlaybackUi, which sets the title only
            // when that view is null, write the new track's text.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, 1);
                return;
            }
            this.updatePlaybackUi();
        }
    }

    /**
     * statusText is kept even when the view is missing, so it can still be saved and restored.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(com.mivorio.dev396765.app392115.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Accepts only 1, 2 and 4. Anything else, such as request code 3, throws
     * IllegalArgumentException, which is why callers translate request code 3 to type 4 first.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case 1:
                resId = com.mivorio.dev396765.app392115.R.string.ringtone;
                break;
            case 2:
                resId = com.mivorio.dev396765.app392115.R.string.notification_sound;
                break;
            case 4:
                resId = com.mivorio.dev396765.app392115.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return this.getString(resId);
    }

    /**
     * Lower-cases Radio and appends _event, giving radio_event.
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it
     * afterwards. An empty playlist is stored through setCurrentPlaylist before the service
     * starts; it carries the name, the shuffle mode from getPlaybackMode, repeat off and this
     * class's name. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio72892_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio72892/radio_playlist_16";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio72892_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev396765.app392115.R.array.Radio72892_track_files);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev396765.app392115.R.array.Radio72892_track_titles);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev396765.app392115.R.array.Radio72892_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev396765.app392115.R.array.Radio72892_track_types);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72892_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll. Autoplay starts only if the service is stopped, or is paused on a different
     * playlist. Example: with the service paused on this same playlist and autoPlayIndex 2,
     * nothing plays, yet autoPlayIndex is still cleared.
     */
    private void setupAdapter() {
        // Nothing happens before onCreate has found the RecyclerView.
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist,
                    com.mivorio.dev396765.app392115.R.layout.audio_list_row_radio72892));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayIndex >= 0) {
                boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(this.autoPlayIndex);
                }
                this.autoPlayIndex = -1;
            } else {
                // With no pending autoplay of either kind, the flags are left as they are.
                if (!this.autoPlayOnLoad) {
                    return;
                }
                boolean sameAsService = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAsService) {
                    this.playTrack(0);
                }
            }
            this.autoPlayOnLoad = false;
        }
    }

    /**
     * Named preferences file opened with MODE_PRIVATE (0); it holds the shuffle and repeat keys.
     */
    private SharedPreferences getAudioPrefs() {
        return this.getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", 0);
    }

    /**
     * Resolves the shuffle mode in this order: the saved PLAYLIST_MODE, the activity's playlist,
     * the service, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        SharedPreferences sharedPreferences = this.getAudioPrefs();
        String savedMode = sharedPreferences != null ? sharedPreferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Uses this activity's own preferences from getPreferences, separate from the audio prefs
     * file; with no saved value, the list scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences sharedPreferences = this.getPreferences(0);
        if (sharedPreferences != null) {
            int position = sharedPreferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, returned when no row is fully visible, is saved as
     * 0. The playback state name and current index are saved alongside when a playlist exists.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Restores the time view to VISIBLE so that stopping mid-cycle does not leave it hidden; does
     * nothing until the view has been looked up.
     */
    private void stopBlinking() {
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * updatePlaybackUi and AudioServiceReceiver return early when this is false, that is, when the
     * service is missing or holds another playlist.
     */
    private boolean isCurrentPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings grant to check, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Zeroes the seek bar, looking it up if needed, and resets the time text.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(com.mivorio.dev396765.app392115.R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * A null TelephonyManager counts as available; otherwise PHONE_TYPE_NONE (0) means there is no
     * phone radio.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * mounted is Environment.MEDIA_MOUNTED, the only state accepted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows progress. Before the item exists, the request
     * is stored in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean startLater = true;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            startLater = false;
        }
        this.startProgressWhenReady = startLater;
    }

    /**
     * Also clears the deferred flag, so a later menu creation does not restart the progress.
     */
    private void stopRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Acts only when this activity's playlist is the service's. With a current track, it sets the
     * title if the title view has been dropped, shows the position and, while playing, starts
     * progressUpdater one second later. Without a current track it shows 0:00. The play and pause
     * buttons are updated in both cases.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isCurrentPlaylistActive()) {
            if (this.audioService.hasCurrentTrack()) {
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                this.setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                // The updater is posted on the time view that setCurrentTimeText has just looked
                // up.
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through the manager's static setCurrentPlaylist before the SAVE
     * intent starts the service.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.action.SAVE", null, this,
                Radio72892_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72892_playlist.json");
        Radio72892_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Negative indexes, such as RecyclerView's NO_POSITION (-1), are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        Radio72892.getEventPrefix();
        this.getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio72892");
    }

    /**
     * Each entry's group id names the action and its item id is the row index, which
     * onContextItemSelected reads back. Example: Share on row 5 is group 4, item 5. Track info is
     * offered only when the row has an item. The sound entries depend on the allowed flags, and
     * ringtone also requires a phone radio.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, com.mivorio.dev396765.app392115.R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(com.mivorio.dev396765.app392115.R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && this.isPhoneAvailable()) {
                contextMenu.add(1, index, 0, com.mivorio.dev396765.app392115.R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, index, 0, com.mivorio.dev396765.app392115.R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, index, 0, com.mivorio.dev396765.app392115.R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, com.mivorio.dev396765.app392115.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.mivorio.dev396765.app392115.R.string.Radio72892_activity_title);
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
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.mivorio.dev396765.app392115.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the material key.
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
     * Result of the write-settings screen (request 50). When the grant now exists and a request is
     * pending, the storage-permission step runs next; otherwise the pending request is dropped.
     * All request codes are also passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.requestSaveTrack(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control and indicator buttons by view id. Play, pause and stop need the bound
     * service, while previous and next fall back to moving the local playlist cursor.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == com.mivorio.dev396765.app392115.R.id.play) {
            if (this.audioService != null) {
                // The service is given this playlist first. The track index is the playlist's
                // current index, or 0 when there is no playlist.
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX",
                        this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                Radio72892.getEventPrefix();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio72892");
            }
        } else if (id == com.mivorio.dev396765.app392115.R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == com.mivorio.dev396765.app392115.R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == com.mivorio.dev396765.app392115.R.id.prev) {
            // If the service is playing this playlist, it moves itself. Otherwise only the local
            // cursor moves and the list redraws, without starting playback.
            if (this.isCurrentPlaylistActive()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, com.mivorio.dev396765.app392115.R.string.error_no_playlist, 1).show();
        } else if (id == com.mivorio.dev396765.app392115.R.id.next) {
            if (this.isCurrentPlaylistActive()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, com.mivorio.dev396765.app392115.R.string.error_no_playlist, 1).show();
        } else if (id == com.mivorio.dev396765.app392115.R.id.indicator_shuffle) {
            // Toggles based on the saved mode that getPlaybackMode returns, not on the playlist
            // field directly.
            if (this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(com.mivorio.dev396765.app392115.R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(com.mivorio.dev396765.app392115.R.string.audio_shuffle_is_off));
        } else if (id == com.mivorio.dev396765.app392115.R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or mode
            // counts as OFF.
            Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null
                    ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.mivorio.dev396765.app392115.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.mivorio.dev396765.app392115.R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.mivorio.dev396765.app392115.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The group id selects the action and the item id is the row index; an item id of -1 goes to
     * super. Groups 1 to 3 check write-settings access before the storage step, 4 shares, 6 opens
     * track info, and 11 to 19 drive downloads and playback. Unknown groups go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId == 6) {
            // Storing the item before showDialog(3) matters, because onPrepareDialog for dialog 3
            // reads pendingTrackInfoItem to start the fetch.
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    this.pendingTrackInfoItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Each sound type follows the same pattern: with write-settings access, go to
                // requestSaveTrack; otherwise ask for that access first, keeping the request code
                // and row.
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestSaveTrack(1, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                }
                break;
            case 2:
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestSaveTrack(2, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                }
                break;
            case 3:
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.requestSaveTrack(3, itemId);
                        break;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                }
                break;
            case 4:
                if (this.shareAllowed) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = this.buildListeningText(audioItem);
                            // buildListeningText already wraps its text in listening_to, so the
                            // app-name fallback applies only if that result is empty.
                            String shareText = text.length() == 0
                                    ? this.getString(com.mivorio.dev396765.app392115.R.string.listening_to,
                                    AppUtils.getAppName(this, this.themeIndex)) : text;
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, com.mivorio.dev396765.app392115.R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, com.mivorio.dev396765.app392115.R.string.error_no_playlist, 1).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    // Download-then-play, only for downloadable, non-live items. A PendingIntent
                    // for AudioService's PLAY action carries the row, player type, playlist id,
                    // manager prefix, optional title and a nested PendingIntent that reloads the
                    // saved playlist. It is handed to the cache service's download, or to a
                    // DOWNLOAD intent with AUTOPLAY set.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // PendingIntents that differ only in extras would otherwise match an
                        // existing one and keep its extras.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio72892_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio72892_PlaylistManager.createLoadIntent(this, "Radio72892_playlist.json");
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // A null PendingIntent ends with the unable_to_start_audio_service toast.
                        if (service != null) {
                            if (this.cacheService != null) {
                                this.cacheService.download(audioItem.uri, false, true, service);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", service);
                                this.startService(downloadIntent);
                            }
                            Radio72892.getEventPrefix();
                            this.getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio72892");
                            break;
                        }
                        Toast.makeText(this, com.mivorio.dev396765.app392115.R.string.error_unable_to_start_audio_service, 1).show();
                    }
                }
                break;
            case 12:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Without a bound cache service, the download is requested by intent with
                        // AUTOPLAY false.
                        if (this.cacheService == null) {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
                            this.startService(downloadIntent);
                            break;
                        }
                        this.cacheService.startDownload(audioItem.uri);
                    }
                }
                break;
            case 13:
                // Cancelling goes only through the bound cache service; with none bound, nothing
                // is cancelled.
                if (this.playlist != null && this.cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        this.cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the row the same way as a tap.
            case 14:
            case 15:
                this.playTrack(itemId);
                Radio72892.getEventPrefix();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio72892");
                break;
            case 16:
                // Pause applies only when the row is the current track of the playlist the service
                // is playing.
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 17:
                if (this.audioService != null && this.playlist != null
                        && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            case 18:
                // If the row is the service's current track, playback stops first. In either case
                // the entry's size is reset to 0 through the cache service when it is bound, and
                // the list redraws only if something changed.
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        this.audioService.stopPlayback();
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setItemSize(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(itemId);
                    if (audioItem != null) {
                        // Same bound-or-intent pattern as the download action, using the DELETE
                        // action.
                        if (this.cacheService == null) {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE",
                                    null, this.getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                            break;
                        }
                        this.cacheService.deleteCache(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Builds the screen in order: toolbar title, inflated controls stub, button listeners,
     * RecyclerView, restored state, launch extras, then playlist source. When the manager is idle,
     * an expandable list is loaded from JSON and a fixed one is built from resource arrays and
     * shown at once. When the manager is busy, the activity waits for its broadcast.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.mivorio.dev396765.app392115.R.string.Radio72892_activity_title);
        ViewStub viewStub = (ViewStub) this.findViewById(com.mivorio.dev396765.app392115.R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(com.mivorio.dev396765.app392115.R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout.
            viewStub.setInflatedId(-1);
            // If nothing was inflated, the stub is hidden (GONE, 8).
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(com.mivorio.dev396765.app392115.R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(com.mivorio.dev396765.app392115.R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(com.mivorio.dev396765.app392115.R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(com.mivorio.dev396765.app392115.R.id.recycler);
        // A fixed size lets RecyclerView skip laying itself out again when adapter contents
        // change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = AppUtils.getThemeId(this);
        }
        boolean trackInfoPending;
        if (bundle != null) {
            // A restored GettingTrackInfo item also counts as pending track info, even when the
            // dialog itself was not showing.
            trackInfoPending = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            this.lastBadTrackHtml = bundle.getString("LastBad7Html");
            this.pendingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingTrackInfoItem != null) {
                trackInfoPending = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            // The title is re-applied only when one was saved.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 when the launch intent has no AutoPlayTrack extra.
            this.autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayOnLoad = false;
        if (!Radio72892_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev396765.app392115.R.array.Radio72892_track_types,
                    com.mivorio.dev396765.app392115.R.array.Radio72892_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The maximum age is normally one day (86,400,000 ms) and 0 when track-info state
                // is being restored.
                this.loadPlaylist(!this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio72892/radio_playlist_16";
                Playlist.PlaylistBuilder playlistBuilder = builder.fromResources(this,
                        com.mivorio.dev396765.app392115.R.array.Radio72892_track_files,
                        com.mivorio.dev396765.app392115.R.array.Radio72892_track_titles,
                        com.mivorio.dev396765.app392115.R.array.Radio72892_track_descriptions,
                        com.mivorio.dev396765.app392115.R.array.Radio72892_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getPlaybackMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.setupAdapter();
            }
        } else {
            // On a fresh start the flags are computed here; after recreation they come from the
            // saved bundle.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this,
                        com.mivorio.dev396765.app392115.R.array.Radio72892_track_types,
                        com.mivorio.dev396765.app392115.R.array.Radio72892_track_files);
            }
            // A running expansion gets its progress indicator back.
            if (Radio72892_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys change media volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(com.mivorio.dev396765.app392115.R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // Theme colours are applied now; onToolbarSwatchReady may replace them later.
        this.applyColors(-1);
    }

    // Dialog 2 shows the track info, dialog 3 the progress while it is fetched.
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 keeps its inflated view in trackInfoView so onPrepareDialog can fill it
            // each time it is shown; both OK and cancel mark it as closed.
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev396765.app392115.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(com.mivorio.dev396765.app392115.R.string.track_info_dialog_title).setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Radio72892.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio72892.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3: {
                // Cancelling the indeterminate progress cancels a running fetch and removes dialog
                // 3, so the next showDialog(3) builds it afresh.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(com.mivorio.dev396765.app392115.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Radio72892.this.trackInfoTask != null) {
                            Radio72892.this.trackInfoTask.cancel(true);
                            Radio72892.this.trackInfoTask = null;
                            Radio72892.this.pendingTrackInfoItem = null;
                            Radio72892.this.removeDialog(3);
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
     * Share is either pinned as an action with an icon (2 is SHOW_AS_ACTION_ALWAYS) or removed.
     * Refresh is kept only when needRefreshAction is set, and a deferred progress request is
     * replayed now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(com.mivorio.dev396765.app392115.R.menu.radio_list_options_menu, menu);
        if (this.showShareIcon) {
            MenuItem menuItem = menu.findItem(com.mivorio.dev396765.app392115.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(com.mivorio.dev396765.app392115.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev396765.app392115.R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.mivorio.dev396765.app392115.R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.mivorio.dev396765.app392115.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(com.mivorio.dev396765.app392115.R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference before the parent tears down.
     */
    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Returns true without consulting super for items it fully handles. The shuffle items set the
     * mode but leave handled false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case com.mivorio.dev396765.app392115.R.id.goto_current_track:
                // This item only shows the no_current_track message.
                Toast.makeText(this, com.mivorio.dev396765.app392115.R.string.no_current_track, 1).show();
                handled = true;
                break;
            case com.mivorio.dev396765.app392115.R.id.refresh:
                // Saving the scroll position first lets setupAdapter restore it once the expanded
                // list arrives.
                this.saveListPosition();
                this.refreshPlaylist();
                Radio72892.getEventPrefix();
                this.getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio72892");
                // Two events are sent, the second with a null label.
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case com.mivorio.dev396765.app392115.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev396765.app392115.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev396765.app392115.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev396765.app392115.R.id.share: {
                String text = "";
                // Prefers the service's now-playing text, skipped when it equals the no_track
                // string, and appends the uri for remote items. Without a service track it uses
                // the playlist's current item, and finally the app name.
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(this.getString(com.mivorio.dev396765.app392115.R.string.no_track))) {
                        text = this.getString(com.mivorio.dev396765.app392115.R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildListeningText(this.playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? this.getString(com.mivorio.dev396765.app392115.R.string.listening_to,
                        AppUtils.getAppName(this, this.themeIndex)) : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case com.mivorio.dev396765.app392115.R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case com.mivorio.dev396765.app392115.R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Stop needs the bound service but counts as handled either way.
            case com.mivorio.dev396765.app392115.R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        // The scroll position and playback state are saved on every pause, and retainingConfig is
        // reset for the next configuration change.
        super.onPause();
        this.saveListPosition();
        this.retainingConfig = false;
    }

    /**
     * For dialog 2, each of the five sections (artist, album, year, stream info, description)
     * shows its heading, divider and text only when its string is non-empty; otherwise all three
     * are GONE. For dialog 3, it starts the fetch for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the view only while showingTrackInfo is set and the view exists.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.title_text);
                if (titleText != null) {
                    // A null or empty title shows track_has_no_title.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle
                            : this.getString(com.mivorio.dev396765.app392115.R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(0);
                        // The scroll restore is posted so it runs after the description text has
                        // been laid out.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio72892.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Chooses the fetch by item type. Live streams use StreamInfoTask, unless the uri
            // equals lastBadTrackHtml, in which case empty info is shown at once. Assets use
            // AssetInfoTask on a file descriptor, and every other item uses RemoteInfoTask on the
            // uri.
            AudioItem audioItem = this.pendingTrackInfoItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        Radio72892StreamInfoListener streamCallback = new Radio72892StreamInfoListener(this, audioItem);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamCallback);
                        this.trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfo(audioItem, TrackInfo.empty());
                    return;
                }
                this.pendingTrackInfoItem = audioItem;
                Radio72892MetadataListener infoCallback = new Radio72892MetadataListener(this, audioItem);
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);
                    this.trackInfoTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty
                        // folder uses the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Radio72892TrackInfoErrorTask(this, audioItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask urlInfoTask = new RemoteInfoTask(infoCallback);
                this.trackInfoTask = urlInfoTask;
                urlInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, the unavailable task is posted and an error event is recorded.
            if (this.handler != null) {
                this.handler.post(new Radio72892TrackInfoUnavailableTask(this));
            }
            Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Continues the sound request once storage permission is answered. An empty grantResults
     * array, as when the request is interrupted, or a denial (non-zero) skips setAsSound. Request
     * code 3 maps to sound type 4. The pending values are cleared afterwards for every code,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * For expandable lists, the manager's status decides: EXPANDED rebuilds from resources via
     * refreshPlaylist, SAVED reloads JSON no older than a day, and other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Radio72892_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.refreshPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is keeping state; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves fetch and dialog state so onCreate can rebuild it. The scroll offset is read from the
     * live view only while dialog 2 is showing; otherwise no offset is saved and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadTrackHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with a START action unless it is bound or already requested, and binds
     * AudioCacheService if needed. Registers the audio, ringtone and playlist-manager receivers
     * when they are null; onStop nulls them, so each start registers them anew. Ends by refreshing
     * the controls.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, 1);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        if (this.audioReceiver == null) {
            // Covers the five AudioService broadcasts handled by AudioServiceReceiver, in the
            // DEFAULT category.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, intentFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }
        this.updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on stop only if it is expandable and the manager is not already
        // saving or expanding.
        if (this.playlistExpandable && !Radio72892_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Each service is unbound only if its connect callback has run, and the receivers are
        // unregistered from the same manager that registered them.
        if (this.serviceBound) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Dropping the cached title and seek bar views forces fresh lookups after the next start,
        // and lets updatePlaybackUi set the title again.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * A -1 background means no swatch, so the controls' background stays as it is. The foreground
     * colour, -1 included, goes to applyColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.swatchColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) this.findViewById(com.mivorio.dev396765.app392115.R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyColors(foregroundColor);
    }

    /**
     * Empty and without a call to super, so no parent implementation runs.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.mivorio.dev396765.app392115.R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions; onReceive
     * only inspects the action string.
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
     * Reacts to the playlist manager. LOADED and EXPANDED replace the activity's playlist with the
     * manager's current one, keeping the old repeat mode and the saved shuffle mode, then
     * reconcile with the service and refresh the list. NOT_LOADED starts an expansion, and an
     * ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced, so it compares the service's list
                // with the old one. No service gives false; a service with no playlist or the same
                // list gives true. Example: a service playing another station list leaves
                // updateService false and its list untouched.
                if (Radio72892.this.audioService == null
                        || Radio72892.this.audioService.getPlaylist() != null
                        && !Radio72892.this.audioService.getPlaylist().isSamePlaylist(Radio72892.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Radio72892.this.playlist != null ? Radio72892.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio72892.this.getPlaybackMode();
                Playlist loaded = Radio72892_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Radio72892.this.playlist = loaded;
                    Radio72892.this.playlist.repeatMode = repeatMode;
                    Radio72892.this.playlist.shuffleMode = shuffleMode;
                    Radio72892.this.syncServicePlaylist(Radio72892.this.playlist);
                    Radio72892.this.setupAdapter();
                    // Only the loaded path saves here; the expand request already asked the
                    // manager to save.
                    Radio72892.this.savePlaylist();
                    if (updateService) {
                        Radio72892.this.audioService.setPlaylist(Radio72892.this.playlist);
                        Radio72892.this.audioService.playerType = 3;
                    }
                    Radio72892.this.updatePlaybackUi();
                    // Resumes blinking when the adopted list is paused in the service.
                    if (Radio72892.this.audioService != null && Radio72892.this.isCurrentPlaylistActive()
                            && Radio72892.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Radio72892.this.startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio72892.this.refreshPlaylist();
                return;
            }
            if ("com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Radio72892.this.audioService == null
                        || Radio72892.this.audioService.getPlaylist() != null
                        && !Radio72892.this.audioService.getPlaylist().isSamePlaylist(Radio72892.this.playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Radio72892.this.playlist != null ? Radio72892.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio72892.this.getPlaybackMode();
                Playlist expanded = Radio72892_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Radio72892.this.playlist = expanded;
                    Radio72892.this.playlist.repeatMode = repeatMode;
                    Radio72892.this.playlist.shuffleMode = shuffleMode;
                    Radio72892.this.syncServicePlaylist(Radio72892.this.playlist);
                    Radio72892.this.setupAdapter();
                    if (updateService) {
                        Radio72892.this.audioService.setPlaylist(Radio72892.this.playlist);
                        Radio72892.this.audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                Radio72892.this.stopRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus constant.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Radio72892.this.stopRefreshProgress();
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
     * Updates the controls from AudioService broadcasts and ignores all of them while the service
     * plays a different playlist. STATE_CHANGED needs a STATE extra naming a PlaybackState, since
     * valueOf rejects null or unknown names.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio72892.this.isCurrentPlaylistActive()) {
                return;
            }
            if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button at once and zeroes the
                    // progress.
                    case Preparing:
                        if (Radio72892.this.audioService != null) {
                            Radio72892.this.setTrackTitle(Radio72892.this.audioService.getNowPlayingText());
                        }
                        Radio72892.this.updatePlayPauseButtons(true);
                        Radio72892.this.stopBlinking();
                        if (Radio72892.this.seekBar != null) {
                            Radio72892.this.seekBar.setProgress(0);
                        }
                        Radio72892.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        Radio72892.this.resetProgress();
                        Radio72892.this.updatePlayPauseButtons(false);
                        Radio72892.this.stopBlinking();
                        // Stopped clears the title unless it already reads no_track. Example: a
                        // song title becomes empty after stopping, while a no_track title stays.
                        if (Radio72892.this.statusText != null
                                && !Radio72892.this.statusText.equals(Radio72892.this.getString(com.mivorio.dev396765.app392115.R.string.no_track))) {
                            Radio72892.this.setTrackTitle("");
                        }
                        break;
                    // Playing goes through updatePlaybackUi, which restarts the one-second
                    // progress loop.
                    case Playing:
                        Radio72892.this.updatePlaybackUi();
                        Radio72892.this.updatePlayPauseButtons(true);
                        Radio72892.this.stopBlinking();
                        break;
                    case Paused:
                        Radio72892.this.updatePlayPauseButtons(false);
                        Radio72892.this.startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list so the rows can show the new state.
                RecyclerView.Adapter adapter = Radio72892.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when missing.
                if (Radio72892.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    Radio72892.this.seekBar.setProgress(position);
                    Radio72892.this.setCurrentTimeText(Radio72892.getTimeText(position));
                    return;
                }
                int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                Radio72892.this.setCurrentTimeText(Radio72892.getTimeText(position));
                return;
            }
            if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string. Non-empty text arriving while
                // the service is stopped blanks the title, unless the title currently reads
                // no_track.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (Radio72892.this.audioService != null
                            && Radio72892.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Radio72892.this.statusText != null
                            && !Radio72892.this.statusText.equals(Radio72892.this.getString(com.mivorio.dev396765.app392115.R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = Radio72892.this.getString(com.mivorio.dev396765.app392115.R.string.no_track);
                }
                Radio72892.this.setTrackTitle(nowPlaying);
                return;
            }
            // TRACK_CHANGED passes the filter but changes nothing here; ERROR shows its message as
            // the title when one is given.
            if (!"com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Radio72892.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {

        /**
         * Runs on a background thread and reads the activity's playlist, cacheService and
         * audioService fields directly. With the audio service it also syncs play states; without
         * it, only the cached flags are checked. Returns whether any cache entry was changed, and
         * each loop stops early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            Playlist currentPlaylist = Radio72892.this.playlist;
            boolean changed = false;
            if (currentPlaylist != null && Radio72892.this.cacheService != null) {
                // storageAvailable comes from NetworkState.isWifi and gates every cached-file
                // check below.
                boolean storageAvailable = NetworkState.isWifi();
                boolean connected = NetworkState.isConnected();
                if (Radio72892.this.audioService != null) {
                    boolean activePlaylist = Radio72892.this.playlist.isSamePlaylist(Radio72892.this.audioService.getPlaylist());
                    // AudioItem.empty() is a placeholder when the service plays another list;
                    // isPlayingItem is only acted on together with activePlaylist.
                    AudioItem playingItem = activePlaylist ? Radio72892.this.audioService.getCurrentItem() : AudioItem.empty();
                    int count = Radio72892.this.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = Radio72892.this.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.matches(playingItem);
                            if (Radio72892.this.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = Radio72892.this.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // A cached entry loses its cached flag when its file is
                                    // missing or storageAvailable is false.
                                    if (!(storageAvailable && Radio72892.this.isCachedFilePresent(cacheItem.fileName))) {
                                        Radio72892.this.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unflagged DOWNLOADED entry is flagged if its file exists,
                                    // and otherwise reset to NONE.
                                    if (storageAvailable && Radio72892.this.isCachedFilePresent(cacheItem.fileName)) {
                                        Radio72892.this.cacheService.setItemFlag(uri, true);
                                    } else {
                                        Radio72892.this.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start only while connected, and only for
                                // downloadable, non-live items.
                                if (connected && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        Radio72892.this.cacheService.startDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!activePlaylist || !isPlayingItem)) {
                                    // A PLAYING or STREAMING mark on any row that is not the
                                    // service's current item is downgraded to STOPPED.
                                    Radio72892.this.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused, and is left unchanged in any other state.
                            if (activePlaylist && isPlayingItem) {
                                CacheItem.CacheState playbackState;
                                if (Radio72892.this.audioService.isPlaying()) {
                                    if (Radio72892.this.audioService.isStreaming()) {
                                        playbackState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playbackState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!Radio72892.this.audioService.isPaused()) {
                                        continue;
                                    }
                                    playbackState = CacheItem.CacheState.PAUSED;
                                }
                                Radio72892.this.cacheService.setItemStatus(uri, playbackState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the cached flag and the DOWNLOADED state are
                    // reconciled with the files.
                    int count = Radio72892.this.playlist.size();
                    changed = false;
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem audioItem = Radio72892.this.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (Radio72892.this.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = Radio72892.this.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && Radio72892.this.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    Radio72892.this.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && Radio72892.this.isCachedFilePresent(cacheItem.fileName)) {
                                        Radio72892.this.cacheService.setItemFlag(uri, true);
                                    } else {
                                        Radio72892.this.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (Radio72892.this.playlist != null) {
                AudioCacheService service = Radio72892.this.cacheService;
            }
            // false when there is no playlist or no cache service; autoboxed for onPostExecute.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && Radio72892.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Radio72892.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}

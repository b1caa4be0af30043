/*
 * Shows a list of audio tracks and drives playback through a bound AudioService, with downloads
 * through a bound AudioCacheService. onStart binds both services and registers three local
 * broadcast receivers, and onStop reverses all of that. The playlist is either built straight from
 * resource arrays in onCreate or arrives later from Radio72876_PlaylistManager, whose broadcasts
 * replace the playlist field and pass the new playlist on to the service. Context-menu actions on
 * a track are chosen by menu group id, with the item id carrying the track index. The
 * ringtone-type actions run through a chain of write-settings and storage-permission steps that
 * share state in permissionRequestCode and pendingTrackIndex.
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
 * The activity acts as its own click listener for the playback controls, and as the item-click and
 * context-menu listener passed to PlaylistAdapter in refreshList.
 */
public class Radio72876 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Used as the analytics category in every trackEvent call here, and lowercased by
     * getEventName, so "Radio" becomes "radio_event".
     */
    private final static String ACTIVITY_NAME = "Radio";
    private final static String ACTIVITY_TITLE = "Radio72876";


    /**
     * Delay in milliseconds between reposts of progressUpdater while the service reports playing,
     * so the time text updates once a second.
     */
    private final static int REFRESH_INTERVAL = 1000;
    
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It is kept
     * apart from the permission codes 1, 2 and 3.
     */
    private static final int CAN_WRITE_SETTINGS = 50;
    /**
     * Value 1 doubles as the ringtone code. It is the context-menu group for ringtone, the
     * permissionRequestCode for ringtone, and the request code handed to requestPermissions. The
     * notification and alarm paths use the literals 2 and 3 in the same three places.
     */
    private static final int READ_EXTERNAL_STORAGE = 1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreate builds it from resources or a PlaylistManagerReceiver broadcast supplies
     * it, so nearly every use is null-checked.
     */
    private Playlist playlist = null;

    /**
     * Assigned only in onServiceConnected and cleared in onDestroy. onServiceDisconnected leaves
     * it set, so code checks serviceBound where the binding itself matters.
     */
    private AudioService audioService = null;
    private boolean serviceBound = false;
    /**
     * Set before bindService so a second onStart does not bind again while the first connection is
     * still pending. onStop clears it together with serviceBound.
     */
    private boolean bindRequested = false;

    /**
     * Runs each time the audio service binding completes, which happens after every onStart and
     * after playTrack binds from an unbound state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference. The result is null-checked
            // below before the playlist work.
            final ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refreshing first lets the title, time and buttons show the service's state before
            // the playlists are reconciled.
            refreshPlaybackState();
            
            // A service paused on this same playlist gets the blinking elapsed time, as the Paused
            // branch of AudioServiceReceiver does.
            if (audioService != null &&
                    isPlaylistPlaying() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            
            // Reconciles the two playlists. If the service has none or an empty one, it is given
            // ours without autoplay. If it already holds an equivalent playlist, we adopt the
            // service's instance so its current index and state drive the list. A different
            // non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();

                if (playlist2 == null || playlist2.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // The value 3 is written to playerType on every hand-off in this class and is
                    // also sent as the PLAYER_TYPE extra.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(playlist2)) {
                        // Replacing the field means later changes made by the service, such as the
                        // current index, show up directly in the adapter.
                        playlist = playlist2;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlist2);
                    }
                }

                // An explicit track from the launching intent wins over autoPlayFirst. Both are
                // cleared so that a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset. onStart rebinds when serviceBound and bindRequested are both
            // false, which happens after onStop.
            serviceBound = false;
        }
    };

    /**
     * Null until cacheConnection connects. Download, cancel and delete actions fall back to
     * service intents while it is null, except cancel, which needs the bound service.
     */
    private AudioCacheService cacheService = null;
    private boolean cacheBound = false;

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            final ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // Points the cache service at its shared file and folds this activity's own cache file
            // into it. Both names are fixed literals.
            cacheService.setCurrentFile("audio_cache.dat"); //$NON-NLS-1$
            cacheService.mergeAndDeleteCache("Radio72876_cache.dat"); //$NON-NLS-1$
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cacheClient reference is dropped together with the binding.
            cacheClient = null;
        }
    };

    /**
     * Static, so it is shared by every instance of this activity.
     */
    private static boolean initialized = true;
    /**
     * Static and shared across instances. isParentReachable asks it whether a parent activity can
     * be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Holds the view inflated for dialog 2. onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * The trackInfo* strings are the dialog contents. showTrackInfo sets them, onSaveInstanceState
     * saves them and onCreate restores them, so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while dialog 2 is visible. Its OK and cancel handlers clear it, and onPrepareDialog
     * fills nothing while it is false.
     */
    boolean showingTrackInfo;
    /**
     * Compared against a live-stream uri in isNewHtml. When equal, the stream info fetch is
     * skipped and an empty TrackInfo is shown. It is volatile so writes from other threads are
     * visible here.
     */
    volatile String lastBadHtml;
    /**
     * The background task fetching data for progress dialog 3. It is cleared when it finishes via
     * showTrackInfo or clearTrackInfoTask, and cancelled when the dialog is cancelled or the
     * activity is destroyed.
     */
    TrackInfoTask infoTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Track index waiting on a permission step, or -1. It is always set together with
     * permissionRequestCode, and both are reset when the chain ends.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences on every onStart. This is separate from
     * audioService.playerType, which this class always sets to 3.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The item whose info is being fetched. It is parcelled into instance state as
     * "GettingTrackInfo" so that a recreated activity reopens the info flow.
     */
    AudioItem pendingItem;
    /**
     * Created lazily and reused by showToast, so a new message replaces the text of the one on
     * screen instead of queuing a second toast.
     */
    private Toast toast = null;
    private boolean blinkOn = false;

    // Toggles the visibility of the elapsed time while blinking
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run() {
            // The blink can be started before timeCurrentView has been looked up by setTimeText,
            // and ticks do nothing until then.
            if (timeCurrentView == null)
                return;

            // blinkOn starts false, so the first tick hides the time and the next one shows it
            // again. stop() callers set VISIBLE explicitly afterwards.
            timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }
    });

    /**
     * Copies the service's position into the seek bar and time text. A position of -1 means there
     * is none, so the text reads 0:00. The runnable reposts itself only while the service is
     * playing, which ends the loop on pause or stop. The view used for posting is seekBar when
     * present, otherwise timeCurrentView.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00"); //$NON-NLS-1$
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, REFRESH_INTERVAL);
                }
                else {
                    // The same update without a seek bar: only the time text changes. setTimeText
                    // has just looked up timeCurrentView for the repost below.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00"); //$NON-NLS-1$
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(progressUpdater, REFRESH_INTERVAL);
                }
            }
        }
    };

    /**
     * Looked up only in the Stopped branch of AudioServiceReceiver and cleared in onStop. Progress
     * code treats null as having no seek bar.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private String statusText;
    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1. It is consumed either by
     * onServiceConnected or by refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * -1 means not resolved yet. onCreate fills it from AppUtils once per instance.
     */
    int defaultTheme = -1;
    private boolean autoPlayFirst;
    /**
     * Created during field initialisation on the main thread, so its posts run on the main looper.
     * showTrackInfo depends on this to touch dialogs.
     */
    private final Handler mainHandler = new Handler();

    /**
     * The initial values are overwritten by applyThemeColor, which onCreate calls with -1.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * Holds 1, 2 or 3 for ringtone, notification or alarm while a permission step is pending, and
     * -1 otherwise.
     */
    private int permissionRequestCode = -1;
    /**
     * These three flags start false, so the context menu omits those items and
     * onContextItemSelected ignores groups 1 to 3. Share is enabled.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Rotation captured in onCreate when a default display exists, otherwise left at -1.
     */
    private int displayRotation = -1;
    private InfoTask cacheClient;
    /**
     * True when the track list can be expanded by the playlist manager. It decides loading, saving
     * in onStop and the reload in onRestart, and it is kept in instance state.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the options menu keeps its refresh item.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the menu item existed.
     * onCreateOptionsMenu starts the spinner when it sees this flag.
     */
    private boolean startProgressWhenReady;
    private CacheSyncTask cacheTask;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    private static String getEventName() {
        return ACTIVITY_NAME.toLowerCase() + "_event"; //$NON-NLS-1$
    }

    /**
     * Only MEDIA_MOUNTED counts, so storage mounted read-only reports false and setTrackAs
     * refuses.
     */
    private static boolean isStorageMounted() {
        String extStorageState =
                Environment.getExternalStorageState();

        return (Environment.MEDIA_MOUNTED.equals(extStorageState));
    }

    /**
     * A missing TelephonyManager is treated as having telephony. Only PHONE_TYPE_NONE reports
     * false, which hides the ringtone item and blocks ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager == null)
            return true;

        int phoneType = manager.getPhoneType();

        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the system write-settings screen. The result code is ignored and canWrite
        // is checked again. If access was granted with a step still pending, the
        // storage-permission step continues. Otherwise the pending state is dropped. super always
        // runs afterwards.
        switch (requestCode) {
            case CAN_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if ((permissionRequestCode != -1) && (pendingTrackIndex != -1)) {
                        setTrackWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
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
    public void onClick(View v) {
        // Dispatches the playback controls by view id. Play, pause and stop send commands to the
        // service through startService and do nothing when the service is not bound.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is handed our playlist before playing. With no playlist it gets
                    // null and the track index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    // Each command intent uses the service's own action string and class, so
                    // startService delivers the command to the same service the activity binds to.
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playlistIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", playlistIndex);
                    intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);

                    startService(intent);
                    
                    Analytics.trackEvent(ACTIVITY_NAME, "Play", ACTIVITY_TITLE); //$NON-NLS-1$
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, prev and next go to the service. Otherwise
                // only the local index moves and the list is redrawn to show the new selection,
                // with no playback started.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes. setShuffleMode also stores the mode in
                // preferences, and getShuffleMode reads that first.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap selects
                // ONE_TRACK. The cycle is OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;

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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onCreateTrackContextMenu adds each item with the track index as its id, so cmd is the
        // track index and the group id picks the action.
        int cmd = item.getItemId();
        // An item without an id is not one of the track items, so super handles it.
        if (cmd == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1 to 3 act only when their flag is set. When settings are already writable
            // they go straight to the storage-permission step, otherwise write access is requested
            // first. Either way the group's request code and the track index are recorded.
            case 1:
                // Set ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        setTrackWithPermission(READ_EXTERNAL_STORAGE, cmd);
                    else
                        requestWriteSettings(READ_EXTERNAL_STORAGE, cmd);
                }
                break;
            case 2:
                // Set notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        setTrackWithPermission(2, cmd);
                    else
                        requestWriteSettings(2, cmd);
                }
                break;
            case 3:
                // Set alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        setTrackWithPermission(3, cmd);
                    else
                        requestWriteSettings(3, cmd);
                }
                break;
            // Shares a text description of the chosen track through an ACTION_SEND chooser. A
            // missing playlist or item shows an error toast instead.
            case 4: {
                if (shareMenuEnabled) {
                    int menuItemIndex = cmd;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(menuItemIndex);
                        if (item2 != null) {
                            // If buildListeningText produces nothing, the text falls back to a
                            // message naming the app.
                            String text = buildListeningText(item2);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTheme));

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain"); //$NON-NLS-1$
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
            } break;
            // Only records the item and shows progress dialog 3. onPrepareDialog starts the actual
            // fetch for pendingItem.
            case 6:
                // Show track info
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(cmd);
                    if (item2 != null) {
                        pendingItem = item2;
                        showDialog(3);
                    }
                }
                break;
            // Downloads the track and plays it once the download completes. Live streams are
            // skipped. The play command is wrapped in a PendingIntent that the cache service fires
            // later, naming the track index, playlist id, manager prefix and optional title.
            case 11:
                // Download and play
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(cmd);
                    if ((item2 != null) && item2.isDownloadable()) {
                        // No streaming!
                        if (item2.type.isLiveStream()) {
                            break;
                        }

                        // PendingIntent that will play the item after it has been downloaded.
                        int rc = RequestCodes.next();
                        // This local copy shadows the field, so the PendingIntent is built from
                        // the playlist as it is at this moment.
                        Playlist playlist = this.playlist;


                        String itemTitle = item2.title;
                        Intent playIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", cmd);
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio72876_PlaylistManager.getActionPrefix());

                        if (itemTitle != null && !itemTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", itemTitle);

                        // Add an intent that will reload the playlist if necessary
                        Intent loadIntent = Radio72876_PlaylistManager.createLoadIntent(this,
                                "Radio72876_playlist.json");
                        // The nested PendingIntent lets the play command reload the saved playlist
                        // file when the in-memory playlist is gone. It gets its own request code
                        // because PendingIntents for the same service and action with equal
                        // request codes are matched, and with flags 0 an existing one keeps its
                        // old extras.
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                RequestCodes.next(), loadIntent, 0);

                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                rc, playIntent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service takes the PendingIntent directly. Otherwise a
                            // DOWNLOAD intent carries the uri, the AUTOPLAY flag and the same
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            Analytics.trackEvent(ACTIVITY_NAME, "Play", ACTIVITY_TITLE); //$NON-NLS-1$
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(cmd);
                    if ((item2 != null) && item2.isDownloadable()) {
                        // No streaming!
                        if (item2.type.isLiveStream()) {
                            break;
                        }

                        // Same download path without autoplay. Live streams are skipped here too.
                        if (cacheService != null) {
                            cacheService.startDownload(item2.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && cacheService != null) {
                    // Cancelling needs the bound cache service, so nothing happens while it is
                    // unbound.
                    AudioItem item2 = playlist.getItem(cmd);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            // Play and resume share one path. playTrack sets the index even when the service is
            // not bound yet.
            case 14:
                // Play
            case 15:
                // Resume
                playTrack(cmd);
                Analytics.trackEvent(ACTIVITY_NAME, "Play", ACTIVITY_TITLE); //$NON-NLS-1$
                break;
            case 16:
                // Pause
                if ((audioService != null) && (playlist != null)) {
                    // Pause and stop act only when the service holds an equivalent playlist and
                    // the chosen row is its current track, so commands are never sent for a row
                    // that isn't playing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(cmd)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(cmd)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18: {
                // For the current track, playback is stopped and the cached size zeroed. For
                // another track only the size is zeroed, and only with a bound cache service. The
                // list is redrawn when either happened.
                boolean reset = false;

                // Reset
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(cmd)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(cmd), 0);
                        }
                        reset = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(cmd), 0);
                            reset = true;
                        }
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            } break;
            case 19:
                // Delete cache
                if (playlist != null) {
                    // Deletes the cached file directly through a bound cache service, or through a
                    // DELETE intent otherwise.
                    AudioItem item2 = playlist.getItem(cmd);
                    if (item2 != null) {
                        if (cacheService != null)
                            cacheService.deleteCache(item2.uri);
                        else {
                            Intent intent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            // Unknown groups return super's answer. Every handled group returns true, even when
            // its flag made it do nothing.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        // The order matters. The controls stub has to be inflated before the buttons can be found,
        // and the recycler needs its layout manager before refreshList sets an adapter.
        int toolbarTitle = R.string.Radio72876_activity_title;
        setToolbarTitle(toolbarTitle);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 equals View.NO_ID, so the inflated controls keep the id set in their own layout.
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null)
                stub.setVisibility(View.GONE);
        }

        // Each button is looked up only if not yet found and wired only when present, so layouts
        // without one of these controls still work.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // The recycler is required: it is dereferenced without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTheme == -1)
            defaultTheme = AppUtils.getThemeId(this);

        boolean showTrackInfo = false;
        // Restores the track-info and menu state that onSaveInstanceState wrote. A saved
        // pendingItem means a fetch was running, which counts as showing track info for the cache
        // age decision below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); //$NON-NLS-1$
            lastBadHtml = savedInstanceState.getString("LastBad7Html"); //$NON-NLS-1$
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo"); //$NON-NLS-1$

            showTrackInfo |= (pendingItem != null);
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); //$NON-NLS-1$
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); //$NON-NLS-1$
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); //$NON-NLS-1$
            trackInfoYear = savedInstanceState.getString("TrackInfoYear"); //$NON-NLS-1$
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); //$NON-NLS-1$
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); //$NON-NLS-1$
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Track title
            statusText = savedInstanceState.getString("StatusText"); 
            // Restoring the title also writes it into the track_title view, if the view exists
            // yet.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // A launch can request one track to play once the service or the playlist is ready.
            // Without the extra it stays -1.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1); //$NON-NLS-1$
            fromNotification = intent.getBooleanExtra("fromNotification", false); //$NON-NLS-1$
        }

        autoPlayFirst = false;
        final boolean showTrackInfo1 = showingTrackInfo || showTrackInfo;

        // While the manager is idle, an expandable list is loaded from its saved JSON with a
        // maximum age. A fixed list is built from the resource arrays and shown at once.
        if (!Radio72876_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio72876_track_types,
                    R.array.Radio72876_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Make the expiration time zero if we will show track info or are showing it now.
                long maxAgeMillis = 24 * 60 * 60 * 1000; // Hours/day * minutes/hour * seconds/minute * millis/second
                // The age limit 24*60*60*1000 is 86,400,000 ms, one day. Zero is used while track
                // info is shown or pending, and is handed to the manager's LOAD action as is.
                if (showingTrackInfo || showTrackInfo1)
                    maxAgeMillis = 0;

                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio72876/radio_playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(this,
                                R.array.Radio72876_track_files,
                                R.array.Radio72876_track_titles,
                                R.array.Radio72876_track_descriptions,
                                R.array.Radio72876_track_types);

                // The built playlist takes the stored shuffle mode, repeat OFF and this class as
                // its owner. refreshList then attaches it to the adapter.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already busy. A fresh start only recomputes the flags, and a saved
            // state keeps its restored ones. If an expansion is running, the spinner starts, or
            // waits until the menu item exists.
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction =
                        Playlist.isExpandable(this,
                                R.array.Radio72876_track_types,
                                R.array.Radio72876_track_files);
            }
            if (Radio72876_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);

        // Assumes the window service exists. A null display just leaves displayRotation at -1.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 tells applyThemeColor to take the primary color from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs. Id 2 is the track-info alert and id 3 the indeterminate progress dialog
        // shown while info is fetched. Other ids go to super.
        Dialog dialog = null;

        switch (id) {
            case 2:
                final LayoutInflater factory = LayoutInflater.from(this);
                final int trackInfoLayoutId = R.layout.audio_track_info;
                // The inflated view is kept in a field because onPrepareDialog fills it on every
                // showDialog(2) and onSaveInstanceState reads its scroll offset.
                trackInfoView = factory.inflate(trackInfoLayoutId, null);
                dialog = new AlertDialog.Builder(this)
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
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and drops the pending
                        // item. removeDialog discards the cached instance, so the next
                        // showDialog(3) builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;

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
        // Share is pinned to the action bar when enabled and removed otherwise. Refresh stays only
        // for expandable playlists, and a spinner requested earlier starts as soon as the item
        // exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same container that onCreate filled.
        super.onDelayedAdLoad();

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adContainer);
    }

    @Override
    public void onDestroy() {
        // Cancels any running info fetch and drops the references that its callbacks would
        // otherwise act on.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled ids, and the shuffle items, which leave handled false, also reach
        // super.onOptionsItemSelected.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            } break;
            case R.id.refresh: {
                handled = true;
                saveScrollPosition();
                expandPlaylist();
                Analytics.trackEvent(ACTIVITY_NAME, "Refresh", ACTIVITY_TITLE); //$NON-NLS-1$
                Analytics.trackEvent(ACTIVITY_NAME, "Refresh", null); //$NON-NLS-1$
            } break;
            // The repeat items count as handled only with a playlist present, but setRepeatMode
            // also updates the service.
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            } break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            } break;
            // Prefers the service's now-playing text unless it is empty or the "no track" string,
            // and appends the uri for remote items. Without a current service track it describes
            // the playlist's current item. The last resort names the app.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // The title assignment in this branch is discarded. Only text is used
                    // afterwards.
                    if (title == null ||
                            title.length() == 0 ||
                            title.equals(getString(R.string.no_track)))
                        title = "";
                    else
                        text = getString(R.string.listening_to, title);

                    AudioItem idem = audioService.getCurrentItem();
                    if ((idem != null) && idem.isRemote()) {
                        if (text.length() > 0)
                            text += " "; //$NON-NLS-1$
                        text += idem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Reached only when the service has no current track and the playlist has a
                    // valid current index.
                    AudioItem idem = playlist.getCurrentItem();
                    text = buildListeningText(idem);
                }

                // Example: title "Song" with a remote item at uri U gives the listening_to text
                // for "Song" followed by " U".
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTheme));

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain"); //$NON-NLS-1$
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

                startActivity(intent);
                handled = true;
            } break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(newMode, null);
            } break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(newMode, null);
            } break;
            // Stop counts as handled even when the service is not bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saves the scroll position every time the activity loses the foreground, so refreshList
        // can restore it.
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For dialog 2, each section (artist, album, year, stream details, description) has a
        // heading, a divider line and a text view. An empty or null value hides all three, and a
        // value shows them and sets the text. Nothing is filled unless showingTrackInfo is set.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (!showingTrackInfo || (trackInfoView == null))
                    break;

                TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);

                if (titleTextView != null) {
                    // A null or empty title falls back to the "no title" string.
                    String text = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null) {
                        if (trackInfoTitle.length() > 0)
                            text = trackInfoTitle;
                    }
                    titleTextView.setText(text);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistTextView != null)
                        artistTextView.setVisibility(View.GONE);
                }
                else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistTextView != null) {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumTextView != null)
                        albumTextView.setVisibility(View.GONE);
                }
                else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumTextView != null) {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearTextView != null)
                        yearTextView.setVisibility(View.GONE);
                }
                else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearTextView != null) {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionTextView != null) {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after layout, when the description
                        // has been measured and the saved offset can be applied.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                }
                break;
            // For dialog 3 the fetch starts here instead of in onCreateDialog, so it runs on every
            // showDialog(3). The result comes back through the listener classes into showTrackInfo
            // or the error task.
            case 3:
                // A null item, which can happen after recreation with nothing pending, reports
                // unavailable info on the main handler.
                final AudioItem theIdem = pendingItem;
                if (theIdem == null) {
                    if (mainHandler != null) {
                        mainHandler.post(new Radio72876TrackInfoUnavailableTask(this));
                    }

                    Analytics.trackEvent(ACTIVITY_NAME, "Show Track Info", "Error (AudioItem null)");
                    break;
                }

                if (theIdem.type.isLiveStream()) {
                    // Live streams are queried for stream info unless their uri matches
                    // lastBadHtml, in which case an empty TrackInfo shows only the title and
                    // description.
                    if (isNewHtml(theIdem.uri)) {
                        pendingItem = theIdem;
                        Radio72876StreamInfoListener callback = new Radio72876StreamInfoListener(this, theIdem);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{theIdem.uri});
                    }
                    else {
                        showTrackInfo(theIdem, TrackInfo.empty());
                    }
                }
                else {
                    pendingItem = theIdem;
                    Radio72876MetadataListener callback = new Radio72876MetadataListener(this, theIdem);
                    // Non-stream items are read from assets when isAsset says so, and from their
                    // remote uri otherwise.
                    boolean isAsset = theIdem.isAsset();

                    if (isAsset) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            // Create the full path of the file.
                            String path = theIdem.uri;
                            // The asset path is prefixed with the playlist folder when one is set.
                            // For example, folder "music" and uri "a.mp3" open "music/a.mp3".
                            String basePath = playlist != null ? playlist.folder : null;

                            if ((basePath != null) && !"".equals(basePath)) //$NON-NLS-1$
                                path = basePath + '/' + path;

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (mainHandler != null) {
                                mainHandler.post(new Radio72876TrackInfoErrorTask(this, theIdem));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{theIdem.uri});
                    }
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
                                           String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 map to ringtone, notification and alarm. A denial or empty result does
        // nothing. The pending state is cleared after every code, including ones passed to super.
        switch (requestCode) {
            case READ_EXTERNAL_STORAGE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are reconsidered on restart. EXPANDED status expands again,
        // and SAVED reloads with the same one-day maximum age onCreate uses, 86,400,000 ms.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio72876_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        // Flags that a configuration-change retention is under way. onPause clears the flag again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the keys that onCreate reads back. pendingItem is written only when set, so a
        // missing key restores as null.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem); //$NON-NLS-1$

        outState.putString("LastBad7Html", lastBadHtml); //$NON-NLS-1$
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo); //$NON-NLS-1$
        
        // The scroll offset is taken from the live view only while the dialog shows. Otherwise the
        // key is not written and onCreate defaults it to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        // The dialog strings are saved even when the dialog is closed, so reopening after
        // recreation shows the same data.
        outState.putString("TrackInfoTitle", trackInfoTitle); //$NON-NLS-1$
        outState.putString("TrackInfoAlbum", trackInfoAlbum); //$NON-NLS-1$
        outState.putString("TrackInfoArtist", trackInfoArtist); //$NON-NLS-1$
        outState.putString("TrackInfoYear", trackInfoYear); //$NON-NLS-1$
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast); //$NON-NLS-1$
        outState.putString("TrackInfoDescription", trackInfoDescription); //$NON-NLS-1$
        
        // The spinner, refresh and expandable flags are saved so the menu can be rebuilt the same
        // way after recreation.
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        
        // Track title
        outState.putString("StatusText", statusText); 
    }

    @Override
    public void onStart() {
        // Every onStart rebinds the services, re-registers the receivers that onStop removed, and
        // then refreshes the playback display.
        super.onStart();

        // The player preference is refreshed on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service
        if (!serviceBound && !bindRequested) {
            // The START action with player type 3 is delivered through bindService, which with
            // BIND_AUTO_CREATE creates the service if it isn't running.
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // The cache service is bound again whenever it is not bound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Register for broadcasts from AudioService
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null, so it is never added
            // twice. onStop unregisters it and nulls the field.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
            // CATEGORY_DEFAULT is added to the filter, so broadcasts must match this category as
            // well as one of the actions.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        // Register for broadcasts from SetRingtoneService
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        // Register for broadcasts from the playlist manager
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.Radio72876.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72876.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72876.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72876.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Shows the service state at once instead of waiting for the next broadcast. This is a
        // no-op before the service connects.
        refreshPlaybackState();
    }

    @Override
    public void onStop() {
        // Undoes onStart. The expandable playlist is saved unless the manager is already saving or
        // expanding, the cache sync is cancelled, both services are unbound, and all three
        // receivers are removed.
        super.onStop();

        if (playlistExpandable && !Radio72876_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Clearing both flags lets the next onStart bind again.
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

        // The view references are dropped so they are looked up again, and a null trackTitleView
        // makes refreshPlaybackState reload the title.
        trackTitleView = null;
        seekBar = null;

        // Collapses any running refresh spinner and clears the pending-start flag.
        stopRefreshSpinner();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Reports false, so the base class leaves the window color to this activity.
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int bg, int fg) {
        // A background of -1 means no swatch was found and the controls keep their color. The
        // foreground is passed on, and -1 again falls back to the theme color.
        if (bg != -1) {
            toolbarColor = bg;

            LinearLayout v = (LinearLayout) findViewById(R.id.music_controls);
            if (v != null)
                v.setBackgroundColor(toolbarColor);
        }

        applyThemeColor(fg);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // The inflated layout must provide the music_controls stub and the recycler that onCreate
        // looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72876_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_NAME;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the static parentChecker with a fixed key string.
        return parentChecker.isReachable(this, "material"); //$NON-NLS-1$
    }

    @Override
    public void onItemClick(int itemIndex) {
        // Negative indices, such as from a row without a position, are ignored.
        if (itemIndex < 0)
            return;

        playTrack(itemIndex);
        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
        Analytics.trackEvent(ACTIVITY_NAME, "Play", ACTIVITY_TITLE); //$NON-NLS-1$
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int menuItemIndex) {
        // Builds the long-press menu for one track. Each item's group id selects the action in
        // onContextItemSelected, and its id carries the track index. Invalid indices produce no
        // menu items.
        if (playlist == null || !playlist.isValidIndex(menuItemIndex))
            return;

        AudioItem item = playlist.getItem(menuItemIndex);

        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the item exists. A missing item gets the generic
            // header only.
            menu.add(6, menuItemIndex, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtone is also hidden on devices without telephony, matching the check in setTrackAs.
        if (ringtoneMenuEnabled && hasTelephony()) {
            menu.add(1, menuItemIndex, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationMenuEnabled) {
            menu.add(2, menuItemIndex, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmMenuEnabled) {
            menu.add(3, menuItemIndex, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareMenuEnabled)
            menu.add(4, menuItemIndex, 0, R.string.audio_context_menu_share);
    }

    private String getSoundTypeName(int type) {
        int resourceId;
        // Maps a RingtoneManager type to the display name used in the error toasts. Any other type
        // throws IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type)); //$NON-NLS-1$
        }

        return getString(resourceId);
    }

    private void applyThemeColor(int themeColor) {
        // The primary color comes from the argument, or from the themed toolbar context when the
        // argument is -1. If the theme attribute does not resolve, the old primaryColor is kept.
        if (themeColor == -1) {
            int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attr != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attr));
            }
        } else {
            primaryColor = themeColor;
        }

        // The secondary color defaults to the primary one and is derived from it only when the
        // toolbar theme resolves.
        secondaryColor = primaryColor;

        int attr = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (attr != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attr), primaryColor);
        }

        // SRC_IN keeps each icon's shape but replaces its colors, so play, pause and stop all take
        // the primary color, as do both text views.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        image = (ImageView) findViewById(R.id.pause);
        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);

        image = (ImageView) findViewById(R.id.stop);
        if (image != null)
            image.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    private void setTrackAs(int menuItemIndex, int type) {
        Intent intent;

        // Checks run in this order: storage mounted, valid item, not a live stream, and telephony
        // for ringtones. Any failure shows a toast naming the sound type and stops.
        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem idem = playlist.isValidIndex(menuItemIndex) ? playlist.getItem(menuItemIndex) : null;
            if (idem != null) {
                if (idem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService gets the item, the playlist folder and the type. Its outcome
                // comes back as a broadcast to SetRingtoneReceiver.
                intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", idem);
                intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String timeString) {
        // The view is looked up lazily and cached. Calls before the layout has it do nothing.
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(timeString);
    }

    private void playTrack(int index) {
        // Setting the index first lets the list highlight the chosen row even when the service is
        // not connected and nothing plays.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        // The item is taken from the adapter at the same index. A missing adapter, item or service
        // ends the call after the index change.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem idem =
                adapter != null ? (AudioItem)((PlaylistAdapter)adapter).getItem(index) : null;
        if (idem == null || audioService == null)
            return;

        // The service gets this playlist, player type 3 and autoplay off before the PLAY command
        // for the chosen index.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", index);
        startService(intent);

        // Remove references to the GUI
        trackTitleView = null;

        // Unbound, the same PLAY intent is used to bind, and onServiceConnected refreshes the
        // display. Bound, the display refreshes now.
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        else {
            refreshPlaybackState();
        }
    }

    private void setTrackTitle(String title) {
        // statusText keeps the title for instance state and for the "no track" comparisons in
        // AudioServiceReceiver.
        statusText = title;
        
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    private boolean isNewHtml(String tag) {
        // Null is never new. Any other uri counts as new unless it equals lastBadHtml.
        return (tag != null) && !tag.equals(lastBadHtml);
    }

    /**
     * These static helpers give the listener and task classes access to this activity's private
     * track-info state. Each clearing helper returns the value it stored, so callers can use it in
     * an expression.
     */
    static void showTrackInfoOf(Radio72876 radio, AudioItem item, TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Radio72876 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio72876 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio72876 radio) {
        radio.infoTask = null;
        return null;
    }

    private void showTrackInfo(AudioItem idem, final TrackInfo info) {
        // Clearing the task and pending item first means a later instance-state save no longer
        // records a fetch in progress.
        infoTask = null;
        pendingItem = null;
        
        final AudioItem item = idem;
        // The dialog work is posted to the main-thread handler because callers can run on other
        // threads. removeDialog(3) closes the progress dialog before dialog 2 opens.
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A null result, or the shared TrackInfo.empty() instance (compared by
                    // reference), shows just the item's title and description, with the other
                    // sections empty and hidden.
                    if ((info == null) || (info == TrackInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = ""; //$NON-NLS-1$
                        trackInfoArtist = ""; //$NON-NLS-1$
                        trackInfoAlbum = ""; //$NON-NLS-1$
                        trackInfoYear = ""; //$NON-NLS-1$
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                        Analytics.trackEvent(ACTIVITY_NAME, "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                    else {
                        // Example: station title "Jazz" with song "Tune" becomes "Jazz", two line
                        // separators, then "Tune". An empty song title leaves just "Jazz".
                        String nl = System.getProperty("line.separator"); //$NON-NLS-1$
                        StringBuilder builder;

                        builder = new StringBuilder();

                        String title = item.title;
                        if (info.getSongTitle().length() > 0)
                            title += nl + nl + info.getSongTitle();

                        trackInfoTitle = title;

                        // A nonzero status reads as online. The listener, peak, max and bitrate
                        // lines follow, one per line, and fill the stream-details section.
                        String statusText = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        builder.append(statusText).append(nl);

                        statusText = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        builder.append(statusText).append(nl);

                        statusText = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        builder.append(statusText).append(nl);

                        statusText = getString(R.string.metadata_max_listeners, info.maxListeners);
                        builder.append(statusText).append(nl);

                        statusText = getString(R.string.metadata_bitrate, info.bitrate);
                        builder.append(statusText);

                        trackInfoShoutcast = builder.toString();
                        trackInfoArtist = ""; //$NON-NLS-1$
                        trackInfoAlbum = ""; //$NON-NLS-1$
                        trackInfoYear = ""; //$NON-NLS-1$
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                        Analytics.trackEvent(ACTIVITY_NAME, "Show Track Info", isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
            });
        }
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the list from the resource arrays. The manager first gets a
        // new playlist carrying only the name, modes and owner, and the built list is saved as the
        // JSON file once it is done.
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72876.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio72876_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio72876/radio_playlist_4";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The playlist is passed through the manager's static slot before the service starts, and
        // the EXPAND broadcast later reads the result from the same slot.
        Radio72876_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72876_track_files);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72876_track_titles);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72876_track_descriptions);

        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72876_track_types);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72876_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
        startService(intent);

        startRefreshSpinner();
    }

    private void refreshList() {
        // Creates the adapter on first use, otherwise swaps in the current playlist. The saved
        // scroll position is then restored, and any pending autoplay is handled.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72876));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        // Autoplay runs only with both playlist and service present. It starts only if the service
        // is stopped, or paused on a different playlist, so playback already going is never
        // interrupted. A requested track is cleared whether or not it played.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                Playlist playlist2 = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(playlist2);

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                Playlist playlist2 = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(playlist2);

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            } else
                return;

            autoPlayFirst = false;
        }
    }

    private SharedPreferences getAudioPrefs() {
        // A preferences file kept separately from the activity's own preferences, which hold the
        // scroll position.
        return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Precedence is the stored "PLAYLIST_MODE" preference, then the playlist's mode, then the
        // service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
        // valueOf throw.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPrefs();
        String modeName = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (modeName != null)
            mode = Playlist.ShuffleMode.valueOf(modeName);

        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void restoreScrollPosition() {
        // Reads "listIndex" from the activity's own preferences, defaulting to the first row.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int pos = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(pos);
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // Saves the first fully visible row. -1, meaning no row is fully visible, is stored as
            // 0.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
                pos = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt("listIndex", pos);

                    // The playback state name and current index are saved too.
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlaylistPlaying() {
        // True when the service holds a playlist equivalent to ours, whether or not audio is
        // actually playing.
        return ((audioService != null) && (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    // Hands the freshly loaded playlist to the service, keeping its current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Keeps the service on the right track when a loaded or expanded playlist replaces ours.
        // An unequal service playlist that isn't equivalent to the new one is left untouched and
        // the method returns early.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                if (!current.equals((Object) playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only if the item there matches the
                    // service's current item. Otherwise the current item is searched in the new
                    // list, first as an item and then by uri. A missing item gives -1.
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
                    // Only a valid index is applied, so a track not found keeps the new playlist's
                    // own index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state before it is handed to the
                // service. With no service playlist it is handed over as is.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void requestWriteSettings(final int requestCode, final int trackIndex) {
        // Records the step to resume, then asks for confirmation. OK opens the system
        // write-settings screen for this package, and its result comes back to onActivityResult
        // under CAN_WRITE_SETTINGS.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String title = getString(R.string.write_settings_permission_request);

        showConfirmDialog(title, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
                        startActivityForResult(writeSettingsIntent, CAN_WRITE_SETTINGS);
                        break;

                    // Any other button, like cancel or dismissing with back, drops the pending
                    // request.
                    default:
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        },

        new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void setTrackWithPermission(int requestCode, int trackIndex) {
        // The code and index are stored first, so the permission result can resume the right
        // action on the right track.
        permissionRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        // Without storage permission, a rationale dialog shows first when the platform asks for
        // one, and its OK triggers the request. Otherwise the permission is requested at once.
        // Either way the outcome arrives in onRequestPermissionsResult under the stored code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                String title = getString(R.string.file_save_permission_request);
                showConfirmDialog(title, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;

                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio72876.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },

                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
        else
        {
            // With permission already granted, the code maps straight to a sound type and the
            // pending state is cleared.
            switch (requestCode) {
                case READ_EXTERNAL_STORAGE:
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Below Android M there is no runtime write-settings check, so access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        AlertDialog alert =
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alert.show();
    }

    private void showToast(String message) {
        // Null or empty messages show nothing, which is how the options-menu paths stay silent.
        if ((message != null) && (message.length() > 0)) {
            // The toast is created once with empty text and refilled for each message.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is written to our playlist, to the service's playlist, and to preferences, so
        // getShuffleMode returns it even before a playlist exists.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist playlist2 = null;
        if (audioService != null) {
            playlist2 = audioService.getPlaylist();
        }

        if (playlist2 != null) {
            playlist2.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat mode goes to the service, our playlist and the "REPEAT_MODE" preference. The
        // toast shows only with a message.
        if (audioService != null)
            audioService.setRepeatMode(mode);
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

        showToast(message);
    }

    private void startRefreshSpinner() {
        // Expands the refresh item's action view when the menu exists. Otherwise it sets
        // startProgressWhenReady so onCreateOptionsMenu starts the spinner later.
        boolean needStart = true;

        // Show the refresh progress on the menu item, or remember to do so once it exists
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            needStart = false;
        }

        startProgressWhenReady = needStart;
    }

    private void stopRefreshSpinner() {
        // Collapses the spinner if shown and cancels any pending start.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

        startProgressWhenReady = false;
    }

    private void refreshPlaybackState() {
        // Nothing is refreshed unless the service holds our playlist.
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.hasCurrentTrack()) {
                // The title is reloaded only when the view reference was dropped. playTrack and
                // onStop null it for this purpose.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00"); //$NON-NLS-1$
                }

                // The progress loop starts only while playing, and progressUpdater reposts itself
                // from then on.
                if (audioService.isPlaying() && (timeCurrentView != null))
                    timeCurrentView.postDelayed(progressUpdater, REFRESH_INTERVAL);
            }
            else {
                setTimeText("0:00"); //$NON-NLS-1$
            }

            // The buttons follow the service's isPlaying even when it has no current track.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private String buildListeningText(AudioItem item) {
        // Builds a "listening to" text. The title comes with whichever of artist, album and year
        // are present, comma-separated in parentheses. Remote items add their uri.
        String text = "";

        if (item != null) {
            String itemTitle = item.title;
            if ((itemTitle != null) && (itemTitle.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // With none of the three it is just "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    text = itemTitle + " ("; //$NON-NLS-1$

                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum)
                            text += ", " + album; //$NON-NLS-1$
                        if (hasYear)
                            text += ", " + year; //$NON-NLS-1$
                    }
                    else if (hasAlbum) {
                        text += album;
                        if (hasYear)
                            text += ", " + year; //$NON-NLS-1$
                    }
                    else if (hasYear) {
                        text += year;
                    }

                    text += ")"; //$NON-NLS-1$
                } else
                    text = itemTitle;

                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " "; //$NON-NLS-1$
                    text += item.uri;
                }
            } else {
                // With no title, the uri stands in for it when non-empty, and the text is
                // otherwise left empty.
                String path = item.uri;
                if ((path != null) && (path.length() > 0))
                    text = item.uri;
            }
        }

        // The result is always wrapped in the listening_to format, even when the text is empty.
        return getString(R.string.listening_to, text);
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only while the service is playing this playlist. Otherwise play shows. Both
        // buttons are looked up lazily if they weren't found yet.
        final boolean mustMakePause = isPlaying && isPlaylistPlaying();
        final ImageButton playButtonFinal = playButton;

        if (playButtonFinal == null)
            playButton = (ImageButton)findViewById(R.id.play);

        if (playButton != null) {
            if (mustMakePause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        final ImageButton pauseButtonFinal = pauseButton;
        if (pauseButtonFinal == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);

        if (pauseButton != null) {
            if (mustMakePause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72876.PlaylistManager.action.SAVE",
                null, this, Radio72876_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72876_playlist.json");
        // The manager reads the playlist from its static slot, so it must be set before the SAVE
        // intent is started.
        Radio72876_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers by broadcast: PLAYLIST_LOADED if a file no older than maxAgeMillis
        // exists, PLAYLIST_NOT_LOADED otherwise.
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72876.PlaylistManager.action.LOAD",
                null, this, Radio72876_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72876_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the service's local broadcasts, updating the title, time, seek bar, buttons and
     * blink.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds our playlist, so another playlist's
            // playback does not change this screen.
            if (!isPlaylistPlaying())
                return;

            if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
                String pbsStr = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
                // The state string must name a PlaybackState. A missing or unknown value makes
                // valueOf throw.
                AudioService.PlaybackState pbs = AudioService.PlaybackState.valueOf(pbsStr);

                switch (pbs) {
                    // Preparing shows the pause button at once and resets the time to 0:00 before
                    // audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00"); //$NON-NLS-1$
                        break;
                    // Playing refreshes the whole display, which also restarts the progress loop,
                    // and stops any blinking.
                    case Playing:
                        refreshPlaybackState();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped resets the seek bar and time, shows play and stops blinking.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00"); //$NON-NLS-1$
                        updatePlayPauseButtons(false);

                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared unless it already shows the "no track" string.
                        String noTrack = getString(R.string.no_track);
                        if ((statusText != null) && !statusText.equals(noTrack))
                            setTrackTitle(""); //$NON-NLS-1$
                        break;
                }

                // The list is redrawn after every state change so rows can show the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");

                // An empty text becomes "no track". While the service is stopped, any other text
                // clears the title unless the title already reads "no track".
                if ((trackTitle == null) || (trackTitle.length() == 0))
                    trackTitle = getString(R.string.no_track);
                else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track)))
                    trackTitle = ""; //$NON-NLS-1$

                setTrackTitle(trackTitle);
            } else if ("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
                // Playback errors are shown in the title line when a message is present.
                String message = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts to the playlist manager's results for load, expand and error. Only LOADED and
            // EXPANDED replace the playlist.
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app392115.Radio72876.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is decided before the field is replaced: the service gets the new list only
                // if it had none or held one equivalent to the old list.
                boolean updateService = (audioService != null) &&
                                    ((audioService.getPlaylist() == null) ||
                                    audioService.getPlaylist().isSamePlaylist(playlist));

                // The old repeat mode and the stored shuffle mode carry over onto the loaded
                // playlist, whose own modes are overwritten.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist idem = Radio72876_PlaylistManager.getCurrentPlaylist();
                if (idem != null) {
                    playlist = idem;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is reconciled before the list redraws, so the
                    // highlighted row stays correct.
                    syncServicePlaylist(playlist);

                    refreshList();
                    // The loaded playlist is written back through the manager's SAVE action.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    refreshPlaybackState();
                    // Resumes blinking if the service is paused on this playlist, as
                    // onServiceConnected does.
                    if ((audioService != null) &&
                            isPlaylistPlaying() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev396765.app392115.Radio72876.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so the list is rebuilt from resources. That in turn
                // broadcasts PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app392115.Radio72876.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED except there is no save here, since the expand request
                // already set SAVE_AFTER_EXPANDING. The spinner stops even when no playlist came
                // back.
                boolean updateService = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist idem = Radio72876_PlaylistManager.getCurrentPlaylist();
                if (idem != null) {
                    playlist = idem;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev396765.app392115.Radio72876.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app392115.Radio72876.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status string must name a PlaylistStatus, or valueOf throws. Only
                // ERROR_EXPANDING has an effect, which is stopping the spinner.
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
        }
    }

    final class CacheSyncTask extends AsyncTask {
        /**
         * The task reads everything through this field, so it must be set before execute.
         */
        Radio72876 radio;

        @Override
        protected Object doInBackground(Object[] objects) {
            // Reconciles each track's cache record with the files on disk and, when the service is
            // bound, with playback. It returns whether anything changed, so onPostExecute knows
            // whether to redraw.
            boolean updated = false;

            if (radio.playlist != null && radio.cacheService != null) {
                // File existence is probed only on Wi-Fi. Elsewhere exists stays false, and cached
                // items take the not-found branch.
                boolean isWifi = NetworkState.isWifi();
                boolean isNetworkAvailable = NetworkState.isConnected();

                if (radio.audioService != null) {
                    boolean isSamePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // For another playlist the current item is AudioItem.empty(), which is what
                    // isCurrent gets compared against.
                    AudioItem currentItem =
                            !isSamePlaylist ? AudioItem.empty() : radio.audioService.getCurrentItem();

                    int trackCount = radio.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem idem = radio.playlist.getItem(i);
                        if (idem != null) {
                            String fileName = idem.uri;
                            boolean isCurrent = idem.matches(currentItem);

                            if (radio.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(fileName);

                                // A cached record whose file is not confirmed loses its cached
                                // flag.
                                if (cacheItem.cached) {
                                    boolean exists = false;

                                    if (isWifi && (radio.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        File file =
                                                new File(radio.cacheService.getFilePath(cacheItem.fileName));

                                        exists = file.exists();
                                    }

                                    if (!exists) {
                                        radio.cacheService.setItemFlag(fileName, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;

                                    if (isWifi && (radio.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        File file =
                                                new File(radio.cacheService.getFilePath(cacheItem.fileName));

                                        exists = file.exists();
                                    }

                                    if (exists)
                                        radio.cacheService.setItemFlag(fileName, true);
                                    else
                                        radio.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while a network is connected and
                                // only for downloadable, non-stream items.
                                if (isNetworkAvailable && (state == CacheItem.CacheState.QUEUED)) {
                                    if (idem.isDownloadable() && !idem.type.isLiveStream())
                                        radio.cacheService.startDownload(idem.uri);
                                } else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isSamePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark on a track the service is not
                                    // playing is set back to STOPPED.
                                    radio.cacheService.setItemStatus(fileName, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other state leaves it
                            // unchanged.
                            if (isSamePlaylist && isCurrent) {
                                CacheItem.CacheState newState = null;

                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                if (newState != null) {
                                    radio.cacheService.setItemStatus(fileName, newState);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the service only the file checks run. The continue statements skip
                    // the update flag when a cached file is confirmed, or when the record is in
                    // neither cached nor DOWNLOADED state.
                    int trackCount = radio.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); ++i) {
                        AudioItem idem = radio.playlist.getItem(i);
                        if (idem != null) {
                            String fileName = idem.uri;

                            if (radio.cacheService.hasItem(fileName)) {
                                CacheItem cacheItem = radio.cacheService.getCacheItem(fileName);

                                if (cacheItem.cached) {
                                    boolean exists = false;

                                    if (isWifi && (radio.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        File file =
                                                new File(radio.cacheService.getFilePath(cacheItem.fileName));

                                        exists = file.exists();
                                    }

                                    if (!exists)
                                        radio.cacheService.setItemFlag(fileName, false);
                                    else
                                        continue;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = false;

                                    if (isWifi && (radio.cacheService != null) &&
                                            (cacheItem.fileName != null) &&
                                            (cacheItem.fileName.length() > 0)) {
                                        File file =
                                                new File(radio.cacheService.getFilePath(cacheItem.fileName));

                                        exists = file.exists();
                                    }

                                    if (exists)
                                        radio.cacheService.setItemFlag(fileName, true);
                                    else
                                        radio.cacheService.setItemStatus(fileName, CacheItem.CacheState.NONE);
                                } else
                                    continue;

                                updated = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService cacheService = radio.cacheService;
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean comes from doInBackground. The list is redrawn only if something changed
            // and the task was not cancelled.
            Boolean updated = (Boolean) result;

            if (!isCancelled() && updated)
            {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}

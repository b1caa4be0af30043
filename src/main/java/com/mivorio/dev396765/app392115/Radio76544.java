/*
 * Shows a radio playlist with play, pause and stop controls and keeps it in step with a bound
 * AudioService, which does the playback, and a bound AudioCacheService, which tracks downloaded
 * copies. The playlist comes straight from resource arrays, or from Radio76544_PlaylistManager
 * when Playlist.isExpandable reports so. In that case loadPlaylist and expandPlaylist start the
 * manager, the result arrives as a local broadcast, and the receiver adopts the manager's current
 * playlist and hands it to the audio service. Services are bound and receivers registered in
 * onStart and released in onStop, so broadcast-driven UI updates happen only while the activity is
 * started. Track info dialogs, ringtone permission requests and toolbar colors each keep their
 * state in fields that live across callbacks, and the track info fields also survive recreation
 * through the saved instance state.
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
 * Radio activity that shows a playlist with playback controls.
 */
public class Radio76544 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shows the playlist rows. onCreate assigns it before anything else reads it, and several
     * methods call trackList.getAdapter() without a null check, so it must stay non-null after
     * onCreate. refreshPlaylistView creates the adapter lazily.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;

    /**
     * Request codes passed to ActivityCompat.requestPermissions and remembered in
     * permissionRequestCode. onRequestPermissionsResult and setRingtoneWithPermission map 1, 2 and
     * 3 to the ringtone, notification and alarm types, so each value must stay distinct.
     */
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending ringtone request. It must differ from 1 to
     * 3, because those values also serve as permission request codes.
     */
    private static final int RINGTONE_PERMISSION_REQUEST = 50;

    /**
     * Dialog ids for the showDialog, onCreateDialog and onPrepareDialog callbacks.
     * GETTING_TRACK_INFO_DIALOG shows progress while a fetch runs, and showTrackInfo removes it
     * before opening TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * The action prefix is joined with LOAD, SAVE or EXPAND for requests to
     * Radio76544_PlaylistManager. The broadcast prefix is joined with PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED, PLAYLIST_SAVED, PLAYLIST_EXPANDED or ERROR. The filter built in onStart
     * and the checks in PlaylistManagerReceiver use the same concatenations, so changing a prefix
     * on one side breaks delivery.
     */
    private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.mivorio.dev396765.app392115.Radio76544.PlaylistManager.action.";
    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "com.mivorio.dev396765.app392115.Radio76544.PlaylistManager.broadcast.";

    /**
     * The same file name goes with every LOAD, SAVE and EXPAND request and with the manager's
     * loadIntent in the download-and-play menu action, so all of them address one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio76544_playlist.json";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, one day; it fits in an int and widens to the
     * long that loadPlaylist takes. onCreate and onRestart pass it for a normal load. onCreate
     * passes OFFLINE_PLAYLISTS_NO_MAX_AGE instead when it is restoring a track info dialog.
     */
    private static final int OFFLINE_PLAYLISTS_MAX_AGE_MILLISECONDS = 24 * 60 * 60 * 1000;
    private static final int OFFLINE_PLAYLISTS_NO_MAX_AGE = 0;
    /**
     * Older cache file that cacheConnection asks AudioCacheService to merge and delete right after
     * binding.
     */
    private static final String CACHE_FILENAME = "Radio76544_cache.dat";

    private static final String GA_ACTIVITY_TITLE = "Radio76544";
    private static final String GA_ACTIVITY_TYPE = "Radio";

    private static boolean firstLaunch = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable queries it.
     */
    private static MivorioActivity.ParentChecker navigationHelper = new MivorioActivity.ParentChecker();

    // ----------------------------------------------------------------------------------------
    // broadcast receiver for audio state changes
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {}

        /**
         * Mirrors AudioService broadcasts in the player controls. It is registered on the
         * LocalBroadcastManager in onStart and dropped in onStop. Every broadcast is ignored
         * unless the service currently holds this activity's playlist, so playback of another
         * playlist does not change these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            // state changed
            if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
                // Enum valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing, so the sender must always
                // include a valid PlaybackState name.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch (ps) {
                    // Stopped resets the seek bar and time to 0:00 and shows the play button. The
                    // seek bar is looked up again because onStop clears the cached reference. The
                    // title is blanked unless it already shows the no_track text, which keeps that
                    // placeholder visible.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        // blinkRunner toggles currentTimeView between visible and invisible on
                        // each tick; the view is also made visible here when blinking starts.
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button at once,
                    // before any audio plays, and zeroes the position display.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing lets updatePlayerUi read the current position and schedule
                    // progressRunner for the once-a-second updates.
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinkRunner != null && currentTimeView != null) {
                            blinkRunner.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused only stops the blink timer and does not touch visibility, so the time
                    // text stays as the last tick left it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkRunner != null) {
                            blinkRunner.stop();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows through notifyDataSetChanged. trackList
                // itself must be non-null at this point.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
                if (errorMsg != null) {
                    setTrackTitle(errorMsg);
                }
            }
        }
    }
    /**
     * A Handler created without a Looper binds to the thread that constructs the activity, the
     * main thread, so Runnables posted by showTrackInfo and onPrepareDialog run on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    // ----------------------------------------------------------------------------------------
    // broadcast receiver for ringtone set events
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}

        /**
         * Registered in onStart for the two SetRingtoneService results. Both matched actions
         * return without doing anything, so this receiver shows no feedback for either outcome.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            } else if ("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // toolbar background color
    private int toolbarColor;

    // ----------------------------------------------------------------------------------------
    // some fields for holding state while this activity is not shown in the GUI
    boolean showingTrackInfo;
    /**
     * showTrackInfo writes the track info fields below, onSaveInstanceState saves them and
     * onCreate reads them back. That way a rotation while the dialog is open can redraw the same
     * text and scroll offset in onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched. A non-null value means the progress dialog is up, and
     * onCreate treats it like an open info dialog when choosing the playlist load age.
     */
    AudioItem pendingAudioItem;
    /**
     * Running fetch for pendingAudioItem. It is kept so that cancelling the progress dialog or
     * destroying the activity can cancel it, and showTrackInfo clears it once results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Content of the track info dialog. onCreateDialog inflates it, onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle. It is kept even when no view exists, so it can be saved
     * as StatusText and compared with the no_track placeholder.
     */
    private String statusText;
    /**
     * isNewBadHtml compares item URIs against this value, and it is saved as LastBad7Html. A
     * live-stream URI equal to it skips the stream info fetch.
     */
    volatile String lastBadHtml;

    // ----------------------------------------------------------------------------------------
    // broadcast receiver for playlist manager events
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {}

        /**
         * Turns Radio76544_PlaylistManager results into the displayed playlist. LOADED and
         * EXPANDED adopt the manager's current playlist, and NOT_LOADED falls back to expanding
         * from resources. ERROR acts only on ERROR_EXPANDING, which clears the refresh spinner.
         * PLAYLIST_SAVED is in the filter but has no branch.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED").equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or holds one with the same identity as the old playlist, and it decides
                // below whether the new object is pushed to the service.
                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The loaded playlist replaces the old object, so the repeat mode is carried over
                // from the old playlist and the shuffle mode is re-read from preferences before
                // the swap.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist nowPlaying = Radio76544_PlaylistManager.getCurrentPlaylist();
                if (nowPlaying != null) {
                    playlist = nowPlaying;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist copies the service's current track index and playback
                    // state into the new object, so it points at the track the service is on.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Saves right after loading; savePlaylist also publishes this object as the
                    // manager's current playlist.
                    savePlaylist();
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    // Blinking stops when the service turns out to be paused on this playlist,
                    // matching the Paused broadcast handling.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.stop();
                        }
                    }
                }
            } else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED").equals(action)) {
                // No stored playlist could be used, so the playlist is built from the resource
                // arrays instead; that result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED").equals(action)) {
                boolean playingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist nowPlaying = Radio76544_PlaylistManager.getCurrentPlaylist();
                if (nowPlaying != null) {
                    playlist = nowPlaying;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (playingCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if (!(PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED").equals(action)
                    && (PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR").equals(action)) {
                // valueOf turns the STATUS extra back into a PlaylistStatus and throws on an
                // unknown name. A missing extra is ignored.
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Each receiver is null while unregistered. onStart registers only the null ones, and onStop
     * unregisters and nulls them, so each start registers every receiver once.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Stays -1 until onCreate fills it from AppUtils.getThemeId; share messages use it to look up
     * the app name.
     */
    int stationId = -1;
    private Playlist playlist;
    /**
     * Asks for track 0 to play once the service or the list is ready. onCreate sets it to false,
     * and it is cleared after refreshPlaylistView or onServiceConnected evaluates it.
     */
    private boolean autoPlayFirst;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    /**
     * Null until the options menu exists. When it is missing, showRefreshAction records the
     * request in startProgressWhenReady, and onCreateOptionsMenu replays it.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean retainingInstance;
    /**
     * Keeps onStart from binding AudioCacheService twice; onStop and a disconnection clear it.
     */
    private boolean cacheBound;
    /**
     * Track to play once, read from the AutoPlayTrack intent extra. It takes precedence over
     * autoPlayFirst and is reset to -1 as soon as one of the two autoplay paths handles it.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * These two fields carry a ringtone request across the settings screen and the permission
     * dialog. -1 means nothing is pending, and every completion or cancel path resets both.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Tints the play, pause and stop buttons and the title and time texts. A value of -1 means no
     * color was given: primaryColor is then resolved from the toolbar_theme attribute, or keeps
     * its current value when the attribute is missing. Any other value is used as is.
     * secondaryColor is derived from primaryColor afterwards. onCreate passes -1, and
     * onToolbarSwatchReady passes its text color.
     */
    private void applyThemeColors(int current_color) {
        if (current_color == -1) {
            int attributeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (attributeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attributeId));
            }
        } else {
            primaryColor = current_color;
        }
        secondaryColor = primaryColor;

        int attributeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (attributeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attributeId), primaryColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // ----------------------------------------------------------------------------------------
    // methods to support song download and play features

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Applies the mode to both this playlist and the service's playlist, since they can be
        // separate objects. The mode name is stored under PLAYLIST_MODE, which getShuffleMode
        // reads first on later calls, and commit writes it synchronously. Menu items pass null to
        // skip the toast; the shuffle indicator passes a message.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist ap = null;
        if (audioService != null) {
            ap = audioService.getPlaylist();
        }
        if (ap != null) {
            ap.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Works like setShuffleMode, except the service gets the mode through its own setRepeatMode
     * instead of a playlist field, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * One Toast is kept and its text replaced, so repeated toggles update the visible message
     * instead of queueing several.
     */
    private Toast toast = null;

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
     * Polls the service position and reposts itself every 1000 ms only while the service reports
     * playing, so the loop ends by itself on pause or stop. A position of -1 shows 0:00. It posts
     * on the seek bar when one is cached and on currentTimeView otherwise. updatePlayerUi starts
     * the loop.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunner, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Resolution order: the saved PLAYLIST_MODE preference, then this playlist's mode, then the
     * service's, then SEQUENTIAL. For example, a stored "SHUFFLE" wins even if the playlist says
     * SEQUENTIAL. valueOf throws if the stored name no longer matches an enum constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Shuffle and repeat modes live in this named preference file, separate from the
     * activity-private file that holds the list position.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * getPreferences uses a file private to this activity class; with no saved value the list
     * scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row. findFirstCompletelyVisibleItemPosition returns -1 when
     * no row is entirely on screen, for example with an empty list, and that is stored as 0.
     * Without a layout manager nothing is written. When a playlist exists, its playback state name
     * and current index are saved alongside.
     */
    private void saveListPosition() {
        int listIndex;
        if (listLayoutManager != null) {
            listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
        } else {
            return;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", listIndex);
                if (playlist != null) {
                    ed.putString("playerState", playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    /**
     * Asks Radio76544_PlaylistManager to read PLAYLIST_FILENAME, passing the age limit as a long
     * extra. The outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
     * PlaylistManagerReceiver handles.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent serviceIntent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "LOAD", null, this, Radio76544_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(serviceIntent);
    }

    /**
     * The intent carries only the file name. The playlist itself goes to the manager through its
     * static setCurrentPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "SAVE", null, this, Radio76544_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio76544_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * Seeds the manager with an empty playlist that already has its name, source, shuffle mode and
     * owner class. The intent carries the resource array ids for files, titles, descriptions and
     * types for the manager to build from, and uses the application context. The refresh spinner
     * stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "EXPAND", null, getApplicationContext(), Radio76544_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio76544/radio_playlist_27";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio76544_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76544_track_files);
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76544_track_titles);
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76544_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76544_track_types);
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        showRefreshAction();
    }

    /**
     * Looks the view up on first use; when the layout has no time view, the text is dropped
     * without error.
     */
    private void setTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so it records the title even when no view
     * exists yet.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the playlist's index first, then takes the item from the adapter and returns early when
     * the adapter or item is missing. The service gets the playlist and a play intent with
     * TRACK_INDEX. trackTitleView is cleared so the next updatePlayerUi re-reads the now-playing
     * text. If the service is not yet connected, a bind is requested and onServiceConnected
     * updates the UI. When audioService is null, only the index changes.
     */
    private void playTrack(int trackNumber) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackNumber);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(trackNumber);
        } else {
            return;
        }
        if (item == null) return;

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent ai = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            ai.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackNumber);
            startService(ai);

            trackTitleView = null;
            if (!serviceConnected) {
                serviceBindRequested = true;
                bindService(ai, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * isVisible is the caller's view of whether playback is on. The pause button shows only when
     * that is true and the service also holds this playlist. For example, Preparing passes true,
     * but if the service holds another playlist the play button stays visible.
     */
    private void updatePlayPauseButtons(boolean isVisible) {
        boolean playing = isVisible && isPlayingThisPlaylist();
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
     * Checks only that the service holds the same playlist, not that it is playing; callers check
     * the playback state separately.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Does nothing unless the service holds this playlist. The title is refreshed only when
     * trackTitleView is null, which playTrack and onStop arrange. While the service is playing,
     * progressRunner is scheduled once here, and the buttons follow isPlaying.
     */
    private void updatePlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String text = "0:00";
                if (position != -1) {
                    text = TimeFormatter.format(position);
                }
                setTimeText(text);
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunner, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * When the menu item does not exist yet, startProgressWhenReady remembers the request, and
     * onCreateOptionsMenu calls back here once the item is found.
     */
    private void showRefreshAction() {
        boolean start = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            start = false;
        }
        startProgressWhenReady = start;
    }

    /**
     * Also clears the deferred request, so a menu created later does not show a stale spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it after that, then
     * restores the saved scroll row. Autoplay starts only when the service is stopped, or paused
     * on a different playlist. Example: autoPlayTrackIndex 2 with the service paused on this same
     * playlist plays nothing, yet the index is still reset to -1 so it is not retried.
     * autoPlayFirst is cleared only after it is evaluated with both a playlist and a service
     * present.
     */
    private void refreshPlaylistView() {
        if (trackList == null) return;

        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76544);
            trackList.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist == null || audioService == null) return;

        if (autoPlayTrackIndex >= 0) {
            boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
        } else if (autoPlayFirst) {
            boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                playTrack(0);
            }
        } else {
            return;
        }
        autoPlayFirst = false;
    }

    // Hands the given playlist to the audio service, keeping the current track position when it is the same playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no playlist in the service, the new one is handed over as is. Otherwise, unless the
        // service's playlist equals the field playlist, a playlist with a different identity stops
        // here and nothing is handed over. For the same identity, the current index comes from the
        // old playlist when its item there still matches the service's current item; otherwise it
        // is searched by item, then by URI, in the new list. Example: old index 4 still matching
        // gives the new playlist index 4, if that index is valid there.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Compares with the field playlist, which the receiver has already set to
                // newPlaylist before calling here.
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
                // The playback state is copied whenever the service already held a playlist,
                // including when the index copy was skipped.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Builds the share text. After a title, any artist, album and year follow in parentheses,
     * comma separated, with empty parts skipped. For example, "Song" with artist "A" and year
     * "1999" gives "Song (A, 1999)", and album "B" alone gives "Song (B)". Remote items get a
     * space and the URI appended. Without a title the URI alone is used, or an empty string. The
     * result is wrapped in the listening_to format.
     */
    private String describeTrack(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String info = title + " (";
                    if (hasArtist) {
                        info += artist;
                        if (hasAlbum) info += ", " + album;
                        if (hasYear) info += ", " + year;
                    } else if (!hasAlbum) {
                        if (hasYear) info += year;
                    } else {
                        info += album;
                        if (hasYear) info += ", " + year;
                    }
                    title = info + ")";
                }

                if (item.isRemote()) {
                    message = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    message = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * Clears the fetch state at once, then does the dialog work in a Runnable posted to uiHandler,
     * so it runs on the main thread whichever thread delivers the result. trackInfo is compared
     * with TrackInfo.empty() by reference; a null or matching value gives only the item title and
     * no status text. Artist, album and year are set empty so onPrepareDialog hides those
     * sections, and the description comes from the item.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        trackInfoTask = null;
        pendingAudioItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG);
                    String s_shoutcast = "";
                    if (trackInfo != null && trackInfo != TrackInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = item.title;
                        if (trackInfo.getSongTitle().length() > 0) {
                            trackInfoTitle += nl + nl + trackInfo.getSongTitle();
                        }
                        // Each line comes from a resource format string: online or offline status,
                        // current and unique listeners, peak, max, and bitrate. The lines are
                        // joined with the platform line separator, with no separator after the
                        // last.
                        s_shoutcast += getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl;
                        s_shoutcast += getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl;
                        s_shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl;
                        s_shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl;
                        s_shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = s_shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // removeDialog at the top of this Runnable dropped the progress dialog;
                    // showDialog then runs onPrepareDialog with the fields set above. The
                    // analytics label depends on isNewBadHtml for the item URI.
                    showDialog(TRACK_INFO_DIALOG);
                    Analytics.trackEvent(GA_ACTIVITY_TYPE, "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * These static forwarders give other classes in this package access to the private method and
     * fields through an activity reference. The reset and clear helpers return a constant 0 or
     * null for use in expressions.
     */
    static void showTrackInfoOf(Radio76544 radio, AudioItem item, TrackInfo trackInfo) {
        radio.showTrackInfo(item, trackInfo);
    }

    static int resetTrackInfoScroll(Radio76544 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio76544 radio) {
        radio.pendingAudioItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio76544 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * False while AudioCacheService is unbound or the name is null or empty. Otherwise the service
     * maps the cache file name to a path, and the file's existence on disk decides.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    /**
     * Both buttons share onClick, which tells them apart by the which argument; dismissing with
     * back or an outside touch calls onCancel instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create().show();
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other type throws
     * IllegalArgumentException, so callers pass only the three supported constants.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so true is returned;
     * from API 23 on, Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Remembers the request, then explains why the settings screen is needed. OK opens the system
     * write-settings page for this package, and the answer arrives in onActivityResult under
     * RINGTONE_PERMISSION_REQUEST. Cancel or dismissal forgets the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        showPermissionDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
                            startActivityForResult(intent, RINGTONE_PERMISSION_REQUEST);
                            break;
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Second step of setting a sound, which needs WRITE_EXTERNAL_STORAGE. Without it, a rationale
     * dialog or the system prompt is shown, and the method returns with the pending fields kept so
     * onRequestPermissionsResult can finish the job with pendingTrackIndex. With the permission,
     * the request code picks the sound type directly and the pending fields are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Uses the stored permissionRequestCode rather than the
                                    // argument because the dialog answers later; the field holds
                                    // the same value unless another request has replaced it.
                                    ActivityCompat.requestPermissions(Radio76544.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
            return;
        }

        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                setRingtoneFromTrack(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                setRingtoneFromTrack(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                setRingtoneFromTrack(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * External storage must be mounted read-write; MEDIA_MOUNTED_READ_ONLY does not count.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A device with no TelephonyManager service is treated as having telephony; only
     * PHONE_TYPE_NONE counts as none.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index, not a live stream, and
     * telephony for the ringtone type only. Each failure shows a long toast. On success, the item,
     * the playlist folder and the type go to SetRingtoneService, whose results are broadcast to
     * SetRingtoneReceiver.
     */
    private void setRingtoneFromTrack(int trackNumber, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(Radio76544.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(Radio76544.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem track = null;
        if (playlist.isValidIndex(trackNumber)) {
            track = playlist.getItem(trackNumber);
        }

        if (track != null) {
            if (track.type.isLiveStream()) {
                Toast.makeText(Radio76544.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(Radio76544.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent serviceIntent = new Intent(Radio76544.this, SetRingtoneService.class);
                serviceIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", track);
                serviceIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                serviceIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(serviceIntent);
            }
        } else {
            Toast.makeText(Radio76544.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * On return from the write-settings page, if the permission now holds and a request is
     * pending, the whole storage step is retried, which may prompt again. Otherwise the pending
     * request is dropped. Other request codes go only to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RINGTONE_PERMISSION_REQUEST) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only the first grant result is checked, since a single permission was requested, and the
     * track comes from pendingTrackIndex. The pending fields are cleared on every path, including
     * request codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The dialog's scroll offset is read from the live view and saved only while track info is
     * showing. onCreate reads the keys back rather than onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingAudioItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingAudioItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View view = this.trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                this.trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reloads the content ad into the same layout that onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Builds the controls, the list and the restored state, then chooses where the playlist comes
     * from. Services are bound in onStart, not here, so audioService is still null at this point
     * and autoplay waits for refreshPlaylistView or onServiceConnected.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean showingTrackInfoFromState = false;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio76544_activity_title);

        // The stub is replaced by radio_controls. With NO_ID as the inflated id, the new root
        // keeps the id declared in its own layout. The buttons below can be found only after this
        // inflation.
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

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // updates do not relayout the parent.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        if (stationId == -1) stationId = AppUtils.getThemeId(this);

        // Restores the fields written by onSaveInstanceState. A pending fetch item counts as
        // showing track info for the load-age choice below.
        if (savedInstanceState != null) {
            showingTrackInfoFromState = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoFromState;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingAudioItem != null) {
                showingTrackInfoFromState = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved title back into the view immediately.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track was requested.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // When the manager is idle and the playlist is expandable, PLAYLIST_FILENAME is loaded
        // with the one-day limit, or with OFFLINE_PLAYLISTS_NO_MAX_AGE while track info is being
        // restored. A playlist that is not expandable is built right here from the four resource
        // arrays and shown. When the manager is busy, its result arrives later by broadcast, and
        // the flags are recomputed only on a fresh start because saved state already restored
        // them.
        if (!Radio76544_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76544_track_types, R.array.Radio76544_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAge;
                if (showingTrackInfo || showingTrackInfoFromState) {
                    maxAge = OFFLINE_PLAYLISTS_NO_MAX_AGE;
                } else {
                    maxAge = OFFLINE_PLAYLISTS_MAX_AGE_MILLISECONDS;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio76544/radio_playlist_27";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
                        R.array.Radio76544_track_files,
                        R.array.Radio76544_track_titles,
                        R.array.Radio76544_track_descriptions,
                        R.array.Radio76544_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.ownerClassName = getClass().getName();
                playlist = tracksBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio76544_track_types, R.array.Radio76544_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion that is still running shows the spinner, deferred until the menu
            // exists.
            if (Radio76544_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        int themeColor = -1;
        // -1 selects the theme-derived color; onToolbarSwatchReady later repaints with the swatch
        // color.
        applyThemeColors(themeColor);
    }

    /**
     * showDialog creates each dialog once per id and reuses it. Cancelling the progress dialog
     * stops the running fetch and removes the dialog, so the next showDialog builds it anew. The
     * info dialog inflates trackInfoView for onPrepareDialog to fill, and both OK and cancel clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case GETTING_TRACK_INFO_DIALOG:
                dialog = new ProgressDialog(this);
                ProgressDialog progress = (ProgressDialog) dialog;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                pendingAudioItem = null;
                                removeDialog(GETTING_TRACK_INFO_DIALOG);
                            }
                        }
                    }
                );
                break;
            case TRACK_INFO_DIALOG:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(
                            new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            }
                        )
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each display. For track info, each of the five sections shows its heading, line
     * and text only for a non-empty string, and the title falls back to track_has_no_title.
     * Because showTrackInfo stores an empty artist, album and year, those sections stay hidden
     * after a fetch. For the progress dialog, it starts the fetch that fits the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View separator;
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Content is set only while showingTrackInfo is true; otherwise the dialog keeps
                // what it showed last.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String s;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            s = trackInfoTitle;
                        } else {
                            s = getString(R.string.track_has_no_title);
                        }
                        textView.setText(s);
                    }

                    separator = trackInfoView.findViewById(R.id.artist_heading);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    View separator2 = trackInfoView.findViewById(R.id.artist_line);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (separator2 != null) {
                            separator2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (separator2 != null) {
                            separator2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    separator = trackInfoView.findViewById(R.id.album_heading);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    separator2 = trackInfoView.findViewById(R.id.album_line);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (separator2 != null) {
                            separator2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (separator2 != null) {
                            separator2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    separator = trackInfoView.findViewById(R.id.year_heading);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    separator2 = trackInfoView.findViewById(R.id.year_line);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (separator2 != null) {
                            separator2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (separator2 != null) {
                            separator2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    separator = trackInfoView.findViewById(R.id.shoutcast_heading);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    separator2 = trackInfoView.findViewById(R.id.shoutcast_line);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (separator2 != null) {
                            separator2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (separator2 != null) {
                            separator2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    separator = trackInfoView.findViewById(R.id.description_heading);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    separator2 = trackInfoView.findViewById(R.id.description_line);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (separator2 != null) {
                            separator2.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout has measured the
                            // description. trackInfoScrollY is 0 after a fresh fetch and the saved
                            // offset after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    }
                                );
                            }
                        }
                    } else {
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (separator2 != null) {
                            separator2.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    return;
                }
                break;
            // Picks the fetcher. A live stream uses StreamInfoTask unless its URI equals
            // lastBadHtml, in which case empty info is shown at once. Asset items open a file
            // descriptor for AssetInfoTask, and anything else goes through RemoteInfoTask. Each
            // task is stored in trackInfoTask so cancelling the dialog can stop it.
            case GETTING_TRACK_INFO_DIALOG:
                AudioItem item = pendingAudioItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingAudioItem = item;
                            Radio76544StreamInfoListener streamInfoHandler = new Radio76544StreamInfoListener(this, item);
                            StreamInfoTask streamInfoTask = new StreamInfoTask(streamInfoHandler);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackInfo.empty());
                        return;
                    }
                    pendingAudioItem = item;
                    Radio76544MetadataListener remoteInfoHandler = new Radio76544MetadataListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(remoteInfoHandler);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset lookups get the playlist folder as a prefix: folder "music"
                            // and uri "a.mp3" open "music/a.mp3". A null or empty folder leaves
                            // the uri unchanged.
                            if (folder != null && !"".equals(folder)) path = folder + "/" + path;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingAudioItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio76544TrackInfoErrorTask(this, item));
                            }
                        }
                        return;
                    }
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteInfoHandler);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.uri});
                } else {
                    // Reaching the progress dialog without an item posts the unavailable task and
                    // records the case.
                    if (uiHandler != null) {
                        uiHandler.post(new Radio76544TrackInfoUnavailableTask(this));
                    }
                    Analytics.trackEvent(GA_ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76544_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return GA_ACTIVITY_TYPE;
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
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared ParentChecker with the fixed "material" argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity class names come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * True for any non-null text that differs from lastBadHtml, so while lastBadHtml is null every
     * non-null text counts as new. Null input gives false.
     */
    private boolean isNewBadHtml(String htmlText) {
        return htmlText != null && !htmlText.equals(lastBadHtml);
    }

    /**
     * A background of -1 leaves the controls' background untouched. The text color is always
     * passed on, and there -1 falls back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    /**
     * Cached views that the setters look up lazily. onStop nulls trackTitleView and seekBar; the
     * other references persist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * onStart binds only when the service is neither connected nor already requested, and onStop
     * resets both flags after unbinding, so each start binds once. playTrack also binds when the
     * connection is not yet up.
     */
    private boolean serviceBindRequested = false;
    private boolean serviceConnected = false;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The binder exposes the service through serviceReference. After the UI refresh, a service
        // with no playlist or an empty one gets this playlist. A service already on the same
        // playlist is adopted instead, so this activity shares the service's object and current
        // index. Pending autoplay then runs, with autoPlayTrackIndex ahead of autoPlayFirst;
        // unlike refreshPlaylistView, this path does not check whether the service is already
        // busy.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceConnected = true;
            updatePlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkRunner != null) {
                    blinkRunner.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist ap = audioService.getPlaylist();
                if (ap == null || ap.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(ap)) {
                    playlist = ap;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(ap);
                    }
                }
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag changes; audioService keeps its last reference until onDestroy nulls it.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceConnected = false;
        }
    };

    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private InfoTask boundTask;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Once bound, the service is pointed at audio_cache.dat, and the older CACHE_FILENAME is
        // merged into it and deleted.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache(CACHE_FILENAME);
        }

        // Clears the bind flag so the next onStart binds again.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            boundTask = null;
        }
    };

    /**
     * Alternates on every tick: the view is made visible when blinkOn was true and invisible when
     * it was false, then the flag flips, so two ticks make one blink cycle.
     */
    private boolean blinkOn = false;
    private BlinkTimer blinkRunner = new BlinkTimer(
        new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    if (blinkOn) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkOn = !blinkOn;
                }
            }
        }
    );
    /**
     * Tint used until applyThemeColors resolves a color.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * These flags are not reassigned anywhere in this class. So the ringtone, notification and
     * alarm entries are never added to the context menu, while the share entry is.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /**
     * Set in onServiceConnected and cleared in onDestroy. Every use checks it for null, either
     * directly or through isPlayingThisPlaylist.
     */
    private AudioService audioService;

    /**
     * Hands this playlist to the service and asks it to play the playlist's current index, or
     * index 0 when there is no playlist, with player type 3.
     */
    private void onClickPlay() {
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            int trackNum = 0;
            if (playlist != null) {
                trackNum = playlist.getCurrentIndex();
            }
            Intent ai = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            ai.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackNum);
            ai.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
            startService(ai);

            getPlayEventName();
            getActivityTitleForAnalytics();
            Analytics.sendEvent(GA_ACTIVITY_TYPE, "Play", GA_ACTIVITY_TITLE);
        }
    }

    /**
     * Returns "radio_event": GA_ACTIVITY_TYPE "Radio" in lower case plus "_event".
     */
    private static String getPlayEventName() {
        return GA_ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * prev and next go to the service when it holds this playlist. Otherwise only the local index
     * moves and the rows redraw, without starting playback. Shuffle toggles between SEQUENTIAL and
     * SHUFFLE based on getShuffleMode. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
     * starting from OFF when there is no playlist.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        int id = v.getId();
        Intent i;
        if (id == R.id.play) {
            onClickPlay();
        } else if (id == R.id.pause) {
            if (audioService != null) {
                i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(i);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(i);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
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

    /**
     * The group id encodes the action and the item id carries the track number, which
     * onContextItemSelected decodes. An invalid index adds no entries. Group 6 is track info, 1 to
     * 3 set sounds, and 4 shares.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackNumber) {
        AudioItem audioItem;
        if (playlist == null || !playlist.isValidIndex(trackNumber)) return;
        audioItem = playlist.getItem(trackNumber);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(6, trackNumber, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, trackNumber, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
            menu.add(2, trackNumber, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
            menu.add(3, trackNumber, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
            menu.add(4, trackNumber, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches on the group id, with the item id as the track number; an item id of -1 goes to
     * super. Sound entries check the write-settings permission before the storage permission.
     * Group 11 downloads and then plays through a PendingIntent, 12 downloads, 13 cancels a
     * download, and 14 and 15 play. Groups 16 and 17 pause or stop only the current track of this
     * playlist, 18 stops the track if current and resets its cached size, and 19 deletes the
     * cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem audioItem;
        int trackNumber = item.getItemId();
        if (trackNumber == -1) return super.onContextItemSelected(item);

        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackNumber);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, trackNumber);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, trackNumber);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION_SOUND, trackNumber);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, trackNumber);
                    } else {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM_SOUND, trackNumber);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackNumber);
                        if (audioItem != null) {
                            String message = describeTrack(audioItem);
                            // describeTrack already wraps its text in listening_to, so this
                            // app-name fallback applies only when that formatted string comes out
                            // empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(Radio76544.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio76544.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        pendingAudioItem = audioItem;
                        showDialog(GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case 11:
                if (playlist == null) break;

                audioItem = playlist.getItem(trackNumber);
                if (audioItem == null) break;
                if (!audioItem.isDownloadable() || audioItem.type.isLiveStream()) break;

                // Each PendingIntent gets its own request code from RequestCodes.next.
                // PendingIntents that differ only in their extras would otherwise resolve to the
                // same one and keep stale extras.
                int playbackRequestCode = com.mivorio.dev396765.app392115.RequestCodes.next();
                Playlist ap = playlist;
                String title = audioItem.title;
                Intent playbackIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY", null, this, AudioService.class);
                playbackIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackNumber);
                playbackIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                if (ap != null) {
                    playbackIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", ap.id);
                }
                // The playback intent also carries the manager's action prefix and a PendingIntent
                // for the manager's load of PLAYLIST_FILENAME.
                playbackIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX", Radio76544_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    playbackIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
                }
                Intent loadPlaylistIntent = Radio76544_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME);
                playbackIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, com.mivorio.dev396765.app392115.RequestCodes.next(), loadPlaylistIntent, 0));
                PendingIntent playbackPendingIntent = PendingIntent.getService(this, playbackRequestCode, playbackIntent, 0);
                if (playbackPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // A bound cache service downloads directly. Otherwise the same request goes out as
                // a DOWNLOAD intent with AUTOPLAY set to true and the playback PendingIntent.
                if (cacheService != null) {
                    cacheService.download(audioItem.uri, false, true, playbackPendingIntent);
                } else {
                    Intent serviceIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                    serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                    serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", playbackPendingIntent);
                    startService(serviceIntent);
                }

                getPlayEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent(GA_ACTIVITY_TYPE, "Play", GA_ACTIVITY_TITLE);
                break;
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(trackNumber);
                getPlayEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent(GA_ACTIVITY_TYPE, "Play", GA_ACTIVITY_TITLE);
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean synchCache = false;
                    // For the current track, playback stops before the cached size is reset. Other
                    // tracks only get the size reset, and only while the cache service is bound.
                    // The rows redraw whenever something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackNumber)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(trackNumber), 0);
                        }
                        synchCache = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(trackNumber), 0);
                        synchCache = true;
                    }
                    if (synchCache) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(trackNumber);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                            startService(intent);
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
     * Negative positions are ignored; every other tap plays the track and records a Play event.
     */
    @Override
    public final void onItemClick(int trackNumber) {
        if (trackNumber < 0) return;
        playTrack(trackNumber);
        getPlayEventName();
        getActivityTitleForAnalytics();
        Analytics.sendEvent(GA_ACTIVITY_TYPE, "Play", GA_ACTIVITY_TITLE);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's last status: EXPANDED re-runs the expansion and SAVED reloads with the one-day
     * limit. Any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio76544_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(OFFLINE_PLAYLISTS_MAX_AGE_MILLISECONDS);
            }
        }
    }

    /**
     * The scroll row is stored on every pause so restoreListPosition can bring it back.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Marks that a configuration change is retaining the instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        Object obj = super.onRetainCustomNonConfigurationInstance();
        return obj;
    }

    /**
     * Binds AudioService with the START action and player type 3 unless it is already bound or
     * requested. Binds AudioCacheService unless it is already bound, and registers the three
     * receivers on the local broadcast manager. updatePlayerUi does nothing while audioService is
     * still null, as on the first start.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceConnected && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent ai = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, this, AudioService.class);
            ai.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
            bindService(ai, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
            IntentFilter filter = new IntentFilter((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED"));
            filter.addAction((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"));
            filter.addAction((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED"));
            filter.addAction((PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED"));
            filter.addAction((PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR"));
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then cancels
     * cache syncing, unbinds both services, unregisters every receiver and drops the cached views
     * so the next start looks them up again. Hiding the spinner also clears any deferred request.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio76544_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            serviceBindRequested = false;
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
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any running fetch and drops the service reference; unbinding is done in onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Share is pinned as an action whenever showShareAction is set. The refresh item stays only
     * when refreshNeeded is true; it is then kept in refreshMenuItem and any deferred spinner
     * request is replayed. The result comes from the base activity's three-argument
     * onCreateOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem refreshItem;
        MenuItem shareItem;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            shareItem = menu.findItem(R.id.share);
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            refreshMenuItem = refreshItem;
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * goto_current_track only shows a toast. Share prefers the service's now-playing text plus any
     * remote URI, then the playlist's current item, then the app name. Repeat items need a
     * playlist, and shuffle items leave handled false so the base class also sees them. Refresh
     * saves the scroll row and expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.share:
                {
                    String message = "";
                    if (audioService != null && audioService.hasCurrentTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (message.length() > 0) message += " ";
                            message += audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeTrack(playlist.getCurrentItem());
                    }
                    if (message.length() == 0) {
                        message = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
                    }
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                    handled = true;
                    break;
                }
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
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                getPlayEventName();
                getActivityTitleForAnalytics();
                Analytics.sendEvent(GA_ACTIVITY_TYPE, "Refresh", GA_ACTIVITY_TITLE);
                Analytics.trackEvent(GA_ACTIVITY_TYPE, "Refresh", null);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Background pass that reconciles the AudioCacheService entry of each playlist item with file
     * presence and playback. It reads everything through the activity field and checks for
     * cancellation before each item. The result says whether any entry changed, which
     * onPostExecute uses to decide whether to redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio76544 activity;

        /**
         * A cached flag is cleared unless Wi-Fi is connected and the file exists. A DOWNLOADED
         * item with both becomes flagged as cached, and otherwise drops to NONE; for example, a
         * downloaded item while on mobile data goes to NONE. With a service present, queued items
         * start downloading when online, PLAYING or STREAMING on a track that is not current
         * becomes STOPPED, and the current track takes PLAYING, STREAMING or PAUSED from the
         * service.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean cacheChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean isWifiConnected = NetworkState.isWifi();
                boolean isOnline = NetworkState.isConnected();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, the comparison item is AudioItem.empty(),
                    // and sameTrack is only acted on together with playingPlaylist.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem itemToSync = activity.playlist.getItem(i);
                        if (itemToSync != null) {
                            String sourceUri = itemToSync.uri;
                            boolean sameTrack = itemToSync.matches(currentItem);
                            if (activity.cacheService.hasItem(sourceUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(sourceUri);
                                if (item.cached) {
                                    if (!(isWifiConnected && activity.isCachedFileAvailable(item.fileName))) {
                                        activity.cacheService.setItemFlag(sourceUri, false);
                                        cacheChanged = true;
                                    }
                                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifiConnected && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.cacheService.setItemFlag(sourceUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                // The state is read from the CacheItem fetched before the updates
                                // above, so changes made earlier in this iteration do not affect
                                // the queued check.
                                CacheItem.CacheState cis = item.state;
                                if (isOnline && cis == CacheItem.CacheState.QUEUED) {
                                    if (itemToSync.isDownloadable() && !itemToSync.type.isLiveStream()) {
                                        activity.cacheService.startDownload(itemToSync.uri);
                                    }
                                } else if ((cis == CacheItem.CacheState.PLAYING || cis == CacheItem.CacheState.STREAMING) && (!playingPlaylist || !sameTrack)) {
                                    activity.cacheService.setItemStatus(sourceUri, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            if (playingPlaylist && sameTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(sourceUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(sourceUri, CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(sourceUri, CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service, only the cached flag and the DOWNLOADED state are
                    // reconciled; items that need no change skip the cacheChanged update through
                    // continue.
                    int trackNum = activity.playlist.size();
                    for (int i = 0; i < trackNum && !isCancelled(); i++) {
                        AudioItem itemToSync = activity.playlist.getItem(i);
                        if (itemToSync != null) {
                            String sourceUri = itemToSync.uri;
                            if (activity.cacheService.hasItem(sourceUri)) {
                                CacheItem item = activity.cacheService.getCacheItem(sourceUri);
                                if (item.cached) {
                                    if (isWifiConnected && activity.isCachedFileAvailable(item.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(sourceUri, false);
                                } else {
                                    if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifiConnected && activity.isCachedFileAvailable(item.fileName)) {
                                        activity.cacheService.setItemFlag(sourceUri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(sourceUri, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            return cacheChanged;
        }

        /**
         * Redraws only when the pass changed something and was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            if (!isCancelled() && cacheChanged && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Its onReceive body is empty, and no instance is registered in this class.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}

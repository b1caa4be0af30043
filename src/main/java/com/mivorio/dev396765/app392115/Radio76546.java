/*
 * A radio screen that lists a playlist of stations or tracks in a RecyclerView and controls
 * playback through a bound AudioService. The playlist is either built at once from resource arrays
 * or loaded and expanded by Radio76546_PlaylistManager, which reports back through the broadcast
 * actions handled by PlaylistManagerReceiver. onStart binds the audio and cache services and
 * registers three local receivers; onStop unbinds and unregisters them, so every service call here
 * first checks for a connected service. The pending auto-play values autoPlayTrack and
 * autoPlayPending are used by whichever of refreshList and onServiceConnected first finds both a
 * playlist and a service. Context-menu actions lead to a track-info dialog filled by background
 * tasks, share intents, sound setting behind permission prompts, and cache download commands.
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
import android.text.format.DateUtils;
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
 * The activity is its own button click listener and also the item-click and context-menu listener
 * that refreshList passes three times to PlaylistAdapter. So list taps reach onItemClick and long
 * presses reach onCreateTrackContextMenu here.
 */
public class Radio76546 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * -1 means not yet resolved. onCreate fills it from AppUtils.getThemeId only while it is still
     * -1, and the share paths pass it to AppUtils.getAppName for their fallback text.
     */
    int themeId = -1;

    /**
     * One static checker shared by every instance; isParentReachable asks it with the "material"
     * key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;
    private int toolbarColor;

    /**
     * Supplies the resource array of class names that the base activity treats as possible parents
     * of this screen.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Lower-cases the fixed type name and adds a suffix: "Radio" becomes "radio", then
     * "radio_event".
     */
    private static String getEventKey() {
        String eventType = "Radio";
        eventType = eventType.toLowerCase();
        return eventType + "_event";
    }
    /**
     * -1 means no sound-setting request is waiting. Otherwise it holds one of the
     * VOLUME_*_REQUEST_CODE values until a permission result arrives or the settings screen
     * returns.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the playlist position chosen in the context menu, because
     * setAsSound stores its second argument (the menu item id) here. The permission callbacks then
     * pass it to setAsRingtone as the track index. -1 means nothing is pending.
     */
    private int pendingSoundType = -1;
    /**
     * Starts as STREAM but is replaced on each onStart by the value read from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76546_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private Toast toast = null;

    /**
     * The last text passed to setTrackTitle. It is saved in the instance state and shown again on
     * recreation, and it is compared with the no_track string so that a "no track" message is not
     * blanked when playback stops.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and set to null in onDestroy. Callers test it for null, directly
     * or through isPlayingThisPlaylist, before sending commands.
     */
    private AudioService audioService;
    /**
     * True between the cache connection's onServiceConnected and either a disconnect or the unbind
     * in onStop; onStart binds again only when it is false.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView trackTitleView;
    /**
     * Cancelled and cleared in onStop so a background sync does not outlive the visible screen.
     */
    private CacheSyncTask cacheTask;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Together with the three flags below, these decide which context-menu entries appear and
     * which context actions are honoured. The ringtone, notification and alarm entries start off,
     * share starts on.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;
    /**
     * Flipped on every blink tick to alternate the elapsed-time view between visible and invisible
     * while paused.
     */
    private boolean timeVisible = false;
    protected RecyclerView recyclerView;
    /**
     * Created with the activity, so it posts to the main thread. showTrackInfo relies on this to
     * move results from background info tasks back onto the UI thread.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView currentTimeView;
    protected LinearLayoutManager layoutManager;
    /**
     * The display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    /**
     * True only for a normal launch, meaning no saved state and no fromNotification extra. While
     * true, the first of refreshList or onServiceConnected that can act plays track 0 and then
     * clears it.
     */
    private boolean autoPlayPending;
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    /**
     * The index from the "AutoPlayTrack" launch extra, or -1. It takes priority over
     * autoPlayPending and is reset to -1 once it has been used.
     */
    private int autoPlayTrack = -1;
    private boolean needRefresh;
    private boolean playlistExpandable;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private InfoTask cacheObserver;

    /**
     * Reacts to audio service broadcasts by updating the title, time text, seek bar and play/pause
     * buttons. Every broadcast is ignored while the service is playing some other playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Without this guard, state from another screen's playlist would overwrite this
            // screen's controls.
            if(!isPlayingThisPlaylist())
                return;

            if("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
                int currentPlayerType = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a null or unknown name, so the service must always send
                // a PlaybackState constant name in the STATE extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch(state) {
                    // Playing: refresh the now-playing text and time, show the pause button, and
                    // end any pause blink. The time view is forced visible because the blink may
                    // have stopped while the view was hidden.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused: show the play button and start blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    // Stopped: reset the seek bar and the time to zero. The seek bar is looked up
                    // lazily because onStop drops the cached reference.
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title unless it already shows the no_track message, which is
                        // left in place.
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    // Preparing shows the pause button early so the user can cancel a stream that
                    // is still buffering, and resets progress to zero.
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if(blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Redraws every row so the adapter can mark the current track with the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
                // Both branches update the time text from the SEEK_POSITION extra (default 0);
                // only the first can also move the seek bar.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes the no_track string. While the service is
                // stopped, a non-empty text is replaced by "" unless the title already shows
                // no_track, so a stopped screen stays blank.
                String title = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
                if(title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                }
                else {
                    if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if("com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title unchanged.
                String error = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
                if(error != null)
                    setTrackTitle(error);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playlists that Radio76546_PlaylistManager has loaded or expanded, starts an
     * expansion when loading failed, and stops the refresh indicator when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // syncService is computed against the old local playlist before it is replaced. The
            // service then follows the new list only if it had no playlist or was already playing
            // this one.
            if("com.mivorio.dev396765.app392115.Radio76546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Sync the current service playlist to the newly loaded playlist?
                boolean syncService = false;
                if(audioService != null)
                    syncService = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
                // Repeat mode is carried over from the old local playlist (OFF if none), and
                // shuffle mode comes from getPlaylistMode, so a reload keeps the user's settings.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio76546_PlaylistManager.getCurrentPlaylist();
                // If the manager holds no playlist, nothing is changed.
                if(newPlaylist == null)
                    return;
                playlist = newPlaylist;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                // Lets the new playlist take the service's current index and state before the list
                // is redrawn.
                adoptServicePlaylist(playlist);
                refreshList();
                // A loaded playlist is saved again right away. The expanded case below does not
                // save here, because expandPlaylist already asked the manager to save after
                // expanding.
                savePlaylist();
                if(syncService) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                }
                updateNowPlaying();
                // After a reload while paused, the blink has to be restarted because the rows and
                // views were refreshed.
                if(audioService != null && isPlayingThisPlaylist()) {
                    if(audioService.getState() == AudioService.PlaybackState.Paused) {
                        if(blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if("com.mivorio.dev396765.app392115.Radio76546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no saved playlist could be loaded, it is rebuilt from the resource arrays
                // through the manager.
                expandPlaylist();
            }
            else if("com.mivorio.dev396765.app392115.Radio76546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Sync the current service playlist to the newly loaded playlist?
                boolean syncService = false;
                if(audioService != null)
                    syncService = (audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist);
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio76546_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylist(playlist);
                    refreshList();
                    if(syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The refresh indicator is collapsed whether or not a playlist came back.
                hideRefreshAction();
            }
            else if(!"com.mivorio.dev396765.app392115.Radio76546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app392115.Radio76546.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this branch. The STATUS extra names a
                // PlaylistStatus constant, and only ERROR_EXPANDING causes an action: ending the
                // refresh indicator.
                String statusCode = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
                if(statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch(status) {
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
     * Checks each playlist item's cache record against the files on disk and against the service's
     * playback state. It may start queued downloads, and it returns true when any record changed
     * so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it.
         */
        Radio76546 activity;

        @Override
        protected final Boolean doInBackground(Object... params) {
            // Returns false when there is no playlist or no cache service.
            if(activity.playlist == null || activity.audioCacheService == null) {
                if(activity.playlist != null) {
                    AudioCacheService service = activity.audioCacheService;
                }
                return false;
            }
            boolean itemsChanged = false;
            // cacheOK (Wi-Fi) gates every file-existence check below. When it is false, exists
            // stays false, so cached items lose their flag and DOWNLOADED items go back to NONE.
            // storageOK (any connection) gates starting queued downloads.
            boolean cacheOK = NetworkState.isWifi();
            boolean storageOK = NetworkState.isConnected();
            if(activity.audioService != null) {
                // isPlaying means the service holds this same playlist. Only then is the service's
                // current item used to match the item being played.
                boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                // When another playlist is playing, AudioItem.empty() is compared instead, so
                // doCaching is whatever matches returns for the empty item.
                AudioItem cachingItem = (isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty());
                int trackCount = activity.playlist.size();
                for(int i = 0; i < trackCount; i++) {
                    if(isCancelled())
                        break;
                    AudioItem testItem = activity.playlist.getItem(i);
                    if(testItem == null)
                        continue;
                    String startUri = testItem.uri;
                    boolean doCaching = testItem.matches(cachingItem);
                    // Make sure we have a cache record for this uri
                    if(activity.audioCacheService.hasItem(startUri)) {
                        // Does the item's finished caching flag need updating?
                        CacheItem item2 = activity.audioCacheService.getCacheItem(startUri);
                        // A record flagged as cached is checked against its file. A null or empty
                        // fileName counts as missing, and the flag is cleared.
                        if(item2.cached) {
                            boolean exists = false;
                            if(cacheOK && activity.audioCacheService != null && item2.fileName != null) {
                                // The length of the cache file name is a quick test before going to the filesystem.
                                if(item2.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getFilePath(item2.fileName));
                                    exists = file.exists();
                                }
                            }
                            if(!exists) {
                                // Clear the flag
                                activity.audioCacheService.setItemFlag(startUri, false);
                                itemsChanged = true;
                            }
                        }
                        else {
                            // Item does not have its finished caching flag set.
                            if(item2.state == CacheItem.CacheState.DOWNLOADED) {
                                // A record in DOWNLOADED state without the flag gets the flag if
                                // its file exists, or is reset to NONE if it does not. Either way
                                // the list has changed.
                                boolean exists = false;
                                if(cacheOK && activity.audioCacheService != null && item2.fileName != null) {
                                    // The length of the cache file name is a quick test before going to the filesystem.
                                    if(item2.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(item2.fileName));
                                        exists = file.exists();
                                    }
                                }
                                if(exists)
                                    activity.audioCacheService.setItemFlag(startUri, true);
                                else
                                    activity.audioCacheService.setItemStatus(startUri, CacheItem.CacheState.NONE);
                                itemsChanged = true;
                            }
                        }
                        // Does the item need to be cached?
                        CacheItem.CacheState cacheState = item2.state;
                        // Only QUEUED records start downloading, and only with a connection. Live
                        // streams and items that are not downloadable are never downloaded here.
                        boolean needsToBeCached = storageOK && cacheState == CacheItem.CacheState.QUEUED;
                        if(needsToBeCached) {
                            if(testItem.isDownloadable() && !testItem.type.isLiveStream()) {
                                activity.audioCacheService.startDownload(testItem.uri);
                            }
                        }
                        else {
                            // Is this item marked as playing or streaming that isn't?
                            if(cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A record still marked PLAYING or STREAMING is set to STOPPED
                                // unless the service is playing this playlist and this item.
                                if(!isPlaying || !doCaching) {
                                    activity.audioCacheService.setItemStatus(startUri, CacheItem.CacheState.STOPPED);
                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                    // This runs even for URIs with no cache record. The item the service is on is
                    // marked STREAMING, PLAYING or PAUSED to match the service.
                    if(isPlaying && doCaching) {
                        // Mark item playing
                        if(activity.audioService.isPlaying()) {
                            if(activity.audioService.isStreaming())
                                activity.audioCacheService.setItemStatus(startUri, CacheItem.CacheState.STREAMING);
                            else
                                activity.audioCacheService.setItemStatus(startUri, CacheItem.CacheState.PLAYING);
                            itemsChanged = true;
                        }
                        else if(activity.audioService.isPaused()) {
                            activity.audioCacheService.setItemStatus(startUri, CacheItem.CacheState.PAUSED);
                            itemsChanged = true;
                        }
                    }
                }
            }
            else {
                // AudioService not connected: only sync the cached flags
                int trackCount = activity.playlist.size();
                // Without a service only the finished-caching flags are synced; no download is
                // started and no playing state is set.
                for(int i = 0; i < trackCount; i++) {
                    if(isCancelled())
                        break;
                    AudioItem testItem = activity.playlist.getItem(i);
                    if(testItem == null)
                        continue;
                    String startUri = testItem.uri;
                    // Make sure we have a cache record for this uri
                    if(activity.audioCacheService.hasItem(startUri)) {
                        // Does the item's finished caching flag need updating?
                        CacheItem item2 = activity.audioCacheService.getCacheItem(startUri);
                        if(item2.cached) {
                            boolean exists = false;
                            if(cacheOK && activity.audioCacheService != null && item2.fileName != null) {
                                // The length of the cache file name is a quick test before going to the filesystem.
                                if(item2.fileName.length() > 0) {
                                    File file = new File(activity.audioCacheService.getFilePath(item2.fileName));
                                    exists = file.exists();
                                }
                            }
                            if(!exists) {
                                // Clear the flag
                                activity.audioCacheService.setItemFlag(startUri, false);
                                itemsChanged = true;
                            }
                        }
                        else {
                            // Item does not have its finished caching flag set.
                            if(item2.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if(cacheOK && activity.audioCacheService != null && item2.fileName != null) {
                                    // The length of the cache file name is a quick test before going to the filesystem.
                                    if(item2.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(item2.fileName));
                                        exists = file.exists();
                                    }
                                }
                                if(exists)
                                    activity.audioCacheService.setItemFlag(startUri, true);
                                else
                                    activity.audioCacheService.setItemStatus(startUri, CacheItem.CacheState.NONE);
                                itemsChanged = true;
                            }
                        }
                    }
                }
            }
            // True if any flag or state was written during the pass.
            return itemsChanged;
        }

        @Override
        protected final void onCancelled() {

        }

        @Override
        protected final void onPostExecute(Boolean itemsChanged) {
            // A cancelled task never touches the views, which may already be gone after onStop.
            if(isCancelled())
                return;
            if(itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * serviceBound tracks a live audio connection. bindPending stops onStart from calling
     * bindService again before the first connection arrives. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Once connected, the service's playlist and this screen's playlist are brought together, and
     * any pending auto-play is run.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through serviceReference.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateNowPlaying();
            if(audioService != null && isPlayingThisPlaylist())
                if(audioService.getState() == AudioService.PlaybackState.Paused)
                    if(blinkTimer != null)
                        blinkTimer.start();
            if(playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // An empty or missing service playlist is replaced by this one without auto-play,
                // so connecting never starts sound by itself.
                if(oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(Radio76546.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else {
                    // If the service already holds the same playlist, that instance is adopted, so
                    // its current index and state drive the list rows.
                    if(playlist.isSamePlaylist(oldPlaylist)) {
                        Playlist newPlaylist = oldPlaylist;
                        if(newPlaylist != null) {
                            playlist = newPlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.setPlaylist(newPlaylist);
                        }
                    }
                }
                // Pending auto-play is used here only when a playlist exists; otherwise
                // refreshList uses it later. With AutoPlayTrack=4, playTrack(4) runs and both
                // pending values are cleared. With no track but a normal launch, track 0 plays.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else {
                    if(autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // Sets the shared cache file and then merges this screen's own cache file into it,
            // which mergeAndDeleteCache by its name also removes.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio76546_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            cacheObserver = null;
        }
    };

    // Toggles the elapsed time view on and off while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick shows the view when timeVisible is true and hides it otherwise, then flips
            // the flag, so visibility alternates once per tick.
            if(currentTimeView != null) {
                if(timeVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Tints the play, pause and stop icons and the title and time text with primaryColor. An
     * argument of -1 means the primary colour is taken from the toolbar_theme attribute; if that
     * attribute is 0, primaryColor keeps its previous value.
     */
    private void applyToolbarColors(int indicatorColor) {
        if(indicatorColor == -1) {
            int themeId = ThemeUtils.resolveAttribute(Radio76546.this, R.attr.toolbar_theme);

            // Material themes
            if(themeId != 0) {
                indicatorColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio76546.this, themeId));
                primaryColor = indicatorColor;
            }
        }
        else {
            primaryColor = indicatorColor;
        }
        // secondaryColor starts equal to primary and is derived from the themed context when a
        // toolbar theme exists. This method paints only with primaryColor.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.resolveAttribute(Radio76546.this, R.attr.toolbar_theme);

        // Material themes
        if(themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Radio76546.this, themeId), primaryColor);
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if(playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if(pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if(timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if(stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // implements ItemClickListener
    @Override
    public void onItemClick(int trackIndex) {
        // Negative positions (no valid row) are ignored; otherwise the tapped track plays and a
        // "Play" analytics event is sent.
        if(trackIndex < 0)
            return;
        playTrack(trackIndex);
        String eventKey = getEventKey();
        String label = getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio76546");
    }

    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Menu group ids choose the action and the item id carries the playlist position, which
        // onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share.
        if(playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem item = playlist.getItem(position);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            // Track info is offered only when the row resolves to an item; otherwise the header
            // falls back to a generic title.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone entry also needs a phone radio, as hasTelephony reports.
        if(ringtoneEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if(notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if(alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if(shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager service to read the named JSON playlist with a maximum age. The outcome
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
        Intent playlistManagerIntent = new Intent("com.mivorio.dev396765.app392115.Radio76546.PlaylistManager.action.LOAD", null, Radio76546.this, Radio76546_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio76546_playlist.json");
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistManagerIntent);
    }

    private String describeItem(AudioItem item) {
        // Builds "title (album, artist, year)" using only the parts present, then appends the URI
        // for remote items. For example, title "Song", album "A", year "1999" and no artist give
        // "Song (A, 1999)". With no title, only the URI is used. The result is wrapped in the
        // listening_to string.
        String itemText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    itemText = itemText + title + " (";
                    if(hasAlbum) {
                        itemText = itemText + album;
                        if(hasArtist) {
                            itemText = itemText + ", " + artist;
                        }
                        if(hasYear)
                            itemText = itemText + ", " + year;
                    }
                    else if(hasArtist) {
                        itemText = itemText + artist;
                        if(hasYear)
                            itemText = itemText + ", " + year;
                    }
                    else if(hasYear)
                        itemText = itemText + year;
                    itemText = itemText + ")";
                }
                else
                    itemText = itemText + title;
                // For remote items the URI follows after a space, for example "Song (A, 1999) "
                // followed by the URI.
                if(item.isRemote()) {
                    if(itemText.length() > 0)
                        itemText = itemText + " ";
                    itemText = itemText + item.uri;
                }
            }
            else {
                String startUri = item.uri;
                if(startUri != null && startUri.length() > 0)
                    itemText = item.uri;
            }
        }
        return getString(R.string.listening_to, itemText);
    }

    private static boolean isExternalStorageMounted() {
        // True only in the MEDIA_MOUNTED state; read-only or removed storage returns false.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String getSoundTypeName(int soundType) {
        int nameId;
        // The cases match RingtoneManager's TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
        // TYPE_ALARM (4), which setAsRingtone passes in. Any other value throws.
        switch(soundType) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
        }
        return getString(nameId);
    }

    private void refreshList() {
        // Creates the adapter on first use and otherwise swaps in the current playlist, then
        // restores the saved scroll position and uses any pending auto-play.
        if(recyclerView == null)
            return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter == null) {
            adapter = new PlaylistAdapter(Radio76546.this, Radio76546.this, Radio76546.this, playlist, R.layout.audio_list_row_radio76546);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter pAdapter = ((PlaylistAdapter) adapter);
            if(pAdapter != null)
                pAdapter.setPlaylist(playlist);
        }
        restoreListPosition();
        // Start playing a pending track if the service is not already playing this playlist

        if(playlist != null && audioService != null) {
            // Play the pending track index, if available, or...
            if(autoPlayTrack >= 0) {
                // Pending playback starts only if the service is stopped, or is paused on a
                // different playlist, so playback already running is never interrupted.
                boolean synced = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isStopped = audioService.isStopped();
                boolean isDifferent = audioService.isPaused() && !synced;
                if(isStopped || isDifferent)
                    playTrack(autoPlayTrack);
                // The explicit track request is used up whether or not it actually played.
                autoPlayTrack = -1;
            }
            else {
                // ...if a pending start flag is set, play the first track if we are able
                if(autoPlayPending) {
                    boolean synced = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isStopped = audioService.isStopped();
                    boolean isDifferent = audioService.isPaused() && !synced;
                    if(isStopped || isDifferent)
                        playTrack(0);
                }
            }
            // Cleared whenever both playlist and service exist, so a normal launch tries to
            // auto-play at most once.
            autoPlayPending = false;
        }
    }

    private void playTrack(int trackIndex) {
        // The local current index is set first so the adapter and the service see the chosen
        // track.
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if(adapter != null)
            item = (AudioItem) adapter.getItem(trackIndex);
        if(item != null) {
            if(audioService != null) {
                // Hands the playlist to the service without auto-play, then sends the play action
                // with TRACK_INDEX. Nothing happens when the service is not connected or the
                // adapter has no item at that index.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio76546.this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // Dropping the cached title view lets updateNowPlaying's trackTitleView == null
                // check write the new now-playing text.
                trackTitleView = null;
                // If the connection was lost, the play intent is also used to bind again.
                if(!serviceBound) {
                    bindPending = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                    updateNowPlaying();
            }
        }
    }

    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Clears the fetch state right away, then posts the dialog change to the main thread,
        // because the info listeners may call this from another thread. The analytics label
        // depends on whether the URI differs from lastBadHtml.
        trackInfoTask = null;
        trackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(AUDIO_DIALOG_TRACK_INFO);
                    boolean isNewBadHtml = isNewBadHtml(item.uri);
                    Analytics.trackEvent("Radio", "Show Track Info", (isNewBadHtml ? "Valid 7.html" : "Invalid 7.html"));
                }
            });
        }
    }

    static void showTrackInfoOf(Radio76546 radio, AudioItem item, TrackInfo info) {
        // Package-level access so the separate listener and task classes can reach private members
        // of this activity.
        radio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Radio76546 radio) {
        // Resets the dialog scroll so the next info dialog opens at the top; it always returns 0.
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio76546 radio) {
        radio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio76546 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    private void setTrackInfo(AudioItem item, TrackInfo info) {
        // TrackInfo.empty() is compared by identity and treated like null, which gives a
        // title-only dialog.
        if(info != null && info != TrackInfo.empty()) {
            String br = System.getProperty("line.separator");
            // A non-empty song title goes under the item title after two line separators, for
            // example "Station", a blank line, then "Song".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + br + br + info.getSongTitle() : item.title;
            // Status 0 shows offline and any other value online, followed by listener counts,
            // peak, maximum and bitrate, one per line.
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + br
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + br
                    + getString(R.string.metadata_peak_listeners, info.peakListeners) + br
                    + getString(R.string.metadata_max_listeners, info.maxListeners) + br
                    + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always empty here, so onPrepareDialog hides those sections
        // for radio items.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void adoptServicePlaylist(Playlist newPlaylist) {
        // Passes the new playlist to the service, after first carrying over the service's current
        // track and playback state when both describe the same playlist.
        if(audioService != null && newPlaylist != null) {
            // Adopt the service playlist, if appropriate
            Playlist oldPlaylist = audioService.getPlaylist();
            if(oldPlaylist != null) {
                Playlist.prepare();
                // The index is remapped only when the service's playlist is not the local one. A
                // service playing an unrelated playlist causes an early return, so the service is
                // left untouched.
                if(!oldPlaylist.equals(playlist)) {
                    if(!oldPlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // The service's index is kept if it still points at the service's current
                    // item. Otherwise the item is looked up in the new list, first by item and
                    // then by URI. For example, a track at index 2 that moved to 5 after expansion
                    // is found at 5.
                    int trackIndex = oldPlaylist.getCurrentIndex();
                    if(trackIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        // Try to find the new track index
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if(trackIndex == -1)
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            trackIndex = -1;
                    }
                    // An index that was not found (-1) leaves the new playlist's own current index
                    // as it was.
                    if(newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // The service's playback state is copied so the rows show playing or paused
                // correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: a pending sound request goes ahead if permission is
        // now granted and is dropped if not.
        if(requestCode == WRITE_SETTINGS_REQUEST_CODE) {
            if(canWriteSettings()) {
                if(pendingRequestCode != -1 && pendingSoundType != -1)
                    setAsSound(pendingRequestCode, pendingSoundType);
            }
            else {
                pendingRequestCode = -1;
                pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setAsRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: external storage, a valid item, not a live stream, and a phone
        // radio for ringtones. Each failure shows a toast and stops.
        if(!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if(playlist != null) {
            AudioItem item = null;
            if(playlist.isValidIndex(trackIndex))
                item = playlist.getItem(trackIndex);
            if(item != null) {
                if(item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The actual work is done by SetRingtoneService, which gets the item, the playlist
                // folder and the RingtoneManager type.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    private void updateNowPlaying() {
        // Returns early unless the service is on this playlist, so another screen's playback is
        // not shown here.
        if(audioService == null)
            return;
        if(!isPlayingThisPlaylist()) {
            return;
        }
        // The title is written only when the cached view was dropped, for example after playTrack
        // or onStop.
        if(audioService.hasCurrentTrack()) {
            if(trackTitleView == null)
                setTrackTitle(audioService.getNowPlayingText());

            int currentPos = audioService.getPosition();
            // A position of -1 means unknown and is shown as "0:00".
            setTimeText((currentPos != -1 ? TimeFormatter.format(currentPos) : "0:00"));

            // Starts the once-a-second progressUpdater loop while playing.
            if(audioService.isPlaying() && currentTimeView != null)
                currentTimeView.postDelayed(progressUpdater, 1000);
        }
        else
            setTimeText("0:00");
        updatePlayPauseButtons(audioService.isPlaying());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled decides whether super also processes the item. Repeat items count as handled
        // only when a playlist exists.
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Shuffle items return false, so super.onOptionsItemSelected still receives them.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // it.
                saveListPosition();
                expandPlaylist();
                String eventKey = getEventKey();
                String label = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio76546");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.goto_current_track:
                // This option only shows a toast and never scrolls.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.share: {
                String shareText = "";
                // The share text comes from the service's current track when there is one, with
                // the stream URI added for remote items.
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String track = audioService.getNowPlayingText();
                    if(track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, track);
                    }
                    AudioItem streamItem = audioService.getCurrentItem();
                    if(streamItem != null && streamItem.isRemote()) {
                        if(shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + streamItem.uri;
                    }
                }
                else {
                    // Fall back to the playlist's current track
                    if(playlist != null && playlist.getCurrentIndex() != -1) {
                        // Without a service track, the share text describes the playlist's current
                        // item.
                        shareText = describeItem(playlist.getCurrentItem());
                    }
                }
                // If no text, make up something
                if(shareText.length() == 0) {
                    // The last fallback names the app, using the theme resolved in onCreate.
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
            }
            break;
            case R.id.stop:
                if(audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, Radio76546.this, audioService.getClass());
                    startService(playIntent);
                }
                handled = true;
                break;
        }
        // Unhandled items, and the shuffle items, go on to the base activity.
        return handled || super.onOptionsItemSelected(item);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The mode goes to the service, to the local playlist and to preferences, so it survives a
        // restart.
        if(audioService != null)
            audioService.setRepeatMode(mode);
        if(playlist != null)
            playlist.repeatMode = mode;
        // commit writes synchronously on the main thread.
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMessage) {
        // The service may hold a different Playlist instance, so both are updated. The stored
        // PLAYLIST_MODE is what getPlaylistMode reads first.
        if(playlist != null)
            playlist.shuffleMode = mode;
        Playlist audioPlaylist = null;
        if(audioService != null)
            audioPlaylist = audioService.getPlaylist();
        if(audioPlaylist != null)
            audioPlaylist.shuffleMode = mode;
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Called before each showing of a dialog. For track info it fills the views from the
        // trackInfo* strings, and for the progress dialog it starts the background fetch.
        if(id == AUDIO_DIALOG_TRACK_INFO) {
            if(showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if(titleView != null)
                    titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                View artistHeadingLayout = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, shoutcast, description) shows its heading,
                // divider and text only when its string is non-empty; otherwise all three are set
                // to GONE.
                if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if(artistHeadingLayout != null)
                        artistHeadingLayout.setVisibility(View.VISIBLE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if(artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(artistHeadingLayout != null)
                        artistHeadingLayout.setVisibility(View.GONE);
                    if(artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if(artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                View albumHeadingLayout = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if(albumHeadingLayout != null)
                        albumHeadingLayout.setVisibility(View.VISIBLE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if(albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(albumHeadingLayout != null)
                        albumHeadingLayout.setVisibility(View.GONE);
                    if(albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if(albumView != null)
                        albumView.setVisibility(View.GONE);
                }
                View yearHeadingLayout = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0) {
                    if(yearHeadingLayout != null)
                        yearHeadingLayout.setVisibility(View.VISIBLE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if(yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(yearHeadingLayout != null)
                        yearHeadingLayout.setVisibility(View.GONE);
                    if(yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if(yearView != null)
                        yearView.setVisibility(View.GONE);
                }
                View shoutcastHeadingLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if(shoutcastHeadingLayout != null)
                        shoutcastHeadingLayout.setVisibility(View.VISIBLE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if(shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(shoutcastHeadingLayout != null)
                        shoutcastHeadingLayout.setVisibility(View.GONE);
                    if(shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if(shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }
                View descriptionHeadingLayout = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if(descriptionHeadingLayout != null)
                        descriptionHeadingLayout.setVisibility(View.VISIBLE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if(descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            // The saved scroll offset is applied after layout, because scrolling
                            // before the text is measured would have no effect.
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
                    if(descriptionHeadingLayout != null)
                        descriptionHeadingLayout.setVisibility(View.GONE);
                    if(descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if(descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
            else
                return;
        }
        else if(id == AUDIO_DIALOG_GETTING_TRACK_INFO) {
            // trackInfoItem is set by the context menu or restored in onCreate. A null item shows
            // the unavailable message instead.
            final AudioItem item = trackInfoItem;
            if(item != null) {
                // See if it's a stream
                if(item.type.isLiveStream()) {
                    // A stream whose URI equals lastBadHtml skips the metadata fetch and shows
                    // basic info right away.
                    if(isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        Radio76546StreamInfoListener reporter = new Radio76546StreamInfoListener(this, item);
                        StreamInfoTask metadataTask = new StreamInfoTask(reporter);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    // Streams that are not fetched go straight to the result dialog with empty
                    // info.
                    showTrackInfo(item, TrackInfo.empty());

                    return;
                }
                // Non-stream items keep trackInfoItem set while a metadata task runs, so the state
                // survives recreation.
                trackInfoItem = item;
                Radio76546MetadataListener task = new Radio76546MetadataListener(this, item);

                // Assets are read through a file descriptor from the app's asset manager.
                if(item.isAsset()) {
                    // Use the Assets by file descriptor
                    AssetInfoTask localTask = new AssetInfoTask(task);
                    trackInfoTask = localTask;
                    try {
                        String fName = item.uri;
                        String assetPath = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the item URI. For example,
                        // folder "radio" and "a.mp3" give "radio/a.mp3"; an empty or null folder
                        // gives "a.mp3".
                        if(assetPath == null || "".equals(assetPath))
                            assetPath = fName;
                        else
                            assetPath = assetPath + "/" + fName;
                        // AssetManager.openFd throws IOException for a missing or compressed
                        // asset, which leads to the catch below.
                        localTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    }
                    catch(IOException e) {
                        // On failure the pending state is cleared and the error task is posted to
                        // the main thread.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if(handler != null) {
                            handler.post(new Radio76546TrackInfoErrorTask(this, item));
                        }
                        return;
                    }
                }
                // Any other item is read remotely from its URI.
                RemoteInfoTask remoteTask = new RemoteInfoTask(task);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
            }
            else {
                if(handler != null) {
                    // The unavailable-info task is posted rather than run directly.
                    handler.post(new Radio76546TrackInfoUnavailableTask(this));
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the track-info dialog around a view kept in trackInfoView, and an indeterminate
        // progress dialog whose cancel stops the running fetch.
        Dialog dialog;
        switch(id) {
            case AUDIO_DIALOG_TRACK_INFO:
                LayoutInflater trackInfoInflater = LayoutInflater.from(this);
                // trackInfoView is kept so onPrepareDialog and onSaveInstanceState can reach its
                // children.
                trackInfoView = trackInfoInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing with OK or Back clears showingTrackInfo, so recreation does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case AUDIO_DIALOG_GETTING_TRACK_INFO:
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                ((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the task with interruption and removes the dialog so
                        // the next request builds a fresh one.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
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

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service is playing this playlist; otherwise the
        // play button shows. When both views are found, exactly one of them is visible.
        final boolean showPause = playing && isPlayingThisPlaylist();

        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null) {
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null) {
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves a pending fetch's item, the last skipped stream URI, the dialog text, and the
        // refresh and status flags, all read back in onCreate.
        if(trackInfoItem != null)
            outState.putParcelable(EXTRA_GETTING_TRACK_INFO, trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean(EXTRA_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live dialog only while it is showing.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollViewLayout = trackInfoView.findViewById(R.id.scrollview);
            if(scrollViewLayout != null) {
                trackInfoScrollY = scrollViewLayout.getScrollY();
                outState.putInt(EXTRA_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(EXTRA_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(EXTRA_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(EXTRA_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(EXTRA_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(EXTRA_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(EXTRA_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(EXTRA_START_PROGRESS_WHEN_READY, progressPending);
        outState.putBoolean(EXTRA_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(EXTRA_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding it.
        if(playlistExpandable && !Radio76546_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Both services are unbound and all receivers removed here, mirroring onStart, so each
        // start registers exactly once.
        if(serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cached views are dropped so they are looked up again on the next start.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private void setTimeText(String text) {
        // The view is found on first use; if it is absent the text is skipped.
        if(currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(text);
    }

    // Refreshes the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {

        // Runs once and reposts itself 1000 ms later for as long as the service is playing, so the
        // loop ends by itself on pause or stop.
        @Override
        public void run() {
            // Without a service the loop ends without reposting.
            if(audioService == null) {
                return;
            }
            if(seekBar != null) {
                int currentPos = audioService.getPosition();
                // A position of -1 shows "0:00" and is passed to the seek bar as is.
                if(currentPos != -1) {
                    seekBar.setProgress(currentPos);
                    setTimeText(TimeFormatter.format(currentPos));
                }
                else {
                    seekBar.setProgress(currentPos);
                    setTimeText("0:00");
                }
                // The repost goes through the seek bar when present and through the time view
                // otherwise.
                if(audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
            else {
                int currentPos = audioService.getPosition();
                if(currentPos != -1)
                    setTimeText(TimeFormatter.format(currentPos));
                else
                    setTimeText("0:00");
                if(audioService.isPlaying())
                    currentTimeView.postDelayed(progressUpdater, 1000);
            }
        }
    };

    @Override
    public void onStart() {
        // The audio bind sends the START action with the stream player type. It is requested only
        // when neither bound nor already pending.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound) {
            if(!bindPending) {
                bindPending = true;
                Intent intent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, Radio76546.this, AudioService.class);
                intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        // The cache service is bound on every start that is not already bound.
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop sets the
        // fields back to null.
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.Radio76546.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio76546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio76546.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio76546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio76546.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // On a first start the service is usually not connected yet, so this often returns at
        // once; onServiceConnected repeats the call.
        updateNowPlaying();
    }

    private void showToast(String toastMessage) {
        if(toastMessage != null && toastMessage.length() > 0) {
            // One Toast is reused, so a new message replaces the one showing instead of queuing
            // behind it.
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private boolean isPlayingThisPlaylist() {
        // True only with a connected service and a local playlist that isSamePlaylist judges equal
        // to the service's.
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Dialog ids for showDialog and removeDialog: 2 is the info result and 3 is the fetch
     * progress.
     */
    private static final int AUDIO_DIALOG_TRACK_INFO = 2;
    private static final int AUDIO_DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True while the info dialog is open; saved so a recreated screen knows about it.
     */
    boolean showingTrackInfo;
    /**
     * The description scroll offset in pixels, captured in onSaveInstanceState and applied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Keys for the saved instance state, written in onSaveInstanceState and read in onCreate.
     */
    private static final String EXTRA_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String EXTRA_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String EXTRA_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String EXTRA_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String EXTRA_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String EXTRA_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String EXTRA_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String EXTRA_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String EXTRA_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String EXTRA_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String EXTRA_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String EXTRA_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String EXTRA_STATUS_TEXT = "StatusText";
    private View trackInfoView;

    private SharedPreferences getPrefs() {
        // A named preferences file holding the repeat and shuffle modes; the list position uses
        // getPreferences instead.
        return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {

        final Playlist.ShuffleMode SHUFFLE_MODE_DEFAULT = Playlist.ShuffleMode.SEQUENTIAL;
        SharedPreferences prefs = getPrefs();
        // Order: saved preference, local playlist, service, then SEQUENTIAL. Enum.valueOf throws
        // if the stored name is not a ShuffleMode constant.
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if(mode == null) {
            if(playlist != null)
                mode = playlist.shuffleMode;
            else if(audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else
                mode = SHUFFLE_MODE_DEFAULT;
        }
        return mode;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The broadcast manager must exist before onStart, which registers receivers with it.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(Radio76546.this);

        setToolbarTitle(R.string.Radio76546_activity_title);

        // Radio(stream) controls
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The stream controls layout is inflated into the stub, and the stub is hidden if nothing
        // was inflated.
        if(controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(android.view.View.NO_ID);
            View inflatedView = controlsStub.inflate();
            if(inflatedView == null)
                controlsStub.setVisibility(View.GONE);
        }
        // The buttons are found here and routed to onClick.
        if(playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        if(stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if(stopButton != null)
            stopButton.setOnClickListener(this);

        // Hardware volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);


        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // A theme id resolved earlier is kept as it is.
        if(themeId == -1)
            themeId = AppUtils.getThemeId(Radio76546.this);

        boolean trackInfoPending = false;
        // Restores the track-info state, status text and refresh flags. A saved item means a fetch
        // was under way, and that affects the playlist's maximum age below.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(EXTRA_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable(EXTRA_GETTING_TRACK_INFO);
            if(trackInfoItem != null)
                trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString(EXTRA_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(EXTRA_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(EXTRA_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(EXTRA_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(EXTRA_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(EXTRA_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(EXTRA_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(EXTRA_STATUS_TEXT);
            if(statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean(EXTRA_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(EXTRA_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(EXTRA_PLAYLIST_IS_EXPANDABLE);
        }

        // A launch from a notification or a recreation with saved state does not auto-play track
        // 0.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // For example, after a rotation savedInstanceState is non-null, so launchedNormally and
        // autoPlayPending are false.
        boolean launchedNormally = (savedInstanceState == null && !fromNotification);
        autoPlayPending = launchedNormally;
        // While the manager is idle, an expandable playlist is loaded asynchronously, and a fixed
        // one is built here at once from the resource arrays and shown.
        if(!Radio76546_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(Radio76546.this, R.array.Radio76546_track_types, R.array.Radio76546_track_files);
            if(playlistExpandable) {
                needRefresh = true;
                long maxAgeMillis;
                // Normally a saved playlist up to a day old is accepted. When an info dialog is
                // shown or pending, 0 is passed as the maximum age.
                if(!showingTrackInfo && !trackInfoPending)
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                else
                    maxAgeMillis = 0;
                loadPlaylist(maxAgeMillis);
            }
            else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio76546/radio_playlist_0";
                builder = builder.fromResources(this, R.array.Radio76546_track_files, R.array.Radio76546_track_titles, R.array.Radio76546_track_descriptions, R.array.Radio76546_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        }
        else {
            // While the manager is busy, results come by broadcast. Only a fresh launch recomputes
            // the expandable flags, and a running expansion shows the refresh indicator.
            if(savedInstanceState == null)
                needRefresh = playlistExpandable = Playlist.isExpandable(Radio76546.this, R.array.Radio76546_track_types, R.array.Radio76546_track_files);
            if(Radio76546_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Reads the current display rotation into lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // -1 asks for theme-derived colours before any toolbar swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch and drops the service reference before the base teardown.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // A swatch of -1 leaves the controls background as it is; the text colour still goes to
        // applyToolbarColors, where -1 falls back to the theme.
        if(swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if(musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(swatchTextColor);
    }

    // Implements user handling of On Click events
    @Override
    public void onClick(View v) {
        // Play resends the playlist with the current index (0 without a playlist). Pause and stop
        // forward to the service. Prev and next either command the service or only move the local
        // cursor.
        if(v == null)
            return;
        int id = v.getId();
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, Radio76546.this, audioService.getClass());
                // The index comes from the local playlist, so a track picked with prev or next
                // while nothing plays starts here.
                playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                startService(playIntent);

                String eventKey = getEventKey();
                String label = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio76546");
            }
        }
        else if(id == R.id.pause) {
            if(audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio76546.this, audioService.getClass());
                startService(pauseIntent);
            }
        }
        else if(id == R.id.stop) {
            if(audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio76546.this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if(id == R.id.prev) {
            // Prev and next go to the service only while it is playing this playlist; otherwise
            // only the highlighted row moves.
            if(isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, Radio76546.this, audioService.getClass());
                startService(prevIntent);
            }
            else {
                if(playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(Radio76546.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if(id == R.id.next) {
            if(isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, Radio76546.this, audioService.getClass());
                startService(nextIntent);
            }
            else {
                if(playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(Radio76546.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode newMode = getPlaylistMode();
            // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode and shows a toast.
            if(newMode == Playlist.ShuffleMode.SEQUENTIAL) {
                newMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_on));
            }
            else {
                newMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(newMode, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode newMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles the repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF with a toast for each
            // step.
            switch(newMode) {
                case OFF:
                    newMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    newMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    newMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no playlist position and goes straight to super.
        if(itemId == -1)
            return super.onContextItemSelected(item);
        int groupId = item.getGroupId();
        // The group id picks the action and itemId is the playlist position set in
        // onCreateTrackContextMenu. Known groups return true even when a guard skips the action.
        switch(groupId) {
            case 1:
                // Groups 1 to 3 need their feature flag. They go to setAsSound when settings can
                // be written and to the settings permission prompt when not; both keep the
                // position in pendingSoundType.
                if(ringtoneEnabled)
                    if(canWriteSettings())
                        setAsSound(VOLUME_RINGTONE_REQUEST_CODE, itemId);
                    else
                        requestWriteSettingsPermission(VOLUME_RINGTONE_REQUEST_CODE, itemId);
                break;
            case 2:
                if(notificationEnabled)
                    if(canWriteSettings())
                        setAsSound(VOLUME_NOTIFICATION_REQUEST_CODE, itemId);
                    else
                        requestWriteSettingsPermission(VOLUME_NOTIFICATION_REQUEST_CODE, itemId);
                break;
            case 3:
                if(alarmEnabled)
                    if(canWriteSettings())
                        setAsSound(VOLUME_ALARM_REQUEST_CODE, itemId);
                    else
                        requestWriteSettingsPermission(VOLUME_ALARM_REQUEST_CODE, itemId);
                break;
            case 4:
                if(shareEnabled) {
                    Intent shareIntent = null;
                    // Group 4 shares describeItem's text for the row, with an app-name fallback,
                    // or shows a toast for a missing playlist or item.
                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(itemId);
                        if(item2 != null) {
                            String itemText = describeItem(item2);
                            // If no text, make up something
                            if(itemText.length() == 0) {
                                itemText = getString(R.string.listening_to, AppUtils.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
                        }
                        else
                            Toast.makeText(Radio76546.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(Radio76546.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if(shareIntent != null)
                        startActivity(shareIntent);
                }
                break;
            case 6:
                // Group 6 stores the item and shows the progress dialog, and onPrepareDialog then
                // starts the fetch.
                if(playlist != null) {
                    AudioItem trackInfoAudioItem = playlist.getItem(itemId);
                    if(trackInfoAudioItem != null) {
                        trackInfoItem = trackInfoAudioItem;
                        showDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case 11:
                // Download, then play
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    // Group 11 downloads and then plays. Only downloadable items that are not live
                    // streams qualify.
                    if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent takes its own request code from RequestCodes.next(),
                        // so they do not replace one another.
                        int id = RequestCodes.next();
                        Playlist contextMenuPlaylist = playlist;
                        String trackTitle = selectedItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY", null, Radio76546.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                        if(contextMenuPlaylist != null)
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", contextMenuPlaylist.id);
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX", Radio76546_PlaylistManager.getActionPrefix());
                        if(trackTitle != null && !trackTitle.isEmpty())
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", trackTitle);
                        Intent playlistIntent = Radio76546_PlaylistManager.createLoadIntent(this, "Radio76546_playlist.json");
                        // The play intent carries a PendingIntent that reloads the saved playlist,
                        // so the service can rebuild the list later.
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                        // The play request is wrapped for the cache service to fire once the
                        // download finishes. A bound cache service is called directly; otherwise a
                        // DOWNLOAD intent with AUTOPLAY starts it.
                        PendingIntent pendingIntent = PendingIntent.getService(this, id, playIntent, 0);
                        if(pendingIntent != null) {
                            if(audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", selectedItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }

                            String eventKey = getEventKey();
                            String label = getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio76546");
                        }
                        else
                            Toast.makeText(Radio76546.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case 12:
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if(audioCacheService != null)
                            audioCacheService.startDownload(selectedItem.uri);
                        else {
                            Intent cancelIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cancelIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", selectedItem.uri);
                            cancelIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
                            startService(cancelIntent);
                        }
                    }
                }
                break;
            case 13:
                if(playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem != null)
                        audioCacheService.cancelDownload(selectedItem.uri);
                }
                break;
            // Group 14 falls through into 15, so both play the chosen position.
            case 14:
                // Play from Here
            case 15: {
                // Play
                playTrack(itemId);
                String eventKey = getEventKey();
                String label = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio76546");
                break;
            }
            // Groups 16 and 17 act only when the chosen row is the current track of the playlist
            // the service is playing.
            case 16:
                // Pause
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Radio76546.this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                // Stop
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Radio76546.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Clear Download

                if(audioService != null && playlist != null) {
                    boolean notifyDataSetChanged = false;
                    // Group 18 stops playback first when this row is the one playing, then sets
                    // the cached size to 0 and redraws.
                    boolean isPlayingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if(isPlayingThisTrack) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if(audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        notifyDataSetChanged = true;
                    }
                    else if(audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        notifyDataSetChanged = true;
                    }
                    // Update playlist
                    if(notifyDataSetChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Delete Download
                if(playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if(selectedItem != null) {
                        // Group 19 deletes the cached file directly when the cache service is
                        // bound, or through a DELETE intent otherwise.
                        if(audioCacheService != null)
                            audioCacheService.deleteCache(selectedItem.uri);
                        else {
                            Intent deleteCacheIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteCacheIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", selectedItem.uri);
                            startService(deleteCacheIntent);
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
     * The item whose info is being fetched or is about to be; saved in the instance state.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so a cancel or onDestroy can stop it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stream URI whose info page was judged bad. It is declared volatile, so a write made on any
     * thread is visible to isNewBadHtml.
     */
    volatile String lastBadHtml;

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable screen the ad is refreshed, and the manager's saved status
        // decides whether to expand again or to reload a playlist up to a day old.
        if(playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio76546_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position and playback cursor are saved on every pause, ready for
        // restoreListPosition.
        saveListPosition();
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the screen is being recreated for a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so saved state still carries the
        // title.
        statusText = title;
        if(trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(title);
    }

    private boolean isNewBadHtml(String url) {
        // False for a null URL and for the URL last recorded as bad; true otherwise.
        return (url != null && !url.equals(lastBadHtml));
    }

    private boolean hasTelephony() {
        // A device without a TelephonyManager is treated as having a phone; otherwise
        // PHONE_TYPE_NONE means no phone.
        boolean hasPhone = true;
        TelephonyManager tm = (TelephonyManager) Radio76546.this.getSystemService(Context.TELEPHONY_SERVICE);
        if(tm != null) {
            int phoneType = tm.getPhoneType();
            hasPhone = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
        }
        return hasPhone;
    }

    /**
     * The codes 1 to 3 match context-menu groups 1 to 3 and also serve as permission request
     * codes, which onRequestPermissionsResult maps to ringtone types.
     */
    private static final int VOLUME_RINGTONE_REQUEST_CODE = 1;
    private static final int VOLUME_NOTIFICATION_REQUEST_CODE = 2;
    private static final int VOLUME_ALARM_REQUEST_CODE = 3;
    /**
     * The request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST_CODE = 50;
    /**
     * The player type sent with play intents; it matches the playerType = 3 assignments on the
     * service.
     */
    private static final int PLAYER_TYPE_STREAM = 3;

    private void savePlaylist() {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev396765.app392115.Radio76546.PlaylistManager.action.SAVE", null, Radio76546.this, Radio76546_PlaylistManager.class);
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio76546_playlist.json");
        // The playlist is handed to the manager through its static holder before the SAVE action
        // starts.
        Radio76546_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistManagerIntent);
    }

    private boolean canWriteSettings() {
        // Below Android M, writing system settings needs no runtime grant.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    private void expandPlaylist() {
        Intent playlistManagerIntent = new Intent("com.mivorio.dev396765.app392115.Radio76546.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio76546_PlaylistManager.class);
        // Seeds the manager with an empty named playlist carrying the current modes; the manager
        // fills it from the resource array ids below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio76546/radio_playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio76546_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76546_track_files);
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76546_track_titles);
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76546_track_descriptions);
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76546_track_types);
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio76546_playlist.json");
        // Asks the manager to save after expanding, which is why the EXPANDED handler does not
        // save.
        playlistManagerIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistManagerIntent);
        // The indicator is shown now, or queued in progressPending until the menu exists.
        showRefreshAction();
    }

    private void setAsSound(int pendingRequestCode, int ringtoneTypeRequestCode) {
        // The request is stored first so the permission callbacks can finish it.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingSoundType = ringtoneTypeRequestCode;
        // Without storage permission the request is deferred: either a rationale dialog first, or
        // the system prompt directly.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // A refusal clears the pending request; OK asks for the permission using
            // pendingRequestCode as the request code.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio76546.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio76546.this.pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio76546.this.pendingRequestCode = -1;
                                        Radio76546.this.pendingSoundType = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio76546.this.pendingRequestCode = -1;
                                Radio76546.this.pendingSoundType = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
            return;
        }

        // With permission, the request code picks the RingtoneManager type and the stored position
        // picks the track.
        switch(pendingRequestCode) {
            case VOLUME_RINGTONE_REQUEST_CODE:
                setAsRingtone(ringtoneTypeRequestCode, RingtoneManager.TYPE_RINGTONE);
                break;
            case VOLUME_NOTIFICATION_REQUEST_CODE:
                setAsRingtone(ringtoneTypeRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case VOLUME_ALARM_REQUEST_CODE:
                setAsRingtone(ringtoneTypeRequestCode, RingtoneManager.TYPE_ALARM);
                break;
        }
        // The pending values are cleared once the request has been dispatched.
        this.pendingRequestCode = -1;
        this.pendingSoundType = -1;
    }

    private void requestWriteSettingsPermission(int pendingRequestCode, int ringtoneTypeRequestCode) {
        // Stores the request, then offers the system write-settings screen for this package; the
        // answer comes back in onActivityResult under code 50.
        this.pendingRequestCode = pendingRequestCode;
        this.pendingSoundType = ringtoneTypeRequestCode;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio76546.this.pendingRequestCode = -1;
                                Radio76546.this.pendingSoundType = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio76546.this.pendingRequestCode = -1;
                        Radio76546.this.pendingSoundType = -1;
                    }
                });
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the which argument.
        android.support.v7.app.AlertDialog dialog = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create();
        dialog.show();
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
        // Parent navigation depends on the shared checker for the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is always shown in the toolbar with its icon, or removed when
        // shareVisible is false.
        if(shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);
        // The refresh item exists only for expandable playlists. A showRefreshAction call made
        // before the menu existed is replayed through progressPending.
        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(progressPending)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    private void hideRefreshAction() {
        // Collapses the refresh action view, if present, and drops any queued request to show it.
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    private void showRefreshAction() {
        // With the menu item present the indicator expands now; otherwise progressPending asks
        // onCreateOptionsMenu to show it later.
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressPending = false;
        }
        else
            progressPending = true;
    }

    private void saveListPosition() {
        if(layoutManager == null)
            return;
        // Stores the first fully visible row, or 0 if none is fully visible, with the playlist's
        // state name and current index.
        int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
        if(firstVisible == RecyclerView.NO_POSITION)
            firstVisible = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putInt("listIndex", firstVisible);
                if(playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private void restoreListPosition() {
        // Scrolls to the stored row, 0 when nothing was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if(prefs != null) {
            int lastPosition = prefs.getInt("listIndex", 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(lastPosition);
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result actions; both actions are received
     * here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code picks the ringtone type and pendingSoundType gives the track position.
        // Nothing is set if the first result is not a grant.
        switch(requestCode) {
            // Storage permission for ringtone, notification and alarm sounds
            case VOLUME_RINGTONE_REQUEST_CODE: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case VOLUME_NOTIFICATION_REQUEST_CODE: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case VOLUME_ALARM_REQUEST_CODE: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingSoundType, RingtoneManager.TYPE_ALARM);
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared after every result, including codes passed on to super.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }
}

/*
 * Runs an Android screen that shows a radio playlist in a RecyclerView, with play, pause and stop
 * controls, a seek bar, a time label and a per-track context menu for ringtones, sharing, track
 * info and cache downloads. In onCreate the playlist is either built at once from bundled resource
 * arrays or requested from Radio72880_PlaylistManager, which answers later through local
 * broadcasts. onStart binds AudioService and AudioCacheService and registers three receivers, and
 * onStop undoes all of that, so every service reference and receiver is only live between those
 * two calls. The activity's playlist and the playlist held by AudioService are reconciled at
 * several points, and broadcasts from the service drive the buttons, the title, the time label and
 * a blinking time display while paused.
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
import android.graphics.Color;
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
 * Acts as the click listener for the control buttons and as the item-click and context-menu
 * listener for PlaylistAdapter rows. The adapter is created in updateAdapter with this activity
 * passed for all three listener roles.
 */
public class Radio72880 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Holds -1 until onCreate replaces it with AppUtils.getThemeId. The share actions pass it to
     * AppUtils.getAppName to build fallback text when no track text is available.
     */
    int stationId = -1;

	/**
	 * Assigned in onCreate without a null check, so every later use of recyclerView assumes the
	 * layout contains R.id.recycler.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Used by restoreListPosition and saveListPosition to scroll to and read back the first
	 * completely visible row.
	 */
	protected LinearLayoutManager layoutManager;

	/**
	 * Builds "radio_event" by lower-casing "Radio" and appending "_event". The analytics calls in
	 * this class pass literal strings rather than this value.
	 */
	private static String getEventName() { return "Radio".toLowerCase() + "_event"; }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	private static boolean sFlag = true;

    /**
     * Returns the class names listed in the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	/**
	 * A single static checker is shared by every instance of this activity.
	 */
	private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Delegates to the shared ParentChecker with this activity and the key "material".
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72880_activity_title);
    }

	/**
	 * Handles replies from Radio72880_PlaylistManager: loaded, not loaded, expanded, saved and
	 * error. It is registered with the LocalBroadcastManager in onStart and unregistered in
	 * onStop, so replies that arrive while the activity is stopped are not seen here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A loaded playlist replaces the activity's playlist, keeps the current repeat and
			// shuffle modes, is saved again and is pushed to the service if the service was
			// playing the old one.
			if ("com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Remember if we're playing from this playlist - if we
                // replace it we have to sync it
                boolean syncPlayer = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         audioService.getPlaylist().isSamePlaylist(playlist)));

                // Repeat mode is carried over from the old playlist, or OFF if there was none.
                // Shuffle comes from getShuffleMode, so the stored preference wins over whatever
                // the loaded file contained.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through a static holder. If it is null the
                // broadcast changes nothing, including the list.
                Playlist pl = Radio72880_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Besides handing the playlist to a bound service, this copies the service's
                    // current index and playback state into the new playlist when both refer to
                    // the same playlist, so the highlighted row keeps matching what is playing.
                    syncPlaylistWithService(playlist);

                    updateAdapter();

                    // Save the new playlist
                    savePlaylist();

                    if (syncPlayer) {
                        // Copy the loaded playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Refreshes the title, the time label and the play/pause buttons from the
                    // service.
                    refreshPlaybackState();

                    // When the service is paused on this playlist the blinker is restarted,
                    // because a freshly loaded list would otherwise show a steady time label.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        // If paused, start the blinker
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
			} else if ("com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no usable saved playlist, the manager is asked to rebuild one from the
				// resource arrays. Its answer comes back as PLAYLIST_EXPANDED or ERROR.
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Remember if we're playing from this playlist - if we
                // replace it we have to sync it
                boolean syncPlayer = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                         audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist pl = Radio72880_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);

                    updateAdapter();

                    if (syncPlayer) {
                        // Copy the loaded playlist to the audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
				// The refresh animation is stopped even when the manager published no playlist, so
				// the spinner cannot stay on after an empty expansion.
				stopRefreshAnimation();
			} else if ("com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No action needed
			} else if ("com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra carries the name of a PlaylistStatus constant. valueOf throws
				// IllegalArgumentException for a name that is not a constant. Only ERROR_EXPANDING
				// has a handler, and it stops the refresh spinner.
				String statusString = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					}
				}
			}
		}
	}

    /**
     * Handles state, position, title and error broadcasts from AudioService. Every broadcast is
     * dropped unless the service's playlist is this activity's playlist, so playback started from
     * another screen does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra carries a PlaybackState constant name. valueOf throws if the
                // extra is missing or holds an unknown name.
                String stateText = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    // Stopped resets the seek bar and the time label to zero and shows the play
                    // button. The seek bar is looked up again because onStop sets the field to
                    // null.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        // Force the blinker to stop if it didn't already
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Erase the info if not overridden
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)) ) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and switches to the pause
                    // button before audio starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Set the button states now - otherwise the UI looks laggy
                        updatePlayPauseButtons(true);

                        // Stop the blinker and show the time
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // refreshPlaybackState also schedules progressUpdater, which keeps the seek
                    // bar and the time label moving once per second while playing.
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);

                        // Stop the blinker and show the time
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blinker, which toggles the time
                    // label's visibility.
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Start the pausing blinker
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                }
                // Every state change redraws the whole list so each row can reflect the new
                // playback state.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty or missing text is replaced by the no_track string. Non-empty text becomes
                // an empty title while the service is stopped and the title shows something other
                // than no_track.
                String text = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        // Don't change message when not playing - but change if error or no text was sent
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Receives the two SetRingtoneService result actions. Neither branch takes any action, so the
     * outcome is not shown on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles the cache service's record of each playlist item with the
     * playback state and with files on disk. The activity field must be set before execute. The
     * Boolean result reports whether any record changed, and onPostExecute then redraws the list.
     * onStop cancels the task held in cacheTask.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio72880 activity;

        /**
         * Runs on a worker thread and reads the activity's playlist and both service references
         * directly. It does nothing unless both the playlist and the cache service are present.
         */
        protected final Object doInBackground(Object[] parameters) {
            boolean dataSetChanged = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // networkAvailable holds NetworkState.isWifi() and queueEnabled holds
                // NetworkState.isConnected(). The first gates every cache file check below, the
                // second gates starting queued downloads.
                boolean networkAvailable = NetworkState.isWifi();
                boolean queueEnabled = NetworkState.isConnected();

                if (activity.audioService != null) {
                    // When the service is not playing this playlist, a placeholder from
                    // AudioItem.empty() is used as the playing item, and playing is false.
                    boolean playing = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem playingItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        // Cancellation is checked once per item. When the task is cancelled,
                        // AsyncTask calls onCancelled instead of onPostExecute, so a partial
                        // result never redraws the list.
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean itemPlaying = item.matches(playingItem);

                            if (activity.audioCacheService.hasItem(uri)) {
                                // Check the status
                                CacheItem item2 = activity.audioCacheService.getCacheItem(uri);
                                // For a flagged item, the flag is cleared unless networkAvailable
                                // is true, fileName is non-empty and the file at
                                // getFilePath(fileName) exists.
                                if (item2.cached) {
                                    // If the item is a favorite, ensure the cache file exists
                                    boolean cacheFileExists =
                                        (networkAvailable &&
                                         (activity.audioCacheService != null) &&
                                         (item2.fileName != null) &&
                                         (item2.fileName.length() > 0) &&
                                         (new File(activity.audioCacheService.getFilePath(item2.fileName)).exists()));
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dataSetChanged = true;
                                    }
                                } else if (item2.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If the cache file exists, mark the item as a favorite
                                    boolean cacheFileExists =
                                        (networkAvailable &&
                                         (activity.audioCacheService != null) &&
                                         (item2.fileName != null) &&
                                         (item2.fileName.length() > 0) &&
                                         (new File(activity.audioCacheService.getFilePath(item2.fileName)).exists()));
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }

                                // state comes from the item2 snapshot read before the setItemFlag
                                // and setItemStatus calls above, so a reset to NONE in this pass
                                // does not affect the checks that follow.
                                CacheItem.CacheState state = item2.state;
                                // A queued item starts downloading only when connected, and only
                                // if it is downloadable and not a live stream. Starting a download
                                // does not mark the result as changed.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // If caching is enabled and the item is queued, start to download it
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // If this item is streaming or playing, but it's not (any longer) playing from this playlist, change its state
                                    if (!playing || !itemPlaying) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        dataSetChanged = true;
                                    }
                                }
                            }

                            // The service's current item is marked STREAMING or PLAYING while
                            // playing, depending on isStreaming(), or PAUSED while paused. A
                            // stopped service leaves the record unchanged.
                            if (playing && itemPlaying) {
                                // Mark the current item as playing, streaming or paused
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    if (streaming) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataSetChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service, only the flag-versus-file reconciliation
                    // runs. Playback states are left as they are.
                    final int n = activity.playlist.size();
                    for (int i = 0; i < n; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        // At the least, make sure the playlist items all have the right status
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                // Check the status
                                CacheItem item2 = activity.audioCacheService.getCacheItem(uri);
                                if (item2.cached) {
                                    // If the item is a favorite, ensure the cache file exists
                                    boolean cacheFileExists =
                                        (networkAvailable &&
                                         (activity.audioCacheService != null) &&
                                         (item2.fileName != null) &&
                                         (item2.fileName.length() > 0) &&
                                         (new File(activity.audioCacheService.getFilePath(item2.fileName)).exists()));
                                    if (!cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        dataSetChanged = true;
                                    }
                                } else if (item2.state == CacheItem.CacheState.DOWNLOADED) {
                                    // If the cache file exists, mark the item as a favorite
                                    boolean cacheFileExists =
                                        (networkAvailable &&
                                         (activity.audioCacheService != null) &&
                                         (item2.fileName != null) &&
                                         (item2.fileName.length() > 0) &&
                                         (new File(activity.audioCacheService.getFilePath(item2.fileName)).exists()));
                                    if (cacheFileExists) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    dataSetChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return dataSetChanged;
        }

        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread. The list is redrawn only for a true result on a task that was
         * not cancelled.
         */
        protected final void onPostExecute(Object result) {
            final Boolean dataSetChanged = (Boolean)result;
            if (!isCancelled() && dataSetChanged) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }
    }

	/**
	 * Set from the binder in audioConnection and cleared in onDestroy. onServiceDisconnected and
	 * onStop only reset audioServiceBound, so this reference stays set after unbinding.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private SetRingtoneReceiver setRingtoneReceiver;
	/**
	 * Cancelled and cleared in onStop. Nothing else in this class assigns it.
	 */
	private CacheSyncTask cacheTask;
    private InfoTask cacheStatusTask;

    /**
     * Whether the options menu keeps the refresh item. It is set when the playlist is expandable
     * and is saved across recreation.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;
    /**
     * Records a request to start the refresh animation made before onCreateOptionsMenu has found
     * refreshItem. The menu code starts the animation once the item exists.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Requests that track 0 start playing once both the playlist and the service are ready.
     * onCreate sets it false, and updateAdapter and onServiceConnected clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingInstance;
    /**
     * The activity's own playlist. onServiceConnected may replace it with the service's object
     * when both describe the same playlist, after which changes to one are visible through the
     * other.
     */
    private Playlist playlist;

    private LocalBroadcastManager broadcastManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra. -1 means none, and it
     * is reset to -1 once a play has been attempted.
     */
    private int autoPlayTrack = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.getPlayerType.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Mirrors the last text given to setTrackTitle, even when no view exists yet. It is saved as
     * "StatusText" and restored in onCreate.
     */
    private String statusText;
    /**
     * pendingRequestCode and pendingRingtoneType keep a ringtone request alive across the
     * permission and settings screens. pendingRingtoneType actually holds the track index. -1 in
     * either field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    private int toolbarColor;

    /**
     * Feature switches for the context menu and the options menu. With these initial values only
     * the share entries and the Share action are offered.
     */
    private boolean shareEnabled = true;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareMenuEnabled = true;

	/**
	 * Registers an empty playlist shell with the manager, then sends an EXPAND request naming the
	 * resource arrays to build from. The answer arrives later as PLAYLIST_EXPANDED or ERROR
	 * through PlaylistManagerReceiver.
	 */
	private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio72880_PlaylistManager.class);

        Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
        pb.name = "Radio72880/radio_playlist_7";
        pb.source = Playlist.PlaylistSource.AUTOMATIC;
        pb.shuffleMode = getShuffleMode();
        pb.repeatMode = Playlist.RepeatMode.OFF;
        pb.ownerClassName = getClass().getName();
        // This local playlist shadows the field. The activity's playlist only changes when the
        // manager broadcasts its result.
        Playlist playlist = pb.build();
        Radio72880_PlaylistManager.setCurrentPlaylist(playlist);

        // Only resource IDs are passed. The manager reads the four arrays itself and writes the
        // result to the JSON file named below.
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72880_track_files);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72880_track_titles);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72880_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72880_track_types);
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72880_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// If the menu is not built yet, this only records the request in startProgressWhenReady.
		startRefreshAnimation();
	}

    /**
     * If the playlist has been loaded, then update the list
     * to display the new playlist
     */
    private void updateAdapter() {
        // The adapter is created on the first call and only given the new playlist on later calls.
        // Either way the saved scroll position is restored afterwards.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72880));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        // Autostart playlist
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isDifferent = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isDifferent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isDifferent = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && isDifferent)) {
                    playTrack(0);
                }
            } else {
                // With nothing requested there is nothing to clear, so the method returns before
                // touching autoPlayPending.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Adopts the playing position of the service's playlist and hands the new playlist to the service
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();
                // When the service holds a different object, it must still describe the same
                // playlist as newPlaylist. Otherwise the method returns without handing
                // newPlaylist to the service.
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's current index is trusted only if it points at the
                    // service's current item. Otherwise newPlaylist is searched by item, then by
                    // URI, and a missing current item gives -1.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An invalid index such as -1 leaves newPlaylist's current index unchanged.
                    // For example, a current item found at position 4 of newPlaylist becomes its
                    // current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied only when the service already had a playlist. In
                // every case that passes the checks above, the service ends up holding
                // newPlaylist.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Created on the thread that constructs the activity, so posted runnables run on the main
     * thread. showTrackInfo and the loading dialog use it to post their work.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service position and reschedules itself every 1000 ms while the service is
     * playing, then stops on its own. A position of -1 shows "0:00", and -1 is also written to the
     * seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
        if (audioService != null) {
            if (seekBar != null) {
                final int pos = audioService.getPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // The reschedule goes through the seek bar when one exists and otherwise
                    // through the time label, so the polling needs one of those views to be
                    // attached.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                final int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
        }
    };

    /**
     * Each tick flips the time label between visible and invisible. blinkState starts false, so
     * the first tick hides the label. The interval is set inside BlinkTimer.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private boolean blinkState = false;

    /**
     * These initial colours are overwritten by applyToolbarColor, which onCreate calls.
     */
    private int toolbarIconColor = -536870913;
    private int toolbarTextColor = -536870913;

	/**
	 * Makes index the current track, looks the item up through the adapter and asks the service to
	 * play it. Nothing happens if the adapter has no item there or the service is not bound.
	 */
	private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				// Auto-play is turned off on the service before the explicit play request is sent.
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", index);
                startService(intent);
				
				// The service may or may not be bound now. If we've already used it
				// we'll be bound. Either way, calling refreshPlaybackState()
				// will resolve it
                trackTitleView = null;
                // When unbound, the same play intent is used to bind, and onServiceConnected then
                // refreshes the UI. bindingRequested stops onStart from binding a second time.
                if (!audioServiceBound) {
                    bindingRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackState();
                }
			}
		}
	}

	/**
	 * True only when the service is bound and its playlist is the same playlist as this
	 * activity's. Most receivers and button updates depend on this check.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null) {
			return playlist.isSamePlaylist(audioService.getPlaylist());
		} else {
            return false;
        }
	}

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so the check returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Stores the request, then either asks for storage permission, showing an explanation first
     * when the system suggests one, or sets the sound at once. After a permission request the
     * result arrives in onRequestPermissionsResult, which uses the stored track index.
     */
    private void applyRingtone(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the stored field, so it is
                                        // still the code given to this call when the user
                                        // confirms.
                                        ActivityCompat.requestPermissions(Radio72880.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        break;
                                    default:
                                        // Any button other than OK, or cancelling the dialog,
                                        // drops the pending request.
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 map to the ringtone, notification and alarm sound types. Any other
            // code does nothing and still clears the pending request.
            switch (requestCode) {
                case 1:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

	/**
	 * Checks that external storage is mounted, that a playlist exists, that the index is valid,
	 * that the item is not a live stream and that a ringtone is not being set on a device without
	 * telephony. Each failed check shows a toast and stops. On success SetRingtoneService receives
	 * the item, the playlist folder and the type.
	 */
	private void startSetRingtone(int index, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(Radio72880.this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(Radio72880.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                return;
            }
            if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            
            // Start the service
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
        }  else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
	}

	/**
	 * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
	 * for any other value. This class only passes those three.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId = -1;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:			resId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION:		resId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM:            resId = R.string.alarm_sound; break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	/**
	 * The stored preference wins, then the activity playlist's mode, then the service's mode, then
	 * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getAudioPreferences();
		String modeName = preferences != null ? preferences.getString(PLAYLIST_MODE_KEY, null) : null;
		Playlist.ShuffleMode mode = modeName != null ? Playlist.ShuffleMode.valueOf(modeName) : null;
		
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
	
	private SharedPreferences getAudioPreferences() {
		return getSharedPreferences(AUDIO_PREFERENCES, Context.MODE_PRIVATE);
	}

	/**
	 * Sets the mode on both the activity's playlist and the service's playlist, which may be the
	 * same object. commit() writes the preference synchronously before the toast is shown.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
		final Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
		}
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * The service is told through setRepeatMode rather than through its playlist object, and the
	 * activity's playlist is updated separately.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
				editor.putString(REPEAT_MODE_KEY, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     * Dismissing the dialog without a button goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

	/**
	 * Handles the play, pause, stop, previous, next, shuffle and repeat controls by id. Clicks on
	 * views with other ids are ignored.
	 */
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				// Play hands the activity's playlist to the service and asks it to start at the
				// playlist's current index, or at 0 when there is no playlist.
				if (audioService != null) {
                    // Copy the current playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, Radio72880.this, audioService.getClass());
					intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio72880");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Radio72880.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Radio72880.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Radio72880.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio72880.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			} else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Radio72880.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio72880.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					mode = Playlist.ShuffleMode.SHUFFLE;
					setPlaylistMode(mode, getString(R.string.audio_shuffle_is_on));
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
					setPlaylistMode(mode, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
				case OFF:          mode = Playlist.RepeatMode.ONE_TRACK; setRepeatMode(mode, getString(R.string.repeating_current_song)); break;
				case ONE_TRACK:    mode = Playlist.RepeatMode.ALL_TRACKS; setRepeatMode(mode, getString(R.string.repeating_all_songs)); break;
				case ALL_TRACKS:   mode = Playlist.RepeatMode.OFF; setRepeatMode(mode, getString(R.string.repeat_is_off)); break;
				}
			}
		}
	}

    /**
     * The time label is looked up lazily, so this is a no-op until the layout contains
     * R.id.time_current.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

	/**
	 * statusText is updated even when no title view is found, so the text can still be saved and
	 * restored.
	 */
	private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
	}

    /**
     * One Toast instance is reused, so a new message replaces the one on screen instead of
     * queueing behind it.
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
	 * The requested state is combined with isPlayingThisPlaylist, so playback of another playlist
	 * always shows the play button here. Exactly one of play and pause is visible when both views
	 * exist.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		isPlaying &= isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

    /**
     * Set when a bind is requested and cleared in onStop. It keeps onStart from binding again
     * while a connection is still pending.
     */
    private boolean bindingRequested = false;
	private ServiceConnection audioConnection = new ServiceConnection() {
		// The binder is expected to be a ServiceBinder whose reference yields the AudioService.
		// After refreshing the UI, the playlists are reconciled and any pending auto-play starts.
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

			refreshPlaybackState();

			if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Start the pausing blinker
                if (blinker != null) {
                    blinker.start();
                }
			}

            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // Three cases: a service without a playlist receives this one; a service whose
                // non-empty playlist is the same playlist has its object adopted here and shown in
                // the adapter; a service with an empty playlist receives this one.
                if (currentPlaylist == null) {
                    // Audio service has no playlist - always sync
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.size() != 0) {
                    // Adopt the service's playlist if it is the same one
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // Copy the current playlist to the audio service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // Unlike updateAdapter, this starts the requested track without checking whether
                // the service is already playing.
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

		// Only the bound flag is reset. The audioService reference is kept until onDestroy.
		public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
		}
	};

	/**
	 * On connection, the cache service is pointed at the shared "audio_cache.dat" file and the
	 * entries from "Radio72880_cache.dat" are merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio72880_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			// Dropping the status task means the next connection starts without one.
			cacheStatusTask = null;
		}
	};

    /**
     * Color.WHITE means derive the icon colour from the toolbar theme's primary colour. If the
     * theme attribute resolves to 0, the previous icon colour is kept. The text colour is the
     * theme's secondary colour when a theme exists.
     */
    private void applyToolbarColor(int toolbarIconColor) {
        if (toolbarIconColor == Color.WHITE) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.toolbarIconColor = ThemeUtils.getPrimaryColor( ThemeUtils.getThemedContext(this, toolbarTheme) );
            }
        } else {
            this.toolbarIconColor = toolbarIconColor;
        }
        toolbarTextColor = this.toolbarIconColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor( ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarIconColor );
        }

        // Play, pause and stop are tinted with SRC_IN, and the title and time labels take the icon
        // colour, not toolbarTextColor.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarIconColor);
        }
        final TextView textView1 = (TextView)findViewById(R.id.time_current);
        if (textView1 != null) {
            textView1.setTextColor(this.toolbarIconColor);
        }
        imageView = (ImageView)findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A non-white swatch colour also becomes the background of the music controls row. The title
     * text colour is always passed on to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        if (color != Color.WHITE) {
            toolbarColor = color;
            final LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout1 != null) {
                linearLayout1.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(titleTextColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Request codes for the storage permission and for applyRingtone. They equal MENU_RINGTONE,
     * MENU_NOTIFICATION_SOUND and MENU_ALARM_SOUND, which are the context menu group ids that lead
     * to them.
     */
    static final int RINGTONE_PERMISSION_REQUEST_CODE = 1;
    static final int NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE = 2;
    static final int ALARM_SOUND_PERMISSION_REQUEST_CODE = 3;

    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * Ids for the managed dialogs. They are a separate set of numbers from the request codes, even
     * though 2 and 3 appear in both.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_LOADING_DIALOG = 3;

    /**
     * Name of the shared preferences file and the keys for the shuffle and repeat modes.
     */
    static final String AUDIO_PREFERENCES = "com.mivorio.dev396765.app392115.AudioActivity";
    static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Builds the two managed dialogs: the track info view and an indeterminate loading spinner.
     * Their content is filled in later by onPrepareDialog, which runs each time a dialog is shown.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so the dialog is not
                                // reopened from saved state.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case TRACK_INFO_LOADING_DIALOG: {
                ProgressDialog dialog1 = new ProgressDialog(this);
                dialog1.setMessage(getString(R.string.getting_track_info));
                dialog1.setIndeterminate(true);
                // Cancelling the spinner cancels the running fetch and removes the dialog, so it
                // is built fresh next time. 3 is TRACK_INFO_LOADING_DIALOG.
                dialog1.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = dialog1;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                // Fills each section from the trackInfo fields. A section whose value is null or
                // empty has its heading, divider and text hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing or empty title shows the track_has_no_title string instead of
                        // a blank line.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // Restore the saved scroll position
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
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
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case TRACK_INFO_LOADING_DIALOG:
                // Showing the spinner starts the fetch that matches the pending item: stream info
                // for live streams, asset metadata for bundled files, remote metadata for other
                // URIs. Each listener later hands the result back to this activity.
                if (pendingTrackItem != null) {
                    final AudioItem trackItem = pendingTrackItem;
                    if (trackItem.type.isLiveStream()) {
                        // A live stream whose URI equals lastBadHtml is not fetched again. Its
                        // dialog is shown at once with empty info.
                        if (isNewHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            Radio72880StreamInfoListener listener = new Radio72880StreamInfoListener(this, trackItem);
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { trackItem.uri });
                        } else {
                            showTrackInfo(trackItem, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        Radio72880MetadataListener listener = new Radio72880MetadataListener(this, trackItem);
                        if (trackItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String assetPath = trackItem.uri;
                                String filesFolder = playlist != null ? playlist.folder : null;
                                // Assets are opened relative to the playlist folder, for example
                                // folder "radio" and URI "a.mp3" give "radio/a.mp3". An empty or
                                // missing folder leaves the URI unchanged.
                                if (filesFolder != null && !"".equals(filesFolder)) {
                                    assetPath = filesFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[] { fd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Radio72880TrackInfoErrorTask(this, trackItem));
                                }
                            }
                        } else {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(new String[] { trackItem.uri });
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio72880TrackInfoUnavailableTask(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.radio_list_options_menu, menu);

        // When sharing is enabled the Share item is always shown as an action with its icon.
        // Otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            // Make the Share item visible
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the Share item
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set, and any deferred animation
        // request starts now that the item exists.
        if (needRefreshAction) {
            // Get the refresh action item
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds text such as "Song (Artist, Album, Year)", leaving out empty parts. Title "Song",
     * artist "A" and year "1999" give "Song (A, 1999)". Remote items get their URI appended after
     * a space. An item without a title uses its URI. The result is always wrapped in the
     * listening_to string.
     */
    private String describeTrack(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasAlbumArtist = artist != null && artist.length() > 0;
                boolean hasAlbumName = album != null && album.length() > 0;
                boolean hasAlbumYear = year != null && year.length() > 0;
                if (hasAlbumArtist || hasAlbumName || hasAlbumYear) {
                    title += " (";
                    if (hasAlbumArtist) {
                        title += artist;
                        if (hasAlbumName) {
                            title += ", " + album;
                            if (hasAlbumYear) {
                                title += ", " + year;
                            }
                        } else if (hasAlbumYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbumName) {
                        title += album;
                        if (hasAlbumYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbumYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Context menu items carry the track position as their item id and the action as their group
     * id. Item id -1 and unknown groups go to the superclass.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    // Setting a sound needs the write-settings permission first. Without it, the
                    // system settings screen is opened, and the storage check happens after
                    // returning.
                    if (canWriteSettings()) {
                        applyRingtone(RINGTONE_PERMISSION_REQUEST_CODE, pos);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST_CODE, pos);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyRingtone(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, pos);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE, pos);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyRingtone(ALARM_SOUND_PERMISSION_REQUEST_CODE, pos);
                    } else {
                        requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST_CODE, pos);
                    }
                }
                break;
            // Shares the description of the selected track as plain text, falling back to the app
            // name for this station when the text is empty.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(pos);
                        if (selectedItem != null) {
                            String audioText = describeTrack(selectedItem);
                            if (audioText.length() == 0) {
                                String stationName = AppUtils.getAppName(this, stationId);
                                audioText = getString(R.string.listening_to, stationName);
                            }
                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, audioText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Only records the item and shows the spinner. onPrepareDialog starts the fetch.
            case 6:
                if (playlist != null) {
                    final AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null) {
                        pendingTrackItem = item2;
                        showDialog(TRACK_INFO_LOADING_DIALOG);
                    }
                }
                break;
            // Downloads a non-live, downloadable track and plays it afterwards. The cache service
            // fires a PendingIntent for AudioService PLAY carrying the position, playlist id,
            // manager prefix and title, plus a nested PendingIntent that reloads the playlist file
            // first.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // The play PendingIntent and the nested load PendingIntent each take a
                        // fresh code from RequestCodes.next(), so they do not replace each other.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item2.title;

                        Intent playIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", pos);
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX", Radio72880_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
                        }
                        final Intent loadIntent = Radio72880_PlaylistManager.createLoadIntent(this,
                                PLAYLIST_FILENAME);
                        playIntent
                                .putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT", PendingIntent
                                        .getService(this, RequestCodes.next(), loadIntent,
                                                0));

                        PendingIntent playIntent2 = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playIntent2 != null) {
                            if (audioCacheService != null) {
                                // Let the audio cache service download and play it
                                audioCacheService.download(item2.uri, false, true, playIntent2);
                            } else {
                                // So we don't have to bind from here, just start the cache service with a play request
                                Intent intent2 = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item2.uri);
                                intent2.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                                intent2.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", playIntent2);
                                startService(intent2);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio72880");
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Downloads without playing. Live streams and items that are not downloadable are
            // skipped.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(item2.uri);
                        } else {
                            // So we don't have to fully bind from here, let's just start the cache service
                            Intent intent2 = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item2.uri);
                            intent2.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
                            startService(intent2);
                        }
                    }
                }
                break;
            // Cancelling requires a bound cache service. Otherwise the selection does nothing.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            // Groups 14 and 15 both start playback at the chosen position.
            case 14:
            case 15:
                // Start playing the item at this position
                playTrack(pos);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio72880");
                break;
            // Pause applies only when the service is playing this playlist and the chosen position
            // is the current one.
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    isPlaying = isPlaying && playlist.isCurrentIndex(pos);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent2 = new Intent(audioService.getPauseAction(), null, Radio72880.this, audioService.getClass());
                        startService(intent2);
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    isPlaying = isPlaying && playlist.isCurrentIndex(pos);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Intent intent2 = new Intent(audioService.getStopAction(), null, Radio72880.this, audioService.getClass());
                        startService(intent2);
                    }
                }
                break;
            // Stops playback if this row is the current one, then sets the cached size of the
            // row's URI to 0 when the cache service is bound. The list is redrawn only if one of
            // those happened.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean saveItem = false;
                    boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    isPlaying = isPlaying && playlist.isCurrentIndex(pos);
                    if (isPlaying) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.stopPlayback();
						final String track = playlist.getUri(pos);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(track, 0);
                        }
                        saveItem = true;
                    } else if (audioCacheService != null) {
                        final String track = playlist.getUri(pos);
                        audioCacheService.setItemSize(track, 0);
                        saveItem = true;
                    }
                    // Refresh the list
                    if (saveItem) {
                        final RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file directly when the cache service is bound, or by a DELETE
            // intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(pos);
                    if (item2 != null) {
                        if (audioCacheService == null) {
                            Intent intent2 = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent2.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item2.uri);
                            startService(intent2);
                        } else {
                            audioCacheService.deleteCache(item2.uri);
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
     * Stores the request and asks before opening the system write-settings screen for this
     * package. The result comes back as WRITE_SETTINGS_REQUEST_CODE, and onActivityResult then
     * retries applyRingtone with the stored values.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent confirmIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                confirmIntent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
                                startActivityForResult(confirmIntent, WRITE_SETTINGS_REQUEST_CODE);
                                break;
                            }
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * trackInfoTask is the running fetch and pendingTrackItem the track being fetched. Both are
     * cleared when a result is shown or the spinner is cancelled.
     */
    private TrackInfoTask trackInfoTask;
    private AudioItem pendingTrackItem;
    /**
     * Declared volatile so a write on one thread is seen on others. isNewHtml compares stream URIs
     * against it, and it is saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Dialog contents and scroll position, kept in fields so onSaveInstanceState can store them
     * and onCreate can restore the dialog after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Static entry points that let other classes reach this activity's private track-info state.
     * Each resetting helper returns 0 or null.
     */
    static void showTrackInfoOf(Radio72880 radio, AudioItem item, TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    static int resetTrackInfoScroll(Radio72880 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio72880 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio72880 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * The pending state is cleared immediately. Dialog work is posted to the main handler, so it
     * runs on the main thread whatever thread calls this.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(TRACK_INFO_LOADING_DIALOG);
                    String shoutcast = "";
                    // Only an info object different from TrackInfo.empty() adds the song line and
                    // listener statistics. The comparison is by identity.
                    if (info != null && info != TrackInfo.empty()) {
                        String eol = System.getProperty("line.separator");
                        // The song title goes below the item title after a blank line. Item title
                        // "Station" and song "News" give "Station", a blank line, then "News".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                item.title + eol + eol + info.getSongTitle() : item.title;
                        // Any status other than 0 is shown as online. The five lines are joined
                        // with the platform line separator.
                        shoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + eol +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + eol +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always cleared, so those sections stay hidden,
                    // and the scroll position starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    String eventLabel = isNewHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", eventLabel);
                }
            });
        }
    }

    /**
     * False for a null URI or one equal to lastBadHtml. A null lastBadHtml makes every non-null
     * URI new.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The shuffle items set the mode but leave handled false, so the item is also passed
            // to the superclass.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items take effect only when a playlist exists. Without one the item falls
            // through to the superclass.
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

            case R.id.refresh:
                // The scroll position is saved first so the next updateAdapter can restore it
                // after the expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio72880");
                Analytics.trackEvent("Radio",
                        "Refresh", null);
                handled = true;
                break;

            case R.id.share: {
                String audioText = "";
                // Prefers the service's now-playing text, skipping no_track, followed by the
                // stream URI for remote items. Without a current track it uses the playlist's
                // current item. Empty text falls back to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    // Share the title of the current track and the stream address, if known
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        audioText = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem streamItem = audioService.getCurrentItem();
                    if (streamItem != null) {
                        if (streamItem.isRemote()) {
                            if (audioText.length() > 0) {
                                audioText += " ";
                            }
                            audioText += streamItem.uri;
                        }
                    }
                } else {
                    // Otherwise share the selected playlist item
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem selectedItem = playlist.getCurrentItem();
                        audioText = describeTrack(selectedItem);
                    }
                }
                if (audioText.length() == 0) {
                    String stationName = AppUtils.getAppName(this, stationId);
                    audioText = getString(R.string.listening_to, stationName);
                }
                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, audioText);
                startActivity(sendIntent);
                handled = true;
                break;
            }

            // Always answers with a toast and is reported as handled.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Radio72880.this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and playback state current before the
        // activity can be killed.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Reads "listIndex" from this activity's private preferences, defaulting to 0, and scrolls
     * there without animation.
     */
    private void restoreListPosition() {
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The first completely visible row is stored. NO_POSITION, for example in an empty
            // list, becomes 0. The playlist's state and current index are stored alongside it.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    protected void onRestoreInstanceState(Bundle sis) {
        super.onRestoreInstanceState(sis);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on restart. EXPANDED triggers another
        // expansion, SAVED a load with the one-day age limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Radio72880_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MSECS);
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON file, passing the age limit. The reply arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.action.LOAD", null, this, Radio72880_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.action.SAVE", null, this, Radio72880_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The manager saves its current static playlist, so this activity's playlist must be set
        // there before the intent is sent.
        Radio72880_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    static final String PLAYLIST_FILENAME = "Radio72880_playlist.json";
    /**
     * 86,400,000 ms is 24 hours.
     */
    static final long PLAYLIST_MAX_AGE_MSECS = 86400000L;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up views and the list, restores saved dialog and status state, reads auto-play from the
     * launching intent, then builds or requests the playlist. Service binding and receivers are
     * left to onStart.
     */
    @Override
	public void onCreate(Bundle sis) {
		super.onCreate(sis);

        broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio72880_activity_title);

        // The controls stub is replaced by radio_controls. Passing -1, which is View.NO_ID, lets
        // the inflated root keep the id from its own layout.
        ViewStub layout = (ViewStub)findViewById(R.id.music_controls);
        if (layout != null) {
            layout.setLayoutResource(R.layout.radio_controls);
            layout.setInflatedId(-1);
            final View inflatedLayout = layout.inflate();
            if (inflatedLayout == null) {
                layout.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationId == -1) {
            stationId = AppUtils.getThemeId(this);
        }

        // flag stays true unless the track info dialog was open or a fetch was pending. In those
        // cases the saved playlist is loaded with an age limit of 0 instead of one day.
        boolean flag = true;
        if (sis != null) {
            showingTrackInfo = sis.getBoolean("ShowingTrackInfo");            
            flag = !showingTrackInfo;
            lastBadHtml = sis.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) sis.getParcelable("GettingTrackInfo");
			if (pendingTrackItem != null) {
				flag = false;
			}
            trackInfoTitle = sis.getString("TrackInfoTitle");
            trackInfoAlbum = sis.getString("TrackInfoAlbum");
            trackInfoArtist = sis.getString("TrackInfoArtist");
            trackInfoYear = sis.getString("TrackInfoYear");
            trackInfoShoutcast = sis.getString("TrackInfoShoutcast");
            trackInfoDescription = sis.getString("TrackInfoDescription");
            trackInfoScrollY = sis.getInt("TrackInfoScrollY", 0);

            statusText = sis.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = sis.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = sis.getBoolean("NeedRefreshAction");
            playlistExpandable = sis.getBoolean("PlaylistIsExpandable");
        }

        Intent startIntent = getIntent();
        if (startIntent != null) {
            // -1 means the launch did not request a track.
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // While the manager is already loading or expanding, no new request is made. Its broadcast
        // will deliver the playlist.
        if (!Radio72880_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72880_track_types,
                R.array.Radio72880_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // Refresh the playlist once a day
                loadPlaylist(flag ? PLAYLIST_MAX_AGE_MSECS : 0);
            } else {
                // Build the playlist from the bundled resources
                Playlist.PlaylistBuilder pb = new Playlist.PlaylistBuilder(this);
                pb.name = "Radio72880/radio_playlist_7";
                Playlist.PlaylistBuilder resourceBuilder = pb.fromResources(this,
                        R.array.Radio72880_track_files,
                        R.array.Radio72880_track_titles,
                        R.array.Radio72880_track_descriptions,
                        R.array.Radio72880_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                updateAdapter();
            }
        } else {
            // With saved state these flags were already restored above, so they are only computed
            // on a fresh start.
            if (sis == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio72880_track_types,
                    R.array.Radio72880_track_files);
                needRefreshAction = playlistExpandable;
            }

            // Only expansion shows the spinner. A plain load in progress does not.
            if (Radio72880_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Use the media stream for the volume controls
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing WHITE makes the control colours come from the toolbar theme until a swatch
        // colour arrives.
        applyToolbarColor(Color.WHITE);
	}

    private int lastRotation = -1;

	// Start the refresh icon animation
	private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            // refreshItem is still null before the menu exists, so the request is stored for
            // onCreateOptionsMenu.
            startProgressWhenReady = true;
        }
	}

	// Stop the refresh icon animation
	private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        // Clearing the flag also cancels a request still waiting for the menu.
        startProgressWhenReady = false;
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys written here match the ones onCreate reads back. The scroll position is read
        // from the live dialog only while it is showing.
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

    private boolean audioServiceBound = false;

    /**
     * Binds both services, registers the three receivers and refreshes the controls. onStop
     * reverses each step, so the bindings and receivers exist only while the activity is started.
     */
    @Override
	public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent is only used to bind. BIND_AUTO_CREATE creates the service for the
        // binding, and playback is started later by playTrack or the play button.
        if (!audioServiceBound && !bindingRequested) {
            bindingRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
            // Bind to the service but don't start it - we'll start it if it isn't
            // already running when a position is clicked.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            // The cache service is bound with a plain intent. cacheConnection sets the cache file
            // as soon as it connects.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // With the service still unbound this does nothing. onServiceConnected repeats it once the
        // connection is made.
        refreshPlaybackState();
    }

    @Override
	public void onResume() {
		super.onResume();
	}

    /**
     * Updates the title, the time label and the buttons only when the service is bound and playing
     * this playlist. The title is written only when the title view is not cached, which is the
     * case after onStop or playTrack.
     */
    private void refreshPlaybackState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeText = position != -1 ? TimeFormatter.format(position) : "0:00";

                setCurrentTimeText(timeText);
                // The poller is started only while playing. progressUpdater reschedules itself
                // until playback stops.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }

    }

	@Override
	public void onStop() {
        super.onStop();

        // The playlist is saved on stop only when it came from expansion and the manager is not
        // already saving or expanding.
        if (playlistExpandable) {
            // Save the playlist now
            if (!Radio72880_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindingRequested is cleared with the bound flag so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindingRequested = false;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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

        // Clearing the cached views makes them be looked up again later and lets
        // refreshPlaybackState set the title on the next start.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
	}

    @Override
    public void onDestroy() {
        // A running track info fetch is cancelled so it cannot report back to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * pendingRingtoneType holds the track index stored by applyRingtone. The pending fields are
     * cleared whatever the outcome, including for request codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST_CODE:
                // When permission was granted and a request is pending, applyRingtone runs again
                // and now moves on to the storage permission check. Without permission the request
                // is dropped.
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        applyRingtone(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Each entry uses its action as group id and the track position as item id, which is the
     * layout onContextItemSelected expects. Invalid positions or a missing playlist give an empty
     * menu.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone only on devices with telephony
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

	@Override
	public void onItemClick(int position) {
        // Negative positions are ignored. Any other position starts playback through playTrack and
        // records a play event.
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio72880");
        }
    }

    /**
     * A missing TelephonyManager counts as telephony. Only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Group ids for the context menu. They match the cases in onContextItemSelected, and the first
     * three equal the permission request codes.
     */
    static final int MENU_RINGTONE = 1;
    static final int MENU_NOTIFICATION_SOUND = 2;
    static final int MENU_ALARM_SOUND = 3;
    static final int MENU_SHARE = 4;
    static final int MENU_TRACK_INFO = 6;

}

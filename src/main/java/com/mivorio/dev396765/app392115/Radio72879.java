/*
 * Shows a fixed radio playlist in a RecyclerView with play, pause and stop controls, and drives a
 * bound AudioService for playback and a bound AudioCacheService for downloads. The playlist is
 * built straight from resource arrays, or, when it is expandable, requested from the
 * Radio72879_PlaylistManager service, which answers LOAD, EXPAND and SAVE requests with local
 * broadcasts and hands playlists over through its static current-playlist slot. onStart binds both
 * services and registers the local receivers, and onStop saves, unbinds and unregisters, so
 * service-driven UI updates arrive only between those two calls. Playback state, position and
 * now-playing text come back as broadcasts that update the title, time text, buttons and blink
 * timer only while the service holds this activity's playlist. Context menu groups and menu items
 * lead into track info dialogs, a two-step permission flow for ringtones, sharing and cache
 * downloads.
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

public class Radio72879 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/*
	 * INNER CLASSES
	 */


	final class PlaylistCacheTask extends AsyncTask {

		/**
		 * Owning activity whose playlist and services the task reads; doInBackground dereferences
		 * it with no null check, so it must be assigned before execute.
		 */
		Radio72879 activity;

		@Override
		protected final void onCancelled () {
			// No code.
		}

		/**
		 * Walks the playlist on a worker thread and brings each cache entry in line with the files
		 * on disk and with what the audio service is doing, returning true if any entry changed.
		 * The loop tests isCancelled before each index, so cancel(true) from onStop ends it
		 * between items rather than mid-item.
		 */
		@Override
		protected final Object doInBackground (Object[] params) {

			// Becomes true on any flag or status change and decides in onPostExecute whether the
			// list is redrawn.
			boolean changed = false;

			if (activity.playlist != null && activity.audioCacheService != null) {

				// networkOk gates whether a cached flag may stay set, while wifiOk gates whether
				// queued downloads are started below.
				final boolean networkOk = NetworkState.isWifi();
				final boolean wifiOk = NetworkState.isConnected();
				if (activity.audioService != null) {
					// When the service holds another playlist, the current track becomes
					// AudioItem.empty(), so every current-track comparison below runs against the
					// empty item instead of the service's track.
					final boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					final AudioItem currentTrack = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int count = activity.playlist.size();
					for (int i = 0; i < count && (! isCancelled()); i++) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						final String filename = audioItem.uri;
						final boolean isCurrentTrack = audioItem.matches(currentTrack);

						// Only items the cache service already knows about are reconciled; unknown
						// items are left alone here.
						if (activity.audioCacheService.hasItem(filename)) {
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(filename);
							// A cached entry keeps its flag only while networkOk holds and its
							// file still exists under the cache path; otherwise the flag is
							// dropped and the row will redraw.
							if (cacheItem.cached) {
								if (! (networkOk && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemFlag(filename, false);
									changed = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// A finished download not yet flagged as cached is either reset to
								// NONE when its file cannot be confirmed or flagged as cached;
								// both outcomes count as a change.
								if (! (networkOk && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
								} else {
									activity.audioCacheService.setItemFlag(filename, true);
								}
								changed = true;
							}
							// The status is taken from the CacheItem fetched at the top of this
							// item, not re-read after the updates above.
							final CacheItem.CacheState status = cacheItem.state;
							// A queued entry only starts downloading when wifiOk holds and the
							// item is downloadable and not a live stream, because a live stream
							// has no end to download.
							if (wifiOk && status == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
									activity.audioCacheService.startDownload(audioItem.uri);
								}
							} else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
								// Rows still marked as playing or streaming that are not the
								// service's current track of this playlist are set to STOPPED, so
								// only one row shows as active.
								if (! playingThisPlaylist || ! isCurrentTrack) {
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
						}
						// The current track's row mirrors the service: STREAMING or PLAYING while
						// it plays, PAUSED while paused, and no change in any other state.
						if (playingThisPlaylist && isCurrentTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PLAYING);
								}
								changed = true;
							} else if (activity.audioService.isPaused()) {
								// Paused is checked only after isPlaying is false, so a service
								// reporting both is shown as playing.
								activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
								changed = true;
							}
						}
					}
				} else {
					// With no audio service bound, only the cached and downloaded checks run; no
					// downloads start and no playback status is written.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && (! isCancelled()); i++) {
						final AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}

						final String uri = audioItem.uri;
						if (activity.audioCacheService.hasItem(uri)) {
							final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
							if (cacheItem.cached) {
								// A cached entry whose file is confirmed needs no change, so the
								// loop moves straight to the next item.
								if (networkOk && activity.cachedFileExists(cacheItem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(uri, false);
								changed = true;
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								// Same reconciliation as the bound branch: unconfirmed downloads
								// go back to NONE, confirmed ones get the cached flag.
								if (! (networkOk && activity.cachedFileExists(cacheItem.fileName))) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
								} else {
									activity.audioCacheService.setItemFlag(uri, true);
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				final AudioCacheService cacheService = activity.audioCacheService;
			}

			return changed;
		}

		/**
		 * Runs on the UI thread with the Boolean returned by doInBackground and redraws the whole
		 * list only when something changed and the task was not cancelled in the meantime.
		 */
		@Override
		protected final void onPostExecute (Object result) {
			final Boolean changes = (Boolean) result;
			if (! isCancelled()) {
				if (changes && activity.playlistView != null) {
					final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}


	public class AudioCacheServiceReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive (Context context, Intent intent) {
    		isCacheEnabled();
    	}
    }


	/**
	 * Handles the audio service's local broadcasts and ignores every one of them unless the
	 * service currently holds this activity's playlist, so another screen's playback never touches
	 * these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {

    		final String action = intent.getAction();
    		// The same-playlist check runs before the action is read, so even ERROR and position
    		// broadcasts for other playlists are dropped.
    		if (! isPlayingThisPlaylist()) {
    			return;
    		}
    		if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
    			final String stateName = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
    			intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);

    			// Enum.valueOf throws IllegalArgumentException for an unknown state name and
    			// NullPointerException when the extra is missing, so the service must always send
    			// a valid PlaybackState name.
    			switch (AudioService.PlaybackState.valueOf(stateName)) {
    				// Playing refreshes title, time and buttons from the service, then stops any
    				// pause blinking.
    				case Playing: {
    					isSeekBarEnabled();
    					isTimeDisplayEnabled();
    					updateNowPlaying();
						updatePlayPauseButtons(true);
    					// The blink timer may have left the time view invisible on its last tick,
    					// so it is forced visible after the timer stops.
    					if (blinkTimer != null && currentTimeView != null) {
    						blinkTimer.stop();
    						currentTimeView.setVisibility(View.VISIBLE);
    					}
    					break;
    				}
    				// Preparing shows the service's now-playing text at once and resets the time
    				// to zero, since the previous track's position no longer applies.
    				case Preparing: {
    					if (audioService != null) {
    						setTrackTitle(audioService.getNowPlayingText());
    					}
						updatePlayPauseButtons(true);
    					if (blinkTimer != null && currentTimeView != null) {
    						blinkTimer.stop();
    						currentTimeView.setVisibility(View.VISIBLE);
    					}

						// Clear the time and seek bar.
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
    					break;
    				}
    				// The seek bar reference is dropped in onStop, so it is looked up again before
    				// being reset here.
    				case Stopped: {
    					if (seekBar == null) {
    						seekBar = (SeekBar) findViewById(R.id.seekbar);
    					}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");

						updatePlayPauseButtons(false);
    					if (blinkTimer != null && currentTimeView != null) {
    						blinkTimer.stop();
    						currentTimeView.setVisibility(View.VISIBLE);
    					}

    					// Clear the title unless it already shows "no track".
    					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
    						setTrackTitle("");
    					}
    					break;
    				}
    				// Paused starts the blink timer, which toggles the time view on each tick
    				// until a later Playing, Preparing or Stopped state stops it.
    				case Paused: {
						updatePlayPauseButtons(false);
    					if (blinkTimer != null) {
    						blinkTimer.start();
    					}
    					break;
    				}
    				default: {
    					break;
    				}
    			}

    			// After any state change the whole list is redrawn so each row's playing or paused
    			// marker follows the service; playlistView is set in onCreate and is not checked
    			// for null.
    			final RecyclerView.Adapter adapter = playlistView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    			return;
    		}
    		// Position updates move the seek bar when one exists and always rewrite the time text,
    		// formatted by TimeFormatter from the same value.
    		if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
    			if (seekBar != null) {
    				final int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
    				seekBar.setProgress(seekPosition);
    				setTimeText(TimeFormatter.format(seekPosition));
    			} else {
    				isTimeDisplayEnabled();
					final int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
    			return;
    		}
    		// Now-playing text is shown as the title, with substitutions for missing text and for
    		// a stopped service.
    		if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			isNowPlayingEnabled();
    			String newText = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
    			// A missing or empty text shows the no_track string rather than a blank title.
    			if (newText == null || newText.length() == 0) {
    				newText = getString(R.string.no_track);
    			} else {
    				// Don't allow blank text to clear a name.
    				if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
    					// Example: the service is stopped, the title shows a station name, and a
    					// non-empty text arrives; the title is then cleared to an empty string. If
    					// the title already shows no_track, the new text is shown.
    					if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
    						newText = "";
    					}
    				}
    			}
    			setTrackTitle(newText);
    			return;
    		}
    		if ("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)) {
    			// No code.
    			return;
    		}
    		// An error message replaces the title; a broadcast without a message leaves the title
    		// unchanged.
    		if ("com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
    			final String message = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
    			if (message != null) {
    				setTrackTitle(message);
    			}
    			return;
    		}
    	}
    }


	/**
	 * Handles the playlist manager's broadcasts; the playlist itself is not in the intent but is
	 * read from Radio72879_PlaylistManager.getCurrentPlaylist(), which the manager fills before
	 * broadcasting.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {

    		final String action = intent.getAction();
    		if ("com.mivorio.dev396765.app392115.Radio72879.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Decided before the playlist field is replaced: the service should follow the new
    			// playlist only if it has none or holds the old one, so a service playing a
    			// different playlist is left alone.
    			final boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
    			// Repeat mode is read from the old playlist and shuffle mode from preferences
    			// first, so the loaded copy keeps the user's current modes instead of those stored
    			// in the file.
    			final Playlist.RepeatMode repeatMode = getRepeatMode();
    			final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

    			// A null slot means nothing was loaded and the broadcast is otherwise ignored.
    			final Playlist savedPlaylist = Radio72879_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist carries the service's current index and playback state
					// into the new object before the adapter is pointed at it.
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					// The freshly loaded playlist, now carrying the current modes, is written
					// straight back through the manager.
					savePlaylist();

					// Hands the service the new object directly when it had no playlist or held
					// the old one.
					if (syncService) {
						audioService.setPlaylist(playlist);
						// Sets the same player type value 3 that this class passes with every
						// service request.
						audioService.playerType = 3;
					}
					isSeekBarEnabled();
					isTimeDisplayEnabled();
					updateNowPlaying();

					// If the service is paused on this playlist, the time starts blinking just as
					// a Paused broadcast would make it.
					if (audioService != null && isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
					isCacheEnabled();
				}
				return;
    		}
    		// When nothing could be loaded, the playlist is rebuilt from the resource arrays by an
    		// expand request.
    		if ("com.mivorio.dev396765.app392115.Radio72879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			expandPlaylist();
    			return;
    		}
    		// Same hand-over as PLAYLIST_LOADED but without saving here, because expandPlaylist
    		// asks the manager to save after expanding; the refresh animation stops even when the
    		// slot is empty.
    		if ("com.mivorio.dev396765.app392115.Radio72879.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			final boolean syncService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
    			final Playlist.RepeatMode repeatMode = getRepeatMode();
    			final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

				final Playlist expandedPlaylist = Radio72879_PlaylistManager.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();

					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCacheEnabled();
				}

    			stopRefreshAnimation();
    			return;
    		}
    		if ("com.mivorio.dev396765.app392115.Radio72879.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    			return;
    		}
    		// Manager errors carry a PlaylistStatus name; only ERROR_EXPANDING has an effect,
    		// ending the refresh animation that expandPlaylist started.
    		if ("com.mivorio.dev396765.app392115.Radio72879.PlaylistManager.broadcast.ERROR".equals(action)) {
    			final String statusString = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
    			if (statusString != null) {
					// valueOf throws IllegalArgumentException if the status string is not a
					// PlaylistStatus name.
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

					switch (playlistStatus) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
							break;
						}
						default: {
							break;
						}
					}
    			}
    		}
    	}
    }


	/**
	 * Receives ringtone service results; both actions return without any visible effect.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {

    		final String action = intent.getAction();
    		if ("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action)) {
    			// No code.
    			return;
    		}
    		if ("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action)) {
    			// No code.
    			return;
    		}
    	}
    }


	/*
	 * END: INNER CLASSES
	 */

	private PlaylistCacheTask cacheTask;
    /**
     * True while the track info dialog (id 2) is on screen; saved across recreation and cleared by
     * the dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * Texts shown by the track info dialog, filled by showTrackInfo and saved and restored with
     * the instance state; empty or null values hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Stays -1 until onCreate replaces it with the theme id, which is also passed to
     * AppUtils.getAppName for share texts.
     */
    int defaultAudioIcon = -1;
    /**
     * Compared with an item's uri by isNewTrackInfoHtml; volatile makes a write from any thread
     * visible to reads on the UI thread.
     */
    volatile String lastBadHtml;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;

	/**
	 * Item whose track info is being fetched for the progress dialog (id 3); it must be set before
	 * showDialog(3) because onPrepareDialog reads it to start the fetch.
	 */
	AudioItem pendingItem;

	private static boolean enabled = true;
	/**
	 * Static, so all instances share one checker for isParentReachable.
	 */
	private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * serviceBound follows the audio connection callbacks; bindRequested is set when bindService
	 * is called so onStart does not bind again while a connection is pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private int toolbarTint = -536870913;
	private int swatchColor;
	private boolean cacheBound;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	/**
	 * This activity's playlist; onServiceConnected may swap it for the service's own instance so
	 * both share one index and state.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources need expanding through the playlist manager; decides whether
	 * onStop saves and onRestart reloads.
	 */
	private boolean playlistExpandable;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private int toolbarColor = -536870913;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	/**
	 * True after onRetainCustomNonConfigurationInstance, reset in onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Set false in onCreate; while true, refreshPlaylistView and the service connection would play
	 * track 0.
	 */
	private boolean autoPlayFirst;
	/**
	 * Remembers a refresh animation requested before the options menu existed, so
	 * onCreateOptionsMenu can start it.
	 */
	private boolean startProgressWhenReady;
	private InfoTask trackInfoFetcher;
	private MenuItem refreshMenuItem;
	/**
	 * Keeps the refresh item in the options menu; set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Ringtone request waiting on a permission: type 1 ringtone, 2 notification, 3 alarm, plus the
	 * track index, with -1 meaning none. The type doubles as the runtime permission request code.
	 */
	private int pendingPermissionType = -1;
	private int pendingTrackIndex = -1;
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	private View trackInfoView;
	private TrackInfoTask trackInfoTask;
	private boolean timeBlinkOn = false;

	/**
	 * Created on the thread that builds the activity, so posted runnables run on the UI thread.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Last text given to setTrackTitle, kept even when the view is missing so it can be saved and
	 * restored.
	 */
	private String statusText;

	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it is
	 * consumed once by either refreshPlaylistView or onServiceConnected.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Each tick flips the time view's visibility; timeBlinkOn records which state the next tick
	 * shows.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public final void run() {
			if (currentTimeView != null) {
		    	if (timeBlinkOn) {
		    		currentTimeView.setVisibility(View.VISIBLE);
		    	} else {
		    		currentTimeView.setVisibility(View.INVISIBLE);
		    	}
		    	timeBlinkOn = ! timeBlinkOn;
			}
		}
	});

	/**
	 * Builds the share text for an item. Example: title "Song", empty album, artist "Band", year
	 * "1999" gives "Song (Band, 1999)", and a remote item then gets a space and its uri appended.
	 * An empty title falls back to the bare uri, and a null item passes an empty string into the
	 * listening_to format.
	 */
	private String describeTrack (AudioItem audioItem) {
		String trackString = "";

		if (audioItem != null) {
			final String title = audioItem.title;
			// With no title, the uri alone is used and album, artist and year are ignored.
			if (title == null || title.length() <= 0) {
				final String filename = audioItem.uri;
				if (filename != null && filename.length() > 0) {
					trackString = audioItem.uri;
				}
			} else {
				String extraInfo = "";

				// isTitle here records whether the album was added, and decides whether a comma
				// precedes the artist.
				final String titleText = audioItem.album;
				boolean isTitle = false;
				if (titleText != null && titleText.length() > 0) {
					isTitle = true;
					extraInfo += titleText;
				}
				final String artistText = audioItem.artist;
				boolean isArtist = false;
				if (artistText != null && artistText.length() > 0) {
					isArtist = true;
					if (isTitle) {
						extraInfo += ", ";
					}
					extraInfo += artistText;
				}
				final String yearText = audioItem.year;
				boolean isYear = false;
				if (yearText != null && yearText.length() > 0) {
					isYear = true;
					if (isTitle || isArtist) {
						extraInfo += ", ";
					}
					extraInfo += yearText;
				}

				// The parentheses are added only when at least one of album, artist or year was
				// non-empty, so a bare title carries no empty "()".
				trackString = title;
				if (isTitle || isArtist || isYear) {
					trackString += " (";
					trackString += extraInfo;
					trackString += ")";
				}
				// Remote items also carry their uri so the recipient can open the stream.
				if (audioItem.isRemote()) {
					if (trackString.length() > 0) {
						trackString += " ";
					}
					trackString += audioItem.uri;
				}
			}
		}

		// The result is always passed through the listening_to format string, whatever was built.
		return getString(R.string.listening_to, trackString);
	}

	/**
	 * Stores the request first so the permission and dialog callbacks can find it, then either
	 * asks for storage permission or sets the sound at once.
	 */
	private void applyPendingRingtone (int type, int index) {

		// These fields survive the asynchronous permission request; onRequestPermissionsResult
		// reads the index back and clears both.
		pendingPermissionType = type;
		pendingTrackIndex = index;

		// Writing the sound file needs the storage permission, requested at runtime if missing.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// The rationale dialog is shown only when the platform says the user already refused
			// once; otherwise the system prompt is requested directly.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public final void onClick (DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// The request code is the ringtone type, so
								// onRequestPermissionsResult cases 1 to 3 know which sound to set.
								ActivityCompat.requestPermissions(Radio72879.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
							default: {
								pendingPermissionType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel (DialogInterface di) {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// Uses type as the request code, matching the dialog path above.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
			}
		} else {
			// Maps the stored type to the RingtoneManager constant; any other value sets nothing
			// but still clears the pending fields.
			switch (type) {
				case 1: {
					setRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case 2: {
					setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case 3: {
					setRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
				}
				default: {
					break;
				}
			}
			pendingPermissionType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist if it is younger than
	 * maxAgeMilliSecs; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist (long maxAgeMilliSecs) {
		final Intent serviceIntent = new Intent("com.mivorio.dev396765.app392115.Radio72879.PlaylistManager.action.LOAD", null, this, Radio72879_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72879_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(serviceIntent);
	}

	/**
	 * Called through showTrackInfoOf by the info listeners, possibly off the UI thread; clears the
	 * running task and pending item, then does all dialog work in a runnable posted to the UI
	 * handler.
	 */
	private void showTrackInfo (final AudioItem audioItem, final TrackInfo status) {

		trackInfoTask = null;
		pendingItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {

				@Override
				public final void run() {

					// The progress dialog (id 3) is removed rather than dismissed so it is
					// rebuilt, with a fresh cancel handler, the next time it is shown.
					removeDialog(3);

					// An identity match with TrackInfo.empty() or a null status means no stream
					// status is known, so only the item's title is shown and the status section
					// stays hidden.
					if (status == null || status == TrackInfo.empty()) {
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					} else {
						final String newLine = System.getProperty("line.separator");
						// The stream's song title, when present, follows the item title after a
						// blank line.
						if (status.getSongTitle().length() > 0) {
							trackInfoTitle = audioItem.title + newLine + newLine + status.getSongTitle();
						} else {
							trackInfoTitle = audioItem.title;
						}

						final StringBuilder htmlText = new StringBuilder();
						// Builds the status section line by line: online or offline from
						// status.status, then current, unique, peak and maximum listener counts,
						// then bitrate, each through a string resource.
						htmlText.append(getString(status.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newLine);
						htmlText.append(getString(R.string.metadata_current_listeners, status.currentListeners, status.uniqueListeners)).append(newLine);
						htmlText.append(getString(R.string.metadata_peak_listeners, status.peakListeners)).append(newLine);
						htmlText.append(getString(R.string.metadata_max_listeners, status.maxListeners)).append(newLine);
						htmlText.append(getString(R.string.metadata_bitrate, status.bitrate));

						trackInfoShoutcast = htmlText.toString();
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					// The analytics label depends on whether the uri differs from lastBadHtml.
					Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfoHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Package-level helpers let the listener and task classes reach this activity's private state;
	 * each returns the value it has just stored.
	 */
	static void showTrackInfoOf (Radio72879 radio, AudioItem audioItem, TrackInfo status) {
		radio.showTrackInfo(audioItem, status);
	}

	static int resetTrackInfoScroll (Radio72879 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem (Radio72879 radio) {
		radio.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask (Radio72879 radio) {
		radio.trackInfoTask = null;
		return null;
	}

	/**
	 * Applies the shuffle mode to both this playlist and the service's playlist, which may be a
	 * different object, then stores it so getPlaylistMode reads it back later.
	 */
	private void setPlaylistMode (Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		if (audioService != null) {
			final Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				audioPlaylist.shuffleMode = mode;
			}
		}
		final SharedPreferences prefsPrivate = getAppPreferences();
		if (prefsPrivate != null) {
			final SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
			if (prefsPrivateEditor != null) {
				prefsPrivateEditor.putString("PLAYLIST_MODE", mode.name());
				// commit writes the preference synchronously before returning.
				prefsPrivateEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Repeat mode goes through the service's own setter, then onto this playlist, then into
	 * preferences.
	 */
	private void setRepeatMode (Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		final SharedPreferences prefsPrivate = getAppPreferences();
		if (prefsPrivate != null) {
			final SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
			if (prefsPrivateEditor != null) {
				prefsPrivateEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsPrivateEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share okListener, which tells them apart by the which argument; cancelListener
	 * covers the back key and touches outside.
	 */
	private void showConfirmDialog (String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {

		final android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(Radio72879.this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create();
		alert.show();
	}

	/**
	 * Shows pause instead of play only when playing is true and the service holds this playlist;
	 * the stop button is never changed here.
	 */
	private void updatePlayPauseButtons (boolean playing) {

		// Example: playing is true but the service holds another playlist, so the play button
		// stays visible.
		final boolean playingThisPlaylist = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playingThisPlaylist) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playingThisPlaylist) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Any non-null uri that differs from lastBadHtml counts as new; with lastBadHtml null every
	 * non-null uri does.
	 */
	private boolean isNewTrackInfoHtml (String html) {
		return (html != null && ! html.equals(lastBadHtml));
	}

	/**
	 * False with no cache service or an empty name; otherwise checks the file at the cache
	 * service's path for that name.
	 */
	private boolean cachedFileExists (String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Fixed feature switches of this activity type.
	private static boolean isSeekBarEnabled () {
		return false;
	}

	private static boolean isTimeDisplayEnabled () {
		return true;
	}

	private static boolean isNowPlayingEnabled () {
		return true;
	}

	private static boolean isCacheEnabled () {
		return false;
	}

	/**
	 * Defaults to OFF when no playlist exists yet.
	 */
	private Playlist.RepeatMode getRepeatMode () {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Hands a new version of the playlist to the service, keeping its current track where possible.
	 */
	private void syncServicePlaylist (Playlist newPlaylist) {
		// Nothing is done unless both the service and the new playlist exist; a service with no
		// playlist simply receives the new one.
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service already holds this activity's current playlist object (by
				// equals), the index step is skipped and only the playback state is copied.
				if (! servicePlaylist.equals((Object) playlist)) {
					// A service playing some other playlist is left untouched, returning before
					// setPlaylist.
					if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's index is kept while it still points at the service's current
					// item. Example: index 2 holding that item makes the new playlist current at
					// 2; index -1 with the item's uri at 4 in the new playlist makes it current at
					// 4.
					int newAudioTrack = servicePlaylist.getCurrentIndex();
					if (newAudioTrack == -1 || ! AudioItem.areSame(servicePlaylist.getItem(newAudioTrack), audioService.getCurrentItem())) {
						final AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							// Looks for the item first, then falls back to matching its uri.
							newAudioTrack = newPlaylist.indexOf(currentTrack);
							if (newAudioTrack == -1) {
								newAudioTrack = newPlaylist.indexOfUri(currentTrack.uri);
							}
						} else {
							newAudioTrack = -1;
						}
					}
					// An index that stays -1 or falls outside the new list leaves the new
					// playlist's index unchanged.
					if (newPlaylist.isValidIndex(newAudioTrack)) {
						newPlaylist.setCurrentIndex(newAudioTrack);
					}
				}
				// Carries the service's playback state onto the new object so rows render the
				// right state at once.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings screen;
	 * onActivityResult with code 50 resumes the request.
	 */
	private void requestWriteSettings (int type, final int index) {

		pendingPermissionType = type;
		pendingTrackIndex = index;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick (DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						// Opens the write-settings screen for this package; the result returns as
						// request code 50.
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
						startActivityForResult(intent, 50);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
					default: {
						pendingPermissionType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel (DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private void showToast (String message) {
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so a new message replaces the text of the previous
			// one instead of queueing another toast.
			if (toast == null) {
				toast = Toast.makeText(Radio72879.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * WHITE is taken to mean the theme's toolbar primary color; when no toolbar theme resolves,
	 * toolbarColor keeps its previous value. The chosen color then tints the play, pause and stop
	 * icons and the title and time text.
	 */
	private void applyToolbarColor (int color) {

		if (color == Color.WHITE) {
			final int themeId = ThemeUtils.resolveAttribute(Radio72879.this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(Radio72879.this, themeId));
				toolbarColor = color;
			}
		} else {
			toolbarColor = color;
		}

		// toolbarTint starts as the toolbar color and is replaced by the theme's secondary color
		// for it when a toolbar theme resolves.
		toolbarTint = toolbarColor;
		final int themeId = ThemeUtils.resolveAttribute(Radio72879.this, R.attr.toolbar_theme);
		if (themeId != 0) {
			toolbarTint = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(Radio72879.this, themeId), toolbarColor);
		}

		ImageView iconView = (ImageView) findViewById(R.id.play);
		if (iconView != null) {
			iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		iconView = (ImageView) findViewById(R.id.pause);
		if (iconView != null) {
			iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
		final TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(toolbarColor);
		}
		final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(toolbarColor);
		}
		iconView = (ImageView) findViewById(R.id.stop);
		if (iconView != null) {
			iconView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRingtone (int index, int type) {

		// Checks run in order: storage mounted, playlist present, valid index with an item, not a
		// live stream, and for ringtones a phone radio; each failure shows a long toast and stops.
		if (! isExternalStorageMounted()) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, describeRingtoneType(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			AudioItem audioItem = null;
			if (playlist.isValidIndex(index)) {
				audioItem = playlist.getItem(index);
			}
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, describeRingtoneType(type)), Toast.LENGTH_LONG).show();
					return;
				}
				// Only the ringtone type needs telephony; notification and alarm sounds are
				// allowed on devices without it.
				if (! isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				// The work is done by SetRingtoneService, which receives the item, the playlist
				// folder and the RingtoneManager type and reports back through
				// SetRingtoneReceiver.
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", audioItem);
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

	/**
	 * The time view is looked up once and then reused; a missing view makes the call a no-op.
	 */
	private void setTimeText (String timeString) {

		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeString);
		}
	}

	private void setTrackTitle (String titleString) {

		// statusText is updated before the view check so the text is saved even while the view
		// cannot be found.
		statusText = titleString;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(titleString);
		}
	}

	/**
	 * Plays a track only when the service is connected and the adapter has an item at that index;
	 * otherwise only this playlist's current index moves.
	 */
	private void playTrack (int trackIndex) {

		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		// playlistView must already exist; it is set in onCreate.
		final PlaylistAdapter playListAdapter = (PlaylistAdapter) playlistView.getAdapter();
		final AudioItem audioItem = playListAdapter != null ? (AudioItem) playListAdapter.getItem(trackIndex) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			// Autoplay is turned off so the service plays just the requested index.
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Clear title text view so it will be refetched.
			trackTitleView = null;
			// updateNowPlaying writes the title only while trackTitleView is null, so clearing it
			// above makes the new track's text appear; without a live binding the service is bound
			// again with the same play intent.
			if (! serviceBound) {
				bindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * Turns a RingtoneManager type into its display name; every caller in this class passes one of
	 * the three constants, and any other value throws IllegalArgumentException.
	 */
	private String describeRingtoneType (int type) {
		int stringResource;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: {
				stringResource = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				stringResource = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				stringResource = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + type);
			}
		}
		return getString(stringResource);
	}

	/**
	 * Example: "Radio" lowercased plus "_event" gives "radio_event".
	 */
	private static String getEventName () {
		return ("Radio").toLowerCase() + "_event";
	}

	@Override
	public final void onItemClick (int position) {
		// Negative positions, such as a click on a row no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio72879");
	}

	/**
	 * Menu group ids carry the action and item ids carry the row position, which
	 * onContextItemSelected decodes: 6 track info, 1 to 3 the ringtone types, 4 share.
	 */
	@Override
	public final void onCreateTrackContextMenu (ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
				// Track info is offered only when the row has an item; the other entries are added
				// either way.
				menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone radio, matching the check in setRingtone.
			if (ringtoneAllowed && isPhoneCapable()) {
				menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Request code 50 comes back from the write-settings screen. With the permission granted and a
	 * request pending, applyPendingRingtone runs, which may still ask for storage permission;
	 * without it the pending request is dropped.
	 */
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
						applyPendingRingtone(pendingPermissionType, pendingTrackIndex);
					}
				} else {
					pendingPermissionType = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed () {
		super.onBackPressed();
	}

	@Override
	public void onClick (View view) {
		if (view == null) {
			return;
		}
		final int id = view.getId();
		// Play hands this playlist to the service and plays its current index, or index 0 when
		// there is no playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio72879");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service holds this playlist the step goes through the service; otherwise
			// only the local index moves and the list redraws to show it.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Same split as previous: the service advances when it holds this playlist, else the
			// playlist advances locally with reason MANUAL.
			if (isPlayingThisPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The toggle reads the stored mode, so it follows preferences even when no playlist
			// has loaded yet.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming each new
			// mode.
			final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case OFF: {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				}
				case ONE_TRACK: {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				}
				case ALL_TRACKS: {
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
				default: {
					break;
				}
			}
		}
	}

	/**
	 * Decodes the group id into an action and the item id into a playlist position, as set up in
	 * onCreateTrackContextMenu.
	 */
	@Override
	public boolean onContextItemSelected (MenuItem item) {
		final int itemId = item.getItemId();
		// Items with id -1 carry no position and go to the base class.
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		final int groupId = item.getGroupId();
		if (groupId == 6) {
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					// pendingItem is set before showDialog(3) because onPrepareDialog reads it to
					// choose and start the info fetch.
					pendingItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		switch (groupId) {
			case 1: {
				// Ringtone, notification and alarm each need write-settings permission first, and
				// applyPendingRingtone then handles storage permission.
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						applyPendingRingtone(1, itemId);
					} else {
						requestWriteSettings(1, itemId);
					}
				}
				break;
			}
			case 2: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						applyPendingRingtone(2, itemId);
					} else {
						requestWriteSettings(2, itemId);
					}
				}
				break;
			}
			case 3: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						applyPendingRingtone(3, itemId);
					} else {
						requestWriteSettings(3, itemId);
					}
				}
				break;
			}
			// Share sends plain text through ACTION_SEND; the app name is used when describeTrack
			// returns an empty string.
			case 4: {
				if (shareAllowed) {
					Intent sendIntent = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String trackString = describeTrack(audioItem);
							if (trackString.length() == 0) {
								trackString = getString(R.string.listening_to, AppUtils.getAppName(this, defaultAudioIcon));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, trackString);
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
			}
			// Group 11 downloads the item and plays it when the download completes: the cache
			// service receives a PendingIntent for the PLAY action with the index, playlist id,
			// manager prefix, title and a nested PendingIntent that reloads the playlist.
			case 11: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
						// Two separate codes from RequestCodes.next keep the play and load
						// PendingIntents from being treated as the same PendingIntent.
						final int requestCode = RequestCodes.next();
						final Playlist currentPlaylist = playlist;
						final String title = audioItem.title;
						final Intent playIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX", Radio72879_PlaylistManager.getActionPrefix());
						if (title != null && ! title.isEmpty()) {
							playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
						}
						final Intent loadIntent = Radio72879_PlaylistManager.createLoadIntent(this, "Radio72879_playlist.json");
						playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise an explicit
							// DOWNLOAD intent with the same uri and autoplay intent starts it.
							if (audioCacheService != null) {
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							} else {
								final Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio72879");
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 12: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
						// Download only, with autoplay false; it goes through the bound service
						// when there is one, otherwise through a DOWNLOAD intent.
						if (audioCacheService == null) {
							final Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
							startService(downloadIntent);
						} else {
							audioCacheService.startDownload(audioItem.uri);
						}
					}
				}
				break;
			}
			// Cancelling needs the bound cache service; without it nothing happens.
			case 13: {
				if (playlist != null && audioCacheService != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}
			case 14:
			case 15: {
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio72879");
				break;
			}
			// Pause and stop act only when the service holds this playlist and the row is its
			// current index, so another row's menu cannot pause the playing track.
			case 16: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case 17: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			// Stops the row's playback if it is the service's current track and sets its cached
			// size to 0; the list redraws only when something was changed.
			case 18: {
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null) {
							audioCacheService.setItemSize(playlist.getUri(itemId), 0);
						}
						changed = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed) {
						final RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletes the cached copy through the bound service, or through a DELETE intent when
			// the service is not bound.
			case 19: {
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService == null) {
							final Intent deleteIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						} else {
							audioCacheService.deleteCache(audioItem.uri);
						}
					}
				}
				break;
			}
			default: {
				return super.onContextItemSelected(item);
			}
		}
		// Every listed group reports the item as handled, even when its checks did nothing.
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics () {
		return getString(R.string.Radio72879_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics () {
		return "Radio";
	}

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray () {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity () {
		return false;
	}

	@Override
	protected boolean isParentReachable () {
		return themeChecker.isReachable(this, "material");
	}

	/**
	 * Sets up controls and list, restores saved state, reads the launch intent, then gets the
	 * playlist either from the playlist manager or straight from resources, and finishes with
	 * volume, ad, rotation and toolbar color.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Radio72879_activity_title);

		// The stub is inflated with the radio controls layout; if inflation yields no view the
		// stub is hidden.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null) {
				controlsStub.setVisibility(View.GONE);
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

		// The list has fixed size and a vertical linear layout; the adapter is attached later by
		// refreshPlaylistView.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (defaultAudioIcon == -1) {
			defaultAudioIcon = AppUtils.getThemeId(Radio72879.this);
		}

		// True when the track info dialog or a pending info fetch is being restored; it forces the
		// playlist load below to use a maximum age of 0.
		boolean isRestored = false;
		if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
	    	isRestored = showingTrackInfo;
	    	lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    	pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
	    	if (pendingItem != null) {
	    		isRestored = true;
	    	}
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

	    	// The saved title is applied at once so the controls do not briefly show empty text.
	    	statusText = savedInstanceState.getString("StatusText");
	    	if (statusText != null) {
	    		setTrackTitle(statusText);
	    	}

	    	startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	    	needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	    	playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

    	final Intent intent = getIntent();
    	if (intent != null) {
    		// A launch intent may ask for a track to play as soon as the playlist and service are
    		// both ready.
    		autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
    		intent.getBooleanExtra("fromNotification", false);
    	}

    	autoPlayFirst = false;

		// While the manager is loading or expanding, no new request is made and the pending
		// broadcast delivers the playlist.
		if (! Radio72879_PlaylistManager.isLoadingOrExpanding(this)) {
	    	// Expandability is decided from the track types and files arrays.
	    	playlistExpandable = Playlist.isExpandable(this, R.array.Radio72879_track_types, R.array.Radio72879_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				/*
				 * Load with a full day's maximum age unless track info is being restored.
				 */
				long maxAge = 86400000;
				if (showingTrackInfo || isRestored) {
					maxAge = 0;
				}
				loadPlaylist(maxAge);
			} else {
				// A non-expandable playlist is built at once from the four resource arrays with
				// the stored shuffle mode and repeat off.
				Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
				playlistBuilder.name = "Radio72879/radio_playlist_6";
				playlistBuilder = playlistBuilder.fromResources(this, R.array.Radio72879_track_files, R.array.Radio72879_track_titles, R.array.Radio72879_track_descriptions, R.array.Radio72879_track_types);
				playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistBuilder.shuffleMode = getPlaylistMode();
				playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				playlistBuilder.ownerClassName = getClass().getName();
				playlist = playlistBuilder.build();
				refreshPlaylistView();
			}
		} else {
	    	// Flags are recomputed only on a fresh start; a restored instance keeps its saved
	    	// values.
	    	if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio72879_track_types, R.array.Radio72879_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio72879_PlaylistManager.isExpanding(this)) {
				// The service is busy expanding the playlist.
		    	startRefreshAnimation();
			}
		}

		// Routes the hardware volume keys to the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Passing WHITE makes applyToolbarColor use the theme's primary toolbar color.
		applyToolbarColor(Color.WHITE);
	}

	@Override
	protected Dialog onCreateDialog (int id) {
		Dialog dialog;
    	switch (id) {
    		// Dialog 2 shows the track info fields; both OK and cancel clear showingTrackInfo so a
    		// later save does not restore it.
    		case 2: {
    			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
    			dialog = new android.support.v7.app.AlertDialog.Builder(this)
    					.setTitle(R.string.track_info_dialog_title)
    					.setView(trackInfoView)
    					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

							@Override
							public final void onClick (DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
    					})
    					.setOnCancelListener(new DialogInterface.OnCancelListener() {

    						@Override
    						public final void onCancel (DialogInterface dialog) {
    							showingTrackInfo = false;
    						}
    					})
    					.create();
    			break;
    		}
    		// Dialog 3 is an indeterminate progress dialog shown while track info is fetched;
    		// onPrepareDialog starts the fetch each time it is shown.
    		case 3: {
    			final ProgressDialog progressDialog = new ProgressDialog(this);
    			dialog = progressDialog;
    			progressDialog.setMessage(getString(R.string.getting_track_info));
    			progressDialog.setIndeterminate(true);
    			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public final void onCancel (DialogInterface dialog) {
						// Cancelling stops the running fetch and removes the dialog so it is
						// rebuilt next time.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingItem = null;
			    			removeDialog(3);
						}
					}
    			});
    			break;
    		}
    		default: {
    			dialog = super.onCreateDialog(id);
    			break;
    		}
    	}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu) {

		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// Share is always shown as a toolbar action when enabled, otherwise removed.
		if (shareMenuEnabled) {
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

		// The refresh item is kept only for expandable playlists, and its reference is captured so
		// the refresh animation can be started and stopped.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts an animation requested before the menu existed.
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
	public void onDelayedAdLoad () {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {

		// The info fetch is cancelled so its result does not post a dialog onto a finished
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingItem = null;
		// Only the reference is dropped; unbinding already happened in onStop.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item) {
		// Items that set handled to 1 return true; the rest, including both shuffle items, also
		// reach the base class.
		int handled = 0;

		switch (item.getItemId()) {
			case R.id.refresh: {
				saveScrollPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio72879");
				Analytics.trackEvent("Radio", "Refresh", null);
				handled = 1;
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = 1;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = 1;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = 1;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			// Always reports that there is no current track.
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = 1;
				break;
			}
			case R.id.share: {
				String trackString = "";
				// Prefers the service's now-playing text whenever it has a current track, whatever
				// playlist it holds, and appends the uri for remote items.
				if (audioService != null && audioService.hasCurrentTrack()) {
					final String trackName = audioService.getNowPlayingText();
					if (trackName != null && trackName.length() > 0 && ! trackName.equals(getString(R.string.no_track))) {
						trackString = getString(R.string.listening_to, trackName);
					}

					final AudioItem currentTrack = audioService.getCurrentItem();
					if (currentTrack != null && currentTrack.isRemote()) {
						// This is a URL.
						if (trackString.length() > 0) {
							trackString += " ";
						}
						trackString += currentTrack.uri;
					}
				} else if (playlist != null) {
					// With the service idle, the text describes this playlist's current item, if
					// any.
					if (playlist.getCurrentIndex() != -1) {
						AudioItem audioItem = playlist.getCurrentItem();
						trackString = describeTrack(audioItem);
					}
				}

				// Insert app name if nothing is playing.
				if (trackString.length() == 0) {
					// Falls back to the app name so an empty text is never shared.
					trackString = getString(R.string.listening_to, AppUtils.getAppName(this, defaultAudioIcon));
				}

				final Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, trackString);
				startActivity(sendIntent);
				handled = 1;
				break;
			}
			case R.id.stop: {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = 1;
				break;
			}
			default: {
				break;
			}
		}
		return (handled != 0 ? true : super.onOptionsItemSelected(item));
	}

	/**
	 * Saves the list position before leaving so refreshPlaylistView can return to it.
	 */
	@Override
	public void onPause () {
		super.onPause();
		saveScrollPosition();
		retainingConfig = false;
	}

	/**
	 * Dialog 3 starts the track info fetch that fits the pending item; dialog 2 fills its views
	 * from the stored track info fields.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 3: {
				final AudioItem audioItem = pendingItem;
				if (audioItem != null) {
					// Live streams use a stream info task unless their uri equals lastBadHtml, in
					// which case the dialog is replaced at once by an empty result.
					if (audioItem.type.isLiveStream()) {
						if (isNewTrackInfoHtml(audioItem.uri)) {
							pendingItem = audioItem;
				    		final Radio72879StreamInfoListener trackInfo = new Radio72879StreamInfoListener(this, audioItem);
				    		final StreamInfoTask streamInfo = new StreamInfoTask(trackInfo);
				    		trackInfoTask = streamInfo;
				    		streamInfo.execute(new String[] { audioItem.uri });
						} else {
							showTrackInfo(audioItem, TrackInfo.empty());
						}
					} else {
			    		pendingItem = audioItem;
			    		final Radio72879MetadataListener trackInfo = new Radio72879MetadataListener(this, audioItem);
						// Asset items are read from a file descriptor opened in the app's assets.
						if (audioItem.isAsset()) {
				    		AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfo);
				    		trackInfoTask = assetInfoTask;
				    		try {
				    			String filePath = audioItem.uri;
				    			// Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a
				    			// null or empty folder opens the uri as is.
				    			final String folder = playlist != null ? playlist.folder : null;
				    			if (! (folder == null || "".equals(folder))) {
				    				filePath = folder + "/" + filePath;
				    			}
				    			final AssetFileDescriptor assetDescriptor = getAssets().openFd(filePath);
								assetInfoTask.execute(new AssetFileDescriptor[] { assetDescriptor });
							} catch (final IOException e) {
								e.printStackTrace();
								// If the asset cannot be opened, the fetch state is cleared and an
								// error task is posted to the UI handler instead.
								trackInfoTask = null;
								pendingItem = null;
								if (uiHandler != null) {
									uiHandler.post(new Radio72879TrackInfoErrorTask(this, audioItem));
								}
							}
						} else {
				    		// Any other item has its uri handed to a remote info task.
				    		RemoteInfoTask remoteInfoTask = new RemoteInfoTask(trackInfo);
				    		trackInfoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] { audioItem.uri });
						}
					}
				} else {
					// With no pending item, an unavailable message is posted and the failure is
					// logged to analytics.
					if (uiHandler != null) {
						uiHandler.post(new Radio72879TrackInfoUnavailableTask(this));
					}
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
			}
			// Each section is shown with its heading and divider only when its text is non-empty,
			// and hidden completely otherwise; showTrackInfo sets artist, album and year to empty,
			// so those appear only if restored text is present.
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						// An empty or missing title shows the track_has_no_title string.
						textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					// The stream status section holds the listener and bitrate lines built in
					// showTrackInfo.
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);
							// Restore the scroll position once the view has been laid out.
							final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scroll != null) {
								scroll.post(new Runnable() {

									@Override
									public final void run() {
										scroll.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

    	return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the ringtone types stored by applyPendingRingtone; a granted
        // permission sets the sound for the stored track index.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            	break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            	break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // We must always clear the pending request or it will get reused.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

	@Override
	protected void onRestart () {
		super.onRestart();
		// On return to the screen, an expandable playlist is refreshed according to the manager's
		// stored status: EXPANDED starts a new expansion, SAVED loads with a one-day maximum age,
		// and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			final PlaylistStatus playlistStatus = Radio72879_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(86400000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState (Bundle savedState) {
		super.onRestoreInstanceState(savedState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance () {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

    /**
     * Saves the dialog and playlist state read back in onCreate, with matching keys.
     */
    @Override
    public void onSaveInstanceState (Bundle outState) {
    	super.onSaveInstanceState(outState);

    	// The pending item is saved only while a fetch is in progress; onCreate treats its
    	// presence as a restore.
    	if (pendingItem != null) {
    		outState.putParcelable("GettingTrackInfo", pendingItem);
    	}

    	outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is read from the live dialog only while it is showing; otherwise the
    	// last stored value is written.
    	if (showingTrackInfo && trackInfoView != null) {
    		final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
     * Binds the audio service with the START action unless a bind exists or is pending, binds the
     * cache service, and registers each receiver once, so repeated onStart calls do not
     * double-register.
     */
    @Override
    public void onStart () {
    	super.onStart();

    	// Player type is refreshed from preferences each time the activity becomes visible.
    	playerType = PodcastPreferences.getPlayerType(this);

    	if (! serviceBound && ! bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(Radio72879.this, AudioService.class);
			intent.setAction("com.mivorio.dev396765.app392115.audio.action.START");
			intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache connection callback sets cacheBound, so a connection still pending here is
		// bound again.
		if (! cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			final IntentFilter audioIntentFilter = new IntentFilter();
			audioIntentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");

			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			// All three receivers are local, so only broadcasts sent through LocalBroadcastManager
			// in this process reach them.
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
			}
		}
		if (ringtoneReceiver == null) {
			final IntentFilter ringtoneIntentFilter = new IntentFilter();
			ringtoneIntentFilter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");

			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}
		if (playlistReceiver == null) {
			final IntentFilter playlistIntentFilter = new IntentFilter();
			playlistIntentFilter.addAction("com.mivorio.dev396765.app392115.Radio72879.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev396765.app392115.Radio72879.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.mivorio.dev396765.app392115.Radio72879.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.mivorio.dev396765.app392115.Radio72879.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.mivorio.dev396765.app392115.Radio72879.PlaylistManager.broadcast.ERROR");

			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		// Restart potentially stuck timer.
		updateNowPlaying();
    }

    @Override
    public void onStop () {
    	super.onStop();
		// Saves the expandable playlist unless the manager is already saving or expanding it,
		// which avoids two competing writes.
		if (playlistExpandable && ! Radio72879_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		// The cache task is cancelled so it does not outlive the service bindings it reads.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// bindRequested is cleared only together with serviceBound, so a bind still waiting for
		// its connection keeps the next onStart from binding again.
		if (serviceBound) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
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

		// Both views are looked up again later, so updates after a restart use the current layout.
		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
    }

	@Override
	protected void onToolbarSwatchReady (int swatch, int toolbarColorId) {
    	// A swatch of -1 means no color was found, and the controls keep their background.
    	if (swatch != -1) {
    		swatchColor = swatch;
			LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlLayout != null) {
				controlLayout.setBackgroundColor(swatchColor);
			}
    	}

		applyToolbarColor(toolbarColorId);
    }

	@Override
	protected void onUserLeaveHint () {
	}

    @Override
    protected void setContentView () {
		setContentView(R.layout.audio_main);
    }

    /**
     * Places an empty playlist with this name and the current shuffle mode into the manager's
     * slot, then asks the manager to expand the four resource arrays into it and save the result;
     * the answer is PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist () {

		final Intent serviceIntent = new Intent("com.mivorio.dev396765.app392115.Radio72879.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio72879_PlaylistManager.class);
		final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
		playlistBuilder.name = "Radio72879/radio_playlist_6";
		playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistBuilder.shuffleMode = getPlaylistMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.ownerClassName = getClass().getName();
		final Playlist tempPlaylist = playlistBuilder.build();
		// The slot must be filled before the intent is sent so the manager finds this playlist
		// when it handles EXPAND.
		Radio72879_PlaylistManager.setCurrentPlaylist(tempPlaylist);
		serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72879_track_files);
		serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72879_track_titles);
		serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72879_track_descriptions);
		serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72879_track_types);
		serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72879_playlist.json");
		serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(serviceIntent);

		// The animation runs until PLAYLIST_EXPANDED or an expansion error stops it.
		startRefreshAnimation();
	}

	private void refreshPlaylistView () {

		if (playlistView == null) {
			return;
		}

		// The adapter is created once; later refreshes only swap its playlist, which keeps the
		// list's scroll state.
		if (playlistView.getAdapter() == null) {
			final PlaylistAdapter playListAdapter = new PlaylistAdapter(this, Radio72879.this, this, playlist, R.layout.audio_list_row_radio72879);
			playlistView.setAdapter(playListAdapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScrollPosition();

		// Autoplay needs both a playlist and a connected service; otherwise onServiceConnected
		// handles it once the service arrives.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// Plays when the service is stopped, or paused on another playlist. Example:
				// paused on this same playlist, nothing plays, yet the request is still cleared
				// below.
				final boolean isNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) == false;
				if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
					playTrack(autoPlayTrack);
				}
				// We reset the flag so we don't autoplay when restoring our state.
				autoPlayTrack = -1;
				autoPlayFirst = false;
			} else if (autoPlayFirst) {
				// autoPlayFirst follows the same rule with track 0.
				final boolean isNewPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) == false;
				if (audioService.isStopped() || (audioService.isPaused() && isNewPlaylist)) {
					playTrack(0);
				}
				autoPlayFirst = false;
			}
		}
	}

	/**
	 * Returns the stored shuffle mode, else this playlist's, else the service's, else SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode () {
		final SharedPreferences prefsPrivate = getAppPreferences();
		final String savedMode = prefsPrivate != null ? prefsPrivate.getString("PLAYLIST_MODE", null) : null;
		// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
		// constant.
		Playlist.ShuffleMode mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else	if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Mode 0 is MODE_PRIVATE; shuffle and repeat modes are kept in this named file.
	 */
	private SharedPreferences getAppPreferences () {
		return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", 0);
	}

	/**
	 * Reads the row index saved by saveScrollPosition from this activity's own preferences,
	 * defaulting to row 0.
	 */
	private void restoreScrollPosition () {
		SharedPreferences prefsPrivate = getPreferences(MODE_PRIVATE);
		if (prefsPrivate != null) {
			final int listIndex = prefsPrivate.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveScrollPosition () {

		if (layoutManager == null) {
			return;
		}
		// The first completely visible row is stored; NO_POSITION, as when no row is fully
		// visible, is saved as 0.
		int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == RecyclerView.NO_POSITION) {
			index = 0;
		}
		final SharedPreferences prefsPrivate = getPreferences(MODE_PRIVATE);
		if (prefsPrivate != null) {
			final SharedPreferences.Editor prefsPrivateEditor = prefsPrivate.edit();
			if (! (prefsPrivateEditor == null)) {
				prefsPrivateEditor.putInt("listIndex", index);
				if (playlist != null) {
					// The playback state name and current index are stored beside the scroll
					// position.
					prefsPrivateEditor.putString("playerState", playlist.playbackState.name());
					prefsPrivateEditor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				prefsPrivateEditor.commit();
			}
		}
	}

	/**
	 * Returns true if the service is actually playing this activity's playlist.
	 */
	private boolean isPlayingThisPlaylist () {
		// True whenever isSamePlaylist accepts the service's playlist, with no check of its
		// playback state; false if either side is missing.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean canWriteSettings () {
		// Before API level 23 this permission is granted at install time, so no prompt is needed.
		if (Build.VERSION.SDK_INT < 23) {
			return true;
		}
		return Settings.System.canWrite(this);
	}

	private boolean isPhoneCapable () {
		final TelephonyManager phone = (TelephonyManager) Radio72879.this.getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony service counts as capable; only PHONE_TYPE_NONE reports false.
		return phone == null || phone.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted () {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	private void startRefreshAnimation () {

		// Expanding the refresh item's action view shows it as in progress.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// Options menu not created yet. Mark a flag to show the progress action when it is created.
			startProgressWhenReady = true;
		}
	}

	/**
	 * The deferred flag is always cleared, so an animation requested earlier does not start when
	 * the menu is later created.
	 */
	private void stopRefreshAnimation () {

		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Refreshes title, time and buttons only while the service holds this playlist, and schedules
	 * the first progress tick one second later when playback is running.
	 */
	private void updateNowPlaying () {

		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// The title is written only when the view reference was cleared, as after onStop
				// or playTrack, so a later now-playing broadcast is not overwritten with older
				// text.
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}

				final int position = audioService.getPosition();
				// A position of -1 means none is known and shows as 0:00.
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying()) {
	    			if (currentTimeView != null) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
	    			}
	    		}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Puts the playlist into the manager's slot before sending SAVE, so the manager writes this
	 * playlist to the JSON file.
	 */
	private void savePlaylist () {

		final Intent serviceIntent = new Intent("com.mivorio.dev396765.app392115.Radio72879.PlaylistManager.action.SAVE", null, this, Radio72879_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72879_playlist.json");
		Radio72879_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Updates time and seek bar once per second, rescheduling itself only while the service is
	 * playing, so ticks stop by themselves on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					final int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					} else {
						// A -1 position is passed on to the seek bar as is while the time shows
						// 0:00.
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					isTimeDisplayEnabled();
					final int position = audioService.getPosition();
					if (position != -1) {
						setTimeText(TimeFormatter.format(position));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
    		}
    	}
	};

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceDisconnected (ComponentName className) {
			// Only the flag is cleared; audioService keeps pointing at the service object until
			// onDestroy.
			serviceBound = false;
		}

		@Override
		public final void onServiceConnected (ComponentName className, IBinder serviceBinder) {
			// The binder wraps a reference to the service, which is read directly instead of going
			// through IPC.
			audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
			serviceBound = true;
			isTimeDisplayEnabled();
			updateNowPlaying();
			// A service already paused on this playlist makes the time blink as it would after a
			// Paused broadcast.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Playlist hand-over: a service with no or an empty playlist receives this one; a
			// service holding the same playlist is adopted as the shared instance and given to the
			// adapter; a different non-empty playlist is left playing.
			if (playlist != null && audioService != null) {
				final Playlist audioPlaylist = audioService.getPlaylist();
				if ((audioPlaylist == null || audioPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				} else {
					if (playlist.isSamePlaylist(audioPlaylist)) {
						playlist = audioPlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						final PlaylistAdapter playListAdapter = (PlaylistAdapter) playlistView.getAdapter();
						if (playListAdapter != null) {
							playListAdapter.setPlaylist(audioPlaylist);
						}
					}
				}
				isCacheEnabled();
				// A requested track plays once the service is available, then the request is
				// cleared so it does not repeat.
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
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceDisconnected (ComponentName className) {
			// The track info fetcher reference is dropped together with the cache binding.
			cacheBound = false;
			trackInfoFetcher = null;
			isCacheEnabled();
		}

		@Override
		public final void onServiceConnected (ComponentName className, IBinder serviceBinder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheBound = true;

			// Points the cache service at the shared cache file and merges this activity's own
			// cache file into it.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache("Radio72879_cache.dat");
			isCacheEnabled();
		}
	};
}

/*
 * Runs a radio screen that shows a playlist in a RecyclerView and drives playback by binding to
 * AudioService and sending it action intents. The playlist is either built straight from resource
 * arrays or, when those arrays call for expansion, loaded, expanded and saved as JSON by
 * Radio190588_PlaylistManager. That manager replies through local broadcasts, and the new list is
 * read from its static current playlist. onStart binds AudioService and AudioCacheService and
 * registers the inner receivers; onStop saves, unbinds and unregisters them, so code that touches
 * the services checks them for null. The track context menu covers ringtone setting behind a
 * permission flow, cache downloads and track-info dialogs filled by async tasks.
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
 * Audio Player Activity with persistent playlist.
 */

public class Radio190588 extends MivorioActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
	/**
	 * Handles broadcasts from the audio service, registered in onStart and unregistered in onStop,
	 * and turns each state, position, text or error event into updates of the title, time text,
	 * seek bar, buttons and list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every event, errors included, is dropped unless the service is known and holds this
			// activity's playlist, so playback started from another playlist does not rewrite this
			// screen.
			if (!isPlaybackCurrent()) {
				return;
			}

			if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);

				// valueOf needs the extra to be the exact name of a PlaybackState constant; an
				// unknown name throws IllegalArgumentException and a missing extra throws
				// NullPointerException.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
				switch (playbackState) {
				// A new track is starting, so the title is taken from the service, the pause
				// button is shown, blinking stops and the seek bar and time text go back to zero.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setTimeText("0:00");
					break;

				// syncPlaybackUi refreshes the time text and, while the service is playing,
				// schedules progressUpdater, which then updates the time once a second.
				case Playing:
					syncPlaybackUi();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;

				// On pause the play button returns and the time text starts blinking until a later
				// Preparing, Playing or Stopped event calls stopBlinking.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;

				// The title is cleared only when it does not already show the no_track text,
				// because statusText holds whatever setTrackTitle last displayed.
				case Stopped:
					resetSeekBar();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Every state change redraws all rows so that per-row playing markers follow the
				// service; recyclerView is set in onCreate and is not null-checked here.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
				// seekBar is dropped in onStop and looked up again only by resetSeekBar, so it can
				// be null here; in that case only the time text follows the position.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					int seekPosition = intent.getIntExtra(
							"com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(seekPosition));
				}
			} else if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				String status = intent
						.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
				// An empty or missing text shows no_track. A real text is blanked when the service
				// is stopped and the title is not already no_track, so a stale now-playing line
				// does not return after a stop.
				if (status == null || status.length() == 0) {
					status = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& (audioService.getState() == AudioService.PlaybackState.Stopped)
							&& (statusText != null && !statusText
									.equals(getString(R.string.no_track)))) {
						status = "";
					}
				}

				setTrackTitle(status);
			} else if ("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
				// A null message leaves the current title in place; any other message replaces it.
				String message = intent
						.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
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
	 * Handles replies from the playlist manager to the requests sent by loadPlaylist,
	 * expandPlaylist and savePlaylist; the playlist itself is read from
	 * Radio190588_PlaylistManager.getCurrentPlaylist, not from the intent.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// sync is worked out before the field is replaced: the service should adopt the
				// new list only if it has no playlist or is playing the old copy of this one;
				// otherwise it keeps the other playlist.
				boolean sync = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					sync = true;
				}

				// The loaded object brings its own modes, so repeat is carried over from the
				// previous in-memory playlist (OFF if there was none) and shuffle comes from
				// getPlaylistMode.
				Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist newPlaylist = Radio190588_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					// Copies the service's current index and play state onto the new object when
					// the service holds the same playlist, then hands the object to the service.
					syncWithServicePlaylist(playlist);

					refreshPlaylistView();
					// Writes the freshly loaded list back through the manager, which also makes it
					// the manager's current playlist again.
					savePlaylist();

					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					syncPlaybackUi();

					// syncPlaybackUi does not handle blinking, so a paused state for this playlist
					// restarts it here.
					if (audioService != null && isPlaybackCurrent()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			} else if ("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// When the manager has no usable saved playlist, the list is rebuilt from the
				// resource arrays; expandPlaylist also shows the refresh progress.
				expandPlaylist();
			} else if ("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				// Follows the same adopt-and-sync steps as a load, but without savePlaylist here,
				// because expandPlaylist already asks the manager to save after expanding.
				boolean sync = false;
				if (audioService != null
						&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
					sync = true;
				}

				Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffle = getPlaylistMode();

				Playlist newPlaylist = Radio190588_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncWithServicePlaylist(playlist);

					refreshPlaylistView();

					if (sync) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}

				// Ends the refresh progress whether or not the manager produced a playlist.
				hideRefreshing();
			} else if ("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {

			} else if ("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				// This local statusText hides the field of the same name. valueOf throws on a name
				// that is not a PlaylistStatus constant, and only ERROR_EXPANDING gets a reaction,
				// which is to end the refresh progress.
				String statusText = intent
						.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status) {
					case ERROR_EXPANDING:
						hideRefreshing();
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
			String action = intent.getAction();

			if ("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action)) {

			}
		}
	}

	/**
	 * Background pass that brings the cache service's per-item records into line with file
	 * presence, network state and current playback for each track of the playlist; it returns a
	 * Boolean telling onPostExecute whether to redraw the list. The activity field must be set
	 * before execute, because doInBackground dereferences it.
	 */
	final class CacheSyncTask extends AsyncTask {
		Radio190588 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Becomes true as soon as any cache record changes, which is the only case where the
			// list is redrawn.
			boolean updatePlaylistItems = false;

			Playlist pl = activity.playlist;
			if (pl != null && activity.audioCacheService != null) {
				// Network state is read once, so every item in this pass is judged against the
				// same snapshot.
				boolean wifiAvailable = NetworkState.isWifi();
				boolean onlineAvailable = NetworkState.isConnected();

				if (activity.audioService != null) {
					// The service's current item is used for matching only when it plays this
					// playlist; otherwise an empty item stands in, and isPlaylistPlaying alone
					// keeps the playing states from being set.
					boolean isPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService
							.getPlaylist());

					AudioItem audioTitem = (isPlaylistPlaying ? activity.audioService.getCurrentItem()
							: AudioItem.empty());

					int count = activity.playlist.size();
					// The loop also checks isCancelled, so cancel(true) from onStop ends it
					// between items.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem titem = activity.playlist.getItem(i);
						if (titem == null) {
							continue;
						}

						String tkey = titem.uri;
						boolean isTitemPlaying = titem.matches(audioTitem);

						if (activity.audioCacheService.hasItem(tkey)) {
							CacheItem citem = activity.audioCacheService.getCacheItem(tkey);
							// A cached flag survives only with wifi and an existing cache file. A
							// DOWNLOADED item without the flag is flagged under the same condition
							// and otherwise reset to NONE. Example: a cached item while on mobile
							// data has wifiAvailable false, so its flag is cleared and the list is
							// marked for refresh.
							if (citem.cached) {
								if (!(wifiAvailable && activity.isCacheFileAvailable(citem.fileName))) {
									activity.audioCacheService.setItemFlag(tkey, false);
									updatePlaylistItems = true;
								}
							} else if (citem.state == CacheItem.CacheState.DOWNLOADED) {
								if (wifiAvailable && activity.isCacheFileAvailable(citem.fileName)) {
									activity.audioCacheService.setItemFlag(tkey, true);
								} else {
									activity.audioCacheService.setItemStatus(tkey,
											CacheItem.CacheState.NONE);
								}
								updatePlaylistItems = true;
							}

							CacheItem.CacheState cachedItemState = citem.state;
							// citem is the record read before the updates above, so its state is
							// the earlier one. QUEUED items start downloading only when online,
							// downloadable and not a live stream; PLAYING or STREAMING items that
							// are not the service's current item are set to STOPPED.
							if (onlineAvailable && cachedItemState == CacheItem.CacheState.QUEUED) {
								if (titem.isDownloadable() && !titem.type.isLiveStream()) {
									activity.audioCacheService.startDownload(titem.uri);
								}
							} else if ((cachedItemState == CacheItem.CacheState.PLAYING
									|| cachedItemState == CacheItem.CacheState.STREAMING)
									&& (!isPlaylistPlaying || !isTitemPlaying)) {
								activity.audioCacheService.setItemStatus(tkey,
										CacheItem.CacheState.STOPPED);
								updatePlaylistItems = true;
							}
						}

						// The item the service is on gets STREAMING, PLAYING or PAUSED from the
						// service; when the service is neither playing nor paused, continue leaves
						// that item's state untouched.
						if (isPlaylistPlaying && isTitemPlaying) {
							AudioCacheService cs;
							CacheItem.CacheState newState;
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									cs = activity.audioCacheService;
									newState = CacheItem.CacheState.STREAMING;
								} else {
									cs = activity.audioCacheService;
									newState = CacheItem.CacheState.PLAYING;
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								cs = activity.audioCacheService;
								newState = CacheItem.CacheState.PAUSED;
							}

							cs.setItemStatus(tkey, newState);
							updatePlaylistItems = true;
						}
					}
				} else {
					// With no audio service bound, only the cached-flag and DOWNLOADED checks run;
					// no download is started and no playing states are set.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem titem = activity.playlist.getItem(i);
						if (titem == null) {
							continue;
						}

						String tkey = titem.uri;

						if (activity.audioCacheService.hasItem(tkey)) {
							CacheItem citem = activity.audioCacheService.getCacheItem(tkey);
							if (citem.cached) {
								if (wifiAvailable && activity.isCacheFileAvailable(citem.fileName)) {
									continue;
								}
								activity.audioCacheService.setItemFlag(tkey, false);
							} else {
								if (citem.state != CacheItem.CacheState.DOWNLOADED) {
									continue;
								}
								if (wifiAvailable && activity.isCacheFileAvailable(citem.fileName)) {
									activity.audioCacheService.setItemFlag(tkey, true);
								} else {
									activity.audioCacheService.setItemStatus(tkey,
											CacheItem.CacheState.NONE);
								}
							}
							updatePlaylistItems = true;
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return updatePlaylistItems;
		}

		@Override
		protected final void onPostExecute(Object result) {
			// The Boolean comes from doInBackground; nothing is redrawn if the task was cancelled
			// or no record changed.
			Boolean updatePlaylistItems = (Boolean) result;
			if (!isCancelled() && (updatePlaylistItems.booleanValue())) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**
	 * Lowercases the fixed prefix and appends the suffix, giving radio_event.
	 */
	private static String getBroadcastEventName() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * Request code for the system write-settings screen; onActivityResult matches on it to resume
	 * a pending ringtone save.
	 */
	private static final int REQUEST_WRITE_SETTINGS_ACTIVITY = 50;

	/**
	 * Name given to each playlist this activity builds, in onCreate and in expandPlaylist.
	 */
	private static final String PLAYLIST_KEY = "Radio190588/radio_playlist_23";

	private static boolean sFirstLaunch = true;

	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int swatchColor;

	int themeIndex = -1;

	/**
	 * Context-menu group (1 ringtone, 2 notification, 3 alarm) of a ringtone request that is
	 * waiting on a permission; -1 means none is pending.
	 */
	private int pendingType = -1;

	/**
	 * Track index that goes with pendingType; both are reset to -1 on every path that grants,
	 * refuses or cancels the request.
	 */
	private int pendingPosition = -1;

	private PlayerType playerMode = PlayerType.STREAM;

	private Toast toast = null;

	private int themeColor = -536870913;

	private int themeAccentColor = -536870913;

	/**
	 * Last text passed to setTrackTitle; saved in instance state and compared with the no_track
	 * string by the receiver.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected and cleared on disconnect or unbind in onStop.
	 */
	private boolean serviceBound = false;

	/**
	 * Keeps onStart from issuing a second bindService while one is already pending; reset together
	 * with serviceBound in onStop.
	 */
	private boolean bindRequested = false;

	/**
	 * The ringtone, notification and alarm flags start false, which leaves those context-menu
	 * entries out and makes onContextItemSelected ignore their groups.
	 */
	private boolean ringtoneMenuEnabled = false;

	private boolean notificationMenuEnabled = false;

	private boolean alarmMenuEnabled = false;

	private boolean shareTrackEnabled = true;

	private boolean shareMenuEnabled = true;

	private AudioService audioService;

	private AudioCacheService audioCacheService;

	private AudioServiceReceiver audioReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	private LocalBroadcastManager broadcastManager;

	private boolean cacheBound;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheSyncTask cacheSyncTask;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private boolean timeBlinkVisible = false;

	private View trackInfoView;

	/* Saved in instance state */
	int trackInfoScrollY;

	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/* Saved in instance state */
	AudioItem pendingItem;

	private TextView trackTitleView;

	private TextView timeCurrentView;

	private SeekBar seekBar;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private ImageButton stopButton;

	private MenuItem refreshMenuItem;

	private Playlist playlist;

	/**
	 * Created with the activity and used to post dialog work from loader callbacks to its thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Running track-info loader; it is cancelled in onDestroy and when the progress dialog is
	 * cancelled, and cleared by showTrackInfo.
	 */
	TrackInfoTask trackInfoLoader;

	/* Saved in instance state */
	volatile String lastBadHtml;

	/* Saved in instance state */
	private boolean playlistExpandable;

	private boolean paused;

	private InfoTask infoLoaderRef;

	/**
	 * When true, the first track is started once both the playlist and the service are available;
	 * it is cleared after use.
	 */
	private boolean refreshPending;

	/**
	 * Track index from the AutoPlayTrack intent extra; -1 means none, and it is consumed at most
	 * once by refreshPlaylistView or onServiceConnected.
	 */
	private int autoPlayIndex = -1;

	private int displayRotation = -1;

	/* Saved in instance state */
	boolean showingTrackInfo;

	/* Saved in instance state */
	private boolean progressWhenReady;

	/* Saved in instance state */
	private boolean needRefresh;

	/**
	 * Reads the list of parent class names from the activity_000_classes string array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		final int id = R.array.activity_000_classes;
		return (getResources().getStringArray(id));
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the static checker shared by every instance of this activity.
	 */
	@Override
	protected boolean isParentReachable() {
		String className = "material";
		return parentChecker.isReachable(this, className);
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
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return (getString(R.string.Radio190588_activity_title));
	}

	/**
	 * A swatch of -1 leaves the control bar colour alone. The title colour is always applied, and
	 * -1 there makes applyThemeColor look the colour up from the toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int titleColor) {
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
			if (ll != null) {
				ll.setBackgroundColor(swatchColor);
			}
		}

		applyThemeColor(titleColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout lol = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, lol);
	}

	/*
	 * Intentionally empty.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * A negative index from the adapter means no valid row and is ignored.
	 */
	@Override
	public void onItemClick(int index) {
		if (index < 0) {
			return;
		}

		playTrack(index);

		getBroadcastEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio190588");
	}

	/**
	 * Each entry uses the track index as its item id and a group number for the action (6 info, 1
	 * ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads both back.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
		if (playlist == null) {
			return;
		}

		if (!playlist.isValidIndex(index)) {
			return;
		}

		AudioItem item = playlist.getItem(index);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(6, index, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneMenuEnabled) {
			// The ringtone entry also needs a phone radio, since isPhoneCapable is false only for
			// PHONE_TYPE_NONE.
			if (isPhoneCapable()) {
				menu.add(1, index, 0,
						R.string.audio_context_menu_ringtone);
			}
		}

		if (notificationMenuEnabled) {
			menu.add(2, index, 0,
					R.string.audio_context_menu_notification_sound);
		}

		if (alarmMenuEnabled) {
			menu.add(3, index, 0,
					R.string.audio_context_menu_alarm_sound);
		}

		if (shareTrackEnabled) {
			menu.add(SHARE_TRACK_GROUP, index, 0,
					R.string.audio_context_menu_share);
		}
	}

	private static final int SHARE_TRACK_GROUP = 4;

	/**
	 * Shows share as an action when enabled and keeps the refresh item only for expandable
	 * playlists.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is what showRefreshing and hideRefreshing act on; progress that was
		// requested before the menu existed (progressWhenReady) is shown now.
		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				showRefreshing();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return (super.onCreateOptionsMenu(inflater, menu, true));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The shuffle cases leave handled false, so the super call at the end still sees those
		// items.
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.shuffle_mode_off:
			setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;

		case R.id.shuffle_mode_on:
			setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;

		case R.id.goto_current_track:
			Toast
					.makeText(this, R.string.no_current_track,
							android.widget.Toast.LENGTH_LONG).show();
			handled = true;
			break;

		// The scroll position is saved first so that restoreScroll, called when the expanded list
		// arrives, returns to the same row.
		case R.id.refresh:
			saveScrollState();
			expandPlaylist();

			getBroadcastEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio190588");
			Analytics.trackEvent("Radio", "Refresh", null);
			handled = true;
			break;

		// The stop action goes to the service class as a start command; without a bound service
		// nothing is sent.
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		// Builds the share text from the service's now-playing line plus the URI of a remote
		// current item; without a current service track it uses this playlist's current item, and
		// an empty result falls back to the app name.
		case R.id.share:
			String message = "";
			if (audioService != null && audioService.hasCurrentTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					message = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else {
				if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem audioItem = playlist.getCurrentItem();
					message = getListeningText(audioItem);
				}
			}

			if (message.length() == 0) {
				message = getString(R.string.listening_to,
						AppUtils.getAppName(this, themeIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, message);
			startActivity(shareIntent);
			handled = true;
			break;

		default:
			break;
		}

		return (handled || super.onOptionsItemSelected(item));
	}

	/**
	 * Formats an item as title, then whichever of artist, album and year exist in parentheses,
	 * then the URI for remote items, and wraps the result in listening_to. Example: title Song,
	 * artist A, no album, year 1999 gives Song (A, 1999). An item with no title uses the URI
	 * alone.
	 */
	private String getListeningText(AudioItem audioItem) {
		String message = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String item_artist = audioItem.artist;
				String item_album = audioItem.album;
				String item_year = audioItem.year;
				boolean has_artist = (item_artist != null && item_artist
						.length() > 0);
				boolean has_album = (item_album != null && item_album.length() > 0);
				boolean has_year = (item_year != null && item_year.length() > 0);
				message = audioItem.title;

				// Artist, album and year are joined with commas in that fixed order, and the
				// parentheses appear only if at least one of them is present.
				if (has_artist || has_album || has_year) {
					message += " (";
					if (has_artist) {
						message += item_artist;
						if (has_album) {
							message += ", " + item_album;
						}
						if (has_year) {
							message += ", " + item_year;
						}
					} else {
						if (has_album) {
							message += item_album;
							if (has_year) {
								message += ", " + item_year;
							}
						} else {
							if (has_year) {
								message += item_year;
							}
						}
					}
					message += ")";
				}

				if (audioItem.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				message = audioItem.uri;
			}
		}

		message = getString(R.string.listening_to, message);
		return message;
	}

	/**
	 * The item id holds the track index set in onCreateTrackContextMenu; -1 marks an item that did
	 * not come from that menu and goes to super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int index = item.getItemId();
		if (index == -1) {
			return (super.onContextItemSelected(item));
		}
		// Groups 1 to 3 set a sound; each needs its menu flag, then either saves right away or
		// first asks for the write-settings permission.
		switch (item.getGroupId()) {
		case 1:
			if (!ringtoneMenuEnabled) {
				break;
			}
			if (canWriteSettings()) {
				saveWithPermission(1, index);
			} else {
				requestWriteSettings(1, index);
			}
			break;
		case 2:
			if (!notificationMenuEnabled) {
				break;
			}
			if (canWriteSettings()) {
				saveWithPermission(2, index);
			} else {
				requestWriteSettings(2, index);
			}
			break;
		case 3:
			if (!alarmMenuEnabled) {
				break;
			}
			if (canWriteSettings()) {
				saveWithPermission(3, index);
			} else {
				requestWriteSettings(3, index);
			}
			break;
		// Stores the item before showDialog, because onPrepareDialog for the progress dialog reads
		// pendingItem to start the loader.
		case 6:
			if (playlist != null) {
				AudioItem item2 = playlist.getItem(index);
				if (item2 != null) {
					/* Save state for dialog delegate */
					pendingItem = item2;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
		// Download-then-play: a PendingIntent that would make AudioService play this index (with
		// playlist id, manager prefix and title) is handed to the cache service, through the bound
		// instance or a DOWNLOAD intent with autoplay.
		case 11: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets its own request code from RequestCodes.next.
					int requestCode = RequestCodes.next();
					Playlist currentPlaylist = playlist;
					String title = audioItem.title;
					Intent sourceIntent = new Intent(
							"com.mivorio.dev396765.app392115.audio.action.PLAY",
							null, this, AudioService.class);
					sourceIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", index);
					sourceIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);

					if (currentPlaylist != null) {
						sourceIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}

					String preferencePrefix = Radio190588_PlaylistManager.getPreferencePrefix();
					sourceIntent.putExtra(
							"com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX",
							preferencePrefix);

					if (title != null && !title.isEmpty()) {
						sourceIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
					}
					// A nested PendingIntent lets the player reload this playlist file from the
					// manager.
					Intent playlistLoadIntent = Radio190588_PlaylistManager.createLoadIntent(this,
							PLAYLIST_FILENAME);
					PendingIntent playlistLoaderIntent = PendingIntent
							.getService(this, RequestCodes.next(),
									playlistLoadIntent, 0x00000000);
					sourceIntent.putExtra(
							"com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT",
							playlistLoaderIntent);
					PendingIntent pendingIntent = PendingIntent.getService(this,
							requestCode, sourceIntent, 0x00000000);
					if (pendingIntent != null) {
						final String key = audioItem.uri;
						// When the cache service is not bound, the same request goes out as a
						// start intent so the download still begins.
						if (audioCacheService != null) {
							audioCacheService.download(key, false, true, pendingIntent);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheIntent
									.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", key);
							cacheIntent
									.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
							cacheIntent.putExtra(
									"com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT",
									pendingIntent);
							startService(cacheIntent);
						}

						getBroadcastEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio190588");
					} else {
						Toast
								.makeText(
										this,
										R.string.error_unable_to_start_audio_service,
										android.widget.Toast.LENGTH_LONG).show();
					}
				}
			}

			break;
		}
		// Download only: the same bound-or-intent choice as above, with autoplay false.
		case 12: {
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					Intent cacheIntent = null;
					if (audioCacheService == null) {
						cacheIntent = new Intent(
								"com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI",
								audioItem.uri);
						cacheIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY",
								false);
						startService(cacheIntent);
					} else {
						audioCacheService.startDownload(audioItem.uri);
					}
				}
			}
			break;
		}
		// Cancelling a download needs the bound cache service; without it nothing happens.
		case 13: {
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		}
		// Both groups simply play the selected track.
		case 14:
		case 15: {
			playTrack(index);

			getBroadcastEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio190588");
			break;
		}
		// Pause, and likewise stop below, is sent only when the service plays this playlist and
		// the chosen row is its current track.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent pauseIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
				startService(pauseIntent);
			}

			break;
		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);

				Intent stopIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;
		// For the current track playback stops directly on the service; in both branches the cache
		// record's size is set to 0 when the cache service is bound, and the list is redrawn after
		// a change.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();

					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(index), 0);
					}
					changed = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getUri(index), 0);
					changed = true;
				}

				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		// Deletes the cached file through the bound service, or through a DELETE intent when it is
		// not bound.
		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(audioItem.uri);
					} else {
						Intent cacheIntent = new Intent(
								"com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						cacheIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI",
								audioItem.uri);
						startService(cacheIntent);
					}
				}
			}
			break;
		// Shares the chosen track's listening text, or shows a toast when there is no playlist or
		// no item at that index.
		case SHARE_TRACK_GROUP: {
			if (!shareTrackEnabled) {
				break;
			}
			Intent shareIntent = null;
			String message = "";
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(index);
				if (audioItem != null) {
					message = getListeningText(audioItem);

					if (message.length() == 0) {
						message = getString(R.string.listening_to,
								AppUtils.getAppName(this, themeIndex));
					}

					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							android.widget.Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						android.widget.Toast.LENGTH_LONG).show();
			}

			if (shareIntent != null) {
				startActivity(shareIntent);
			}
			break;
		}
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Inflates the control bar, wires the buttons and list, restores saved state, and then either
	 * builds the playlist directly or asks the playlist manager to load it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(this);
		broadcastManager = localBroadcastManager;

		setToolbarTitle(R.string.Radio190588_activity_title);

		boolean restoreTrackInfo = false;

		// The stub is swapped for the radio controls layout; if inflation gives no view, the stub
		// is hidden.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controlContainer = stub.inflate();
			if (controlContainer == null) {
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

		// audio_main must contain the recycler view, because later code uses recyclerView without
		// a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (themeIndex == -1) {
			themeIndex = AppUtils.getThemeId(this);
		}

		// The keys read here match those written in onSaveInstanceState.
		if (savedInstanceState != null) {
			restoreTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoreTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = (AudioItem) savedInstanceState
					.getParcelable("GettingTrackInfo");
			// A pending info request counts as showing track info, which changes the maxAge passed
			// to loadPlaylist below.
			if (pendingItem != null) {
				restoreTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		// autoPlayIndex stays -1 when the launching intent has no AutoPlayTrack extra.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayIndex = intent.getIntExtra(
					"AutoPlayTrack",
					-1);
			intent.getBooleanExtra("fromNotification", false);
		}

		refreshPending = false;
		// If the manager is idle, an expandable playlist is loaded from its saved file, and any
		// other playlist is built from the four resource arrays. If the manager is busy, no new
		// request is made; the result arrives through PlaylistManagerReceiver.
		if (!Radio190588_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio190588_track_types,
					R.array.Radio190588_track_files);
			if (playlistExpandable) {
				boolean notShowingTrackInfo = !showingTrackInfo
						&& !restoreTrackInfo;
				long maxAge = 0L;
				if (notShowingTrackInfo) {
					// 24 × 60 × 60 × 1000 ms = 86,400,000 ms. The age limit is passed only when no
					// track info is shown; otherwise 0 is sent.
					maxAge = 86400000L; // 24 hours
				}

				needRefresh = true;
				loadPlaylist(maxAge);
			} else {
				Playlist.PlaylistBuilder pbldr = new Playlist.PlaylistBuilder(this);
				pbldr.name = PLAYLIST_KEY;
				pbldr = pbldr.fromResources(this, R.array.Radio190588_track_files,
						R.array.Radio190588_track_titles, R.array.Radio190588_track_descriptions,
						R.array.Radio190588_track_types);
				pbldr.source = Playlist.PlaylistSource.AUTOMATIC;
				pbldr.shuffleMode = getPlaylistMode();
				pbldr.repeatMode = Playlist.RepeatMode.OFF;
				pbldr.ownerClassName = getClass().getName();
				playlist = pbldr.build();
				refreshPlaylistView();
			}
		} else {
			// After a restore, needRefresh and playlistExpandable were already read from the
			// bundle, so they are recomputed only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio190588_track_types,
						R.array.Radio190588_track_files);
				needRefresh = playlistExpandable;
			}

			if (Radio190588_PlaylistManager.isExpanding(this)) {
				showRefreshing();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout lol = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, lol);

		// The rotation is recorded as it was at creation time.
		WindowManager wm = (WindowManager) getSystemService("window");
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// -1 makes applyThemeColor look the colour up from the toolbar theme, because no swatch is
		// known yet.
		applyThemeColor(-1);
	}

	/**
	 * Stops any running info loader so that its callback does not post dialog work after the
	 * activity is gone.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Reads the player type, binds both services, registers the receivers and refreshes the
	 * controls; each receiver is registered only if its field is null, so a second onStart does
	 * not register it twice.
	 */
	@Override
	public void onStart() {

		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(this);

		// The bind uses the START action with BIND_AUTO_CREATE, which creates the service if it is
		// not running; onServiceConnected then sets serviceBound.
		if (!serviceBound) {
			if (!bindRequested) {
				bindRequested = true;
				Intent bindIntent = new Intent(
						"com.mivorio.dev396765.app392115.audio.action.START", null, this,
						AudioService.class);
				bindIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
				bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// cacheBound becomes true only in onServiceConnected, so a start before the connection
		// arrives binds again.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
			filter
					.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			ringtoneReceiver = new SetRingtoneReceiver();

			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.broadcast.ERROR");
			filter.addCategory("android.intent.category.DEFAULT");

			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Brings the controls up to date if the service is already known from an earlier bind.
		syncPlaybackUi();
	}

	/**
	 * Saves the playlist, cancels the cache task, unbinds both services, unregisters the receivers
	 * and clears cached views. audioService keeps its reference after unbinding and is cleared
	 * only in onDestroy.
	 */
	@Override
	public void onStop() {
		super.onStop();

		// The save is skipped while the manager is already saving or expanding.
		if (playlistExpandable
				&& !Radio190588_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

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

		// Dropping these views makes setTrackTitle and resetSeekBar look them up again later.
		trackTitleView = null;
		seekBar = null;

		hideRefreshing();
	}

	/**
	 * Saves the first fully visible row, and the playlist state, in activity preferences.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveScrollState();
		paused = false;
	}

	/**
	 * The manager's stored status decides the step: EXPANDED re-runs the expansion, and SAVED
	 * reloads the file with a 24-hour age limit.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio190588_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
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
	 * Writes the track-info dialog state and the menu progress flags under the keys that onCreate
	 * reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is taken from the live dialog view only while the dialog is showing;
		// otherwise the field's last value is still written by nothing, and the key is left out.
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
		outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Marks the activity as paused when it is kept across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		paused = true;
		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Uses the activity's managed dialogs: the track-info dialog is created once and filled in
	 * onPrepareDialog, and both of its dismiss paths clear showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_TRACK_INFO: {
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info,
					null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}

					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		}

		// Cancelling the progress dialog stops the loader and removes the dialog, so the next
		// showDialog creates it again.
		case DIALOG_GETTING_TRACK_INFO: {
			ProgressDialog pdialog = new ProgressDialog(this);
			dialog = pdialog;
			pdialog.setMessage(getString(R.string.getting_track_info));
			pdialog.setIndeterminate(true);
			pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoLoader != null) {
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingItem = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	 * Runs on every showDialog: it fills the info dialog from the trackInfo fields, or starts the
	 * loader for the progress dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO: {
			// Nothing is filled unless showTrackInfo has set the flag and the view has been
			// inflated.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}

			TextView titleView = (TextView) trackInfoView
					.findViewById(R.id.title_text);
			if (titleView != null) {
				titleView
						.setText((trackInfoTitle == null || (trackInfoTitle
								.length() == 0)) ? getString(R.string.track_has_no_title)
								: trackInfoTitle);
			}

			// Each section (artist, album, year, stream stats, description) shows its heading,
			// divider line and text only when its field is non-empty, and hides all three
			// otherwise.
			View heading = trackInfoView.findViewById(R.id.artist_heading);
			View line = trackInfoView.findViewById(R.id.artist_line);
			TextView textView = (TextView) trackInfoView
					.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && (trackInfoArtist.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText("" + trackInfoArtist);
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
			if (trackInfoAlbum != null && (trackInfoAlbum.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText("" + trackInfoAlbum);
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
			if (trackInfoYear != null && (trackInfoYear.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText("" + trackInfoYear);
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
			textView = (TextView) trackInfoView
					.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null
					&& (trackInfoShoutcast.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText("" + trackInfoShoutcast);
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
			textView = (TextView) trackInfoView
					.findViewById(R.id.description_text);
			if (trackInfoDescription != null
					&& (trackInfoDescription.length() > 0)) {
				if (heading != null) {
					heading.setVisibility(View.VISIBLE);
				}
				if (line != null) {
					line.setVisibility(View.VISIBLE);
				}
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);

					// The scroll is posted so that it runs after the description text has been
					// laid out and the saved offset can be reached.
					final ScrollView scrollView = (ScrollView) trackInfoView
							.findViewById(R.id.scrollview);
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
			break;
		}
		// Picks a loader by item type: stream stats for live streams, asset metadata for bundled
		// files, and remote metadata otherwise.
		case DIALOG_GETTING_TRACK_INFO: {
			final AudioItem audioItem = pendingItem;
			// Without an item the dialog is removed on a later message instead of during its own
			// prepare call.
			if (audioItem == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				Analytics.trackEvent("Radio", "Show Track Info",
						"Error (AudioItem null)");

				return;
			}

			// A URL that failed before (lastBadHtml) is not queried again, and an empty result is
			// shown at once.
			if (audioItem.type.isLiveStream()) {
				if (!hasNewHtml(audioItem.uri)) {
					showTrackInfo(audioItem, TrackInfo.empty());
					return;
				}

				pendingItem = audioItem;
				StreamInfoTask.LookupListener listener = new StreamInfoTask.LookupListener() {
					@Override
					public void onTrackInfo(TrackInfo trackInfo) {
						showTrackInfo(audioItem, trackInfo);
					}

					@Override
					public void onLookupError(String url, int code) {
						// Only error codes -3 and -1 record the URL as bad, which makes later
						// requests skip the lookup.
						if (code == -3 || code == -1) {
							lastBadHtml = url;
						}
					}
				};

				StreamInfoTask task = new StreamInfoTask(listener);
				trackInfoLoader = task;
				task.execute(new String[] { audioItem.uri });
				return;
			}

			pendingItem = audioItem;
			// For non-stream items the metadata callback shows the item's own title and
			// description, with TrackInfo.empty as the stats.
			MetadataCallback listener = new MetadataCallback() {
				@Override
				public void onMetadata(TrackMetadata metadata) {
					showTrackInfo(audioItem, TrackInfo.empty());
				}
			};

			if (audioItem.isAsset()) {
				AssetInfoTask task = new AssetInfoTask(listener);
				trackInfoLoader = task;
				try {
					String fileUri = audioItem.uri;
					String audioFolder = playlist != null ? playlist.folder : null;
					// An asset path is prefixed with the playlist's folder when the folder is
					// non-empty, e.g. folder audio and file a.mp3 give audio/a.mp3.
					if (audioFolder != null && !("".equals(audioFolder))) {
						fileUri = audioFolder + "/" + fileUri;
					}
					task.execute(new AssetFileDescriptor[] { getAssets().openFd(fileUri) });
					return;
				} catch (IOException e1) {
					e1.printStackTrace();
					trackInfoLoader = null;
					pendingItem = null;

					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								showTrackInfo(audioItem, TrackInfo.empty());
							}
						});
					}
					return;
				}
			}

			// The task is given the item's URI.
			RemoteInfoTask task = new RemoteInfoTask(listener);
			trackInfoLoader = task;
			task.execute(new String[] { audioItem.uri });
			break;
		}
		default:
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return (super.onPrepareOptionsMenu(menu));
	}

	/**
	 * True only for a non-null URL that differs from the last one that failed; for example
	 * lastBadHtml x with url x gives false.
	 */
	private boolean hasNewHtml(String url) {
		boolean hasNewHtml;
		if (!(url != null && !url.equals(lastBadHtml))) {
			hasNewHtml = false;
		} else {
			hasNewHtml = true;
		}
		return hasNewHtml;
	}

	/**
	 * The request code is the menu group passed by saveWithPermission, and group 3 maps to
	 * ringtone type 4. Both pending fields are reset whatever the result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults) {
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, 1);
			}
			break;
		}

		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, 2);
			}
			break;
		}

		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingPosition, 4);
			}
			break;
		}

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingType = -1;
		pendingPosition = -1;
	}

	/**
	 * Back from the system write-settings screen: if the permission is now granted, the stored
	 * request goes on to the storage-permission step; otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_WRITE_SETTINGS_ACTIVITY:
			if (canWriteSettings()) {
				if (pendingType != -1 && pendingPosition != -1) {
					saveWithPermission(pendingType, pendingPosition);
				}
			} else {
				pendingType = -1;
				pendingPosition = -1;
			}
			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Below API 23 there is no write-settings permission to check, so true is returned.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * When no TelephonyManager is returned the device is treated as phone-capable.
	 */
	private boolean isPhoneCapable() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null) {
			return (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}
		return true;
	}

	/**
	 * Returns true only for the MEDIA_MOUNTED state.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return (Environment.MEDIA_MOUNTED.equals(state));
	}

	/**
	 * Both buttons call yesListener, which tells them apart by the which argument; a back-press
	 * cancel goes to cancelListener.
	 */
	private void showConfirmDialog(String message, final DialogInterface.OnClickListener yesListener,
			DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesListener)
				.setNegativeButton(android.R.string.cancel, yesListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores the request, then asks the user to open the system write-settings screen for this
	 * package; declining or cancelling clears the stored request.
	 */
	private void requestWriteSettings(final int type, final int position) {
		pendingType = type;
		pendingPosition = position;

		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener yesListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
							Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package name is fixed in the URI.
					intent.setData(Uri
							.parse("package:com.mivorio.dev396765.app392115"));
					startActivityForResult(intent, REQUEST_WRITE_SETTINGS_ACTIVITY);
					break;

				default:
					pendingType = -1;
					pendingPosition = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingPosition = -1;
			}
		};

		showConfirmDialog(message, yesListener, cancelListener);
	}

	/**
	 * Second step: the storage permission is checked; if it is missing, the request code is the
	 * type, so onRequestPermissionsResult can resume. If it is granted, the sound is set at once
	 * and the pending fields are cleared.
	 */
	private void saveWithPermission(final int type, int position) {
		pendingType = type;
		pendingPosition = position;

		// When Android says a rationale should be shown, a confirm dialog comes before the
		// permission request, which uses pendingType as its code.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener yesButtonListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									Radio190588.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingType);
							break;

						default:
							pendingType = -1;
							pendingPosition = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingPosition = -1;
					}
				};

				showConfirmDialog(message, yesButtonListener, cancelListener);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		} else {
			// Maps the menu group to the ringtone type, with group 3 becoming 4 as in
			// onRequestPermissionsResult.
			switch (type) {
			case 1:
				setRingtone(position, 1);
				break;

			case 2:
				setRingtone(position, 2);
				break;

			case 3:
				setRingtone(position, 4);
				break;

			default:
				break;
			}

			pendingType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Checks in order: storage mounted, playlist present, valid index, not a live stream, and a
	 * phone radio for type 1. Each failure shows a toast and stops; success hands the item and
	 * folder to SetRingtoneService.
	 */
	private void setRingtone(int position, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (item.type.isLiveStream()) {
			Toast.makeText(this,
					getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}
		if (!isPhoneCapable() && ringtoneType == 1) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	/**
	 * Types 1, 2 and 4 map to their name strings; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		if (ringtoneType != 4) {
			switch (ringtoneType) {
			case 1:
				resId = R.string.ringtone;
				break;
			case 2:
				resId = R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		} else {
			resId = R.string.alarm_sound;
		}
		return getString(resId);
	}

	/*
	 * Tint the player controls with the toolbar theme color.
	 */

	private void applyThemeColor(int titleColor) {
		// -1 means the caller has no colour, so the primary colour of the toolbar theme is used;
		// if the theme attribute is unset, themeColor keeps its previous value.
		if (titleColor == -1) {
			int toolbarTheme = ThemeUtils.resolveAttribute(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
						toolbarTheme));
				themeColor = titleColor;
			}
		} else {
			themeColor = titleColor;
		}

		// The accent defaults to the main colour and is replaced by the theme's secondary colour
		// when the toolbar theme resolves.
		themeAccentColor = themeColor;
		int toolbarTheme = ThemeUtils.resolveAttribute(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			themeAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this,
					toolbarTheme), themeColor);
		}

		ImageView imageview = (ImageView) findViewById(R.id.play);
		if (imageview != null) {
			imageview.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		imageview = (ImageView) findViewById(R.id.pause);
		if (imageview != null) {
			imageview.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textview = (TextView) findViewById(R.id.track_title);
		if (textview != null) {
			textview.setTextColor(themeColor);
		}
		textview = (TextView) findViewById(R.id.time_current);
		if (textview != null) {
			textview.setTextColor(themeColor);
		}
		imageview = (ImageView) findViewById(R.id.stop);
		if (imageview != null) {
			imageview.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Ids for the managed dialogs, used with showDialog, removeDialog and the onCreateDialog and
	 * onPrepareDialog switches.
	 */
	private static final int DIALOG_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Clears the loader state at once, then on the handler thread removes the progress dialog,
	 * stores the display fields and shows the info dialog; callers can therefore be loader
	 * callbacks.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
		trackInfoLoader = null;
		pendingItem = null;

		if (handler == null) {
			return;
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_GETTING_TRACK_INFO);

				String ttitle = audioItem.title;
				String artist = "";
				String album = "";
				String year = "";
				String shoutcast = "";
				String description = audioItem.description;
				// TrackInfo.empty is compared by reference, so only a real lookup result adds the
				// song line and the stream stats.
				if (trackInfo != null && trackInfo != TrackInfo.empty()) {
					String ls = System.getProperty("line.separator");
					artist = trackInfo.getSongTitle();
					if (artist.length() > 0) {
						ttitle += ls + ls + artist;
					}
					shoutcast += getString(trackInfo.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline);
					shoutcast += ls;
					shoutcast += getString(R.string.metadata_current_listeners,
							trackInfo.currentListeners, trackInfo.uniqueListeners);
					shoutcast += ls;
					shoutcast += getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
					shoutcast += ls;
					shoutcast += getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
					shoutcast += ls;
					shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
				}
				// The song title is appended to the item title after two line separators, so the
				// artist field is reset to empty below.
				trackInfoTitle = ttitle;

				artist = "";
				trackInfoArtist = artist;

				album = "";
				trackInfoAlbum = album;

				year = "";
				trackInfoYear = year;

				trackInfoShoutcast = shoutcast;
				trackInfoDescription = description;
				trackInfoScrollY = 0;
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);

				// Recorded as valid or invalid depending on whether the URL is still outside
				// lastBadHtml after the lookup.
				final boolean hasNewHtml = Radio190588.this.hasNewHtml(audioItem.uri);
				String desc = hasNewHtml ? "Valid 7.html"
						: "Invalid 7.html";

				Analytics.trackEvent("Radio", "Show Track Info", desc);
			}
		});
	}

	/**
	 * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards;
	 * the reply comes as PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio190588_PlaylistManager.class);

		// An empty playlist carrying the name and modes is placed in the manager as its current
		// playlist before the service starts.
		Playlist.PlaylistBuilder pbldr = new Playlist.PlaylistBuilder(this);
		pbldr.name = PLAYLIST_KEY;
		pbldr.source = Playlist.PlaylistSource.AUTOMATIC;
		pbldr.shuffleMode = getPlaylistMode();
		pbldr.repeatMode = Playlist.RepeatMode.OFF;
		pbldr.ownerClassName = getClass().getName();
		Radio190588_PlaylistManager.setCurrentPlaylist(pbldr.build());

		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio190588_track_files);
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio190588_track_titles);
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio190588_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio190588_track_types);
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshing();
	}

	/**
	 * Gives the adapter the current playlist, restores the scroll, and then consumes a pending
	 * auto-play or refresh once the service is known.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created only once; later calls swap in the new playlist.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist,
					R.layout.audio_list_row_radio190588));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreScroll();

		// Playing starts only if the service is stopped, or paused on another playlist, so ongoing
		// playback is not cut off.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayIndex >= 0) {
					Playlist splaylist = audioService.getPlaylist();
					boolean isCurrentSplaylist = playlist.isSamePlaylist(splaylist);

					if (audioService.isStopped()
							|| (audioService.isPaused() && !isCurrentSplaylist)) {
						playTrack(autoPlayIndex);
					}

					autoPlayIndex = -1;
				} else if (refreshPending) {
					Playlist splaylist = audioService.getPlaylist();
					boolean isCurrentSplaylist = playlist.isSamePlaylist(splaylist);

					if (audioService.isStopped()
							|| (audioService.isPaused() && !isCurrentSplaylist)) {
						playTrack(0);
					}
				} else {
					return;
				}

				refreshPending = false;
			}
		}
	}

	/**
	 * Scrolls to the row saved by saveScrollState, or to row 0 when nothing was saved.
	 */
	private void restoreScroll() {
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that is
	 * stored as 0.
	 */
	private void saveScrollState() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(0);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						// The playback state name and current index are written next to the scroll
						// row in the same commit.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets the index on the local playlist, then plays only if the adapter has an item there and
	 * the service is known.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the view makes syncPlaybackUi take the title from the service again.
			trackTitleView = null;
			// If the service is not bound, the same intent is used to bind, and onServiceConnected
			// brings the controls up to date.
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			syncPlaybackUi();
		}
	}

	private void setTimeText(String message) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(message);
		}
	}

	/**
	 * At any time exactly one of play and pause is visible: pause only when playing was requested
	 * and the service plays this playlist.
	 */
	private void updatePlayPauseButtons(boolean startPlay) {
		boolean play = (startPlay && isPlaybackCurrent());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (play) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton == null) {
			return;
		}

		if (play) {
			pauseButton.setVisibility(View.VISIBLE);
		} else {
			pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True only when both the service and the playlist exist and the service holds the same
	 * playlist.
	 */
	private boolean isPlaybackCurrent() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The saved PLAYLIST_MODE preference wins; otherwise the mode comes from the playlist, then
	 * the service, and finally defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPrefs();
		String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
		// valueOf throws if the saved string is not a ShuffleMode constant name.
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
	 * Applies the mode to both the local and the service playlist and stores it, so
	 * getPlaylistMode returns it after a reload.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Sets repeat on the service and the local playlist and stores it under REPEAT_MODE.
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

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Expands the refresh action view if the menu item exists; otherwise progressWhenReady makes
	 * onCreateOptionsMenu show it later.
	 */
	private void showRefreshing() {
		// Without the menu item yet, remember to show progress once it exists
		boolean waitForMenu = true;
		if (refreshMenuItem != null) {
			waitForMenu = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}

		progressWhenReady = waitForMenu;
	}

	/**
	 * Collapses the action view and cancels any deferred progress.
	 */
	private void hideRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressWhenReady = false;
	}

	/**
	 * File name the manager loads from and saves to; it is shared by loadPlaylist, savePlaylist,
	 * expandPlaylist and the download-and-play request.
	 */
	private static final String PLAYLIST_FILENAME = "Radio190588_playlist.json";

	/**
	 * Asks the manager to load the saved playlist; the reply is PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intent = new Intent(
				"com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.action.LOAD", null, this,
				Radio190588_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		// The age limit in milliseconds is passed through to the manager as it is.
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/*
	 * Hands the new playlist to the audio service, taking over the service's
	 * current track and play state when it holds the same playlist.
	 */
	private void syncWithServicePlaylist(Playlist pl) {
		// Nothing is done until both the service and the new playlist exist.
		if (audioService == null || pl == null) {
			return;
		}

		// The index is recomputed only when the service object is not equal to the field playlist
		// but the service holds the same playlist as pl; otherwise only its play state is copied.
		Playlist spl = audioService.getPlaylist();
		if (spl != null) {
			Playlist.prepare();
			if (!spl.equals(playlist)) {
				if (!spl.isSamePlaylist(pl)) {
					return;
				}

				// The service's index is trusted only if it points at the service's current item;
				// otherwise that item is looked up in the new list, first as an item and then by
				// URI. Example: service index 3, but its current item X sits at row 5 of pl, so
				// row 5 becomes current.
				int index = spl.getCurrentIndex();
				if (index == -1 || !AudioItem.areSame(spl.getItem(index), audioService.getCurrentItem())) {
					AudioItem trackItem = audioService.getCurrentItem();
					if (trackItem != null) {
						index = pl.indexOf(trackItem);
						if (index == -1) {
							index = pl.indexOfUri(trackItem.uri);
						}
					} else {
						index = -1;
					}
				}

				if (pl.isValidIndex(index)) {
					pl.setCurrentIndex(index);
				}
			}

			// The play state is copied from the service whenever the service has a playlist.
			pl.playbackState = audioService.getState();
		}

		audioService.setPlaylist(pl);
		audioService.playerType = 3;
	}

	/**
	 * Stores the service from the binder, refreshes the controls, and reconciles the playlists: an
	 * empty service gets this list, and a matching service list replaces the local one.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			syncPlaybackUi();

			if (audioService != null && isPlaybackCurrent()) {
				AudioService.PlaybackState state = audioService.getState();
				switch (state) {
				case Paused:
					startBlinking();
					break;
				default:
					break;
				}
			}

			// When the playlist is already known, a pending auto-play or refresh starts here, with
			// auto-play taking precedence.
			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				// An empty service playlist is handed this one, so later play intents have tracks
				// to act on.
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(audioPlaylist)) {
					/*
					 * Use the playlist held by the audio service so both refer
					 * to the same items.
					 */

					playlist = audioPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}

				// The auto-play index is consumed once, and it also clears a pending refresh.
				if (autoPlayIndex >= 0) {
					playTrack(autoPlayIndex);

					autoPlayIndex = -1;
					refreshPending = false;

					return;
				}

				if (refreshPending) {
					playTrack(0);

					refreshPending = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	/**
	 * The manager saves its static current playlist, so that playlist is set before the service is
	 * started.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
				"com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.action.SAVE", null, this,
				Radio190588_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
		Radio190588_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Preferences file for the shuffle and repeat modes, separate from the activity preferences
	 * used for scrolling.
	 */
	private SharedPreferences getPrefs() {
		SharedPreferences prefs = getSharedPreferences(
				"com.mivorio.dev396765.app392115.AudioActivity", MODE_PRIVATE);
		return prefs;
	}

	/**
	 * True only when the cache service is bound, the name is non-empty and the file exists at the
	 * path the service gives for it.
	 */
	private boolean isCacheFileAvailable(String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * On connect, the cache service is pointed at the shared cache file, and this activity's own
	 * cache file is merged into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService
					.mergeAndDeleteCache("Radio190588_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			infoLoaderRef = null;
		}
	};

	/**
	 * One Toast is reused, so a quick second message replaces the text shown.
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
	 * Each tick flips the time view between visible and invisible; the BlinkTimer decides the
	 * timing.
	 */
	private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (timeBlinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Starts the timer that makes the time text blink while paused.
	 */
	private void startBlinking() {
		if (blinkRunnable != null) {
			blinkRunnable.start();
		}
	}

	/**
	 * Stops only when the time view is known and leaves it visible, so the text does not stay
	 * hidden in the middle of a blink.
	 */
	private void stopBlinking() {
		if (blinkRunnable != null && timeCurrentView != null) {
			blinkRunnable.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Looks the seek bar up again if onStop dropped it, then sets the progress and the time text
	 * to zero.
	 */
	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Always records the text in statusText, even when the title view cannot be found.
	 */
	private void setTrackTitle(String newTitle) {
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	/**
	 * Brings the controls up to date from the service when it plays this playlist; the title is
	 * set from the service only if the view has not been looked up yet.
	 */
	private void syncPlaybackUi() {
		if (audioService == null || !isPlaybackCurrent()) {
			return;
		}

		if (audioService.hasCurrentTrack()) {
			// A position of -1 shows 0:00.
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}

			int pos = audioService.getPosition();
			setTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
			if (audioService.isPlaying()) {
				// Starts the once-a-second updater while playing.
				if (timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		} else {
			setTimeText("0:00");
		}

		updatePlayPauseButtons(audioService.isPlaying());
	}

	/**
	 * Copies the service position to the seek bar and time text and reposts itself every 1000 ms
	 * while the service is playing; -1 shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) {
				return;
			}

			if (seekBar != null) {
				int pos = audioService.getPosition();
				if (pos != -1) {
					seekBar.setProgress(pos);
					setTimeText(TimeFormatter.format(pos));
				} else {
					seekBar.setProgress(pos);
					setTimeText("0:00");
				}
				// The next tick is posted on whichever view is present, and it stops once the
				// service is no longer playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			} else {
				int pos = audioService.getPosition();
				if (pos != -1) {
					setTimeText(TimeFormatter.format(pos));
				} else {
					setTimeText("0:00");
				}
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Sends play, pause and stop to the service. Previous and next go to the service when it plays
	 * this playlist, and otherwise only move the local playlist's index. The indicators toggle the
	 * shuffle and repeat modes.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int id = v.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this playlist to the service and starts its current index, or 0 when
				// there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex()
								: 0);
				intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
				startService(intent);

				getBroadcastEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio190588");
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlaybackCurrent()) {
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
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlaybackCurrent()) {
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
					Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// Shuffle toggles between SEQUENTIAL and SHUFFLE, based on the mode getPlaylistMode
			// reports.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
			// there is no playlist.
			Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (mode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}
}

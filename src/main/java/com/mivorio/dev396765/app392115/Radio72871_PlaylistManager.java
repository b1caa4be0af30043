/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread. Each
 * outcome goes out as a local broadcast, and a status name is kept in shared preferences so other
 * components can poll progress through the static isLoading, isExpanding and isSavingOrExpanding
 * helpers. A load reads a named playlist, checks its age and publishes it as the static current
 * playlist. An expand rebuilds that playlist with tracks from four string-array resources and can
 * chain into a save. Cancel is handled in onStartCommand, which sets the volatile flags and loader
 * or builder state that the worker checks after each step.
 */
package com.mivorio.dev396765.app392115;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio72871_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.mivorio.dev396765.app392115.Radio72871.PlaylistManager";
    /**
     * status mirrors the value last written under KEY_STATUS. The loader, builder and cancel flag
     * are volatile because onStartCommand writes them on the main thread while onHandleIntent
     * reads them on the worker thread. currentPlaylist is static, so any caller of
     * getCurrentPlaylist sees it beyond a single service instance.
     */
    private static final String KEY_STATUS = "STATUS"; private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; private volatile boolean cancelRequested; private volatile Playlist.PlaylistLoader playlistLoader; private volatile Playlist.PlaylistBuilder playlistBuilder; private LocalBroadcastManager broadcastManager; private static Playlist currentPlaylist;
    private static final String ACTION_PREFIX = "com.mivorio.dev396765.app392115.Radio72871.PlaylistManager.action.";
    private static final String BROADCAST_PREFIX = "com.mivorio.dev396765.app392115.Radio72871.PlaylistManager.broadcast.";
    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app392115.PlaylistManager.extra.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD"; private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND"; private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE"; private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    /**
     * The *_RES_ID extras carry string-array resource ids read during expand; extras use a prefix
     * without the Radio72871 segment, so senders must use these constants.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME"; private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS"; private static final String EXTRA_FILES = EXTRA_PREFIX + "FILES_RES_ID"; private static final String EXTRA_TITLES = EXTRA_PREFIX + "TITLES_RES_ID"; private static final String EXTRA_DESCRIPTIONS = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID"; private static final String EXTRA_TRACK_TYPES = EXTRA_PREFIX + "TRACK_TYPES_RES_ID"; private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID"; private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING"; private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String BROADCAST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED"; private static final String BROADCAST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"; private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR"; private static final String BROADCAST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED"; private static final String BROADCAST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	public Radio72871_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio72871_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, so any successfully read
	 * playlist is accepted; a load intent without this extra falls back to 86,400,000 ms, which is
	 * 24 hours.
	 */
	static Intent createLoadIntent(Context context, String str) {
		Intent intent = new Intent(ACTION_LOAD, (Uri) null, context, Radio72871_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, str);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and its timestamp
	 * lies within maxAgeMillis. Example: with a 24-hour limit and a timestamp 25 hours old, age
	 * exceeds the limit, so status becomes STALE and null is returned; a negative age, from a
	 * future timestamp, is also stale. A failure or cancel reported without an exception returns
	 * null and leaves the caller's LOADING status in place.
	 */
	private Playlist loadPlaylist(String str, long maxAgeMillis) {
		playlistLoader = new Playlist.PlaylistLoader();
		PlaylistStatus playlistStatus = null;
		if (playlistLoader == null) {
			return null;
		}
		try {
			Playlist playlist = null;
			// Time is sampled before the load, so the load's own duration isn't counted as age.
			long currentTimeMillis = System.currentTimeMillis();
			playlistLoader.load(this, str);
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				long age = maxAgeMillis > 0 ? currentTimeMillis - playlistLoader.timestamp : 0L;
				if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(PlaylistStatus.STALE);
				}
			}
			return playlist;
		} catch (FileNotFoundException unused) {
			playlistStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			playlistStatus = PlaylistStatus.ERROR_LOADING;
		}
		setStatus(playlistStatus);
		return null;
	}

	/**
	 * Reads the status written by storeStatus from any context, giving UNKNOWN when nothing has
	 * been stored yet.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, 0);
		return (sharedPreferences == null || !sharedPreferences.contains(KEY_STATUS)) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
	}

	public static String getPrefsPrefix() {
		return "com.mivorio.dev396765.app392115.Radio72871.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast; otherwise status moves SAVING then SAVED, and the
	 * saved broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist, String str) {
		boolean failed = false;
		if (playlist != null && str != null && !"".equals(str)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, str);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(str);
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}
		} else {
			failed = true;
		}
		if (failed) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(str, null);
		}
	}

	/**
	 * Keeps the field and the persisted copy in step: broadcasts read the field, while the static
	 * queries read preferences.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		storeStatus(KEY_STATUS, playlistStatus);
	}

	private void broadcastSaved(String str) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_FILENAME, str);
		broadcastManager.sendBroadcast(intent);
	}

	private void storeStatus(String str, PlaylistStatus playlistStatus) {
		SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(str, playlistStatus.name());
				// commit writes synchronously, so getStoredStatus sees the new value as soon as
				// setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * str is a filename and str2 a playlist id, each added only when non-null; the status extra
	 * comes from the field, so callers set status before calling this.
	 */
	private void broadcastError(String str, String str2) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory("android.intent.category.DEFAULT");
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (str != null) {
			intent.putExtra(EXTRA_FILENAME, str);
		}
		if (str2 != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, str2);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading here.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcast helpers depend on this manager, so they work only after onCreate has run.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is left alone while SAVING, so a save under way isn't marked cancelled on
		// destroy; an active builder is cancelled either way.
		if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
			this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.playlistBuilder != null && (this.playlistBuilder.isRunning() || this.playlistBuilder.isPending())) {
			this.playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored first so isLoading reports true for the whole read.
			setStatus(PlaylistStatus.LOADING);
			String stringExtra = intent.getStringExtra(EXTRA_FILENAME);
			long longExtra = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (stringExtra == null || "".equals(stringExtra)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(stringExtra, null);
				return;
			}
			Playlist loadedPlaylist = loadPlaylist(stringExtra, longExtra);
			// Cancellation, whether from ACTION_CANCEL or the loader's own state, wins over any
			// loaded result.
			if (cancelRequested || (this.playlistLoader != null && this.playlistLoader.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(stringExtra, null);
				return;
			}
			// A builder still marked cancelled from an earlier expand in this instance also turns
			// this load into CANCELLED_LOADING.
			if (this.playlistBuilder == null || !this.playlistBuilder.isCancelled()) {
				if (loadedPlaylist != null) {
					if (loadedPlaylist != null) {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_LOADED);
						intent2.addCategory("android.intent.category.DEFAULT");
						// Only a successful load replaces the shared current playlist.
						currentPlaylist = loadedPlaylist;
						intent2.putExtra(EXTRA_FILENAME, stringExtra);
						intent2.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
						this.broadcastManager.sendBroadcast(intent2);
						return;
					}
					return;
				}
				// A null result without cancellation reports the status loadPlaylist left: STALE,
				// NOT_FOUND, ERROR_LOADING, or LOADING.
				Intent intent3 = new Intent();
				intent3.setAction(BROADCAST_NOT_LOADED);
				intent3.addCategory("android.intent.category.DEFAULT");
				intent3.putExtra(EXTRA_STATUS, this.status.name());
				intent3.putExtra(EXTRA_FILENAME, stringExtra);
				this.broadcastManager.sendBroadcast(intent3);
				return;
			}
			setStatus(PlaylistStatus.CANCELLED_LOADING);
			broadcastError(stringExtra, null);
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expand works on whatever playlist is current, so a prior load or setCurrentPlaylist
			// is needed.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			Playlist expandedPlaylist = null;
			if (cancelRequested) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			}
			int intExtra = intent.getIntExtra(EXTRA_FILES, 0);
			int intExtra2 = intent.getIntExtra(EXTRA_TITLES, 0);
			int intExtra3 = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
			int intExtra4 = intent.getIntExtra(EXTRA_TRACK_TYPES, 0);
			String stringExtra2 = intent.getStringExtra(EXTRA_FILENAME);
			// Save-after-expand needs the flag and a filename other than the empty string; a null
			// filename is passed on, and savePlaylist rejects it with ERROR_SAVING.
			boolean isFilenameEmpty = "".equals(stringExtra2);
			boolean booleanExtra = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (this.playlistBuilder != null) {
						String[] stringArray = resources.getStringArray(intExtra);
						String[] stringArray2 = resources.getStringArray(intExtra2);
						String[] stringArray3 = resources.getStringArray(intExtra3);
						String[] stringArray4 = resources.getStringArray(intExtra4);
						Playlist.PlaylistBuilder playlistBuilder = this.playlistBuilder;
						playlistBuilder.description = playlist.description;
						playlistBuilder.author = playlist.author;
						playlistBuilder.imageUrl = playlist.imageUrl;
						playlistBuilder.copyright = playlist.copyright;
						expandedPlaylist = playlistBuilder.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
					}
				}
			}
			// Cancellation is checked again after the build, so a cancel that lands mid-build
			// yields CANCELLED_EXPANDING rather than a result.
			if (this.playlistBuilder == null || !this.playlistBuilder.isCancelled()) {
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					if (expandedPlaylist != null) {
						Intent intent4 = new Intent();
						intent4.setAction(BROADCAST_EXPANDED);
						intent4.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = expandedPlaylist;
						intent4.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						this.broadcastManager.sendBroadcast(intent4);
					}
					// The save runs synchronously on this worker thread, so status moves from
					// EXPANDED to SAVED or ERROR_SAVING within this one intent.
					if (!isFilenameEmpty && booleanExtra) {
						savePlaylist(expandedPlaylist, stringExtra2);
						return;
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, playlistId);
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves the shared current playlist, whichever load or expand set it last.
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int i, int i2) {
		// Intercepted here on the main thread because onHandleIntent would only reach this intent
		// after the running work finishes; the flag and cancel states make the worker's next check
		// report a cancelled status.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			this.cancelRequested = true;
			if (this.playlistLoader != null) {
				this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (this.playlistBuilder != null) {
				this.playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, i, i2);
	}
}

/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Progress is kept in two places: the volatile
 * status field, and a copy under the key "STATUS" in private shared preferences, so the static
 * isLoading/isSaving checks can read it from any context. A loaded or expanded playlist becomes
 * the static currentPlaylist, which expand and save then read, so a load or expand must come
 * before them. Cancel requests bypass the queue in onStartCommand: they set a flag and mark the
 * active loader and builder cancelled.
 */
package com.mivorio.dev396765.app392115;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio72889_PlaylistManager extends IntentService {
	/**
	 * Serves both as the prefix for action and broadcast names and as the name of the shared
	 * preferences file that holds the status.
	 */
	private static final String TAG = "com.mivorio.dev396765.app392115.Radio72889.PlaylistManager";
	private static final String ACTION_PREFIX = TAG + ".";

	/**
	 * Unlike the action names, extra keys use a prefix built without TAG, so senders and receivers
	 * must use these constants rather than deriving keys from TAG.
	 */
	private static final String EXTRA_PREFIX =
			"com.mivorio.dev396765.app392115.PlaylistManager.extra" + ".";

	/**
	 * Holds the last status this instance set; broadcastError and the not-loaded broadcast read it
	 * to say why. It is volatile because onDestroy reads it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/*
	 * Actions.
	 */
	private static final String ACTION_LOAD =
			TAG + ".action.LOAD";
	private static final String ACTION_EXPAND =
			TAG + ".action.EXPAND";
	private static final String ACTION_SAVE =
			TAG + ".action.SAVE";
	private static final String ACTION_CANCEL =
			TAG + ".action.CANCEL";

	/*
	 * Broadcasts.
	 */
	private static final String BROADCAST_NEW_PLAYLIST = TAG + ".broadcast";
	// Loaded from saved items
	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_NEW_PLAYLIST + ".PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_NEW_PLAYLIST + ".PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_NEW_PLAYLIST + ".PLAYLIST_SAVED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_NEW_PLAYLIST + ".PLAYLIST_NOT_LOADED";
	static final String BROADCAST_ERROR = BROADCAST_NEW_PLAYLIST + ".ERROR";

	/*
	 * Extras.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The loader or builder currently in use is kept in a field so that onStartCommand and
	 * onDestroy, on the main thread, can cancel it mid-run. The same loader field is reused for
	 * both loading and saving.
	 */
	private/*@Nullable*/volatile Playlist.PlaylistLoader loader;
	private/*@Nullable*/volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * Only onStartCommand sets this, and nothing resets it, so once true it stays true for this
	 * service instance and makes later load and expand requests report cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Set in onCreate, which the system runs before any intent is handled; every broadcast goes
	 * through it and reaches only receivers in this app's process.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Shared across service instances and callers through the static getter and setter; loads and
	 * expands replace it, and expand and save read it.
	 */
	private static/*@Nullable*/Playlist currentPlaylist;

	/**
	 * The IntentService calls this default constructor
	 */
	public Radio72889_PlaylistManager() {
		// The name passed to super labels the worker thread that runs onHandleIntent.
		super(Radio72889_PlaylistManager.class.getSimpleName());
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Radio72889_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts a saved playlist file of any age
		long maxAgeMillis = 0L;
		// Without this extra, onHandleIntent would fall back to a one-day limit and treat older
		// files as STALE.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
		return intent;
	}

	/**
	 * Returns the playlist only when the loader was neither cancelled nor failed and the file is
	 * young enough; otherwise it returns null and leaves the reason in status. Example: with
	 * maxAgeMillis of one day and a file stamped two days before loading began, the age is two
	 * days, so status becomes STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlistLoaded = null;
		// Holds a failure status to apply once after the try block; it stays null on success,
		// where FRESH is set directly.
		PlaylistStatus playlistStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the read so the age is measured from the start of loading, not
				// after a slow load.
				long timeLoadingStarted = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled()
						&& !loader.hasFailed()) {
					long playlistFileAgeMillis = timeLoadingStarted - loader.timestamp;
					// Because && binds tighter than ||, a non-positive maxAgeMillis accepts any
					// file; otherwise the age must fall within 0..maxAgeMillis inclusive, so a
					// timestamp later than the start time (negative age) is STALE.
					if (maxAgeMillis <= 0
							|| (playlistFileAgeMillis >= 0)
							&& (playlistFileAgeMillis <= maxAgeMillis)) {
						playlistLoaded = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlistLoaded);
					} else {
						playlistStatus = PlaylistStatus.STALE;
					}
				}
			} catch (FileNotFoundException e) {
				// Nothing to load
				playlistStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				playlistStatus = PlaylistStatus.ERROR_LOADING;
			}
		}
		if (playlistStatus != null) {
			setStatus(playlistStatus);
		}
		return playlistLoaded;
	}

	/**
	 * Reads the status persisted by setStatus and gives UNKNOWN when nothing is stored yet.
	 * valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
	 * constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
				TAG, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains("STATUS")) {
				String statusName = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}

	/**
	 * True for LOADING and EXPANDING alike; EXPANDING also makes isSaving true.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.LOADING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus currentStatus = readStatus(contextWrapper);
		return currentStatus == PlaylistStatus.SAVING
				|| currentStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Updates the field and then the persisted copy, so the static readers see the same value;
	 * commit writes synchronously on the calling worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus("STATUS", status);
	}

	static/*@Nullable*/Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves through a loader that wraps the playlist. A null playlist, a null or empty filename,
	 * or an IOException each end in ERROR_SAVING and an error broadcast carrying the filename;
	 * success sets SAVED and sends the saved broadcast.
	 */
	private void savePlaylist(Playlist playlistToSave, String filename) {
		boolean saved = false;
		if ((playlistToSave != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Putting the save's loader in the shared field lets onDestroy see it, and onDestroy
			// skips cancellation while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				saved = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Values are stored by enum name and turned back by valueOf in readStatus, so renaming a
	 * PlaylistStatus constant makes previously stored values unreadable.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sharedPreferences = getSharedPreferences(TAG, Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPrefsEditor = sharedPreferences.edit();
			if (sharedPrefsEditor != null) {
				sharedPrefsEditor.putString(key, value.name());
				sharedPrefsEditor.commit();
			}
		}
	}

	private void broadcastSaved(String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(localIntent);
	}

	/**
	 * Carries the current status name so receivers can tell which operation failed. Filename and
	 * playlist id are added only when non-null, so receivers must allow for either one being
	 * absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction(BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			localIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(localIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Set up a Local Broadcast Manager (v4)
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save is left to finish, while a pending or running load is marked cancelled; a pending
		// or running expand is cancelled through its builder.
		if ((status != PlaylistStatus.SAVING)
				&& (loader != null)
				&& (loader.isPending()
				|| loader.isRunning())) {
			/*
			 * Cancel loading.
			 * Don't allow cancelling save.
			 */
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistBuilder != null) {
			if (playlistBuilder.isPending()
					|| playlistBuilder.isRunning()) {
				playlistBuilder.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the intent lacks the extra; createLoadIntent always
				// supplies 0.
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a playlist that finished
					// loading just before a cancel arrived is discarded and CANCELLED_LOADING is
					// reported.
					if (cancelled
							|| ((loader != null) && loader.isCancelled())
							|| ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist see the new one.
							Radio72889_PlaylistManager.currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
					} else {
						// A null playlist without cancellation covers cases such as NOT_FOUND,
						// STALE and ERROR_LOADING; the status extra tells receivers which one.
						Intent localIntent = new Intent();
						localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(localIntent);
					}
				} else {
					// A null or empty filename fails at once, before any loader is created.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist a previous load or expand left behind;
				// without one, the request fails and the error broadcast carries neither filename
				// nor id.
				Playlist originalPlaylist = currentPlaylist;
				if (originalPlaylist != null) {
					Playlist playlistComplete = null;
					String playlistId = originalPlaylist.id;
					// Each id names a string array resource supplying file names, titles,
					// descriptions or track types for the tracks to add.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrptnsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs both the flag and a filename other than the empty string. A
					// null filename still passes this test and is then rejected inside
					// savePlaylist with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
					} else if (originalPlaylist != null) {
						Resources minimalPlaylistResources = getResources();
						if (minimalPlaylistResources != null) {
							// The builder is stored in the field before tracks are added, so a
							// cancel or onDestroy during addTracks or build can reach it.
							playlistBuilder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
							if (playlistBuilder != null) {
								String[] playlistFiles =
										minimalPlaylistResources.getStringArray(filesResId);
								String[] playlistTitles =
										minimalPlaylistResources.getStringArray(titlesResId);
								String[] playlistDescriptions =
										minimalPlaylistResources.getStringArray(descrptnsResId);
								String[] playlistTrackTypes =
										minimalPlaylistResources.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = playlistBuilder;
								// The original playlist's descriptive fields are carried over;
								// only the tracks come from the resource arrays.
								builder.description = originalPlaylist.description;
								builder.author = originalPlaylist.author;
								builder.imageUrl = originalPlaylist.imageUrl;
								builder.copyright = originalPlaylist.copyright;
								playlistComplete = builder
										.addTracks(playlistFiles, playlistTitles,
												playlistDescriptions, playlistTrackTypes).build();
							}
						}
					}
					// A builder cancelled mid-build takes precedence over any playlist it
					// returned.
					if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlistComplete != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist, not the expanded one built
						// here.
						AudioService.onPlaylistExpanded(originalPlaylist);
						Playlist playlist = playlistComplete;
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio72889_PlaylistManager.currentPlaylist = playlist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(localIntent);
						}
						// The save runs after the expanded broadcast, so status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						// Reached only when cancelled is false; when the flag was already set, the
						// earlier branch has sent the error broadcast, so none is sent twice.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever currentPlaylist holds at this moment; if that is null,
				// savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlistToSave = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the request is queued, so a cancel reaches a load or expand
	 * already running on the worker thread. stopSelf leads to onDestroy, which repeats the
	 * cancellation, and the cancel intent still passes to super, where onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		/*
		 * Handle cancel requests immediately rather than queueing them.
		 */
		if ((intent != null)
				&& ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistBuilder != null) {
				playlistBuilder.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);  
	}
}

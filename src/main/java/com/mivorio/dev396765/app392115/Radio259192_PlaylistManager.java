/*
 * Runs playlist work on a background queue: loading a playlist file, expanding the shared current
 * playlist into tracks from string-array resources, and saving it to a file. Each request is an
 * intent handled one at a time in onHandleIntent, except cancel, which onStartCommand acts on at
 * once by flagging the loader and builder. Every step records progress through setStatus, which
 * keeps the status both in a field and in private shared preferences, so the static isLoading,
 * isExpanding and isSaving checks can read it from other components. Results go out as local
 * broadcasts carrying the filename, playlist id or status name, and the loaded or expanded
 * playlist is kept in a static field shared across service instances.
 */
package com.mivorio.dev396765.app392115;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio259192_PlaylistManager extends IntentService {
	static final String ACTION_LOAD = "com.mivorio.dev396765.app392115.Radio259192.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev396765.app392115.Radio259192.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev396765.app392115.Radio259192.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev396765.app392115.Radio259192.PlaylistManager.action.CANCEL";

	// Broadcast actions
	public static final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev396765.app392115.Radio259192.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * These are sent through LocalBroadcastManager, so only receivers registered with it in this
	 * process get them; the error and not-loaded broadcasts carry the status name under
	 * EXTRA_STATUS.
	 */
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev396765.app392115.Radio259192.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev396765.app392115.Radio259192.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev396765.app392115.Radio259192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String ERROR_BROADCAST = "com.mivorio.dev396765.app392115.Radio259192.PlaylistManager.broadcast.ERROR";

	// Extras
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_FILENAME = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; when the extra is missing,
	 * onHandleIntent uses 86400000 ms, which is 24 hours.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID";

	// State prefs
	protected static final String PREFS_NAME = "com.mivorio.dev396765.app392115.Radio259192.PlaylistManager";
	protected static final String PREFS_PREFIX = "com.mivorio.dev396765.app392115.Radio259192.PlaylistManager.";
	protected static final String STATUS_PREF = "STATUS";

	// Current playlist
	private static Playlist currentPlaylist;

	// Broadcast manager
	private LocalBroadcastManager broadcastManager;

	// Playlist file loader
	private volatile Playlist.PlaylistLoader loader;

	// Playlist builder
	private volatile Playlist.PlaylistBuilder expander;

	// Current playlist status
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// Whether loading or expanding has been cancelled
	private volatile boolean cancelled;

	public static String getPrefsPrefix() {
		return PREFS_PREFIX;
	}

	/**
	 * Static state shared with other components: replaced after a successful load or expansion,
	 * and read as the template for ACTION_EXPAND and the source for ACTION_SAVE.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Builds an ACTION_LOAD request whose max age of 0 makes loadPlaylist accept the file whatever
	 * its timestamp.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio259192_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// No max age
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file loads and passes the age check, setting FRESH and
	 * telling AudioService; otherwise it returns null with status STALE, NOT_FOUND or
	 * ERROR_LOADING, or with the status unchanged when the loader reports cancel or failure
	 * without throwing.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Create a new loader
		this.loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}

		Playlist playlist = null;
		try {
			// Load playlist file
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				return null;
			}

			// Check if the file is older than the allowed maximum age
			long age = now - loader.timestamp;
			// A negative age means the file timestamp lies in the future and counts as stale too.
			// Example: maxAgeMillis 86400000 and a file written two days before now give age
			// 172800000, which exceeds the limit, so status STALE and null.
			if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			} else {
				// Create playlist from file
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Reads the persisted status, so it works from any component; EXPANDING counts as loading too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static PlaylistStatus getStoredStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Get prefs
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		// Enum.valueOf throws IllegalArgumentException if the stored name matches no
		// PlaylistStatus constant.
		if (prefs != null && prefs.contains(STATUS_PREF)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also counts as saving, since an expansion may end with a save.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStoredStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or empty name fails before any file is touched, and the error
		// broadcast carries ERROR_SAVING because setStatus runs first.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Create loader from playlist
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}

		try {
			// Save playlist file
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Notify listeners
			broadcastPlaylistSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory status, used by the broadcasts, and the persisted copy read by the
	 * static checks in step; call it before broadcastError so the error reports the new status.
	 */
	private void setStatus(
			PlaylistStatus newStatus) {
		// Store status
		this.status = newStatus;
		saveStatusPref(STATUS_PREF, newStatus);
	}

	private void saveStatusPref(
			String stringKey,
			PlaylistStatus newStatus) {
		// Get prefs
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}

		// Save with defined key
		SharedPreferences.Editor editor = prefs.edit();
		if (editor != null) {
			editor.putString(stringKey, newStatus.name());
			// commit writes synchronously, so the new status is stored before the next step runs.
			editor.commit();
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(PLAYLIST_SAVED_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ERROR_BROADCAST);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public Radio259192_PlaylistManager() {
		super("Radio259192_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast method depends on this, and onCreate runs before any intent is
		// delivered.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Interrupt loading and expanding playlists if still incomplete
		if (status != PlaylistStatus.SAVING &&
				loader != null && (loader.isRunning() || loader.isPending())) {
			// The loader is left alone while status is SAVING, because then it is the one built to
			// write the file rather than a load in progress.
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		// Load playlist from file
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before validation so isLoading reports true for the whole request.
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Load playlist file, unless older than the allowed maximum age
			Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);

			// Check if loading or expanding has been cancelled
			if (cancelled || (loader != null && loader.isCancelled())
					|| (expander != null && expander.isCancelled())) {
				// Any of the three cancel signals wins over the load result, even a playlist that
				// did load; currentPlaylist is then left unchanged.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// Signal that a playlist load attempt has been made
			if (newPlaylist != null) {
				// Broadcast playlist load success
				if (newPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else {
				// Broadcast playlist load failure
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				// The status names the cause, such as STALE after the age check or NOT_FOUND for a
				// missing file.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(broadcastIntent);
			}
		}

		// Expand the current playlist from resources
		else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);

			// Get template
			Playlist template = currentPlaylist;
			// Expansion needs a loaded playlist to copy its id, title and metadata from.
			if (template == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}

			Playlist newPlaylist = null;
			String templatePlaylistId = template.id;

			// Get resource IDs
			int filesArrayResId = intent.getIntExtra(
					Radio259192_PlaylistManager.EXTRA_FILES_RES_ID, 0);
			int titlesArrayResId = intent.getIntExtra(
					Radio259192_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
			int descriptionsArrayResId = intent.getIntExtra(
					Radio259192_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesArrayResId = intent.getIntExtra(
					Radio259192_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

			// Get playlist filename and whether to save once expanded
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			boolean saveAfterExpanding = false;
			// A null filename also passes this test, so saveAfterExpanding may be true and the
			// later save then ends in ERROR_SAVING.
			if (!"".equals(filename)) {
				saveAfterExpanding = intent.getBooleanExtra(Radio259192_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
			}

			// This branch does not return: newPlaylist stays null, and the later else-if skips a
			// second error because cancelled is true.
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, template.id);
			}

			// Create builder to expand playlist from resources
			else if (template != null) {
				Resources res = getResources();
				if (res != null) {
					// The new playlist keeps the template id and title; tracks come from four
					// parallel string arrays. A resource id left at its default of 0 makes
					// getStringArray throw Resources.NotFoundException.
					this.expander = new Playlist.PlaylistBuilder(template.id, template.title);
					if (expander != null) {
						// Get arrays from resources
						String[] filesArray = res.getStringArray(filesArrayResId);
						String[] titlesArray = res.getStringArray(titlesArrayResId);
						String[] descriptionsArray = res.getStringArray(descriptionsArrayResId);
						String[] trackTypesArray = res.getStringArray(trackTypesArrayResId);

						// Set template fields
						expander.description = template.description;
						expander.author = template.author;
						expander.imageUrl = template.imageUrl;
						expander.copyright = template.copyright;
						
						// Build playlist from arrays
						newPlaylist = expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
					}
				}
			}

			// Check if expanding has been cancelled
			if (expander != null && expander.isCancelled()) {
				// A cancel that arrived during the build discards the result, so currentPlaylist
				// keeps the template.
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, templatePlaylistId);
				return;
			}

			// Signal if the playlist expansion succeeded
			if (newPlaylist != null) {
				// EXPANDED is set before the broadcast; when a save follows, the status moves on
				// to SAVING and then SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);

				AudioService.onPlaylistExpanded(template);

				// Notify listeners
				if (newPlaylist != null) {
					// Broadcast playlist expansion success
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}

				// Write playlist file
				if (saveAfterExpanding) {
					savePlaylist(newPlaylist, filename);
				}
			} else if (!cancelled) {
				// Failed to expand playlist
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, templatePlaylistId);
			}
		}

		// Save current playlist to file
		else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);

			// Get playlist from currently loaded playlist
			Playlist playlist = currentPlaylist;

			// Get filename to save the playlist to
			String filename = intent.getStringExtra(
					Radio259192_PlaylistManager.EXTRA_FILENAME);

			savePlaylist(playlist, filename);
		}

		else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as soon as the intent arrives, while onHandleIntent may still be
		// busy on its worker thread, so a cancel can stop a load or expansion already under way
		// instead of waiting in the queue.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				// Cancel loading or expanding
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}

				// stopSelf leads to onDestroy, which cancels an unfinished builder and any loader
				// not used for saving; the cancel intent itself still goes to the queue below,
				// where onHandleIntent ignores it.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}

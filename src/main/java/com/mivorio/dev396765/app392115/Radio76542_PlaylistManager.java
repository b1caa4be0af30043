/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onHandleIntent dispatches on the intent action. A
 * load reads a file through a PlaylistLoader and checks its age, an expand builds a larger
 * playlist from string-array resources with a PlaylistBuilder, and a save writes the current
 * playlist back through a loader. The static currentPlaylist carries a result from one request to
 * the next, so an expand or save needs an earlier load or setCurrentPlaylist call. Every status
 * change is also written to shared preferences, which lets the static queries answer from any
 * context, while a cancel request is caught in onStartCommand on the main thread.
 */
package com.mivorio.dev396765.app392115;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A successful load, expand or save each has its own broadcast action. A load that returns no
 * playlist without being cancelled goes out as PLAYLIST_NOT_LOADED, and the other failures and
 * cancellations go out as ERROR.
 */
public class Radio76542_PlaylistManager extends IntentService {
	
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile;
	 * setStatus mirrors it into shared preferences for the static queries.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set in onCreate, so it is ready before onHandleIntent sends any broadcast; these broadcasts
	 * stay inside the app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager = null;
	/**
	 * Holds the loader of the latest load or save; onDestroy and onStartCommand mark it cancelled
	 * from the main thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Kept in a field so a cancel request can call cancel() on the builder while addTracks is
	 * still running.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel request and never cleared, so every later load or expand handled by this
	 * instance reports cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so the playlist outlives this service instance: a load stores it, an expand reads and
	 * replaces it, a save writes it, and other classes use the static accessors.
	 */
	private static Playlist currentPlaylist = null;
	
	public Radio76542_PlaylistManager() {
		// The name labels the IntentService worker thread.
		super("Radio76542_PlaylistManager"); //$NON-NLS-1$
	}

	// Creates a load request that accepts a playlist of any age.
	static Intent newLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio76542_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the staleness check off in loadPlaylist, whereas leaving the extra
		// out applies the one-day default.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		
	}

	@Override
	public void onDestroy() {
		// savePlaylist reuses the loader field, so while SAVING a write in progress is left
		// unmarked and only a load is cancelled.
		if (this.status != PlaylistStatus.SAVING &&
			this.loader != null && (this.loader.isRunning() || this.loader.isPending())) {
			this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isRunning() || this.expander.isPending())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Radio76542_PlaylistManager.ACTION_LOAD.equals(action)) {
				// Written first so isLoading reports true while the file is read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// An empty or missing name fails at once with ERROR_LOADING, and a null name
				// leaves the filename extra off the error broadcast.
				if (filename == null || "".equals(filename)) { //$NON-NLS-1$
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
				// Checked before the result is used, so a cancelled request reports
				// CANCELLED_LOADING even when loadPlaylist returned a playlist.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the asynchronous broadcast goes out, so a receiver that
						// calls getCurrentPlaylist finds the new playlist.
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries the status loadPlaylist left behind, such as STALE, NOT_FOUND or
					// ERROR_LOADING, so receivers can tell why nothing loaded.
					notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);

				}
				return;
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Read once into a local so a concurrent setCurrentPlaylist cannot swap the
				// playlist during expansion.
				final Playlist expandablePlaylist = currentPlaylist;
				if (expandablePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String expandableId = expandablePlaylist.id;
				Playlist expandedPlaylist = null;
				// The four extras name parallel string-array resources passed to addTracks, and a
				// missing extra gives 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				boolean saveAfterExpand = false;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so the save flag is still read and
				// savePlaylist then reports ERROR_SAVING; an empty name turns saving off.
				if (!"".equals(filename)) { //$NON-NLS-1$
					saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandablePlaylist.id);
				} else if (expandablePlaylist != null) {
					final Resources resources = getResources();
					if (resources != null) {
						// The builder starts from the current playlist's id and title, and the
						// lines below copy its other metadata, so the expanded playlist only gains
						// the tracks from the resources.
						expander = new Playlist.PlaylistBuilder(expandablePlaylist.id, expandablePlaylist.title);
						if (expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							expander.description = expandablePlaylist.description;
							expander.author = expandablePlaylist.author;
							expander.imageUrl = expandablePlaylist.imageUrl;
							expander.copyright = expandablePlaylist.copyright;
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A cancel that reached the builder during addTracks takes priority over any
				// result: nothing is published or saved.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandableId);
					return;
				}
				if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandablePlaylist);
					if (expandedPlaylist != null) {
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving follows the expanded broadcast, and savePlaylist moves the status on
					// from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpand) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else if (!cancelled) {
					// Reached only when not cancelled; a cancelled request already sent its error
					// above, so this avoids a second one.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandableId);
				}

				return;
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever currentPlaylist holds; with nothing loaded or set yet,
				// savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				return;
			} else if (ACTION_CANCEL.equals(action)) {
				// Already cancelled in onStartCommand()
				return;
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Cancel immediately, before the worker thread
			// gets to this request.
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// This runs on the main thread, so the flag and cancel marks reach a load or
				// expansion already running on the worker thread. The cancel intent itself is
				// still queued below and ignored by onHandleIntent.
				cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Stopping leads to onDestroy, which repeats the cancel on a loader or builder
				// still running.
				this.stopSelf();
			}
		}
		int result = super.onStartCommand(intent, flags, startId);
		return result;
	}
	
	static PlaylistStatus getStatus(android.content.ContextWrapper contextWrapper) {
		// Stays UNKNOWN until a service instance has stored a status.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.mivorio.dev396765.app392115.Radio76542.PlaylistManager", Context.MODE_PRIVATE); //$NON-NLS-1$
		if (prefs != null) {
			final String STATUS_KEY = "STATUS"; //$NON-NLS-1$
			if (prefs.contains(STATUS_KEY)) {
				// saveStatus stores enum names, which valueOf maps back; an unknown name would
				// make valueOf throw IllegalArgumentException.
				result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	private void setStatus(PlaylistStatus newStatus) {
		// Updates the in-memory copy used by broadcasts and the stored copy read by getStatus
		// together, so both always agree.
		this.status = newStatus;
		final String STATUS_KEY = "STATUS"; //$NON-NLS-1$
		saveStatus(STATUS_KEY, newStatus);
	}

	private void saveStatus(String KEY, PlaylistStatus newStatus) {
		// Must match the preferences name in getStatus, or the static queries stop seeing new
		// statuses.
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app392115.Radio76542.PlaylistManager", Context.MODE_PRIVATE); //$NON-NLS-1$
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY, newStatus.name());
				// commit() writes synchronously, so the status is stored before the caller goes on
				// to broadcast.
				editor.commit();
			}
		}
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader(); 
		if (loader != null) {
			try {
				// Taken before load() so the age counts from the start of the request. With
				// maxAgeMillis 86400000 and a file timestamp 90000000 ms earlier, ageMillis is
				// 90000000, over the limit, so the result is STALE and null. A timestamp later
				// than nowms gives a negative age and is also treated as stale.
				long nowms = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null without changing the status here.
				if (loader.isCancelled() || loader.hasFailed()) {
					playlist = null;
				} else {
					long ageMillis = nowms - loader.timestamp;
					if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						// Only a playlist that passed the age check is built, marked FRESH and
						// handed to AudioService.
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status; this catch has to precede the
				// IOException one because FileNotFoundException is a subclass of it.
				setStatus(PlaylistStatus.NOT_FOUND);
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				return null;
			}
		}
		return playlist;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static boolean isLoading(android.content.ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		// True while expanding as well as loading.
		return status == PlaylistStatus.LOADING ||
			   status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(android.content.ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(android.content.ContextWrapper contextWrapper) {
		final PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING ||
			   status == PlaylistStatus.EXPANDING;

	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that later expand and save requests use, without sending any
		// broadcast.
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// Checked before SAVING is written, so a bad request goes straight to ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) { //$NON-NLS-1$
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the loader field, which is why onDestroy leaves the loader alone while the
		// status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
	}

	/**
	 * Receivers read the status extra to learn which step failed; filename and playlist id are
	 * added only when known, so either may be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	//	Constants
	//
	////////////////////////////////////////////////////////////////////////////////////////////////////
	
	//  Intent actions and extras are prefixed with the package name.
	
	public static String getActionPrefix() { return "com.mivorio.dev396765.app392115.Radio76542.PlaylistManager."; } //$NON-NLS-1$
												  
	//  Parcelable key extras
	/**
	 *  int Resource ID of an array of strings - filenames.
	 */
	public final static String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID"; //$NON-NLS-1$
	/**
	 *  int Resource ID of an array of strings - track titles.
	 */
	public final static String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID"; //$NON-NLS-1$
	/**
	 *  int Resource ID of an array of strings - track descriptions.
	 */
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; //$NON-NLS-1$
	/**
	 *  int Resource ID of an array of strings - track types.
	 */
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID"; //$NON-NLS-1$
	/**
	 *  String filename for a playlist file.
	 */
	public final static String EXTRA_FILENAME = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME"; //$NON-NLS-1$
	/**
	 *  String ID for a playlist.
	 */
	public final static String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID"; //$NON-NLS-1$
	/**
	 *  boolean - whether to save the playlist after expanding it.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; //$NON-NLS-1$
	/**
	 *  long - maximum age of a loaded playlist in milliseconds. Older
	 *  playlists are reported as stale. 0 or less disables the check.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS"; //$NON-NLS-1$
	/**
	 *  Name of a PlaylistStatus value.
	 */
	public final static String EXTRA_STATUS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS"; //$NON-NLS-1$

	
	//  Intent actions
	/**
	 *  Intent action for loading a playlist from a file.
	 *  EXTRA_FILENAME is required. EXTRA_MAX_AGE_MILLISECS is optional.
	 *  If the playlist is older than the maximum age, it isn't loaded.
	 */
	public final static String ACTION_LOAD = "com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.action.LOAD"; //$NON-NLS-1$
	/**
	 *  Intent action for expanding the current playlist, optionally saving it afterwards.
	 */
	public final static String ACTION_EXPAND = "com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.action.EXPAND"; //$NON-NLS-1$
	/**
	 *  Intent action for saving the current playlist to a file.
	 */
	public final static String ACTION_SAVE = "com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.action.SAVE"; //$NON-NLS-1$
	/**
	 *  Intent action for cancelling the current operation.
	 */
	public final static String ACTION_CANCEL = "com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.action.CANCEL"; //$NON-NLS-1$
	
	//  Broadcast Intent actions
	/**
	 *  Broadcast Intent action for receiving a playlist when it has been loaded successfully.
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.broadcast.PLAYLIST_LOADED"; //$NON-NLS-1$
	/**
	 *  Broadcast Intent action for receiving a playlist when it has been expanded successfully.
	 */
	public final static String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.broadcast.PLAYLIST_EXPANDED"; //$NON-NLS-1$
	/**
	 *  Broadcast Intent action for receiving a playlist when it has been saved successfully.
	 */
	public final static String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.broadcast.PLAYLIST_SAVED"; //$NON-NLS-1$
	/**
	 *  Broadcast Intent action for receiving the status when a playlist
	 *  hasn't been loaded.
	 */
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"; //$NON-NLS-1$
	/**
	 *  Broadcast Intent action sent when loading, expanding or saving fails or is cancelled.
	 */
	public final static String BROADCAST_ERROR = "com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.broadcast.ERROR"; //$NON-NLS-1$
	
	
}

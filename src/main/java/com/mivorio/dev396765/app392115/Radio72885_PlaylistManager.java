/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist from string-array resources, and SAVE writes
 * a playlist. CANCEL is acted on in onStartCommand on the main thread. Each status change goes to
 * a volatile field and is also committed to shared preferences, so other components can query
 * progress through the static helpers. The current playlist sits in a static field that load and
 * expand replace and that expand and save read, so EXPAND and SAVE need a prior LOAD or
 * setCurrentPlaylist. Results go out as local broadcasts.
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

public class Radio72885_PlaylistManager extends IntentService {
	/**
	 * The worker fields are volatile because onStartCommand and onDestroy run on the main thread
	 * while onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	/**
	 * The field is static, so it outlives each service instance; it is set by the loaded and
	 * expanded broadcasts or by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Radio72885_PlaylistManager() {
		super("Radio72885_PlaylistManager");
	}			
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}	
	@Override
	public void onDestroy() {		
		// savePlaylistFile reuses the loader field, so during SAVING the loader is doing a write
		// and is not marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if (builder != null) {
			if (builder.isRunning() || builder.isPending()) {
				builder.cancel();
			}
		}
		// Finish up
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the intent has no max-age extra;
				// createLoadIntent sends 0, which turns the age check off.
				long maxAgeMillisecs = PLAYLIST_MAX_AGE_MILLISECS;
				maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel can arrive through onStartCommand while the load runs, so it is
					// checked after the load returns and overrides any playlist that came back.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						// If playlist loading was cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Let the activity know we cancelled
						broadcastError(filename, null);
					}
					else if (playlist != null){
						broadcastPlaylistLoaded(playlist, filename);
					}
					else {
						// The broadcast carries the status left by loadPlaylist: STALE, NOT_FOUND,
						// ERROR_LOADING, or still LOADING when the loader failed without throwing.
						broadcastPlaylistNotLoaded(filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				return;
			}
			if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The local copy keeps the whole expansion on one playlist even if
				// setCurrentPlaylist runs on another thread meanwhile.
				Playlist currentPlaylist = Radio72885_PlaylistManager.currentPlaylist;
				if (currentPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String expandedPlaylistId = currentPlaylist.id;
				// Each id must name a string-array resource; the default 0 names none, and
				// Resources.getStringArray throws for an unknown id.
				int resourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titleResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				boolean saveAfterExpanding = false;
				if (!"".equals(filename)) {
					saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				}
				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
				else if (currentPlaylist != null) {
					Resources res = getResources();
					if (res != null) {
						builder = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
						if (builder != null) {
							String[] files = res.getStringArray(resourceId);
							String[] titles = res.getStringArray(titleResourceId);
							String[] descriptions = res.getStringArray(descResourceId);
							String[] trackTypes = res.getStringArray(typesResourceId);
							// The expanded playlist gets only its tracks from the resources; its
							// id, title and metadata are copied from the current playlist.
							builder.description = currentPlaylist.description;
							builder.author = currentPlaylist.author;
							builder.imageUrl = currentPlaylist.imageUrl;
							builder.copyright = currentPlaylist.copyright;
							expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// builder.cancel() from onStartCommand can stop the build partway, so the
				// builder's own cancelled state is checked before its result is trusted.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
				else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// Now the new playlist is expanded
					AudioService.onPlaylistExpanded(currentPlaylist); // Send the playlist we started with
					if (expandedPlaylist != null) {
						broadcastPlaylistExpanded(expandedPlaylist);
					}
					// Now if we were asked to save...
					if (saveAfterExpanding) {
						savePlaylistFile(expandedPlaylist, filename);
					}
				}
				else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}
				return;
			}
			if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				Playlist playlist = Radio72885_PlaylistManager.currentPlaylist;
				// Saves whatever playlist is current at this moment; with none loaded,
				// savePlaylistFile reports ERROR_SAVING.
				savePlaylistFile(playlist, filename);
				return;
			}
			if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
				return;
			}
		}
	}
	/**
	 * The save goes through the shared loader field, which lets onDestroy tell that a save is in
	 * progress.
	 */
	private void savePlaylistFile(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The start time is read before loading, so age is measured from when the request
				// began, not from after a slow read.
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancelled or failed: return without changing the status
					return null;
				}
				else {
					// Get creation time
					long creationTime = loader.timestamp;
					// If playlist has a max age, check that
					if (maxAgeMillisecs > 0) {
						// With the 24-hour limit of 86400000 ms, a playlist created 1000 ms before
						// the start has age 1000 and is fresh. One created 90000000 ms before is
						// stale. A creation time after the start gives a negative age and is also
						// treated as stale.
						long age = startTime - creationTime;
						if (age < 0 || age > maxAgeMillisecs) {
							// Return no playlist, but let user know why
							setStatus(PlaylistStatus.STALE);
							return null;
						}
					}
					// If we got here we loaded the playlist
					Playlist playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told first; currentPlaylist itself changes only when
					// broadcastPlaylistLoaded runs.
					AudioService.onPlaylistLoaded(playlist);
					return playlist;
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
	}
	private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
		if (playlist != null) {
			Intent broadcast = new Intent();
			broadcast.setAction("com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.broadcast.PLAYLIST_LOADED");
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// currentPlaylist is set before sending, so a receiver that calls getCurrentPlaylist
			// sees the new playlist.
			currentPlaylist = playlist;
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcast.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID", playlist.id);		
			broadcastManager.sendBroadcast(broadcast);
		}
	}
	private void broadcastPlaylistExpanded(Playlist playlist) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcast.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}
	private void broadcastPlaylistSaved(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status name lets receivers tell why nothing loaded, and PlaylistStatus.valueOf
		// parses it back.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		// The filename and playlist id extras are added only when known, so receivers must allow
		// for either being absent.
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID",  playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
        	final String action = intent.getAction();
        	if (ACTION_CANCEL.equals(action)) {
        		cancelled = true;
        		if (loader != null) {
        			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        		}
        		if (builder != null) {
        			builder.cancel();
        		}
        		// Stop IntentService from handling any other intents
        		stopSelf(); 
        	}
        }
    	return super.onStartCommand(intent, flags, startId);
    }
	/**
	 * Reads the persisted status, so the result can be called from outside the service. A missing
	 * key yields UNKNOWN, and a stored name is parsed with valueOf.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_PLAYLISTMANAGER_FILENAME, 0);
		if (prefs != null && prefs.contains(STATUS)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_PLAYLISTMANAGER_FILENAME, 0);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after setStatus
				// sees the new value.
				editor.commit();
			}
		}
	}	
	/**
	 * These checks use only the persisted status, so they need no running service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	/**
	 * The prefix is shared by the four action strings.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev396765.app392115.Radio72885.PlaylistManager.";
	}
	static void setCurrentPlaylist(Playlist playlist) {
		Radio72885_PlaylistManager.currentPlaylist = playlist;
	}
	// Intent actions for starting this service
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
	// Intent extras for playlist manager
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	// Preferences Used
	private static final String PREFERENCES_PLAYLISTMANAGER_FILENAME = "com.mivorio.dev396765.app392115.Radio72885.PlaylistManager";
	// Shared preferences settings/keys used
	private static final String STATUS = "STATUS";
	// Constants	
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
	// Helper methods
	static Intent createLoadIntent(Context context, String playlistFile) {
		// A max age of 0 skips the staleness check in loadPlaylist, so any existing playlist file
		// is accepted however old it is.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio72885_PlaylistManager.class);			
		loadIntent.putExtra(EXTRA_FILENAME, playlistFile);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
}

/*
 * Runs playlist work (loading from a file, expanding with tracks from string-array resources,
 * saving to a file) as queued intents on a background service, and reports each outcome through
 * local broadcasts. A single static current playlist links the steps: a load or expand stores its
 * result there, and expand and save both read it. Each step's progress is written to a private
 * SharedPreferences entry as an enum name, so the static helpers can query it from any context
 * without a service instance. A cancel request is handled as soon as it arrives, by flagging the
 * running loader or expander, rather than waiting in the queue.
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

/**
 * IntentService handles queued intents one at a time on a single worker thread, so LOAD, EXPAND
 * and SAVE never overlap within one instance.
 */
public class Radio72873_PlaylistManager extends IntentService {
	private static final String PACKAGE_NAME = "com.mivorio.dev396765.app392115.Radio72873";
	/**
	 * Name of the preferences file whose only key here, STATUS, holds the status enum name.
	 */
	private static final String PREFS_NAME = PACKAGE_NAME + ".PlaylistManager";	
	private static final String PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	// Extras are keyed without the activity part of the name
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app392115.PlaylistManager.extra.";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String STATUS_KEY = "STATUS";
	private static final String LOAD_ACTION = PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = PREFIX + "action.CANCEL"; 
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = PREFIX + "broadcast.PLAYLIST_EXPANDED";	
	private static final String ERROR_BROADCAST_ACTION = PREFIX + "broadcast.ERROR";
	private static final String FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
	private static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
	 * read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by CANCEL and never reset, so every later LOAD or EXPAND handled by the same instance is
	 * reported as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives a service instance and can be read by callers and by later intents for
	 * as long as the process lives.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	
	public Radio72873_PlaylistManager() {
		super("Radio72873_PlaylistManager");
	}

	// Common Convenience Methods	
	static PlaylistStatus getStatus(final ContextWrapper ctx) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sprefsPlaylist = ctx.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if (sprefsPlaylist != null && sprefsPlaylist.contains(STATUS_KEY)) {
			result = PlaylistStatus.valueOf(sprefsPlaylist.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}	

	static boolean isExpanding(final ContextWrapper ctx) {
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus current = getStatus(ctx);

		return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper ctx) {
		final PlaylistStatus current = getStatus(ctx);

		return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * A max age of 0 makes loadPlaylist accept any age, so a load started with this intent never
	 * ends as STALE.
	 */
	static Intent createLoadIntent(final Context ctx, final String filename) { 
		Intent result = new Intent(LOAD_ACTION, null, ctx, Radio72873_PlaylistManager.class);
		
		result.putExtra(FILENAME_EXTRA, filename);
		result.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		
		return result;
	}	
	
	// Instance Methods
	@SuppressWarnings("deprecation")
	private void broadcastError(final String saveFilename, final String expandPlaylistId) {
		// Carries the current status name so receivers can tell which step failed; the filename
		// and playlist id are added only when non-null.
		Intent intent = new Intent();

		intent.setAction(ERROR_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(STATUS_EXTRA, status.name());

			if (saveFilename != null) {
				intent.putExtra(FILENAME_EXTRA, saveFilename);
			}		
		
			if (expandPlaylistId != null) {
				intent.putExtra(PLAYLIST_ID_EXTRA, expandPlaylistId);
			}
			
			broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns the loaded playlist only when it is fresh enough, and sets the status to FRESH,
	 * STALE, NOT_FOUND or ERROR_LOADING. It leaves the status untouched when the loader reports a
	 * cancel or failure without throwing.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist result = null;		
		loader = new Playlist.PlaylistLoader();		
		
		if (loader != null) {
    		try {
    			// Taken before the load starts, so the age is measured from the start of the load.
    			final long now = System.currentTimeMillis();

    			loader.load(this, filename);
    		
	    		if (!loader.isCancelled() && !loader.hasFailed()) {
	    			final long ageMillisecs = now - loader.timestamp;

		    		// Example: with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before
		    		// now, ageMillisecs is 90000000, above the limit, so the status is STALE and
		    		// null is returned. A timestamp later than now gives a negative age, which is
		    		// also STALE unless maxAgeMillisecs <= 0.
		    		if (maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
		    			// Load playlist
		    			result = loader.getPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);	
		    			
		    			// AudioService hears about the playlist here, before onHandleIntent sends
		    			// the loaded broadcast.
		    			AudioService.onPlaylistLoaded(result);
		    		} else {
		    			setStatus(PlaylistStatus.STALE);
		    		}	
	    		}
    		} catch (FileNotFoundException fnfe) {
    			setStatus(PlaylistStatus.NOT_FOUND);
    		} catch (IOException ioe) {
    			ioe.printStackTrace();
    			
    			setStatus(PlaylistStatus.ERROR_LOADING);
    		} 
		}
		
		return result;
	}
	
	/**
	 * A null or empty playlist or filename skips the write and ends as ERROR_SAVING with an error
	 * broadcast. Replacing the loader field means cancel and onDestroy now act on the save loader.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean error = true;
		
		if (playlist != null && filename != null && !"".equals(filename)) {
			error = false;
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
		
			if (loader != null) {
	    		try {
	    			loader.save(this, filename);
	    			setStatus(PlaylistStatus.SAVED);
	    			broadcastPlaylistSaved(filename);
	    		} catch (IOException ioe) {
	    			ioe.printStackTrace();
	    			error = true;
	    		} 
			}			
		}
		
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}	
	
	private void broadcastPlaylistSaved(final String filename) {
		Intent intent = new Intent();

		intent.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(FILENAME_EXTRA, filename);

		broadcastManager.sendBroadcast(intent);			
	}

	/**
	 * commit writes synchronously, so by the time any following broadcast is sent, getStatus
	 * already returns the new value.
	 */
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
	@SuppressWarnings("deprecation")
	private void putStatus(final String key, final PlaylistStatus status) {
        SharedPreferences sprefsPlaylist = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        
        if (sprefsPlaylist != null) {
        	SharedPreferences.Editor editor = sprefsPlaylist.edit();      	
        		
        	if (editor != null) {
        		editor.putString(key, status.name());        		        		
        		editor.commit();
        	}
        }		
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast path relies on this manager, which is set up before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);	
	}	
	
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is not marked cancelled; the expander below is
		// cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			// Cancel loader if running
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// Cancel expander if running
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
				
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (LOAD_ACTION.equals(action)) {
				setStatus(PlaylistStatus.LOADING);				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Defaults to one day
				final long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 
						86400000L);
				
				// An empty or missing filename fails before any loader is created, with the error
				// broadcast carrying ERROR_LOADING.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);	
					broadcastError(filename, null);
					
					return;
				}

				Playlist result = loadPlaylist(filename, maxAgeMillisecs);				
				
				// Cancellation outranks a result, so a playlist loaded just before a cancel is
				// reported as CANCELLED_LOADING and is not stored as current.
				if (cancelled || (loader != null && loader.isCancelled()) ||
					(expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);	
					broadcastError(filename, null);
				} else if (result != null) {
										
					if (result != null) {
						final Intent successIntent = new Intent();						

						successIntent.setAction(Radio72873_PlaylistManager.PLAYLIST_LOADED_BROADCAST_ACTION);
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers can read it through
						// getCurrentPlaylist.
						Radio72873_PlaylistManager.currentPlaylist = result;
						successIntent.putExtra(FILENAME_EXTRA, filename);
						successIntent.putExtra(PLAYLIST_ID_EXTRA, result.id);

						broadcastManager.sendBroadcast(successIntent);	
					}							
				} else {
					final Intent failureIntent = new Intent();

					failureIntent.setAction(Radio72873_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
					failureIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Tells receivers why no playlist came back: STALE, NOT_FOUND, ERROR_LOADING,
					// or LOADING when the loader failed without throwing.
					failureIntent.putExtra(STATUS_EXTRA, status.name());
					failureIntent.putExtra(FILENAME_EXTRA, filename);

					broadcastManager.sendBroadcast(failureIntent);
				} 
			} else if (EXPAND_ACTION.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist result = null;
				// Expansion needs a prior load or setCurrentPlaylist; with none, the error
				// broadcast carries neither a filename nor an id.
				final Playlist playlist = Radio72873_PlaylistManager.currentPlaylist;	

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);

					return;
				}

				final String expandPlaylistId = playlist.id;
				// The four resource ids default to 0, so callers must supply all of them for
				// getStringArray to find the arrays.
				final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				final String saveFilename = intent.getStringExtra(FILENAME_EXTRA);
				// With no filename extra, saveFilename is null, and !"".equals(null) is true, so
				// the boolean extra alone decides. savePlaylist then rejects the null name with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = 
						!"".equals(saveFilename) && 
						intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				
				if (cancelled) {					
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
				} else {
					final Resources resources = getResources();
					
					if (resources != null) {
						
						// Get expander
						expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
						
						if (expander != null) {
							// Attempt to expand
							final String[] filenames = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descriptionsResId);
							final String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expander.copyright = playlist.copyright;
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.imageUrl = playlist.imageUrl;
							result = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
						}								
					}					
				}

				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandPlaylistId);
				} else if (result != null) {
					setStatus(PlaylistStatus.EXPANDED);	
					AudioService.onPlaylistExpanded(playlist);
					
					if (result != null) {
						final Intent successIntent = new Intent();						

						successIntent.setAction(Radio72873_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST_ACTION);
						successIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Radio72873_PlaylistManager.currentPlaylist = result;
						successIntent.putExtra(PLAYLIST_ID_EXTRA, result.id);

						broadcastManager.sendBroadcast(successIntent);	
					}
					
					// The save runs after the expanded broadcast, so receivers see EXPANDED before
					// SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(result, saveFilename);
					}
				} else if (!cancelled) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandPlaylistId);
				}
			} else if (SAVE_ACTION.equals(action)) {
				setStatus(PlaylistStatus.SAVING);				
				final Playlist playlist = Radio72873_PlaylistManager.currentPlaylist;
				final String filename = intent.getStringExtra(FILENAME_EXTRA);		

				savePlaylist(playlist, filename);
			} else if (CANCEL_ACTION.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (CANCEL_ACTION.equals(action)) {
				cancelled = true;
				
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				
				if (expander != null) {
					expander.cancel();
				}				
				
				stopSelf();
			}
		}   	
    	
    	return super.onStartCommand(intent, flags, startId);
    }

	/**
	 * Receivers can append "broadcast." plus an action name to this prefix to match the broadcasts
	 * sent here.
	 */
	public static String getPrefix() {
		return PREFIX;
	}
}

/*
 * Runs playlist jobs on an IntentService worker thread: loading a saved playlist from a file,
 * expanding the current playlist from string-array resources into a new one, and saving the
 * current playlist to a file. Each job moves a PlaylistStatus through setStatus, which keeps it in
 * a field and also stores it in SharedPreferences, so the static isExpanding, isBusyLoading and
 * isBusySaving checks can read it from any ContextWrapper. Results go out as local broadcasts. A
 * finished load or expansion replaces the static currentPlaylist, which later expand and save jobs
 * read. A cancel intent is handled in onStartCommand on the main thread, so it can reach a job
 * already running in onHandleIntent.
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

public class Radio76556_PlaylistManager extends IntentService {

    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app392115.Radio76556.PlaylistManager";
    
    /**
     * Adds a trailing dot to EXTRA_PREFIX; without the dot, EXTRA_PREFIX also names the
     * SharedPreferences file that holds the status.
     */
    public static String getExtraPrefix() {
    	return EXTRA_PREFIX + ".";
    }
    
    /**
     * Set in onCreate and used for every result and error broadcast, so these broadcasts stay
     * inside the app's own process.
     */
    private LocalBroadcastManager broadcaster; 

    // Current playlist
    private static Playlist currentPlaylist;
    
    /**
     * Static, so it is shared across service instances and the rest of the package; load and
     * expand write it, and expand and save read it.
     */
    static Playlist getCurrentPlaylist() {
      	return currentPlaylist;
    }
  
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    /**
     * Set by a cancel intent in onStartCommand on the main thread and read in onHandleIntent on
     * the worker, hence volatile; nothing resets it, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    
    // Status for the current playlist
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Reads the status last stored by putStatus under the key "STATUS" and returns UNKNOWN when
     * none is stored. It reads storage, not the status field, so other components can call it
     * without a service instance.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {    

		PlaylistStatus mStatus = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(EXTRA_PREFIX, Context.MODE_PRIVATE);

		if (prefs != null && 
			prefs.contains("STATUS")) {
			mStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));    		
		}

		return mStatus;
    }

    /**
     * commit writes synchronously on the calling thread, so a readStatus made after setStatus
     * returns sees the new value.
     */
    private void putStatus(String name, PlaylistStatus status) {    

		SharedPreferences prefs = this.getSharedPreferences(EXTRA_PREFIX, Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString(name, status.name());
				editor.commit();
			}
		}
    }


    
    /**
     * True only while the stored status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper context) {
    	if (PlaylistStatus.EXPANDING == readStatus(context)) {
    		return true;
    	}
    
    	return false;
    }

    /**
     * EXPANDING counts as busy here as well as in isBusySaving, because an expansion replaces
     * currentPlaylist and, with the save flag set, also writes a file.
     */
    static boolean isBusyLoading(ContextWrapper context) {

    	PlaylistStatus mStatus = readStatus(context);
    	if (PlaylistStatus.LOADING == mStatus ||
    		PlaylistStatus.EXPANDING == mStatus) {
    		return true;
    	}
    
    	return false;
    }
    
    static boolean isBusySaving(ContextWrapper context) {

    	PlaylistStatus mStatus = readStatus(context);
    	if (PlaylistStatus.SAVING == mStatus ||
    		PlaylistStatus.EXPANDING == mStatus) {
    		return true;
    	}
    
    	return false;
    }

    public Radio76556_PlaylistManager() {
        super("Radio76556_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);        
    }

    /**
     * Marks an active loader cancelled unless the status is SAVING, so a save in progress is not
     * cut off here; an active builder is cancelled in every case.
     */
    @Override
    public void onDestroy() {

    	if (status != PlaylistStatus.SAVING &&
    			loader != null &&
    			(loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}

    	if (builder != null &&
    			(builder.isPending() || builder.isRunning())) {
    		builder.cancel();
    	}
    	
    	super.onDestroy();
    }

    
	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the running job. The cancel intent is still passed to super and
	 * later reaches onHandleIntent, where that branch does nothing.
	 */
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
            	
            	// stopSelf() without a start id stops the service and leads to onDestroy.
            	stopSelf();
            }            
        }
        
		return super.onStartCommand(intent, flags, startId);
	}

	// Load
	
	private static final String ACTION_LOAD = "com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.action.LOAD";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Broadcast (load)
	static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries EXTRA_STATUS and EXTRA_FILENAME, so receivers can tell NOT_FOUND, STALE and
	 * ERROR_LOADING apart.
	 */
	static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	static final String EXTRA_STATUS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS";
	
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID";	
	
	// Loading
	private volatile Playlist.PlaylistLoader loader;
	
    /**
     * A max age of 0 turns off the age check in loadPlaylist, so a file of any age is accepted. An
     * intent without this extra gets the one-day default in onHandleIntent instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
        		context, Radio76556_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }	

    /**
     * Returns the playlist only when the load succeeds and, if max_age_millisecs is positive, the
     * file's timestamp is at most that many milliseconds before the start of loading. On cancel or
     * loader failure it returns null and leaves the status as the caller set it (LOADING).
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
    	
    	Playlist pl = null;
    		
    	loader = new Playlist.PlaylistLoader();

    	if (loader == null) {
    		return pl;
    	}

    	try {
    		// Taken before loading, so the time spent reading the file does not count toward the
    		// age.
    		long currentTime = System.currentTimeMillis();

    		// Try to load the playlist
    		loader.load(this, filename);

    		// Cancelled or failed: leave the status as it is
    		if (loader.isCancelled() || loader.hasFailed()) {
    			return pl;
    		}
    		
    		// Example: currentTime 100000 and timestamp 40000 give 60000; with a maximum of 50000
    		// the result is STALE, and with 0 the check is skipped. A timestamp later than now
    		// gives a negative difference, which is also STALE.
    		long time_difference = currentTime - loader.timestamp;
    		    	
    		// Test age (maximum age in milliseconds)
    		if (max_age_millisecs > 0 && (time_difference < 0 || time_difference > max_age_millisecs)) {
    			setStatus(PlaylistStatus.STALE);
    			return pl;
    		}

    		pl = loader.getPlaylist(this);
    		
    		setStatus(PlaylistStatus.FRESH);
    		// The audio service is told before onHandleIntent stores the playlist in
    		// currentPlaylist and broadcasts it.
    		AudioService.onPlaylistLoaded(pl);
    				
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException catch because FileNotFoundException is a
			// subclass of IOException; a missing file gives NOT_FOUND rather than ERROR_LOADING.
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	
    	return pl;    	
    }
       
    
	// Expanding
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.action.EXPAND";

	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Broadcast (expand)
	static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	
	// Builder
	private volatile Playlist.PlaylistBuilder builder;

	// Saving
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.action.SAVE";

	// Broadcast (save)
	static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Errors (expand/save)
	static final String ACTION_ERROR = "com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.broadcast.ERROR";
	
	// Cancelling
	private static final String ACTION_CANCEL = "com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.action.CANCEL";
   
    /**
     * Moves the status to SAVING and then to SAVED with ACTION_PLAYLIST_SAVED, or to ERROR_SAVING
     * with ACTION_ERROR. A null playlist or a null or empty filename fails before any file is
     * touched. The wrapping loader goes into the shared loader field, where a cancel in
     * onStartCommand can reach it.
     */
    private void savePlaylist(Playlist pl, String filename) {

    	if (pl == null || filename == null || filename.equals("")) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);    		
    		return;
    	}

		setStatus(PlaylistStatus.SAVING);
    	
    	loader = new Playlist.PlaylistLoader(pl);
    	
    	if (loader == null) {
    		return;
    	}

		try {
			loader.save(this, filename);
							
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(filename);

		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
    }
  
    /**
     * Keeps the field and the stored copy in step. Callers set the status before calling
     * broadcastError, which puts the current status into its intent.
     */
    private void setStatus(PlaylistStatus newStatus) {
     	status = newStatus;
     	putStatus("STATUS", status);
    }
    
    /**
     * The filename and playlist id extras are optional; the status extra is always present.
     */
    private void broadcastError(String filename, String playlistId){
    	Intent intent = new Intent();
        intent.setAction(Radio76556_PlaylistManager.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}

        if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
    	broadcaster.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename){
    	Intent intent = new Intent();
        intent.setAction(Radio76556_PlaylistManager.ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);
        
    	broadcaster.sendBroadcast(intent);
    }
	
	/**
	 * IntentService runs these jobs one at a time on its worker thread, in arrival order, so a
	 * load, expand or save never overlaps another; only a cancel from onStartCommand can break
	 * into one.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

        	// Started loading
    		setStatus(PlaylistStatus.LOADING);

    		// Handle
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Default maximum age: one day
            final long max_age_millisecs = 
            		intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            // A null or empty filename gives ERROR_LOADING before any loader is created.
            if (filename == null || filename.equals("")) {
        		setStatus(PlaylistStatus.ERROR_LOADING);
        		broadcastError(filename, null);    		
        		return;
            }

        	final Playlist playlist = loadPlaylist(filename, max_age_millisecs);

        	// Checked after loading, so a cancel that arrives during the load overrides its result
        	// and is reported as CANCELLED_LOADING.
        	if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		broadcastError(filename, null);
        		return;
        	}
        	
        	if (playlist != null) {
            	if (playlist != null) {
                	Intent local = new Intent();
                    local.setAction(ACTION_PLAYLIST_LOADED);
                    local.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast, so receivers that call getCurrentPlaylist get
                    // the new playlist.
                    currentPlaylist = playlist;
                    
                    local.putExtra(EXTRA_FILENAME, filename);
                    local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                	broadcaster.sendBroadcast(local);
            	}
        	} else {
            	// Reached for NOT_FOUND, STALE and ERROR_LOADING, and with the status still
            	// LOADING when the loader reports failure without throwing.
            	Intent local = new Intent();
                local.setAction(ACTION_PLAYLIST_NOT_LOADED);
                local.addCategory(Intent.CATEGORY_DEFAULT);
                
                local.putExtra(EXTRA_STATUS, status.name());
                local.putExtra(EXTRA_FILENAME, filename);
            	
            	broadcaster.sendBroadcast(local);
        	}
        } else if (ACTION_EXPAND.equals(action)) {

        	// Started expanding
    		setStatus(PlaylistStatus.EXPANDING);

        	// Read once into a local, so the whole expansion works on one playlist even if the
        	// static field changes in the meantime.
        	Playlist current = currentPlaylist;

        	if (current == null) {
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, null);
        		return;
        	}
        	
    		String playlistId = current.id; 

        	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        	String extraFilename = intent.getStringExtra(EXTRA_FILENAME);
        	boolean saveAfterExpanding = false; 
        	// Only an empty string turns off the save flag; a null filename does not, and
        	// savePlaylist then reports ERROR_SAVING.
        	if (!"".equals(extraFilename)) {
        		saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	}
        	
        	Playlist playlist = null;
    		if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, current.id);
        		playlist = null;
			} else if (current != null) {

        		Resources resources = getResources();
        		if (resources != null) {
	        
            		// The new playlist keeps the current id and title. Its tracks come only from
            		// the four string arrays, and the position, shuffle, repeat and description
            		// are copied from the current playlist.
            		builder = new Playlist.PlaylistBuilder(current.id, current.title);
	        
	            	if (builder != null) {
		    			String[] files = resources.getStringArray(filesResId);
		    			String[] titles = resources.getStringArray(titlesResId);
		    			String[] description = resources.getStringArray(descriptionsResId);
		    			String[] types = resources.getStringArray(trackTypesResId);
	        			
		    			// Carry the current playlist's settings over
		    			builder.currentIndex = current.getCurrentIndex();
		    	    	builder.shuffleMode = current.shuffleMode;
		    	    	builder.repeatMode = current.repeatMode;
		    	    	builder.description = current.description;
		    			
		    			playlist = builder.addTracks(files, titles, description, types).build();	
            		} else {
	              		// Failed to create playlist  
                		playlist = null;
	            	}
        		} else {
                		// No resources  
                		playlist = null;
        		}
        	}
    		
        	// A builder cancelled from onStartCommand during addTracks or build ends the job here
        	// as CANCELLED_EXPANDING, and currentPlaylist is left unchanged.
        	if (builder != null && builder.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        		broadcastError(null, playlistId);
        		return;
        	}
    	
        	if (playlist != null) {
        		
        		setStatus(PlaylistStatus.EXPANDED);
        		// Receives the playlist as it was before the expansion; currentPlaylist is
        		// replaced only after this call.
        		AudioService.onPlaylistExpanded(current);
        		
            	if (playlist != null) {
                	Intent local = new Intent();
                    local.setAction(ACTION_PLAYLIST_EXPANDED);
                    local.addCategory(Intent.CATEGORY_DEFAULT);

                    currentPlaylist = playlist;

                    local.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                	broadcaster.sendBroadcast(local);
            	}
        		
	        	// Save
	            if (saveAfterExpanding) {
	        		// Saving follows the EXPANDED broadcast and moves the status on to SAVING,
	        		// then SAVED or ERROR_SAVING, each with its own broadcast.
	        		savePlaylist(playlist, extraFilename);
	            }
        	} else if (!cancelled) {
        		// The cancelled check keeps an expansion already reported as cancelled from also
        		// being reported as ERROR_EXPANDING.
        		setStatus(PlaylistStatus.ERROR_EXPANDING);
        		broadcastError(null, playlistId);    		
        	}
        } else if (ACTION_SAVE.equals(action)) {
        	
        	// Started saving
    		setStatus(PlaylistStatus.SAVING);
    		
        	// Saves whatever playlist is current, which is null if none has been loaded, expanded
        	// or set; savePlaylist turns a null playlist into ERROR_SAVING.
        	Playlist pl = currentPlaylist;
        	String filename = intent.getStringExtra(EXTRA_FILENAME);        	
    		savePlaylist(pl, filename);
        } else if (ACTION_CANCEL.equals(action)) {

        }
    }
}
}

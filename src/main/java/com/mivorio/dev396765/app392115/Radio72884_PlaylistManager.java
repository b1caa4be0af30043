/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. A load reads a playlist file, checks its age and
 * keeps the result in a static current playlist. An expand builds a new playlist from that one
 * plus tracks taken from resource string arrays, replaces it, and can save it. A save writes the
 * current playlist to a file. Each step writes a status to shared preferences so other components
 * can poll it through the static helpers. A cancel is handled on the main thread and stops the
 * running loader or builder through volatile fields.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio72884_PlaylistManager extends IntentService 
{
	/**
	 * This prefix also names the preferences file and is returned by getActionPrefix(), so
	 * changing it moves where status is stored.
	 */
	private static final String ACTION_BASE = "com.mivorio.dev396765.app392115.Radio72884.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

    private static final String EXTRA_BASE = "com.mivorio.dev396765.app392115.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    /**
     * Strips the trailing dot from ACTION_BASE, giving the preferences file name.
     */
    private static final String PREFS_FILE = ACTION_BASE.substring(0, ACTION_BASE.length()-1);
    /**
     * setStatus() writes the enum name under this key, and getStatus() parses it back with
     * valueOf().
     */
    protected static final String PREF_STATUS = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * These fields are volatile because onStartCommand() writes them on the main thread while
     * onHandleIntent() reads them on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * Holds the value from the last setStatus() call; the error and not-loaded broadcasts send it
     * as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Each load and each save replaces this with a new loader, so a cancel or onDestroy() only
     * reaches the most recent one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    // The playlist shared by the load, expand and save actions.
    private static Playlist currentPlaylist;
	
    public Radio72884_PlaylistManager() 
    {
    	super("Radio72884_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the age check in loadPlaylist(), so any stored playlist counts as
     * fresh. Without this extra the default is one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio72884_PlaylistManager.class);
        intent.putExtra(Radio72884_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() 
    {
        super.onCreate();
        // Must be set before any intent is handled, since every broadcast helper uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Handled here rather than in onHandleIntent() so that the cancel
		// request is seen while an action is still running.
		if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                
                // Marks the loader cancelled by writing its state field directly; loadPlaylist()
                // checks isCancelled() once load() returns.
                if (loader != null) { loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; }
                if (expander != null) { expander.cancel(); }

                stopSelf();
            }
        }
		
		// The cancel intent is still queued here, and onHandleIntent() treats it as a no-op.
		return super.onStartCommand(intent, flags, startId);
	}
	
    @Override
    public void onDestroy() 
    {
    	// The loader is left alone while saving, because during a save it wraps the playlist being
    	// written rather than a load.
    	if (status != PlaylistStatus.SAVING && loader != null 
    			&& (loader.isRunning() || loader.isPending()) ) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	
    	if (expander != null && (expander.isRunning() || expander.isPending())) {
    		expander.cancel();
    	}
    	
        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, IntentService
     * stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) 
    {
        // A null intent returns without changing status or sending a broadcast.
        if (intent == null) { return; }
        
        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) 
        {
            setStatus(PlaylistStatus.LOADING);
            
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            
            // 86400000 ms is the one-day default age limit used when the caller sets none.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            		86400000L);
            
            // The error broadcast carries the null or empty name as given, with status
            // ERROR_LOADING.
            if (fileName == null || "".equals(fileName)) 
            {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(fileName, null);
            } 
            else 
            {
            	Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
            	
            	// Cancellation wins over any result, including a playlist that did load. A builder
            	// left over from an earlier expand is also checked.
            	if (cancelled || (loader != null && loader.isCancelled())
            			|| (expander != null && expander.isCancelled())) 
            	{
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(fileName, null);
            	} 
            	else if (playlist == null) 
            	{
                	// Reached when the file was stale, missing or failed to read. The status
                	// loadPlaylist() set (STALE, NOT_FOUND, ERROR_LOADING, or still LOADING if the
                	// loader failed without an exception) tells receivers which.
                	Intent loadedIntent = new Intent();
                	loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	loadedIntent.putExtra(EXTRA_STATUS, status.name());
                	loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                	broadcastManager.sendBroadcast(loadedIntent);
            	} 
        		else 
            	{
                	Intent loadedIntent = new Intent();
                	loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                	loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	
                	// Stored before broadcasting, so receivers calling getCurrentPlaylist()
                	// already see the new playlist.
                	setCurrentPlaylist(playlist);
                	
                	loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                	loadedIntent.putExtra(EXTRA_PLAYLIST_ID, 
                			playlist.id);
                	            		
                	broadcastManager.sendBroadcast(loadedIntent);
            	}
            }
            
        } 
        else if (ACTION_EXPAND.equals(action)) 
        {
            setStatus(PlaylistStatus.EXPANDING);

            // Expanding needs an earlier load or setCurrentPlaylist(); otherwise the status
            // becomes ERROR_EXPANDING.
            final Playlist basePlaylist = getCurrentPlaylist();
            
            if (basePlaylist == null) 
            {
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, null);
            	return;
            }
            
            String playlistId = basePlaylist.id;
            
            // All four array ids must be supplied; the 0 default is not a valid resource id, and
            // getStringArray() below would throw.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            
            // "".equals(null) is false, so a missing file name still enables saving, and
            // savePlaylist() then reports ERROR_SAVING.
            boolean saveAfterExpanding = !"".equals(fileName) 
            		&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist builtPlaylist = null;
            
            // Checks for a cancel that arrived before any building work started.
            if (cancelled) 
            {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
            } 
            else if (basePlaylist != null) 
            {
            	Resources resources = getResources();
            	
            	if (resources != null) 
            	{
                	// The builder is stored in the field so a cancel can reach it while
                	// addTracks() or build() runs.
                	expander = new Playlist.PlaylistBuilder(
                			basePlaylist.id, basePlaylist.title);
                    
                	if (expander != null) 
                	{
                		final String files[] = resources.getStringArray(filesResId);
                		final String titles[] = resources.getStringArray(titlesResId);
                		final String descriptions[] = resources.getStringArray(descriptionsResId);
                		final String trackTypes[] = resources.getStringArray(trackTypesResId);
                		
                		// Copies the base playlist's metadata so the expanded playlist keeps it;
                		// only the tracks come from resources.
                		final Playlist.PlaylistBuilder builder = expander;
                		builder.description = basePlaylist.description;
                		builder.author = basePlaylist.author;
                		builder.imageUrl = basePlaylist.imageUrl;
                		builder.copyright = basePlaylist.copyright;
                    
                		builtPlaylist = builder.addTracks(files, titles, 
                				descriptions, trackTypes)
                    		.build();
                	}
            	}
            }
            
            // A cancel during building takes priority even if build() returned a playlist, which
            // is then thrown away.
            if (expander != null && expander.isCancelled()) 
            {
            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            	broadcastError(null, playlistId);
            } 
            else if (builtPlaylist != null) 
            {
            	setStatus(PlaylistStatus.EXPANDED);
            	
        		// AudioService receives the base playlist here, before the built one replaces it
        		// as current.
        		AudioService.onPlaylistExpanded(basePlaylist);

            	if (builtPlaylist != null) 
            	{
                	Intent expandedIntent = new Intent();
                	expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                	
                	setCurrentPlaylist(builtPlaylist);
                    
                	expandedIntent.putExtra(EXTRA_PLAYLIST_ID, 
                			builtPlaylist.id);
                	            		
                	broadcastManager.sendBroadcast(expandedIntent);
            	}
            	
                if (saveAfterExpanding) 
                {
                	// Saving moves the status on from EXPANDED to SAVING and then SAVED or
                	// ERROR_SAVING, and sends its own broadcast.
                	savePlaylist(builtPlaylist, fileName);
                }

            }
            else if (!cancelled)
            {
            	// An early cancel was already reported at the first check, so this only covers a
            	// build that failed without being cancelled.
            	setStatus(PlaylistStatus.ERROR_EXPANDING);
            	broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) 
        {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever the last load or expand left as current; a null playlist ends in
            // ERROR_SAVING.
            final Playlist playlist = getCurrentPlaylist();
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, fileName);
        }
        else if (ACTION_CANCEL.equals(action)) 
        {
            // Handled in the onStartCommand() method instead.
        }
    }

	/**
	 * Returns a playlist only if load() finished without being cancelled or failing and its
	 * timestamp passes the age check; every other path returns null with a status set.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) 
	{
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		
		if (loader != null) 
		{
			PlaylistStatus errorStatus;
			
    		try 
    		{        
    			// Captured before load(), so age is measured from when the request started. For
    			// example, with maxAge 86400000 and a timestamp two hours before now, age is
    			// 7200000 and the playlist is fresh.
    			final long now = System.currentTimeMillis();
    		    
    			loader.load(this, fileName);
    		
    			// Loader may have been cancelled while opening.
    			if (!loader.isCancelled() && !loader.hasFailed()) 
    			{
    				final long loadTimeMillisecs = loader.timestamp;
    	
    				// If the load time is older than the maximum age, don't load playlist.
    				long age = now - loadTimeMillisecs;
    				// A negative age, meaning a timestamp later than now, counts as stale unless
    				// the age check is turned off with maxAge <= 0.
    				if (maxAgeMillisecs <= 0 || (age >= 0 && (age <= maxAgeMillisecs) ) ) 
    				{
            			playlist = loader.getPlaylist(this);

            			setStatus(PlaylistStatus.FRESH);
            			
            			AudioService.onPlaylistLoaded(playlist);
    				} 
    				else 
    				{
            			setStatus(PlaylistStatus.STALE);
    				}
    			}
    		} 
    		catch (FileNotFoundException e)
    		{
    			// This catch comes before IOException because FileNotFoundException is a subclass
    			// and would otherwise be caught as a generic read error.
    			errorStatus = PlaylistStatus.NOT_FOUND;
    			
    			setStatus(errorStatus);
    		}
    		catch (IOException e) 
    		{
    			// Show the problem so we can track it down.
    	        e.printStackTrace();
            	
    			errorStatus = PlaylistStatus.ERROR_LOADING;
            
    			setStatus(errorStatus);
    		}
		}
		
		return playlist;
	}

	/**
	 * Rejects a null playlist or a null or empty name before touching storage, sending an error
	 * broadcast with whatever name was given.
	 */
	private void savePlaylist(Playlist playlist, String fileName) 
	{
		if (playlist == null || fileName == null || "".equals(fileName)) 
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			
			return;            				
		}
		
		setStatus(PlaylistStatus.SAVING);

		// Replaces the loader field, so onDestroy() sees this save loader; its SAVING guard keeps
		// it from being cancelled.
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader != null) 
		{
    		try 
    		{    			
				loader.save(this, fileName);
				
            	setStatus(PlaylistStatus.SAVED);
            	// SAVED is recorded before the broadcast, so receivers that read the status get
            	// the final value.
            	broadcastPlaylistSaved(fileName);
    		}
    		catch (IOException e) 
    		{
    			// Show the problem so we can track it down.
    	        e.printStackTrace();
			
            	setStatus(PlaylistStatus.ERROR_SAVING);
            	broadcastError(fileName, null);
		}
		}
	}
	
	/**
	 * The playlist last loaded or expanded.
	 * @return Current playlist.
	 */
	static Playlist getCurrentPlaylist() 
	{
		return currentPlaylist;
	}
	
	/**
	 * The field is static, so the playlist outlives each service start and stays visible within
	 * the process after the service stops.
	 */
	static void setCurrentPlaylist(Playlist playlist) 
	{
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/**
	 * These helpers read the persisted status rather than the instance field, so they work from
	 * any component without a service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf() throws if the stored text is
	 * not an enum constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) 
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				PREFS_FILE, Context.MODE_PRIVATE);
        
        if (preferences != null && preferences.contains(PREF_STATUS)) {
        	status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, 
        			PlaylistStatus.UNKNOWN.name()) );
		}

        return status;
	}

	private void setStatus(PlaylistStatus status) 
	{
		// The field is set first so broadcasts sent right after this call report the new status.
		this.status = status;
		
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) 
	{
		SharedPreferences preferences = getSharedPreferences(
				PREFS_FILE, Context.MODE_PRIVATE);
        
        if (preferences != null) {
        	SharedPreferences.Editor editor = preferences.edit();
        	
        	if (editor != null) {
        		editor.putString(key, status.name());
        		// commit() writes synchronously on the worker thread, so a getStatus() call after
        		// setStatus() returns already sees the value.
        		editor.commit();
        	}
		}
	}

	/**
	 * Always sends the current status, and adds the file name and playlist id only when they are
	 * non-null.
	 */
	private void broadcastError(String fileName, String playlistId) 
	{
    	Intent savedIntent = new Intent();
    	savedIntent.setAction(BROADCAST_ERROR);
    	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

    	savedIntent.putExtra(EXTRA_STATUS, status.name());
    	
    	if (fileName != null) {
        	savedIntent.putExtra(EXTRA_FILENAME, fileName);
    	}
    	
    	if (playlistId != null) {
    		savedIntent.putExtra(EXTRA_PLAYLIST_ID, 
    				playlistId); 
    	}
    	
    	broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Unlike error broadcasts, this one sends no status extra, only the file name.
	 */
	private void broadcastPlaylistSaved(String fileName) 
	{
		Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	savedIntent.putExtra(EXTRA_FILENAME, fileName);
	
		broadcastManager.sendBroadcast(savedIntent);
	}
}

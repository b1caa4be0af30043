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

public class Radio259195_PlaylistManager extends IntentService
{
	/**
	 * Every action and broadcast name is built from this prefix, so senders and receivers must use
	 * the same value.
	 */
	public static String getActionPrefix()
	{
		return "com.mivorio.dev396765.app392115.Radio259195.PlaylistManager.";
	}
	
	// Constants
	private static final String PREF_FILE_NAME                = "com.mivorio.dev396765.app392115.Radio259195.PlaylistManager";
	private static final String ACTION_LOAD                   = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND                 = getActionPrefix() + "action.EXPAND";
	private static final String ACTION_SAVE                   = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL                 = getActionPrefix() + "action.CANCEL";
	private static final String EXTRA_FILENAME                = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_IN_MILLISECS    = "com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID            = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID           = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID      = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS                   = "com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID             = "com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID";
	private static final String BROADCAST_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR               = getActionPrefix() + "broadcast.ERROR";
	
	// Vars
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	private volatile boolean cancelled;
	
	public Radio259195_PlaylistManager()
	{
		// The name is used for the worker thread that runs onHandleIntent one intent at a time.
		super("Radio259195_PlaylistManager");
		
		status = PlaylistStatus.UNKNOWN;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component ties the intent to this service, and the action selects the
		// branch in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio259195_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);

		return intent;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgePlaylistMillis)
	{
		// Initialize the loader
		loader = new Playlist.PlaylistLoader();
		
		// Sanity Check: Must have a task object
		if (loader == null)
		{
			return null;
		}

		// Attempt to load the playlist, unless we've been cancelled
		Playlist playlist = null;
		try
		{
			// Note the current time, then load the playlist file
			long now = System.currentTimeMillis();
			loader.load(this, filename);

			// Stop loading if we were cancelled
			if (loader.isCancelled() || loader.hasFailed())
			{
				// Status is not changed here. It stays LOADING unless onHandleIntent then sees the
				// cancellation.
				return playlist;
			}

			// Check if the playlist file is too old
			long age = now - loader.timestamp;
			// A max age of 0 or less accepts any file. A timestamp in the future (negative age)
			// counts as stale. A stale file leaves the playlist null, so the caller broadcasts
			// NOT_LOADED with status STALE.
			if ((maxAgePlaylistMillis > 0L) && ((age < 0L) || (age > maxAgePlaylistMillis)))
			{
				setStatus(PlaylistStatus.STALE);
			}

			else
			{	
				// Load the file treated as a playlist
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// Hand the loaded playlist to the audio service
				AudioService.onPlaylistLoaded(playlist);
			}
		}

		// The file was not found
		catch (FileNotFoundException fnfe)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}

		// Some other error occurred
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				// valueOf throws if the stored string is not a PlaylistStatus constant name.
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			// Initialize the loader
			loader = new Playlist.PlaylistLoader(playlist);

			// Sanity Check: Must have a task object
			if (loader == null)
			{
				return;
			}

			// Attempt to save the playlist
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;
			}

			// An error occured
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Reached for a null playlist, a null or empty filename, or an IOException. The success
		// path returns early to skip it.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, (String) null);
	}
	
	/**
	 * The in-memory status is also persisted so other components can read it through getStatus
	 * without binding to the service.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus("STATUS", status);	
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		// Broadcast an intent to indicate the playlist has been successfully saved
		Intent saveIntent = new Intent();
		saveIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
		saveIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(saveIntent);
	}

	private void putStatus(String key, PlaylistStatus value)
	{
		SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			// Borrow an Editor object
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the static status queries see the new value as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		// Broadcast an intent to indicate an error
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra reports the current status, so setStatus must be called before this method.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) 
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);	
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
		
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		// All broadcasts stay inside this process. They depend on this field, so nothing may
		// broadcast before onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Cancel if loading but NOT if saving
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		// Cancel if expanding
		if ((expander != null) && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();

			// ACTION_LOAD
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				
				// Retrieve the info necessary to load the playlist
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (24 * 60 * 60 * 1000 = 86,400,000 ms) applies only when the
				// extra is absent. createLoadIntent always sends 0, which disables the age check.
				final long maxAgePlaylistMillis = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 24L * 60L * 60L * 1000L);

				// Sanity check: Filename must be valid
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, (String) null);
					return;
				}

				// Create and retrieve the playlist				 
				Playlist playlist = loadPlaylist(filename, maxAgePlaylistMillis);

				// If we were cancelled, or the loader was cancelled, broadcast
				// an error
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, (String) null);
					return;
				}

				// Check that the playlist is not null
				if (playlist == null)
				{
					// Broadcast an intent to indicate the playlist has not been loaded
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Add the data for the intent
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(notLoadedIntent);
					
					return;
				}
				
				// Broadcast an intent to indicate the playlist has been successfully loaded
				Intent loadedIntent = new Intent();
				loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is static and is assigned before the broadcast, so receivers
				// calling getCurrentPlaylist see the new playlist.
				currentPlaylist = playlist;

				// Add the id for the intent
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

				// Try to broadcast the intent
				broadcastManager.sendBroadcast(loadedIntent);
			}

			// ACTION_EXPAND 
			if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Retrieve the playlist to expand
				Playlist workingPlaylist = currentPlaylist;

				// Sanity Check: Current playlist must be valid
				if (workingPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
					return;
				}

				// Retrieve info from intent
				String playlistId = workingPlaylist.id;
				// Missing resource ids default to 0, which getStringArray rejects with
				// Resources.NotFoundException.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes the empty check. If the save flag is set, savePlaylist
				// then reports ERROR_SAVING.
				boolean savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;

				// Check for cancel
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, workingPlaylist.id);
				}

				// Check state
				else if (workingPlaylist != null)
				{
					// Resources are needed to expand the playlist
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistBuilder(workingPlaylist.id, workingPlaylist.title);

						if (expander != null)
						{
							String[] filenamesArray     = resources.getStringArray(filesResId);
							String[] titlesArray        = resources.getStringArray(titlesResId);
							String[] descriptionsArray  = resources.getStringArray(descriptionsResId);
							String[] trackTypesArray    = resources.getStringArray(trackTypesResId);

							expander.title = workingPlaylist.title;
							expander.author = workingPlaylist.author;
							expander.description = workingPlaylist.description;
							expander.imageUrl = workingPlaylist.imageUrl;
							playlist = expander.addTracks(filenamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}

				// If the expander was cancelled, broadcast an error
				if ((expander != null) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String) null, playlistId);
					return;
				}

				// Broadcast an intent to indicate the playlist has been expanded
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(workingPlaylist);

					Intent expandedIntent = new Intent();
					expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast goes
					// out, the same as after a load.
					currentPlaylist = playlist;

					// Add the id for the intent
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

					// Try to broadcast the intent
					broadcastManager.sendBroadcast(expandedIntent);

					// Save if necessary
					if (savePlaylist)
					{
						savePlaylist(playlist, filename);
					}
				}
				else if (!cancelled)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, playlistId);
				}
			}

			// ACTION_SAVE
			if (ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again only for valid input. Setting it here marks the
				// request as begun even when the input is rejected.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}

			// ACTION_CANCEL
			if (ACTION_CANCEL.equals(action))
			{
				// onStartCommand()
				// takes care of setting the flag
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
	    // This runs on the main thread as soon as the intent arrives, before queued intents are
	    // handled on the worker thread. That is why cancellation takes effect mid-load and why the
	    // shared fields are volatile.
	    if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
	    {
	      // Set flag
	      cancelled = true;

	      // Cancel the loader task if it's loading
	      if (loader != null)
	      {
	        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	      }
	      
	      // Cancel the expander task if it's expanding
	      if (expander != null)
	      {
	        expander.cancel();
	      }
	    
	      // Bye-bye
	      stopSelf();
	    }
	    // The cancel intent is still queued, so onHandleIntent receives it later and treats it as
	    // a no-op.
	    return super.onStartCommand(intent, flags, startId);
	}
}

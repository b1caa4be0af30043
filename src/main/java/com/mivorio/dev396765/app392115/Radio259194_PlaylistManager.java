/*
 * Runs playlist jobs on the worker thread of an IntentService: loading a playlist from a file,
 * expanding the shared playlist with tracks from string-array resources, and saving it. Each job
 * moves a status value through a series of states. The status is held in a volatile field and also
 * written to SharedPreferences, so the static readers can see it from any component. A successful
 * load or expansion publishes its result in the static shared playlist, which EXPAND and SAVE
 * later read. Results go out as local broadcasts. A CANCEL intent is caught in onStartCommand, so
 * it takes effect while a job is running and not after the job ends.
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
 * Handles one intent at a time in the order received, so a job always sees the shared playlist
 * left by the job before it.
 */
public class Radio259194_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate, which runs before any intent is handled, so every broadcast helper can use
	 * it without a null check.
	 */
	private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance; it is replaced only after a successful load or
     * expansion, or through setSharedPlaylist.
     */
    private static Playlist sharedPlaylist;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * the static readers use the persisted copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because onStartCommand and onDestroy cancel the current builder from the main
     * thread while the worker thread uses it.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Holds the loader of the latest load or save, since both jobs reassign it; onDestroy relies
     * on the status to tell which job it belongs to.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    /**
     * Set only by a CANCEL intent and never cleared here, so later jobs in the same service
     * instance are also treated as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Lets other code supply the playlist that EXPAND and SAVE act on, without loading it through
     * this service.
     */
    static void setSharedPlaylist(Playlist value)
    {
        sharedPlaylist = value;
    }

    static Playlist getSharedPlaylist()
    {
        return sharedPlaylist;
    }

    /**
     * Reads the persisted status, not the field, so callers get an answer even when no service
     * instance is running.
     */
    static boolean isExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING
        	|| status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
    	PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING
        	|| status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences file or the STATUS key is missing; the file name must
     * match the one used in saveStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
        SharedPreferences sharedPrefs = context.getSharedPreferences(
            "com.mivorio.dev396765.app392115.Radio259194.PlaylistManager"
            , Context.MODE_PRIVATE);
        if(sharedPrefs != null)
        {
        	if(sharedPrefs.contains("STATUS"))
        	{
        		// The status is stored as the enum constant's name.
        		String firstItem = sharedPrefs.getString("STATUS"
        			, PlaylistStatus.UNKNOWN.name());
        		// Enum valueOf throws IllegalArgumentException for a string that is not a constant
        		// name, so only saveStatus should write this key.
        		status = PlaylistStatus.valueOf(firstItem);
        	}
        }

        return status;
    }

    /**
     * Actions are built as this prefix plus a suffix: adding "action.LOAD" gives the LOAD action.
     * Extra keys use a different prefix without "Radio259194".
     */
    public static String getActionPrefix()
    {
    	return "com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.";
    }

	/**
	 * Builds an explicit intent that targets this service class, so the LOAD job runs here even
	 * though the action string is custom.
	 */
	static Intent createLoadIntent(Context androidContext, String filename)
	{
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.action.LOAD"
            , null, androidContext, Radio259194_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", filename);
        // A maximum age of 0 disables the age check.
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;		
	}

    public Radio259194_PlaylistManager()
    {
        super("Radio259194_PlaylistManager");
    }

    /**
     * A null playlist, or a null or empty filename, skips straight to ERROR_SAVING; an IOException
     * from save also falls through to that error path.
     */
    private void savePlaylist(Playlist args, String filename)
    {
        if(args != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(args);
            if(playlistFile == null) {
                return;
            }
            try
            {
                // Runs on the worker thread, so the SAVED status and its broadcast follow only
                // after the write has finished.
                playlistFile.save(Radio259194_PlaylistManager.this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

	/**
	 * Returns the playlist only when it is fresh; cancelled, failed, stale, missing and unreadable
	 * files all give null. A cancelled or failed loader sets no status, so it stays at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
        playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null)
		{			
			try
			{
				// The time is taken before loading, so the age is measured from when the job
				// started. With a max age of 86400000 and a file timestamp 100000000 ms earlier,
				// the age of 100000000 exceeds the limit and the result is STALE.
				long loadedTimeMillis = System.currentTimeMillis();
                playlistFile.load(Radio259194_PlaylistManager.this, filename);

				if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return null;
                }
				
				long playlistAgeMilliseconds = loadedTimeMillis
					- playlistFile.timestamp;
				// A max age of 0 or less skips the check. A negative age, meaning the timestamp is
				// later than the start time, also counts as stale.
				if(maxAgeMilliseconds > 0
					&& (playlistAgeMilliseconds < 0
					|| playlistAgeMilliseconds > maxAgeMilliseconds))
				{
					// File is too old.
					setStatus(PlaylistStatus.STALE);
                    return null;
				}

				Playlist newPlaylist = playlistFile.getPlaylist(Radio259194_PlaylistManager.this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent publishes the playlist into
				// sharedPlaylist.
				AudioService.onPlaylistLoaded(newPlaylist);

				return newPlaylist;
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return null;
	}

	/**
	 * Every status change goes through here, so the field and the persisted copy stay in step.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		// Update preference fields so the new values can be
		// read by all Activities.
		saveStatus("STATUS", newStatus);
	}

	/**
	 * commit() writes synchronously, so readStatus in another component sees the new value once
	 * setStatus returns.
	 */
	private void saveStatus(String keyName, PlaylistStatus newStatus)
	{
		SharedPreferences sharedPrefs = getSharedPreferences(
			"com.mivorio.dev396765.app392115.Radio259194.PlaylistManager"
			, Context.MODE_PRIVATE);
		if(sharedPrefs != null)
		{
			SharedPreferences.Editor prefsEditor
				= sharedPrefs.edit();
			if(prefsEditor != null)
			{
				prefsEditor.putString(keyName, newStatus.name());
				prefsEditor.commit();			
			}
		}
	}

	/**
	 * LocalBroadcastManager delivers only to receivers registered with it in this process.
	 */
	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries the current status name so receivers can tell error kinds apart; callers must call
	 * setStatus first. Filename and id extras are left out when null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS", status.name());
		if(filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", filename);
		}
		if(playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

    /**
     * The loader is not cancelled while saving, because the playlistFile field also holds the
     * object that is writing the save. A pending or running builder is always cancelled.
     */
    @Override
    public void onDestroy()
    {
        // The playlist file operation is not cancelled while saving.
        if(status != PlaylistStatus.SAVING)
        {
            if (playlistFile != null)
            {
                if (playlistFile.isPending()
                    || playlistFile.isRunning()) {
                    // Cancels by setting the loader state directly; loadPlaylist then sees
                    // isCancelled() and returns null.
                    playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        if (expander != null)
        {
            if (expander.isPending()
                || expander.isRunning()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles whatever is sent to this service.
     * @param intent The intent to start.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // IntentService may pass a null intent, which is ignored here.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.action.LOAD".equals(action))
            {
            	// LOADING is set before the filename is checked, so an empty name goes from
            	// LOADING to ERROR_LOADING.
            	setStatus(PlaylistStatus.LOADING);
            	final String filename = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME");
            	// Defaults to one day.
            	final long maxAgeMilliseconds = intent.getLongExtra(
            		"com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            	if(filename == null || "".equals(filename))
            	{
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            	}
            	else
            	{
            		// Load the file.
            		Playlist args = loadPlaylist(filename, maxAgeMilliseconds);

                    // Cancellation is checked before the result, so a cancelled job reports
                    // CANCELLED_LOADING even if a playlist came back. && binds tighter than ||, so
                    // each null check guards only its own call.
                    if(cancelled
                            || playlistFile != null && playlistFile.isCancelled()
                            || expander != null && expander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filename, null);
                    } else if(args != null) {
                        // Loaded the playlist successfully,
                        // so broadcast a message to our UI.
                        if(args != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast, so a receiver calling
                            // getSharedPlaylist sees the new playlist.
                            sharedPlaylist = args;
                            broadcastIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID", args.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Loading was not successful.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status may be STALE, NOT_FOUND or ERROR_LOADING, or still LOADING
                        // when the loader failed without an exception.
                        broadcastIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
            	}
            }
            else if ("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
            	// EXPAND works on the shared playlist, so a load, an expansion or
            	// setSharedPlaylist must come first.
            	Playlist args = sharedPlaylist;
            	if(args != null)
            	{
            		String playlistId = args.id;
            		// Each resource ID defaults to 0 when its extra is missing, so callers must
            		// supply all four array IDs.
            		final int filesResIds = intent.getIntExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", 0);
            		final int titlesResIds = intent.getIntExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", 0);
            		final int descriptionsResIds = intent.getIntExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            		final int trackTypesResIds
            			= intent.getIntExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

            		final String filename = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME");
            		// An empty filename turns off saving even when the flag is set.
            		final boolean saveAfterExpanding = !"".equals(filename)
                        && intent.getBooleanExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist newArgs = null;

                    // A cancel that arrived before this job skips the resource reads and the
                    // build.
                    if (cancelled)
                    {
                        // User cancelled expanding.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, args.id);
                    }
                    else if(args != null)
                    {
                        Resources resources = getResources();
                        if(resources != null)
                        {
                            // Copies only the id and title here; the other fields are set on the
                            // builder next so they survive the rebuild.
                            expander = new Playlist.PlaylistBuilder(args.id, args.title);
                            if(expander != null)
                            {
                                String[] newFiles = resources.getStringArray(filesResIds);
                                String[] newTitles = resources.getStringArray(titlesResIds);
                                String[] newDescriptions = resources.getStringArray(descriptionsResIds);
                                String[] newTrackTypes = resources.getStringArray(trackTypesResIds);
                                // Copy other fields before appending the items.
                                expander.repeatMode = args.repeatMode;
                                expander.currentIndex = args.getCurrentIndex();
                                expander.shuffleMode = args.shuffleMode;
                                expander.description = args.description;
                                // The four arrays are passed in the same order as their resource
                                // IDs.
                                newArgs = expander.addTracks(newFiles, newTitles, newDescriptions, newTrackTypes).build();
                            }
                        }
                    }

                    // The builder can be cancelled from the main thread while build runs, so this
                    // is checked before the result is trusted. playlistId was read from the
                    // playlist before expanding.
                    if (expander != null && expander.isCancelled()) {
                        // User cancelled expanding.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (newArgs != null) {
                        // Successfully expanded the playlist.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(args);

                        // Broadcast the success.
                        if (newArgs != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast and before saving, so receivers and
                            // savePlaylist use the same expanded object.
                            sharedPlaylist = newArgs;
                            broadcastIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID", newArgs.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Save the expanded playlist, if that was requested.
                        if (saveAfterExpanding) {
                            savePlaylist(newArgs, filename);
                        }
                    } else if (!cancelled) {
                        // Expanding the playlist failed.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
            	}
            	else
            	{
            		// With no shared playlist, the error carries neither a filename nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            }
            else if ("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.action.SAVE".equals(action))
            {
            	// savePlaylist sets SAVING again and reports ERROR_SAVING if the shared playlist
            	// or the filename is missing.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(sharedPlaylist
            		, intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    /**
     * Sets the cancel flag, cancels the running load and expand work
     * and stops the service when a cancel intent arrives.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread as the intent arrives, while onHandleIntent handles intents
        // one at a time; a queued CANCEL would otherwise wait until the current job ended.
        if (intent != null && "com.mivorio.dev396765.app392115.Radio259194.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;

            if (playlistFile != null)
            {
                // Unlike onDestroy, this also cancels the loader during a save.
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();					
            }

            stopSelf();
        }
        // The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it when
        // it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Runs as an IntentService that loads, expands and saves a Playlist on its single worker thread,
 * one queued intent at a time. onHandleIntent dispatches on the intent action; each step records a
 * PlaylistStatus both in the volatile field and in private SharedPreferences, then reports the
 * outcome through LocalBroadcastManager. The static currentPlaylist is shared state: a successful
 * load or expand replaces it, and expand and save read it. Cancellation arrives through
 * onStartCommand on the main thread, which sets flags and cancels the running loader or builder,
 * and the worker checks these flags after each step.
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

public class Radio72890_PlaylistManager extends IntentService
{
    /**
     * Static so it outlives a single service instance; other components read it through
     * getCurrentPlaylist after a loaded or expanded broadcast.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; once set, it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Holds the builder of the expansion in progress, so onStartCommand and onDestroy can cancel
     * it from the main thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Holds the loader of the current load, and during a save the loader built around the playlist
     * being written.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager localBroadcastManager;


    public Radio72890_PlaylistManager()
    {
        super("Radio72890_PlaylistManager");
    }

    
    /** Creates an intent containing the action and data to load the specified playlist file. */
    static Intent createLoadIntent(Context context, String filename)
    {
        final Intent intent = new Intent(
                ACTION_LOAD_PLAYLIST,
                null,
                context,
                Radio72890_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of zero disables the staleness check when loading.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }


    /**
     * Returns the loaded playlist, or null when loading is cancelled or fails, the file is stale,
     * missing or unreadable. On success the status becomes FRESH and AudioService is told before
     * the caller broadcasts.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
    {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();

        if (playlistLoader != null)
        {
            try
            {
                // Taken before the load so the time spent reading the file is not counted toward
                // its age.
                final long timeNow = System.currentTimeMillis();

                playlistLoader.load(this, filename);
                
                // A cancelled or failed load returns without setting a status, leaving LOADING in
                // place for the caller to overwrite.
                if (playlistLoader.isCancelled()
                    || playlistLoader.hasFailed())
                {
                    return null;
                }

                // If loaded Playlist is out-of-date then skip any more processing (eg. metadata etc).
                final long fileAge = timeNow - playlistLoader.timestamp;
                // The check is skipped when maxAgeMillis is zero or negative. Example: with the
                // 86,400,000 ms default and a file timestamp 90,000,000 ms before now, fileAge
                // exceeds the limit and the result is STALE; a timestamp in the future gives a
                // negative age and is also STALE.
                if ((maxAgeMillis > 0)
                    && ((fileAge < 0)
                        || (fileAge > maxAgeMillis)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = playlistLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                
                AudioService.onPlaylistLoaded(playlist);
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

        return playlist;
    }


    /**
     * Reads the persisted status, so callers in other components can query it without binding to
     * the service; it falls back to UNKNOWN when nothing has been written yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(
                SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if ((prefs != null)
            && prefs.contains(KEY_STATUS))
        {
            status = PlaylistStatus.valueOf(
                    prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }


    /**
     * Produces the same string as ACTION_PREFIX.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev396765.app392115.Radio72890.PlaylistManager" + ".";
    }
    
    
    private final static String EXTRA_PREFIX = "com.mivorio.dev396765.app392115." + "PlaylistManager" + ".extra.";
    private final static String SHARED_PREFERENCES_NAME =
        "com.mivorio.dev396765.app392115.Radio72890." + "PlaylistManager";
    private final static String ACTION_PREFIX =
        "com.mivorio.dev396765.app392115.Radio72890." + "PlaylistManager" + ".";
    private final static String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";

    private final static String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";
    private final static String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_LOAD_PLAYLIST =
        ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_SAVE_PLAYLIST =
        ACTION_PREFIX + "action.SAVE";

    private final static String BROADCAST_ACTION_ERROR =
        BROADCAST_ACTION_PREFIX + "ERROR";
    private final static String BROADCAST_ACTION_PLAYLIST_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private final static String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_ACTION_PLAYLIST_EXPANDED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private final static String BROADCAST_ACTION_PLAYLIST_SAVED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    private final static String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private final static String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private final static String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";
    private final static String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * The only preference key written; setStatus always passes it to writeStatus.
     */
    private final static String KEY_STATUS =
        "STATUS";

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist currentPlaylist)
    {
        Radio72890_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * True only while an expansion is in progress.
     */
    static boolean isExpanding(final ContextWrapper context)
    {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }


    /**
     * EXPANDING counts as loading as well as saving, because an expansion can end in a save.
     */
    static boolean isLoading(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }


    static boolean isSaving(final ContextWrapper context)
    {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate()
    {
        super.onCreate();

        // Obtain a LocalBroadcastManager
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy()
    {
        // Skipped while SAVING, since during a save playlistLoader is the object writing the file
        // and cancelling it could interrupt the write.
        if ((status != PlaylistStatus.SAVING)
            && (playlistLoader != null)
            && (playlistLoader.isRunning()
                || playlistLoader.isPending()))
        {
            playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((playlistExpander != null)
            && (playlistExpander.isRunning()
                || playlistExpander.isPending()))
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }


    /**
     * Runs on the worker thread. Intents are handled in arrival order, and a cancel intent reaches
     * here too but matches no branch.
     */
    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the limit is 24 hours, 24 * 3600 * 1000 = 86,400,000
                // ms; createLoadIntent always supplies zero instead.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        24L * 3600 * 1000);
                // A missing or empty filename is reported as ERROR_LOADING without touching the
                // file system.
                if ((filename == null)
                    || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist that loaded just as
                    // a cancel arrived is still reported as CANCELLED_LOADING and never published.
                    if (cancelled
                            || ((playlistLoader != null)
                                    && playlistLoader.isCancelled())
                            || ((playlistExpander != null)
                                    && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                        if (playlist != null)
                        {
                            // Broadcast intent with result.
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        else
                        {
                            // Covers stale, missing and unreadable files; receivers tell them
                            // apart through the EXTRA_STATUS name set by loadPlaylist.
                            final Intent infoIntent = new Intent();
                            infoIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            infoIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            infoIntent.putExtra(EXTRA_STATUS, status.name());
                            infoIntent.putExtra(EXTRA_FILENAME, filename);
                            localBroadcastManager.sendBroadcast(infoIntent);
                        }
                }
            }
            else
                if (ACTION_EXPAND.equals(action))
                {
                    setStatus(PlaylistStatus.EXPANDING);

                    // Copied into a local so the expansion works on one playlist even if the
                    // static field changes mid-run.
                    final Playlist unexpandedPlaylist = currentPlaylist;
                    if (unexpandedPlaylist != null)
                    {
                        Playlist expandedPlaylist = null;

                        final String playlistId = unexpandedPlaylist.id;
                        // Each resource id defaults to 0 when the extra is absent; all four arrays
                        // are passed together to addTracks.
                        final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                        final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                        final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                        final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                        // An empty filename turns the save off even if the flag extra is true.
                        final boolean saveAfterExpandingFlag = !"".equals(saveFilename)
                                && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                        // A cancel that arrived before this point skips building entirely;
                        // expandedPlaylist stays null and the later !cancelled guard keeps a
                        // second error from being broadcast.
                        if (cancelled)
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, unexpandedPlaylist.id);
                        }
                        else
                        {
                            final Resources resources = getResources();
                            if (resources != null)
                            {
                                playlistExpander =
                                    new Playlist.PlaylistBuilder(
                                            unexpandedPlaylist.id,
                                            unexpandedPlaylist.title);
                                if (playlistExpander != null)
                                {
                                    final String[] filenames = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources
                                        .getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources
                                        .getStringArray(trackTypesResId);

                                    playlistExpander.description = unexpandedPlaylist.description;
                                    playlistExpander.author = unexpandedPlaylist.author;
                                    playlistExpander.imageUrl =
                                        unexpandedPlaylist.imageUrl;
                                    playlistExpander.copyright = unexpandedPlaylist.copyright;

                                    // The builder keeps the id, title and metadata of the
                                    // unexpanded playlist and gains tracks from the resource
                                    // arrays.
                                    expandedPlaylist = playlistExpander
                                        .addTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                                }
                            }
                        }
                        // A builder cancelled during addTracks or build wins over any result it
                        // returned.
                        if ((playlistExpander != null) && playlistExpander.isCancelled())
                        {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                        else
                            if (expandedPlaylist != null)
                            {
                                // The status is EXPANDED before the broadcast, and savePlaylist
                                // then moves it to SAVING and SAVED or ERROR_SAVING, so savers see
                                // one more status change after the expanded broadcast.
                                setStatus(PlaylistStatus.EXPANDED);
                                
                                AudioService.onPlaylistExpanded(unexpandedPlaylist);

                                broadcastPlaylistExpanded(expandedPlaylist);
                                if (saveAfterExpandingFlag)
                                {
                                    savePlaylist(expandedPlaylist, saveFilename);
                                }
                            }
                            else if (!cancelled)
                            {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                    }
                    else
                    {
                        // No current playlist to expand, so the error carries neither a filename
                        // nor a playlist id.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                }
                else
                    if (ACTION_SAVE_PLAYLIST.equals(action))
                    {
                        setStatus(PlaylistStatus.SAVING);
                        // Saves whatever currentPlaylist holds; savePlaylist reports ERROR_SAVING
                        // if it is null or the filename is missing.
                        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                    }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if ((intent != null)
            && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistLoader != null)
            {
                // The loader's state is set directly, and the worker notices it through
                // isCancelled after load returns.
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null)
            {
                playlistExpander.cancel();
            }
            // Stopping ends the service after the current intent; onDestroy then repeats the
            // cancel checks for whatever is still running.
            stopSelf();
        }

        // Calling super queues the intent for the worker, including the cancel intent, which
        // onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Always sends the current status name; the filename and playlist id extras are added only
     * when non-null, so receivers must allow for either to be missing.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent infoIntent = new Intent();
        infoIntent.setAction(BROADCAST_ACTION_ERROR);
        infoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        infoIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            infoIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            infoIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        
        localBroadcastManager.sendBroadcast(infoIntent);
    }


    private void broadcastPlaylistExpanded(final Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent infoIntent = new Intent();
            infoIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            infoIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Published before sending so any receiver calling getCurrentPlaylist already gets the
            // expanded playlist.
            currentPlaylist = playlist;
            infoIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(infoIntent);
        }
    }


    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename)
    {
        if (playlist != null)
        {
            final Intent infoIntent = new Intent();
            infoIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            infoIntent.addCategory(Intent.CATEGORY_DEFAULT);

            // Set before the broadcast for the same reason; the static field is only replaced on a
            // successful load.
            currentPlaylist = playlist;
            infoIntent.putExtra(EXTRA_FILENAME, filename);
            infoIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

            localBroadcastManager.sendBroadcast(infoIntent);
        }
    }


    private void broadcastPlaylistSaved(final String filename)
    {
        final Intent infoIntent = new Intent();
        infoIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        infoIntent.addCategory(Intent.CATEGORY_DEFAULT);
        infoIntent.putExtra(EXTRA_FILENAME, filename);
        
        localBroadcastManager.sendBroadcast(infoIntent);
    }


    /**
     * Writes the playlist to a file in the app's storage through a PlaylistLoader wrapped around
     * it. A null playlist, null or empty filename, or IOException all fall through to the shared
     * ERROR_SAVING path below.
     */
    private void savePlaylist(final Playlist unexpandedPlaylist, final String filename)
    {
        if (!((unexpandedPlaylist == null)
                    || (filename == null)
                    || "".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);

            // Replaces any earlier loader, which is what lets onDestroy recognise a save in
            // progress by the SAVING status.
            playlistLoader = new Playlist.PlaylistLoader(unexpandedPlaylist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here keeps the success path from reaching the failure handling below.
                return;
            }
            catch (final IOException e)
            {
                e.printStackTrace();
            }
        }

        // Failure handling.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Updates the field before persisting, so a broadcast sent right after reflects the new value
     * even if the preference write fails.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        writeStatus(KEY_STATUS, status);
    }


    private void writeStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences prefs = getSharedPreferences(
                SHARED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(key, status.name());
                // commit writes synchronously, so a readStatus call made after setStatus returns
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }
}

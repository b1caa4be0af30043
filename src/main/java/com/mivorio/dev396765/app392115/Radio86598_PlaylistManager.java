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
 * An {@link IntentService} that loads, expands and saves playlist files using the
 * {@link Playlist.Loader} and {@link Playlist.Expander} classes.
 *
 * The current playlist is held statically by {@link Radio86598_PlaylistManager}.
 *
 * @see IntentService
 */
public class Radio86598_PlaylistManager extends IntentService {

    // -------------------------------------------------------------------
    // --- Constants
    // -------------------------------------------------------------------

    private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev396765.app392115.Radio86598.PlaylistManager";

    /**
     * Prefix of the actions and broadcasts of this service
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev396765.app392115.Radio86598.PlaylistManager.";

    /**
     * Actions handled by this service
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * The actions share ACTION_PREFIX, which getActionPrefix exposes to other components.
     */
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Intent extra names
     */
    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app392115.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * These broadcasts are sent only through LocalBroadcastManager, so receivers must register
     * with it to receive them.
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * The stored value is an enum name that readStatus parses with valueOf, so it must match a
     * current PlaylistStatus constant.
     */
    private static final String STATUS_KEY = "STATUS";

    // -------------------------------------------------------------------
    // --- Current state
    // -------------------------------------------------------------------

    // The current playlist, shared by all instances of this service.
    private static Playlist currentPlaylist;

    /**
     *  Provides a LocalBroadcastManager instance
     * */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The loader and expander objects
     * */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * These fields are volatile because onStartCommand and onDestroy read them on the main thread
     * while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * If the playlist manager service has been cancelled
     * */
    private volatile boolean cancelled;

    /**
     * The current status of the manager service
     * */
    private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;

    /**
     * Builds an intent that can be used to start this intent service
     * for the purpose of loading a playlist file
     *
     **/
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Radio86598_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, overriding the one-day default
        // used when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0); //--> ie ignore it
        return intent;
    }


    public Radio86598_PlaylistManager(){
        // IntentService uses this name for its worker thread.
        super("Radio86598_PlaylistManager");
    }

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }

    /**
     * Loads a playlist file using the {@link Playlist.Loader} class
     *
     *
     * @param    aMaxCacheAgeMillisecs the maximum playlist file age in milliseconds
     * @return    null if the specified playlist file can't be loaded, or
     *            if it is found to be more than aMaxCacheAgeMillisecs old.
     */
    private Playlist loadPlaylist(String aFilename, long aMaxCacheAgeMillisecs) {
        Playlist result = null;

        try {
            // This is stored in the field so a cancel request or onDestroy can cancel it while
            // load() runs.
            loader = new Playlist.PlaylistLoader();
            if (loader != null) {
                // Load the playlist file
                long startTimeMillis = System.currentTimeMillis();
                loader.load(this, aFilename);
                // If the load is cancelled or fails without an exception, the result stays null
                // and the status is left as the caller set it.
                if ( !loader.isCancelled() && !loader.hasFailed()) {
                    // Age is measured from before the load. For example, start 10,000,000 and
                    // timestamp 9,000,000 give 1,000,000 ms, which is accepted under the one-day
                    // default. A negative value means the file is dated in the future.
                    long loadTimeMillis = (startTimeMillis - loader.timestamp);
                    // A max age of zero or less disables the staleness check.
                    if ((aMaxCacheAgeMillisecs > 0) && (loadTimeMillis < 0
                            || loadTimeMillis > aMaxCacheAgeMillisecs)) {
                        // The playlist file is older than allowed, or dated in the future
                        setStatus(PlaylistStatus.STALE);
                    }else {
                        // Get the newly loaded playlist
                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is notified only after FRESH has been stored.
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
        } catch (FileNotFoundException fnfe) {
            // FileNotFoundException is a subclass of IOException, so this handler must stay before
            // the IOException one.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return result;
    }

    /**
     * Gets the cached playlist status
     *
     * @param aContext
     * @return the cached playlist status value
     */
    static PlaylistStatus readStatus(ContextWrapper aContext) {
        // Returns UNKNOWN when no status has ever been stored. Because the value comes from
        // preferences, it outlives the service instance.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = aContext.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME,
                MODE_PRIVATE);
        if (prefs != null
                && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * Saves a playlist file using the {@link Playlist.Loader} class
     *
     **/
    private void savePlaylist(Playlist aPlaylist, String aFileName) {
        // A null playlist or a null or empty file name skips the save and ends in ERROR_SAVING
        // with an error broadcast.
        boolean isOK = (aPlaylist != null && aFileName != null && !"".equals(aFileName));
        if (isOK) {
            // Save the playlist file
            setStatus(PlaylistStatus.SAVING);

            // While the status is SAVING, onDestroy leaves this loader alone, so a save is not
            // cancelled.
            loader = new Playlist.PlaylistLoader(aPlaylist);
            if (loader == null) {
                return;
            }

            try {
                loader.save(this, aFileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(aFileName);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                isOK = false;
            }
        }
        if ( !isOK) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(aFileName, null);
        }
    }

    /**
     * Updates the internal state of the playlist handler service
     *
     * @param aStatus the new status
     */
    private void setStatus(PlaylistStatus aStatus) {
        // broadcastError reads this field, so callers must set the status before broadcasting.
        status = aStatus;
        // The status is persisted so the static isLoading, isSaving and isExpanding checks work
        // from any component.
        saveStatus(STATUS_KEY, aStatus);
    }

    /**
     * Broadcasts a 'loaded' intent
     * */
    private void broadcastPlaylistLoaded(String aFilename, String aPlaylistId){
        // -- Broadcast a local 'load' broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, aFilename);
        intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Broadcasts a 'saved' intent
     * */
    private void broadcastPlaylistSaved(String aFileName) {
        // -- Broadcast a local 'saved' broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, aFileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error intent
     * */
    private void broadcastError(String aFileName, String aPlaylistId){
        // -- Broadcast a local error broadcast
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This carries whatever status was set just before the call.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (aFileName != null){
            intent.putExtra(EXTRA_FILENAME, aFileName);
        }
        if (aPlaylistId != null){
            intent.putExtra(EXTRA_PLAYLIST_ID, aPlaylistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }


    /**
     * Saves the cached value of the playlist status
     * to dedicated cache storage.
     *
     * @param aKey the storage key of the saved value
     * @param aStatus the current status to save
     */
    private void saveStatus(String aKey, PlaylistStatus aStatus) {
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(aKey, aStatus.name());
                // commit() writes synchronously, so the status is stored before any following
                // broadcast.
                editor.commit();
            }
        }
    }

    /**
     * @return the currently loaded playlist, or null if it hasn't yet been loaded
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    
    static boolean isExpanding(ContextWrapper aContext) {
        return (readStatus(aContext) == PlaylistStatus.EXPANDING);
    }


    static boolean isLoading(ContextWrapper aContext) {
        PlaylistStatus status = readStatus(aContext);
        // EXPANDING also counts as loading.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSaving(ContextWrapper aContext) {
        PlaylistStatus status = readStatus(aContext);
        // EXPANDING also counts as saving, because an expand request can end with a save when
        // SAVE_AFTER_EXPANDING is set.
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        /*
         * Cancel any loading or expanding still in progress
         */
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            // The loader is cancelled by setting its state directly.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent aIntent) {
        // IntentService handles one intent at a time on its worker thread, so these actions never
        // overlap within this service.
        if (aIntent != null) {
            final String action = aIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                /*
                 * Handle an intent to load a playlist file
                 */
                setStatus(PlaylistStatus.LOADING);

                // The default max age is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
                String filename = aIntent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxCacheAgeMillisecs = aIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                boolean isOk = (filename != null && !"".equals(filename));
                if (isOk){
                    // Load the playlist file
                    Playlist loadedPlaylist = loadPlaylist(filename, maxCacheAgeMillisecs);
                    // Cancellation is checked after the load, so a cancel that arrives during a
                    // successful load still discards the result.
                    isOk = !cancelled && (loader == null || !loader.isCancelled())
                            && (expander == null || !expander.isCancelled());
                    if ( !isOk) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }else if (loadedPlaylist != null){
                        setCurrentPlaylist(loadedPlaylist);
                        broadcastPlaylistLoaded(filename, loadedPlaylist.id);
                    }else{
                        // -- Broadcast a local 'not loaded' broadcast
                        Intent intent = new Intent();
                        // The status extra tells receivers why there is no playlist: STALE,
                        // NOT_FOUND, ERROR_LOADING, or unchanged LOADING.
                        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(EXTRA_STATUS, status.name());
                        intent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(intent);
                    }
                }else{
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                /*
                 * Handle an intent to expand the current loaded playlist
                 */
                setStatus(PlaylistStatus.EXPANDING);

                // Reading the static field once keeps the same source for the whole expansion,
                // even if setCurrentPlaylist is called meanwhile.
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = sourcePlaylist.id;

                // Resource ids of the track string arrays
                int cachedFilesResId = aIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                // All four resource ids must be supplied, because 0 is not a valid resource id.
                int cachedTitlesResId = aIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int cachedDescriptionsResId = aIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int cachedTrackTypesResId = aIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = aIntent.getStringExtra(EXTRA_FILENAME);
                // A null file name passes this check, but savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename)
                        && aIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                
                Playlist expandedPlaylist = null;

                // The cancelled flag stays true for the rest of this service instance's life.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    expandedPlaylist = null;
                } else if (sourcePlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // Build a new playlist from the source playlist and the track arrays
                        expandedPlaylist = null;
                        expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                        if (expander != null) {
                            // Read the track string arrays
                            String[] filesCache = res.getStringArray(cachedFilesResId);
                            String[] titles = res.getStringArray(cachedTitlesResId);
                            String[] descriptions = res.getStringArray(cachedDescriptionsResId);
                            String[] trackTypes = res.getStringArray(cachedTrackTypesResId);

                            // Sync the expander details with the source details
                            expander.description = sourcePlaylist.description;
                            expander.imageUrl = sourcePlaylist.imageUrl;
                            expander.author = sourcePlaylist.author;
                            expander.copyright = sourcePlaylist.copyright;
                            
                            // The metadata is copied into the expander before build(), so the
                            // expanded playlist carries it.
                            expandedPlaylist = expander.addTracks(filesCache, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                
                // An expander cancellation takes priority over any result it produced.
                if (expander != null && expander.isCancelled()) {
                    // The expander was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {

                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the source playlist, before the current playlist is
                    // replaced.
                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    if (expandedPlaylist != null) {

                        // Broadcast an expansion finished intent
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist see the expanded one.
                        setCurrentPlaylist(expandedPlaylist);
                        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        localBroadcastManager.sendBroadcast(intent);
                    }

                    // Once the playlist file had been expanded, save it if needed
                    if (saveAfterExpanding) {
                        // The status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }

                } else if (!cancelled) {
                    // Once cancelled, no error is broadcast here, since the cancelled branch above
                    // already reported it.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if (ACTION_SAVE.equals(action)) {
                /*
                 * Handle an intent to save the current loaded playlist
                 */
                setStatus(PlaylistStatus.SAVING);

                // This saves the static current playlist. If there is none, savePlaylist reports
                // ERROR_SAVING.
                Playlist sourcePlaylist = currentPlaylist;
                String sourceFileName = aIntent.getStringExtra(EXTRA_FILENAME);

                // Save the current playlist
                savePlaylist(sourcePlaylist, sourceFileName);
            } else if (ACTION_CANCEL.equals(action)) {
                /*
                 * Cancel intents are handled in onStartCommand
                 */
            }
        }
    }

    @Override
    public int onStartCommand(Intent aIntent, int aFlags, int aStartId) {
        /*
         * Intercept cancel intents here
         */
        if (aIntent != null &&
                ACTION_CANCEL.equals(aIntent.getAction())) {
            // onStartCommand runs on the main thread before the intent is queued, so the cancel
            // reaches a job already running instead of waiting behind it.
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        // Cancel intents are still passed on and queued, and onHandleIntent ignores them.
        return super.onStartCommand(aIntent, aFlags, aStartId);
    }
}

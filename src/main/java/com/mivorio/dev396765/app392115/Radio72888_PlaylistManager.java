/*
 * Runs playlist loading, expansion and saving as queued background requests, and reports each
 * outcome to in-process receivers through local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and in SharedPreferences, so other components can query progress
 * through the static helpers without binding to the service. The loaded or expanded playlist is
 * kept in a static field, which later expand and save requests read as their input. A cancel
 * request is intercepted in onStartCommand on the main thread. It sets flags and cancels the
 * running loader or builder, and onHandleIntent checks those flags after each step.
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
 * Requests are handled one at a time on the IntentService worker thread, apart from cancel, which
 * is handled before it ever reaches that queue.
 */
public class Radio72888_PlaylistManager extends IntentService
{
    /**
     * Shared by the broadcast and request action names; getActionPrefix exposes it so receivers
     * can match on it.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev396765.app392115.Radio72888.PlaylistManager.";

    static final String ACTION_BROADCAST_ERROR                   = ACTION_PREFIX + "broadcast.ERROR";
    static final String ACTION_BROADCAST_PLAYLIST_LOADED         = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED       = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED     = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED          = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * EXTRA_STATUS carries a PlaylistStatus constant name, which receivers can turn back into the
     * enum with valueOf.
     */
    static final String EXTRA_STATUS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Request-only extras; the shown code only builds load intents through createLoadIntent, so
     * the expand and save extras are read but never set here.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * ACTION_CANCEL is acted on in onStartCommand; onHandleIntent only sees it afterwards and
     * ignores it.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The status is stored as the enum name string under this file and key, so readStatus can read
     * it from any ContextWrapper.
     */
    private static final String PLAYLIST_MANAGER_PREFS_FILE = "com.mivorio.dev396765.app392115.Radio72888.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because it is written on the worker thread and read in onDestroy and sendError from
     * other paths.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The loader or saver in use; onStartCommand and onDestroy set its state from the main thread
     * while the worker may still be inside load or save.
     */
    private volatile Playlist.PlaylistLoader playlist;
    
    /**
     * Static, so it outlives a single service instance for as long as the process lives; set by a
     * successful load or expand and by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by a cancel request; onHandleIntent checks it after loading and before expanding.
     */
    private volatile boolean cancelled;
    
    
    public Radio72888_PlaylistManager() {
        super("Radio72888_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check, because loadPlaylist only applies it when
     * maxAgeMillis is greater than 0; the 24-hour default applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Radio72888_PlaylistManager.class);

        serviceIntent.putExtra(EXTRA_FILENAME, filename);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);

        return serviceIntent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable, cancelled or failed, and sets the
     * matching status first; on a cancelled or failed load the status stays LOADING, and the
     * caller tells these cases apart.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        // The field is assigned before load starts, so a cancel arriving in onStartCommand can
        // reach this loader mid-load.
        this.playlist = new Playlist.PlaylistLoader();
        if (this.playlist == null) {
            return playlist;
        }

        try {
            // Age is measured from the request time, taken before the file read. With a max age of
            // 86,400,000, a start of 100,000,000 and a timestamp of 10,000,000, the age is
            // 90,000,000, so the result is STALE and null.
            long start = System.currentTimeMillis();

            this.playlist.load(this, filename);

            if (!this.playlist.isCancelled() && !this.playlist.hasFailed()) {
                long lastModified = this.playlist.timestamp;
                long age = start - lastModified;

                // A negative age, meaning the timestamp is later than the start, also counts as
                // stale.
                if (maxAgeMillis > 0l && (age < 0l || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                else {
                    // AudioService is notified here, before the PLAYLIST_LOADED broadcast that
                    // onHandleIntent sends afterwards.
                    playlist = this.playlist.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // notify AudioService that playlist has been loaded
                    AudioService.onPlaylistLoaded(playlist);
                }

            }
        }
        catch (FileNotFoundException e) {
            // This catch must stay before the IOException catch, because FileNotFoundException is
            // a subclass and would otherwise be reported as ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
       }
        
        return playlist;
    }
    
    /**
     * Gets the current status of the PlaylistManager from the shared preferences.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        // Gives UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
        // stored string is not a constant name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
            status = PlaylistStatus.valueOf(prefs.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other components choose the playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename gives ERROR_SAVING with an error broadcast;
     * SAVING is set before the loader so that isSavingOrExpanding and onDestroy can see it.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (null == playlist || null == filename || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        this.playlist = new Playlist.PlaylistLoader(playlist);
        if (null == this.playlist) {
            return;
        }

        try {
            // On success the status becomes SAVED before the saved broadcast goes out, so a
            // receiver calling readStatus sees SAVED.
            this.playlist.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(filename);
        }
        catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in another component already
     * sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PLAYLIST_MANAGER_STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs =
            getSharedPreferences(PLAYLIST_MANAGER_PREFS_FILE, Context.MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is taken from the current field, so every caller sets the status first;
     * that value is what tells receivers why the request failed.
     */
    private void sendError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Each of these helpers reads SharedPreferences afresh and does not use the instance field, so
     * they work without a running service.
     */
    static boolean isExpanding(ContextWrapper context) {
        return PlaylistStatus.EXPANDING == readStatus(context);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        switch (readStatus(context)) {
            case LOADING:
            case EXPANDING:
                return true;

            default:
                return false;
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        switch (readStatus(context)) {
            case SAVING:
            case EXPANDING:
                return true;

            default:
                return false;
        }
    }

    /**
     * The broadcast manager is obtained here and is used by every send path; its broadcasts reach
     * only receivers in this process.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While the status is SAVING, the loader is left untouched so the save can run to its end;
        // a loading loader is only marked CANCELLED.
        if (PlaylistStatus.SAVING != status) {
            if (playlist != null) {
                if (playlist.isRunning() || playlist.isPending())
                {
                    playlist.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }

        // The expander is cancelled whatever the status is, if it is still running or pending.
        if (null != expander)
        {
            if (expander.isRunning() || expander.isPending())
            {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOADING is persisted first, so isLoadingOrExpanding reports true for the whole load.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 × 60 × 60 × 1000 = 86,400,000 ms, used only when the intent
                // has no max-age extra.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24l*60l*60l*1000l);
                
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Cancellation is checked after loading and wins over any result. A cancel is
                    // reported as an error broadcast with CANCELLED_LOADING, even if a playlist
                    // was returned.
                    if (cancelled ||
                        (this.playlist != null && this.playlist.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                    else if (null != playlist) {
                        if (null != playlist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static field is set before the broadcast, so a receiver calling
                            // getCurrentPlaylist gets this playlist.
                            currentPlaylist = playlist;

                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // Not cancelled and no playlist: EXTRA_STATUS carries STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING for a loader that failed without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expansion works on the static current playlist, so a load or setCurrentPlaylist
                // must come first; otherwise the outer else reports ERROR_EXPANDING with no ID.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist currentPlaylist = getCurrentPlaylist();
                Playlist expandedPlaylist = null;

                String playlistId = null;

                if (null != currentPlaylist) {
                    playlistId = currentPlaylist.id;

                    // A missing extra yields 0, which is not a valid resource ID, so
                    // getStringArray would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // For a null filename, "".equals gives false, so the flag decides;
                    // savePlaylist then rejects the null name with ERROR_SAVING.
                    final boolean writeResultToFile =
                        (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, currentPlaylist.id);
                    }
                    else if (null != currentPlaylist) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder is seeded with the ID and title, then the remaining
                            // metadata is copied, so the expanded playlist keeps the original's
                            // description, image and author.
                            expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.title = currentPlaylist.title;
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;

                                // The four arrays are passed together as parallel per-track data.
                                expandedPlaylist = expander.
                                    addTracks(files, titles, descriptions, trackTypes).
                                    build();
                            }
                        }
                    }

                    // The builder is checked after build, so a cancel that arrives during
                    // expansion wins over any result.
                    if (null != expander && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    }
                    else if (null != expandedPlaylist) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(currentPlaylist);

                        if (null != expandedPlaylist) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // The static field is replaced with the expanded playlist before the
                            // broadcast, so receivers read the new one.
                            Radio72888_PlaylistManager.currentPlaylist = expandedPlaylist;

                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread after the expanded broadcast, so
                        // the status moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (writeResultToFile) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist, unless that method rejects its
                // input.
                setStatus(PlaylistStatus.SAVING);

                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so the cancel reaches running work
        // at once instead of waiting behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (null != this.playlist) {
                this.playlist.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (null != this.expander) {
                this.expander.cancel();
            }

            // stopSelf asks the system to stop the service, which later leads to onDestroy
            // cancelling any running expander.
            stopSelf();
        }

        // The cancel intent is still passed on to the queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}

/*
 * Loads a playlist from a file, expands the current playlist with tracks taken from string-array
 * resources, and saves it, handling each request in turn on the IntentService worker thread.
 * Results go out as local broadcasts that carry a filename, a playlist id or a status name. Every
 * step records a PlaylistStatus both in a volatile field and in private shared preferences, and
 * the static helpers read it back from there. The loaded or expanded playlist is kept in a static
 * field shared across service instances, so expand and save only have something to work on after a
 * load or setCurrentPlaylist. Cancel requests are acted on in onStartCommand on the main thread,
 * ahead of any queued work.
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

public class Radio76544_PlaylistManager extends IntentService {
    /**
     * Request actions this service accepts; CANCEL also passes through the queue, but
     * onHandleIntent ignores it there.
     */
    static final String ACTION_LOAD = "com.mivorio.dev396765.app392115.Radio76544.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.mivorio.dev396765.app392115.Radio76544.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.mivorio.dev396765.app392115.Radio76544.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.mivorio.dev396765.app392115.Radio76544.PlaylistManager.action.CANCEL";

    /**
     * Result actions, sent only through LocalBroadcastManager, so only receivers registered in
     * this process get them.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev396765.app392115.Radio76544.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app392115.Radio76544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app392115.Radio76544.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev396765.app392115.Radio76544.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.mivorio.dev396765.app392115.Radio76544.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_STATUS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared preferences file that holds the last status under PREFKEY_STATUS, so it can be read
     * without a bound service instance.
     */
    static final String PREF_NAME = "com.mivorio.dev396765.app392115.Radio76544.PlaylistManager";
    static final String PREFKEY_STATUS = "STATUS";

    // One day
    static final long DEFAULT_PLAYLIST_MAX_AGE = 86400000L;

    /**
     * Set in onCreate and used by every broadcast this class sends.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy set their state on the main thread while
     * onHandleIntent uses them on the worker thread; each load or save replaces serializer with a
     * new loader.
     */
    private volatile Playlist.PlaylistLoader serializer;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Static, so it outlives any one service instance and is shared with the static accessors; it
     * is not volatile or synchronized.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel request and never cleared here, so later load and expand requests
     * handled by the same instance are reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Read by sendError and the not-loaded broadcast, so it must be set before those are sent.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio76544_PlaylistManager() {
        // The name given to super names the worker thread.
        super("Radio76544_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the file write can finish; an expander that
        // is running or pending is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            // Don't allow saving to be cancelled
            if ((serializer != null) && (serializer.isRunning() || serializer.isPending())) {
                serializer.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Cancellation has to happen here, because onHandleIntent would only see this intent
            // after the request it is meant to stop. Unlike onDestroy, this also cancels a save in
            // progress.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (serializer != null) {
                    serializer.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // Calling super still enqueues the intent, and onHandleIntent then ignores the cancel
        // action.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any work, so isLoadingOrExpanding reports true while
                // the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; loadIntent passes 0, which turns the age
                // check off.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE);
                // A null or empty filename fails at once, and for null the error broadcast carries
                // no filename extra.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendError(filename, null);
                }
                else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns, because the loader can
                    // return normally after being flagged. A cancelled expander left over from an
                    // earlier expand also counts here.
                    if (cancelled || ((serializer != null) && (serializer.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent msg = new Intent();
                            msg.setAction(ACTION_PLAYLIST_LOADED);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is replaced only on a successful load; a stale
                            // or missing file leaves the previous one in place.
                            currentPlaylist = playlist;
                            msg.putExtra(EXTRA_FILENAME, filename);
                            msg.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(msg);
                        }
                    }
                    else {
                        // Status here is whatever loadPlaylist left: for example STALE for a file
                        // older than the limit, NOT_FOUND or ERROR_LOADING, or still LOADING if
                        // the loader failed without throwing.
                        final Intent msg = new Intent();
                        msg.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(EXTRA_STATUS, status.name());
                        msg.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(msg);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps this request on one playlist even if setCurrentPlaylist
                // changes the static field meanwhile.
                final Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    final String playlistId = playlistToExpand.id;
                    // Each of the four ids has to name a string-array resource; 0 is not a valid
                    // resource id, and getStringArray throws Resources.NotFoundException for an id
                    // it cannot find.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty check, so with the flag set savePlaylist is
                    // still called and reports ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistToExpand.id);
                    }
                    else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder receives only id and title; the other metadata is copied
                            // onto it field by field below.
                            expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = playlistToExpand.author;
                                expander.imageUrl = playlistToExpand.imageUrl;
                                expander.description = playlistToExpand.description;
                                expander.copyright = playlistToExpand.copyright;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives while tracks are built wins over a playlist that
                    // build() still returned.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the playlist as it was before expansion, before
                            // the static field is replaced with the expanded one.
                            AudioService.onPlaylistExpanded(playlistToExpand);
                            if (expandedPlaylist != null) {
                                final Intent msg = new Intent();
                                msg.setAction(ACTION_PLAYLIST_EXPANDED);
                                msg.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                msg.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(msg);
                            }
                            // The save runs inside the same request, so receivers get EXPANDED
                            // first and then SAVED or ERROR.
                            if (saveAfter) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        }
                        else if (!cancelled) {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            sendError(null, playlistId);
                        }
                    }
                }
                else {
                    // No current playlist: the error carries neither filename nor playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current when this request is processed, not when it
                // was queued.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Already done in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file was read, was neither cancelled nor failed, and is
     * fresh enough. Age is the load start time minus the file timestamp, for example a limit of
     * 86400000 and a timestamp 90000000 ms before the start gives STALE and null. A timestamp in
     * the future gives a negative age and is stale unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        serializer = new Playlist.PlaylistLoader();
        if (serializer != null) {
            try {
                final long loadStart = System.currentTimeMillis();
                serializer.load(this, filename);
                if (!(serializer.isCancelled() || serializer.hasFailed())) {
                    final long lastEdited = serializer.timestamp;
                    final long age = loadStart - lastEdited;
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        playlist = serializer.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent stores the playlist in the
                        // static field and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (IOException e) {
                playlist = null;
                // FileNotFoundException is a subclass of IOException, so it is tested first to
                // report NOT_FOUND instead of a general load error.
                if (e instanceof FileNotFoundException) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                }
                else {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, usually because nothing has been loaded yet, fails the same way as a
        // missing filename.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // A new loader wraps the playlist and replaces serializer; onDestroy leaves it alone
            // while status is SAVING.
            serializer = new Playlist.PlaylistLoader(playlist);
            if (serializer != null) {
                try {
                    serializer.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    sendPlaylistSaved(filename);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    sendError(filename, null);
                }
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        // The field is set before the preference write, so a following sendError reports the new
        // status.
        this.status = status;
        storeStatus(PREFKEY_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, status.name());
                // commit writes synchronously, so once setStatus returns, getStatus in another
                // component sees the new value; this runs on the worker thread.
                edit.commit();
            }
        }
    }

    private void sendPlaylistSaved(final String filename) {
        Intent msg = new Intent();
        msg.setAction(ACTION_PLAYLIST_SAVED);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(msg);
    }

    /**
     * Every error carries the current status name, while filename and playlist id are added only
     * when not null.
     */
    private void sendError(String filename, String playlistId) {
        Intent msg = new Intent();
        msg.setAction(ACTION_ERROR);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            msg.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            msg.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(msg);
    }

    public static String getActionPrefix() {
        // Matches the start of the request and broadcast action names, but not the extra keys,
        // which use a different prefix.
        return "com.mivorio.dev396765.app392115.Radio76544.PlaylistManager.";
    }

    /**
     * A max age of 0 makes the load accept a file of any age.
     */
    static Intent loadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio76544_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet. valueOf throws
        // IllegalArgumentException if the stored name is not a PlaylistStatus constant.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if ((prefs != null) && (prefs.contains(PREFKEY_STATUS))) {
            String name = prefs.getString(PREFKEY_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return Radio76544_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio76544_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Based on the stored status, so a service stopped in the middle of a step can still leave
     * LOADING or EXPANDING behind.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
    }
}

/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Each step records a
 * PlaylistStatus both in a field and in private shared preferences, so the static helpers can read
 * the state from any component that has a ContextWrapper. The working playlist is kept in a static
 * field: LOAD and EXPAND replace it, and SAVE and EXPAND read it. A CANCEL intent is caught in
 * onStartCommand on the main thread, so it can stop a loader or builder that is running for an
 * earlier intent.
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

public class Radio76541_PlaylistManager extends IntentService {

    /**
     * Shared prefix of every action and broadcast name, handed to receivers by getActionPrefix;
     * the intent extra keys below use a different prefix.
     */
    private static final String ACTION_BASE = "com.mivorio.dev396765.app392115.Radio76541.PlaylistManager.";
    public static final String LOAD = ACTION_BASE + "action.LOAD";
    private static final String EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String SAVE = ACTION_BASE + "action.SAVE";
    private static final String CANCEL = ACTION_BASE + "action.CANCEL";

    public static final String PLAYLIST_LOADED = ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_EXPANDED = ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED = ACTION_BASE + "broadcast.PLAYLIST_SAVED";
    private static final String NOT_LOADED = ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ERROR = ACTION_BASE + "broadcast.ERROR";

    static final String FILENAME = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME";
    static final String MAX_AGE_MILLISECS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public static final String STATUS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID";

    static final String FILES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID";
    static final String TITLES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    static final String SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000, which still fits in int arithmetic before widening to
     * long; a LOAD intent without a max-age extra uses this value.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * The preferences file name is the prefix without its trailing dot, i.e. ending in
     * "PlaylistManager".
     */
    private static final String PLAYLIST_MANAGER_PREFERENCES = ACTION_BASE.substring(0, ACTION_BASE.length() - 1);
    private static final String STATUS_PREF = "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with the static getter and setter
     * used by other code in the process.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread, while onHandleIntent
     * runs on the IntentService worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so it stays true for any later intents this
     * instance handles.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    public Radio76541_PlaylistManager() {
        super("Radio76541_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a saved playlist of any age
     * is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(LOAD, null, context, Radio76541_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when loading was cancelled, failed, hit a missing file, hit an I/O error, or
     * found stale data. Only the fresh path sets FRESH and hands the playlist to AudioService. On
     * a cancel or failure it returns without changing the status, so it stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // The time is taken before the load, so a slow load does not count toward the
                // file's age.
                long now = System.currentTimeMillis();

                loader.load(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {
                    return playlist;
                }

                long age = now - loader.timestamp;

                // Example: with a max age of 86,400,000 and a file saved 90,000,000 ms ago, the
                // age is over the limit and the status is STALE. A negative age, meaning a
                // timestamp in the future, is also stale.
                if (maxAgeMillisecs > 0 && ((age < 0) || (age > maxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Falls back to UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the
     * stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, 0);
        if (preferences != null && preferences.contains(STATUS_PREF)) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null or empty filename, or a null playlist, ends as ERROR_SAVING with an error broadcast.
     * Otherwise the playlist is wrapped in a PlaylistLoader, which writes it.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }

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

    /**
     * Writes the field and the preferences together; commit writes synchronously, so the static
     * readers see the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(STATUS_PREF, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(FILENAME, filename);
        localBroadcastManager.sendBroadcast(localIntent);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_MANAGER_PREFERENCES, 0);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the current field, so callers set the status before calling
     * this; otherwise receivers get the previous state.
     */
    private void broadcastError(String filename, String currentPlaylistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(FILENAME, filename);
        }
        if (currentPlaylistId != null) {
            localIntent.putExtra(PLAYLIST_ID, currentPlaylistId);
        }
        localBroadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the instance field, so they can be called
     * without a reference to the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so that a save already under way is not marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(FILENAME);
            // Without the extra the limit is one day; createLoadIntent always passes 0, which
            // disables the limit.
            long maxAgeMillisecs = intent.getLongExtra(MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation is checked before the null result, so a cancelled load reports
            // CANCELLED_LOADING instead of NOT_LOADED.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            // The NOT_LOADED broadcast carries whatever status loadPlaylist left: NOT_FOUND,
            // STALE, ERROR_LOADING, or LOADING after a failed load.
            if (playlist == null) {
                Intent localIntent = new Intent();
                localIntent.setAction(NOT_LOADED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                localIntent.putExtra(STATUS, status.name());
                localIntent.putExtra(FILENAME, filename);
                localBroadcastManager.sendBroadcast(localIntent);
            } else {
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    localIntent.putExtra(FILENAME, filename);
                    localIntent.putExtra(PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
            }
        } else if (EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // The source is taken once, so a change to currentPlaylist during the expansion does
            // not affect this run.
            Playlist source = currentPlaylist;
            if (source == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String currentPlaylistId = source.id;
            // A missing resource extra defaults to 0, which is never a valid resource id, so
            // getStringArray would throw Resources.NotFoundException for it.
            int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(FILENAME);
            // A null filename still passes this check, because "".equals(null) is false;
            // savePlaylist then records ERROR_SAVING for it.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

            Playlist playlist = null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, source.id);
            } else {
                Resources resources = getResources();

                if (resources != null) {
                    // The builder starts from the source's id and title, and the lines below copy
                    // its other metadata, so the expanded playlist keeps the same identity.
                    expander = new Playlist.PlaylistBuilder(source.id, source.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);

                        Playlist.PlaylistBuilder builder = expander;
                        builder.description = source.description;
                        builder.author = source.author;
                        builder.imageUrl = source.imageUrl;
                        builder.copyright = source.copyright;

                        playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // onStartCommand may cancel the builder from the main thread while addTracks and build
            // run here; that check takes precedence over the result.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylistId);
                return;
            }

            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the source playlist, and currentPlaylist is then replaced
                // with the expanded one before the broadcast.
                AudioService.onPlaylistExpanded(source);
                if (playlist != null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLIST_EXPANDED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    localIntent.putExtra(PLAYLIST_ID, playlist.id);
                    localBroadcastManager.sendBroadcast(localIntent);
                }
                // The save runs only after the EXPANDED broadcast, so receivers see the expansion
                // before the SAVING, SAVED or error status.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, filename);
                }
            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, currentPlaylistId);
            }
        } else if (SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist sets SAVING again on the valid path, or ERROR_SAVING if there is no
            // current playlist or no filename.
            savePlaylist(currentPlaylist, intent.getStringExtra(FILENAME));
        } else if (CANCEL.equals(action)) {
            //NO-OP
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here, before the intent is queued, because onHandleIntent would run it only
            // after the current work had finished.
            if (CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any loader or builder that is
                // still pending or running.
                stopSelf();
            }
        }

        // The super call still queues every intent, CANCEL included, which then reaches
        // onHandleIntent as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}

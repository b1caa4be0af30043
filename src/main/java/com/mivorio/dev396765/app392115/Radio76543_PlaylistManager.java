/*
 * Runs playlist work on the IntentService worker thread, one request at a time. LOAD reads a
 * playlist file, EXPAND rebuilds the current playlist with tracks taken from string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a volatile field and in private SharedPreferences, so the static query helpers can read
 * progress from any Context without a service instance. Results go out as local broadcasts that
 * carry filename, playlist id or status extras. The loaded or expanded playlist is kept in a
 * static field that later EXPAND and SAVE requests read.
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
 * IntentService that loads, expands and saves playlists and reports the
 * results through local broadcasts.
 * <p/>
 * <p>Cancel requests are handled in onStartCommand(), so that they take
 * effect while another request is still being handled.</p>
 */
public class Radio76543_PlaylistManager
        extends IntentService {
    /**
     * Holds the last status passed to setStatus. broadcastError copies its name into the STATUS
     * extra, so a status must be set before an error is broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives this service instance. LOAD and EXPAND replace it, EXPAND and SAVE
     * read it, and other classes reach it through getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set by a CANCEL request. Nothing in this class clears it, so later LOAD and EXPAND requests
     * handled by the same instance also end up in their cancelled branches.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Radio76543_PlaylistManager() {
        super("Radio76543_PlaylistManager");
    }

    /**
     * Builds a LOAD request with a max age of 0, which turns off the staleness check in
     * loadPlaylist. A LOAD intent sent without that extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context c, String path) {
        Intent intent;
        intent = new Intent(
                "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.action.LOAD",
                null,
                c,
                Radio76543_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", path);
        intent.putExtra(
                "com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the load succeeds and the file is fresh enough; otherwise it
     * returns null and leaves STALE, NOT_FOUND or ERROR_LOADING as the status. If the loader
     * reports cancelled or failed without throwing, the status stays LOADING and the result is
     * null.
     */
    private Playlist loadPlaylist(String path, long maxAgeMillisecs) {
        Playlist playlist;
        playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The clock is read before loading, so time spent reading the file does not add to
                // the playlist's age.
                long startMillisecs = System.currentTimeMillis();
                loader.load(this, path);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long playlistTimestamp = loader.timestamp;
                    // Worked example: start 10,000 ms and timestamp 4,000 ms give an age of 6,000.
                    // A max of 5,000 makes it STALE and the result null, while a max of 0 skips
                    // the check. A timestamp later than the start gives a negative age, which is
                    // also STALE.
                    long playlistAgeMillisecs = startMillisecs - playlistTimestamp;
                    if (maxAgeMillisecs > 0
                            && (playlistAgeMillisecs < 0
                            || playlistAgeMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is notified here, before onHandleIntent stores the playlist
                        // in currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                // A missing file is reported apart from other I/O errors. Both leave the result
                // null, so the caller sends PLAYLIST_NOT_LOADED with this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status name that putStatus last committed, or UNKNOWN when none is stored. Enum
     * valueOf throws IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        SharedPreferences preferences;
        PlaylistStatus status;
        status = PlaylistStatus.UNKNOWN;
        preferences = c.getSharedPreferences(
                "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(
                    "STATUS")) {
                status =
                        PlaylistStatus.valueOf(
                                preferences.getString(
                                        "STATUS",
                                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Returns the preferences file name used by readStatus and putStatus, followed by a dot.
     */
    public static String getPrefix() {
        return "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.";
    }

    /**
     * Replaces the static playlist that EXPAND and SAVE work on. It sends no broadcast and stores
     * no status.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Ends with SAVED and a PLAYLIST_SAVED broadcast on success. A null playlist, a null or empty
     * path, or an IOException from save all lead to ERROR_SAVING and an error broadcast carrying
     * the path. The new loader wraps the playlist and becomes the object that CANCEL marks.
     */
    private void savePlaylist(Playlist playlist, String path) {
        boolean ok;
        ok = false;
        if (playlist != null) {
            if (path != null && !"".equals(path)) {
                // SAVING is stored before the write starts. onDestroy checks it and leaves the
                // loader alone, and isSavingOrExpanding reports it.
                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                try {
                    loader.save(this, path);
                    ok = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        if (ok) {
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(path);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(path, null);
        }
    }

    /**
     * Updates the field and the preference together. The field feeds this instance's broadcasts,
     * and the preference feeds the static helpers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String path) {
        Intent intent;
        intent = new Intent();
        intent.setAction(
                "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously on the worker thread, so a readStatus call made after
     * setStatus returns sees the new value.
     */
    private void putStatus(String key, PlaylistStatus s) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;
        preferences = getSharedPreferences(
                "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager",
                Context.MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, s.name());
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name. Filename and playlist id are added only when
     * non-null, so receivers tell the kind of failure apart by the STATUS extra.
     */
    private void broadcastError(String path, String id) {
        Intent intent;
        intent = new Intent();
        intent.setAction(
                "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(
                "com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS", status.name());
        if (path != null) {
            intent.putExtra(
                    "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", path);
        }
        if (id != null) {
            intent.putExtra(
                    "com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID", id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they work from any
     * ContextWrapper. A status left by an earlier run stays until the next setStatus.
     */
    static boolean isExpanding(ContextWrapper c) {
        return (readStatus(c) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
        PlaylistStatus status;
        boolean loadingOrExpanding;
        loadingOrExpanding = false;
        status = readStatus(c);
        if (status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING) {
            loadingOrExpanding = true;
        }
        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus status;
        boolean savingOrExpanding;
        savingOrExpanding = false;
        status = readStatus(c);
        if (status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING) {
            savingOrExpanding = true;
        }
        return savingOrExpanding;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so none of them can run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels running work when the service stops, except the loader while a save is in progress.
     * The loader is cancelled by setting its state field directly, the builder through cancel().
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        String type;
        String path;
        boolean saveAfterExpanding;
        Playlist playlist;
        Playlist expandedPlaylist;
        Intent broadcastIntent;
        String playlistId;
        Resources resources;
        String path1;
        Playlist play;
        if (intent != null) {
            type = intent.getAction();
            if ("com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.action.LOAD"
                    .equals(type)) {
                // LOADING is stored before the path is checked, so a null or empty path moves the
                // status from LOADING to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                path = intent.getStringExtra(
                        "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME"
                );
                long maxAge;
                // defaults to one day
                maxAge = intent.getLongExtra(
                        "com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS"
                        , 86400000L
                );
                if (path != null && !"".equals(path)) {
                    playlist = loadPlaylist(path, maxAge);
                    // Cancellation takes precedence over the result, whether it comes from the
                    // flag, the loader, or a builder kept from an earlier EXPAND.
                    if (cancelled
                            || (loader != null
                            && loader.isCancelled())
                            || (builder != null
                            && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    } else if (playlist != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast, so receivers that
                        // call getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(
                                "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", path);
                        broadcastIntent.putExtra(
                                "com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // Reached for stale, missing or unreadable files. The STATUS extra tells
                        // them apart and is LOADING when the loader failed without an exception.
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(
                                "com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra(
                                "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", path);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                }
            } else {
                if ("com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.action.EXPAND"
                        .equals(type)) {

                    // EXPAND works on the current static playlist. With none set, it reports
                    // ERROR_EXPANDING with neither filename nor id.
                    setStatus(PlaylistStatus.EXPANDING);
                    playlist = currentPlaylist;
                    if (playlist != null) {
                        playlistId = playlist.id;
                        // All four resource-id extras must be supplied, because their default of 0
                        // is not a valid resource id and getStringArray throws
                        // Resources.NotFoundException for it.
                        filesResId = intent.getIntExtra(
                                "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID"
                                , 0
                        );
                        titlesResId =
                                intent.getIntExtra(
                                        "com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID"
                                        , 0
                                );
                        descriptionsResId =
                                intent.getIntExtra(
                                        "com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID"
                                        , 0
                                );
                        trackTypesResId =
                                intent.getIntExtra(
                                        "com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID"
                                        , 0
                                );
                        path =
                                intent.getStringExtra(
                                        "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME"
                                );
                        // Only an empty filename disables saving here. A null filename still
                        // passes, and savePlaylist then reports ERROR_SAVING.
                        saveAfterExpanding =
                                (!"".equals(path)) &&
                                        intent.getBooleanExtra(
                                                "com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING"
                                                , false
                                        );
                        expandedPlaylist = null;
                        // Checked before building, so a CANCEL that arrived earlier skips the
                        // expansion entirely.
                        if (cancelled) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlist.id);
                        } else {
                            if (playlist != null) {
                                resources = getResources();
                                if (resources != null) {
                                    builder = new Playlist.PlaylistBuilder(
                                            playlist.id,
                                            playlist.title);
                                    if (builder != null) {
                                        String[] files =
                                                resources.getStringArray(filesResId);
                                        String[] titles =
                                                resources.getStringArray(titlesResId);
                                        String[] descriptions =
                                                resources.getStringArray(descriptionsResId);
                                        String[] songTypes =
                                                resources.getStringArray(trackTypesResId);
                                        builder.author = playlist.author;
                                        builder.copyright = playlist.copyright;
                                        builder.description = playlist.description;
                                        builder.imageUrl = playlist.imageUrl;
                                        expandedPlaylist = builder
                                                .addTracks(
                                                        files,
                                                        titles,
                                                        descriptions,
                                                        songTypes)
                                                .build();
                                    }
                                }
                            }
                        }
                        // The builder may have been cancelled from onStartCommand on the main
                        // thread while addTracks or build was running.
                        if (builder != null && builder.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                        } else {
                            if (expandedPlaylist != null) {
                                setStatus(PlaylistStatus.EXPANDED);
                                AudioService.onPlaylistExpanded(playlist);
                                broadcastIntent = new Intent();
                                broadcastIntent.setAction(
                                        "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast so receivers read the expanded playlist
                                // through getCurrentPlaylist.
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(
                                        "com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID",
                                        expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                                // The save runs after the EXPANDED broadcast, so receivers get
                                // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error. The
                                // status moves from EXPANDED to SAVING to SAVED or ERROR_SAVING.
                                if (saveAfterExpanding) {
                                    savePlaylist(expandedPlaylist, path);
                                }
                            } else if (!cancelled) {
                                setStatus(PlaylistStatus.ERROR_EXPANDING);
                                broadcastError(null, playlistId);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, null);
                    }
                } else {
                    if ("com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.action.SAVE"
                            .equals(type)) {
                        // SAVE takes only the filename from the intent; the playlist written is
                        // the static current one, and a null one ends in ERROR_SAVING.
                        setStatus(PlaylistStatus.SAVING);
                        play = getCurrentPlaylist();
                        path1 =
                                intent.getStringExtra(
                                        "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME");
                        savePlaylist(play, path1);
                    } else if ("com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.action.CANCEL"
                            .equals(type)) {
                        // Cancel requests are handled in onStartCommand().
                    }
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String type;
        if (intent != null) {
            type = intent.getAction();
            if ("com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.action.CANCEL"
                    .equals(type)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                // stopSelf asks the system to stop the service, which runs onDestroy and repeats
                // the cancellation of any pending or running work.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}

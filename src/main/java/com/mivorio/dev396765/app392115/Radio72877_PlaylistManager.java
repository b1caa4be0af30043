/*
 * An IntentService that runs playlist load, expand and save commands one at a time on a worker
 * thread and reports each outcome through local broadcasts. Progress is kept in a volatile status
 * field and written to shared preferences on every change, so the static getStatus helpers can
 * read it from any ContextWrapper. The playlist being worked on lives in a static field: a
 * successful load sets it, an expand reads it as the base and replaces it with the result, and a
 * save writes it out, so an expand needs a prior load or setCurrentPlaylist. Cancel intents are
 * caught in onStartCommand on the main thread, which sets a flag and cancels the active loader or
 * builder; the handler checks these after its work returns.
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
 * 
 * This is a Service that does all the playlist processing - loading, expanding,
 * saving - in the background. It runs in a separate thread, and FIFO-ly 
 * processes one command at a time delivered to it by onHandleIntent.
 * 
 * A cancel request stops the running command and the service.
 */
public class Radio72877_PlaylistManager extends IntentService {
	
	/**
	 * Kept in a field, not a local, so onStartCommand and onDestroy on the main thread can mark
	 * the running load or save as cancelled; volatile makes the worker's assignment visible there.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	/**
	 * Mirrors the last value persisted by setStatus; broadcastError and the not-loaded broadcast
	 * read it when they build their status extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent and read by the worker in onHandleIntent; nothing
	 * in this class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so the playlist outlives the service instance that produced it and later commands
	 * can use it.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	
	// Names for intent actions, broadcasts and extras.
    private static final String PREFIX = "com.mivorio.dev396765.app392115.Radio72877.PlaylistManager.";
    /**
     * Name of the shared preferences file that holds the persisted status under PREF_STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app392115.Radio72877.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app392115.PlaylistManager.extra.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Lets receivers build the full action names, for example getPrefix() +
     * "broadcast.PLAYLIST_LOADED".
     */
    public static String getPrefix() {
        return PREFIX;
    }

    public Radio72877_PlaylistManager() {
        // The name is passed to IntentService, which uses it to name its worker thread.
        super("Radio72877_PlaylistManager");
    }

    /**
     * Creates an intent that loads an existing playlist from storage,
     * whatever the age of the file.
     *
     * @param context of the Context to use to access
     * @param fileName to the name of the file to load from
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio72877_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // The 0 must be put explicitly: when the extra is absent, onHandleIntent falls back to one
        // day, while 0 makes loadPlaylist skip the age check.
        long maxAgeMilliSecs = 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliSecs);  
        return intent;
    }  
    
    /**
     * Load an existing playlist from storage.
     *
     * @param fileName to the name of the file to load from
     * @param maxAgeMilliSecs to the longest acceptable age of the file in
     * milliseconds, or 0 for no limit. 
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        // Assigned to the field before loading starts, so a cancel that arrives during load() can
        // reach this loader.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Time is taken before the load, so the age is measured from when the command
                // started, not from when reading finished.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // A cancelled or failed load leaves the status untouched here (still LOADING) and
                // falls through to return null.
                if (!playlistFile.isCancelled()
                        && !playlistFile.hasFailed()) {
                    // Example: timestamp 1000, now 5000 gives age 4000; with maxAgeMilliSecs 3000
                    // the file is STALE, with 0 it is accepted. A timestamp later than now gives a
                    // negative age and also counts as stale whenever a limit is set.
                    long age = now - playlistFile.timestamp;
                    if (maxAgeMilliSecs > 0L
                            && (age < 0L || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        Playlist playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the caller stores the result in
                        // currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist; // early return
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    
    private void savePlaylist(Playlist playlist, String fileName) {
        // Null or empty input fails before any loader is created, so the error broadcast carries
        // only the file name, if any.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);	
            broadcastError(fileName, null);
            return; // early return
        }
        setStatus(PlaylistStatus.SAVING);
        // The loader wraps the playlist and replaces the field; onDestroy will not cancel it while
        // the status is SAVING.
        playlistFile = new Playlist.PlaylistLoader(playlist);
        if (playlistFile != null) {
            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);	
                broadcastError(fileName, null);
            }

        }
    }

    private void broadcastError(String fileName, String id) {
        // The status extra is read from the field at send time, so callers must call setStatus
        // before this.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);    		    		
        }
        if (id != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * May be null until a load succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio72877_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Get the last status saved in the shared preferences.
     * @param contextWrapper used to access the shared preferences
     * @return the PlaylistStatus
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // Stays UNKNOWN when nothing has been persisted yet. A stored string that is not an enum
        // constant name makes valueOf throw IllegalArgumentException.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(
                        PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    private void setStatus(PlaylistStatus status) {
        // The field and the preference are updated together, so the in-service value and the one
        // seen by getStatus match.
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String pref, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(pref, status.name());
                // commit writes synchronously, so once setStatus returns, getStatus in another
                // component sees the new value.
                editor.commit();
            }
        }
    }

    // Is the current playlist expanding?
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Reads the persisted status, so it reports the last value written even when no command is
        // running.
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    // Is the current playlist loading or expanding?
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    // Is the current playlist saving or expanding?
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast; IntentService calls onCreate before handing intents to
        // onHandleIntent.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a loader that is running or pending is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null
                && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // A builder that is running or pending is cancelled as the service is destroyed.
        if (playlistExpander != null
                && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    // Cancel requests are handled here, before they are queued for onHandleIntent.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, so a cancel takes effect while an
        // earlier command is still working on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Asks the service to stop; onDestroy then cancels whatever is still running.
            stopSelf();
         }
         // The cancel intent is still passed to super, so it is also queued and reaches the empty
         // branch in onHandleIntent.
         return super.onStartCommand(intent, flags, startId);
    }

    // Handles intents sent to IntentService
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so isLoadingOrExpanding is
                // true for the whole command.
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Absent extra defaults to 86400000 ms, one day; createLoadIntent always supplies
                // 0 instead.
                long age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                        86400000L);
                if (fileName == null || "".equals(fileName)) {	
                    setStatus(PlaylistStatus.ERROR_LOADING);	
                    broadcastError(fileName, null);
                    return; // early return
                }
                Playlist playlist = loadPlaylist(fileName, age);
                // Cancellation is checked before the result, so a cancelled command reports
                // CANCELLED_LOADING even if a playlist came back. The expander check also covers a
                // builder left by an earlier expand.
                if (cancelled || playlistFile != null && playlistFile.isCancelled()
                        || playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful, uncancelled load.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                } else { 
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status extra carries the reason set by loadPlaylist, such as STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, fileName);
                    broadcaster.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // The expanded playlist is built from the one most recently loaded, set or
                // expanded.
                Playlist baseFiles = currentPlaylist;
                Playlist expandedPlaylist = null;
                String baseFilesId = null;
                if (baseFiles != null) {
                    baseFilesId = baseFiles.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);	
                    broadcastError(null, null);
                    return; // early return
                }
 
                // Callers must supply all four array IDs; a missing one reads as 0, which
                // getStringArray rejects with Resources.NotFoundException.
                int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty name. A null name passes this test,
                // and savePlaylist then reports ERROR_SAVING.
                boolean save = !"".equals(fileName) 
                        && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (!cancelled) {
                    if (baseFiles != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field so a cancel can reach the builder; it keeps the
                            // base playlist's id and title.
                            playlistExpander =
                                    new Playlist.PlaylistBuilder(baseFiles.id, baseFiles.title);
                            if (playlistExpander != null) {
                                String[] fileNames = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                // Folder, image, author and description are copied from the base
                                // so the expanded playlist keeps them.
                                builder.folder = baseFiles.folder;
                                builder.imageUrl = baseFiles.imageUrl;
                                builder.author = baseFiles.author;
                                builder.description = baseFiles.description;
                                // The four arrays are passed together as track names, titles,
                                // descriptions and types.
                                expandedPlaylist = builder.addTracks(fileNames, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                } else {
                    // A cancel that arrived before this command started skips the build and
                    // reports here; the !cancelled test below stops a second error broadcast.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, baseFilesId);
                }
                // A builder cancelled mid-build wins over any result it returned.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);	
                    broadcastError(null, baseFilesId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(baseFiles);
                    if (expandedPlaylist != null) {
                        // Broadcast completed playlist
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the base, so a later SAVE or EXPAND works
                        // on it.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(broadcast);
                    }
                    // The save runs after the expanded broadcast, so receivers get
                    // PLAYLIST_EXPANDED before PLAYLIST_SAVED or the save error.
                    if (save) {
                        savePlaylist(expandedPlaylist, fileName);
                    }
                } else if (!cancelled) { 
                    // Reached when the build produced no playlist and nothing was cancelled.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);	
                    broadcastError(null, baseFilesId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again in savePlaylist; a null currentPlaylist or a
                // missing file name ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist baseFiles = currentPlaylist;
                savePlaylist(baseFiles, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
}

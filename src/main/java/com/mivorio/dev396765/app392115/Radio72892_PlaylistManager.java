/*
 * An IntentService that loads, expands and saves a playlist on its single worker thread, reporting
 * each outcome through LocalBroadcastManager and saving a PlaylistStatus to private
 * SharedPreferences that other components read through static helpers. onHandleIntent dispatches
 * on the intent action: LOAD reads a file through loadPlaylist and keeps the result in the static
 * currentPlaylist; EXPAND builds a new playlist from currentPlaylist plus string-array resources
 * and can chain into savePlaylist; SAVE writes currentPlaylist. Cancellation arrives through
 * onStartCommand on the main thread, which sets volatile flags and loader or builder state that
 * the worker checks after each step. setStatus must run before any broadcast that carries the
 * status, because broadcastError reads the field.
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

public class Radio72892_PlaylistManager extends IntentService {

    /**
     * Action strings compared with equals in onHandleIntent and onStartCommand; anything else
     * reaching the service is ignored.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.action.CANCEL";

    /**
     * Outgoing broadcast actions, each sent with CATEGORY_DEFAULT; NOT_LOADED and ERROR also carry
     * EXTRA_STATUS so receivers can tell which failure happened.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = "com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the actions and the preferences name, so they do not
     * start with the value getPrefix returns.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Maximum file age in milliseconds; zero or negative turns the age check off, and an intent
     * without this extra gets 86400000 (one day) in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE = "com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String PREFS_NAME = "com.mivorio.dev396765.app392115.Radio72892.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Written on the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile; status mirrors the last value this instance persisted.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader fileHandler;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by onStartCommand and never reset, so once a CANCEL arrives, every later LOAD and
     * EXPAND handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is what EXPAND and SAVE operate on;
     * LOAD and EXPAND replace it on success.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio72892_PlaylistManager() {
        super("Radio72892_PlaylistManager");
    }

    /**
     * Builds an intent for action LOAD with the given file name and no maximum age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 means the one-day default in onHandleIntent is not used and a readable
        // file of any age is accepted.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio72892_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

	/**
	 * Stores the new loader in fileHandler so cancel paths can reach it; returns null when the
	 * load is cancelled, fails, is too old, is missing or throws, and only then leaves status at
	 * LOADING or a more specific value.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // Taken before the read, so a file's age is measured from when the load began.
                long now = System.currentTimeMillis();
                fileHandler.load(this, filename);
                if (!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
                    // Age of the file's data: with now 1,000,000 and timestamp 900,000 the age is
                    // 100,000 ms, well inside the one-day default; a timestamp in the future gives
                    // a negative age, which is rejected whenever maxAge is positive.
                    long lastModified = now - fileHandler.timestamp;
                    if ((maxAge <= 0) || (lastModified >= 0 && lastModified <= maxAge)) {
                        playlist = fileHandler.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent publishes the playlist and
                        // sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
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
	 * Reads the persisted status rather than the instance field, so callers get an answer with or
	 * without a running service; UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			String status = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			retVal = PlaylistStatus.valueOf(status);
		}
		return retVal;
	}

    /**
     * Common prefix of the action, broadcast and preferences names declared above.
     */
    public static String getPrefix() {
        return "com.mivorio.dev396765.app392115.Radio72892.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * A null playlist or a null or empty filename goes straight to ERROR_SAVING with an error
	 * broadcast; an IOException from the save falls through to the same path, and only success
	 * returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces fileHandler with a saving loader; onDestroy leaves it alone while status is
            // SAVING so an in-progress write is not cancelled.
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
                return;
            }
            try {
                fileHandler.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

    /**
     * Field and preferences are updated together so broadcasts from this thread and getStatus
     * callers elsewhere agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the new status is stored
                // before the following broadcast goes out.
                editor.commit();
            }
        }
    }

    /**
     * The status name is taken from the field at send time, which is why every caller sets the
     * status first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Like the two helpers below, answers from the persisted status, so after the process dies
     * mid-operation it keeps reporting the last stored state.
     */
    static boolean isExpanding(ContextWrapper context) {
        boolean retVal = false;
        PlaylistStatus status = getStatus(context);
        retVal = (status == PlaylistStatus.EXPANDING);
        return retVal;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        boolean retVal = false;
        PlaylistStatus status = getStatus(context);
        retVal = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
        return retVal;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean retVal = false;
        PlaylistStatus status = getStatus(context);
        retVal = (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
        return retVal;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created before any intent is handled, so every broadcast method can rely on it being
        // set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is reading is cancelled by setting its state directly, but one used for
        // saving is left to finish; the builder is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (fileHandler != null && (fileHandler.isRunning() || fileHandler.isPending())) {
                fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Performs playlist processing in a background IntentService thread.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this for one queued intent at a time, so LOAD, EXPAND and SAVE never
        // overlap within one instance.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before validation, and every early return below overwrites
                // it with an error or cancelled status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load because a CANCEL can arrive on the main thread while
                // loadPlaylist runs; an expander left from an earlier EXPAND also counts.
                if (cancelled || (fileHandler != null && fileHandler.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // status here explains the miss: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
                // the loader failed without throwing.
                if (playlist == null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                } else {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Published before the broadcast so receivers that call getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND needs a playlist already loaded or set through setCurrentPlaylist;
                // without one it reports ERROR_EXPANDING with no filename or id.
                final Playlist playlist = Radio72892_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving after expansion needs the extra set and a non-empty filename; a null
                // filename passes this test and is then rejected by savePlaylist with
                // ERROR_SAVING.
                final boolean saveAfter = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder keeps the original id and title and copies the descriptive
                        // fields, then adds tracks from four parallel string arrays read from
                        // resources.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.copyright = playlist.copyright;
                            newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A builder cancelled during the build takes the cancelled branch; the !cancelled
                // test below keeps an already reported cancellation from also being sent as
                // ERROR_EXPANDING.
                if (expander == null || !expander.isCancelled()) {
                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the original playlist, while the broadcast and
                        // currentPlaylist use the newly built one.
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the optional save, so savePlaylist writes the
                            // expanded playlist.
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself, and reports ERROR_SAVING if
                // currentPlaylist is still null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                ; // nothing to do here -- cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, ahead of the queued work, so CANCEL
     * can stop a load or expansion that is running now.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Special handling for cancel action, to cancel threads and the Service itself
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (fileHandler != null) {
                    fileHandler.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Try to kill the service now
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed on and queued; CANCEL later reaches the
        // empty branch in onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}

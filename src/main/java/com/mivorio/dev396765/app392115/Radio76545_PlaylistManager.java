/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome through LocalBroadcastManager broadcasts whose actions start with
 * ACTION_BROADCAST_PREFIX. A load reads a file through Playlist.PlaylistLoader and checks its age;
 * on success it stores the result in the static currentPlaylist. An expand rebuilds that playlist
 * with tracks from string-array resources and can then save it; a save writes currentPlaylist to a
 * file. Each step records a PlaylistStatus both in a volatile field and in SharedPreferences, so
 * other components can poll it through the static getStatus helpers. Cancellation is handled in
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or expander
 * rather than waiting in the intent queue.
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
 * Holds only one loader and one expander reference at a time: each load or save replaces loader,
 * and each expansion replaces expander, so a cancellation reaches only the most recent one.
 */
public class Radio76545_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.action.LOAD";
    private static final String ACTION_CANCEL = "com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.action.CANCEL";

    /**
     * SharedPreferences file that keeps the last status under PREFS_KEY_STATUS, so callers outside
     * this service can still read it after the service has stopped.
     */
    private static final String PREFS_NAME = "com.mivorio.dev396765.app392115.Radio76545.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";

	/**
	 * Every action and broadcast constant in this class begins with this string, so a receiver can
	 * match on it through getPrefix.
	 */
	public static final String ACTION_BROADCAST_PREFIX = "com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.";
	private static final String ACTION_EXPAND = "com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.action.SAVE";

	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_FILENAME = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS";
    /**
     * Age limit for a loaded file, in milliseconds. A value of 0 or less turns the check off in
     * loadPlaylist, and a load intent without this extra defaults to one day (86400000).
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.broadcast.ERROR";

    /**
     * Static, so the playlist outlives each service instance and is shared with callers of
     * getCurrentPlaylist. It is replaced only by a successful load, a successful expansion, or
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
     * setStatus keeps it in step with the stored copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by onStartCommand and never cleared in this class, so once it is set, every later load
     * and expansion handled by this instance counts as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Radio76545_PlaylistManager() {
        super("Radio76545_PlaylistManager");
    }

    public static String getPrefix() {
        return ACTION_BROADCAST_PREFIX;
    }

    /**
     * Builds an explicit intent for this service. maxAge 0 disables the staleness check, so any
     * file that is read successfully is accepted.
     */
    static Intent createLoadIntent(Context aContext, String aFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, aContext, Radio76545_PlaylistManager.class);
        intent.putExtra(Radio76545_PlaylistManager.EXTRA_FILENAME, aFilename);
        intent.putExtra(Radio76545_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Always call this rather than assigning status directly, so the in-memory value and the value
     * read by getStatus agree.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFS_KEY_STATUS, newStatus);
    }

    private void saveStatus(String preferenceName, PlaylistStatus newStatus) {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(preferenceName, newStatus.name());
                // commit writes synchronously on the calling thread, so the new status is stored
                // before the broadcast that follows goes out.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values come only from saveStatus
     * through name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper aContext) {
        PlaylistStatus aStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = aContext.getSharedPreferences(PREFS_NAME, 0);

        if (settings != null && settings.contains(Radio76545_PlaylistManager.PREFS_KEY_STATUS)) {
            aStatus = PlaylistStatus.valueOf(settings.getString(Radio76545_PlaylistManager.PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return aStatus;

    }

    static boolean isExpanding(ContextWrapper aContext) {
        boolean retVal = false;
        retVal = (getStatus(aContext) == PlaylistStatus.EXPANDING);
        return retVal;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expansion can be
     * followed by a save.
     */
    static boolean isLoading(ContextWrapper aContext) {
        boolean retVal = false;
        PlaylistStatus aStatus = getStatus(aContext);
        retVal = ((aStatus == PlaylistStatus.LOADING) || (aStatus == PlaylistStatus.EXPANDING));
        return retVal;
    }

    static boolean isSaving(ContextWrapper aContext) {
        boolean retVal = false;
        PlaylistStatus aStatus = getStatus(aContext);
        retVal = ((aStatus == PlaylistStatus.SAVING) || (aStatus == PlaylistStatus.EXPANDING));
        return retVal;
    }

    private void broadcastPlaylistSaved(String filename) {
        //create new broadcast intent
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        //broadcast intent
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the current status name so receivers can tell which failure or cancellation
     * occurred. The filename and playlist id are added only when non-null; for example, an
     * expansion with no current playlist sends the status alone.
     */
    private void broadcastError(String filename, String playlistId) {
        //create new broadcast intent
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

        //broadcast intent
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        //stop the loader unless a save is in progress
        if (status != PlaylistStatus.SAVING) {
            // Setting the state directly marks a pending or running load as cancelled. While the
            // status is SAVING, the loader field holds the loader created in savePlaylist, so it
            // is left alone.
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and is reported as ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, because a cancelled loader leaves
                    // playlist null and would otherwise be reported as not loaded. The expander
                    // clause also catches an expansion cancelled earlier in this instance.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            //create new broadcast intent
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist; //save it as the current playlist
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            //broadcast intent
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        // loadPlaylist returned null without being cancelled. EXTRA_STATUS says
                        // why: for example NOT_FOUND, STALE or ERROR_LOADING, or still LOADING
                        // when the loader reported failure without throwing.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot so that a concurrent setCurrentPlaylist cannot swap the
                // playlist halfway through the build.
                final Playlist currentSnapshot = currentPlaylist;
                if (currentSnapshot != null) {
                    final String currentPlaylistId = currentSnapshot.id;
                    // Each of the four ids must name a string-array resource; a missing extra
                    // becomes 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables the follow-up save. A null filename still passes
                    // this test and is rejected later by savePlaylist as ERROR_SAVING.
                    final boolean saveAfter = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentSnapshot.id);
                    }
                    else if (currentSnapshot != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Assigned to the field before building, so onStartCommand can cancel
                            // it mid-build. Id, title and the metadata below are copied from the
                            // snapshot.
                            expander = new Playlist.PlaylistBuilder(currentSnapshot.id, currentSnapshot.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = currentSnapshot.description;
                                expander.imageUrl = currentSnapshot.imageUrl;
                                expander.author = currentSnapshot.author;
                                expander.copyright = currentSnapshot.copyright;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel that arrives during the build is detected here and takes priority
                    // over any result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is given the pre-expansion snapshot, before currentPlaylist
                        // is replaced below.
                        AudioService.onPlaylistExpanded(currentSnapshot);
                        if (expandedPlaylist != null) {
                            //create new broadcast intent
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist; //save it as the current playlist
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            //broadcast intent
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Runs inline on this worker thread, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING. A PLAYLIST_SAVED or ERROR
                        // broadcast follows the EXPANDED one.
                        if (saveAfter) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!cancelled) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds at this moment; a null playlist or an empty
                // name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                //don't use this; instead call onStartCommand with the ACTION_CANCEL action
                //this ensures that the cancellation will be handled *first*
                //i.e. the service is started but is blocked running an existing intent
                //if cancelled through this method, it will queue up *behind* the current processing
                //and won't be executed until after the current process is complete
                //i.e. too late!
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                //cancels playlist load process
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                //cancels expansion process if one is running
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed to the base class, which queues it for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the load completes, is neither cancelled nor failed, and
     * passes the age test. Every other path returns null and leaves the status saying why; a
     * cancel or a reported failure leaves it at LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        Playlist resultPlaylist = null;
        if (loader != null) {
            try {
                // Captured before load so that time spent reading the file is not counted as age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    final long age = now - loader.timestamp;
                    //if both maxAge and age are 'sensible', then impose the age limit
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        resultPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(resultPlaylist);
                    }

                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than a general error. This catch
                // must stay before the IOException one, since FileNotFoundException is a subclass
                // of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return resultPlaylist;
    }


    /**
     * Replaces the loader field with one wrapping aPlaylist, so a cancel or onDestroy during the
     * write targets this loader. Success returns early. A null playlist, a null or empty filename,
     * or an IOException all fall through to ERROR_SAVING and an error broadcast that includes the
     * filename when it is non-null.
     */
    private void savePlaylist(final Playlist aPlaylist, final String filename) {
        if ((aPlaylist != null) && (filename != null) && (!"".equals(filename)) ) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(aPlaylist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

}

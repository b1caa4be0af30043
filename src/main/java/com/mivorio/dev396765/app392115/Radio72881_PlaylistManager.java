/*
 * Runs playlist load, expand and save requests one at a time on a background worker and reports
 * each outcome through local broadcasts. A load reads a saved playlist and can reject it as too
 * old. An expand rebuilds the last playlist with tracks taken from string-array resources, and a
 * save writes the last playlist to a file. Every status change is kept both in a volatile field
 * and in private shared preferences, so the static query methods can answer from other components.
 * The static lastPlaylist links the actions: expand and save need a playlist stored by an earlier
 * load, expand or setLastPlaylist. Cancel requests take effect as they arrive and do not wait in
 * the queue.
 */
package com.mivorio.dev396765.app392115;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio72881_PlaylistManager extends IntentService {

    /**
     * Shared by every instance and by callers through the static accessors. It is replaced after
     * each successful load or expand and is the input to expand and save.
     */
    private static Playlist lastPlaylist;

    
    /**
     * Base for the preference file name and for the action and broadcast names. The extra keys are
     * spelled out in full instead.
     */
    private static final String PREFIX = "com.mivorio.dev396765.app392115.Radio72881.PlaylistManager.";

    private static final String PREF_NAME                      = PREFIX;
    private static final String PREF_KEY_STATUS                = "STATUS";


    private static final String ACTION_LOAD                    = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND                  = PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL                  = PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE                    = PREFIX + "action.SAVE";

    private static final String EXTRA_FILENAME                 = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID              = "com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS        = "com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID             = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID            = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID      = "com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID       = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING     = "com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS                   = "com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS";

    private static final String BROADCAST_ERROR                = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED      = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED  = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED    = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED       = PREFIX + "broadcast.PLAYLIST_SAVED";
    
    
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile.
     */
    private volatile Playlist.PlaylistLoader   loader;
    private volatile Playlist.PlaylistBuilder  expander;

    /**
     * Set only by a cancel request and never reset in this class.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager localBroadcastManager;


    
    /**
     * In-memory copy of the last status set; the static queries read the persisted copy in
     * preferences instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    public Radio72881_PlaylistManager() {
        // The name passed to super labels the worker thread that runs onHandleIntent.
        super("Radio72881_PlaylistManager");
    }
    
    /**
     * Builds a load request whose max age of 0 turns off the freshness check in loadPlaylist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio72881_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the read was neither cancelled nor failed and the playlist is
     * fresh enough; every other path returns null. Most null paths record the reason in status,
     * but a cancelled or failed read leaves status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxPlaylistAgeMillis) {
    
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                // Taken before reading, so age is measured from the start of the load against
                // loader.timestamp.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // A limit of 0 or less accepts any age. Example with a one-day limit of
                    // 86,400,000 ms: an age of 3,600,000 is FRESH, an age of 90,000,000 is STALE,
                    // and a timestamp later than now gives a negative age, which is also STALE.
                    if (maxPlaylistAgeMillis <= 0 || (age >= 0 && age <= maxPlaylistAgeMillis)) {
                        Playlist playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service learns of the playlist before the caller broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * service. It returns UNKNOWN when nothing is stored. The stored string must be a
     * PlaylistStatus constant name, because valueOf throws for any other value.
     */
    static PlaylistStatus getStatus(android.content.ContextWrapper contextWrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(PREF_KEY_STATUS)) {
                String statusName = preferences.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    public static String getPrefix() { 
     return PREFIX;
  }

    static void setLastPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Requires a non-null playlist and a non-empty filename. Either one missing, or an IOException
     * while writing, ends in ERROR_SAVING and an error broadcast. The loader field is replaced
     * with one that wraps the playlist, and the SAVING status keeps onDestroy from cancelling it
     * during the write.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null ) {
            if (filename != null && !"".equals(filename)) {

                setStatus(PlaylistStatus.SAVING);
                loader = new Playlist.PlaylistLoader(playlist);
                if (loader == null) {
                    return;
                }
                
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

    private void broadcastPlaylistSaved(String filename) {
        Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * The broadcast carries the current status name, so callers set the failure status first.
     * Filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            i.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(i);
    }

    private void persistStatus(String prefKey, PlaylistStatus status) {
        
        // commit writes before returning, so the new status is stored by the time setStatus
        // returns.
        SharedPreferences preferences = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
        if (preferences != null) {
            Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(prefKey, status.name());
                editor.commit();
            }
        }
    }

    static Playlist getLastPlaylist() { 
        return lastPlaylist;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Keeps the field and the preference copy in step; the status field is assigned nowhere else.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_KEY_STATUS, status);
    }

    @Override 
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {

                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping the service leads to onDestroy, which cancels any loader or expander
                // still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override 
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager; the service lifecycle runs onCreate before
        // any intent is handled.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override 
    public void onDestroy() {

        // A loader used for saving is left alone, so a file write is not abandoned partway
        // through.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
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
                // Without this extra a one-day limit applies.
                long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename == null || "".equals(filename)) {
                    // Filename not provided
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }



                Playlist newPlaylist = loadPlaylist(filename, maxPlaylistAgeMillis);

                // Checked after loading because a cancel arriving during the read only sets flags.
                // A cancel overrides whatever loadPlaylist returned.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // The status in this broadcast tells listeners why: STALE, NOT_FOUND,
                // ERROR_LOADING, or still LOADING when the read failed without being cancelled.
                if (newPlaylist == null) {
                    Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(EXTRA_STATUS, status.name());
                    i.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(i);
                } else {

                    if (newPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting, so receivers that call getLastPlaylist see
                        // the new playlist.
                        setLastPlaylist(newPlaylist);
                        i.putExtra(EXTRA_FILENAME, filename);
                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(i);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                
                setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion starts from the playlist kept by the last load, expand or
                // setLastPlaylist; without one it fails at once.
                Playlist oldPlaylist = getLastPlaylist();

                String playlistId = null;
                Playlist newPlaylist = null;
                
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypesResId = 0;
                boolean saveAfterExpanding = false;
                String filename = null;

                if (oldPlaylist != null) {

                    playlistId = oldPlaylist.id;

                    // The intent must supply all four string-array resource ids; getStringArray
                    // throws Resources.NotFoundException for an id such as the default 0.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,  0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename still passes this test, since "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                // Catches a cancel that arrived before expansion began. newPlaylist stays null
                // here, so no expand result follows.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else if (oldPlaylist != null) {

                    final Resources resources = getResources();
                    if (resources != null) {

                        // The builder keeps the old id and title and copies the other metadata, so
                        // the expanded playlist keeps the old identity.
                        expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.imageUrl = oldPlaylist.imageUrl;
                            expander.copyright = oldPlaylist.copyright;
                            newPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // A cancel that reached the builder during the build wins over any playlist it
                // returned.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // The audio service receives the old playlist, before lastPlaylist is replaced
                    // below.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (newPlaylist != null) {
                        Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        setLastPlaylist(newPlaylist);
                        i.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        localBroadcastManager.sendBroadcast(i);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else
                if (ACTION_CANCEL.equals(action)) {
                    // Already handled in onStartCommand
            } else
                if (ACTION_SAVE.equals(action)) {
                    // Saves whatever lastPlaylist holds; with none, savePlaylist reports
                    // ERROR_SAVING.
                    Playlist oldPlaylist = getLastPlaylist();
                    setStatus(PlaylistStatus.SAVING);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    savePlaylist(oldPlaylist, filename);
                }
        }
    }

}

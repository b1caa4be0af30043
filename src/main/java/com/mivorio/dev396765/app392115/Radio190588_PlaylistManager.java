/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a playlist file,
 * EXPAND builds a full playlist from string-array resources, SAVE writes the current playlist, and
 * CANCEL stops work in progress. The static currentPlaylist links the jobs: LOAD sets it, EXPAND
 * reads it and then replaces it, and SAVE writes it out. Each step records a PlaylistStatus in a
 * private SharedPreferences file, so other components can poll it through readStatus and the is…
 * helpers without binding to the service. Results and errors go out as local broadcasts, and each
 * carries the filename and/or playlist id extras that apply.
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

public class Radio190588_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives one service instance and is shared by every job in the process;
     * setCurrentPlaylist lets other code replace it between jobs.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * The builder, loader, cancelled and status fields are volatile because onStartCommand and
     * onDestroy touch them on the main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistBuilder builder;
    private volatile Playlist.PlaylistLoader loader;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio190588_PlaylistManager() {
        super("Radio190588_PlaylistManager");
    }

    /**
     * Rejects a null or empty target before any I/O and reports ERROR_SAVING; otherwise it moves
     * through SAVING to SAVED or ERROR_SAVING, then sends the matching broadcast.
     */
    private void savePlaylist(Playlist playlist, String target) {
        if (playlist == null || target == null || "".equals(target)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(target, (String) null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Storing the loader in the field lets onStartCommand and onDestroy reach it, and
        // onDestroy skips cancelling it while status is SAVING.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, target);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(target);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(target, (String) null);
        }

    }

    /**
     * Notifies a listener that the playlist has been saved
     *
     * @param filename
     *         the full local name used to save the playlist
     */
    private void broadcastPlaylistSaved(String filename) {
        // Carries only the filename; listeners match on the PLAYLIST_SAVED action.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", filename);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns null whenever no usable playlist comes back, and leaves the reason in status. If the
     * loader reports cancelled or failed without throwing, status stays LOADING; onHandleIntent
     * then reports the cancellation or sends PLAYLIST_NOT_LOADED with status LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }

        try {
            // The clock is read before load, so time spent reading the file does not count toward
            // the age.
            long timeNow = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.hasFailed()) {
                long age = timeNow - loader.timestamp;
                // A maxAgeMillis of zero or less turns the check off. With the default of
                // 86,400,000 ms and a timestamp 90,000,000 ms old, age is past the limit, so the
                // result is STALE and null. A timestamp in the future gives a negative age and is
                // also STALE.
                if (maxAgeMillis > 0
                        && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = loader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sets currentPlaylist and sends
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
        } catch (FileNotFoundException e) {
            // A missing file is kept apart from other I/O errors as NOT_FOUND, so listeners can
            // tell "no saved playlist yet" from a read failure.
            playlist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            playlist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    /**
     * Notifies a listener that an operation on the playlist failed
     *
     * @param filename
     *         the name of the file involved, if we have one
     * @param playlistId
     *         the id of the playlist, if we have one
     */
    private void broadcastError(String filename, String playlistId) {
        // The STATUS extra comes from the status field, so each caller runs setStatus before
        // calling this method. That order decides which error name listeners see.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The field and the stored copy are updated together: the field serves broadcasts from this
     * instance, and the stored copy serves the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);

    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, status.name());
        // commit writes synchronously, so the new status is stored before the caller goes on to
        // send its broadcast.
        editor.commit();
    }

    /**
     * Builds an explicit intent for this service. A max age of 0 turns off the staleness check in
     * loadPlaylist, so a playlist loaded this way is never rejected for its age.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent =
                new Intent("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.action.LOAD", null, context,
                        Radio190588_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", playlistFilename);
        loadIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return loadIntent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Values written by setStatus are enum
     * names, so valueOf maps them back; a stored string that is not one would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager",
                        Context.MODE_PRIVATE);
        if (prefs != null
                && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * The prefs file name used by readStatus and writeStatus, with a trailing dot added.
     */
    public static String getPreferencePrefix() {
        return "com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.";
    }

    static boolean isExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * The static status checks read the stored value, not the field, so they work from any
     * component that has a ContextWrapper, even when no service instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * true if the stored status says the playlist is being saved or expanded
     *
     * @param context
     *         the Context, typically the calling Activity
     * @return true == busy, false == not busy
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlistToSetActive) {
        currentPlaylist = playlistToSetActive;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // broadcastManager is set only here, so every broadcast helper relies on onCreate having
        // run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Clean up on exit
     */
    @Override
    public void onDestroy() {

        // The loader is marked cancelled only when it is still pending or running, and not while a
        // save is under way. A pending or running builder is cancelled the same way below.
        if (status != PlaylistStatus.SAVING
                && loader != null
                && (loader.isRunning()
                || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (builder != null
                && (builder.isPending()
                || builder.isRunning())) {
            builder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Where the work happens
     *
     * @param intent
     *         the Intent that triggered this operation
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService can pass a null intent, for example when the service is restarted; it is
        // ignored.
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if ("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.action.LOAD".equals(action)) {
            Playlist playlist;
            // LOADING is stored before the filename is checked, so readers see the job as busy
            // from its start.
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME");
            // When the extra is absent, max age defaults to 24*60*60*1000 = 86,400,000 ms, one
            // day; createLoadIntent always sends 0 instead.
            final long maxAge =
                    intent.getLongExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS",
                            24 * 60 * 60 * 1000);

            if (filename == null
                    || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, (String) null);

                return;
            }

            playlist = loadPlaylist(filename, maxAge);
            // Cancellation wins over any result: even a playlist that loaded in full is dropped if
            // the cancelled flag or either worker says cancelled. The builder check reflects a
            // cancelled EXPAND.
            if (cancelled
                    || (loader != null
                    && loader.isCancelled())
                    || (builder != null
                    && builder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, (String) null);
            } else {
                if (playlist != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // currentPlaylist is replaced only after a load that succeeded and was not
                    // cancelled, so a failed load keeps the previous playlist.
                    currentPlaylist = playlist;

                    // broadcast
                    if (playlist != null) {
                        broadcastIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Includes the status (STALE, NOT_FOUND, ERROR_LOADING or LOADING) so
                    // listeners can tell why nothing was loaded.
                    broadcastIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
        } else if ("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlistOut = null;
            // EXPAND works on whatever LOAD or setCurrentPlaylist left in currentPlaylist, so it
            // needs one of them to run first.
            Playlist playlistIn = currentPlaylist;
            if (playlistIn == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null,
                        (String) null);
                return;
            }

            // The input id is captured up front so the cancel and error broadcasts below can carry
            // it even when no output playlist is built.
            String generatedPlaylistUuid = playlistIn.id;
            int filesResourceId =
                    intent.getIntExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResourceId =
                    intent.getIntExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descResourceId =
                    intent.getIntExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int tracktypesResourceId =
                    intent.getIntExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String target = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME");

            // Only an empty target turns off saving here. A null target still passes, and
            // savePlaylist then rejects it with ERROR_SAVING.
            final boolean saveAfterExpanding =
                    !"".equals(target)
                            && intent.getBooleanExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
            // A CANCEL received before this point skips expansion entirely.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null,
                        playlistIn.id);
            } else {
                if (playlistIn != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        String filenames[];
                        String titles[];
                        String descriptions[];
                        String tracktypeStrings[];
                        // The new builder keeps the input id and title and copies the other
                        // metadata below; tracks come from four parallel string arrays named by
                        // resource ids in the intent extras.
                        this.builder = new Playlist.PlaylistBuilder(playlistIn.id,
                                playlistIn.title);
                        if (this.builder != null) {
                            filenames = resources.getStringArray(filesResourceId);
                            titles = resources.getStringArray(titlesResourceId);
                            descriptions = resources.getStringArray(descResourceId);
                            tracktypeStrings = resources.getStringArray(tracktypesResourceId);
                            // A local copy, so the steps below keep using this builder even if the
                            // field is reassigned.
                            Playlist.PlaylistBuilder builder = this.builder;
                            builder.description = playlistIn.description;
                            builder.author = playlistIn.author;
                            builder.imageUrl = playlistIn.imageUrl;
                            builder.copyright = playlistIn.copyright;
                            playlistOut = builder.addTracks(filenames,
                                    titles,
                                    descriptions,
                                    tracktypeStrings)
                                    .build();
                        }
                    }
                }
            }
            // A builder cancelled mid-build takes precedence over its output. If cancelled was set
            // before building, the earlier branch has already reported it, and the final branch is
            // skipped.
            if (this.builder != null
                    && this.builder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, generatedPlaylistUuid);
            } else if (playlistOut != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given playlistIn, and it is called before currentPlaylist is
                // replaced below.
                AudioService.onPlaylistExpanded(playlistIn);
                if (playlistOut != null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // The expanded playlist replaces the input as current, so a later SAVE writes
                    // the expanded form.
                    currentPlaylist = playlistOut;

                    broadcastIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID", playlistOut.id);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
                // The save runs in this same job, after the EXPANDED broadcast, so status moves
                // from EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlistOut, target);
                }
            } else if (!cancelled) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError((String) null, generatedPlaylistUuid);
            }
        } else if ("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.action.SAVE".equals(action)) {
            // SAVE writes currentPlaylist; with no current playlist, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            Playlist playlist = currentPlaylist;
            String filename = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME");
            savePlaylist(playlist, filename);
        } else if ("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread, because onHandleIntent would only reach
            // it after the jobs queued ahead of it finish. The flag and worker states set here are
            // read by the running job.
            if ("com.mivorio.dev396765.app392115.Radio190588.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }

                // stopSelf ends the service once the current job returns, and onDestroy then
                // cancels any worker still pending or running.
                this.stopSelf();
            }
        }
        // The intent still goes to IntentService, so CANCEL is also queued; onHandleIntent does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}

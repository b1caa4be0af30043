/*
 * Loads, expands and saves a playlist on this service's single worker thread, and reports each
 * outcome through local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL intents, and
 * onHandleIntent dispatches on the action. Each status change goes through setStatus, which keeps
 * it in a volatile field and also persists it to shared preferences, so readStatus and the is…
 * helpers can query it from other components. The last loaded or expanded playlist lives in a
 * static field, so EXPAND and SAVE work on whatever LOAD or setCurrentPlaylist put there. CANCEL
 * is acted on in onStartCommand on the main thread, which flags the loader and expander that the
 * worker thread polls.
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

public class Radio72875_PlaylistManager extends IntentService {
  /**
   * Action and broadcast names share this prefix, which getActionPrefix exposes so receivers can
   * match them.
   */
  private static final String ACTION_PREFIX = "com.mivorio.dev396765.app392115.Radio72875.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app392115.PlaylistManager.";
  private static final String PREFS_NAME = "com.mivorio.dev396765.app392115.Radio72875.PlaylistManager";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  /**
   * Carries status.name() in error and not-loaded broadcasts so receivers can tell why the
   * operation ended.
   */
  static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  /**
   * Preference key written by saveStatus and read by readStatus; both use the PREFS_NAME file.
   */
  private static final String STATUS = "STATUS";
  private LocalBroadcastManager broadcaster;
  /**
   * These three fields are volatile because onStartCommand and onDestroy read them on the main
   * thread while onHandleIntent assigns them on the worker thread. The loader field is replaced
   * both when loading and when saving.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it outlives a single service instance; it is replaced only after a successful load
   * or expansion, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Set by a CANCEL intent and never cleared in this class, so later LOAD and EXPAND intents
   * handled by the same instance also report cancellation.
   */
  private volatile boolean cancelled;

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio72875_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 makes loadPlaylist accept the file however old it is. Intents without this
    // extra get a one-day limit instead.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet. Stored values come only from saveStatus as
   * enum names, so valueOf can map them back.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (preferences != null && preferences.contains(STATUS)) {
      returnStatus = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return returnStatus;
  }

  static void setCurrentPlaylist(Playlist playlistOfTheWeek) {
    currentPlaylist = playlistOfTheWeek;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Reads the persisted status rather than the instance field, so it works from components that
   * have no reference to the service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper context) {
    PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding(ContextWrapper context) {
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  public Radio72875_PlaylistManager() {
    super("Radio72875_PlaylistManager");
  }

  @Override public void onCreate() {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Skipped while SAVING because the loader then holds the playlist being written, and marking
    // it cancelled would target the save.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (expander != null && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Runs on the main thread as soon as the intent arrives, so cancellation takes effect while
    // the worker is busy instead of waiting in the queue. The intent is still passed to super and
    // queued, and onHandleIntent then ignores it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // 86400000 ms is one day, used only when the extra is missing.
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Checked after the load because a CANCEL may have arrived while it ran. An expander
          // cancelled during an earlier EXPAND also counts here.
          if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            // Let the world know we've loaded the latest/correct playlist
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          	broadcaster.sendBroadcast(broadcastIntent);
          } else {
            // Let the world know we haven't loaded the latest/correct playlist
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status explains the failure: STALE, NOT_FOUND, ERROR_LOADING, or still LOADING
            // when the loader was cancelled or failed without throwing.
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          	broadcaster.sendBroadcast(broadcastIntent);
          }
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion starts from the stored playlist, so a LOAD or setCurrentPlaylist must come
        // before EXPAND.
        Playlist basicPlaylist = currentPlaylist;
        if (basicPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          final String pid = basicPlaylist.id;
          // All four array ids are needed. A missing extra gives 0, which getStringArray cannot
          // resolve, so it throws Resources.NotFoundException.
          int filesResourceID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResourceID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResourceID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResourceID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns saving off. A null filename with the flag set reaches
          // savePlaylist, which reports ERROR_SAVING.
          boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist playlist = null;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, basicPlaylist.id);
          } else if (basicPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // Stored in the field before tracks are added so that a CANCEL on the main thread
              // can stop it mid-build.
              expander = new Playlist.PlaylistBuilder(basicPlaylist.id, basicPlaylist.title);
              if (expander != null) {
                String[] inputFiles = res.getStringArray(filesResourceID);
                String[] inputTitles = res.getStringArray(titlesResourceID);
                String[] inputDescriptions = res.getStringArray(descriptionsResourceID);
                String[] inputTrackTypes = res.getStringArray(trackTypesResourceID);
                Playlist.PlaylistBuilder builder = expander;
                // Metadata is copied from the basic playlist, while tracks come only from the four
                // resource arrays.
                builder.description = basicPlaylist.description;
                builder.author = basicPlaylist.author;
                builder.imageUrl = basicPlaylist.imageUrl;
                builder.copyright = basicPlaylist.copyright;
                playlist = builder.addTracks(inputFiles, inputTitles, inputDescriptions, inputTrackTypes).build();
              }
            }
          }
          // A cancelled expander takes precedence even if build already returned a playlist.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, pid);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the basic playlist, and currentPlaylist still holds it until
            // the broadcast below replaces it.
            AudioService.onPlaylistExpanded(basicPlaylist);
            // Let the world know we've got int lovely playlist
            if (playlist != null) {
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = playlist;
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcaster.sendBroadcast(broadcastIntent);
            }
            // The save runs in the same worker call, so the status moves from EXPANDED to SAVING,
            // then to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else if (!cancelled) {
            // Reached when building produced no playlist without any cancellation. When cancelled
            // is set, the earlier branch has already broadcast the error.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, pid);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A null currentPlaylist or a missing filename makes savePlaylist report ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }


  /**
   * Updates the field first, for broadcastError, then persists it for readStatus.
   */
  private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(STATUS, status);
	}

  /**
   * The status is read from the field, so every caller sets the status before calling this.
   */
  private void broadcastError(String filename, String pid) {
  	Intent broadcastIntent = new Intent();
  	broadcastIntent.setAction(BROADCAST_ERROR);
  	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
  	broadcastIntent.putExtra(EXTRA_STATUS, status.name());
  	if (filename != null) {
    	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
  	}
  	if (pid != null) {
    	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pid);
  	}
  	broadcaster.sendBroadcast(broadcastIntent);
  }

  /**
   * The loader goes into the field before load runs so that onStartCommand or onDestroy can cancel
   * it. A cancelled or failed load returns null and leaves the status at LOADING. For example,
   * with the one-day default, a file stamped 90000000 ms before now gives an age above 86400000,
   * so the status becomes STALE and null is returned. A timestamp later than now gives a negative
   * age and is also STALE.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      try {
        // Captured before load, so the time the load takes is not counted in the age.
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long age = now - loader.timestamp;
          if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
            playlist = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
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
   * A new loader wrapping the playlist replaces the field. The SAVING status set next is what
   * keeps onDestroy from marking it cancelled.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
					loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          // Let the world know we've got int lovely playlist
        	broadcastPlaylistSaved(filename);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
	}

  private void broadcastPlaylistSaved(String filename) {
  	Intent intent = new Intent();
  	intent.setAction(BROADCAST_PLAYLIST_SAVED);
  	intent.addCategory(Intent.CATEGORY_DEFAULT);
  	intent.putExtra(EXTRA_FILENAME, filename);
  	broadcaster.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously on the worker thread, so readStatus sees the new value once this
   * returns.
   */
  private void saveStatus(String key, PlaylistStatus value) {
    SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        editor.commit();
      }
    }
  }
}

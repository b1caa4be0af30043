/*
 * An IntentService that loads, expands and saves Playlist objects on its worker thread and reports
 * each outcome through local broadcasts. The working playlist lives in a static field that callers
 * reach through getCurrentPlaylist and setCurrentPlaylist. Expand and save act on it, and a
 * successful load or expand replaces it. Each status change goes both to a volatile field and to a
 * private SharedPreferences file, so static helpers can read progress from any ContextWrapper.
 * Cancel requests arrive through onStartCommand on the main thread and flag the running loader or
 * builder, and the worker checks those flags after each step.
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

public class Radio72880_PlaylistManager extends IntentService {
  /**
   * ACTION_CANCEL is intercepted in onStartCommand, while the other three actions are dispatched
   * in onHandleIntent.
   */
  public static final String ACTION_CANCEL = "com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.action.CANCEL";
  public static final String ACTION_LOAD = "com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.action.LOAD";
  public static final String ACTION_EXPAND = "com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.action.EXPAND";
  public static final String ACTION_SAVE = "com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.action.SAVE";

  /**
   * Error broadcasts always carry EXTRA_STATUS, and carry the filename and playlist id only when
   * they are known.
   */
  public static final String BROADCAST_ERROR = "com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.broadcast.ERROR";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.broadcast.PLAYLIST_SAVED";

  /**
   * The four *_RES_ID extras name string-array resources that are read only by the expand action.
   */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_FILENAME = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID";
  /**
   * A value of zero or less disables the freshness check in loadPlaylist; if the extra is absent,
   * the load action uses one day.
   */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_STATUS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID";

  /**
   * This prefix matches the action and broadcast constants but not the EXTRA_ keys, which lack the
   * "Radio72880." segment.
   */
  public static String getActionPrefix() {
    return "com.mivorio.dev396765.app392115.Radio72880.PlaylistManager.";
  }

  /**
   * The field is static so the playlist outlives each service instance; the service stops once its
   * queue is empty.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;
  /**
   * These fields are volatile because onStartCommand writes them on the main thread while
   * onHandleIntent reads them on the worker thread.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder builder;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * This in-memory copy feeds the EXTRA_STATUS of broadcasts, and setStatus mirrors it to
   * preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Radio72880_PlaylistManager() {
    super("Radio72880_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Every broadcast helper uses this instance, so it must be set before any intent is handled.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * These helpers read the persisted status rather than a live instance, so they report the last
   * value written, even after the service has stopped.
   */
  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A max age of 0L disables the age check in loadPlaylist, so a loaded file is accepted whatever
   * its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio72880_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Cancel is handled here because the worker thread may be busy with an earlier intent. The
    // cancel intent is still queued by super, but onHandleIntent has no branch for it.
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (builder != null) {
          builder.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist plA;
        Playlist[] playlistA;

        // Expanding needs a playlist that was loaded or set earlier; without one the error
        // broadcast has neither filename nor id.
        plA = currentPlaylist;
        if (plA == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          final String plId = plA.id;

          // The ids default to 0, and getStringArray throws Resources.NotFoundException for an id
          // that does not exist, so callers must supply all four.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename passes this test. For example, filename null and the flag true give
          // saveToFile true, and savePlaylist then reports ERROR_SAVING.
          final boolean saveToFile = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

          Playlist[] playlistA2;
          // A one-element array holds the built playlist, or null when any step yields nothing.
          playlistA2 = new Playlist[1];

          // The cancel flag is checked once before building; cancellation during the build is
          // caught through builder.isCancelled below.
          if (cancelled) {
            playlistA2[0] = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, plA.id);
          } else {
            //Initialize the PlaylistBuilder
            //1) Make sure we have a plA
            if (plA == null) {
              playlistA2[0] = null;
            } else {
              //2) Get the Resources instance from the Context
              Resources resources = getResources();
              if (resources == null) {
                playlistA2[0] = null;
              } else {
                // The builder is stored in the field so onStartCommand and onDestroy can cancel it
                // mid-build.
                builder = new Playlist.PlaylistBuilder(plA.id, plA.title);
                if (builder == null) {
                  playlistA2[0] = null;
                } else {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  // The metadata is copied from the current playlist so the expanded version keeps
                  // it.
                  builder.description = plA.description;
                  builder.author = plA.author;
                  builder.imageUrl = plA.imageUrl;
                  builder.copyright = plA.copyright;
                  playlistA2[0] = builder.addTracks(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          }

          if (builder != null && builder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, plId);
          } else {
            playlistA = playlistA2;
            if (playlistA[0] != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService receives the playlist as it was before expansion, because
              // currentPlaylist is replaced only below.
              AudioService.onPlaylistExpanded(plA);
              if (playlistA[0] != null) {
                Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_EXPANDED);
                intent2.addCategory("android.intent.category.DEFAULT");
                // currentPlaylist is replaced before sending, so receivers calling
                // getCurrentPlaylist see the expanded playlist.
                currentPlaylist = playlistA[0];
                intent2.putExtra(EXTRA_PLAYLIST_ID, playlistA[0].id);
                broadcastManager.sendBroadcast(intent2);
              }
              // The save runs after the expanded broadcast and moves the status on to SAVING and
              // then SAVED or ERROR_SAVING.
              if (saveToFile) {
                savePlaylist(playlistA[0], filename);
              }
            } else if (!cancelled) {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, plId);
            }
          }
        }
      } else if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // defaults to one day
        final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

        Playlist currentPlaylist;
        // For an empty filename the error carries that filename; for a null one it carries none.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or at
          // LOADING when the loader is cancelled or reports failure without throwing.
          currentPlaylist = loadPlaylist(filename, maxAgeMillisecs);
          // Any of three cancel sources turns the result into CANCELLED_LOADING, even if a
          // playlist was loaded.
          if (!cancelled && (loader == null || !loader.isCancelled()) && (builder == null || !builder.isCancelled())) {
            if (currentPlaylist != null) {
              if (currentPlaylist != null) {
                Intent intent2 = new Intent();
                intent2.setAction(BROADCAST_PLAYLIST_LOADED);
                intent2.addCategory("android.intent.category.DEFAULT");
                // The class name is needed here because the local variable shadows the static
                // field.
                Radio72880_PlaylistManager.currentPlaylist = currentPlaylist;
                intent2.putExtra(EXTRA_FILENAME, filename);
                intent2.putExtra(EXTRA_PLAYLIST_ID, currentPlaylist.id);
                broadcastManager.sendBroadcast(intent2);
              }
            } else {
              // EXTRA_STATUS tells receivers why nothing loaded: STALE, NOT_FOUND, ERROR_LOADING,
              // or LOADING when the loader failed without an exception.
              Intent intent2 = new Intent();
              intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              intent2.addCategory("android.intent.category.DEFAULT");
              intent2.putExtra(EXTRA_STATUS, status.name());
              intent2.putExtra(EXTRA_FILENAME, filename);
              broadcastManager.sendBroadcast(intent2);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        }
      } else if (ACTION_SAVE.equals(action)) {
        // Save writes the static current playlist, and a null playlist or filename produces an
        // ERROR_SAVING broadcast.
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
    }
  }

  @Override
  public void onDestroy() {
    // savePlaylist reuses the loader field, so it is skipped while SAVING to avoid marking an
    // ongoing save as cancelled.
    if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
      loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    }
    if (builder != null && (builder.isRunning() || builder.isPending())) {
      builder.cancel();
    }
    super.onDestroy();
  }

  /**
   * Returns UNKNOWN when nothing has been stored; a stored name that matches no constant makes
   * valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev396765.app392115.Radio72880.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
      String string = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
      playlistStatus = PlaylistStatus.valueOf(string);
    }
    return playlistStatus;
  }


  /**
   * The time is read before load, so the age is measured from the start of the load. For example,
   * with a max age of 86400000 and a timestamp two hours old, the age is 7200000, which gives
   * FRESH. A future timestamp gives a negative age and so STALE, unless the max age is zero or
   * less.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      PlaylistStatus result;
      try {
        long now = System.currentTimeMillis();
        loader.load(this, filename);
        // A cancelled or failed load returns null and leaves the status unchanged.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          Playlist.PlaylistLoader playlistLoader = loader;
          long lastModified = playlistLoader.timestamp;
          long ageMillisecs = now - lastModified;
          if (maxAgeMillisecs <= 0 || ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs) {
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
        // Returning inside try skips the setStatus below, so only the two caught exceptions reach
        // it.
        return playlist;
      } catch (FileNotFoundException e) {
        result = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        result = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(result);
    }
    return playlist;
  }

  /**
   * The field is set before the preferences write, so broadcastError sees the new value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatus("STATUS", status);
  }

  private void saveStatus(String prefsKey, PlaylistStatus status) {
    SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev396765.app392115.Radio72880.PlaylistManager", Context.MODE_PRIVATE);
    if (sharedPreferences != null) {
      SharedPreferences.Editor editor = sharedPreferences.edit();
      if (editor != null) {
        editor.putString(prefsKey, status.name());
        // commit writes synchronously, so readStatus sees the new value once setStatus returns.
        editor.commit();
      }
    }
  }

  private void savePlaylist(Playlist playlist, String filename) {
    PlaylistStatus result;
    if (playlist == null || filename == null || "".equals(filename)) {
      result = PlaylistStatus.ERROR_SAVING;
    } else {
      setStatus(PlaylistStatus.SAVING);
      // The previous loader is replaced by one wrapping the playlist to save, which is why
      // onDestroy checks for SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        // Returning here skips the error status and broadcast at the end.
        broadcastPlaylistSaved(filename);
        return;
      } catch (IOException e) {
        e.printStackTrace();
        result = PlaylistStatus.ERROR_SAVING;
      }
    }
    setStatus(result);
    broadcastError(filename, null);
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * The status comes from the instance field, so callers must call setStatus before broadcasting.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }
}

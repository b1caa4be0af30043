/*
 * Runs playlist work off the main thread, handling queued intents one at a time: LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist with tracks from
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static isExpanding-style
 * helpers can read progress from other components. Results go out as local broadcasts, and the
 * loaded or expanded playlist is kept in the static currentPlaylist that other code reads through
 * getCurrentPlaylist. A CANCEL intent is handled in onStartCommand on the main thread, so it can
 * flag work that is already running in onHandleIntent.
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

public class Radio72876_PlaylistManager extends IntentService {
   private static final String EXTRA_FILENAME = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME";
   private static final String EXTRA_MAX_AGE = "com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS";
   /**
    * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day, which still fits in int arithmetic; it applies
    * only when a LOAD intent carries no EXTRA_MAX_AGE.
    */
   private static final long DEFAULT_MAX_AGE = 24 * 60 * 60 * 1000;
   /**
    * Action and broadcast names both start with the string getActionPrefix returns, while the
    * EXTRA_ names do not.
    */
   private static final String ACTION_BASE = "com.mivorio.dev396765.app392115.Radio72876.PlaylistManager.action.";
   private static final String BROADCAST_BASE = "com.mivorio.dev396765.app392115.Radio72876.PlaylistManager.broadcast.";
   private static final String ACTION_LOAD = ACTION_BASE + "LOAD";

   private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID";
   private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID";
   private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   private static final String ACTION_EXPAND = ACTION_BASE + "EXPAND";

   private static final String ACTION_SAVE = ACTION_BASE + "SAVE";

   private static final String ACTION_CANCEL = ACTION_BASE + "CANCEL";

   private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev396765.app392115.PlaylistManager.extra.PLAYLIST_ID";
   private static final String EXTRA_STATUS = "com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS";

   private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
   private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";

   private static final String PLAYLIST_MANAGER_PREFS_NAME = "com.mivorio.dev396765.app392115.Radio72876.PlaylistManager";
   private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

   private LocalBroadcastManager localBroadcastManager;

   /**
    * These are volatile because the worker thread assigns them while onStartCommand and onDestroy
    * read and cancel them on the main thread.
    */
   private volatile Playlist.PlaylistLoader playlistFile;
   private volatile Playlist.PlaylistBuilder playlistBuilder;
   /**
    * This is static, so it outlives the service instance and is shared with the static accessors
    * below; it is replaced only by the two success broadcasts and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;
   private volatile boolean cancelled;
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Radio72876_PlaylistManager() {
      super("Radio72876_PlaylistManager");
   }

   /**
    * Receivers can match every action and broadcast name of this service by this prefix.
    */
   public static String getActionPrefix() {
      return "com.mivorio.dev396765.app392115.Radio72876.PlaylistManager.";
   }

   /**
    * A max age of 0 makes loadPlaylist accept the file however old its timestamp is.
    */
   static Intent createLoadIntent(Context context, String filename) {
      Intent msgIntent = new Intent(ACTION_LOAD, null, context, Radio72876_PlaylistManager.class);
      msgIntent.putExtra(EXTRA_FILENAME, filename);
      msgIntent.putExtra(EXTRA_MAX_AGE, 0L);
      return msgIntent;
   }

   @Override
   public void onCreate() {
      super.onCreate();
      localBroadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // While saving, playlistFile holds the loader that savePlaylist created for writing, so it
      // is left alone rather than marked cancelled.
      if ((status != PlaylistStatus.SAVING) && (playlistFile != null)) {
         if (playlistFile.isRunning() || playlistFile.isPending()) {
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }
      }

      if ((playlistBuilder != null) && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
         playlistBuilder.cancel();
      }

      super.onDestroy();
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // This runs before the intent is queued, so a cancel reaches a LOAD or EXPAND that is still
      // in progress; the intent is still passed to super and later reaches onHandleIntent, which
      // ignores it.
      if (intent != null) {
         if (ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
               playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistBuilder != null) {
               playlistBuilder.cancel();
            }
            stopSelf();
         }
      }
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null) {
         return;
      }

      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) {
         setStatus(PlaylistStatus.LOADING);

         final String filename = intent.getStringExtra(EXTRA_FILENAME);
         final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
         // A missing or empty filename fails at once with ERROR_LOADING and never creates a
         // loader.
         if ((filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
            return;
         }

         Playlist playlist = loadPlaylist(filename, maxAgeMillis);
         // Cancellation is checked only after the load returns, and it wins over any status
         // loadPlaylist set, giving CANCELLED_LOADING.
         if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
         }
         // A null result covers stale, not-found and I/O-error cases, and also a failed load,
         // which leaves status at LOADING; the NOT_LOADED broadcast carries whichever status name
         // was set.
         if (playlist != null) {
            broadcastPlaylistLoaded(filename, playlist);
         } else {
            broadcastPlaylistNotLoaded(filename);
         }
      } else if (ACTION_EXPAND.equals(action)) {
         setStatus(PlaylistStatus.EXPANDING);

         Playlist playlist = currentPlaylist;
         if (playlist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
         }

         String playlistId = playlist.id;
         // A missing resource extra defaults to 0 and is passed to getStringArray as it is.
         int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
         int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
         int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
         int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

         String filename = intent.getStringExtra(EXTRA_FILENAME);
         // Only an empty filename blocks saving; a null filename still sets the flag, and
         // savePlaylist then reports ERROR_SAVING.
         boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

         Playlist newPlaylist = null;
         // A cancel that arrives before building leaves newPlaylist null, and the final else-if
         // then skips a second error broadcast.
         if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
         } else if (playlist != null) {
            Resources res = this.getResources();
            if (res != null) {
               // Only id and title go to the constructor; the other metadata is copied onto the
               // builder before the tracks are added.
               playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
               if (playlistBuilder != null) {
                  String[] audioFiles = res.getStringArray(filesResId);
                  String[] audioFileTitles = res.getStringArray(titlesResId);
                  String[] audioFileDescriptions = res.getStringArray(descriptionsResId);
                  String[] audioFileTrackTypes = res.getStringArray(trackTypesResId);

                  playlistBuilder.description = playlist.description;
                  playlistBuilder.copyright = playlist.copyright;
                  playlistBuilder.author = playlist.author;
                  playlistBuilder.imageUrl = playlist.imageUrl;

                  newPlaylist = playlistBuilder
                     .addTracks(audioFiles, audioFileTitles, audioFileDescriptions, audioFileTrackTypes)
                     .build();
               }
            }
         }

         // A cancel during build takes priority over any playlist that build returned.
         if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
         }
         if (newPlaylist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            // broadcastPlaylistExpanded also makes newPlaylist the current playlist, and the
            // optional save afterwards writes newPlaylist directly.
            broadcastPlaylistExpanded(newPlaylist);
            if (saveAfterExpanding) {
               savePlaylist(newPlaylist, filename);
            }
         } else if (!cancelled) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
         }
      } else if (ACTION_SAVE.equals(action)) {
         setStatus(PlaylistStatus.SAVING);

         final String filename = intent.getStringExtra(EXTRA_FILENAME);

         // A null currentPlaylist or a bad filename ends in ERROR_SAVING inside savePlaylist.
         savePlaylist(currentPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
         // Cancellation is handled in onStartCommand
      }
   }

   /**
    * The loader is stored in playlistFile so cancels can reach it, and now is read before loading.
    * For example, with maxAgeMillis 86,400,000 and a timestamp two hours before now, age is
    * 7,200,000, giving FRESH; a timestamp after now makes age negative and STALE unless
    * maxAgeMillis is 0 or less.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillis) {
      Playlist playlist = null;
      final Playlist.PlaylistLoader newFile = playlistFile = new Playlist.PlaylistLoader();
      if (newFile != null) {
         try {
            long now = System.currentTimeMillis();
            playlistFile.load(this, filename);
            // A cancelled or failed load leaves status unchanged and returns null.
            if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
               long age = now - playlistFile.timestamp;
               // A non-positive max age accepts a playlist of any age
               if (maxAgeMillis <= 0 || ((age >= 0) && (age <= maxAgeMillis))) {
                  playlist = playlistFile.getPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
                  // Only a fresh playlist is passed to AudioService; currentPlaylist is set later
                  // by broadcastPlaylistLoaded.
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

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * These helpers read the persisted status, not the instance field, so they work without a
    * running service.
    */
   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
   }

   /**
    * This sets currentPlaylist before sending, so receivers that read getCurrentPlaylist see the
    * new playlist.
    */
   private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
      if (playlist != null) {
         Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_LOADED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         currentPlaylist = playlist;
         intent.putExtra(EXTRA_FILENAME, filename);
         intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         localBroadcastManager.sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistExpanded(Playlist playlist) {
      if (playlist != null) {
         Intent intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         currentPlaylist = playlist;
         intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
         localBroadcastManager.sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistNotLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      intent.putExtra(EXTRA_FILENAME, filename);
      localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Every failure and cancel path uses this one action; EXTRA_STATUS, taken from the status
    * already set, tells receivers which case occurred.
    */
   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_BASE + "ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      localBroadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_FILENAME, filename);
      localBroadcastManager.sendBroadcast(intent);
   }

   /**
    * Returns UNKNOWN when no status was ever written; a stored name that matches no constant makes
    * valueOf throw IllegalArgumentException.
    */
   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences settings = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
      if (settings != null) {
         if (settings.contains(PLAYLIST_MANAGER_STATUS_KEY)) {
            String value = settings.getString(PLAYLIST_MANAGER_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(value);
         }
      }
      return status;
   }

   /**
    * The field and the stored value change together, so the in-process broadcasts and readStatus
    * report the same state.
    */
   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      writeStatus(PLAYLIST_MANAGER_STATUS_KEY, status);
   }

   private void writeStatus(String key, PlaylistStatus newStatus) {
      SharedPreferences settings = getSharedPreferences(PLAYLIST_MANAGER_PREFS_NAME, MODE_PRIVATE);
      if (settings != null) {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null) {
            editor.putString(key, newStatus.name());
            // commit writes synchronously on the worker thread, so a readStatus call made
            // afterwards sees the new value; its result is ignored.
            editor.commit();
         }
      }
   }

   /**
    * playlistFile is replaced with a loader that wraps the playlist, and the SAVING status keeps
    * onDestroy from cancelling it. A null playlist, a null or empty filename, or an IOException
    * from save all end in ERROR_SAVING plus an error broadcast with the filename.
    */
   private void savePlaylist(Playlist playlist, String filename) {
      boolean success = false;
      if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
         setStatus(PlaylistStatus.SAVING);
         playlistFile = new Playlist.PlaylistLoader(playlist);
         if (playlistFile == null) {
            return;
         }
         try {
            playlistFile.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            success = true;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      if (!success) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
}

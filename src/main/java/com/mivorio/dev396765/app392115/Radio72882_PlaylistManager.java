package com.mivorio.dev396765.app392115;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio72882_PlaylistManager extends IntentService {
	/**
	 * The name of the radio this playlist manager belongs to; it is part of the action prefix
	 */
	private static final String RADIO = "Radio72882";

	/**
	 * The broadcast manager used to handle communication with the activity
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The prefix to use for this service's actions and broadcasts
	 */
	private static final String ACTION_PREFIX =
			"com.mivorio.dev396765.app392115." + RADIO + ".PlaylistManager.";

	/**
	 * The prefix to use for this service's intent extras
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app392115.PlaylistManager.";

	/**
	 * The name of the settings file that holds the persisted status
	 */
	private static final String PREFS_NAME = "com.mivorio.dev396765.app392115." + RADIO + ".PlaylistManager";
	
	/**
	 * The intent action to start this service with if the playlist is to be loaded
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

	/**
	 * The intent action to start this IntentService with if the playlist should be expanded
	 * using the files, titles and descriptions passed to it in the intent's extras
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

	/**
	 * The intent action to start this IntentService with if the current playlist should be saved
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	/**
	 * The intent action to start this IntentService with if the current playlist loading/expansion should be canceled
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * Intent extra that holds the name of the file where the playlist information should be loaded from 
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	/**
	 * Intent extra that holds the maximum number of milliseconds old that the playlist's meta-data
	 * can be before the playlist is considered to be stale.
	 *
	 * This extra defaults to one day; a value of zero or less means that the meta-data
	 * is never considered to be stale.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS"; 

	/**
	 * Intent extra that holds the resource ID of the string array that contains the list of sound file resource file
	 * names for which there are associated title and description strings
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/**
	 * Intent extra that holds the resource ID of the string array that contains a list of titles for the
	 * sound files listed in the string array identified by {@link #EXTRA_FILES_RES_ID}
	 */
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/**
	 * Intent extra that holds the resource ID of the string array that contains a list of descriptions for the
	 * sound files listed in the string array identified by {@link #EXTRA_FILES_RES_ID}
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent extra that holds the resource ID of the string array that contains the list of track types
	 * for the sound files listed in the string array identified by {@link #EXTRA_FILES_RES_ID}
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Intent extra that indicates whether an expanded playlist should be saved after it is expanded
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING"; 

	/**
	 * Stores the current playlist status in the case where the service is stopped and restarted
	 */
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Intent extra that holds the name of the current status
	 */
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * a local broadcast sent when the playlist manager has deserialized a previously saved playlist;
	 * the activity can then enable the playlist related options
	 */
	private static final String ACTION_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	/**
	 * a local broadcast sent when a previously saved playlist file could not be found or load;
	 * the activity may need to tell this service to refresh the playlist cache
	 */
	private static final String ACTION_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * a local broadcast sent when the playlist manager has finished expanding a playlist
	 */
	private static final String ACTION_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	/**
	 * a local broadcast sent when the playlist manager has finished saving a playlist;
	 * the {@link #EXTRA_FILENAME} extra indicates the file name that was used to save it
	 */
	private static final String ACTION_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * a local broadcast sent when there is an error loading, expanding or saving the playlist;
	 * the {@link #EXTRA_STATUS}, {@link #EXTRA_FILENAME} and {@link #EXTRA_PLAYLIST_ID}
	 * extras give additional details and status
	 */
	private static final String ACTION_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * The playlist loader that was last used to load or save a playlist
	 */
	private volatile Playlist.PlaylistLoader loader;

	/**
	 * The playlist builder that was last used to expand the playlist's files, titles and descriptions
	 * into the playlist's track list
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * The current status of the last or current operation
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * The current playlist or null if there is none 
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Intent extra that holds the ID of the playlist
	 */
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	// Misc attributes
	/** Set once a cancel intent has been received; pending loads and expansions
	 *  will then not be reported as finished.
	 */
	private volatile boolean cancelled;

	
	public Radio72882_PlaylistManager() {
		// This name is given to the worker thread that runs onHandleIntent.
		super("Radio72882_PlaylistManager");
	}

	/**
	 * Creates an intent for loading the playlist stored in the specified file;
	 * the playlist is loaded regardless of its age
	 * 
	 * @param context the context to use to create the intent
	 * @param fileName the name of the file that the playlist should be loaded from
	 * 
	 * @return an intent that can be used to load the playlist via a call to
	 * {@link Context#startService(android.content.Intent)}
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent load = new Intent(ACTION_LOAD, null, context, Radio72882_PlaylistManager.class);
		load.putExtra(EXTRA_FILENAME, fileName);
		// Zero overrides the one-day default that onHandleIntent applies when this extra is
		// missing, so the age check is skipped.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS,
					0L); // no maximum age
		return load;		
	}
	
	/**
	 * Tries to load a playlist from a file created by a previous save,
	 * but only if it is fresher than the specified maximum age;
	 * if the playlist cannot be loaded or if it is stale,
	 * this method sets the status accordingly and returns null.
	 *
	 * @param filename the name of the file that the playlist will be loaded from
	 *
	 * @param maxAgeMillis the maximum number of milliseconds that the loaded playlist
	 * may be old; zero or less means that it is never stale
	 *
	 * @return the loaded playlist or null if it could not be loaded,
	 * if loading was cancelled or if it is stale
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus newStatus;
			// FileNotFoundException is a subclass of IOException, so its catch must come first to
			// get its own NOT_FOUND status.
			try {
				// try to load the playlist; record the current time for comparison purposes
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null without calling setStatus, so the status
				// stays as the caller last set it.
				if (loader.isCancelled() || loader.hasFailed())
					return null;
				
				// if the timestamp is too old, don't use the playlist
				long timeDiff = now - loader.timestamp; 
				// A playlist counts as stale only when maxAgeMillis is positive. A timestamp later
				// than now also counts as stale. For example, with the one-day default of
				// 86,400,000 ms, a file saved 25 hours ago gives timeDiff 90,000,000, which is
				// above the limit, so the status becomes STALE.
				if ((maxAgeMillis > 0) && ((timeDiff < 0) || (timeDiff > maxAgeMillis))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				result = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// The audio service is notified only for a fresh load, after the status becomes
				// FRESH.
				AudioService.onPlaylistLoaded(result);
				return result;
			}
			catch(FileNotFoundException f) {
				// don't print this exception, because the file is missing
				// until a playlist has been saved
				newStatus = PlaylistStatus.NOT_FOUND;
			}
			catch(IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// NOT_FOUND and ERROR_LOADING both fall through to return null.
			setStatus(newStatus);
		}
		return result;
	}

	/**
	 * Returns the last stored status from the {@link #PREFS_NAME} settings file or
	 * {@link PlaylistStatus#UNKNOWN} if it can't be otherwise retrieved.
	 *
	 * @return the last status stored in the settings file or {@link PlaylistStatus#UNKNOWN}
	 * if one could not be retrieved
	 */
	static PlaylistStatus readStatus(ContextWrapper c) {
		// The status is read from the settings file rather than from the field, so the static
		// isBusy and isExpanding checks work without a service instance. A status written by a
		// process that stopped mid-operation stays until the next setStatus.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = c.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs) != null) {
			// Load the persisted status name from the settings file;
			// if none is found, return UNKNOWN 
			if (prefs.contains(PREF_STATUS)) {
				// This parses the name stored by putStatus. Renaming or removing an enum constant
				// makes valueOf throw IllegalArgumentException for a name persisted earlier.
				result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	/**
	 * Returns the prefix used for this service's actions and broadcasts.
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Sets the current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns true if the playlist manager has received an intent to expand the playlist
	 * and has not yet finished.
	 *
	 * @return true if an expand operation is in progress
	 *
	 * @see #readStatus(android.content.ContextWrapper)
	 */
	static boolean isExpanding(ContextWrapper c) {
		return (readStatus(c) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the playlist manager has received an intent to load the playlist
	 * or if it has received an intent to expand the playlist but has not yet finished.
	 *
	 * @return true if a load or expand operation is in progress
	 *
	 * @see #readStatus(android.content.ContextWrapper)
	 */
	static boolean isBusyLoading(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		// EXPANDING counts as loading because an expansion replaces the current playlist.
		return ((s == PlaylistStatus.LOADING) || (s == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Returns true if the playlist manager has received an intent to expand the playlist
	 * or an intent to save the playlist and has not yet finished.
	 *
	 * @return true if a save or expand operation is in progress
	 *
	 * @see #readStatus(android.content.ContextWrapper)
	 */
	static boolean isBusySaving(ContextWrapper c) {
		PlaylistStatus s = readStatus(c);
		// EXPANDING counts as saving because an expansion can end with a save when requested.
		return ((s == PlaylistStatus.SAVING) || (s == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		// This is created before any intent is handled, because every broadcast in this class uses
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * {@inheritDoc}
	 *
	 * Unless a playlist is being saved, a load in progress is cancelled
	 * before destroying the service; an expansion in progress is always cancelled.
	 *
	 */
	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader holds the playlist being written by savePlaylist,
		// and it is left to finish. Any other pending or running loader is cancelled.
		if (((status != PlaylistStatus.SAVING)) &&
			(loader != null) && ((loader.isPending()) || (loader.isRunning())))
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}
	
	/**
	 * Performs the operation requested by the specified intent.
	 *
	 * Valid intent actions currently include:
	 *
	 * <br/>{@link #ACTION_LOAD}
	 * <br/>{@link #ACTION_EXPAND}
	 * <br/>{@link #ACTION_SAVE}
	 * <br/>{@link #ACTION_CANCEL}
	 *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only to intents that omit the extra;
				// createLoadIntent always sets it to zero.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename skips loading and reports ERROR_LOADING. A null
				// filename is left out of the error broadcast.
				if ((filename != null) && (filename.equals("") == false)) {
					final Playlist newPlaylist = loadPlaylist(filename, maxAge);
					// The result is reported only if nothing was cancelled. The expander field
					// also persists from earlier expands, and a cancelled expander suppresses this
					// load's broadcast as well.
					if ((cancelled == false) && ((loader == null) || (loader.isCancelled() == false)) &&
							((expander == null) || (expander.isCancelled() == false))) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								// send a local broadcast to the activity
								// so that it can set up the playlist adapters
								Intent broadcast = new Intent();
								broadcast.setAction(ACTION_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);

								// the loaded playlist becomes the current one
								currentPlaylist = newPlaylist; 

								broadcast.putExtra(EXTRA_FILENAME, filename);
								broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						else {
							// let the activity know that no playlist was loaded
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcast);
						}						
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// get a handle to the current playlist
				Playlist currentPlaylist = Radio72882_PlaylistManager.currentPlaylist;
				if (currentPlaylist != null) {
					String playlistId = currentPlaylist.id;

					// resource IDs of the string arrays the playlist is expanded from
					int res_files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int res_titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int res_desc = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int res_types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					Playlist expandedPlaylist = null;
					String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check. savePlaylist then rejects it and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(saveFilename)) &&
								(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
					// Cancellation is checked only once before building. A cancel that arrives
					// during the build is seen through expander.isCancelled below.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else {  
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
							if (expander != null) {
								String[] trackFiles = res.getStringArray(res_files);
								String[] trackTitles = res.getStringArray(res_titles);
								String[] trackDescriptions = res.getStringArray(res_desc);
								String[] trackTypes = res.getStringArray(res_types);
								expander.description = currentPlaylist.description;
								expander.author = currentPlaylist.author;
								expander.imageUrl = currentPlaylist.imageUrl;
								expander.copyright = currentPlaylist.copyright;
								expandedPlaylist = expander.addTracks(trackFiles, trackTitles, trackDescriptions, trackTypes).build();
							}
						}
					}
					
					// A cancelled expander takes precedence over a built playlist, which is then
					// discarded.
					if ((expander != null) && (expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// let the audio service know about the playlist that was expanded
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (expandedPlaylist != null) {
							// send a local broadcast to the activity
							// so that it can set up the playlist adapters
							Intent broadcast = new Intent();
							broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// the expanded playlist becomes the current one
							Radio72882_PlaylistManager.currentPlaylist = expandedPlaylist; 

							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
											
						// save the expanded playlist if requested
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, saveFilename);
					}
					else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// SAVING is set before savePlaylist runs. This keeps onDestroy from cancelling the
				// loader that writes the file.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);				
				// This saves the static current playlist. If there is none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand()
			}
		}
	}

	/**
	 * Handles the {@link #ACTION_CANCEL} intent as soon as it is received: this method
	 * sets the cancelled flag that is checked in {@link #onHandleIntent(android.content.Intent)},
	 * cancels any load or expansion in progress and stops the service.
	 *
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the intent arrives, while
		// onHandleIntent handles intents one at a time on the worker thread. Cancellation must
		// therefore happen here to reach a load or expansion that is already running.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// Only this line sets the flag, and nothing clears it. Every later load or expand
			// handled by this instance reports as cancelled; a new instance starts with it false.
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (expander != null)
				expander.cancel();
			// Stopping the service runs onDestroy, which again cancels any loader or expander
			// still pending or running.
			stopSelf();
		}
		// The cancel intent is still queued, and onHandleIntent ignores it when it reaches the
		// head of the queue.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Sets the current status of the playlist manager and persists it
	 * in the settings file.
	 *
	 * @param current the current status
	 */
	private void setStatus(PlaylistStatus current) {
		// The field is volatile because onDestroy reads it on the main thread while the worker
		// thread writes it.
		status = current;
		putStatus(PREF_STATUS, current);
	}

	/**
	 * Broadcasts that an error has occurred while loading, expanding or saving the playlist.
	 *
	 * This broadcast is sent using the local manager, so it will not be received
	 * by any other application.
	 *
	 * The fields included with the intent depend on the type of error: an error
	 * when loading or saving has a filename, an error while expanding
	 * has the playlist ID (if known).
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();

		// add the action, category and status to the broadcast;
		// include the playlist filename and the playlist ID if known
		broadcast.setAction(ACTION_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries whatever status was set last, so callers must call setStatus
		// before broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		// send the broadcast using the local manager, which means that it
		// will not be received by any other apps
		broadcastManager.sendBroadcast(broadcast);
	}
	
	/**
	 * Serializes the specified playlist object to the given file.
	 *
	 * @param newPlaylist the playlist to save
	 * @param newFilename the name of the file to save it to
	 */
	private void savePlaylist(Playlist newPlaylist,
			String newFilename) {
		if ((newPlaylist != null) && (newFilename != null) && (!newFilename.equals(""))) {
			// set the current status to indicate the playlist is being saved
			setStatus(PlaylistStatus.SAVING);
			// This replaces the loader field, so cancel and onDestroy now act on this save loader.
			loader = new Playlist.PlaylistLoader(newPlaylist);
			if (loader == null)
				return;
			try {
				loader.save(this, newFilename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(newFilename);
				return;
			}
			catch(IOException e) {
				e.printStackTrace();
			}
		}
		// This is reached both for missing arguments and after a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(newFilename, null);
	}
	
	/**
	 * Broadcasts that the current playlist has saved to the specified filename.
	 *
	 * This broadcast is sent using the local manager, so it will not be received
	 * by any other application.
	 */
	private void broadcastPlaylistSaved(String newFilename) {
		Intent broadcast = new Intent();
			
		// add the action, category and file name to the broadcast
		broadcast.setAction(ACTION_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, newFilename);

		// send the broadcast using the local manager, which means that it
		// will not be received by any other apps
		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * Helper method to store the specified playlist status in the {@link #PREFS_NAME}
	 * settings file so that it can be recovered if the service is stopped and restarted.
	 *
	 * @param pref the name of the key in the settings file to put the playlist status under
	 *
	 * @param value the status to store under the key
	 */
	private void putStatus(String pref, PlaylistStatus value) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((prefs) != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(pref, value.name());
				// commit() stores the value synchronously before returning. Readers of readStatus
				// therefore see each status change as soon as setStatus returns.
				editor.commit();
			}
		}
	}

	/**
	 * Returns the current playlist or null if there is none.
	 *
	 * @return the current playlist in local memory
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

}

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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio76546_PlaylistManager extends IntentService {
	private static final String ACTION_PREFIX = "com.mivorio.dev396765.app392115.Radio76546.PlaylistManager.";
	/** Prefix of the extra keys; unlike the actions it carries no radio name. */
	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app392115.PlaylistManager.";
	/** Load playlist action.
	 * <p/>
	 * Use this with the extras defined below.
	 * <p/>
	 */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/** Expand playlist action.
	 * <p/>
	 * Use this with the extras defined below.
	 * <p/>
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	/** Save playlist action.
	 * <p/>
	 * Use this with the extras defined below.
	 * <p/>
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	/** Cancel load/save action.
	 * <p/>
	 * Use this to cancel any currently running load or save tasks.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	/** Filename extra.
	 * <p/>
	 * A filename must be supplied when an Intent with action = {@link #ACTION_LOAD} or
	 * {@link #ACTION_SAVE}.
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/** A boolean indicating whether to save a file of the playlist after fully expanding it. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	/** Maximum age of file in milliseconds. Default value is {@value #ONE_DAY}. */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	/** Resource ID for an array of source file names. */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/** Resource ID for an array of track titles. */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	/** Resource ID for an array of track descriptions. */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	/** Resource ID for an array of track types. */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	/** Name of the manager's current status. */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	/** Playlist ID extra. */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";


	/** Intent action. The playlist manager broadcasts this intent when it has
	 * loaded a playlist file. See also the {@link #EXTRA_PLAYLIST_ID} and
	 * {@link #EXTRA_FILENAME} extras. */
	public static final String BCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/** Intent action. The playlist manager broadcasts this intent when it has
	 * expanded a playlist. See also the {@link #EXTRA_PLAYLIST_ID} extra. */
	public static final String BCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	/** Intent action. The playlist manager broadcasts this intent when it has
	 * saved a playlist file. See also the {@link #EXTRA_FILENAME} extra. */
	public static final String BCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	/** Intent action. The playlist manager broadcasts this intent when it has
	 * failed to load a playlist file. See also the
	 * {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME} extras. */
	public static final String BCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	/** Intent action. The playlist manager broadcasts this intent when  any task it is attempting to
	 * perform fails. See also the {@link #EXTRA_PLAYLIST_ID},
	 * {@link #EXTRA_STATUS} and {@link #EXTRA_FILENAME} extras. */
	public static final String BCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/** One minute's worth of milliseconds. */
	private static final long ONE_MINUTE = 60 * 1000;
	/** One day's worth of milliseconds. */
	private static final long ONE_DAY = 24 * 60 * ONE_MINUTE;

	/**
	 * These fields are volatile because the main thread writes them in onStartCommand and
	 * onDestroy while onHandleIntent reads them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so a playlist loaded or expanded by one intent stays available to later expand and
	 * save intents.
	 */
	private static Playlist currentPlaylist;

	/** Name of shared preferences this service uses internally to save state. */
	private static final String PLAYLIST_MANAGER_SHARED_PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.lastIndexOf('.'));
	/** Key to use for 'status' preference. */
	private static final String STATUS = "STATUS";

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio76546_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns the age check off, so this intent loads the file however old it is;
		// when the extra is absent, onHandleIntent uses ONE_DAY instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a Playlist from a file. If the file is older than {@code maxAgeMillis},
	 * {@code null} is returned.
	 *
	 * @param filename The path of the file to load.
	 * @param maxAgeMillis The maximum age of the file; not checked unless positive.
	 * @return The loaded Playlist, or {@code null} if it couldn't be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Determine current time
                final long now = System.currentTimeMillis();
                // Load the file
                loader.load(this, filename);
				// A cancelled or failed load leaves playlist null, so the caller broadcasts
				// cancellation or not-loaded.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// Abort if file is too old
					if ((0 < maxAgeMillis) && ((age < 0) || (age > maxAgeMillis))) {
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the loaded broadcast goes out from
						// onHandleIntent.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
		return playlist;
	}

	/**
	 * Saves a playlist to a file and broadcasts the result.
	 *
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Starts as true so that a null playlist, an empty filename or an IOException all end in
		// ERROR_SAVING and an error broadcast.
		boolean error = true;
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				error = false;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BCAST_PLAYLIST_EXPANDED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is set before sending, so a receiver calling getCurrentPlaylist
			// gets this playlist.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastLoaded(final Playlist playlist, String filename) {
		if (playlist != null) {
			Intent intent = new Intent();
			intent.setAction(BCAST_PLAYLIST_LOADED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			// Set before sending for the same reason as in broadcastExpanded.
			currentPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(intent);
		}
	}

	private void broadcastSaved(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(final String filename) {
		Intent intent = new Intent();
		intent.setAction(BCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers get the status name, such as STALE or NOT_FOUND, to tell why the load produced
		// no playlist.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError(final String filename, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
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

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Status is kept in shared preferences so other components can query it without binding to the
	 * service. valueOf throws if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(STATUS)) {
			result = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(final ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	public Radio76546_PlaylistManager() {
		super("Radio76546_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running save is not cancelled on destroy; only loads and builds are stopped.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if ((builder != null) && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set before validating the filename, so isLoadingOrExpanding reports true for the
				// whole task.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY);
				if ((filename != null) && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, because onStartCommand runs on
					// the main thread and can flag a cancel while loadPlaylist runs on the worker
					// thread; a cancelled load always reports CANCELLED_LOADING, even if a
					// playlist came back.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((builder != null) && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						broadcastLoaded(playlist, filename);
					} else {
						broadcastNotLoaded(filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Set first so isExpanding and isLoadingOrExpanding report true while the tracks
				// are built.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = getCurrentPlaylist();
				if (source != null) {
					Playlist playlist = null;
					final String playlistId = source.id;
					// Each resource ID extra must be supplied; a missing one reads as 0, which is
					// not a valid resource ID for getStringArray.
					final int files = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int types = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
					} else if (source != null) {
						// Get all the strings from the resources
						Resources resources = getResources();
						if (resources != null) {
							builder = new Playlist.PlaylistBuilder(source.id, source.title);
							if (builder != null) {
								String[] fileArray = resources.getStringArray(files);
								String[] titleArray = resources.getStringArray(titles);
								String[] descriptionArray = resources.getStringArray(descriptions);
								String[] typeArray = resources.getStringArray(types);
								builder.description = source.description;
								builder.author = source.author;
								builder.imageUrl = source.imageUrl;
								builder.copyright = source.copyright;
								playlist = builder.addTracks(fileArray, titleArray, descriptionArray, typeArray).build();
							}
						}
					}
					if ((builder != null) && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(source);
						broadcastExpanded(playlist);
						if (save) {
							savePlaylist(playlist, filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is done in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here, not in onHandleIntent, because IntentService queues intents
			// and would only see the cancel after the running task ended.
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

	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences =
			getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS_NAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes before returning, so a readStatus right after setStatus sees the
				// new value.
				editor.commit();
			}
		}
	}

	/**
	 * Every status change updates both the field and the stored preference, keeping in-process and
	 * cross-component readers in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}
}

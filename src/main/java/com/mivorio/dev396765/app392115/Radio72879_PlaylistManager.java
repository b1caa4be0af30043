/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, and reports each
 * outcome through local broadcasts. Every phase is stored both in the status field and in private
 * SharedPreferences, so the static helpers can query it without a service instance. onHandleIntent
 * dispatches on the action: LOAD runs loadPlaylist then playlistLoaded, EXPAND builds a new
 * playlist from the static currentPlaylist plus string-array resources and may go on to
 * savePlaylist, and SAVE writes currentPlaylist. CANCEL takes effect in onStartCommand on the main
 * thread, through the volatile fields that the worker checks after each step.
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

public class Radio72879_PlaylistManager
		extends IntentService
{
	/**
	 * Holds the last value given to setStatus. It is volatile because onDestroy and broadcastError
	 * read it, and it is written on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Hold the object doing the current work, so that onStartCommand and onDestroy can cancel it
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by CANCEL and never cleared in this class, so any later LOAD or EXPAND handled by this
	 * instance also reports cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	private final static String ACTION_PREFIX = "com.mivorio.dev396765.app392115.Radio72879.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_PREFIX = "com.mivorio.dev396765.app392115.PlaylistManager.extra.";
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private final static String BROADCAST_PILLOAD_PREFIX = "com.mivorio.dev396765.app392115.Radio72879.PlaylistManager.broadcast.";
	public final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PILLOAD_PREFIX + "PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PILLOAD_PREFIX + "PLAYLIST_NOT_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PILLOAD_PREFIX + "PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PILLOAD_PREFIX + "PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = BROADCAST_PILLOAD_PREFIX + "ERROR";

	private static final String PREFERENCES_NAME = "com.mivorio.dev396765.app392115.Radio72879.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * A max age of 0 turns off the freshness check in loadPlaylist, while intents without this
	 * extra get the one-day default read in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String uri)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio72879_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, uri);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. writeStatusPreference stores enum names,
	 * so valueOf can map the string back to a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREFS_STATUS))
		{
			retVal = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return retVal;
	}

	public Radio72879_PlaylistManager()
	{
		super("Radio72879_PlaylistManager");
	}

	/**
	 * This playlist is shared with callers through the static getter and setter. It is replaced
	 * after each successful load and expand.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Radio72879_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so any component with a context can ask
	 * even when the service is not running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean retVal = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
		{
			retVal = true;
		}
		return retVal;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean retVal = false;
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
		{
			retVal = true;
		}
		return retVal;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handling CANCEL here lets it act at once, instead of waiting in the queue behind the
			// load or expand it is meant to stop.
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// Without a start id, stopSelf stops the service no matter which starts are still
				// queued, and that leads to onDestroy.
				stopSelf();
			}
		}
		// The super call still queues the intent, so CANCEL also reaches onHandleIntent, where it
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called by Android when the PlaylistManager is being destroyed. Performs
	 * final clean-up tasks.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any work still in progress; a running save is left alone.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		// The expander is cancelled whatever the status is, unlike the loader above.
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// The status is set before any work, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);

				final String location = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means one day; zero or a negative value disables the age check.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist retVal = null;
				if (location != null && !"".equals(location))
				{
					retVal = loadPlaylist(location, maxAgeMillis);
					// Cancellation wins over any result, even a non-null one. The expander check
					// can match an expander left over from an earlier EXPAND in this instance.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(location, null);
					}
					else
					{
						if (retVal != null)
						{
							playlistLoaded(location, retVal);
						}
						else
						{
							// Here the result is null without cancellation, so the status is
							// NOT_FOUND, STALE or ERROR_LOADING, or still LOADING if the loader
							// reported failure without an exception. The STATUS extra lets
							// receivers tell these apart.
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, location);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
				else
				{
					// A null or empty location means no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(location, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist retVal = null;
				// A local copy, so that a concurrent setCurrentPlaylist cannot swap the playlist
				// partway through expansion.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					// Each resource id defaults to 0, so callers must supply all four for
					// getStringArray to find its arrays.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String location = intent.getStringExtra(EXTRA_FILENAME);
					boolean savePlaylistAfterExpanding = false;
					// A null location also passes this test, and savePlaylist then rejects it with
					// ERROR_SAVING.
					if (!"".equals(location))
					{
						savePlaylistAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// An early check, so a CANCEL that arrived before this intent was handled
					// skips building altogether.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// The builder is created with the source id and title, and the
							// remaining metadata is copied across below, before the resource
							// tracks are added.
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null)
							{
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.copyright = playlist.copyright;
								retVal = expander
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else
					{
						if (retVal != null)
						{
							// playlistExpanded makes retVal the current playlist before it is
							// saved, so a later SAVE writes the same list.
							playlistExpanded(playlist, retVal);
							if (savePlaylistAfterExpanding)
							{
								savePlaylist(retVal, location);
							}
						}
						else if (!cancelled)
						{
							// The !cancelled guard means a cancellation already broadcast at the
							// early check does not produce a second error broadcast.
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current. A null playlist or location ends in
				// ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Replaces the shared playlist before the broadcast is sent, so receivers calling
	 * getCurrentPlaylist see the new one.
	 */
	private void playlistLoaded(final String location, final Playlist playlist)
	{
		if (playlist != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			broadcastIntent.putExtra(EXTRA_FILENAME, location);
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	private void playlistExpanded(final Playlist playlist, final Playlist retVal)
	{
		setStatus(PlaylistStatus.EXPANDED);
		// AudioService is passed the pre-expansion playlist, while receivers get the id of the
		// expanded one.
		AudioService.onPlaylistExpanded(playlist);
		if (retVal != null)
		{
			final Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = retVal;
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, retVal.id);
			broadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	/**
	 * Returns null for a missing, failed, cancelled or stale file, and records which case it was
	 * in the status.
	 */
	private Playlist loadPlaylist(String location, long maxAgeMillis)
	{
		Playlist retVal = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// The time is taken before loading, so the age is measured from the start of the
				// request. For example, with maxAge 86400000 and a timestamp 90000000 ms before
				// now, the age exceeds the limit and the result is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, location);
				if (!loader.isCancelled() && !loader.hasFailed())
				{

					long age = now - loader.timestamp;
					// && binds tighter than ||, so a non-positive max age accepts any timestamp,
					// while otherwise a timestamp in the future (negative age) is stale.
					if (maxAgeMillis <= 0 || age >= 0 && age <= maxAgeMillis)
					{
						retVal = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(retVal);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first to report NOT_FOUND instead of ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return retVal;
	}

	private void savePlaylist(Playlist playlist, String location)
	{
		if (playlist != null && location != null && !"".equals(location))
		{
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced with one wrapping the playlist. The SAVING status stops
			// onDestroy from cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null)
			{
				try
				{
					loader.save(this, location);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(location);
				}
				catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(location, null);
				}
			}
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(location, null);
		}
	}

	/**
	 * The field feeds the STATUS extra of broadcasts, and the preference feeds the static query
	 * helpers; both must change together.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		writeStatusPreference(PREFS_STATUS, newStatus);
	}

	/**
	 * Broadcasts intent notification to any receivers that the list has been
	 * saved and gives the location of the file that was saved.
	 *
	 * @param location Complete path and filename of file that was saved. Not null.
	 */
	private void broadcastPlaylistSaved(String location)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, location);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	private void writeStatusPreference(String key, PlaylistStatus value)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns. Blocking here is acceptable because callers run on the worker
				// thread.
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra reports the status that each caller sets just before this call. The
	 * filename and id extras are added only when known.
	 */
	private void broadcastError(String location, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (location != null)
		{
			broadcastIntent.putExtra(EXTRA_FILENAME, location);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
}

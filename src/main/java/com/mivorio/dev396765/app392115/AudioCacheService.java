/*
 * Runs an Android service that keeps a map of cached audio items for the active cache file, starts
 * downloads into it, loads and saves cache files through helper services, and reports each result
 * to the rest of the app as a local broadcast. Callers choose the active file with setCurrentFile,
 * which saves the outgoing map and then takes a registered map for the new name or creates an
 * empty one and starts loading it; download, cancelDownload and deleteCache then act on
 * currentCache. Results come back through four receivers registered in onCreate, which update item
 * states, the pending-URI set and activeDownloadCount. The foreground notification stays up while
 * that count is above zero, and when it falls to zero any changes made since the last save are
 * written out. The static registry holds maps by file name so they can be looked up from static
 * code and outlive one service instance.
 */
package com.mivorio.dev396765.app392115;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService  extends Service implements InfoTask
{

	/**
	 * Capacity given to every AudioCacheMap this service creates: in the field initializer, in
	 * switchCache and in onCreate.
	 */
	static int getDefaultCacheSize()
	{
		return 1024;
	}
	// Registered caches by file name
	private static Map<String, AudioCacheMap> cacheRegistry = null;
	/**
	 * Name of a cache file whose load waits for the running save to end; each saver result for
	 * savingFilename starts that load, and loadCache clears the entry once it starts the load
	 * itself.
	 */
	private String queuedFilename = "";
	/**
	 * Name of the cache file a save is running for, or empty; startSaver drops a second request
	 * for the same name, and saver results for any other name are ignored.
	 */
	private String savingFilename = "";
	/**
	 * Name of the cache file a load is running for, or empty; loadCache skips a request for this
	 * name, and the loader receiver clears it on its result.
	 */
	private String loadingFilename = "";
	/**
	 * Name of the file currentCache belongs to, empty until the first setCurrentFile; it is sent
	 * with each download so results can be matched back to the active cache.
	 */
	private String currentFilename = "";
	/**
	 * Wall-clock millis of the last successful save, set by the saver receiver; hasUnsavedChanges
	 * compares it with lastActivityTime.
	 */
	private long lastSaveTime;
	/**
	 * Moved forward on every item status change and every applied load, so anything after the last
	 * save marks the cache unsaved.
	 */
	private long lastActivityTime;
	/**
	 * Extra listener that cacheStatusListener calls after its broadcast; it may stay null.
	 */
	private InfoTask.StatusListener statusListener;
	/**
	 * Number of downloads holding the foreground notification; raised once per download call that
	 * passes the pending check, lowered when a download ends, and clamped at zero.
	 */
	private int activeDownloadCount;
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Source URIs handed to the downloader whose result has not arrived; created on first add and
	 * set back to null when emptied, so null means none are pending.
	 */
	private Set<String> pendingUris;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Every call raises the count and reposts the same notification id, so concurrent downloads
	 * share one notification; each call must be balanced by exactly one decrement or the
	 * notification stays.
	 */
	private void startForegroundNotification(Notification notification)
	{
		activeDownloadCount++;
		startForeground(R.id.audio_download_notification, notification);
	}
	/**
	 * Undoes one start. Example: count 2 becomes 1 and the notification stays; count 1 becomes 0,
	 * the cache is saved if it changed, and the notification is removed.
	 */
	private void finishForegroundNotification()
	{
		activeDownloadCount--;
		if(activeDownloadCount <= 0)
		{
			activeDownloadCount = 0;
			saveIfChanged();
			stopForeground(true);
		}
	}
	/**
	 * Null or empty names are ignored, and a null cache removes the entry for that name. The map
	 * is created on first use as a ConcurrentHashMap, which allows access from several threads.
	 */
	public static void registerCache(String filenameProvider, AudioCacheMap cache)
	{
		if(filenameProvider == null || filenameProvider.length() <= 0)
			return;
		if(cacheRegistry == null)
		{
			cacheRegistry = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if(cacheRegistry != null)
		{
			if(cache != null)
				cacheRegistry.put(filenameProvider, cache);
			else
				cacheRegistry.remove(filenameProvider);
		}
	}
	/**
	 * Returns null for a null or empty name, or while nothing has been registered yet.
	 */
	public static AudioCacheMap findCache(String filenameProvider)
	{
		if(filenameProvider != null && filenameProvider.length() > 0 && cacheRegistry != null)
			return cacheRegistry.get(filenameProvider);
		return null;
	}
	/**
	 * Records the name under a notfound_ key in this service's private preferences;
	 * mergeAndDeleteCache reads the same key and skips any name recorded here. apply writes the
	 * change in the background.
	 */
	private static void markNotFound(Context context, String filenameProvider)
	{
		if(filenameProvider != null && filenameProvider.length() > 0)
		{
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					String notFoundKey = "notfound_" + filenameProvider;
					editor.putBoolean(notFoundKey, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Registers the map under its name before starting AudioCacheSaver; only the name travels in
	 * the intent, and the map is reachable through the registry. A request for the name already
	 * being saved is dropped until a saver result clears savingFilename.
	 */
	private void startSaver(String filenameProvider, AudioCacheMap cache)
	{
		if(filenameProvider != null && filenameProvider.length() > 0 && cache != null && !filenameProvider.equals(this.savingFilename))
		{
			Intent intent = new Intent(this, AudioCacheSaver.class);
			registerCache(filenameProvider, cache);
			intent.putExtra("com.mivorio.dev396765.app392115.extra.FILENAME", filenameProvider);
			this.savingFilename = filenameProvider;
			ContextCompat.startForegroundService(this, intent);
		}
	}
	/**
	 * Starts AudioCacheLoader unless a load for the same name is already running; its result
	 * arrives at AudioCacheLoaderReceiver. If the name was queued behind a save, the queue entry
	 * is cleared because the load has now started.
	 */
	final void loadCache(String filenameProvider)
	{
		if(filenameProvider != null && filenameProvider.length() > 0 && !filenameProvider.equals(this.loadingFilename))
		{
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.mivorio.dev396765.app392115.extra.FILENAME", filenameProvider);
			this.loadingFilename = filenameProvider;
			startService(intent);
			if(filenameProvider.equals(this.queuedFilename))
				this.queuedFilename = "";
		}
	}
	/**
	 * Turns a map's report of a file deletion into a DELETED broadcast, or into an ERROR broadcast
	 * carrying the formatted failure message for that path.
	 */
	private AudioCacheMap.DeleteListener cacheDeleteListener = new AudioCacheMap.DeleteListener()
	{
		@Override
		public final void onFileDeleted(String fromUri, String toPath, boolean deleted)
		{
			if(deleted)
				broadcastDeleted(fromUri, toPath);
			else
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
		}
	};
	/**
	 * Each status change counts as activity, which is what makes hasUnsavedChanges true; the
	 * change is then broadcast as STATUS_CHANGE with the state's enum name and passed on to
	 * statusListener.
	 */
	private InfoTask.StatusListener cacheStatusListener = new InfoTask.StatusListener()
	{
		@Override
		public final void onStatusChanged(String file, CacheItem.CacheState status)
		{
			AudioCacheService.this.lastActivityTime = System.currentTimeMillis();
			final Intent intent = new Intent();
			intent.setAction("com.mivorio.dev396765.app392115.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivorio.dev396765.app392115.extra.STATUS", status.name());
			intent.putExtra("com.mivorio.dev396765.app392115.extra.FILE", file);
			localBroadcastManager.sendBroadcast(intent);

			if(AudioCacheService.this.statusListener != null)
				AudioCacheService.this.statusListener.onStatusChanged(file, status);
		}
	};
	/**
	 * Map every public item method acts on. The instance initializer below gives it an empty map
	 * before onCreate, which attaches the status listener. It becomes null in onDestroy, which is
	 * why the accessors check for null.
	 */
	private AudioCacheMap currentCache;
	{
		currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
	}
	/**
	 * This setter and the three that follow forward to the current map and do nothing once it is
	 * null.
	 */
	public final void setItemStatus(String fromUri, CacheItem.CacheState status)
	{
		if(currentCache != null)
			currentCache.setItemStatus(fromUri, status);
	}
	public final void setItemFlag(String fromUri, boolean value)
	{
		if(currentCache != null)
			currentCache.setItemFlag(fromUri, value);
	}
	public final void setItemSize(String fromUri, int value)
	{
		if(currentCache != null)
			currentCache.setItemSize(fromUri, value);
	}
	public final void setItemSizeAndStatus(String fromUri, int size, CacheItem.CacheState status)
	{
		if(currentCache != null)
			currentCache.setItemSizeAndStatus(fromUri, size, status);
	}
	/**
	 * Built once and reused, so content text and progress set by earlier calls remain until
	 * overwritten; download resets the text to empty. Its channel id matches the channel created
	 * in onCreate.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(this.notificationBuilder == null)
			this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		return this.notificationBuilder;
	}
	/**
	 * True only when activity happened after the last finished save. Both times start at 0, so a
	 * fresh service reports nothing to save until a status change or load occurs.
	 */
	private boolean hasUnsavedChanges()
	{
		return(this.lastActivityTime > this.lastSaveTime);
	}

	/**
	 * With no registered map for the name, a new empty map is registered and a load from disk is
	 * started; the loader receiver later calls this again with merge set. With a registered map,
	 * this service's listeners are attached and, if merge is set, the outgoing map's items are
	 * merged into it before it becomes current. currentFilename changes last in both cases.
	 */
	private void switchCache(String filenameProvider, boolean merge)
	{
		AudioCacheMap cache = findCache(filenameProvider);
		if(cache == null)
		{
			currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
			currentCache.statusListener = cacheStatusListener;
			registerCache(filenameProvider, currentCache);
			loadCache(filenameProvider);
		}
		else
		{
			cache.deleteListener = cacheDeleteListener;
			cache.statusListener = cacheStatusListener;
			if(merge && currentCache != null && cache != currentCache)
				cache.mergeFrom(currentCache);
			currentCache = cache;
		}
		currentFilename = filenameProvider;
	}

	/**
	 * Saves the current map under currentFilename only when hasUnsavedChanges is true; startSaver
	 * still drops the request if that name is empty or already being saved.
	 */
	private void saveIfChanged()
	{
		if(hasUnsavedChanges())
		{
			final long now = System.currentTimeMillis();
			this.startSaver(currentFilename, currentCache);
		}
	}

	/**
	 * The set keeps one entry per URI, so adding a URI that is already pending changes nothing.
	 */
	private void addPendingDownload(String sourceUri)
	{
		if(pendingUris == null)
			pendingUris = new ArraySet<>();
		pendingUris.add(sourceUri);
	}

	/**
	 * Saves the current map under the given name, whatever currentFilename holds.
	 */
	private void saveCache(String filenameProvider)
	{
		startSaver(filenameProvider, currentCache);
	}

	/**
	 * Returns an empty string once currentCache is gone.
	 */
	public final String getCacheDirectory()
	{
		return(currentCache != null ? currentCache.getCacheDirectory() : "");
	}

	/**
	 * The name must not be null. Switching to the active name does nothing. The first switch,
	 * while currentFilename is still empty, merges the items collected in the unnamed starting map
	 * into the target. Later switches first register and save the outgoing map under its own name,
	 * then switch without merging.
	 */
	public final void setCurrentFile(String filenameProvider)
	{
		if(filenameProvider.length() > 0)
		{
			if(currentCache != null)
			{
				if(filenameProvider.equals(currentFilename))
					return;
				if(currentFilename == null || currentFilename.length() <= 0)
				{
					switchCache(filenameProvider, true);
					return;
				}
				registerCache(currentFilename, currentCache);
				saveCache(currentFilename);
			}
			switchCache(filenameProvider, false);
		}
	}

	/**
	 * Asks the loader to read another cache file with MERGE_AND_DELETE set; the loader receiver
	 * then folds the current items into that file's map, keeps it under the current name and
	 * deletes the other file. Names recorded by markNotFound and the active name are skipped.
	 */
	public final void mergeAndDeleteCache(String filenameProvider)
	{
		if(filenameProvider.length() > 0)
		{
			boolean mark = false;
			if(filenameProvider.length() > 0)
			{
				SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
				if(prefs != null)
				{
					String notFoundKey = "notfound_" + filenameProvider;
					mark = prefs.getBoolean(notFoundKey, false);
				}
			}
			if(!mark && !filenameProvider.equals(currentFilename))
			{
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev396765.app392115.extra.FILENAME", filenameProvider);
				intent.putExtra("com.mivorio.dev396765.app392115.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	/**
	 * True only for a non-null URI that is in the pending set.
	 */
	final boolean isPending(String fromUri)
	{
		return(pendingUris != null && fromUri != null && pendingUris.contains(fromUri));
	}

	/**
	 * Plain download with no overwrite and no autoplay.
	 */
	public final boolean startDownload(String fromUri)
	{
		return(download(fromUri, false, false, null));
	}

	/**
	 * Returns true when the item is already on disk, already pending, or was handed to
	 * FileDownloader; false when there is no map, no URI or no network. The count is raised before
	 * the checks and each early exit lowers it again, so only a started download keeps it raised
	 * until a receiver sees its end. Example: two new URIs in a row leave the count at 2.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent)
	{
		// A URI that is already pending is not sent again and does not raise the count.
		if(isPending(fromUri))
			return(true);
		// keeps the service in the foreground while downloads are running
		startForegroundNotification(getNotificationBuilder()
				.setContentText("")
				.build()
		);
		if(currentCache != null && fromUri != null && fromUri.length() > 0)
		{
			// make sure it's available right now
			if(!overwrite && currentCache.isSaved(fromUri))
			{
				// A saved item whose file is missing from disk falls through to a fresh download.
				String toPath = currentCache.getFilePath(fromUri);
				// make sure it's actually on disk
				File file = new File(toPath);
				if(file.exists())
				{
					currentCache.setItemStatus(fromUri, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(fromUri, toPath);
					finishForegroundNotification();
					return(true);
				}
			}
			if(!NetworkState.isConnected())
			{
				// no point in attempting a download if not connected to the network
				finishForegroundNotification();
				return(false);
			}
			// Setting QUEUED goes through the status listener, so it also marks the cache unsaved.
			currentCache.setItemStatus(fromUri, CacheItem.CacheState.QUEUED);
			// Make sure target directory exists
			File dir = new File(currentCache.getCacheDirectory());
			dir.mkdirs();

			// Generate the target filename
			String toPath = currentCache.generateFilePath(fromUri);
			// The generated path is stored on the item before the intent reads it back from the
			// map.
			currentCache.setFilePath(fromUri, toPath);
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", fromUri);
			intent.putExtra("com.mivorio.dev396765.app392115.extra.TO_PATH", currentCache.getFilePath(fromUri));
			intent.putExtra("com.mivorio.dev396765.app392115.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", autoPlay);
			// The cache file name lets the receivers tell whether a result belongs to the active
			// cache.
			intent.putExtra("com.mivorio.dev396765.app392115.extra.AUDIO_CACHE_FILENAME", currentFilename);
			intent.putExtra("com.mivorio.dev396765.app392115.extra.TIMESTAMP", System.currentTimeMillis());
			if(autoPlayIntent != null)
				intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", autoPlayIntent);
			intent.putExtra("com.mivorio.dev396765.app392115.extra.OVERWRITE", false);
			// Responses typed text/html are passed to the downloader in its list of unacceptable
			// types.
			ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.mivorio.dev396765.app392115.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			startService(intent);
			// The URI is marked pending once the downloader has been started; the DOWNLOADING
			// receiver adds it again, which leaves the set unchanged.
			addPendingDownload(fromUri);
			return(true);
		}
		finishForegroundNotification();
		return(false);
	}

	/**
	 * Only items in QUEUED or DOWNLOADING state are cancelled; the downloader's CANCELLED
	 * broadcast then updates the state, the pending set and the count.
	 */
	public final void cancelDownload(String fromUri)
	{
		if(currentCache != null)
		{
			if(fromUri != null && fromUri.length() > 0)
			{
				CacheItem.CacheState status = currentCache.getItemStatus(fromUri);
				if(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING)
				{
					Intent intent = new Intent("com.mivorio.dev396765.app392115.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", fromUri);
					intent.putExtra("com.mivorio.dev396765.app392115.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("com.mivorio.dev396765.app392115.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(intent);
				}
			}
		}
	}

	/**
	 * Returns true whenever the item is saved and the network is connected, even when the path is
	 * empty or the deletion later fails; the outcome arrives through the callback. A saved item
	 * whose file is already gone is reset to not saved and READY without a broadcast.
	 */
	public final boolean deleteCache(final String fromUri)
	{
		if(currentCache != null && fromUri != null && fromUri.length() > 0 && NetworkState.isConnected() && currentCache.isSaved(fromUri))
		{
			final String toPath = currentCache.getFilePath(fromUri);
			if(toPath != null && toPath.length() > 0)
			{
				File file = new File(toPath);
				if(file.exists())
				{
					FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
					{
						@Override
						public final void onDeleteFinished(boolean success)
						{
							if(!success)
							{
								broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
							}
							else
							{
								// On success the saved flag is cleared and the item returns to
								// READY, so a later download will fetch it again.
								currentCache.setItemFlag(fromUri, false);
								currentCache.setItemStatus(fromUri, CacheItem.CacheState.READY);
								broadcastDeleted(fromUri, toPath);
							}
						}
					});
					task.execute(toPath);
				}
				else
				{
					currentCache.setItemFlag(fromUri, false);
					currentCache.setItemStatus(fromUri, CacheItem.CacheState.READY);
				}
			}
			return(true);
		}
		return(false);
	}

	public final CacheItem getCacheItem(String fromUri)
	{
		// Returns CacheItem.empty() rather than null when there is no map.
		return(currentCache != null ? currentCache.getCacheItem(fromUri) : CacheItem.empty());
	}

	public final boolean hasItem(String fromUri)
	{
		return(currentCache != null ? currentCache.hasItem(fromUri) : false);
	}

	public final boolean isSaved(String fromUri)
	{
		return(currentCache != null ? currentCache.isSaved(fromUri) : false);
	}

	public final String getFilePath(String fromUri)
	{
		return(currentCache != null ? currentCache.getFilePath(fromUri) : "");
	}

	public final String getItemLabel(String fromUri)
	{
		return(currentCache != null ? currentCache.getItemLabel(fromUri) : "");
	}

	/**
	 * Each broadcast helper sends an in-process local broadcast in CATEGORY_DEFAULT, with an
	 * action naming the event and extras naming the cache file or the source URI and target path.
	 */
	final void broadcastLoaded(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev396765.app392115.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app392115.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev396765.app392115.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivorio.dev396765.app392115.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * ERROR with no message and an empty FILE, used where no detail is available.
	 */
	final void broadcastError()
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev396765.app392115.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app392115.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev396765.app392115.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app392115.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev396765.app392115.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev396765.app392115.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev396765.app392115.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev396765.app392115.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev396765.app392115.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", fromUri);
		intent.putExtra("com.mivorio.dev396765.app392115.extra.TO_PATH", toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new binder that wraps this service.
		return(new ServiceBinder<AudioCacheService>(this));
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again.
		return(true);
	}

	/**
	 * Sets up broadcast access, network state and the notification channel before a download can
	 * start, then attaches the status listener to the current map and registers the four
	 * receivers. Each receiver is created only if absent, and registering the saver and loader
	 * receivers resets the matching in-progress name.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkState.init(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		// Notification channels exist only from Android O. Low importance with no lights,
		// vibration, badge or lock-screen display keeps the progress notification quiet.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// Replaces a missing map, or the shared EMPTY map, with a fresh one of its own.
		if(currentCache == null || currentCache == AudioCacheMap.EMPTY)
			currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheDeleteListener);
		currentCache.statusListener = cacheStatusListener;
		if(null == downloaderReceiver)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivorio.dev396765.app392115.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivorio.dev396765.app392115.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivorio.dev396765.app392115.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev396765.app392115.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(null != downloaderReceiver)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if(null == saverReceiver)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivorio.dev396765.app392115.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev396765.app392115.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(null != saverReceiver)
			{
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}
		}
		if(null == loaderReceiver)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivorio.dev396765.app392115.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivorio.dev396765.app392115.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev396765.app392115.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(null != loaderReceiver)
			{
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}
		}
		if(null == updaterReceiver)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivorio.dev396765.app392115.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivorio.dev396765.app392115.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(null != updaterReceiver)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Receivers are unregistered first, so results arriving later are not handled; a final save is
	 * then started if anything changed, and the listeners are detached before the map is dropped.
	 */
	@Override
	public void onDestroy()
	{
		if(null != downloaderReceiver)
		{
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(null != saverReceiver)
		{
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename = "";
		}
		if(null != loaderReceiver)
		{
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}
		if(null != updaterReceiver)
		{
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if(currentCache != null)
		{
			currentCache.statusListener = null;
			currentCache.deleteListener = null;
		}
		currentCache = null;

		super.onDestroy();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * The intent and its action must not be null. SAVE_CACHE and LOAD_CACHE fall back to
	 * currentFilename when no name is given, and SAVE_CACHE with ONLY_IF_CHANGED skips the save
	 * when nothing changed. START_NOT_STICKY means the system does not recreate the service after
	 * killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if(action.equals("com.mivorio.dev396765.app392115.AudioCache.action.START"))
			// only starts the service
			;
		else if(action.equals("com.mivorio.dev396765.app392115.AudioCache.action.SAVE_CACHE"))
		{
			// save the given cache, or the current one
			String filename = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FILENAME");
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev396765.app392115.extra.ONLY_IF_CHANGED", false);
			if(!onlyIfChanged || hasUnsavedChanges())
				saveCache(filename);
		}
		else if(action.equals("com.mivorio.dev396765.app392115.AudioCache.action.LOAD_CACHE"))
		{
			String filename = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FILENAME");
			if((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
				filename = currentFilename;
			loadCache(filename);
		}
		else if(action.equals("com.mivorio.dev396765.app392115.AudioCache.action.SET_ITEM"))
		{
			// nothing to do
		}
		else if(action.equals("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD"))
		{
			download(intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FROM_URI"), intent.getBooleanExtra("com.mivorio.dev396765.app392115.extra.OVERWRITE", false), intent.getBooleanExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false), (PendingIntent)intent.getParcelableExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT"));
		}
		else if(action.equals("com.mivorio.dev396765.app392115.AudioCache.action.DELETE"))
		{
			deleteCache(intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FROM_URI"));
		}
		return(Service.START_NOT_STICKY);
	}

	/**
	 * Handles downloader results. A result is acted on when it was sent for the active cache file
	 * or when the current map already holds its URI.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			String filename = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.AUDIO_CACHE_FILENAME");
			// A result sent for the active file is also treated as pending, so it always lowers
			// the count once even if its URI has left the set.
			boolean activeFile = (filename != null && filename.equals(currentFilename));
			if("com.mivorio.dev396765.app392115.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(activeFile || currentCache.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.TO_PATH");
						// Marking the URI pending here means its later result lowers the count.
						AudioCacheService.this.currentCache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
						AudioCacheService.this.addPendingDownload(fromUri);
						Intent downloadingIntent = new Intent();
						downloadingIntent.setAction("com.mivorio.dev396765.app392115.AudioCache.broadcast.DOWNLOADING");
						downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
						downloadingIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", fromUri);
						downloadingIntent.putExtra("com.mivorio.dev396765.app392115.extra.TO_PATH", toPath);
						AudioCacheService.this.localBroadcastManager.sendBroadcast(downloadingIntent);
					}
				}
			}

			if("com.mivorio.dev396765.app392115.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(activeFile || currentCache.hasItem(fromUri))
					{
						String toPath = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.TO_PATH");
						// The saved flag is set before DOWNLOADED is broadcast, so listeners see
						// the item as saved.
						currentCache.setItemFlag(fromUri, true);
						currentCache.setItemStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

						boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
						if(autoPlay)
						{
							// A cancelled PendingIntent is ignored; the download still counts as
							// finished.
							PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT");
							if(autoPlayIntent != null)
								try
								{
									autoPlayIntent.send();
								}
								catch(PendingIntent.CanceledException e)
								{
									;
								}
						}
						// Pending must be read before the URI is removed from the set below.
						boolean wasPending = (activeFile || AudioCacheService.this.isPending(fromUri));
						if(AudioCacheService.this.pendingUris != null)
						{
							AudioCacheService.this.pendingUris.remove(fromUri);
							if(AudioCacheService.this.pendingUris.isEmpty())
								AudioCacheService.this.pendingUris = null;
						}
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						if(wasPending)
						{
							AudioCacheService.this.activeDownloadCount--;
							if(AudioCacheService.this.activeDownloadCount <= 0)
							{
								AudioCacheService.this.activeDownloadCount = 0;
								AudioCacheService.this.saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// A download that finished for another cache file is passed to
					// AudioCacheUpdater with the original extras plus the file name, key and path;
					// replies with AudioCacheUpdater actions are handled by
					// AudioCacheUpdaterReceiver.
					if(!activeFile)
					{
						String toPath = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.TO_PATH");
						if(filename != null && !filename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
						{
							Intent serviceIntent = new Intent("com.mivorio.dev396765.app392115.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if(intent != null)
								serviceIntent.putExtras(intent.getExtras());
							serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUDIO_CACHE_FILENAME", filename);
							serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.KEY", fromUri);
							serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.PATH", toPath);
							ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
						}
					}
				}
			}

			if("com.mivorio.dev396765.app392115.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(activeFile || currentCache.hasItem(fromUri))
					{
						long progressBytes = intent.getLongExtra("com.mivorio.dev396765.app392115.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.mivorio.dev396765.app392115.extra.TOTAL_BYTES", 0);

						String filenameProgress = "";
						String toPathProgress = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.TO_PATH");
						if(toPathProgress != null)
						{
							// Takes the part after the last slash, trying a backslash only when
							// there is no forward slash. Example: /data/cache/a1.mp3 shows as
							// a1.mp3, and a path with neither shows as is.
							int slash = toPathProgress.lastIndexOf('/');
							if(slash < 0)
								slash = toPathProgress.lastIndexOf('\\');
							if(slash >= 0)
								filenameProgress = toPathProgress.substring(slash + 1);
							else
								filenameProgress = toPathProgress;
						}

						// Byte counts are cast to int for the progress bar; posting under the
						// foreground id updates the existing notification in place.
						Notification notification = getNotificationBuilder()
								.setContentText(filenameProgress)
								.setProgress((int)totalBytes, (int)progressBytes, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if("com.mivorio.dev396765.app392115.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(activeFile || currentCache.hasItem(fromUri))
					{
						// The state is set to CANCELLED for every matching URI, but the count is
						// lowered only for the active file or a pending URI.
						AudioCacheService.this.currentCache.setItemStatus(fromUri, CacheItem.CacheState.CANCELLED);
						if(activeFile || AudioCacheService.this.isPending(fromUri))
						{
							if(AudioCacheService.this.pendingUris != null)
							{
								AudioCacheService.this.pendingUris.remove(fromUri);
								if(AudioCacheService.this.pendingUris.isEmpty())
									AudioCacheService.this.pendingUris = null;
							}
							AudioCacheService.this.activeDownloadCount--;
							if(AudioCacheService.this.activeDownloadCount <= 0)
							{
								AudioCacheService.this.activeDownloadCount = 0;
								AudioCacheService.this.saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if("com.mivorio.dev396765.app392115.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FROM_URI");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(activeFile || currentCache.hasItem(fromUri))
					{
						AudioCacheService.this.currentCache.setItemStatus(fromUri, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
						// A message from the downloader is forwarded with the URI; otherwise a
						// bare ERROR is sent.
						if(errorMessage != null && errorMessage.length() > 0)
						{
							Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev396765.app392115.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.mivorio.dev396765.app392115.extra.FILE", fromUri);
							AudioCacheService.this.localBroadcastManager.sendBroadcast(errorIntent);
						}
						else
							broadcastError();
						if(activeFile || AudioCacheService.this.isPending(fromUri))
						{
							if(AudioCacheService.this.pendingUris != null)
							{
								AudioCacheService.this.pendingUris.remove(fromUri);
								if(AudioCacheService.this.pendingUris.isEmpty())
									AudioCacheService.this.pendingUris = null;
							}
							AudioCacheService.this.activeDownloadCount--;
							if(AudioCacheService.this.activeDownloadCount <= 0)
							{
								AudioCacheService.this.activeDownloadCount = 0;
								AudioCacheService.this.saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Handles replies for downloads that finished under another cache file. Every reply lowers the
	 * count only while the key is still pending, so a download the downloader receiver already
	 * counted down is not counted twice; SAVED also runs autoplay and always broadcasts
	 * DOWNLOADED.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev396765.app392115.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.KEY");
				if(fromUri != null && fromUri.length() > 0)
				{
					String toPath = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.PATH");

					boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
					if(autoPlay)
					{
						PendingIntent autoPlayIntent = intent.getParcelableExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT");
						if(autoPlayIntent != null)
							try
							{
								autoPlayIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{
								;
							}
					}
					boolean wasPending = (AudioCacheService.this.isPending(fromUri));
					if(wasPending)
					{
						if(AudioCacheService.this.pendingUris != null)
						{
							AudioCacheService.this.pendingUris.remove(fromUri);
							if(AudioCacheService.this.pendingUris.isEmpty())
								AudioCacheService.this.pendingUris = null;
						}
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
						AudioCacheService.this.activeDownloadCount--;
						if(AudioCacheService.this.activeDownloadCount <= 0)
						{
							AudioCacheService.this.activeDownloadCount = 0;
							AudioCacheService.this.saveIfChanged();
							stopForeground(true);
						}
					}
					else
						AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
				}
			}
			else if("com.mivorio.dev396765.app392115.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.KEY");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(AudioCacheService.this.isPending(fromUri))
					{
						if(AudioCacheService.this.pendingUris != null)
						{
							AudioCacheService.this.pendingUris.remove(fromUri);
							if(AudioCacheService.this.pendingUris.isEmpty())
								AudioCacheService.this.pendingUris = null;
						}
						AudioCacheService.this.activeDownloadCount--;
						if(AudioCacheService.this.activeDownloadCount <= 0)
						{
							AudioCacheService.this.activeDownloadCount = 0;
							AudioCacheService.this.saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			else if("com.mivorio.dev396765.app392115.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.KEY");
				if(fromUri != null && fromUri.length() > 0)
				{
					if(AudioCacheService.this.isPending(fromUri))
					{
						if(AudioCacheService.this.pendingUris != null)
						{
							AudioCacheService.this.pendingUris.remove(fromUri);
							if(AudioCacheService.this.pendingUris.isEmpty())
								AudioCacheService.this.pendingUris = null;
						}
						AudioCacheService.this.activeDownloadCount--;
						if(AudioCacheService.this.activeDownloadCount <= 0)
						{
							AudioCacheService.this.activeDownloadCount = 0;
							AudioCacheService.this.saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on results for the save in progress. Every such result ends that save and starts
	 * any load queued behind it.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.mivorio.dev396765.app392115.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename))
				{
					// The save time now exceeds the last activity, so hasUnsavedChanges is false
					// until the next status change.
					lastSaveTime = System.currentTimeMillis();
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev396765.app392115.AudioCache.broadcast.SAVED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev396765.app392115.extra.FILENAME", filename);
					localBroadcastManager.sendBroadcast(localIntent);
					savingFilename = "";
					if(queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			if("com.mivorio.dev396765.app392115.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename))
				{
					broadcastCancelled(filename);
					savingFilename = "";
					if(queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
			if("com.mivorio.dev396765.app392115.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FILENAME");
				if(filename != null && filename.equals(savingFilename))
				{
					broadcastError();
					savingFilename = "";
					if(queuedFilename != null && queuedFilename.length() > 0)
					{
						loadCache(queuedFilename);
						queuedFilename = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results. A MERGE_AND_DELETE load folds the current items into the other
	 * file's map; a normal load is applied only while it is still for the current file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev396765.app392115.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FILENAME");
				if(filename != null && filename.length() > 0)
				{
					boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev396765.app392115.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete)
					{
						boolean processed = false;
						// The loaded file's map, found in the registry, absorbs the current items
						// and becomes current under the current name.
						if(filename != null && filename.length() > 0 && !filename.equals(currentFilename))
						{
							AudioCacheMap cache = findCache(filename);
							if(cache != null)
							{
								cache.deleteListener = cacheDeleteListener;
								cache.statusListener = cacheStatusListener;
								if(cache != currentCache && currentCache != null)
									cache.mergeFrom(currentCache);
								currentCache = cache;
								registerCache(currentFilename, currentCache);
								// The cache file lives in the app's private files directory, which
								// getFileStreamPath resolves.
								File cacheFile = getFileStreamPath(filename);
								final String filePath = cacheFile.getAbsolutePath();
								if(cacheFile.exists())
								{
									FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
									{
										@Override
										public final void onDeleteFinished(boolean success)
										{
										}
									});
									task.execute(filePath);
								}
								// Marking the name means mergeAndDeleteCache will skip it from now
								// on, and removing it from the registry drops the stale map.
								markNotFound(AudioCacheService.this, filename);
								if(filename != null && filename.length() > 0)
								{
									if(cacheRegistry != null)
										cacheRegistry.remove(filename);
								}
								processed = true;
							}
						}
						if(processed)
						{
							// Merged data counts as unsaved, so the next save writes it under the
							// current name.
							lastActivityTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if(filename.equals(currentFilename))
					{
						// switchCache finds the registered map for this name and, if it differs
						// from the current map, merges the current items into it.
						switchCache(filename, true);
						if(filename.equals(queuedFilename))
							queuedFilename = "";
						// Activity is set after the switch so the merged result counts as unsaved.
						lastActivityTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFilename = "";
					}
				}
			}
			if("com.mivorio.dev396765.app392115.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FILENAME");
				if(filename != null && filename.equals(loadingFilename))
				{
					broadcastCancelled(filename);
					loadingFilename = "";
				}
			}
			if("com.mivorio.dev396765.app392115.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FILENAME");
				// For a merge request, a missing file is recorded so that name is skipped later;
				// for a normal load, only the running load ends with an ERROR broadcast.
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev396765.app392115.extra.MERGE_AND_DELETE", false);
				if(mergeAndDelete)
					markNotFound(AudioCacheService.this, filename);
				else if(filename != null && filename.equals(loadingFilename))
				{
					broadcastError();
					loadingFilename = "";
				}
			}
			if("com.mivorio.dev396765.app392115.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				String filename = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev396765.app392115.extra.MERGE_AND_DELETE", false);
				// Errors from merge requests produce no broadcast; only the running normal load is
				// ended.
				if(!mergeAndDelete)
				{
					if(filename != null && filename.equals(loadingFilename))
					{
						broadcastError();
						loadingFilename = "";
					}
				}
			}
		}
	}
}

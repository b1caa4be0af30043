/*
 * An Android activity that lists a radio playlist in a RecyclerView and drives playback through a
 * bound AudioService, with file caching through a bound AudioCacheService. onStart binds both
 * services and registers local broadcast receivers. Service state, position and now-playing
 * broadcasts reach AudioServiceReceiver, which updates the play/pause buttons, the time text, the
 * seek bar and the title. Playlists are requested from Radio76556_PlaylistManager with LOAD,
 * EXPAND and SAVE service intents. The results come back as broadcasts to PlaylistManagerReceiver,
 * which installs the playlist and hands it to the service through syncServicePlaylist.
 * Context-menu group ids select the play, cache, share, track-info and ringtone actions, and the
 * ringtone actions first pass through the write-settings and storage permission steps recorded in
 * pendingPermissionRequest and pendingPermissionType.
 */
package com.mivorio.dev396765.app392115;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter rows, so all row taps and row menus arrive at
 * onItemClick, onCreateTrackContextMenu and onContextItemSelected.
 */
public class Radio76556 extends MivorioActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	};

	/**
	 * Receives the AudioService broadcasts that onStart registers through LocalBroadcastManager.
	 * It runs on the main thread, so it may touch views directly. Every field it reads can be null
	 * while the services are unbound, which is why each use is guarded.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();

			// Every broadcast is dropped while the service holds a playlist other than this
			// screen's, so playback started from another list never moves these controls.
			if (!isOurPlaylistActive())
				return;

			// The state travels as an enum constant name, and valueOf throws if the extra is
			// missing or names no PlaybackState constant.
			if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(s)) {
				s = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlaybackState.valueOf(s)) {

					default:
						break;

					// refreshPlaybackUi shows the current position and schedules progressUpdater.
					// Stopping the blinker and forcing the time visible undoes a blink that paused
					// playback may have left in the invisible phase.
					case Playing:
						refreshPlaybackUi();
						updatePlayButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					// The blinker toggles the time text's visibility on each tick, so a paused
					// position flashes until another state stops it.
					case Paused:
						updatePlayButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;

					case Stopped:
						// seekBar is set to null in onStop, so it is looked up again here before
						// being reset to zero.
						if (seekBar == null)
							seekBar = (SeekBar)findViewById(com.mivorio.dev396765.app392115.R.id.seekbar);
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						updatePlayButtons(false);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// The title is blanked only when it shows something other than the
						// no_track message, so a stopped screen keeps that message but drops any
						// track name.
						if (statusText != null && !statusText.equals(getString(com.mivorio.dev396765.app392115.R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Preparing already counts as active playback for the buttons, so pause shows
					// and play hides before the stream starts, and the position restarts at 0:00.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						if (blinker != null && currentTimeView != null) {
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
				}
				// After any state change every row is redrawn so the per-row playback indicators
				// follow the service. recyclerView is assigned in onCreate, before any receiver is
				// registered.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(s)) {
				if (seekBar != null) {
					// The same position value drives both the seek bar progress and the formatted
					// time, so the bar's range must be in the unit that TimeFormatter.format
					// takes.
					int i = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
					seekBar.setProgress(i);
					setTimeText(TimeFormatter.format(i));
				} else {
					int j = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(j));
				}
				return;
			}
			if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
				String s1 = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track message. If the service is stopped
				// and the title currently shows something other than no_track, the title is
				// blanked instead of showing the new text.
				if (s1 == null || s1.length() == 0) {
					s1 = getString(com.mivorio.dev396765.app392115.R.string.no_track);
				} else if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							(statusText != null && !statusText.equals(getString(com.mivorio.dev396765.app392115.R.string.no_track)))) {
					s1 = "";
				}
				setTrackTitle(s1);
				return;
			}
			if ("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(s)) {
			} else
			if ("com.mivorio.dev396765.app392115.broadcast.ERROR".equals(s)) {
				// A missing error message leaves the current title unchanged. Otherwise the
				// message replaces the title until the next text or state broadcast.
				String s2 = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
				if (s2 != null) {
					setTrackTitle(s2);
				}
			}
		}

	}

	/**
	 * A background pass that reconciles each playlist item's cache record with the files on disk,
	 * the network state and the service's playback. It returns a Boolean that says whether any
	 * record changed, and onPostExecute redraws the list only in that case. The activity field
	 * must be set before execute, because doInBackground reads it with no null check.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object aobj[])
		{
			boolean flag;
			Playlist playlist1;
			// This becomes true as soon as any cache record is rewritten. It is the Boolean handed
			// to onPostExecute.
			flag = false;
			playlist1 = activity.playlist;
			if (playlist1 != null && activity.audioCacheService != null) {
				// Cached files count only on Wi-Fi. Off Wi-Fi, every item flagged as cached has
				// its flag cleared, even when its file exists. Example: an item with a present
				// file on mobile data gets setItemFlag(false).
				boolean flag1 = NetworkState.isWifi();
				boolean flag2 = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean flag3;
					AudioItem audioitem1;
					int i;
					// The service's current item is compared only when the service holds this
					// playlist. Otherwise AudioItem.empty() is used, and flag3 being false already
					// routes every item past the playback-state steps.
					flag3 = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					if (flag3)
						audioitem1 = activity.audioService.getCurrentItem();
					else
						audioitem1 = AudioItem.empty();
					i = activity.playlist.size();
					// The loop checks isCancelled on each pass, so the cancel(true) call in onStop
					// ends it between items.
					for (int j = 0; j < i && !isCancelled(); j++) {
						AudioItem audioitem3 = activity.playlist.getItem(j);
						if (audioitem3 == null)
							continue;
						String s = audioitem3.uri;
						boolean flag4 = audioitem3.matches(audioitem1);
						if (activity.audioCacheService.hasItem(s)) {
							CacheItem cacheitem = activity.audioCacheService.getCacheItem(s);
							if (cacheitem.cached) {
								// A cached flag is cleared when not on Wi-Fi, when the record has
								// no file name, or when the file under the cache path no longer
								// exists.
								if (!flag1 || activity.audioCacheService == null || cacheitem.fileName == null || cacheitem.fileName.length() <= 0 || !(new File(activity.audioCacheService.getFilePath(cacheitem.fileName))).exists()) {
									activity.audioCacheService.setItemFlag(s, false);
									flag = true;
								}
							} else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
								if (flag1 && activity.audioCacheService != null && cacheitem.fileName != null && cacheitem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheitem.fileName))).exists())
									activity.audioCacheService.setItemFlag(s, true);
								else
									activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.NONE);
								flag = true;
							}
							// The state comes from the record fetched before the updates above.
							// The QUEUED and PLAYING checks therefore see the state as it was at
							// the start of this item.
							CacheItem.CacheState cachestate = cacheitem.state;
							// Queued items begin downloading only while connected, and never for
							// live streams or items that are not downloadable.
							if (flag2 && cachestate == CacheItem.CacheState.QUEUED) {
								if (audioitem3.isDownloadable() && !audioitem3.type.isLiveStream())
									activity.audioCacheService.startDownload(audioitem3.uri);
							} else
							if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!flag3 || !flag4)) {
								activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.STOPPED);
								flag = true;
							}
						}
						// The remaining steps apply only to the item the service is currently on,
						// within this playlist.
						if (!flag3 || !flag4)
							continue;
						// A playing item is marked STREAMING or PLAYING according to the service's
						// isStreaming. A paused item is marked PAUSED. Any other service state
						// leaves the record as it is.
						if (activity.audioService.isPlaying()) {
							if (activity.audioService.isStreaming()) {
								activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.STREAMING);
								flag = true;
							} else {
								activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.PLAYING);
								flag = true;
							}
						} else
						if (activity.audioService.isPaused()) {
							activity.audioCacheService.setItemStatus(s, CacheItem.CacheState.PAUSED);
							flag = true;
						}
					}

				} else {
					// Without a bound audio service, only the cached-flag and DOWNLOADED
					// reconciliation runs. No playback states are written and no queued downloads
					// start.
					int k = activity.playlist.size();
					for (int l = 0; l < k && !isCancelled(); l++) {
						AudioItem audioitem2 = activity.playlist.getItem(l);
						if (audioitem2 == null)
							continue;
						String s1 = audioitem2.uri;
						if (activity.audioCacheService.hasItem(s1)) {
							CacheItem cacheitem1 = activity.audioCacheService.getCacheItem(s1);
							if (cacheitem1.cached) {
								if (flag1 && activity.audioCacheService != null && cacheitem1.fileName != null && cacheitem1.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheitem1.fileName))).exists())
									continue;
								activity.audioCacheService.setItemFlag(s1, false);
								flag = true;
								continue;
							}
							if (cacheitem1.state != CacheItem.CacheState.DOWNLOADED)
								continue;
							if (flag1 && activity.audioCacheService != null && cacheitem1.fileName != null && cacheitem1.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(cacheitem1.fileName))).exists())
								activity.audioCacheService.setItemFlag(s1, true);
							else
								activity.audioCacheService.setItemStatus(s1, CacheItem.CacheState.NONE);
							flag = true;
						}
					}
				}
			} else
			if (activity.playlist != null && activity.audioCacheService == null);
			return flag;
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(Object obj)
		{
			Boolean boolean1 = (Boolean)obj;
			// A cancelled task or one that changed nothing leaves the list alone. The result is
			// unboxed directly, so doInBackground must always return a Boolean.
			if (!isCancelled() && boolean1.booleanValue() && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		/**
		 * The owning activity that doInBackground reads from the worker thread. It has to be
		 * assigned before execute.
		 */
		Radio76556 activity;
	}

	/**
	 * Receives the playlist manager's broadcasts and installs the playlists it produces, keeping
	 * the user's shuffle and repeat modes.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();

			boolean flag = false;
			if ("com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s)) {
				// This is worked out before the playlist field is replaced. It is true when the
				// service has no playlist or holds this screen's old one, and only then is the
				// service given the new object below.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					flag = true;
				// Repeat comes from the old in-memory playlist (OFF when there is none) and
				// shuffle from preferences. Both are copied onto the loaded playlist so a reload
				// does not reset the user's modes.
				Playlist.RepeatMode repeatmode = getPlaylistRepeatMode();
				Playlist.ShuffleMode shufflemode = getPlaylistOrder();
				Playlist playlist1 = Radio76556_PlaylistManager.getCurrentPlaylist();
				if (playlist1 != null) {
					playlist = playlist1;
					playlist.repeatMode = repeatmode;
					playlist.shuffleMode = shufflemode;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					// A loaded playlist is saved straight back through the manager after syncing
					// with the service and redrawing the list.
					savePlaylist();
					if (flag) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					refreshPlaybackUi();
					// A load can arrive while the service is paused on this playlist. The blinker
					// is restarted because refreshPlaybackUi does not start it.
					if (audioService != null && isOurPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
				return;
			}
			if ("com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s)) {
				// When no stored playlist could be loaded, a new one is built from the resource
				// arrays through an EXPAND request, whose result returns as PLAYLIST_EXPANDED.
				createPlaylistFromResources();
			} else if ("com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s)) {
				// This mirrors PLAYLIST_LOADED but sends no SAVE, since the expand request already
				// asks the manager to save after expanding. It also collapses the refresh spinner
				// whether or not a playlist came back.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
					flag = true;
				Playlist.RepeatMode repeatmode1 = getPlaylistRepeatMode();
				Playlist.ShuffleMode shufflemode1 = getPlaylistOrder();
				Playlist playlist4 = Radio76556_PlaylistManager.getCurrentPlaylist();
				if (playlist4 != null) {
					playlist = playlist4;
					playlist.repeatMode = repeatmode1;
					playlist.shuffleMode = shufflemode1;
					syncServicePlaylist(playlist);
					refreshPlaylistView();
					if (flag) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				hideRefreshAction();
				return;
			}
			if ("com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)) {
				return;
			}
			
			if ("com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.broadcast.ERROR".equals(s)) {
				// The status travels as an enum constant name. Only ERROR_EXPANDING has an effect
				// here, which is to stop the refresh spinner. valueOf throws on a name that
				// PlaylistStatus does not define.
				String s1 = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
				if (s1 != null) {
					PlaylistStatus playliststatus = PlaylistStatus.valueOf(s1);
					switch (playliststatus) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
			return;
		}
	};

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();

			if ("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(s))
				return;
			if ("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(s))
				return;
			else
				return;
		}
	};

	/**
	 * A single checker shared by every instance of this activity. isParentReachable passes it this
	 * activity and a fixed key.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();


	/**
	 * Builds the share text for one track in the form "title (artist, album, year)", leaving out
	 * empty parts and the brackets when all three are empty. Example: title "Jazz", an empty
	 * artist, album "Live" and year "1999" give "Jazz (Live, 1999)". A null item yields
	 * listening_to formatted with an empty string.
	 */
	private String getTrackLabel(AudioItem audioitem) {
		String s = "";
		if (audioitem != null) {
			s = audioitem.title;
			if (s != null && s.length() > 0) {
				String s1 = audioitem.artist;
				String s2 = audioitem.album;
				String s3 = audioitem.year;
				boolean flag = s1 != null && s1.length() > 0;
				boolean flag1 = s2 != null && s2.length() > 0;
				boolean flag2 = s3 != null && s3.length() > 0;
				if (flag || flag1 || flag2)
					if (flag)
						if (flag1)
							if (flag2)
								s = (new StringBuilder()).append(s).append(" (").append(s1).append(", ").append(s2).append(", ").append(s3).append(")").toString();
							else
								s = (new StringBuilder()).append(s).append(" (").append(s1).append(", ").append(s2).append(")").toString();
						else
						if (flag2)
							s = (new StringBuilder()).append(s).append(" (").append(s1).append(", ").append(s3).append(")").toString();
						else
							s = (new StringBuilder()).append(s).append(" (").append(s1).append(")").toString();
					else
					if (flag1)
						if (flag2)
							s = (new StringBuilder()).append(s).append(" (").append(s2).append(", ").append(s3).append(")").toString();
						else
							s = (new StringBuilder()).append(s).append(" (").append(s2).append(")").toString();
					else
					if (flag2)
						s = (new StringBuilder()).append(s).append(" (").append(s3).append(")").toString();
				// For remote items the URI follows the label after one space, so listeners receive
				// a link to the stream.
				if (audioitem.isRemote()) {
					if (s.length() > 0)
						s = (new StringBuilder()).append(s).append(" ").toString();
					s = (new StringBuilder()).append(s).append(audioitem.uri).toString();
				}
			} else {
				// Without a title, the label falls back to the item's URI, or stays empty when the
				// URI is also null or empty.
				s = "";
				String s4 = audioitem.uri;
				if (s4 != null && s4.length() > 0)
					s = audioitem.uri;
			}
		}
		return getString(com.mivorio.dev396765.app392115.R.string.listening_to, s);
	}

	/**
	 * The first argument is the menu request (1 ringtone, 2 notification, 3 alarm) and the second
	 * is the playlist index. Both are stored first so the dialog callbacks and
	 * onRequestPermissionsResult can finish the job after an asynchronous grant.
	 */
	private void requestRingtonePermission(int i, int j) {
		pendingPermissionRequest = i;
		pendingPermissionType = j;
		// A result of 0 means PERMISSION_GRANTED. Request 3 maps to ringtone type 4, the alarm
		// value that getRingtoneTypeName accepts.
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") == 0)
		{
			switch (i) {
			case 1:
				setRingtone(j, 1);
				break;
			case 2:
				setRingtone(j, 2);
				break;
			case 3:
				setRingtone(j, 4);
				break;
			}
			// After an immediate grant nothing is pending any more, so both fields return to -1.
			pendingPermissionRequest = -1;
			pendingPermissionType = -1;
			return;
		}
		// When the system asks for a rationale, a confirmation dialog is shown first. OK (-1,
		// BUTTON_POSITIVE) asks for the permission, while Cancel, any other button or dismissing
		// the dialog clears the pending request.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
			showConfirmDialog(getString(com.mivorio.dev396765.app392115.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialoginterface, int k)
				{
					switch (k) {
					case -1:
						ActivityCompat.requestPermissions(Radio76556.this, new String[] {
							"android.permission.WRITE_EXTERNAL_STORAGE"
						}, pendingPermissionRequest);
						return;
					case -2:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						return;
					default:
						pendingPermissionRequest = -1;
						pendingPermissionType = -1;
						return;
					}
				}

			}, new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialoginterface)
				{
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
				}

			});
			return;
		}
		// The request code equals the menu request, so onRequestPermissionsResult can map codes 1
		// to 3 back to ringtone types.
		ActivityCompat.requestPermissions(this, new String[] {
			"android.permission.WRITE_EXTERNAL_STORAGE"
		}, i);
		return;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, passing a maximum age in
	 * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void requestPlaylistLoad(long l) {
		Intent intent = new Intent(this, Radio76556_PlaylistManager.class);
		intent.setAction("com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.action.LOAD");
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio76556_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
		startService(intent);
	}

	/**
	 * Called when a track-info loader finishes. It clears the loader state at once and posts the
	 * dialog work to the main-thread handler, since it may be called off that thread. Nothing is
	 * shown when the handler is null.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {
		trackInfoLoader = null;
		trackForInfo = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public final void run()
				{
					// Discards the progress dialog from showDialog(3) before the result dialog (id
					// 2) is shown.
					removeDialog(3);
					String s;
					// A null result or the shared empty instance, compared by identity, leaves the
					// stream section empty and uses only the item's title.
					if (info == null || info == TrackInfo.empty()) {
						s = "";
						trackInfoTitle = audioItem.title;
					} else {
						String s1 = System.getProperty("line.separator");
						
						if (info.getSongTitle().length() > 0) {
							// When the stream reports a song, it follows the station title after a
							// blank line made from two line separators.
							trackInfoTitle = (new StringBuilder()).append(audioItem.title).append(s1).append(s1).append(info.getSongTitle()).toString();
						} else {
							trackInfoTitle = audioItem.title;
						}
						String s2;
						if (info.status != 0) {
							s2 = getString(com.mivorio.dev396765.app392115.R.string.metadata_status_online);
						} else {
							s2 = getString(com.mivorio.dev396765.app392115.R.string.metadata_status_offline);
						}
						// Five lines joined by the platform line separator: the online or offline
						// status, current and unique listeners, peak, maximum and bitrate.
						s = (new StringBuilder()).append(s2).append(s1).append(getString(com.mivorio.dev396765.app392115.R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(s1).append(getString(com.mivorio.dev396765.app392115.R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(s1).append(getString(com.mivorio.dev396765.app392115.R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(s1).append(getString(com.mivorio.dev396765.app392115.R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
					}
					// The artist, album and year fields are always emptied here, so
					// onPrepareDialog hides those sections for results built by this method.
					trackInfoShoutcast = s;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					String s3;
					// The analytics label depends only on whether the URI equals the last URI
					// recorded as failing.
					if (isNewHtml(audioItem.uri)) {
						s3 = "Valid 7.html";
					} else {
						s3 = "Invalid 7.html";
					}
					Analytics.trackEvent("Radio", "Show Track Info", s3);
				}
			});
		}
	}

	// Lets the track info callbacks show their result.
	static void showTrackInfoOf(Radio76556 radio, AudioItem item, TrackInfo info) {
		radio.showTrackInfo(item, info);
	}

	/**
	 * This and the two helpers below let the track-info callback classes reset state on the
	 * activity. Each one returns the value it just stored.
	 */
	static int resetTrackInfoScroll(Radio76556 radio) {
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Radio76556 radio) {
		radio.trackForInfo = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio76556 radio) {
		radio.trackInfoLoader = null;
		return null;
	}

	/**
	 * Applies the shuffle mode to both the screen's playlist and the service's playlist object,
	 * which can differ, and persists its name under PLAYLIST_MODE, where getPlaylistOrder reads it
	 * first. commit writes synchronously.
	 */
	private void setPlaylistOrder(Playlist.ShuffleMode shufflemode, String s) {
		Playlist playlist1;
		if (playlist != null) {
			playlist.shuffleMode = shufflemode;
		}
		playlist1 = null;
		if (audioService != null) {
			playlist1 = audioService.getPlaylist();
		}
		if (playlist1 != null) {
			playlist1.shuffleMode = shufflemode;
		}
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shufflemode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * The service gets the mode through its setter, the screen's playlist through its field, and
	 * preferences under REPEAT_MODE. getPlaylistRepeatMode reads the in-memory playlist, not this
	 * preference.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatmode, String s) {
	
		if (audioService != null) {
			audioService.setRepeatMode(repeatmode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatmode;
		}
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatmode.name());
				editor.commit();
			}
		}
		if (s != null && s.length() > 0) {
			showToast(s);
		}
	}

	/**
	 * The same click listener serves both buttons, so listeners tell them apart by the which
	 * argument: -1 for OK and -2 for Cancel. Dismissing the dialog reaches only the cancel
	 * listener.
	 */
	private void showConfirmDialog(String s, android.content.DialogInterface.OnClickListener onclicklistener, android.content.DialogInterface.OnCancelListener oncancellistener) {
	
		(new android.support.v7.app.AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
	}

	/**
	 * False while the service is unbound or no playlist is loaded. Otherwise it defers to
	 * Playlist.isSamePlaylist, which every UI update in this class uses as its gate.
	 */
	private boolean isOurPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Exactly one of play and pause is visible whenever both buttons exist. Pause shows only when
	 * playback is requested and the service holds this playlist, and in every other case play
	 * shows.
	 */
	private void updatePlayButtons(boolean flag) {
		boolean flag1;
		if (flag && isOurPlaylistActive()) {
			flag1 = true;
		} else {
			flag1 = false;
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.mivorio.dev396765.app392115.R.id.play);
		}
		if (playButton != null) {
			if (flag1) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.mivorio.dev396765.app392115.R.id.pause);
		}
		if (pauseButton != null) {
			if (flag1) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Below API 23 writing system settings needs no runtime grant, so it counts as allowed.
	 */
	private boolean canWriteSettings() {	
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The named preference file holds the shuffle and repeat modes. The list scroll and track
	 * index go to the activity's own getPreferences file instead.
	 */
	private SharedPreferences getPrefs() {
	
		return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Preference first, then the screen's playlist, then the service, then SEQUENTIAL. A stored
	 * name that no longer matches a constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getPlaylistOrder() {
		Playlist.ShuffleMode shufflemode = null;
		SharedPreferences sharedpreferences = getPrefs();
		if (sharedpreferences != null) {
			String s = sharedpreferences.getString("PLAYLIST_MODE", null);
			if (s != null) {
				shufflemode = Playlist.ShuffleMode.valueOf(s);
			}
		}
		if (shufflemode == null) {
			if (playlist != null) {
				shufflemode = playlist.shuffleMode;
			} else if (audioService != null) {
				shufflemode = audioService.getShuffleMode();
			} else {
				shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shufflemode;
	}

	private boolean isNewHtml(String s) {
		// True for any non-null URI except the last one recorded as failing. onPrepareDialog uses
		// it to skip a live-stream lookup that already failed.
		return s != null && !s.equals(lastBadHtml);
	}

	// Hands the given playlist to the service, keeping the playing track selected when it matches.
	private void syncServicePlaylist(Playlist playlist2) {
		// Does nothing while the service is unbound or when the argument is null. A service with
		// no playlist is handed the new one directly.
		if (audioService != null && playlist2 != null) {
			Playlist playlist3 = audioService.getPlaylist();
			if (playlist3 != null) {
				Playlist.prepare();
				// The comparison is with the field, not the argument. When the service holds the
				// screen's current playlist object, the index reconciliation is skipped and only
				// the state is copied.
				if (!playlist3.equals(playlist)) {
					// A service playing an unrelated playlist keeps it, and the new playlist is
					// not handed over.
					if (!playlist3.isSamePlaylist(playlist2)) {
						return;
					}
					// The service's own index is kept if it still points at the service's current
					// item. Otherwise the item is looked up in the new list, first as an item and
					// then by URI. Example: the service is at index 4 but that track now sits at
					// index 2, so indexOf returns 2.
					int j = playlist3.getCurrentIndex();
					if (j == -1 || !AudioItem.areSame(playlist3.getItem(j), audioService.getCurrentItem())) {
						AudioItem audioitem3 = audioService.getCurrentItem();
						if (audioitem3 != null) {
							j = playlist2.indexOf(audioitem3);
							if (j == -1)
								j = playlist2.indexOfUri(audioitem3.uri);
						} else {
							j = -1;
						}
					}
					// An index of -1, when nothing was found, fails isValidIndex and leaves the
					// new playlist's index unchanged.
					if (playlist2.isValidIndex(j))
						playlist2.setCurrentIndex(j);
				}
				// Copying the service state lets rows built from this playlist show the live
				// playback state.
				playlist2.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist2);
			audioService.playerType = 3;
		}
	}

	/**
	 * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
	 * the saved scroll position. After that it may start playback: a pending autoPlayTrack index
	 * wins, and otherwise the first track plays only when needsPlaylistRefresh is set.
	 */
	private void refreshPlaylistView() {
		PlaylistAdapter playlistadapter;
		boolean flag;
		if (recyclerView == null)
			return;
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, com.mivorio.dev396765.app392115.R.layout.audio_list_row_radio76556));
		} else {
			playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistadapter != null) {
				playlistadapter.setPlaylist(playlist);
			}
		}
		restoreListScroll();
		if (playlist == null)
			return;
		if (audioService == null)
			return;
		if (autoPlayTrack >= 0) {
			boolean flag1 = playlist.isSamePlaylist(audioService.getPlaylist());
			// Starts only when the service is stopped, or paused on a different playlist. Active
			// or paused playback of this same list is never interrupted.
			if (audioService.isStopped() || audioService.isPaused() && !flag1) {
				playTrack(autoPlayTrack);
			}
			// The intent's auto-play index is used once. Later refreshes do not replay it.
			autoPlayTrack = -1;
		} else {
			if (!needsPlaylistRefresh) {
				return;
			}
			flag = playlist.isSamePlaylist(audioService.getPlaylist());
			if (audioService.isStopped() || audioService.isPaused() && !flag)
				playTrack(0);
		}
		needsPlaylistRefresh = false;
	}

	private void restoreListScroll() {
		// Reads the index that saveListState stored. It scrolls to 0 when nothing was saved.
		SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
		if (sharedpreferences != null) {
			int i = sharedpreferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(i);
			}
		}
	}

	private void setTrackTitle(String s) {
		// statusText mirrors the title text. It is saved in instance state and compared against
		// the no_track string to decide whether a stopped screen blanks the title.
		statusText = s;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(com.mivorio.dev396765.app392115.R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(s);
		}
	}

	/**
	 * Settings.System cannot be written without a user grant, so the user is sent to the system
	 * MANAGE_WRITE_SETTINGS screen for this package with request code 50. onActivityResult picks
	 * up from there.
	 */
	private void requestWriteSettingsPermission(int i, int j) {
		pendingPermissionRequest = i;
		pendingPermissionType = j;
		showConfirmDialog(getString(com.mivorio.dev396765.app392115.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public final void onClick(DialogInterface dialoginterface, int k)
			{
				switch (k) {
				case -1:
					Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
					intent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
					startActivityForResult(intent, 50);
					return;
				case -2:
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
					return;
				default:
					pendingPermissionRequest = -1;
					pendingPermissionType = -1;
					return;
				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public final void onCancel(DialogInterface dialoginterface)
			{
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}

		});
	}

	/**
	 * A single Toast is reused, so rapid toggles replace the text instead of queueing toasts. Null
	 * or empty text shows nothing, and duration 0 is LENGTH_SHORT.
	 */
	private void showToast(String s) {
	
		if (s == null || s.length() <= 0) {
			return;
		}
		if (toast == null) {
			toast = Toast.makeText(this, "", 0);
		}
		if (toast != null) {
			toast.setText(s);
			toast.show();
		}
	}

	/**
	 * The first argument is the playlist index and the second the ringtone type (1, 2 or 4). The
	 * checks run in order: storage mounted, playlist present, valid index, not a live stream, and
	 * a phone radio for type 1. The work is then handed to SetRingtoneService together with the
	 * playlist folder.
	 */
	private void setRingtone(int i, int j) {
		if (!isExternalStorageMounted()) {
			String s = getRingtoneTypeName(j);
			Toast.makeText(this, getString(com.mivorio.dev396765.app392115.R.string.unable_to_set_no_external_storage, new Object[] {
				s
			}), 1).show();
			return;
		}
		if (playlist == null) {
			Toast.makeText(this, com.mivorio.dev396765.app392115.R.string.error_no_playlist, 1).show();
			return;
		}
		AudioItem audioitem = null;
		if (playlist.isValidIndex(i)) {
			audioitem = playlist.getItem(i);
		}
		if (audioitem == null) {
			Toast.makeText(this, com.mivorio.dev396765.app392115.R.string.error_could_not_get_selected_item, 1).show();
			return;
		}
		if (audioitem.type.isLiveStream()) {
			String s1 = getRingtoneTypeName(j);
			Toast.makeText(this, getString(com.mivorio.dev396765.app392115.R.string.unable_to_set_live_stream, new Object[] {
				s1
			}), 1).show();
			return;
		}
	
		// Only the ringtone type needs telephony. Notification and alarm sounds are allowed on
		// devices without a phone radio.
		if (!hasPhone() && j == 1) {
			Toast.makeText(this, com.mivorio.dev396765.app392115.R.string.unable_to_set_ringtone_on_wifi, 1).show();
			return;
		} else {
			Intent intent = new Intent(this, SetRingtoneService.class);
			intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", audioitem);
			intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
			intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", j);
			startService(intent);
			return;
		}
	}

	/**
	 * Maps 1, 2 and 4 to display names and throws for anything else. Example: a raw menu request
	 * of 3 would throw, which is why callers convert alarm requests to 4 first.
	 */
	private String getRingtoneTypeName(int i) {
		int j;
		if (i != 4) {
			switch (i) {
			case 1:
				j = com.mivorio.dev396765.app392115.R.string.ringtone;
				break;
			case 2:
				j = com.mivorio.dev396765.app392115.R.string.notification_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(i)));
			}
		} else {
			j = com.mivorio.dev396765.app392115.R.string.alarm_sound;
		}
		return getString(j);
	}

	/**
	 * Assumes a phone when no TelephonyManager is available. A phone type of 0 is PHONE_TYPE_NONE.
	 */
	private boolean hasPhone() {
		boolean flag = true;
		TelephonyManager telephonymanager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonymanager != null) {
		 	flag = telephonymanager.getPhoneType() != 0;
		}
		return flag;
	}

	private static boolean isExternalStorageMounted() {
		// Compares against the literal value of Environment.MEDIA_MOUNTED. Read-only or absent
		// storage counts as not mounted.
		return "mounted".equals(Environment.getExternalStorageState());
	}

	/**
	 * The view is looked up lazily because the receivers and runnables can call this before or
	 * after the view field has been set.
	 */
	private void setTimeText(String s) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(com.mivorio.dev396765.app392115.R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(s);
		}
	}

	/**
	 * Marks the index as current on the screen's playlist, then reads the item from the adapter,
	 * so recyclerView must already exist. Nothing is sent when the adapter has no item there or
	 * the service is unbound.
	 */
	private void playTrack(int i) {
		AudioItem audioitem;
		if (playlist != null) {
			playlist.setCurrentIndex(i);
		}
		PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (playlistadapter != null) {
			audioitem = (AudioItem)playlistadapter.getItem(i);
		} else {
			audioitem = null;
		}
		if (audioitem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			// The play action goes through startService so playback outlives the binding.
			// TRACK_INDEX tells the service which entry to start.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", i);
			startService(intent);
			// Clearing the cached title view makes refreshPlaybackUi set the title again from the
			// service's now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				bindRequested = true;
				// When the service is not yet bound, the same play intent is used to bind it. The
				// connection callback then refreshes the UI.
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Builds the lower-cased "radio" name with an "_event" suffix, giving "radio_event".
	 */
	private static String getEventName()
	{
		return (new StringBuilder()).append("Radio".toLowerCase()).append("_event").toString();
	}

	/**
	 * The refresh spinner can only be expanded once the options menu exists. Until then the
	 * request is remembered in startProgressWhenReady, and onCreateOptionsMenu honours it.
	 */
	private void showRefreshAction() {
		boolean flag;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			flag = false;
		} else {
			flag = true;
		}
		startProgressWhenReady = flag;
	}

	/**
	 * Also drops any pending request, so a menu created later does not show the spinner.
	 */
	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Publishes an empty shell playlist, with shuffle from preferences and repeat OFF, to the
	 * manager. It then asks the manager to expand the resource arrays into it and save afterwards.
	 * The filled playlist returns as PLAYLIST_EXPANDED, where the spinner shown here is hidden.
	 */
	private void createPlaylistFromResources() {
		Intent intent = new Intent(getApplicationContext(), Radio76556_PlaylistManager.class);
		intent.setAction("com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.action.EXPAND");
		Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
		playlistbuilder.name = "Radio76556/radio_playlist_21";
		playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
		playlistbuilder.shuffleMode = getPlaylistOrder();
		playlistbuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistbuilder.ownerClassName = getClass().getName();
		Playlist playlist1 = playlistbuilder.build();
		Radio76556_PlaylistManager.setCurrentPlaylist(playlist1);
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", com.mivorio.dev396765.app392115.R.array.Radio76556_track_files);
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", com.mivorio.dev396765.app392115.R.array.Radio76556_track_titles);
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.mivorio.dev396765.app392115.R.array.Radio76556_track_descriptions);
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.mivorio.dev396765.app392115.R.array.Radio76556_track_types);
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio76556_playlist.json");
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		showRefreshAction();
	}

	private Playlist.RepeatMode getPlaylistRepeatMode() {
		// Falls back to OFF when no playlist is loaded yet.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	private void saveListState() {
		int i;
		if (layoutManager == null)
			return;
		// Stores the first fully visible row, or 0 when none is fully visible (-1), together with
		// the playlist's state name and current index, in the activity's private preferences.
		i = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (i == -1)
			i = 0;
		SharedPreferences sharedpreferences = getPreferences(0);
		if (sharedpreferences != null) {
			android.content.SharedPreferences.Editor editor = sharedpreferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", i);
				if (playlist != null) {
					editor.putString("playerState", playlist.playbackState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Does nothing unless the service holds this playlist. The title is set only when the cached
	 * title view is null, as after onStop or playTrack, so it is not rewritten on every call.
	 */
	private void refreshPlaybackUi() {
		if (audioService == null || !isOurPlaylistActive())
			return;
		if (audioService.hasCurrentTrack()) {
			if (trackTitleView == null) {
				setTrackTitle(audioService.getNowPlayingText());
			}
			int i = audioService.getPosition();
			String s;
			// A position of -1 means the service has no usable position, and it is shown as 0:00.
			if (i != -1) {
				s = TimeFormatter.format(i);
			} else {
				s = "0:00";
			}
			setTimeText(s);
			if (audioService.isPlaying() && currentTimeView != null) {
				// Schedules one progressUpdater run after 1000 ms. That runnable keeps reposting
				// itself while the service plays.
				currentTimeView.postDelayed(progressUpdater, 1000L);
			}
		} else {
			setTimeText("0:00");
		}
		updatePlayButtons(audioService.isPlaying());
	}

	private void savePlaylist() {
		Intent intent = new Intent(this, Radio76556_PlaylistManager.class);
		intent.setAction("com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.action.SAVE");
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio76556_playlist.json");
		// The current playlist is published to the manager before the SAVE request, because the
		// intent names only the file, not the playlist.
		Radio76556_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	public void onItemClick(int i) {
		// Negative positions, such as RecyclerView's NO_POSITION (-1) for a row being removed, are
		// ignored.
		if (i < 0)
			return;
		playTrack(i);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio76556");
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu contextmenu, int i) {
		// Each menu entry uses its group id for the action and its item id for the track index.
		// onContextItemSelected decodes both: 6 is info, 1 to 3 are ringtone, notification and
		// alarm, and 4 is share.
		if (playlist == null)
			return;
		if (playlist.isValidIndex(i) == false)
			return;
		AudioItem audioitem = playlist.getItem(i);
		if (audioitem != null) {
			contextmenu.setHeaderTitle(audioitem.title);
			contextmenu.add(6, i, 0, com.mivorio.dev396765.app392115.R.string.audio_context_menu_track_info);
		} else {
			contextmenu.setHeaderTitle(com.mivorio.dev396765.app392115.R.string.audio_context_menu_title);
		}
		// The ringtone entry additionally requires telephony, matching the check in setRingtone.
		if (ringtoneEnabled && hasPhone())
			contextmenu.add(1, i, 0, com.mivorio.dev396765.app392115.R.string.audio_context_menu_ringtone);
		if (notificationEnabled)
			contextmenu.add(2, i, 0, com.mivorio.dev396765.app392115.R.string.audio_context_menu_notification_sound);
		if (alarmEnabled)
			contextmenu.add(3, i, 0, com.mivorio.dev396765.app392115.R.string.audio_context_menu_alarm_sound);
		if (shareEnabled)
			contextmenu.add(4, i, 0, com.mivorio.dev396765.app392115.R.string.audio_context_menu_share);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(com.mivorio.dev396765.app392115.R.string.Radio76556_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The parent activity class names come from a string array resource, not from code.
		return getResources().getStringArray(com.mivorio.dev396765.app392115.R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker with this activity and a fixed key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onActivityResult(int i, int j, Intent intent) {
		// Request code 50 comes back from the MANAGE_WRITE_SETTINGS screen. If the grant was given
		// and a request is still pending, the flow continues to the storage permission step.
		// Otherwise the pending request is dropped. The superclass always sees the result.
		if (i == 50) {
			boolean flag = canWriteSettings();
			if (flag) {
				if (pendingPermissionRequest != -1 && pendingPermissionType != -1) {
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionType);
				}
			} else {
				pendingPermissionRequest = -1;
				pendingPermissionType = -1;
			}
		}
		super.onActivityResult(i, j, intent);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches on the clicked view's id. Play, pause and stop go to the service as start
	 * intents. Prev and next use the service when it holds this playlist and otherwise move the
	 * local index. Shuffle and repeat cycle the modes with a toast.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int i = view.getId();
		if(i != com.mivorio.dev396765.app392115.R.id.play) {
			if(i != com.mivorio.dev396765.app392115.R.id.pause) {
				if(i != com.mivorio.dev396765.app392115.R.id.stop) {
					
					if(i == com.mivorio.dev396765.app392115.R.id.prev) {
						// With this playlist in the service, the service itself steps back.
						// Otherwise only the local index moves and the list redraws, without
						// starting playback.
						if (isOurPlaylistActive()) {
							Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
							startService(prevIntent);
							return;
						}
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
							return;
						} else {
							Toast.makeText(this, com.mivorio.dev396765.app392115.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							return;
						}
					}
					
					if(i == com.mivorio.dev396765.app392115.R.id.next) {
					
							if (isOurPlaylistActive()) {
								Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
								startService(nextIntent);
								return;
							}
							if (playlist != null) {
								// A local advance is marked as MANUAL, which distinguishes it from
								// an automatic end-of-track advance.
								playlist.advance(Playlist.AdvanceReason.MANUAL);
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
								}
								return;
							} else {
								Toast.makeText(this, com.mivorio.dev396765.app392115.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
								return;
							}
					}
					
					if(i == com.mivorio.dev396765.app392115.R.id.indicator_shuffle) {
					
							Playlist.ShuffleMode shufflemode = getPlaylistOrder();
							// Only SEQUENTIAL turns shuffle on. Any other mode switches back to
							// SEQUENTIAL.
							if (shufflemode == Playlist.ShuffleMode.SEQUENTIAL) {
								shufflemode = Playlist.ShuffleMode.SHUFFLE;
								setPlaylistOrder(shufflemode, getString(com.mivorio.dev396765.app392115.R.string.audio_shuffle_is_on));
							} else {
								shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
								setPlaylistOrder(shufflemode, getString(com.mivorio.dev396765.app392115.R.string.audio_shuffle_is_off));
							}
				
					}
					else if(i == com.mivorio.dev396765.app392115.R.id.indicator_repeat) {
					
							// Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or
							// mode counts as OFF, so the first press always selects ONE_TRACK.
							Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
							if (playlist != null && playlist.repeatMode != null) {
								repeatmode = playlist.repeatMode;
							}
							switch(repeatmode) {
								case OFF:	
										setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev396765.app392115.R.string.repeating_current_song));
										break;
										
								case ONE_TRACK:
										setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev396765.app392115.R.string.repeating_all_songs));
										break;
										
								case ALL_TRACKS:
										setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev396765.app392115.R.string.repeat_is_off));
										break;

								default:
										break;
							}
					
					}
					
				}
				else if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}  else if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		}  else if (audioService != null) {
			// Hands the screen's playlist to the service before playing, so the current index sent
			// below refers to this list. Without a playlist, index 0 is sent.
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
			startService(playIntent);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio76556");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuitem) {
		
		int k;
		Intent intent;
	
		// The item id carries the playlist index set in onCreateTrackContextMenu. An item id of -1
		// is left to the superclass.
		k = menuitem.getItemId();
		if (k == -1)
			return super.onContextItemSelected(menuitem);
		switch (menuitem.getGroupId()) {
		default:
			return super.onContextItemSelected(menuitem);

		// Ringtone, notification and alarm (groups 1 to 3) first need write-settings access and
		// then storage permission. Each helper stores the request and the index so the
		// asynchronous steps can finish with setRingtone. When the feature is disabled the
		// selection is consumed without action.
		case 1:
			if (ringtoneEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(1, k);
					return true;
				} else {
					requestWriteSettingsPermission(1, k);
					return true;
				}
			} else {
				return true;
			}
		

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(2, k);
					return true;
				} else {
					requestWriteSettingsPermission(2, k);
					return true;
				}
			} else {
				return true;
			}
		

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					requestRingtonePermission(3, k);
					return true;
				} else {
					requestWriteSettingsPermission(3, k);
					return true;
				}
			} else {
				return true;
			}
		

		// Shares the track label as plain text. An empty label falls back to listening_to with the
		// app name for stationId. A missing playlist or item shows an error toast instead.
		case 4:
			if (shareEnabled) {
				Intent intent1 = null;
		
				if (playlist != null) {
					AudioItem audioitem = playlist.getItem(k);
					if (audioitem != null) {
						String s = getTrackLabel(audioitem);
						if (s.length() == 0) {
							s = getString(com.mivorio.dev396765.app392115.R.string.listening_to, AppUtils.getAppName(this, stationId));
						}
						intent1 = new Intent("android.intent.action.SEND");
						intent1.setType("text/plain");
						intent1.putExtra("android.intent.extra.TEXT", s);
					} else {
						Toast.makeText(this, com.mivorio.dev396765.app392115.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, com.mivorio.dev396765.app392115.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				if (intent1 != null) {
					startActivity(intent1);
				}
			}
			return true;
		

		// Pause and stop (groups 16 and 17) act only when the service holds this playlist and the
		// selected row is its current track.
		case 16:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(k)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			return true;
		

		case 17:
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(k)) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			return true;
		

		// Groups 14 and 15 both play the selected track and log a Play event.
		case 14:
		case 15:
			playTrack(k);
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio76556");
			return true;
		

		// For the current track, playback is stopped before the cached size is reset to 0. For any
		// other track only the size is reset, and that needs the cache service. The list redraws
		// only when something changed.
		case 18:
			if (audioService != null && playlist != null) {
				boolean changed = false;
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(k)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (audioCacheService != null) {
						audioCacheService.setItemSize(playlist.getUri(k), 0);
					}
					changed = true;
				} else
					if (audioCacheService != null) {
					audioCacheService.setItemSize(playlist.getUri(k), 0);
					changed = true;
				}
				if (changed) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			return true;
		

		// Downloads the track and plays it afterwards. The PLAY intent for AudioService carries
		// the index, playlist id, manager prefix, title and a PendingIntent that reloads the saved
		// playlist, so playback can start after this screen is gone. Each PendingIntent gets a
		// fresh request code from RequestCodes.next(), so the two do not overwrite each other.
		case 11:
			if (playlist != null) {
				AudioItem audioitem2 = playlist.getItem(k);
				if (audioitem2 != null && audioitem2.isDownloadable() && !audioitem2.type.isLiveStream()) {
					int i = RequestCodes.next();
					Playlist playlist7 = playlist;
					String s2 = audioitem2.title;
					Intent playAfterDownloadIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY", null, this, AudioService.class);
					playAfterDownloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", k);
					playAfterDownloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
					if (playlist7 != null) {
						playAfterDownloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", playlist7.id);
					}
					playAfterDownloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX", Radio76556_PlaylistManager.getExtraPrefix());
					if (s2 != null && !s2.isEmpty()) {
						playAfterDownloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", s2);
					}
					Intent loadIntent = Radio76556_PlaylistManager.createLoadIntent(this, "Radio76556_playlist.json");
					playAfterDownloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
					PendingIntent intentDownloaded = PendingIntent.getService(this, i, playAfterDownloadIntent, 0);
					if (intentDownloaded != null) {
						if (audioCacheService != null) {
							audioCacheService.download(audioitem2.uri, false, true, intentDownloaded);
						} else {
							Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioitem2.uri);
							downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", intentDownloaded);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio76556");
					} else {
						Toast.makeText(this, com.mivorio.dev396765.app392115.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;
		

		// Download only. Live streams and items that are not downloadable are skipped silently,
		// and the unbound case uses a DOWNLOAD intent with autoplay off.
		case 12:
			if (playlist != null) {
				AudioItem audioitem1 = playlist.getItem(k);
				if (audioitem1 != null && audioitem1.isDownloadable() && !audioitem1.type.isLiveStream()) {
					if (audioCacheService != null) {
						audioCacheService.startDownload(audioitem1.uri);
					} else {
						intent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioitem1.uri);
						intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
			}
			return true;
		

		case 13:
			// Cancelling needs the bound cache service. There is no intent fallback for it.
			if (playlist != null && audioCacheService != null) {
			
				AudioItem audioitem = playlist.getItem(k);
				if (audioitem != null) {
					audioCacheService.cancelDownload(audioitem.uri);
				}
			}
			return true;
		

		// Deleting the cache goes through the bound service, or through a DELETE intent when the
		// service is unbound.
		case 19:
			if (playlist != null) {
				AudioItem audioitem3 = playlist.getItem(k);
				
				if (audioitem3 != null) {
					if (audioCacheService != null) {
						audioCacheService.deleteCache(audioitem3.uri);
					} else {
						intent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioitem3.uri);
						startService(intent);
					}
				}
			}
			return true;
	

		// Stores the item and opens the progress dialog. onPrepareDialog for id 3 then starts the
		// matching info loader for trackForInfo.
		case 6:
			if (playlist == null)
				return true;
			
			AudioItem audioitem4 = playlist.getItem(k);
			if (audioitem4 != null) {
				trackForInfo = audioitem4;
				showDialog(3);
			}

			return true;
		}
		
	}

	/**
	 * Setup order matters here. The controls stub is inflated before the buttons are looked up,
	 * recyclerView exists before any playlist refresh, and saved state is restored before choosing
	 * how the playlist is obtained.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.mivorio.dev396765.app392115.R.string.Radio76556_activity_title);
		
		ViewStub viewstub = (ViewStub)findViewById(com.mivorio.dev396765.app392115.R.id.music_controls);
		if (viewstub != null) {
			viewstub.setLayoutResource(com.mivorio.dev396765.app392115.R.layout.radio_controls);
			// -1 is View.NO_ID, which keeps the inflated layout's own root id instead of replacing
			// it.
			viewstub.setInflatedId(-1);
			if (viewstub.inflate() == null) {
				viewstub.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton)findViewById(com.mivorio.dev396765.app392115.R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(com.mivorio.dev396765.app392115.R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(com.mivorio.dev396765.app392115.R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
	
		recyclerView = (RecyclerView)findViewById(com.mivorio.dev396765.app392115.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
	
		// -1 is the constructor's "unset" value, replaced by the theme id from AppUtils.
		if (stationId == -1) {
			stationId = AppUtils.getThemeId(this);
		}
		boolean flag;
		// flag ends up true when the track-info dialog was showing or a track-info lookup was in
		// progress. That forces a fresh playlist load below.
		if (bundle != null) {
			flag = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = flag;
			lastBadHtml = bundle.getString("LastBad7Html");
			trackForInfo = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if (trackForInfo != null) {
				flag = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			flag = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		needsPlaylistRefresh = false;
		// Skipped while the manager is still loading, so a rotation does not send a second
		// request. The pending broadcast will install the playlist instead.
		if (!Radio76556_PlaylistManager.isBusyLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev396765.app392115.R.array.Radio76556_track_types, com.mivorio.dev396765.app392115.R.array.Radio76556_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 86,400,000 ms is 24 hours (24 × 3,600,000). Restoring track-info state passes 0
				// instead.
				long l = 86400000L;
				if (showingTrackInfo || flag) {
					l = 0L;
				}
				requestPlaylistLoad(l);
			} else {
				// Playlists that cannot be expanded are built in memory straight from the four
				// resource arrays, with no manager round trip.
				Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
				playlistbuilder.name = "Radio76556/radio_playlist_21";
				Playlist.PlaylistBuilder playlistbuilder1 = playlistbuilder.fromResources(this,
						com.mivorio.dev396765.app392115.R.array.Radio76556_track_files,
						com.mivorio.dev396765.app392115.R.array.Radio76556_track_titles,
						com.mivorio.dev396765.app392115.R.array.Radio76556_track_descriptions,
						com.mivorio.dev396765.app392115.R.array.Radio76556_track_types);
				playlistbuilder1.source = Playlist.PlaylistSource.AUTOMATIC;
				playlistbuilder1.shuffleMode = getPlaylistOrder();
				playlistbuilder1.repeatMode = Playlist.RepeatMode.OFF;
				playlistbuilder1.ownerClassName = getClass().getName();
				playlist = playlistbuilder1.build();
				refreshPlaylistView();
			}
		} else {
			// When the manager is busy, expandability is recomputed only on a fresh start, since a
			// restored bundle already holds it. The spinner shows while an expansion runs.
			if (bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev396765.app392115.R.array.Radio76556_track_types, com.mivorio.dev396765.app392115.R.array.Radio76556_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio76556_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
		// screen.
		setVolumeControlStream(3);
		AdManager.loadContentAd(this, (LinearLayout)findViewById(com.mivorio.dev396765.app392115.R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to resolve the primary color from the toolbar theme.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int i) {
		
		// Id 2 is the track-info result dialog and id 3 the progress dialog shown while info
		// loads. The OK and cancel listeners clear showingTrackInfo so the dialog is not restored
		// after a rotation.
		switch (i) {
	
		default:
			return super.onCreateDialog(i);

		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev396765.app392115.R.layout.audio_track_info, null);
			return (new android.support.v7.app.AlertDialog.Builder(this)).setTitle(com.mivorio.dev396765.app392115.R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

				@Override
				public final void onClick(DialogInterface dialoginterface, int k)
				{
					showingTrackInfo = false;
				}

			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialoginterface)
				{
					showingTrackInfo = false;
				}

			}).create();
		

		case 3:
			ProgressDialog progressdialog = new ProgressDialog(this);
			progressdialog.setMessage(getString(com.mivorio.dev396765.app392115.R.string.getting_track_info));
			progressdialog.setIndeterminate(true);
			progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public final void onCancel(DialogInterface dialoginterface)
				{
					// Cancelling the progress dialog stops the running loader and forgets the
					// item. removeDialog drops the cached dialog, so the next showDialog(3) builds
					// a new one.
					if (trackInfoLoader == null)
						return;
					trackInfoLoader.cancel(true);
					trackInfoLoader = null;
					trackForInfo = null;
					removeDialog(3);
				}

			});
			return progressdialog;

		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuinflater = getMenuInflater();
		menuinflater.inflate(com.mivorio.dev396765.app392115.R.menu.radio_list_options_menu, menu);
		// 2 is SHOW_AS_ACTION_ALWAYS, so share always sits on the toolbar with its icon. When
		// disabled, the item is removed entirely.
		if (shareMenuVisible) {
			MenuItem menuitem = menu.findItem(com.mivorio.dev396765.app392115.R.id.share);
			if (menuitem != null) {
				menuitem.setShowAsAction(2);
				if (menuitem != null) {
					menuitem.setShowAsAction(2);
					menuitem.setIcon(com.mivorio.dev396765.app392115.R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(com.mivorio.dev396765.app392115.R.id.share);
		}
		// The refresh item exists only for expandable playlists. Keeping a reference lets
		// showRefreshAction and hideRefreshAction toggle its spinner, and a request made before
		// the menu existed is applied now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(com.mivorio.dev396765.app392115.R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(com.mivorio.dev396765.app392115.R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuinflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout)findViewById(com.mivorio.dev396765.app392115.R.id.contentAdLayout));
	}

	@Override
	public void onDestroy() {
		// A running loader is cancelled so its callback does not post dialogs after this activity
		// is destroyed.
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		trackForInfo = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuitem) {

        switch(menuitem.getItemId()){
            case R.id.goto_current_track:
    		    Toast.makeText(this, com.mivorio.dev396765.app392115.R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.refresh:
            {
                // Saves the scroll position before rebuilding, so the rebuilt list can be restored
                // to the same row.
                saveListState();
                createPlaylistFromResources();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio76556");
                Analytics.trackEvent("Radio", "Refresh", null);
            }
            return true;
            case R.id.share:
            {
               String s;
               
                s = "";
                // While the service has a track, the now-playing text is shared, with the URI
                // appended for remote items. Otherwise the label of the playlist's current item is
                // shared, and if that is empty, listening_to with the app name.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String s2 = audioService.getNowPlayingText();
                    if (s2 != null && s2.length() > 0 && !s2.equals(getString(com.mivorio.dev396765.app392115.R.string.no_track)))
                        s = getString(com.mivorio.dev396765.app392115.R.string.listening_to, s2);
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.isRemote())
                    {
                        if (s.length() > 0)
                            s = (new StringBuilder()).append(s).append(" ").toString();
                        s = (new StringBuilder()).append(s).append(audioitem.uri).toString();
                    }
                } else
                if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem audioitem1 = playlist.getCurrentItem();
                    s = getTrackLabel(audioitem1);
                }
                if (s.length() == 0)
                    s = getString(com.mivorio.dev396765.app392115.R.string.listening_to, AppUtils.getAppName(this, stationId));
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", s);
                startActivity(intent);
            }
            return true;
            case R.id.stop:
    			if (audioService != null) {
    				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
    				startService(stopIntent);
    			}
                return true;
            case R.id.shuffle_mode_off:
    			        Playlist.ShuffleMode shufflemode1;
    			        shufflemode1 = Playlist.ShuffleMode.SEQUENTIAL;
    					setPlaylistOrder(shufflemode1, null);
                // The shuffle and repeat menu options that do not return here fall through to the
                // superclass after the mode is set.
                break;
            case R.id.shuffle_mode_on:
    			Playlist.ShuffleMode shufflemode;
    			shufflemode = Playlist.ShuffleMode.SHUFFLE;
    			setPlaylistOrder(shufflemode, null);
                break; 
            case R.id.repeat_mode_off:
    			Playlist.RepeatMode repeatmode5;
    			repeatmode5 = Playlist.RepeatMode.OFF;
    			// Repeat modes are applied only when a playlist is loaded. Without one the
    			// selection passes to the superclass.
    			if (playlist != null) {
                    setRepeatMode(repeatmode5, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_all:
    			Playlist.RepeatMode repeatmode3;
    			repeatmode3 = Playlist.RepeatMode.ALL_TRACKS;
    			if (playlist != null) {
                    setRepeatMode(repeatmode3, null);
                    return true;
                }
                break;    
            case R.id.repeat_mode_single:
    			Playlist.RepeatMode repeatmode4;
    			repeatmode4 = Playlist.RepeatMode.ONE_TRACK;
    			if (playlist != null) {
                    setRepeatMode(repeatmode4, null);
                    return true;
                }
                break;      
        }
		return super.onOptionsItemSelected(menuitem);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The scroll position is saved on every pause, so restoreListScroll returns to it after
		// any later refresh.
		saveListState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int i, Dialog dialog) {
		super.onPrepareDialog(i, dialog);
		// Id 2 fills the result dialog from the trackInfo fields. Each section's heading, line and
		// text are hidden when its value is empty. Id 3 starts the loader that matches the item's
		// kind.
		switch (i) {
	
		default:
			return;

		case 2:
			// Prepare can run for a dialog restored after rotation. Fields are only filled while
			// the flag says the dialog is still wanted.
			if (!showingTrackInfo || trackInfoView == null) {
				return;
			}
			TextView textview6 = (TextView)trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.title_text);
			if (textview6 != null) {
				String s5;
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					s5 = trackInfoTitle;
				} else {
					s5 = getString(com.mivorio.dev396765.app392115.R.string.track_has_no_title);
				}
				textview6.setText(s5);
			}
			View view30 = trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.artist_heading);
			View view31 = trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.artist_line);
			final TextView artistTextView = (TextView)trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (view30 != null)
				{
					view30.setVisibility(View.VISIBLE);
				}
				if (view31 != null)
				{
					view31.setVisibility(View.VISIBLE);
				}
				if (artistTextView != null) {
					artistTextView.setText(trackInfoArtist);
					artistTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (view30 != null) {
					view30.setVisibility(View.GONE);
				}
				if (view31 != null) {
					view31.setVisibility(View.GONE);
				}
				if (artistTextView != null) {
					artistTextView.setVisibility(View.GONE);
				}
			}
			View view32 = trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.album_heading);
			View view33 = trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.album_line);
			TextView textview9 = (TextView)trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (view32 != null)
				{
					view32.setVisibility(View.VISIBLE);
				}
				if (view33 != null)
				{
					view33.setVisibility(View.VISIBLE);
				}
				if (textview9 != null) {
					textview9.setText(trackInfoAlbum);
					textview9.setVisibility(View.VISIBLE);
				}
			} else {
				if (view32 != null)
				{
					view32.setVisibility(View.GONE);
				}
				if (view33 != null)
				{
					view33.setVisibility(View.GONE);
				}
				if (textview9 != null) {
					textview9.setVisibility(View.GONE);
				}
			}
			View view34 = trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.year_heading);
			View view35 = trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.year_line);
			TextView textview12 = (TextView)trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (view34 != null)
				{
					view34.setVisibility(View.VISIBLE);
				}
				if (view35 != null)
				{
					view35.setVisibility(View.VISIBLE);
				}
				if (textview12 != null) {
					textview12.setText(trackInfoYear);
					textview12.setVisibility(View.VISIBLE);
				}
			} else {
				if (view34 != null)
				{
					view34.setVisibility(View.GONE);
				}
				if (view35 != null)
				{
					view35.setVisibility(View.GONE);
				}
				if (textview12 != null) {
					textview12.setVisibility(View.GONE);
				}
			}
			View view36 = trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.shoutcast_heading);
			View view37 = trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.shoutcast_line);
			TextView textview15 = (TextView)trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (view36 != null)
				{
					view36.setVisibility(View.VISIBLE);
				}
				if (view37 != null)
				{
					view37.setVisibility(View.VISIBLE);
				}
				if (textview15 != null) {
					textview15.setText(trackInfoShoutcast);
					textview15.setVisibility(View.VISIBLE);
				}
			} else {
				if (view36 != null)
				{
					view36.setVisibility(View.GONE);
				}
				if (view37 != null)
				{
					view37.setVisibility(View.GONE);
				}
				if (textview15 != null) {
					textview15.setVisibility(View.GONE);
				}
			}
			View view38 = trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.description_line);
			TextView textDescription = (TextView)trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (view38 != null) {
					view38.setVisibility(View.VISIBLE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.VISIBLE);
				}
				if (textDescription != null) {
					textDescription.setText(trackInfoDescription);
					textDescription.setVisibility(View.VISIBLE);
					final ScrollView scrollview = (ScrollView)trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.scrollview);
					if (scrollview != null) {
						// The scroll is posted so it runs after layout has measured the new
						// description. Scrolling immediately could clamp to 0.
						scrollview.post(new Runnable() {

							@Override
							public final void run()
							{
								scrollview.scrollTo(0, trackInfoScrollY);
							}

						});
					}
				}
			} else {
				if (view38 != null) {
					view38.setVisibility(View.GONE);
				}
				if (descriptionLine != null) {
					descriptionLine.setVisibility(View.GONE);
				}
				if (textDescription != null) {
					textDescription.setVisibility(View.GONE);
				}
			}
			return;

		case 3:
			final AudioItem audioItem = trackForInfo;
			// With no item, an unavailable message is posted and the failure is logged, with no
			// loader started.
			if (audioItem == null) {
				if (handler != null) {
					handler.post(new Radio76556TrackInfoUnavailableTask(this));
				}
				Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
			} else if (audioItem.type.isLiveStream()) {
				// A live stream whose URI last failed gets an empty result at once instead of
				// another network lookup.
				if (isNewHtml(audioItem.uri)) {
					trackForInfo = audioItem;
					Radio76556StreamInfoListener streamListener = new Radio76556StreamInfoListener(this, audioItem);
					StreamInfoTask streaminfotask = new StreamInfoTask(streamListener);
					trackInfoLoader = streaminfotask;
					String as1[] = new String[1];
					as1[0] = audioItem.uri;
					streaminfotask.execute(as1);
				} else {
					showTrackInfo(audioItem, TrackInfo.empty());
				}
			} else {
				trackForInfo = audioItem;
				Radio76556MetadataListener infoListener = new Radio76556MetadataListener(this, audioItem);
				// Bundled asset tracks are read from an asset file descriptor, and every other
				// track goes to a remote lookup.
				if (audioItem.isAsset()) {
				
					AssetInfoTask assetinfotask = new AssetInfoTask(infoListener);
					trackInfoLoader = assetinfotask;
					try {
						String s4 = audioItem.uri;
						String s6 = playlist != null ? playlist.folder : null;
						if (s6 != null && !"".equals(s6))
						{
							// Example: folder "audio" and URI "a.mp3" give the asset path
							// "audio/a.mp3". An empty or missing folder leaves the URI unchanged.
							s4 = (new StringBuilder()).append(s6).append("/").append(s4).toString();
						}
						assetinfotask.execute(new AssetFileDescriptor[] {
							getAssets().openFd(s4)
						});
					} catch (IOException exception) {
					
						// A missing asset clears the loader state and posts an error message for
						// the item.
						exception.printStackTrace();
						trackInfoLoader = null;
						trackForInfo = null;
						if (handler != null) {
							handler.post(new Radio76556TrackInfoErrorTask(this, audioItem));
						}
					}
				} else {
					RemoteInfoTask remoteinfotask = new RemoteInfoTask(infoListener);
					trackInfoLoader = remoteinfotask;
					String as[] = new String[1];
					as[0] = audioItem.uri;
					remoteinfotask.execute(as);
				}
			}
			break;
		}
		return;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int i, String as[], int ai[]) {
		
		// Codes 1 to 3 are the menu requests from requestRingtonePermission, and they map to
		// ringtone types 1, 2 and 4. A result of 0 means granted. The pending fields are cleared
		// in every case, including denial and unknown codes.
		switch (i) {
		default:
			super.onRequestPermissionsResult(i, as, ai);
			break;
		case 1:
			if (ai.length > 0 && ai[0] == 0) {
				setRingtone(pendingPermissionType, 1);
				break;
			}
			break;
		case 2:
			if (ai.length > 0 && ai[0] == 0) {
				setRingtone(pendingPermissionType, 2);
				break;
			}
			break;
		case 3:
			if (ai.length > 0 && ai[0] == 0) {
				setRingtone(pendingPermissionType, 4);
				break;
			}
			break;
		}
		pendingPermissionRequest = -1;
		pendingPermissionType = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed on restart. The manager's persisted status
		// decides whether to re-expand the resources (EXPANDED) or load the saved file with a
		// 24-hour maximum age (SAVED).
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playliststatus = Radio76556_PlaylistManager.readStatus(this);
		
			if (playliststatus == PlaylistStatus.EXPANDED) {
				createPlaylistFromResources();
			} else if (playliststatus == PlaylistStatus.SAVED) {
				requestPlaylistLoad(86400000L);
			}
		}
		
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks a configuration change in progress. onPause sets it back to false.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		// A lookup still in progress is saved so onCreate can restart it and force a fresh
		// playlist load.
		if (trackForInfo != null) {
			bundle.putParcelable("GettingTrackInfo", trackForInfo);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing. Otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollview = trackInfoView.findViewById(com.mivorio.dev396765.app392115.R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds AudioService with a START intent and the cache service, then registers the three local
	 * receivers, each guarded so a repeated onStart does not register twice. bindRequested keeps a
	 * second bind from starting before the connection callback sets serviceBound.
	 */
	@Override
	public void onStart() {
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
			IntentFilter intentfilter = new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
			intentfilter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentfilter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
			intentfilter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
			intentfilter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
			intentfilter.addCategory("android.intent.category.DEFAULT");
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentfilter);
			}
		}
	
		if (setRingtoneReceiver == null) {
			IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
			intentfilter2.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
			intentfilter2.addCategory("android.intent.category.DEFAULT");
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentfilter2);
			}
		}
	
		if (playlistManagerReceiver == null) {
			IntentFilter intentfilter4 = new IntentFilter("com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentfilter4.addAction("com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentfilter4.addAction("com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentfilter4.addAction("com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentfilter4.addAction("com.mivorio.dev396765.app392115.Radio76556.PlaylistManager.broadcast.ERROR");
			intentfilter4.addCategory("android.intent.category.DEFAULT");
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentfilter4);
			}
		}
		refreshPlaybackUi();
	}

	@Override
	public void onStop() {
	
		super.onStop();
		// Expandable playlists are saved when the screen stops, unless the manager is already
		// saving.
		if (playlistExpandable && !Radio76556_PlaylistManager.isBusySaving(this)) {
			savePlaylist();
		}
		// The cache reconciliation task is cancelled because it reads services that are unbound
		// just below.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
	
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
	
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
	
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The cached views are cleared so the next start looks them up again and refreshPlaybackUi
		// rewrites the title. Hiding the refresh spinner also clears any pending request to show
		// it.
		trackTitleView = null;		
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * -1 resolves the primary color from the toolbar theme. If the theme attribute is missing, the
	 * previous primaryColor is kept. The secondary color starts equal to the primary and is
	 * derived from the theme when possible. The play, pause and stop icons and the title and time
	 * text are tinted with the primary color.
	 */
	private void applyThemeColors(int i) {
		int j;
		if (i == -1) {
			j = ThemeUtils.resolveAttribute(this, com.mivorio.dev396765.app392115.R.attr.toolbar_theme);
			if (j != 0) {
				i = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, j));
				primaryColor = i;
			}
		} else {
			primaryColor = i;
		}
		secondaryColor = primaryColor;
		j = ThemeUtils.resolveAttribute(this, com.mivorio.dev396765.app392115.R.attr.toolbar_theme);
		if (j != 0) {
			secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, j), primaryColor);
		}
		ImageView imageview = (ImageView)findViewById(com.mivorio.dev396765.app392115.R.id.play);
		if(imageview != null)
			imageview.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		ImageView imageview1 = (ImageView)findViewById(com.mivorio.dev396765.app392115.R.id.pause);

		if(imageview1 != null)
			imageview1.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textview = (TextView)findViewById(com.mivorio.dev396765.app392115.R.id.track_title);

		if(textview != null)
			textview.setTextColor(primaryColor);
		TextView textview2 = (TextView)findViewById(com.mivorio.dev396765.app392115.R.id.time_current);

		if(textview2 != null)
			textview2.setTextColor(primaryColor);
		ImageView imageview3 = (ImageView)findViewById(com.mivorio.dev396765.app392115.R.id.stop);

		if(imageview3 != null)
			imageview3.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	@Override
	protected void onToolbarSwatchReady(int i, int j) {
		// -1 means no toolbar swatch color, and the controls background is left unchanged. The
		// second value is passed on to applyThemeColors.
		if (i != -1) {
			toolbarColor = i;
			LinearLayout linearlayout = (LinearLayout)findViewById(com.mivorio.dev396765.app392115.R.id.music_controls);
			if (linearlayout != null) {
				linearlayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(j);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(com.mivorio.dev396765.app392115.R.layout.audio_main);
	}

	private int toolbarColor;
	private boolean retainingInstance;
	private boolean playlistExpandable;
	/**
	 * Assigned in onCreate. playTrack, the receivers and the service callback read its adapter
	 * without a null check.
	 */
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * -1 until onCreate replaces it with the theme id. It is used for the app name in share text.
	 */
	int stationId;
	private String statusText;
	private boolean needRefreshAction;
	private boolean startProgressWhenReady;
	/**
	 * The menu request (1 ringtone, 2 notification, 3 alarm) waiting for a permission grant, or -1
	 * when none is pending.
	 */
	private int pendingPermissionRequest;
	/**
	 * Holds the playlist index chosen from the context menu while a permission request is pending,
	 * or -1.
	 */
	private int pendingPermissionType;
	private MenuItem refreshMenuItem;
	/**
	 * The screen's playlist. When the service already holds the same playlist, the connection
	 * callback replaces this with the service's object.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private InfoTask cacheObserver;
	private PlayerType playerType;
	/**
	 * Set by the connection callback and cleared on disconnect or in onStop. It tells playTrack
	 * whether to bind.
	 */
	private boolean serviceBound;
	/**
	 * True from the bind call until onStop, so onStart does not issue a second bind while one is
	 * still connecting.
	 */
	private boolean bindRequested;
	private LocalBroadcastManager broadcastManager;
	private boolean ringtoneEnabled;
	private boolean notificationEnabled;
	private boolean alarmEnabled;
	private boolean shareEnabled;
	private boolean shareMenuVisible;
	/**
	 * When set, the next service connection or list refresh starts the first track.
	 */
	private boolean needsPlaylistRefresh;
	private AudioCacheService audioCacheService;
	private CacheSyncTask cacheSyncTask;
	private boolean cacheBound;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private View trackInfoView;
	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private boolean timeBlinkVisible;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private int lastRotation;
	/**
	 * The track index from the launching intent's AutoPlayTrack extra, or -1. It is consumed once
	 * by the service connection or refreshPlaylistView.
	 */
	private int autoPlayTrack;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The description scroll offset of the info dialog, saved across rotation and applied with a
	 * posted scroll in onPrepareDialog.
	 */
	int trackInfoScrollY;
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. Non-null from the menu selection until the result or a
	 * cancel.
	 */
	AudioItem trackForInfo;
	TrackInfoTask trackInfoLoader;
	/**
	 * The URI of the last stream whose info lookup failed. isNewHtml compares against it before
	 * starting another lookup.
	 */
	volatile String lastBadHtml;
	private BlinkTimer blinker;

	private int primaryColor;
	private int secondaryColor;

	/**
	 * Created with the activity, so posted runnables run on the thread that constructed it.
	 */
	private final Handler handler = new Handler();
	private Runnable progressUpdater;
	private Toast toast = null;

	private ServiceConnection playerConnection;
	private ServiceConnection cacheConnection;

  /**
   * Sets the defaults for every field that is not zero or false, and builds the two service
   * connections and the blinker and progress runnables they use.
   */
  public Radio76556(){
  	super();
  	stationId = -1;
	pendingPermissionRequest = -1;
    pendingPermissionType = -1;
    playerType = PlayerType.STREAM;
    primaryColor = 0xdfffffff;
	secondaryColor = 0xdfffffff;
	
	serviceBound = false;
    bindRequested = false;
	
	ringtoneEnabled = false;
	notificationEnabled = false;
    alarmEnabled = false;
    // Share is the only context-menu extra enabled by default. The ringtone, notification and
    // alarm entries stay hidden unless these flags change.
    shareEnabled = true;
    shareMenuVisible = true;
	
	timeBlinkVisible = false;
	lastRotation = -1;
    autoPlayTrack = -1;

    playerConnection = new ServiceConnection(){
		
		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
	     {
	      // The binder holds a reference to the service object, and the service is taken from it
	      // directly. The UI refresh happens before any playlist reconciliation.
	      audioService = (AudioService)((ServiceBinder)ibinder).serviceReference.get();
	      serviceBound = true;
	      refreshPlaybackUi();
	      if(audioService != null && isOurPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused)
	      {
	       if(blinker != null)
	        blinker.start();
	      }
	      if(playlist == null || audioService == null)
	       return;
	      Playlist playlist1 = audioService.getPlaylist();
	      // When the service already holds a non-empty copy of this playlist, the screen adopts
	      // the service's object so both share one current index and state. A service playing
	      // another list is left alone.
	      if(playlist1 != null && playlist1.size() != 0) 
	      {
	          if(playlist.isSamePlaylist(playlist1))
	           {
	            playlist = playlist1;
	            audioService.playerType = 3;
	            audioService.setAutoPlay(false);
				PlaylistAdapter playlistadapter = (PlaylistAdapter)recyclerView.getAdapter();
				if (playlistadapter != null) {
					playlistadapter.setPlaylist(playlist1);
				}
	           }
	      }
	       else
	      {
	         // A service with no playlist or an empty one is given the screen's playlist with
	         // autoplay off, so binding alone never starts playback.
	         audioService.setPlaylist(playlist);
	         audioService.playerType = 3;
	         audioService.setAutoPlay(false);
	      }
	      // A pending intent index wins over needsPlaylistRefresh, and both are cleared, so only
	      // one track starts.
	      if(autoPlayTrack >= 0)
	      {
	       playTrack(autoPlayTrack);
	       autoPlayTrack = -1;
	       needsPlaylistRefresh = false;
	       return;
	      }
	      if(!needsPlaylistRefresh)
	       return;
	      playTrack(0);
	      needsPlaylistRefresh = false;
	     }

	     @Override
	     public final void onServiceDisconnected(ComponentName componentname)
	     {
	      serviceBound = false;
	     }
	    };
	cacheConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(ComponentName componentname, IBinder ibinder)
	     {
	      // The cache service works on a shared audio_cache.dat file. Records from this screen's
	      // own cache file are merged into it, and that file is then deleted.
	      audioCacheService = (AudioCacheService)((ServiceBinder)ibinder).serviceReference.get();
	      cacheBound = true;
	      audioCacheService.setCurrentFile("audio_cache.dat");
	      audioCacheService.mergeAndDeleteCache("Radio76556_cache.dat");
	     }

	     @Override
	     public final void onServiceDisconnected(ComponentName componentname)
	     {
	      cacheBound = false;
	      // Disconnect only clears the bound flag and the observer. audioCacheService keeps its
	      // last reference.
	      cacheObserver = null;
	     }
	};
	  
	// Each tick flips the time text between visible and invisible, so a paused position blinks.
	// The Playing, Stopped and Preparing states stop it and force the text visible.
	blinker = new BlinkTimer(new Runnable() {

		@Override
		public final void run()
		{
			if (currentTimeView != null) {
				TextView textview;
				int i;
				if (timeBlinkVisible) {
					textview = currentTimeView;
					i = View.VISIBLE;
				} else {
					textview = currentTimeView;
					i = View.INVISIBLE;
				}
				textview.setVisibility(i);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});
	  
	  // Shows the service's position once a second. It reposts itself 1000 ms later only while the
	  // service is playing, so the loop ends by itself on pause or stop.
	  progressUpdater = new Runnable() {
		    @Override
		    public final void run()
		    {
		      if(audioService == null)
		     return;
		    
		      if( seekBar != null)
		      {
		       int i = audioService.getPosition();
		       // A position of -1 is shown as 0:00.
		       if(i != -1)
		       {
		        seekBar.setProgress(i);
		        setTimeText(TimeFormatter.format(i));
		       } else
		       {
		        seekBar.setProgress(i);
		        setTimeText("0:00");
		       }
		       if(audioService.isPlaying())
		        seekBar.postDelayed(progressUpdater, 1000L);
		      } else
		      {
		       int j = audioService.getPosition();
		       if(j != -1)
		       {
		        setTimeText(TimeFormatter.format(j));
		       } else
		       {
		        setTimeText("0:00");
		       }
		        
		       // Without a seek bar, the repost goes through the time view. refreshPlaybackUi
		       // schedules the first run on that view only when it exists.
		       if(audioService.isPlaying())
		        currentTimeView.postDelayed(progressUpdater, 1000L);
		      }
		    }
		   };
  }
}

/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * a bound AudioCacheService for download and cache actions. onStart binds both services and
 * registers local receivers for player state, ringtone results and playlist-manager results;
 * onStop saves the playlist, unbinds the services and unregisters the receivers. The playlist is
 * either built from resource arrays in onCreate or, when expandable, loaded or expanded by
 * Radio72875_PlaylistManager, whose broadcasts replace the playlist field, hand it to the service
 * and refresh the adapter. Shuffle and repeat modes are kept in shared preferences. Track info is
 * fetched by a task started from onPrepareDialog and shown in a dialog whose fields survive
 * recreation through the saved instance state.
 */
package com.mivorio.dev396765.app392115;

import android.Manifest;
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Radio72875 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean firstLaunch = true;

	/**
	 * Static, so one checker is shared by every instance; isParentReachable asks it about the
	 * "material" key.
	 */
	private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Vertical scroll of the track-info dialog's scroll view. It is saved in onSaveInstanceState,
	 * reapplied by a posted scrollTo in onPrepareDialog, and reset to 0 each time new info is
	 * shown.
	 */
	int trackInfoScrollY;
	/**
	 * Texts for the track-info dialog sections. onPrepareDialog hides each section whose text is
	 * null or empty, and all of them are saved and restored with the instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * -1 means no request is waiting. The pair is set before a permission or write-settings
	 * prompt, so that the result callbacks can resume the ringtone action for the same track, and
	 * it is reset once the request finishes or is declined.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private boolean cacheBound;
	/**
	 * True while the track-info dialog is up. Its OK button and cancel clear it, and onCreate uses
	 * it, together with a pending info item, to choose the max age for the first playlist load.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Replaced in onStart with the value read from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Last text passed to setTrackTitle, even when the view is missing, so it can be saved and
	 * restored and compared against the no_track string.
	 */
	private String statusText;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private MenuItem refreshMenuItem;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item is kept; it is set when the playlist
	 * is expandable.
	 */
	private boolean needRefreshAction;
	private AudioServiceReceiver audioReceiver;
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private InfoTask pendingInfoTask;
	private AudioService audioService;
	private CacheSyncTask cacheSyncTask;
	/**
	 * One Toast is reused so that a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Item whose info is being fetched. onContextItemSelected sets it before
	 * showDialog(DIALOG_GET_TRACK_INFO), and onPrepareDialog reads it to choose the task. It is
	 * saved as a parcelable so a fetch in progress is noticed after recreation.
	 */
	AudioItem pendingAudioItem;
	TrackInfoTask trackInfoTask;
	/**
	 * isNewBadHtml compares item uris against this value, and a live stream whose uri equals it
	 * gets empty info instead of a fetch. It is volatile, so a read sees the latest write from any
	 * thread.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from Radio72875_PlaylistManager instead of straight from
	 * resources. It turns on saving in onStop, reloading in onRestart and the refresh menu item.
	 */
	private boolean playlistExpandable;
	private boolean retainedForConfigChange;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the spinner when it finds this set.
	 */
	private boolean startProgressWhenReady;
	/**
	 * ARGB colour for the control icons and texts: white with partial alpha until
	 * applyToolbarColors finds a theme or swatch colour.
	 */
	private int primaryColor = 0xdfffffff;
	private int secondaryColor = 0xdfffffff;
	private int toolbarColor;
	/**
	 * serviceBound follows the audio connection. bindRequested blocks a second bindService call
	 * while the first is still waiting for onServiceConnected, and onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean autoPlayFirst;
	/**
	 * These flags decide which context-menu entries onCreateTrackContextMenu adds and which groups
	 * onContextItemSelected acts on.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean showShareAction = true;

	// Fixed feature switches of this player type
	private static boolean isRadio()
	{
		return true;
	}

	private static boolean isCacheEnabled()
	{
		// Returns false, so each setAutoPlay(isCacheEnabled()) call below turns the service's
		// autoplay off.
		return false;
	}

	private static boolean isSeekable()
	{
		return false;
	}

	private static boolean showsNowPlayingText()
	{
		return true;
	}

	/**
	 * Falls back to OFF before any playlist exists, so the repeat toggle in onClick then moves to
	 * ONE_TRACK.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	/**
	 * Package-level entry points that take the activity as an argument and reach its private
	 * members; this one forwards to showTrackInfo.
	 */
	static void showTrackInfoOf(Radio72875 radio, AudioItem item, TrackInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	/**
	 * Resets the dialog scroll offset and returns the new value, 0.
	 */
	static int resetTrackInfoScroll(Radio72875 radio)
	{
		radio.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Radio72875 radio)
	{
		radio.pendingAudioItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio72875 radio)
	{
		radio.trackInfoTask = null;
		return null;
	}

	/**
	 * Builds the share text as "title (artist, album, year)", leaving out missing parts along with
	 * their comma, appending the uri for remote items and falling back to the uri when there is no
	 * title. For example, title "Song", no artist, album "A" and year "1999" give "Song (A,
	 * 1999)". The result is passed through the listening_to format string, so a null item formats
	 * an empty name.
	 */
	private String describeTrack(AudioItem item)
	{
		String trackName = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean haveArtist = (artist != null && artist.length() > 0);
				boolean haveAlbum = (album != null && album.length() > 0);
				boolean haveYear = (year != null && year.length() > 0);
				// The brackets are added only when at least one of the three parts is non-empty,
				// so a bare title stays "Song".
				if (haveArtist || haveAlbum || haveYear)
				{
					title += " (";
					if (haveArtist)
					{
						title += artist;
						if (haveAlbum)
							title += ", " + album;
						if (haveYear)
							title += ", " + year;
					}
					else if (haveAlbum)
					{
						title += album;
						if (haveYear)
							title += ", " + year;
					}
					else if (haveYear)
						title += year;
					title += ")";
				}

				// For remote items the uri follows the title after a single space.
				if (item.isRemote() && title.length() > 0)
					title += " " + item.uri;
				trackName = title;
			}
			else
			{
				// Without a title the uri is used, and if both are empty trackName stays "".
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
					trackName = item.uri;
			}
		}

		return getString(R.string.listening_to, trackName);
	}

	/**
	 * -1 until onCreate fills it from AppUtils.getThemeId; it is passed to AppUtils.getAppName for
	 * the fallback share text.
	 */
	int defaultTitleIndex = -1;

	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs when the bind from onStart or playTrack completes. It stores the service, refreshes
		// the now-playing views, restarts the blink for a paused track, reconciles the playlists
		// and then plays any pending autoplay track.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			// get() may return null, which is why each step below checks audioService again.
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;
			isRadio();
			updateNowPlaying();
			if (audioService != null && isPlayingThisPlaylist())
			{
				AudioService.PlaybackState state = audioService.getState();

				// A paused track of this playlist makes the time view blink, the same as the
				// Paused broadcast does.
				if (state == AudioService.PlaybackState.Paused && blinker != null)
					blinker.start();
			}

			if (playlist != null && audioService != null)
			{
				final Playlist svcPlaylist = audioService.getPlaylist();

				// If the service already holds a non-empty playlist and it is the same playlist,
				// the service's instance is adopted here and in the adapter, so the service's
				// current index and state show in the list. If it holds none or an empty one, ours
				// is handed to it.
				if (svcPlaylist != null && svcPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(svcPlaylist))
					{
						playlist = svcPlaylist;
						// The player type value 3 is also what every PLAYER_TYPE extra in this
						// class carries.
						audioService.playerType = 3;
						audioService.setAutoPlay(isCacheEnabled());
						isCacheEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(svcPlaylist);
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCacheEnabled());
				}

				isCacheEnabled();

				// autoPlayTrack comes from the "AutoPlayTrack" intent extra and is played once and
				// then cleared; autoPlayFirst plays index 0 once when no track was given.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayFirst = false;
				}
				else if (autoPlayFirst)
				{
					playTrack(0);
					autoPlayFirst = false;
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			serviceBound = false;
		}
	};

	/**
	 * Connection to the cache service. It stores the service and sets up its cache file as soon as
	 * the bind completes.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder) service;
			final AudioCacheService cacheService = (AudioCacheService) binder.serviceReference.get();
			audioCacheService = cacheService;
			cacheBound = true;
			// Points the service at the shared audio_cache.dat before handing it this activity's
			// Radio72875_cache.dat for mergeAndDeleteCache, in that order.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio72875_cache.dat");
			isCacheEnabled();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			// Dropping the pending info task here keeps it from outliving the connection.
			pendingInfoTask = null;
			isCacheEnabled();
		}
	};

	/**
	 * how is one of the REQUEST_* codes and trackIndex is the playlist position. Without storage
	 * permission it either shows a rationale dialog or asks the system, and the result then comes
	 * back through onRequestPermissionsResult. With permission it maps the code to a
	 * RingtoneManager type and calls setAsRingtone right away; for example, how = 2 gives
	 * TYPE_NOTIFICATION.
	 */
	private void requestStoragePermission(int how, int trackIndex)
	{
		// Save the request parameters
		pendingRequestCode = how;
		pendingTrackIndex = trackIndex;

		// Check if the Storage permission has been granted
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// After an earlier denial, a confirmation is shown first. OK sends the system request
			// with the saved code, while Cancel or dismissing the dialog clears the pending pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						switch (id)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Radio72875.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			// Returns before the reset below, so pendingTrackIndex is still set when
			// onRequestPermissionsResult needs it.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, how);
			return;
		}

		// A code other than the three ringtone codes matches no case and falls through to the
		// reset.
		int ringType = -1;
		switch (how)
		{
			case REQUEST_RINGTONE_PERMISSION:
				ringType = RingtoneManager.TYPE_RINGTONE;
				setAsRingtone(trackIndex, ringType);
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				ringType = RingtoneManager.TYPE_NOTIFICATION;
				setAsRingtone(trackIndex, ringType);
				break;
			case REQUEST_ALARM_PERMISSION:
				ringType = RingtoneManager.TYPE_ALARM;
				setAsRingtone(trackIndex, ringType);
				break;
		}

		// Reset pending permission info
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Asks the playlist manager service to load Radio72875_playlist.json with the given max age.
	 * The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
	 * PlaylistManagerReceiver, and a not-loaded answer triggers refreshPlaylist.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent loadIntent = new Intent("com.mivorio.dev396765.app392115.Radio72875.PlaylistManager.action.LOAD", null, Radio72875.this, Radio72875_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72875_playlist.json");
		loadIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

		startService(loadIntent);
	}

	/**
	 * Called with the result of an info fetch. It clears the task fields at once, then posts the
	 * UI work to the activity's handler, which removes the progress dialog, fills the trackInfo*
	 * fields and shows DIALOG_TRACK_INFO.
	 */
	private void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		this.trackInfoTask = null;
		this.pendingAudioItem = null;

		final Handler handler = this.handler;
		if (this.handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Radio72875.this.removeDialog(DIALOG_GET_TRACK_INFO);
					String infoText = "";
					// TrackInfo.empty() is compared by identity; for that value, or null, only the
					// item title is shown.
					if (info != null && info != TrackInfo.empty())
					{
						final String lineFeed = System.getProperty("line.separator");
						// A song title reported by the stream is placed under the item title after
						// two line separators.
						if (info.getSongTitle().length() > 0)
							trackInfoTitle = item.title + lineFeed + lineFeed + info.getSongTitle();
						else
							trackInfoTitle = item.title;
						// Five lines: online or offline depending on a non-zero status, then
						// current and unique listeners, peak listeners, maximum listeners and
						// bitrate, each filled into its string resource.
						infoText = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineFeed +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineFeed +
								getString(R.string.metadata_peak_listeners, info.peakListeners) + lineFeed +
								getString(R.string.metadata_max_listeners, info.maxListeners) + lineFeed +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
					}

					// Artist, album and year are set empty here, so onPrepareDialog hides those
					// sections for info shown by this method.
					String artist = "";
					String album = "";
					String year = "";
					trackInfoShoutcast = infoText;
					trackInfoArtist = artist;
					trackInfoAlbum = album;
					trackInfoYear = year;

					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;

					showDialog(DIALOG_TRACK_INFO);

					// The analytics label depends on whether the uri differs from lastBadHtml.
					Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * Sets the mode on both the local playlist and the service's playlist, which may be different
	 * objects, then stores its enum name under PLAYLIST_MODE, where getPlaylistMode reads it
	 * first. The toast is skipped for a null or empty message, which is how the menu items call
	 * it.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastMsg)
	{
		if (playlist != null)
			playlist.shuffleMode = shuffleMode;

		Playlist svcPlaylist = null;

		if (audioService != null)
			svcPlaylist = audioService.getPlaylist();

		if (svcPlaylist != null)
			svcPlaylist.shuffleMode = shuffleMode;

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * Pushes the mode to the service through setRepeatMode and to the local playlist, stores its
	 * name under REPEAT_MODE, and toasts unless the message is null or empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		SharedPreferences settings = getPrefs();
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMsg != null && toastMsg.length() > 0)
			showToast(toastMsg);
	}

	/**
	 * One listener serves both buttons and tells them apart by the button id passed to onClick;
	 * back or outside-touch dismissal goes to cancelListener instead.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);

		// set dialog message, create the dialog and show it
		alertDialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * True only when the service is bound, a playlist exists and the service holds the same
	 * playlist. This gates the controls, the broadcasts and the direct service commands.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean rc = false;

		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			rc = true;

		return rc;
	}

	/**
	 * The pause button is shown only when playback is reported and this playlist is the service's;
	 * otherwise play is shown. Exactly one of the two is visible, and the buttons are looked up
	 * lazily on first use.
	 */
	private void updateControls(boolean showPause)
	{
		if (showPause && isPlayingThisPlaylist())
			showPause = true;
		else
			showPause = false;

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
		{
			if (showPause)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
		{
			if (showPause)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean isNewBadHtml(String s)
	{
		return s != null && !s.equals(lastBadHtml);
	}

	/**
	 * Before Android M there is no write-settings permission, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean rc = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			rc = android.provider.Settings.System.canWrite(this);
		}

		return rc;
	}

	/**
	 * Saves the request, then asks the user to open the system write-settings screen for this
	 * package. The screen is started with REQUEST_WRITE_SETTINGS_PERMISSION, so onActivityResult
	 * can continue with requestStoragePermission; Cancel or dismissing the dialog clears the
	 * pending pair.
	 */
	private void requestWriteSettingsPermission(int how, int trackIndex)
	{
		// Save the request parameters
		pendingRequestCode = how;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		showConfirmDialog(message, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				switch (id)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// if this button is clicked, launch the settings activity
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package uri makes the settings screen open on this app's entry.
						intent.setData(android.net.Uri.parse("package:com.mivorio.dev396765.app392115"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Ignores null or empty messages. It creates the reusable Toast on first use and then only
	 * swaps its text.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Finds the time view lazily; if the layout has none, the text is dropped.
	 */
	private void setTimeText(String timeString)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(timeString);
	}

	/**
	 * An argument of -1 means no swatch colour was detected, so the theme's primary colour is used
	 * instead. If the theme attribute is missing, primaryColor keeps its earlier value, which
	 * starts as 0xdfffffff. secondaryColor is derived from primaryColor, and the play, pause and
	 * stop icons and the title and time texts are tinted with primaryColor.
	 */
	private void applyToolbarColors(int detectedToolbarColor)
	{
		if (detectedToolbarColor == -1)
		{
			int textTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (textTheme != 0)
			{
				Context themedContext = ThemeUtils.getThemedContext(this, textTheme);
				primaryColor = ThemeUtils.getPrimaryColor(themedContext);
			}
		}
		else
			primaryColor = detectedToolbarColor;

		secondaryColor = primaryColor;

		int textTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (textTheme != 0)
		{
			Context themedContext = ThemeUtils.getThemedContext(this, textTheme);
			secondaryColor = ThemeUtils.getSecondaryColor(themedContext, primaryColor);
		}

		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(primaryColor);
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(primaryColor);

		view = (ImageView) findViewById(R.id.stop);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
	}

	/**
	 * Checks, in order, that storage is mounted, that a playlist exists, that the index is valid,
	 * that the item is not a live stream, and that the device has a phone when the type is a
	 * ringtone, with a toast for each failure. It then starts SetRingtoneService with the item,
	 * the playlist folder and the type, and the outcome comes back as RINGTONE_SET or ERROR to
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(int trackIndex, int ringType)
	{
		if (isStorageMounted())
		{
			if (playlist != null)
			{
				// An out-of-range index gives null here and leads to the could-not-get-item toast.
				final AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhone() && ringType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", ringType);
						startService(intent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * statusText is stored before the view lookup, so the text survives in the saved state even
	 * when the view cannot be found.
	 */
	private void setTrackTitle(final String title)
	{
		this.statusText = title;

		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	/**
	 * Makes position current, reads the track through the adapter, hands the playlist to the
	 * service and sends a play intent with the index. If the service is not bound yet, it binds
	 * with the same intent and onServiceConnected then refreshes the views; otherwise the views
	 * are refreshed at once. Nothing is sent when the adapter has no item or the service is not
	 * bound.
	 */
	private void playTrack(int position)
	{
		if (playlist != null)
			playlist.setCurrentIndex(position);
		AudioItem track = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
			track = (AudioItem) adapter.getItem(position);

		if (track != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", position);
			startService(intent);

			// Nulling the view makes the next updateNowPlaying set the title again, because it
			// only does so when trackTitleView is null.
			trackTitleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
			else
				updateNowPlaying();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Callers in this class pass only the three
	 * handled types, and any other value throws.
	 */
	private String ringtoneTypeName(int ringtoneType)
	{
		String typeName = "";
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return typeName;
	}

	private static String eventName()
	{
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * A missing TelephonyManager counts as having a phone; otherwise any phone type other than
	 * NONE does.
	 */
	private boolean hasPhone()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Expands the refresh action view to show progress. If the menu has not been created yet, the
	 * request is remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshSpinner()
	{
		boolean startLater;
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startLater = false;
		}
		else
			startLater = true;
		startProgressWhenReady = startLater;
	}

	/**
	 * Also drops any remembered request, so a later onCreateOptionsMenu does not restart the
	 * spinner.
	 */
	private void stopRefreshSpinner()
	{
		if (refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * A negative position is ignored; otherwise the track is played and a Play analytics event is
	 * sent.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
			return;

		playTrack(position);
		eventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio72875");
	}

	/**
	 * Each entry's item id is the track position, which onContextItemSelected uses as the playlist
	 * index. Group 6 opens track info, and groups 1 to 4 are ringtone, notification, alarm and
	 * share, each added only when its flag allows it, with the ringtone entry also requiring a
	 * phone.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneAllowed && hasPhone())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationAllowed)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmAllowed)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareAllowed)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Dispatches the playback-bar buttons by view id. Play, pause and stop are sent as intents to
	 * the bound service's own actions and do nothing while it is unbound; shuffle and repeat cycle
	 * the stored modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			final int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Play restarts at the playlist's current index, or at 0 when there is no
					// playlist.
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);

					startService(intent);

					eventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent("Radio", "Play", "Radio72875");
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// When the service is playing this playlist it moves to the previous track itself.
				// Otherwise only the local current index moves, and the list is redrawn to show
				// it.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.next)
			{
				// Same split as previous: the service advances when it plays this playlist;
				// otherwise the local playlist advances with reason MANUAL.
				if (isPlayingThisPlaylist())
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				else if (playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode
				// reports, which is the stored preference when one exists.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{

				// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast naming
				// the new mode.
				Playlist.RepeatMode repeat = getRepeatMode();
				switch (repeat)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * The item id carries the track position; -1 goes to the superclass. Group 6 stores the item
	 * and shows the progress dialog, whose onPrepareDialog starts the info fetch. The other groups
	 * run ringtone, share, cache and playback actions on that position, and unknown groups go to
	 * the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		final int itemId = item.getItemId();
		if (itemId == -1)
			return super.onContextItemSelected(item);

		final int groupId = item.getGroupId();
		if (groupId == 6)
		{
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null)
				{
					pendingAudioItem = audioItem;
					showDialog(DIALOG_GET_TRACK_INFO);
				}
			}
			return true;
		}

		// For groups 1 to 3 the write-settings check comes first; the storage request follows
		// directly, or from onActivityResult once the user has granted write access.
		switch (groupId)
		{
			case 1:
				if (ringtoneAllowed)
				{
					if (canWriteSettings())
						requestStoragePermission(REQUEST_RINGTONE_PERMISSION, itemId);
					else
						requestWriteSettingsPermission(REQUEST_RINGTONE_PERMISSION, itemId);
				}
				break;
			case 2:
				if (notificationAllowed)
				{
					if (canWriteSettings())
						requestStoragePermission(REQUEST_NOTIFICATION_PERMISSION, itemId);
					else
						requestWriteSettingsPermission(REQUEST_NOTIFICATION_PERMISSION, itemId);
				}
				break;
			case 3:
				if (alarmAllowed)
				{
					if (canWriteSettings())
						requestStoragePermission(REQUEST_ALARM_PERMISSION, itemId);
					else
						requestWriteSettingsPermission(REQUEST_ALARM_PERMISSION, itemId);
				}
				break;
			case 4:
				if (shareAllowed)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null)
						{
							String text = describeTrack(audioItem);
							// Falls back to the app name when the description comes out empty.
							if (text.length() == 0)
								text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleIndex));
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

					if (shareIntent != null)
						startActivity(shareIntent);
				}
				break;
			// Group 11 downloads a downloadable, non-live item and then plays it. The play intent
			// carries the index, player type, playlist id, manager prefix, title and a
			// PendingIntent that reloads the playlist, and it is wrapped in a PendingIntent for
			// the cache service to fire once the download is done.
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						// Each PendingIntent gets its own code from RequestCodes.next().
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null)
							playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", currentPlaylist.id);
						playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX", Radio72875_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty())
							playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
						Intent loadIntent = Radio72875_PlaylistManager.createLoadIntent(this, "Radio72875_playlist.json");
						playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// The bound cache service is called directly. Without a bind, the same
							// download is requested by starting AudioCacheService with the
							// DOWNLOAD action and equivalent extras.
							if (audioCacheService != null)
								audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}

							eventName();
							getActivityTitleForAnalytics();
							Analytics.trackEvent("Radio", "Play", "Radio72875");
						}
						else
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
				break;
			// Group 12 downloads without autoplay, through the bound service or a DOWNLOAD intent
			// with AUTOPLAY false.
			case 12:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService == null)
						{
							Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
							audioCacheService.startDownload(audioItem.uri);
					}
				}
				break;
			// Group 13 cancels a download, and only while the cache service is bound.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
						audioCacheService.cancelDownload(audioItem.uri);
				}
				break;
			case 14:
			case 15:
				playTrack(itemId);
				eventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio72875");
				break;
			// Groups 16 and 17 pause or stop only when the item is the current track of the
			// playlist the service is playing.
			case 16:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			case 17:
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			// Group 18 stops playback first when the item is the service's current track, then
			// sets the cached size for its uri to 0; the list is redrawn only when something
			// changed.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.playerType = 3;
						audioService.setAutoPlay(false);
						audioService.stopPlayback();
						if (audioCacheService != null)
							audioCacheService.setItemSize(playlist.getUri(itemId), 0);
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemSize(playlist.getUri(itemId), 0);
						changed = true;
					}

					if (changed)
					{
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			// Group 19 deletes the cached file through the bound service, or with a DELETE intent
			// when unbound.
			case 19:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							Intent deleteIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
							startService(deleteIntent);
						}
						else
							audioCacheService.deleteCache(audioItem.uri);
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Acts only while the service plays this playlist. It sets the title only when trackTitleView
	 * is null, shows the position or "0:00" when it is -1, and starts the one-second
	 * progressUpdater loop while playing. The controls are then synced with isPlaying.
	 */
	private void updateNowPlaying()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasCurrentTrack())
			{
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				final int position = audioService.getPosition();
				setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null)
					currentTimeView.postDelayed(progressUpdater, 1000);
			}
			else
				setTimeText("0:00");

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Installs a fresh playlist shell with the same name, the current shuffle mode and repeat OFF
	 * as the manager's current playlist, then asks the manager to expand it from the four resource
	 * arrays and save it afterwards. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the
	 * spinner started here.
	 */
	private void refreshPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev396765.app392115.Radio72875.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio72875_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Radio72875/radio_playlist_3";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = this.getClass().getName();
		Radio72875_PlaylistManager.setCurrentPlaylist(builder.build());

		expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72875_track_files);
		expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72875_track_titles);
		expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72875_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72875_track_types);
		expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72875_playlist.json");

		expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Note: a background save will be requested when expanding is done
		startService(expandIntent);

		startRefreshSpinner();
	}

	/**
	 * Creates the adapter on first use and swaps the playlist on later calls, then restores the
	 * saved scroll position. A pending autoplay runs only if the service is stopped, or paused on
	 * a different playlist; for example, a service paused on this same playlist is left alone.
	 * autoPlayTrack is cleared whether or not it played.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72875));
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setPlaylist(playlist);
		}

		restoreScroll();

		if (playlist != null && audioService != null)
		{
			boolean doPlay = false;
			boolean playingThisPlaylist = false;

			if (autoPlayTrack >= 0)
			{
				playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				doPlay = audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist);

				if (doPlay)
					playTrack(autoPlayTrack);

				autoPlayTrack = -1;
			}
			else if (autoPlayFirst)
			{
				playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				doPlay = audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist);
				if (doPlay)
					playTrack(0);
			}
			else
				return;

			autoPlayFirst = false;
		}
	}

	/**
	 * Cancels a running info fetch so its result is not posted to a finished activity, and drops
	 * the service reference.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingAudioItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * For an expandable playlist, checks the manager's saved status when the activity returns:
	 * EXPANDED triggers a fresh expand, and SAVED a load with a one-day max age.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.refresh();
			PlaylistStatus st = Radio72875_PlaylistManager.readStatus(this);

			if (st == PlaylistStatus.EXPANDED)
				refreshPlaylist();
			else if (st == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	/**
	 * Saves the list position and playlist state on each pause, so restoreScroll can reapply them.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveScroll();

		this.retainedForConfigChange = false;
	}

	/**
	 * Set here only when the activity is being recreated for a configuration change; onPause
	 * resets it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		this.retainedForConfigChange = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Back from the write-settings screen: if access is now granted and a request is pending, the
	 * flow continues with the storage permission check; otherwise the pending pair is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					requestStoragePermission(pendingRequestCode, pendingTrackIndex);
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * A granted result runs setAsRingtone with the type for the request code and the saved track
	 * index. Other codes go to the superclass, and the pending pair is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case REQUEST_RINGTONE_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_NOTIFICATION_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_ALARM_PERMISSION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Re-reads the player type, binds the audio service with a START intent unless a bind exists
	 * or is already requested, binds the cache service, and registers three receivers with the
	 * LocalBroadcastManager created in onCreate. Each receiver is created only when its field is
	 * null, and onStop nulls them, so registrations do not pile up.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent startIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound)
		{
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			final IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (ringtoneReceiver == null)
		{
			final IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null)
		{
			final IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev396765.app392115.Radio72875.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.mivorio.dev396765.app392115.Radio72875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.mivorio.dev396765.app392115.Radio72875.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.mivorio.dev396765.app392115.Radio72875.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.mivorio.dev396765.app392115.Radio72875.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}

		updateNowPlaying();
	}

	/**
	 * Requests a playlist save unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds both services, unregisters the receivers and drops the cached views.
	 * This undoes each step of onStart, so a later onStart can bind and register again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable && !Radio72875_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound)
		{
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Stores the first fully visible row, or 0 when there is none, under listIndex in the
	 * activity's own preferences, together with the playlist's playback state name and current
	 * index.
	 */
	private void saveScroll()
	{
		if (layoutManager != null)
		{
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == RecyclerView.NO_POSITION)
				firstVisibleItem = 0;

			SharedPreferences prefs = getPreferences(0);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * Scrolls to the stored row, defaulting to 0 when none is stored.
	 */
	private void restoreScroll()
	{
		SharedPreferences prefs = getPreferences(0);
		if (prefs != null)
		{
			int firstVisibleItem = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(firstVisibleItem);
		}
	}

	/**
	 * A stored PLAYLIST_MODE wins. Otherwise the mode comes from the local playlist, then from the
	 * service, then defaults to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getPlaylistMode()
	{
		SharedPreferences settings = getPrefs();
		String savedMode = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Preferences file that holds the PLAYLIST_MODE and REPEAT_MODE keys, private to the app.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Hands a reloaded playlist to the service while keeping its place. If the service holds a
	 * different object for the same playlist, its current index is kept when that index still
	 * points at the service's current item; otherwise the item is searched in the new list, first
	 * by equality and then by uri. If the service holds a different playlist, nothing is changed.
	 */
	private void updateServicePlaylist(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null)
			{
				Playlist.prepare();
				// Callers assign playlist before calling, so this is true when the service already
				// holds the new instance, and the index mapping is then skipped.
				if (!oldPlaylist.equals(playlist))
				{
					if (!oldPlaylist.isSamePlaylist(newPlaylist))
						return;

					// Set current track if needed
					int currentTrack = oldPlaylist.getCurrentIndex();
					// Example: the old index 2 still holds the service's current item, so 2 is
					// kept; if the list shifted, indexOf or indexOfUri finds the new position.
					if (currentTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem()))
					{
						AudioItem currItem = audioService.getCurrentItem();

						if (currItem != null)
						{
							currentTrack = newPlaylist.indexOf(currItem);
							if (currentTrack == -1)
								currentTrack = newPlaylist.indexOfUri(currItem.uri);
						}
						else
							currentTrack = -1;
					}

					if (newPlaylist.isValidIndex(currentTrack))
						newPlaylist.setCurrentIndex(currentTrack);
				}
				// The new playlist takes the service's playback state so the list rows show it.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			isCacheEnabled();
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's results. LOADED and EXPANDED swap in the manager's current
	 * playlist while keeping the repeat and shuffle modes, hand it to the service and refresh the
	 * adapter; NOT_LOADED falls back to an expand.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev396765.app392115.Radio72875.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean updateService = true;
				// Decided before the playlist field is replaced, by comparing the service's
				// playlist with the old one.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
					updateService = false;
				// Read before the swap, so the repeat mode comes from the old playlist and the
				// shuffle mode from preferences or the old playlist.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode mode = getPlaylistMode();
				final Playlist loadedPlaylist = Radio72875_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = mode;

					updateServicePlaylist(playlist);

					refreshAdapter();
					// A freshly loaded list is saved back at once through the manager.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isSeekable();
					isRadio();
					updateNowPlaying();

					if (audioService != null && isPlayingThisPlaylist())
					{
						AudioService.PlaybackState state = audioService.getState();

						if (state == AudioService.PlaybackState.Paused && blinker != null)
							blinker.start();
					}

					isCacheEnabled();
				}
			}
			else if ("com.mivorio.dev396765.app392115.Radio72875.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing could be loaded, so the playlist is rebuilt by expanding the resource
				// arrays.
				refreshPlaylist();
			}
			else if ("com.mivorio.dev396765.app392115.Radio72875.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
					updateService = false;

				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode mode = getPlaylistMode();
				final Playlist loadedPlaylist = Radio72875_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = mode;

					updateServicePlaylist(playlist);

					refreshAdapter();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}

					isCacheEnabled();
				}

				stopRefreshSpinner();
			}
			else if ("com.mivorio.dev396765.app392115.Radio72875.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app392115.Radio72875.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING acts here, by
				// stopping the spinner.
				final String text = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
				if (text != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status)
					{
						case ERROR_EXPANDING:
							stopRefreshSpinner();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Background pass that brings the cache service's entries in line with the files on disk and
	 * with playback. It reads the activity's fields from the worker thread, so activity must be
	 * set before execute. A true result makes onPostExecute redraw the list unless the task was
	 * cancelled.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
	{
		Radio72875 activity;

		@Override
		protected void onPostExecute(Boolean changed)
		{
			if (!isCancelled())
			{
				// If changed, update adapter
				if (changed && activity.recyclerView != null)
				{
					final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Boolean doInBackground(Void[] params)
		{
			boolean changed = false;
			if (activity.playlist != null && activity.audioCacheService != null)
			{
				// The file checks below count a cached file as present only when writable is true.
				boolean writable = NetworkState.isWifi();
				boolean networkAvailable = NetworkState.isConnected();
				if (activity.audioService != null)
				{
					final boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist()) ? true : false;
					final AudioItem current = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String path = item.uri;
							boolean isCurrent = item.matches(current);
							if (activity.audioCacheService.hasItem(path))
							{
								CacheItem citem = activity.audioCacheService.getCacheItem(path);
								// An entry marked cached whose file is missing loses the flag. A
								// DOWNLOADED entry gets the flag if its file exists and falls back
								// to NONE if not, and both count as a change.
								if (citem.cached)
								{
									boolean cachedFileExists = (writable && activity.audioCacheService != null && citem.fileName != null && citem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(citem.fileName))).exists());
									if (!cachedFileExists)
									{
										activity.audioCacheService.setItemFlag(path, false);
										changed = true;
									}
								}
								else if (citem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cachedFileExists = (writable && activity.audioCacheService != null && citem.fileName != null && citem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(citem.fileName))).exists());
									if (cachedFileExists)
									{
										activity.audioCacheService.setItemFlag(path, true);
									}
									else
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
									changed = true;
								}

								CacheItem.CacheState st = citem.state;

								// A queued entry starts downloading once a network is up, but only
								// for downloadable, non-live items. Entries marked PLAYING or
								// STREAMING that are not the service's current track go back to
								// STOPPED.
								if (networkAvailable && st == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.type.isLiveStream())
										activity.audioCacheService.startDownload(item.uri);
								}
								else if ((st == CacheItem.CacheState.PLAYING || st == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent))
								{
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// The service's current item mirrors its state: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (samePlaylist && isCurrent)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PLAYING);
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service only the file checks run; the continue
					// statements skip entries that need no change, so changed is set only for real
					// updates.
					final int trackCount = activity.playlist.size();
					for (int i = 0; i < trackCount && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							final String path = item.uri;
							if (activity.audioCacheService.hasItem(path))
							{
								CacheItem citem = activity.audioCacheService.getCacheItem(path);
								if (citem.cached)
								{
									boolean cachedFileExists = (writable && activity.audioCacheService != null && citem.fileName != null && citem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(citem.fileName))).exists());
									if (cachedFileExists)
										continue;
									activity.audioCacheService.setItemFlag(path, false);
								}
								else if (citem.state == CacheItem.CacheState.DOWNLOADED)
								{
									boolean cachedFileExists = (writable && activity.audioCacheService != null && citem.fileName != null && citem.fileName.length() > 0 && (new File(activity.audioCacheService.getFilePath(citem.fileName))).exists());
									if (cachedFileExists)
									{
										activity.audioCacheService.setItemFlag(path, true);
									}
									else
										activity.audioCacheService.setItemStatus(path, CacheItem.CacheState.NONE);
								}
								else
									continue;

								changed = true;
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.audioCacheService;
			}
			return changed;
		}
	}

	/**
	 * A text colour of -1 leaves the playback bar background unchanged; the icon colour is applied
	 * either way, and -1 there means theme defaults.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchTextColor, int swatchIconColor)
	{
		if (swatchTextColor != -1)
		{
			this.toolbarColor = swatchTextColor;

			LinearLayout playback = (LinearLayout) findViewById(R.id.music_controls);
			if (playback != null)
				playback.setBackgroundColor(toolbarColor);
		}
		applyToolbarColors(swatchIconColor);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared checker with the "material" key.
		return helper.isReachable(this, "material");
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Radio72875_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * Sets up the views, restores the saved state, reads the autoplay index from the intent, and
	 * then obtains a playlist. If the manager is busy it waits for its broadcast; otherwise it
	 * loads an expandable playlist through the manager, or builds a playlist from the resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Radio72875_activity_title);

		// The ViewStub is replaced by the radio_controls layout; NO_ID keeps the inflated root's
		// own id.
		ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			final View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton) this.findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);
		if (pauseButton == null)
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);
		if (stopButton == null)
			stopButton = (ImageButton) this.findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		// Row count changes do not resize the RecyclerView, so it can skip a full layout pass on
		// updates.
		this.recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		this.recyclerView.setLayoutManager(layoutManager);

		if (defaultTitleIndex == -1)
			defaultTitleIndex = AppUtils.getThemeId(this);

		// Set when track info was shown or being fetched before the restart
		boolean trackInfoPending;

		// A dialog that was showing, or a fetch in progress, is treated as pending track info,
		// which changes the load's max age below.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoPending;
			this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
			this.pendingAudioItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingAudioItem != null)
				trackInfoPending = true;

			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null)
				this.setTrackTitle(statusText);
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			trackInfoPending = false;

		Intent activityIntent = this.getIntent();
		if (activityIntent != null)
		{
			// -1 means no track was requested; refreshAdapter or onServiceConnected plays any
			// other value once.
			this.autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
			activityIntent.getBooleanExtra("fromNotification", false);
		}

		this.autoPlayFirst = false;

		// When the manager is already loading or expanding, for example after recreation, no new
		// request is made and the result arrives through PlaylistManagerReceiver.
		boolean loading = Radio72875_PlaylistManager.isLoadingOrExpanding(this);

		if (!loading)
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio72875_track_types, R.array.Radio72875_track_files);
			if (this.playlistExpandable)
			{
				this.needRefreshAction = true;
				// With no track info showing or pending, the load gets a one-day max age;
				// otherwise it gets 0.
				boolean forceLoad = (!showingTrackInfo && !trackInfoPending);
				if (forceLoad)
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				else
					loadPlaylist(0);
			}
			else
			{
				// A non-expandable playlist is built straight from the four resource arrays, with
				// the stored shuffle mode and repeat OFF.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio72875/radio_playlist_3";
				Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
						this,
						R.array.Radio72875_track_files,
						R.array.Radio72875_track_titles,
						R.array.Radio72875_track_descriptions,
						R.array.Radio72875_track_types);
				trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.ownerClassName = this.getClass().getName();
				playlist = trackBuilder.build();
				refreshAdapter();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio72875_track_types, R.array.Radio72875_track_files);
				this.needRefreshAction = this.playlistExpandable;
			}

			// Only an expand in progress shows the spinner; a plain load does not.
			if (Radio72875_PlaylistManager.isExpanding(this))
				startRefreshSpinner();
		}

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			this.displayRotation = display.getRotation();

		// -1 selects the theme colours until a toolbar swatch is ready.
		applyToolbarColors(-1); // get back to defaults
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The dialog scroll offset is read from the live view only while the dialog is showing;
	 * otherwise the last stored value is saved.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (this.pendingAudioItem != null)
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && this.trackInfoView != null)
		{
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean rc = super.onPrepareOptionsMenu(menu);

		return rc;
	}

	/**
	 * The share item is forced into the action bar, and the refresh item is kept only for
	 * expandable playlists. A spinner that was requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);

		if (this.needRefreshAction)
		{
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshSpinner();
		}
		else
		{
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Items that leave rc false, including both shuffle items, are also passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean rc = false;
		switch (item.getItemId())
		{
			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					rc = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					rc = true;
				}
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					rc = true;
				}
				break;
			// Share text uses the service's now-playing text unless it is empty or equals
			// no_track, and adds the uri after a space for remote items. Without a current track
			// in the service, it uses describeTrack for the playlist's current item, and finally
			// the app name.
			case R.id.share:
			{
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack())
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, title);
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isRemote())
					{
						if (text.length() > 0)
							text += " ";
						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = describeTrack(playlist.getCurrentItem());
				}

				if (text.length() == 0)
					text = getString(R.string.listening_to, AppUtils.getAppName(this, defaultTitleIndex));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				startActivity(shareIntent);

				rc = true;
			}
			break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			// Always just shows the no-current-track toast.
			case R.id.goto_current_track:
				rc = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			case R.id.stop:
				if (audioService != null)
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				rc = true;
				break;

			// Saves the scroll position first so the list can be restored after the expanded
			// playlist replaces it.
			case R.id.refresh:
				saveScroll();
				refreshPlaylist();
				eventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Refresh", "Radio72875");
				Analytics.trackEvent("Radio", "Refresh", null);
				rc = true;
				break;
		}

		return rc || super.onOptionsItemSelected(item);
	}

	/**
	 * Hands the playlist to the manager through setCurrentPlaylist, then starts the SAVE action
	 * for the json file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72875.PlaylistManager.action.SAVE", null, Radio72875.this, Radio72875_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72875_playlist.json");
		Radio72875_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/*****************************************************************************************
	 * DIALOGS
	 *****************************************************************************************/

	private static final int DIALOG_TRACK_INFO = 2;
	/**
	 * Managed dialog ids passed to showDialog and removeDialog.
	 */
	private static final int DIALOG_GET_TRACK_INFO = 3;

	/**
	 * DIALOG_TRACK_INFO inflates the info layout, keeps its view for onPrepareDialog and
	 * onSaveInstanceState, and clears showingTrackInfo on OK or cancel. DIALOG_GET_TRACK_INFO is
	 * an indeterminate progress dialog whose cancel stops the fetch.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface p1, int p2)
							{
								Radio72875.this.showingTrackInfo = false;
							}
						}).
						setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialogInterface)
							{
								Radio72875.this.showingTrackInfo = false;
							}
						}).
						create();
				break;
			case DIALOG_GET_TRACK_INFO:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// removeDialog discards the managed dialog, so the next showDialog creates
						// it again and reruns onPrepareDialog.
						if (Radio72875.this.trackInfoTask != null)
						{
							Radio72875.this.trackInfoTask.cancel(true);
							Radio72875.this.trackInfoTask = null;
							Radio72875.this.pendingAudioItem = null;
							Radio72875.this.removeDialog(DIALOG_GET_TRACK_INFO);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs on each showDialog. For track info it fills the sections from the trackInfo* fields,
	 * hiding empty ones. For the progress dialog it starts the fetch that ends in showTrackInfo.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TRACK_INFO:
				// Skips filling when the dialog is being reshown without info or its view is gone.
				if (!this.showingTrackInfo || this.trackInfoView == null)
					return;
				TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
					textView.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(this.trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(this.trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(this.trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(this.trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) this.trackInfoView.findViewById(R.id.description_text);

				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null)
					{
						textView.setText(this.trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						// Restore last scroll position
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so the scroll is applied after the text has been laid out;
							// before that the view could not scroll that far.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
				break;

			// Chooses the fetch by item kind. A live stream gets a StreamInfoTask unless its uri
			// equals lastBadHtml, in which case empty info is shown at once. An asset gets an
			// AssetInfoTask on its file descriptor, and anything else gets a RemoteInfoTask on its
			// uri.
			case DIALOG_GET_TRACK_INFO:
				final AudioItem item = this.pendingAudioItem;
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						if (this.isNewBadHtml(item.uri))
						{
							this.pendingAudioItem = item;
							Radio72875StreamInfoListener listener = new Radio72875StreamInfoListener(this, item);
							StreamInfoTask task = new StreamInfoTask(listener);
							this.trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							// Will remove dialog.
							this.showTrackInfo(item, TrackInfo.empty());
						}
					}
					else
					{
						this.pendingAudioItem = item;
						Radio72875MetadataListener listener = new Radio72875MetadataListener(this, item);
						if (item.isAsset())
						{
							AssetInfoTask task = new AssetInfoTask(listener);
							this.trackInfoTask = task;
							try
							{
								String assetPath = item.uri;
								// The playlist folder is prefixed when set; for example, folder
								// "audio" and uri "a.mp3" open "audio/a.mp3".
								String audioFolder = (this.playlist != null) ? this.playlist.folder : null;
								if (audioFolder != null && !"".equals(audioFolder))
									assetPath = audioFolder + "/" + assetPath;
								task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the task fields are cleared and
								// an error runnable is posted instead of starting a task.
								e.printStackTrace();
								this.trackInfoTask = null;
								this.pendingAudioItem = null;
								final Handler handler = this.handler;
								if (handler != null)
									handler.post(new Radio72875TrackInfoErrorTask(this, item));
							}
						}
						else
						{
							RemoteInfoTask task = new RemoteInfoTask(listener);
							this.trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// No item means there is nothing to fetch, so an unavailable notice is posted
					// and the case is recorded in analytics.
					final Handler handler = this.handler;
					if (handler != null)
						handler.post(new Radio72875TrackInfoUnavailableTask(this));
					Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
				}
				break;
		}
	}

	/**
	 * The three permission codes are also the ringtone codes used by requestStoragePermission; 50
	 * is kept apart from them for the write-settings activity result.
	 */
	private static final int REQUEST_RINGTONE_PERMISSION = 1;
	private static final int REQUEST_NOTIFICATION_PERMISSION = 2;
	private static final int REQUEST_ALARM_PERMISSION = 3;
	private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

	private int autoPlayTrack = -1;

	/**
	 * Each tick flips the time view between visible and invisible. It runs while paused, and
	 * Playing, Stopped and Preparing stop it and make the view visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility((blinkVisible) ? View.VISIBLE : View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	private boolean blinkVisible = false;

	/**
	 * Created when the activity object is constructed; showTrackInfo and the error paths post
	 * their UI work to it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Refreshes the position once a second and reschedules itself only while the service is
	 * playing. A position of -1 shows "0:00". Without a seek bar it updates just the time text.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else
				{
					isRadio();
					final int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private int displayRotation = -1;

	/**
	 * Receives the service's state, position, text and error broadcasts, and ignores all of them
	 * unless the service is playing this activity's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action))
			{
				final String stateName = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
				// The STATE extra holds an AudioService.PlaybackState name.
				final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					// Stop resets the seek bar and time, shows the play button, ends the blink and
					// clears the title unless it already shows no_track.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");

						updateControls(false);

						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}

						if (Radio72875.this.statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					case Playing:
						isSeekable();
						isRadio();
						updateNowPlaying();
						updateControls(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					// Pause shows the play button and starts the time blink.
					case Paused:
						updateControls(false);

						if (blinker != null)
							blinker.start();
						break;
					// While preparing, the title comes from the service and the position is reset
					// to 0:00.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updateControls(true);
						if (blinker != null && currentTimeView != null)
						{
							blinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);

						setTimeText("0:00");
						break;

				}

				// Every state change redraws the list so the rows show the new state.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action))
			{
				// current track position
				if (seekBar != null)
				{
					// A missing position extra counts as 0.
					final int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else
				{
					isRadio();
					final int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// An empty text becomes no_track. A non-empty text that arrives while the service
				// is stopped is blanked, unless the title currently shows no_track.
				showsNowPlayingText();
				String text = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else
				{
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action))
			{
				// An error message replaces the title; a broadcast without a message changes
				// nothing.
				final String message = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
		}
	}
}

/*
 * Runs a radio playlist screen: it shows the tracks in a RecyclerView, drives a bound AudioService
 * through play, pause, stop, previous and next intents, and mirrors the service's state through
 * local broadcasts. The playlist is either built directly from resource arrays or, when it is
 * expandable, loaded and expanded by Radio72884_PlaylistManager; the two sides hand the playlist
 * object across through the manager's static setCurrentPlaylist and getCurrentPlaylist calls.
 * onStart binds the audio and cache services and registers three receivers, and onStop undoes all
 * of it and saves the playlist, so every service field can be null between those calls. Track-info
 * lookups run from a context-menu choice to a progress dialog, whose onPrepareDialog starts a
 * background task, and then to showTrackInfo, which fills the fields and shows the info dialog.
 * Setting a ringtone first checks the write-settings permission, then the storage permission, and
 * then starts SetRingtoneService.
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
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * The adapter built in refreshPlaylistView receives this activity three times, as its context, its
 * item-click listener and its context-menu listener. That is why item taps arrive in onItemClick
 * and track menus arrive in onCreateTrackContextMenu.
 */
public class Radio72884 extends MivorioActivity implements
		View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	/**
	 * These intent actions start Radio72884_PlaylistManager. Load is sent from startPlaylistLoad,
	 * expand from expandPlaylist and save from savePlaylist. The manager answers with the
	 * PlaylistManager broadcasts that onStart registers.
	 */
	private final static String PLAYLIST_MANAGER_LOAD_ACTION = "com.mivorio.dev396765.app392115.Radio72884.PlaylistManager.action.LOAD";
	private final static String PLAYLIST_MANAGER_EXPAND_ACTION = "com.mivorio.dev396765.app392115.Radio72884.PlaylistManager.action.EXPAND";
	private final static String PLAYLIST_MANAGER_SAVE_ACTION = "com.mivorio.dev396765.app392115.Radio72884.PlaylistManager.action.SAVE";
	/**
	 * These two actions are the only ones SetRingtoneReceiver's filter accepts.
	 */
	private final static String RINGTONE_SET_BROADCAST = "com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET";
	private final static String SET_RINGTONE_ERROR_BROADCAST = "com.mivorio.dev396765.app392115.SetRingtoneService.ERROR";
	/**
	 * This preferences file holds the shuffle and repeat mode names. The list scroll position goes
	 * to getPreferences instead, which is a separate per-activity file.
	 */
	private final static String PREFS_FILENAME = "com.mivorio.dev396765.app392115.AudioActivity";
	private final static String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private final static String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * The keys from here through PLAYLIST_IS_EXPANDABLE are Bundle keys. onSaveInstanceState
	 * writes them and onCreate reads them back after recreation. CURRENT_TRACK, CURRENT_LIST_INDEX
	 * and PLAYER_STATE_KEY are preference keys used by saveListPosition.
	 */
	private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
	private final static String LAST_BAD_7HTML = "LastBad7Html";
	private final static String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private final static String TRACK_INFO_SCROLLY = "TrackInfoScrollY";
	private final static String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_ARM = "NeedRefreshAction";
	private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
	private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private final static String TRACK_INFO_YEAR = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private final static String STATUS_TEXT = "StatusText";
	private final static String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private final static String CURRENT_TRACK = "currentTrack";
	private final static String CURRENT_LIST_INDEX = "listIndex";
	private final static String PLAYER_STATE_KEY = "playerState";
	/**
	 * The manager receives this same file name for load, save and expand, and for the load intent
	 * built in the cache-then-play branch, so all four refer to one cached playlist.
	 */
	private final static String PLAYLIST_CACHE_FILENAME = "Radio72884_playlist.json";

	/**
	 * Each value is used twice: onContextItemSelected passes the context-menu group id (1, 2 or 3)
	 * as the request code. The same number is then used for the runtime permission request, so
	 * onRequestPermissionsResult can map it back to a RingtoneManager type.
	 */
	private final static int SET_RINGTONE_REQUEST_CODE = 1;
	private final static int SET_NOTIFICATION_SOUND_REQUEST_CODE = 2;
	private final static int SET_ALARM_SOUND_REQUEST_CODE = 3;
	/**
	 * This is the startActivityForResult code for the system write-settings screen opened by
	 * showBackgroundToast; onActivityResult matches it.
	 */
	private final static int REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * These are ids for the managed dialogs and live in a separate namespace from the request
	 * codes above, so DIALOG_TRACK_INFO sharing the value 2 does not clash.
	 */
	private final static int DIALOG_TRACK_INFO = 2;
	private final static int DIALOG_TRACK_INFO_SEARCH = 3;

	private static boolean firstLaunch = true;
	/**
	 * The checker is static, so every instance of this activity shares it; isParentReachable
	 * queries it.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	// Activity "declares"
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private MenuItem refreshMenuItem;
	private SeekBar progressBar;
	private TextView trackTitleView;
	private TextView timeCurrentView;

	// Activity "variables"
	private LocalBroadcastManager broadcastManager;

	/**
	 * audioBound becomes true only in onServiceConnected. bindRequested stops onStart from calling
	 * bindService again while a bind is still pending. onStop resets both after unbinding.
	 */
	private boolean audioBound = false;
	private boolean cacheBound;
	private boolean bindRequested = false;
	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item. It is true
	 * whenever the playlist is expandable, and it is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * This flag records that a refresh spinner was asked for before the options menu existed.
	 * onCreateOptionsMenu replays it once refreshMenuItem is known.
	 */
	private boolean startProgressWhenReady;
	/**
	 * This flag is true when the resource arrays describe an expandable playlist. It decides
	 * whether the playlist is loaded or expanded through the manager and saved in onStop.
	 */
	private boolean playlistExpandable;
	private boolean playFirstPending; // play the first track when the playlist
										// loads and player idle
	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = true;
	private boolean showShareAction = true;
	/**
	 * Both colors start from a fixed value. applyToolbarColors replaces them once it has resolved
	 * the theme or the swatch color.
	 */
	private int controlColor = -536870913;
	private int accentColor = -536870913;
	private int toolbarColor;
	/**
	 * The player type is refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerMode = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a quick run of mode changes replaces the shown text
	 * instead of queueing separate toasts.
	 */
	private Toast toast = null;

	/**
	 * This is the track index from the launching intent's AutoPlayTrack extra, or -1 when there is
	 * none. It is used once: onServiceConnected or refreshPlaylistView plays it and resets it to
	 * -1.
	 */
	private int autoPlayTrack = -1;

	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private InfoTask cacheObserver;
	private CacheRefreshTask cacheTask;
	private boolean blinkVisible = false;
	/**
	 * Each tick shows the time view when blinkVisible is true and hides it otherwise, then flips
	 * the flag, so successive ticks alternate visible and invisible. stopBlinking forces the view
	 * back to visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView
						.setVisibility(blinkVisible ? View.VISIBLE
								: View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * This mirrors the text last put in the title view by setTrackTitle. It is saved in the Bundle
	 * and compared against the no_track string by the receivers.
	 */
	private String statusText;

	/**
	 * onCreate records the display rotation here when a Display is available; the value stays -1
	 * when none is.
	 */
	private int lastRotation = -1;

	/**
	 * This is true between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingConfig;

	/**
	 * A Handler created with no arguments uses the looper of the thread that builds the activity.
	 * Runnables posted to it therefore run on that thread, where the dialog and view work in
	 * showTrackInfo must happen.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * This runnable reads the service's position on each run. It reposts itself one second later
	 * only while the service reports playing, so it stops on its own after a pause or stop.
	 * updateNowPlaying schedules the first run.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (progressBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 means the service has none, and the time text falls back to
					// "0:00".
					if (currentPosition != -1) {
						progressBar.setProgress(currentPosition);
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						progressBar.setProgress(currentPosition);
						setTimeText("0:00");
					}
					// The progress bar exists here, so the self-repost is attached to it. The else
					// branch below attaches the repost to the time view instead.
					if (audioService.isPlaying()) {
						progressBar.postDelayed(this, 1000L);
					}
				} else {
					hasTimeDisplay();
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1) {
						setTimeText(TimeFormatter.format(currentPosition));
					} else {
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						timeCurrentView.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	/**
	 * The value is -1 until onCreate fills it from AppUtils.getThemeId. AppUtils.getAppName later
	 * receives it when a share text has no track to describe.
	 */
	int swatchColor = -1;

	/**
	 * These two fields keep a ringtone request alive across the settings screen and permission
	 * dialogs, with -1 meaning nothing is pending. Every outcome, whether granted, denied or
	 * cancelled, resets both.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Despite its name, this field holds the playlist position of the chosen track (the context
	 * item id). setRingtone receives it as its position argument.
	 */
	private int pendingRingtoneType = -1;

	// track info
	boolean showingTrackInfo;
	/**
	 * fillTrackInfo sets these fields, onPrepareDialog displays them, and onSaveInstanceState
	 * keeps them so a recreated info dialog can be redrawn.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	private View trackInfoView;
	/**
	 * This is the vertical scroll of the info dialog's ScrollView. It is captured on save and
	 * reapplied after layout in onPrepareDialog.
	 */
	int trackInfoScrollY;

	/**
	 * infoTask is the running lookup, which the progress dialog can cancel. pendingItem is the
	 * track being looked up; it is non-null exactly while a search is meant to be in flight, and
	 * onCreate uses that to detect an interrupted lookup.
	 */
	TrackInfoTask infoTask;
	AudioItem pendingItem;
	/**
	 * lastBadHtml is volatile, so a write from another thread is visible to isNewHtml on the UI
	 * thread. A uri equal to it is treated as not new.
	 */
	volatile String lastBadHtml;

	private ServiceConnection audioConnection = new ServiceConnection() {

		// On connect the method refreshes the now-playing display and starts blinking if the
		// service is paused on this playlist. It then reconciles playlists. If the service holds a
		// non-empty playlist that is the same as ours, the activity adopts the service's instance
		// so both share one object. If the service's playlist is null or empty, ours is handed
		// over. If the service's playlist is a different non-empty one, it is left alone.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			// Later steps test audioService for null before using it, because the reference's
			// get() result is used as returned.
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;
			hasTimeDisplay();

			// display message about what's now playing
			updateNowPlaying();

			// if the audioService is playing the current playlist, but is in
			// a paused state, start blinking the track time field
			if (audioService != null && isPlayingCurrentPlaylist()
					&& audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					// service has a playlist
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// service's playlist matches mine, so use the
						// service's playlist and notify the adapter
						playlist = servicePlaylist;
						audioService.playerType = 3;
						audioService.setAutoPlay(isCachingEnabled());
						isCachingEnabled();
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
								.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// service has no playlist. send the service one
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(isCachingEnabled());
				}
				isCachingEnabled();
				// A pending autoplay index wins over playFirstPending. The method returns right
				// after playing so the first-track rule cannot also fire.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
					return;
				}
				if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
		}

		// Only audioBound is cleared here. audioService and bindRequested keep their values until
		// onStop or onDestroy.
		@Override
		public final void onServiceDisconnected(ComponentName arg0) {
			audioBound = false;
		}

	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		// The cache service is pointed at the shared audio_cache.dat, and this activity's own
		// cache file is merged into it and removed.
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			cacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDeleteCache("Radio72884_cache.dat");
			isCachingEnabled();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheObserver = null;
			isCachingEnabled();
		}

	};

	// Lifecycle methods

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here: the content view set by the superclass must exist before
		// findViewById. The control stub must be inflated before the buttons inside radio_controls
		// can be looked up.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Set the view title
		setToolbarTitle(R.string.Radio72884_activity_title);

		ViewStub stub = ((ViewStub) findViewById(R.id.music_controls));
		if (stub != null) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID, the inflated controls keep the id from their own layout, which
			// onToolbarSwatchReady later looks up as R.id.music_controls.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				// error inflating stub?
				stub.setVisibility(View.GONE);
			}
		}

		// audio controls
		// look for buttons, add listeners
		if (playButton == null) {
			// Each button is looked up only if not already set and is null-checked, so a layout
			// without one of them still works. updatePlayPauseButtons repeats the same lazy
			// lookup.
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		if (stopButton == null) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (swatchColor == -1) {
			swatchColor = AppUtils.getThemeId(this);
		}

		// gettingTrackInfo records whether a track-info lookup was in progress when the previous
		// instance saved its state. It later stops the cached playlist load from using the one-day
		// limit.
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);

			pendingItem = (AudioItem) savedInstanceState
					.getParcelable(GETTING_TRACK_INFO);
			gettingTrackInfo = (pendingItem != null);

			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState
					.getString(TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState
					.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY,
					0);

			// A restored status text is pushed straight into the title view so the screen shows
			// the same message before the service reconnects.
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState
					.getBoolean(START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState
					.getBoolean(NEED_REFRESH_ARM);

			playlistExpandable = savedInstanceState
					.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack defaults to -1, which means no track should start automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;
		// When the manager is already loading or expanding, no new request is sent; its broadcast
		// will deliver the playlist. Expandability is recomputed only on a fresh start, because a
		// restored Bundle already carries it. The spinner is shown only for expansion.
		if (Radio72884_PlaylistManager
				.isLoadingOrExpanding(Radio72884.this)) {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(
						Radio72884.this,
						R.array.Radio72884_track_types,
						R.array.Radio72884_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio72884_PlaylistManager
					.isExpanding(Radio72884.this)) {
				startRefreshSpinner();
			}
		} else {
			playlistExpandable = Playlist.isExpandable(
					Radio72884.this,
					R.array.Radio72884_track_types,
					R.array.Radio72884_track_files);
			// An expandable playlist comes from the manager's cached file. The age limit passed is
			// one day (86,400,000 ms) unless a track-info dialog was open or being fetched, in
			// which case 0 is passed.
			if (playlistExpandable) {
				needRefreshAction = true;
				// reload a cached playlist only if it is less than a day old
				startPlaylistLoad(!showingTrackInfo
						&& !gettingTrackInfo ? 86400000L : 0L);
			} else {
				// define the contents of the playlist
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Radio72884/radio_playlist_10";
				builder = builder.fromResources(Radio72884.this,
						R.array.Radio72884_track_files,
						R.array.Radio72884_track_titles,
						R.array.Radio72884_track_descriptions,
						R.array.Radio72884_track_types);
				builder.source = Playlist.PlaylistSource.AUTOMATIC;
				builder.shuffleMode = getPlaylistMode();
				builder.repeatMode = Playlist.RepeatMode.OFF;
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}

		// This makes the hardware volume keys adjust the music stream while this screen is in
		// front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(Radio72884.this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Passing -1 tells applyToolbarColors to resolve the text color from the toolbar theme
		// instead of taking it from a swatch.
		applyToolbarColors(-1);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * The bind intent carries the START action and player type 3, and BIND_AUTO_CREATE creates the
	 * service if needed. The three receivers are registered only when their fields are null, which
	 * is the case after onStop cleared them.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerMode = PodcastPreferences.getPlayerType(Radio72884.this);
		if (!audioBound && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent(
					"com.mivorio.dev396765.app392115.audio.action.START", null,
					Radio72884.this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE",
					3);
			bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// The audio receiver listens for state, now-playing text, position, track-change and error
		// broadcasts. The receiver ignores all of them unless the service holds this activity's
		// playlist.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					RINGTONE_SET_BROADCAST);
			filter.addAction(SET_RINGTONE_ERROR_BROADCAST);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.mivorio.dev396765.app392115.Radio72884.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev396765.app392115.Radio72884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev396765.app392115.Radio72884.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev396765.app392115.Radio72884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev396765.app392115.Radio72884.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// If the service is still bound from before, this refreshes the display now, without
		// waiting for a connection callback.
		updateNowPlaying();
	}

	/**
	 * On return from the background, an expandable playlist is re-synchronised according to the
	 * manager's status. EXPANDED reruns the expansion and returns. SAVED reloads the cached file
	 * with the one-day limit, which is 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();

			PlaylistStatus status = Radio72884_PlaylistManager
					.getStatus(Radio72884.this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * An empty grant array means the request was cancelled, so nothing is set. Each of the three
	 * codes maps to its RingtoneManager type, and pendingRingtoneType supplies the track position.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
		case SET_RINGTONE_REQUEST_CODE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case SET_NOTIFICATION_SOUND_REQUEST_CODE:
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType,
						RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case SET_ALARM_SOUND_REQUEST_CODE:
			if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
			break;
		}
		// The pending request is cleared whatever the outcome, including for request codes handled
		// by the superclass.
		pendingRequestCode = -1;
		pendingRingtoneType = -1;
	}

	/**
	 * The scroll position is saved on every pause so restoreListPosition can return to it after
	 * recreation or a playlist refresh.
	 */
	@Override
	public void onPause() {
		super.onPause();

		saveListPosition();
		retainingConfig = false;
	}

	/**
	 * The flag is set only here. onPause clears it again, so it stays true only during a
	 * configuration-change teardown that reached this call.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD_7HTML, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read only while the info dialog is showing and its view exists.
		// Otherwise no offset is written, and onCreate restores 0.
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View v = trackInfoView.findViewById(R.id.scrollview);
				if (v != null) {
					trackInfoScrollY = v.getScrollY();
					outState.putInt(TRACK_INFO_SCROLLY, trackInfoScrollY);
				}
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackTitle);
		outState.putString(TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackArtist);
		outState.putString(TRACK_INFO_YEAR, trackYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ARM, needRefreshAction);

		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	/**
	 * The playlist is saved only when it is expandable and the manager is not already saving or
	 * expanding, so two writes of the same file are not started. Clearing trackTitleView and
	 * progressBar makes the next updates look the views up again.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable
				&& !Radio72884_PlaylistManager
						.isSavingOrExpanding(Radio72884.this)) {
			savePlaylist();
		}

		// cancel the cacheTask if running
		if (cacheTask != null) {
			// cancel(true) also interrupts the background thread if it is running. The field is
			// cleared so no later code touches a finished task.
			cacheTask.cancel(true);
			cacheTask = null;
		}

		if (audioBound) {
			Radio72884.this.unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		progressBar = null;
		stopRefreshSpinner();
	}

	/**
	 * A running track-info lookup is cancelled so its result cannot be delivered to a destroyed
	 * activity.
	 */
	@Override
	public void onDestroy() {
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * The playlist must be set on the manager before the service starts, because the SAVE intent
	 * carries only the file name and the manager reads the playlist from its static slot.
	 */
	private void savePlaylist() {
		Intent savePlaylistIntent = new Intent(
				PLAYLIST_MANAGER_SAVE_ACTION, null,
				this, Radio72884_PlaylistManager.class);
		savePlaylistIntent.putExtra(
				"com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME",
				PLAYLIST_CACHE_FILENAME);
		Radio72884_PlaylistManager.setCurrentPlaylist(playlist);
		startService(savePlaylistIntent);
	}

	/**
	 * maxAge is passed through unchanged; onCreate and onRestart supply either one day in
	 * milliseconds or 0.
	 */
	private void startPlaylistLoad(long maxAge) {
		Intent loadPlaylistIntent = new Intent(
				PLAYLIST_MANAGER_LOAD_ACTION, null, Radio72884.this,
				Radio72884_PlaylistManager.class);
		loadPlaylistIntent.putExtra(
				"com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME",
				PLAYLIST_CACHE_FILENAME);
		loadPlaylistIntent.putExtra(
				"com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(loadPlaylistIntent);
	}

	/**
	 * If the options menu is not built yet, the request is remembered in startProgressWhenReady.
	 * Otherwise the refresh item's action view is expanded to show progress.
	 */
	private void startRefreshSpinner() {
		startProgressWhenReady = (refreshMenuItem == null);
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Collapsing the action view hides the progress, and the pending flag is dropped so a later
	 * onCreateOptionsMenu does not restart it.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Below Android M there is no runtime write-settings check, so the result is always true
	 * there. From M on, Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons, so callers must switch on the button id they receive
		// to tell OK from Cancel.
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The pending request is stored first because the user leaves for the system settings screen,
	 * and onActivityResult resumes from these fields. Any other button or a cancel drops the
	 * request.
	 */
	private void showBackgroundToast(final int requestCode,
			final int ringtoneType) {
		// Simple Yes/No dialog explaining why requested permission is needed
		pendingRequestCode = requestCode;
		// This field holds the track position, not a RingtoneManager type; the same naming applies
		// everywhere pendingRingtoneType is set.
		pendingRingtoneType = ringtoneType;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						// The settings screen is opened for this app's own package. The result
						// comes back under REQUEST_CODE_WRITE_SETTINGS.
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri
									.parse("package:com.mivorio.dev396765.app392115"));
							startActivityForResult(intent,
									REQUEST_CODE_WRITE_SETTINGS);
							break;
						default:
							pendingRequestCode = -1;
							pendingRingtoneType = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingRingtoneType = -1;
					}
				});
	}

	/**
	 * Write permission is checked again after the settings screen closes, because the user may not
	 * have granted it. When granted, the request continues to the storage-permission step in
	 * setRingtoneWithPermission.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_WRITE_SETTINGS: {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
					setRingtoneWithPermission(pendingRequestCode,
							pendingRingtoneType);
				}
			} else {
				pendingRequestCode = -1;
				pendingRingtoneType = -1;
			}
		}
			break;
		}
		// The superclass receives every result, including the write-settings one handled above.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The request is recorded before any dialog so the asynchronous permission paths can finish it
	 * later. When storage writing is already granted, the matching ringtone type is set at once
	 * and the pending fields are cleared.
	 */
	private void setRingtoneWithPermission(int requestCode, int ringtoneType) {
		pendingRequestCode = requestCode;
		pendingRingtoneType = ringtoneType;
		// Check to see if writing to external storage is allowed.
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// Permission is not granted. Should we explain why it is needed?
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(
					this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			// When Android says a rationale should be shown, a confirm dialog comes first. Only
			// its OK button requests the permission, using the stored request code.
			if (showRationale) {
				// Simple Yes/No dialog explaining why requested permission is
				// needed
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(DialogInterface dialog,
									int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat
											.requestPermissions(
													Radio72884.this,
													new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
													pendingRequestCode);
									break;
								default:
									pendingRequestCode = -1;
									pendingRingtoneType = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingRingtoneType = -1;
							}
						});
			} else {
				// The request code passed here is the context group id (1, 2 or 3).
				// onRequestPermissionsResult switches on that code.
				ActivityCompat.requestPermissions(Radio72884.this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						requestCode);
				// Result of this request is handled in
				// onRequestPermissionsResult()
			}
		} else {
			// permission to write is already granted
			switch (requestCode) {
			case SET_RINGTONE_REQUEST_CODE:
				setRingtone(ringtoneType, RingtoneManager.TYPE_RINGTONE);
				break;
			case SET_NOTIFICATION_SOUND_REQUEST_CODE:
				setRingtone(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case SET_ALARM_SOUND_REQUEST_CODE:
				setRingtone(ringtoneType, RingtoneManager.TYPE_ALARM);
				break;
			}
			// Any request code other than 1 to 3 falls through without action, and the pending
			// state is still cleared.
			pendingRequestCode = -1;
			pendingRingtoneType = -1;
		}
	}

	/**
	 * Play sends the activity's playlist to the service and asks it to play the current index, or
	 * 0 when there is no playlist. Pause and stop only forward intents. Previous and next go
	 * through the service when it holds this playlist; otherwise they move the local playlist's
	 * cursor and redraw the list.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int vID = v.getId();
		if (vID == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;

				Intent playIntent = new Intent(
						audioService.getPlayAction(), null, Radio72884.this,
						audioService.getClass());
				playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
				startService(playIntent);

				getEventCategory();
				getActivityTitleForAnalytics();
				Analytics.trackEvent("Radio", "Play", "Radio72884");
			}
		} else if (vID == R.id.pause) {
			if (audioService != null) {
				Intent pauseIntent = new Intent(
						audioService.getPauseAction(), null, Radio72884.this,
						audioService.getClass());
				startService(pauseIntent);
			}
		} else if (vID == R.id.stop) {
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, Radio72884.this,
						audioService.getClass());
				startService(stopIntent);
			}
		} else if (vID == R.id.prev) {
			// The service is asked to step only when it holds this playlist; otherwise the step
			// would move a playlist that is not shown here.
			if (isPlayingCurrentPlaylist()) {
				Intent prevIntent = new Intent(
						audioService.getPreviousAction(), null, Radio72884.this,
						audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio72884.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (vID == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				Intent nextIntent = new Intent(
						audioService.getNextAction(), null, Radio72884.this,
						audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Radio72884.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			}
		} else if (vID == R.id.indicator_shuffle) {
			// The shuffle button toggles between SEQUENTIAL and SHUFFLE, starting from the saved
			// preference and not from the playlist's own field.
			Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
			int messageId = R.string.audio_shuffle_is_off;
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				newMode = Playlist.ShuffleMode.SHUFFLE;
				messageId = R.string.audio_shuffle_is_on;
			}
			setShuffleMode(newMode, getString(messageId));
		} else if (vID == R.id.indicator_repeat) {
			// set the repeat mode following the current one and show a
			// summary of it
			Playlist.RepeatMode newMode;
			int messageId;
			Playlist.RepeatMode oldMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode
					: Playlist.RepeatMode.OFF;
			// The repeat mode cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
			// playlist or a null mode counts as OFF, so the first press selects ONE_TRACK.
			switch (oldMode) {
			case OFF:
				newMode = Playlist.RepeatMode.ONE_TRACK;
				messageId = R.string.repeating_current_song;
				setRepeatMode(newMode, getString(messageId));
				break;
			case ONE_TRACK:
				newMode = Playlist.RepeatMode.ALL_TRACKS;
				messageId = R.string.repeating_all_songs;
				setRepeatMode(newMode, getString(messageId));
				break;
			case ALL_TRACKS:
				newMode = Playlist.RepeatMode.OFF;
				messageId = R.string.repeat_is_off;
				setRepeatMode(newMode, getString(messageId));
				break;
			default:
				break;
			}
		}
	}

	private SharedPreferences getAppPreferences() {
		return getSharedPreferences(PREFS_FILENAME, MODE_PRIVATE);
	}

	/**
	 * The first fully visible row is stored; NO_POSITION, which occurs for example with an empty
	 * list, becomes 0. The playback state and current index are stored too. commit writes
	 * synchronously, so the values are on disk before the activity may be killed.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager
					.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				// save the list index and player status in case activity
				// destroyed and recreated
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(CURRENT_LIST_INDEX, firstVisible);
					if (playlist != null) {
						editor.putString(PLAYER_STATE_KEY,
								playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Only the scroll index is read back here. The saved player state and track index are not
	 * applied by this method.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int firstVisible = prefs.getInt(CURRENT_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(firstVisible);
			}
		}
	}

	/**
	 * The share item is forced onto the toolbar with its icon, or removed. The refresh item
	 * survives only when needRefreshAction is set, and keeping it lets a spinner requested earlier
	 * start now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		if (showShareAction) {
			MenuItem mi = menu.findItem(R.id.share);
			if (mi != null) {
				mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (mi != null) {
					mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					mi.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	/**
	 * Menu handlers set handled to true so the superclass is skipped. The two shuffle items leave
	 * handled false, so after changing the mode the item is still passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.goto_current_track:
			Toast.makeText(Radio72884.this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventCategory();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Refresh", "Radio72884");
			Analytics.trackEvent("Radio", "Refresh", null);
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.share: {
			String newContent = "";
			// Example: when the service reports now-playing text N for a remote track, the shared
			// text is listening_to(N) followed by a space and the track uri. A now-playing text
			// equal to no_track is left out, leaving only the uri.
			if (audioService != null && audioService.hasCurrentTrack()) {
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0
						&& !nowPlaying.equals(getString(R.string.no_track))) {
					newContent = getString(R.string.listening_to, nowPlaying);
				}
				AudioItem currentTrack = audioService.getCurrentItem();
				if (currentTrack != null && currentTrack.isRemote()) {
					if (newContent.length() > 0) {
						newContent += " ";
					}
					newContent += currentTrack.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				newContent = describeTrack(playlist.getCurrentItem());
			}
			if (newContent.length() == 0) {
				newContent = getString(R.string.listening_to,
						AppUtils.getAppName(Radio72884.this, swatchColor));
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, newContent);
			startActivity(intent);
			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(
						audioService.getStopAction(), null, Radio72884.this,
						audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		default:
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * The playlist set on the manager carries only metadata: name, source, modes and owner class.
	 * The manager fills it from the four resource arrays whose ids travel in the intent, saves it
	 * because SAVE_AFTER_EXPANDING is true, and reports back with PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent(PLAYLIST_MANAGER_EXPAND_ACTION, null,
				getApplicationContext(), Radio72884_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(
				Radio72884.this);
		builder.name = "Radio72884/radio_playlist_10";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio72884_PlaylistManager
				.setCurrentPlaylist(builder.build());
		expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID",
				R.array.Radio72884_track_files);
		expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Radio72884_track_titles);
		expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Radio72884_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Radio72884_track_types);
		expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME",
				PLAYLIST_CACHE_FILENAME);
		expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expandIntent);
		// The spinner starts right after the request and is stopped by the EXPANDED broadcast or
		// an ERROR_EXPANDING status.
		startRefreshSpinner();
	}

	/**
	 * With -1 the accent color comes from the toolbar theme's primary color; if the theme
	 * attribute resolves to 0, accentColor keeps its previous value. controlColor is derived from
	 * the theme's secondary color, with accentColor as the fallback.
	 */
	private void applyToolbarColors(int textColor) {

		if (textColor == -1) {
			int themeResId = ThemeUtils.resolveAttribute(
					Radio72884.this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this,
						themeResId));
				accentColor = textColor;
			}
		} else {
			accentColor = textColor;
		}
		controlColor = accentColor;
		int themeResId = ThemeUtils.resolveAttribute(Radio72884.this,
				R.attr.toolbar_theme);
		if (themeResId != 0) {
			controlColor = ThemeUtils.getSecondaryColor(
					ThemeUtils.getThemedContext(this, themeResId), accentColor);
		}
		// Play, pause and stop are tinted with SRC_IN so only the icon shapes take the accent
		// color; the title and time texts use the same color.
		ImageView button = (ImageView) findViewById(R.id.play);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		button = (ImageView) findViewById(R.id.pause);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		text = (TextView) findViewById(R.id.time_current);
		if (text != null) {
			text.setTextColor(accentColor);
		}
		button = (ImageView) findViewById(R.id.stop);
		if (button != null) {
			button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Radio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio72884_activity_title);
	}

	/**
	 * This evaluates to "radio_event".
	 */
	private static String getEventCategory() {
		return "Radio".toLowerCase() + "_event";
	}

	/**
	 * These fixed answers describe the layout variant this activity uses: a time display and a
	 * title display but no seek bar, and caching off.
	 */
	private static boolean hasSeekBar() {
		return false;
	}

	private static boolean hasTimeDisplay() {
		return true;
	}

	private static boolean hasTitleDisplay() {
		return true;
	}

	private static boolean isCachingEnabled() {
		return false;
	}

	/**
	 * The task reconciles the cache service's record for every playlist item with the files on
	 * disk and the player's state, and reports whether anything changed. The activity field is not
	 * set by a constructor, so it must be assigned before execute.
	 */
	final class CacheRefreshTask extends AsyncTask {
		Radio72884 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.cacheService != null) {
				// hasConnection holds NetworkState.isWifi() and onWifi holds
				// NetworkState.isConnected(); the checks below use the values as stored.
				boolean hasConnection = NetworkState.isWifi();
				boolean onWifi = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist
							.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() is used as the
					// current item, so no item here counts as currently playing.
					AudioItem nowPlaying = playingThisPlaylist ? activity.audioService
							.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					// The loop also tests isCancelled on each pass, so onStop's cancel(true) ends
					// the scan early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							boolean currentlyPlaying = item.matches(nowPlaying);
							if (activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService
										.getCacheItem(itemUri);
								// An item flagged cached keeps its flag only when hasConnection is
								// true and its file exists. A DOWNLOADED item without the flag
								// gains it under the same condition and is otherwise reset to
								// NONE.
								if (cacheItem.cached) {
									if (!(hasConnection && activity
											.isCachedFile(cacheItem.fileName))) {
										activity.cacheService.setItemFlag(
												itemUri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (hasConnection
											&& activity.isCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(
												itemUri, true);
									} else {
										activity.cacheService.setItemStatus(itemUri,
												CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// QUEUED items start downloading when onWifi is set and the item
								// is downloadable and not a live stream. PLAYING or STREAMING
								// items that are not the current track become STOPPED.
								CacheItem.CacheState state = cacheItem.state;
								if (onWifi && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable()
											&& !item.type.isLiveStream()) {
										activity.cacheService
												.startDownload(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !currentlyPlaying)) {
									activity.cacheService.setItemStatus(itemUri,
											CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track is then set to STREAMING, PLAYING or PAUSED to
							// match the service. If the service is neither playing nor paused, the
							// item is skipped.
							if (playingThisPlaylist && currentlyPlaying) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.cacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.cacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.cacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(itemUri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without an audio service, only the cached-flag reconciliation runs, and no
					// playback states are touched.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String itemUri = item.uri;
							if (activity.cacheService.hasItem(itemUri)) {
								CacheItem cacheItem = activity.cacheService
										.getCacheItem(itemUri);
								if (cacheItem.cached) {
									if (hasConnection
											&& activity.isCachedFile(cacheItem.fileName)) {
										continue;
									}
									activity.cacheService.setItemFlag(itemUri,
											false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (hasConnection
											&& activity.isCachedFile(cacheItem.fileName)) {
										activity.cacheService.setItemFlag(
												itemUri, true);
									} else {
										activity.cacheService.setItemStatus(itemUri,
												CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.cacheService;
			}
			// The result is false when the cache service or the playlist is missing, or when no
			// item record changed.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * The list is redrawn only for an uncancelled run that changed something and while the
		 * RecyclerView exists.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter<?> adapter = activity.recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored before any
		// playback or analytics.
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventCategory();
		getActivityTitleForAnalytics();
		Analytics.trackEvent("Radio", "Play", "Radio72884");
	}

	/**
	 * The item is looked up through the adapter, so nothing plays until refreshPlaylistView has
	 * attached one. The service receives the whole playlist plus the index, with autoplay turned
	 * off.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null ? (AudioItem) adapter
				.getItem(position) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(
					audioService.getPlayAction(), null, Radio72884.this,
					audioService.getClass());
			playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX",
					position);
			startService(playIntent);

			// Clearing the title view makes updateNowPlaying rewrite the title for the new track,
			// because it only sets the title when this field is null.
			trackTitleView = null;

			// When not bound, the play intent also serves as the bind intent. onServiceConnected
			// then refreshes the display, so this method returns early.
			if (!audioBound) {
				bindRequested = true;
				bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
				return;
			}
			updateNowPlaying();
		}
	}

	/**
	 * The group id encodes the action and the item id encodes the playlist position;
	 * onContextItemSelected decodes both. The ringtone entry also requires telephony, since a
	 * plain ringtone needs a phone.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0,
						R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (canSetRingtone && isTelephonyAvailable()) {
				menu.add(1, position, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, position, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, position, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * An item id of -1 marks the list heading and is passed to the superclass. Every group handled
	 * below returns true, even when its flag or null checks made it do nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			// context menu open for list heading
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		switch (groupId) {
		// With write-settings access the request goes straight to the storage-permission step.
		// Without it, an explanation dialog first sends the user to the system settings screen.
		case 1: // set ringtone
			if (canSetRingtone) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(1, itemId);
				} else {
					showBackgroundToast(1, itemId);
				}
			}
			break;
		case 2: // set notification sound
			if (canSetNotificationSound) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(2, itemId);
				} else {
					showBackgroundToast(2, itemId);
				}
			}
			break;
		case 3: // set alarm sound
			if (canSetAlarmSound) {
				if (canWriteSettings()) {
					setRingtoneWithPermission(3, itemId);
				} else {
					showBackgroundToast(3, itemId);
				}
			}
			break;
		case 4: // send
			if (canShare) {
				Intent intent = null;
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist
							.getItem(itemId);
					if (audioItem != null) {
						String newContent = describeTrack(audioItem);
						if (newContent.length() == 0) { // no current song
							newContent = getString(R.string.listening_to,
									AppUtils.getAppName(Radio72884.this,
											swatchColor));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, newContent);
					} else {
						Toast.makeText(Radio72884.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(Radio72884.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
				}
				if (intent != null) {
					startActivity(intent);
				}
			}
			break;
		// Only the item is stored here. Showing the progress dialog triggers onPrepareDialog,
		// which starts the actual lookup.
		case 6: // track info
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist
						.getItem(itemId);
				if (audioItem != null) {
					pendingItem = audioItem;
					showDialog(DIALOG_TRACK_INFO_SEARCH);
				}
			}
			break;
		// A PLAY intent for the service is wrapped in a PendingIntent and handed to the cache
		// service, which fires it when the download completes. The intent carries the playlist id
		// and a second PendingIntent that reloads the saved playlist.
		case 11: // cache, then autoplay when complete
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist
						.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					// Each PendingIntent gets a fresh request code from RequestCodes.next(),
					// because Android returns the existing PendingIntent when the request code and
					// intent are equal.
					int reqcode = RequestCodes.next();
					Playlist currentPlaylist = this.playlist;
					String mTitle = audioItem.title;
					Intent resultIntent = new Intent(
							"com.mivorio.dev396765.app392115.audio.action.PLAY",
							null, this, AudioService.class);
					resultIntent.putExtra(
							"com.mivorio.dev396765.app392115.extra.TRACK_INDEX",
							itemId);
					resultIntent.putExtra(
							"com.mivorio.dev396765.app392115.extra.PLAYER_TYPE",
							3);
					if (currentPlaylist != null) {
						resultIntent.putExtra(
								"com.mivorio.dev396765.app392115.extra.PLAYLIST_ID",
								currentPlaylist.id);
					}
					resultIntent.putExtra(
							"com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX",
							Radio72884_PlaylistManager.getActionPrefix());
					if (mTitle != null && !mTitle.isEmpty()) {
						resultIntent.putExtra(
								"com.mivorio.dev396765.app392115.extra.TITLE",
								mTitle);
					}
					Intent loadIntent = Radio72884_PlaylistManager
							.createLoadIntent(this, PLAYLIST_CACHE_FILENAME);
					resultIntent.putExtra(
							"com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this,
									RequestCodes.next(), loadIntent, 0));
					PendingIntent resultPI = PendingIntent.getService(this,
							reqcode, resultIntent, 0);
					if (resultPI != null) {
						// A bound cache service is called directly. Otherwise the same download is
						// started through an intent carrying the uri, the autoplay flag and the
						// PendingIntent.
						if (cacheService != null) {
							cacheService.download(audioItem.uri, false,
									true, resultPI);
						} else {
							Intent cacheIntent = new Intent(
									"com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(),
									AudioCacheService.class);
							cacheIntent.putExtra(
									"com.mivorio.dev396765.app392115.extra.FROM_URI",
									audioItem.uri);
							cacheIntent.putExtra(
									"com.mivorio.dev396765.app392115.extra.AUTOPLAY",
									true);
							cacheIntent.putExtra(
									"com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT",
									resultPI);
							startService(cacheIntent);
						}
						getEventCategory();
						getActivityTitleForAnalytics();
						Analytics.trackEvent("Radio", "Play", "Radio72884");
					} else {
						Toast.makeText(
								this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			break;
		// A download to the cache is not attempted for live streams or items that are not
		// downloadable.
		case 12: // download to cache
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist
						.getItem(itemId);
				if (audioItem != null && audioItem.isDownloadable()
						&& !audioItem.type.isLiveStream()) {
					if (cacheService == null) {
						Intent intent = new Intent(
								"com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.mivorio.dev396765.app392115.extra.FROM_URI",
								audioItem.uri);
						intent.putExtra(
								"com.mivorio.dev396765.app392115.extra.AUTOPLAY",
								false);
						startService(intent);
					} else {
						cacheService.startDownload(audioItem.uri);
					}
				}
			}
			break;
		case 13: // remove from cache
			if (this.playlist != null && cacheService != null) {
				AudioItem audioItem = this.playlist
						.getItem(itemId);
				if (audioItem != null) {
					cacheService.cancelDownload(audioItem.uri);
				}
			}
			break;
		// Both ids play the chosen position, the same way a tap on the row does.
		case 14:
		case 15:
			playTrack(itemId);
			getEventCategory();
			getActivityTitleForAnalytics();
			Analytics.trackEvent("Radio", "Play", "Radio72884");
			break;
		// Pause and stop act only when the chosen row is the service's current track in this same
		// playlist, so a menu on another row cannot pause unrelated playback.
		case 16: // pause playback
			if (audioService != null
					&& this.playlist != null
					&& (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist
							.isCurrentIndex(itemId))) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(
						audioService.getPauseAction(), null, Radio72884.this,
						audioService.getClass());
				startService(intent);
			}
			break;
		case 17: // stop playback
			if (audioService != null
					&& this.playlist != null
					&& (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist
							.isCurrentIndex(itemId))) {
				audioService.playerType = 3;
				audioService.setAutoPlay(false);
				Intent intent = new Intent(
						audioService.getStopAction(), null, Radio72884.this,
						audioService.getClass());
				startService(intent);
			}
			break;
		// For the current track, playback stops first; in both cases the cached size is set to 0
		// when the cache service is bound. The list is redrawn only when one of those branches
		// ran.
		case 18: // cancel download/streaming
			if (audioService != null && this.playlist != null) {
				boolean removeTrack = false;
				if (this.playlist.isSamePlaylist(audioService.getPlaylist())
						&& this.playlist.isCurrentIndex(itemId)) {
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					audioService.stopPlayback();
					if (cacheService != null) {
						cacheService.setItemSize(
								this.playlist.getUri(itemId), 0);
					}
					removeTrack = true;
				} else if (cacheService != null) {
					cacheService.setItemSize(
							this.playlist.getUri(itemId), 0);
					removeTrack = true;
				}
				if (removeTrack) {
					RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
		case 19: // delete cached file
			if (this.playlist != null) {
				AudioItem audioItem = this.playlist
						.getItem(itemId);
				if (audioItem != null) {
					if (cacheService == null) {
						Intent intent = new Intent(
								"com.mivorio.dev396765.app392115.AudioCache.action.DELETE",
								null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra(
								"com.mivorio.dev396765.app392115.extra.FROM_URI",
								audioItem.uri);
						startService(intent);
					} else {
						cacheService.deleteCache(audioItem.uri);
					}
				}
			}
			break;
		default:
			return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * The checks run in order: mounted external storage, a playlist, a valid position, not a live
	 * stream, and for a plain ringtone, telephony. Each failure shows a toast and stops. The work
	 * then runs in SetRingtoneService, which answers with a broadcast.
	 */
	private void setRingtone(int position, int type) {
		// Validate external storage status and ringtone settings
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem audioItem = (playlist.isValidIndex(position) ? playlist
						.getItem(position) : null);
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(
								this,
								getString(
										R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}
					if (!isTelephonyAvailable()
							&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(
								this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					// The service receives the item, the playlist folder and the RingtoneManager
					// type.
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra(
							"com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM",
							audioItem);
					intent.putExtra(
							"com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					intent.putExtra(
							"com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE",
							type);
					startService(intent);
				} else {
					Toast.makeText(
							Radio72884.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Radio72884.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Only MEDIA_MOUNTED counts; read-only or other states are treated as unavailable.
	 */
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState());
	}

	/**
	 * A null uri is never new. While lastBadHtml is null, any non-null uri counts as new.
	 */
	private boolean isNewHtml(String pageHtml) {
		return pageHtml != null && !pageHtml.equals(lastBadHtml);
	}

	/**
	 * Example: updateNowPlaying passes isPlaying(); when that is true and the service holds this
	 * playlist, play is hidden and pause shown. In every other case play is shown and pause
	 * hidden.
	 */
	private void updatePlayPauseButtons(boolean forbid) {
		boolean forceHide = (forbid && isPlayingCurrentPlaylist());
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(forceHide ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(forceHide ? View.VISIBLE : View.GONE);
		}
	}

	// Utility methods

	private boolean isCachedFile(String filename) {
		// The file path comes from the cache service, so the answer is false whenever that service
		// is unbound, as well as for null or empty names.
		return (cacheService != null
				&& filename != null
				&& filename.length() > 0
				&& new File(cacheService.getFilePath(filename)).exists());
	}

	/**
	 * This is true whenever the service's playlist is the same as this activity's, whatever the
	 * playback state, and false when either side is missing.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null && (playlist != null && playlist
				.isSamePlaylist(audioService.getPlaylist())));
	}

	/**
	 * Blinking signals a paused track; the timer toggles the time view as shown in blinkTimer's
	 * runnable.
	 */
	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * stopBlinking needs timeCurrentView to be non-null; otherwise the timer is left as it is.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The mode is applied to the service and to the local playlist, then saved by name. The toast
	 * appears only for a non-empty message, and the menu items pass null.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void showToast(String s) {
		if (s != null && s.length() > 0) {
			// The Toast is created once with empty text and reused; setText replaces the message
			// each time.
			if (toast == null) {
				toast = Toast.makeText(Radio72884.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(s);
				toast.show();
			}
		}
	}

	/**
	 * The local playlist and the service's playlist may be different objects, so both are updated
	 * before the mode name is saved.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
		}
		Playlist servicePlaylist = (audioService != null ? audioService
				.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
		}
		SharedPreferences prefs = getAppPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The saved preference wins. Without one, the mode falls back to the playlist's, then the
	 * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
	 * Enum.valueOf throw IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode defMode = null;
		SharedPreferences prefs = getAppPreferences();
		String modeName = (prefs != null ? prefs.getString(PLAYLIST_MODE_KEY, null) : null);
		if (modeName != null) {
			defMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		if (defMode == null) {
			if (playlist != null) {
				defMode = playlist.shuffleMode;
			} else if (audioService != null) {
				defMode = audioService.getShuffleMode();
			} else {
				defMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return defMode;
	}

	/**
	 * Every title change goes through here so statusText always matches the text last shown, and
	 * that text is saved across recreation.
	 */
	private void setTrackTitle(String string) {
		statusText = string;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(string);
		}
	}

	/**
	 * The view is found lazily because onStop and the layout variants can leave the field null.
	 */
	private void setTimeText(String timeText) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(timeText);
		}
	}

	/**
	 * This zeroes the seek bar, when one exists, and the time text together.
	 */
	private void resetProgress() {
		if (progressBar == null) {
			progressBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (progressBar != null) {
			progressBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Nothing is updated unless the service holds this playlist. The title is refreshed only when
	 * trackTitleView is null, and the progress updater is scheduled one second out only while
	 * playing and when the time view exists.
	 */
	private void updateNowPlaying() {
		if (audioService != null && isPlayingCurrentPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				// display track title and current time
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int currentPosition = audioService.getPosition();
				setTimeText(currentPosition != -1 ? TimeFormatter
						.format(currentPosition) : "0:00");

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	// Broadcast receivers
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			isCachingEnabled();
		}
	}

	/**
	 * The receiver is registered in onStart for the ringtone-set and ringtone-error broadcasts. It
	 * reads the action but changes no activity state.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!RINGTONE_SET_BROADCAST.equals(action)) {
				SET_RINGTONE_ERROR_BROADCAST.equals(action);
			}
		}
	}

	/**
	 * The receiver handles the manager's results. LOADED and EXPANDED adopt the manager's
	 * playlist, NOT_LOADED falls back to a fresh expansion, and ERROR stops the spinner for an
	 * expansion failure. SAVED needs no action.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if ("com.mivorio.dev396765.app392115.Radio72884.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(intentAction)) {
				// hand the loaded playlist to the service only if the service
				// has no playlist or the same one
				boolean servicePlaylistMatchesMyPlaylist = (audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist()
						.isSamePlaylist(playlist)));

				// The old playlist's repeat mode and the saved shuffle mode are carried onto the
				// newly loaded playlist, so a reload does not reset the user's choices.
				Playlist.RepeatMode targetRepeatMode = playlist != null ? playlist.repeatMode
						: Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode targetPlaylistMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio72884_PlaylistManager
						.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = targetRepeatMode;
					playlist.shuffleMode = targetPlaylistMode;
					// syncPlaylist moves the new playlist's cursor to the track the service is
					// playing before the list is redrawn.
					syncPlaylist(
							Radio72884.this, playlist);
					refreshPlaylistView();
					savePlaylist();
					// The loaded playlist is saved again, then handed to the service only when the
					// service had no playlist or the same one.
					if (servicePlaylistMatchesMyPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					hasSeekBar();
					hasTimeDisplay();

					// displays track title and time
					updateNowPlaying();

					// if the audioService is playing the current playlist,
					// but is in a paused state, start blinking the track time
					// field
					if (audioService != null && isPlayingCurrentPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
					isCachingEnabled();
				}
				return;
			}
			// When no usable cached playlist could be loaded, a full expansion is started in its
			// place.
			if ("com.mivorio.dev396765.app392115.Radio72884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(intentAction)) {
				expandPlaylist();
				return;
			}
			// EXPANDED mirrors the LOADED path but does not save again, because the expand intent
			// already asked the manager to save after expanding. It also stops the spinner.
			if ("com.mivorio.dev396765.app392115.Radio72884.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(intentAction)) {
				boolean servicePlaylistMatchesMyPlaylist = (audioService != null && (audioService
						.getPlaylist() == null || audioService.getPlaylist()
						.isSamePlaylist(playlist)));

				Playlist.RepeatMode targetRepeatMode = playlist != null ? playlist.repeatMode
						: Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode targetPlaylistMode = getPlaylistMode();
				Playlist expandedPlaylist = Radio72884_PlaylistManager
						.getCurrentPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = targetRepeatMode;
					playlist.shuffleMode = targetPlaylistMode;
					syncPlaylist(
							Radio72884.this, playlist);
					refreshPlaylistView();
					if (servicePlaylistMatchesMyPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					isCachingEnabled();
				}
				stopRefreshSpinner();
				return;
			}
			// Only an ERROR broadcast carrying a STATUS extra is acted on, and among its statuses
			// only ERROR_EXPANDING stops the spinner.
			if (!"com.mivorio.dev396765.app392115.Radio72884.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(intentAction)
					&& "com.mivorio.dev396765.app392115.Radio72884.PlaylistManager.broadcast.ERROR"
							.equals(intentAction)) {
				String statusString = intent
						.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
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
	 * Every broadcast is ignored unless the service holds this activity's playlist, so another
	 * screen's playback never changes these controls.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED"
					.equals(action)) {
				// the play state changed; modify play or pause button to
				// reflect
				String stateName = intent
						.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
				intent.getIntExtra(
						"com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
				// The STATE extra must name a PlaybackState constant; Enum.valueOf throws for a
				// null or unknown name.
				switch (AudioService.PlaybackState.valueOf(stateName)) {
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);
					stopBlinking();
					if (progressBar != null) {
						progressBar.setProgress(0);
					}
					setTimeText("0:00");
					break;
				// Stopped resets progress, shows play and stops blinking. It blanks the title
				// unless the title already shows the no_track text.
				case Stopped:
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				// Playing refreshes the title and time and restarts the progress updater through
				// updateNowPlaying, then shows pause.
				case Playing:
					hasSeekBar();
					hasTimeDisplay();
					updateNowPlaying();
					updatePlayPauseButtons(true);
					stopBlinking();
					break;
				// Paused shows the play button and makes the time view blink.
				case Paused:
					updatePlayPauseButtons(false);
					startBlinking();
					break;
				default:
					break;
				}
				// After any state change the list is redrawn so the rows can show the new playback
				// state.
				RecyclerView.Adapter<?> adapter = recyclerView
						.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			// The position comes from the SEEK_POSITION extra, defaulting to 0. The seek bar is
			// moved only when it exists, while the time text is always updated.
			if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED"
					.equals(action)) {
				// reposition the seek bar
				if (progressBar != null) {
					int currentPosition = intent.getIntExtra(
							"com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
					progressBar.setProgress(currentPosition);
					setTimeText(TimeFormatter.format(currentPosition));
					return;
				}
				hasTimeDisplay();
				int currentPosition = intent.getIntExtra(
						"com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
				setTimeText(TimeFormatter.format(currentPosition));
				return;
			}
			if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
				hasTitleDisplay();
				String trackInfo = intent
						.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes no_track. A non-empty text is blanked while the
				// service is stopped and the title is not no_track, which keeps a stopped player
				// from showing a stale title.
				if (trackInfo == null || trackInfo.length() == 0) {
					trackInfo = getString(R.string.no_track);
				} else {
					if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track))) {
						trackInfo = "";
					}
				}
				setTrackTitle(trackInfo);
				return;
			}
			// TRACK_CHANGED is accepted by the filter but needs no action here; only ERROR shows
			// its message as the title.
			if (!"com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED"
					.equals(action)
					&& "com.mivorio.dev396765.app392115.broadcast.ERROR"
							.equals(action)) {
				String errMsg = intent
						.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
				if (errMsg != null) {
					setTrackTitle(errMsg);
				}
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as available, so only a device reporting PHONE_TYPE_NONE
	 * is treated as lacking telephony.
	 */
	private boolean isTelephonyAvailable() {
		TelephonyManager telMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return (telMgr == null || telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Only the three RingtoneManager types have names; any other value throws
	 * IllegalArgumentException. The callers shown pass only those three.
	 */
	private String getRingtoneTypeName(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		}
		throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
	}

	/**
	 * The method points the new playlist at the track the service is playing, copies the service's
	 * playback state and hands the playlist to the service. If the service holds a playlist that
	 * is not the same as the new one, it returns without handing anything over.
	 */
	private static void syncPlaylist(
			Radio72884 activity, Playlist initialPlaylist) {
		if (activity.audioService != null && initialPlaylist != null) {
			Playlist servicePlaylist = activity.audioService
					.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepare();
				// When the service's playlist equals the activity's field, the index search is
				// skipped and only the state is copied.
				if (!servicePlaylist.equals((Object) activity.playlist)) {
					if (!servicePlaylist.isSamePlaylist(initialPlaylist)) {
						return;
					}

					// find the service's current track in the new playlist
					int lastTrackByIndex = servicePlaylist.getCurrentIndex();
					// Example: the service's index is 3, but its item at 3 is not the service's
					// current item. The new playlist is then searched for that item, first by
					// indexOf and then by uri, and if it is found at 5 the cursor moves to 5.
					if (lastTrackByIndex == -1
							|| !AudioItem.areSame(
									servicePlaylist.getItem(lastTrackByIndex),
									activity.audioService.getCurrentItem())) {
						AudioItem lastPlayingTrack = activity.audioService
								.getCurrentItem();
						if (lastPlayingTrack != null) {
							lastTrackByIndex = initialPlaylist
									.indexOf(lastPlayingTrack);
							if (lastTrackByIndex == -1) {
								lastTrackByIndex = initialPlaylist
										.indexOfUri(lastPlayingTrack.uri);
							}
						} else {
							lastTrackByIndex = -1;
						}
					}

					// An index of -1, or one outside the new playlist, leaves the new playlist's
					// cursor unchanged.
					if (initialPlaylist.isValidIndex(lastTrackByIndex)) {
						initialPlaylist.setCurrentIndex(lastTrackByIndex);
					}
				}
				initialPlaylist.playbackState = activity.audioService
						.getState();
			}
			activity.audioService.setPlaylist(initialPlaylist);
			activity.audioService.playerType = 3;
		}
	}

	/**
	 * The first call creates the adapter and later calls only swap the playlist, so the
	 * RecyclerView keeps one adapter. The scroll position saved by saveListPosition is then
	 * restored.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			PlaylistAdapter adapter = new PlaylistAdapter(
					this, this, this, playlist,
					R.layout.audio_list_row_radio72884);
			recyclerView.setAdapter(adapter);
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
					.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null) {
			if (audioService != null) {
				// The autoplay index plays only if the service is stopped, or paused on another
				// playlist, so an ongoing session is not interrupted. The index is consumed either
				// way. Without a bound service the index stays set for onServiceConnected.
				if (autoPlayTrack >= 0) {
					boolean servicePlaylistMatchesMyPlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !servicePlaylistMatchesMyPlaylist)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
				} else {
					if (!playFirstPending) {
						return;
					}
					boolean servicePlaylistMatchesMyPlaylist = playlist
							.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped()
							|| (audioService.isPaused() && !servicePlaylistMatchesMyPlaylist)) {
						playTrack(0);
					}
				}
				playFirstPending = false;
			}
		}
	}

	/**
	 * The layout audio_main supplies the control stub and the RecyclerView that onCreate looks up.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * This delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * A bitmap color of -1 means no swatch; the controls keep their background and only the text
	 * colors are reapplied.
	 */
	@Override
	protected void onToolbarSwatchReady(int bitmapColor, int toolbarTextColor) {
		if (bitmapColor != -1) {
			toolbarColor = bitmapColor;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(toolbarTextColor);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * onPrepareDialog runs on every showDialog, which makes it the trigger for the track-info
	 * lookup. The info dialog reuses one view, so every optional section must be shown or hidden
	 * again each time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView tv = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (tv != null) {
					// A missing or empty title is shown as track_has_no_title instead of a blank
					// line.
					tv.setText(trackTitle != null && trackTitle.length() > 0 ? trackTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				// Each optional section (artist, album, year, shoutcast, description) shows its
				// heading, divider and text only for a non-empty value. fillTrackInfo sets artist,
				// album and year to empty strings, so after a fresh lookup those three sections
				// are hidden.
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scroll = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scroll != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling earlier would have no content height to move within.
							scroll.post(new Runnable() {
								@Override
								public final void run() {
									scroll.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_TRACK_INFO_SEARCH:
			AudioItem item = pendingItem;
			if (item != null) {
				// For live streams, StreamInfoTask runs only when the uri differs from
				// lastBadHtml. A uri equal to it skips the network and shows the dialog with
				// TrackInfo.empty().
				if (item.type.isLiveStream()) {
					if (isNewHtml(item.uri)) {
						pendingItem = item;
						Radio72884StreamInfoListener completed = new Radio72884StreamInfoListener(
								this, item);
						StreamInfoTask pendingTask = new StreamInfoTask(
								completed);
						infoTask = pendingTask;
						pendingTask.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, TrackInfo.empty());
					return;
				}
				pendingItem = item;
				Radio72884MetadataListener completed = new Radio72884MetadataListener(this,
						item);
				// Example: with playlist folder "radio" and uri "a.mp3" the asset opened is
				// "radio/a.mp3". With a null or empty folder it is just "a.mp3".
				if (item.isAsset()) {
					AssetInfoTask pendingTask = new AssetInfoTask(
							completed);
					this.infoTask = pendingTask;
					try {
						String assetName = item.uri;
						String assetFolder = playlist != null ? playlist.folder
								: null;
						String assetFullName = assetFolder != null
								&& !"".equals(assetFolder) ? assetFolder + "/"
								+ assetName : assetName;
						pendingTask
								.execute(new AssetFileDescriptor[] { getAssets()
										.openFd(assetFullName) });
						return;
					} catch (IOException e) {
						// When the asset cannot be opened, the lookup state is cleared and the
						// error task is posted instead of starting the task.
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						if (uiHandler != null) {
							uiHandler.post(new Radio72884TrackInfoErrorTask(this, item));
						}
						return;
					}
				}
				// Anything that is neither a live stream nor an asset is looked up remotely by its
				// uri.
				RemoteInfoTask pendingTask = new RemoteInfoTask(
						completed);
				this.infoTask = pendingTask;
				pendingTask.execute(new String[] { item.uri });
				return;
			}
			// no item was selected
			if (uiHandler != null) {
				// With no pending item there is nothing to look up, so the unavailable task is
				// posted and an analytics event is recorded.
				uiHandler.post(new Radio72884TrackInfoUnavailableTask(this));
			}
			Analytics.trackEvent("Radio", "Show Track Info",
					"Error (AudioItem null)");
			break;
		default:
			break;
		}
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
	 * can reach its fields. Either button or a cancel clears showingTrackInfo.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_TRACK_INFO_SEARCH:
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);

			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					// Cancelling the progress dialog stops the lookup and removes the dialog, so
					// the next showDialog builds and prepares a fresh one. This happens only while
					// a task exists.
					if (infoTask != null) {
						infoTask.cancel(true);
						infoTask = null;
						pendingItem = null;
						Radio72884.this.removeDialog(DIALOG_TRACK_INFO_SEARCH);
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Example: title "T", artist "A" and year "Y" become "T (A, Y)". A remote item adds a space
	 * and its uri. With no title the uri alone is used. The result is always passed through the
	 * listening_to format.
	 */
	private String describeTrack(AudioItem audioItem) {
		String selection = "";
		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				selection = audioItem.title;
				String artist = audioItem.artist;
				String album = audioItem.album;
				String year = audioItem.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					selection += " (";
					if (hasArtist) {
						selection += artist;
						if (hasAlbum) {
							selection += ", " + album;
						}
						if (hasYear) {
							selection += ", " + year;
						}
					} else if (hasAlbum) {
						selection += album;
						if (hasYear) {
							selection += ", " + year;
						}
					} else if (hasYear) {
						selection += year;
					}
					selection += ")";
				}
				if (audioItem.isRemote()) {
					if (selection.length() > 0) {
						selection += " ";
					}
					selection += audioItem.uri;
				}
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				selection = audioItem.uri;
			}
		}
		return getString(R.string.listening_to, selection);
	}

	/**
	 * These package-level static helpers act on a given activity's track-info state; the setters
	 * return 0 or null.
	 */
	static void showTrackInfoOf(Radio72884 activity, AudioItem audioItem,
			TrackInfo track) {
		activity.showTrackInfo(audioItem, track);
	}

	static int resetTrackInfoScroll(Radio72884 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	static AudioItem clearPendingTrackInfoItem(Radio72884 activity) {
		activity.pendingItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio72884 activity) {
		activity.infoTask = null;
		return null;
	}

	/**
	 * The task and pending item are cleared at once so no second lookup is treated as running. The
	 * dialog work is posted to the UI handler, where the progress dialog is removed, the fields
	 * filled, the scroll reset and the info dialog shown.
	 */
	private void showTrackInfo(final AudioItem audioItem, final TrackInfo track) {
		infoTask = null;
		pendingItem = null;
		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_TRACK_INFO_SEARCH);
					fillTrackInfo(audioItem, track);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					// The analytics label records whether the item's uri differed from lastBadHtml
					// at the time of display.
					Analytics.trackEvent("Radio", "Show Track Info",
							isNewHtml(audioItem.uri) ? "Valid 7.html"
									: "Invalid 7.html");
				}
			});
		}
	}

	/**
	 * With a TrackInfo other than TrackInfo.empty(), compared by reference, the title gains the
	 * current song and a shoutcast block lists the status, listeners and bitrate. Otherwise the
	 * title is the item's own and the block is empty.
	 */
	private void fillTrackInfo(AudioItem pendingItem, TrackInfo track) {
		String shoutcastInfo;
		if (track != null && track != TrackInfo.empty()) {
			String eol = System.getProperty("line.separator");
			// Example: item title "Station" and song "Tune" give "Station", two line separators,
			// then "Tune". An empty song title leaves just "Station".
			trackTitle = (track.getSongTitle().length() > 0 ? pendingItem.title
					+ eol + eol + track.getSongTitle() : pendingItem.title);
			StringBuilder sb_trackInfo = new StringBuilder();
			// A non-zero status selects the online text and 0 selects offline. Each following line
			// formats one counter with its string resource.
			shoutcastInfo = sb_trackInfo
					.append(getString(track.status != 0 ? R.string.metadata_status_online
							: R.string.metadata_status_offline))
					.append(eol)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(track.currentListeners),
							Integer.valueOf(track.uniqueListeners)))
					.append(eol)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(track.peakListeners)))
					.append(eol)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(track.maxListeners)))
					.append(eol)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(track.bitrate))).toString();
		} else {
			trackTitle = pendingItem.title;
			shoutcastInfo = "";
		}
		trackShoutcast = shoutcastInfo;
		// Artist, album and year are always set empty here, and the description comes from the
		// item itself.
		trackArtist = "";
		trackAlbum = "";
		trackYear = "";
		trackDescription = pendingItem.description;
	}
}

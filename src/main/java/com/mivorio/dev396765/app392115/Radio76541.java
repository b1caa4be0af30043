/*
 * Shows a radio playlist in a RecyclerView and plays it through a bound AudioService, with a
 * second bound AudioCacheService handling downloads and cached files. On creation the playlist is
 * either built straight from four parallel resource arrays or requested from
 * Radio76541_PlaylistManager. PlaylistManagerReceiver then swaps the delivered playlist in and
 * syncs it to the service. Binding and the three local broadcast receivers are set up in onStart
 * and released in onStop; AudioServiceReceiver keeps the title, time, seek bar and play/pause
 * buttons in step with the service. Context-menu actions cover track info dialogs, downloads,
 * cache control, playback, sharing, and setting a track as ringtone, notification or alarm sound.
 * For that last action, pendingRequestCode and pendingTrackIndex carry the user's choice across
 * the write-settings and storage-permission round trips.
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
 * Control-button clicks arrive through onClick. Row clicks and row context menus come from
 * PlaylistAdapter, which refreshPlaylistView creates with this activity passed as both listeners.
 */
public class Radio76541 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener {
	static final String ACTIVITY_NAME = "Radio76541";
	static final int ACTIVITY_TITLE = R.string.Radio76541_activity_title;
	/**
	 * The four track arrays are parallel, one entry per track. onCreate reads them directly
	 * through fromResources; expandPlaylist passes them by id to the playlist manager.
	 */
	static final int FILE_ARRAY = R.array.Radio76541_track_files;
	static final int TITLE_ARRAY = R.array.Radio76541_track_titles;
	static final int DESCRIPTION_ARRAY = R.array.Radio76541_track_descriptions;
	static final int TYPES_ARRAY = R.array.Radio76541_track_types;
	/**
	 * Cache file name sent with every load, save and expand request to the playlist manager, and
	 * used for the reload intent attached to downloads.
	 */
	static final String PLAYLIST_CACHE_FILENAME = "Radio76541_playlist.json";
	/**
	 * When the cache service connects, this file is merged into the service's current cache file
	 * and then deleted.
	 */
	static final String AUDIO_CACHE_FILENAME = "Radio76541_cache.dat";
	/**
	 * Name given to every playlist this activity builds, both the fixed one in onCreate and the
	 * shell in expandPlaylist.
	 */
	static final String PLAYLIST_IDENTIFIER = "Radio76541/radio_playlist_17";

    static final String ACTIVITY_TYPE = "Radio";

	private static boolean firstRun = true;

    // Each list activity has its own app theme checker
    private static MivorioActivity.ParentChecker appThemeChecker = new MivorioActivity.ParentChecker();

	/**
	 * -1 means not yet resolved. onCreate fills it from AppUtils.getThemeId, and the share paths
	 * use it to look up the app name.
	 */
	int themeColor = -1;

	private AudioService audioService;

	/**
	 * Root view of the track-info dialog, kept from onCreateDialog so onPrepareDialog can fill it
	 * and onSaveInstanceState can read its scroll offset.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it, and
	 * onPrepareDialog reapplies it after the description text is set.
	 */
	int trackInfoScrollY;
	/**
	 * The info dialog's texts. showTrackInfo fills them, instance state saves and restores them,
	 * and onPrepareDialog shows each only when it is non-empty.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Ids of the managed dialogs. Showing the progress dialog starts an info lookup, and the
	 * lookup's result opens the info dialog.
	 */
	static final private int TRACK_INFO_DIALOG_ID = 2;
	static final private int PROGRESS_DIALOG_ID = 3;
	/**
	 * Track whose info is being fetched; non-null while a lookup is pending. It is saved in
	 * instance state, so onCreate can tell a lookup was in progress when the activity is rebuilt.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml; // Used to avoid processing the same bad html over and over again.

	/**
	 * When true, index 0 is played once both the service and the playlist exist. onCreate clears
	 * it, and each auto-play path clears it after checking.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	// If the progress spinner menu option can't be found immediately, we'll start it in onCreateOptionsMenu().
	private boolean refreshSpinning;
	/**
	 * Decides whether the refresh menu item is kept. It is true only for expandable playlists and
	 * survives recreation through instance state.
	 */
	private boolean needRefresh;
	/**
	 * Result of Playlist.isExpandable for this screen's arrays. It decides whether the playlist
	 * comes from the manager in onCreate, whether onStop saves it, and whether onRestart reloads
	 * it.
	 */
	private boolean playlistExpandable;
	/**
	 * True while the info dialog is open; OK and cancel clear it. During recreation a true value
	 * makes onCreate request the playlist with a zero max age.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private InfoTask loadTask;
	private SeekBar seekBar;
	private TextView trackTitleView, currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	/**
	 * Sound type code (1 ringtone, 2 notification, 3 alarm) and track index waiting on a
	 * permission result; -1 means nothing is pending. Every path sets or clears both together.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	private PlayerType playerMode = PlayerType.STREAM;

	private Toast toast = null;

	private int toolbarColor;

	/**
	 * Tint applied to the control icons and texts. applyToolbarColors overwrites these once a
	 * theme or swatch colour is known.
	 */
	private int accentColor = -536870913;
	private int accentDarkColor = -536870913;

	/**
	 * serviceBound becomes true when the player connection arrives. serviceBindRequested stops
	 * onStart and playTrack from binding again while a bind is still pending. onStop clears both
	 * after unbinding.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Feature switches that decide which context-menu entries appear and whether their handlers
	 * act. With these values, sharing is the only one of the four offered.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Current phase of the time-text blink, flipped on each blinker tick.
	 */
	private boolean blinkVisible = false;
	
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioCacheService audioCacheService;
	private boolean cacheServiceBound;
	private CacheSyncTask cacheSyncTask;

	/**
	 * Created with the activity on the main thread. Runnables posted to it, such as the dialog
	 * updates in showTrackInfo, therefore run on the UI thread.
	 */
	private final Handler handler = new Handler();

	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
	 * onServiceConnected or refreshPlaylistView first sees both the service and the playlist
	 * consumes it.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Last text written to the title view. It is saved across recreation and compared with the
	 * no-track string to decide whether a stop blanks the title.
	 */
	private String statusText;

	/**
	 * Player-service connection. On connect it refreshes the now-playing UI, reconciles the
	 * service's playlist with this one, and runs any pending auto play.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected (ComponentName className, IBinder service) {
	        // The service object comes from the binder's serviceReference. Later steps check
	        // audioService for null before use.
	        audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateNowPlaying();
			
			// A paused session of this playlist starts the time text blinking, the same as a
			// Paused broadcast would.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.getState() == AudioService.PlaybackState.Paused) {
					if (titleBlinker != null) {
						titleBlinker.start();
					}
				}
			}
			
			// Reconcile playlists. An empty service takes this activity's playlist. A service
			// already holding the same playlist keeps its own instance, which the activity and
			// adapter then adopt so that all three share the current index and state. A service
			// holding a different playlist is left untouched.
			if (playlist != null && audioService != null) {
				Playlist newPlaylist;
				newPlaylist = audioService.getPlaylist();
				if (newPlaylist == null || newPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(newPlaylist)) {
					playlist = newPlaylist;
					audioService.playerType = 3;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null) adapter.setPlaylist(newPlaylist);
				}
				
				// Auto play runs here only when the playlist already exists; otherwise
				// refreshPlaylistView handles it after loading. An explicit track index takes
				// precedence over autoPlayPending, which plays index 0.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	        serviceBound = false;
	    }
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected (ComponentName className, IBinder service) {
	        // The cache service is reached the same way as the player, through the binder's
	        // serviceReference.
	        audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;
	        // The service is pointed at its shared cache file before this screen's own cache file
	        // is merged into it and deleted, so the merge lands in that file.
	        audioCacheService.setCurrentFile("audio_cache.dat");
	        audioCacheService.mergeAndDeleteCache(AUDIO_CACHE_FILENAME);
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	        cacheServiceBound = false;
			loadTask = null;
	    }

	};

	/**
	 * Each tick flips the current-time text between visible and invisible. It starts when playback
	 * pauses and is stopped on preparing, playing or stop, with the view forced back to visible.
	 */
	private BlinkTimer titleBlinker = new BlinkTimer(new Runnable(){
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Reads the service position once and reposts itself every 1000 ms while the service reports
	 * playing, so polling ends by itself on pause or stop. A position of -1 is shown as 0:00; for
	 * example, 65000 is formatted by TimeFormatter.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			int position;
			if (audioService != null) {
				if (seekBar != null) {
					position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress (position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					position = audioService.getPosition();
					if (position != -1) {
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						currentTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
	        }
		}
	};

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return appThemeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(ACTIVITY_TITLE);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return ACTIVITY_TYPE;
	}

	/**
	 * Codes 1, 2 and 3 are the storage-permission requests from applySoundWithPermission, mapped
	 * to ringtone, notification and alarm. A grant applies that sound to pendingTrackIndex; other
	 * codes go to the base class. The pending pair is cleared afterwards in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permission[], int[] grantResults) {

		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setSoundFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permission, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Code 50 comes back from the system write-settings screen opened in
	 * requestSettingsPermission. The result code is not used; canWriteSettings is checked again.
	 * On success the storage-permission step continues with the remembered request; otherwise the
	 * pending pair is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				if (canWriteSettings()) {
					// We got permission to write settings, which will be needed to make a system change.
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						applySoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				} else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Does nothing unless the service is playing this activity's playlist. The title is written
	 * only when the view reference was dropped (onStop and playTrack null it), so a current title
	 * is not overwritten. Time polling starts only while playing, and the buttons always follow
	 * the service state.
	 */
	private void updateNowPlaying() {
		if (isPlayingThisPlaylist()) {
			if (audioService.hasCurrentTrack()) {
				if (trackTitleView == null) {
					setTrackTitleText(audioService.getNowPlayingText());
				}
				int position = audioService.getPosition();
				setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setCurrentTimeText("0:00");
			}
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Play hands this playlist to the service and sends the play action for the playlist's current
	 * index, with player type 3. Pause and stop only send their actions, and only when the service
	 * is bound.
	 */
	@Override
	public void onClick(View view) {

		if (view == null) return;
		Intent intent;

		switch (view.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
					startService(intent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent(ACTIVITY_TYPE, "Play", ACTIVITY_NAME);
				}
				break;

			case R.id.pause:
			    if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			    break;

			// While the service holds this playlist, previous and next are sent to the service.
			// Otherwise only the local current index moves and the rows redraw; nothing starts
			// playing.
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
					break;
				}
				
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			case R.id.next:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
					break;
				}
				
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				break;

			// The toggle reads the saved shuffle preference rather than the playlist field, so it
			// flips whatever mode getPlaylistMode reports.
			case R.id.indicator_shuffle:
			    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
			    	setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			    } else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			    }
				break;

			// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no playlist the
			// cycle starts from OFF, so the first tap selects ONE_TRACK.
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			    switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
				break;
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Applies player-service broadcasts to the controls. Every broadcast is ignored unless the
	 * service holds this playlist, so playback started from another screen leaves this one
	 * unchanged.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			String state;

			if (!isPlayingThisPlaylist()) return;
			
			if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
				state = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
				intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
				// valueOf throws if the STATE extra is missing or is not a PlaybackState name.
				switch (AudioService.PlaybackState.valueOf(state)) {

					case Preparing:
						if (audioService != null) {
							setTrackTitleText(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;

					// A Stopped broadcast can arrive after onStop has cleared seekBar, so the view
					// is looked up again before it is reset.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar)findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE); // In case it blinked off
						}
						// The title is blanked on stop unless it already shows the no-track
						// string, which is kept.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;

					case Playing:
						updateNowPlaying();
						updatePlayPauseButtons(true);
						if (titleBlinker != null && currentTimeView != null) {
							titleBlinker.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;

					case Paused:
						updatePlayPauseButtons(false);
						if (titleBlinker != null) {
							titleBlinker.start();
						}
						break;

					default:
						break;
				}
				// Rows are redrawn after every state broadcast so the adapter's per-track playing
				// marks follow the service.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {

				// The SEEK_POSITION extra defaults to 0 and is shown on the seek bar when present,
				// and always as formatted time.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				
			} else if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty or missing text becomes the no-track string. Non-empty text is replaced by
				// an empty string while the service is stopped, unless the title already shows
				// no-track.
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}
				setTrackTitleText(nowPlayingText);
			} else if ("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
				// An error message from the service replaces the title; a broadcast without one
				// changes nothing.
				String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitleText(errorMessage);
				}
			}
		}
		
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	/**
	 * statusText is recorded even when the view is missing, so onSaveInstanceState still has it.
	 * The view is looked up lazily because it lives in the controls inflated from a stub.
	 */
	private void setTrackTitleText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * The time view is also looked up lazily. Once found it is kept, and the blinker and progress
	 * polling reuse it.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent;
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(ACTIVITY_TITLE);
		// The controls layout is inflated into the music_controls stub. setInflatedId(-1) leaves
		// the inflated root with the id from its own layout; if inflation yields nothing, the stub
		// is hidden.
		final ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.radio_controls);
			viewStub.setInflatedId(-1);
			if (viewStub.inflate() == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Buttons are looked up only after the stub is inflated, and each routes its clicks to
		// onClick.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

	    recyclerView = (RecyclerView) findViewById(R.id.recycler);

	    // use this setting to improve performance if you know that changes
	    // in content do not change the layout size of the RecyclerView
	    recyclerView.setHasFixedSize(true);

	    // use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; the -1 check keeps an already-set value.
		if (themeColor == -1) {
			themeColor = AppUtils.getThemeId(this);
		}

		boolean needTrackInfo = false;
	    // Restores dialog, title and refresh state. A saved pendingTrackItem means an info lookup
	    // was under way, which sets needTrackInfo and forces a fresh playlist load below.
	    if (savedInstanceState != null) {
	    	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
		    lastBadHtml = savedInstanceState.getString("LastBad7Html");
	    	pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
	    	needTrackInfo = (pendingTrackItem != null);
	    	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
	    	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
	    	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
	    	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
	    	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
	    	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
	    	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) setTrackTitleText(statusText);
	        refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
    		needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
    		playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }

		intent = getIntent();
		if (intent != null) {
			// A negative or absent AutoPlayTrack extra leaves auto play off.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is idle, an expandable playlist is requested from it with a maximum cache
		// age of 86400000 ms (24 x 60 x 60 x 1000, one day), or 0 when an info dialog was showing
		// or pending. A fixed playlist is built at once from the four arrays and shown. If the
		// manager is busy, its broadcasts deliver the playlist later.
		if (!Radio76541_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio76541_track_types, R.array.Radio76541_track_files);

			if (playlistExpandable) {
				needRefresh = true;
				startPlaylistLoad(showingTrackInfo || needTrackInfo ? 0L : 86400000L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = PLAYLIST_IDENTIFIER;
				Playlist.PlaylistBuilder loadedBuilder = builder.fromResources(this,
						R.array.Radio76541_track_files, R.array.Radio76541_track_titles,
						R.array.Radio76541_track_descriptions, R.array.Radio76541_track_types);
				loadedBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				loadedBuilder.shuffleMode = getPlaylistMode();
				loadedBuilder.repeatMode = Playlist.RepeatMode.OFF;
				loadedBuilder.ownerClassName = getClass().getName();
				playlist = loadedBuilder.build();

				refreshPlaylistView();
			}
		} else {
			// On a fresh start while the manager is busy, expandability is computed now. After
			// recreation the restored flags stand instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio76541_track_types, R.array.Radio76541_track_files);
				needRefresh = playlistExpandable;
			}
			// Just show the region on the screen, the spinner will monitor itself and turn off when done.
			if (Radio76541_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

	    // While this screen is in front, the hardware volume keys adjust the music stream.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to take the accent from the toolbar theme's primary colour.
		applyToolbarColors(-1);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
	}

	/**
	 * When enabled, share is shown as an always-visible action with its icon; otherwise it is
	 * removed. The refresh item is kept only when needRefresh is true, and its reference is cached
	 * for the spinner. A spin requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		MenuItem shareItem;
		if (shareMenuEnabled) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			// If we'll need the refresh menu, save the item so we don't have to keep looking it up.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		Playlist.ShuffleMode shuffleMode;
		Playlist.RepeatMode repeatMode;
		Intent intent;

		int id = item.getItemId();
		switch (id) {
			// This entry always reports that there is no current track and does not move the list.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			// The scroll position is saved first so refreshPlaylistView can restore it when the
			// expanded playlist arrives, and then the manager is asked to expand.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.trackEvent(ACTIVITY_TYPE, "Refresh", ACTIVITY_NAME);
				Analytics.trackEvent(ACTIVITY_TYPE, "Refresh", null);
				handled = true;
				break;
			// The menu repeat choices only apply when a playlist exists, and they show no notice.
			// Without a playlist, the item falls through to the base class.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;
				
			// Share text is chosen in this order: the service's now-playing text plus the URI of a
			// remote item; otherwise the label of this playlist's current track; otherwise a
			// listening-to line with the app name. The first branch checks only that the service
			// has a current track, whichever playlist it comes from.
			case R.id.share:
				String text = "";
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem item2 = audioService.getCurrentItem();
					if (item2 != null && item2.isRemote()) {
						if (text.length() > 0) text += " ";
						text += item2.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildTrackLabel(playlist.getCurrentItem());
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(intent);
				handled = true;
				break;

			// The shuffle items change and save the mode but leave handled false, so the base
			// class also receives them.
			case R.id.shuffle_mode_off:
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setPlaylistMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setPlaylistMode(shuffleMode, null);
				break;
				
			case R.id.stop:
			    if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			    handled = true;
				break;

			default:
				break;
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

    /**
     * Builds "title (artist, album, year)" from the parts that are present, adds the URI for
     * remote items, and wraps the result in the listening_to string. For example, title T, artist
     * A, album B and no year give "T (A, B)". Without a title, only the URI is used; without
     * either, an empty label is wrapped.
     */
    private String buildTrackLabel(final AudioItem item) {
    	String label = "";
    	AudioItem item2 = item;
		if (item2 != null) {
			String title = item2.title;
			if (title != null && title.length() > 0) {
				String artist = item2.artist;
				String album = item2.album;
				String year = item2.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					} else if (hasYear) {
						title += year;
					}
					title += ")"; 
				}
				label = title;
				if (item2.isRemote()) {
					if (label.length() > 0) label += " ";
					label += item2.uri;
				}
			} else {
				title = item2.uri;
				if (title != null && title.length() > 0) {
					label = item2.uri;
				}
			}
		}
		label = getString(R.string.listening_to, label);
		return label;
	}

	/**
	 * The menu group id selects the action, and the item id is the row position, as set in
	 * onCreateTrackContextMenu. Id -1 and unknown groups go to the base class. Every handled group
	 * returns true, even when its checks prevent any action.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		String text;
		int messageRes;
		Intent intent;

		int id = item.getItemId();
		if (id != -1) {
			switch(item.getGroupId()) {

				// Group 6 stores the item and shows the progress dialog. Preparing that dialog
				// starts the info lookup for pendingTrackItem.
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							pendingTrackItem = audioItem;
							showDialog(PROGRESS_DIALOG_ID);
						}
					}
					break;

				// Only downloadable, non-live tracks qualify. A play intent for this track and
				// playlist, carrying a PendingIntent that reloads the playlist from its cache
				// file, becomes the autoplay action for the download. Without a bound cache
				// service, the same request goes out as a DOWNLOAD intent with AUTOPLAY set.
				case 11:
					// Download
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.type.isLiveStream()) {
									// Each PendingIntent gets its own request code from
									// RequestCodes, so the reload and play intents stay distinct
									// and do not replace each other.
									int requestCode = RequestCodes.next();
									PendingIntent pendingIntent;

									Playlist playlist1 = playlist;
									String title = audioItem.title;
									Intent playIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY", null, this, AudioService.class);
									playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", id);
									playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
									if (playlist1 != null) {
										playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", playlist1.id);
									}
									String playlistName = Radio76541_PlaylistManager.getActionPrefix();
									playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX", playlistName);
									if (title != null && !title.isEmpty()) {
										playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
									}
									Intent loadIntent = Radio76541_PlaylistManager.createLoadIntent(this, PLAYLIST_CACHE_FILENAME);
									playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
									pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

									if (pendingIntent != null) {
										if (audioCacheService != null) {
											audioCacheService.download(audioItem.uri, false, true, pendingIntent);
										} else {
											intent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null,
													getApplicationContext(), AudioCacheService.class);
											intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
											intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
											intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", pendingIntent);
											startService(intent);
										}
										getEventName();
										getActivityTitleForAnalytics();
										Analytics.trackEvent(ACTIVITY_TYPE, "Play", ACTIVITY_NAME);
									} else {
										Toast.makeText(this, R.string.error_unable_to_start_audio_service,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
					break;

				// Caching follows the same rules as downloading but starts no playback. The
				// fallback DOWNLOAD intent sets AUTOPLAY to false.
				case 12:
					// Cache
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioItem.isDownloadable()) {
								if (!audioItem.type.isLiveStream()) {
									if (audioCacheService != null) {
										audioCacheService.startDownload(audioItem.uri);
									} else {
										intent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
										intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
										startService(intent);
									}
								}
							}
						}
					}
					break;

				// Cancelling needs a bound cache service; otherwise nothing happens.
				case 13:
					// Cancel Cache
					if (playlist != null && audioCacheService != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;

				// Play and Open share the same path and both start the chosen row.
				case 14:
					// Play
				case 15:
					// Open
					playTrack(id);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.trackEvent(ACTIVITY_TYPE, "Play", ACTIVITY_NAME);
					break;
					
				// Pause and Stop act only when the row is the current track of this playlist
				// inside the service; any other row is ignored.
				case 16:
					// Pause
					if (audioService != null && playlist != null) {
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playing && playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				case 17:
					// Stop
					if (audioService != null && playlist != null) {
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
						if (playing && playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
					
				// Resets the track's cached size to 0. When the row is the current track of this
				// playlist, playback is stopped first. Rows redraw only if something changed,
				// which for a non-current row needs the cache service.
				case 18:
					// Delete Cache
					if (audioService != null && playlist != null) {
						boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
						boolean changed = false;
						if (playing && playlist.isCurrentIndex(id)) {
							audioService.playerType = 3;
							audioService.setAutoPlay(false);
							audioService.stopPlayback();
							if (audioCacheService != null) {
								String uri = playlist.getUri(id);
								audioCacheService.setItemSize(uri, 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							String uri = playlist.getUri(id);
							audioCacheService.setItemSize(uri, 0);
							changed = true;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
					
				// Deletes the track's cached data directly when the cache service is bound, or
				// through a DELETE intent to the service otherwise.
				case 19:
					// Delete Cached Data
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(id);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCache(audioItem.uri);
							} else {
								intent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
					
				// Setting a sound first needs permission to write system settings. With it, the
				// storage-permission step runs; without it, the user is asked, and
				// onActivityResult resumes with the stored code and index.
				case 1:
					// Ringtone
				    if (ringtoneEnabled) {
				        if (canWriteSettings()) {
					        applySoundWithPermission(1, id);
				        } else {
					        requestSettingsPermission(1, id);
				        }
				    }
					break;

				case 2:
					// Notification
				    if (notificationEnabled) {
					    if (canWriteSettings()) {
						    applySoundWithPermission(2, id);
					    } else {
						    requestSettingsPermission(2, id);
					    }
				    }
					break;

				case 3:
					// Alarm
				    if (alarmEnabled) {
					    if (canWriteSettings()) {
						    applySoundWithPermission(3, id);
					    } else {
						    requestSettingsPermission(3, id);
					    }
				    }
					break;

			    // Shares the label of this row rather than the playing track. A toast is shown if
			    // the playlist or item is missing.
			    case 4:
			    	// Share
				    if (shareEnabled) {
							intent = null;
							if (playlist != null) {
								AudioItem audioItem = playlist.getItem(id);
								if (audioItem != null) {
									text = buildTrackLabel(audioItem);
									if (text.length() == 0) {
										text = AppUtils.getAppName(this, themeColor);
										text = getString(R.string.listening_to, text);
									}
									intent = new Intent(android.content.Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
								} else {
									messageRes = R.string.error_could_not_get_selected_item;
									Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
								}
							} else {
								messageRes = R.string.error_no_playlist;
								Toast.makeText(this, messageRes, Toast.LENGTH_LONG).show();
							}
							if (intent != null) startActivity(intent);
						}
				    break;
				    
				default:
					return super.onContextItemSelected(item);
			}
			return true;
		} else {
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * Returns false for null, or for the URI last recorded as bad, so a stream whose info page
	 * already failed is not fetched again.
	 */
	private boolean hasNewTrackHtml(String html) {
		if (html == null || html.equals(lastBadHtml)) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * The info dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
	 * can reach it. OK and cancel both clear showingTrackInfo so the dialog is not rebuilt after
	 * recreation.
	 */
	@Override
    protected Dialog onCreateDialog (int id) {
		Dialog dialog; 
		android.support.v7.app.AlertDialog.Builder builder;
		
		switch(id) {		

			case TRACK_INFO_DIALOG_ID:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				builder =
					new android.support.v7.app.AlertDialog.Builder(this).
						setTitle(R.string.track_info_dialog_title).
						setView(trackInfoView).
						setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
					}).
						setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
					});
				dialog = builder.create();
				break;
				
			case PROGRESS_DIALOG_ID:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog stops the running lookup and removes the dialog,
				// so the next showDialog builds a fresh one and prepares it again.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			        @Override
			        public void onCancel(DialogInterface arg0) {
			    		if (trackInfoTask != null) {
			    			trackInfoTask.cancel(true);
			    			trackInfoTask = null;
			    			// Clear out the pending track item so we can't start any other pending actions.
						    pendingTrackItem = null;
						    removeDialog(PROGRESS_DIALOG_ID);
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
	 * For the info dialog, each optional field's heading, divider and text are shown only when the
	 * value is non-empty and hidden otherwise, and the title falls back to a no-title string.
	 * Preparation stops early unless the dialog is meant to be showing and its view exists.
	 */
	@Override
	protected void onPrepareDialog (int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		ScrollView sv;
		TextView textView;
		View headingView;
		View lineView;
		
		switch(id) {		

			case TRACK_INFO_DIALOG_ID:
			if (!showingTrackInfo || trackInfoView == null) return;
			
			textView = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (textView != null) {
				if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
					textView.setText(trackInfoTitle);
				} else {
					textView.setText(getString(R.string.track_has_no_title));
				}
			}
				
			headingView = trackInfoView.findViewById(R.id.artist_heading);
			lineView = trackInfoView.findViewById(R.id.artist_line);
			textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoArtist);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.album_heading);
			lineView = trackInfoView.findViewById(R.id.album_line);
			textView = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoAlbum);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.year_heading);
			lineView = trackInfoView.findViewById(R.id.year_line);
			textView = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackInfoYear != null && trackInfoYear.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoYear);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
			lineView = trackInfoView.findViewById(R.id.shoutcast_line);
			textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoShoutcast);
					textView.setVisibility(View.VISIBLE);
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}

			headingView = trackInfoView.findViewById(R.id.description_heading);
			lineView = trackInfoView.findViewById(R.id.description_line);
			textView = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
				if (headingView != null) headingView.setVisibility(View.VISIBLE);
				if (lineView != null) lineView.setVisibility(View.VISIBLE);
				if (textView != null) {
					textView.setText(trackInfoDescription);
					textView.setVisibility(View.VISIBLE);
					sv = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (sv != null) {
						final ScrollView scrollView = sv;
						// The scroll is posted so it runs after the new description has been laid
						// out; scrolling right away could use the old height.
						sv.post(new Runnable() {        
						    @Override
						    public void run() {
						        scrollView.scrollTo(0, trackInfoScrollY);
						    } 
						});
					}
				}
			} else {
				if (headingView != null) headingView.setVisibility(View.GONE);
				if (lineView != null) lineView.setVisibility(View.GONE);
				if (textView != null) textView.setVisibility(View.GONE);
			}
			break;

			// Showing the progress dialog starts the lookup. Live streams use StreamInfoTask on
			// the URI, asset files use AssetInfoTask on a file descriptor, and anything else uses
			// RemoteInfoTask. Each listener reports back to this activity, and the running task is
			// kept in trackInfoTask so cancel and onDestroy can stop it.
			case PROGRESS_DIALOG_ID:
				// With no pending item, an unavailable-info task is posted instead and the error
				// is logged to analytics.
				if (pendingTrackItem == null) {
					if (handler != null) {
						handler.post(new Radio76541TrackInfoUnavailableTask(this));
					}
					Analytics.trackEvent(ACTIVITY_TYPE, "Show Track Info", "Error (AudioItem null)");
				} else {
					AudioItem item = pendingTrackItem;

		    		// If the track is a Shoutcast stream, reload the 7.html
		    		// file each time we need it to guarantee we have up to date info.
		    		if (item.type.isLiveStream()) {
					    if (hasNewTrackHtml(item.uri)) {
					    	pendingTrackItem = item;
							Radio76541StreamInfoListener callback = new Radio76541StreamInfoListener(this, item);
							StreamInfoTask infoTask = new StreamInfoTask(callback);
							trackInfoTask = infoTask;
						    infoTask.execute(new String[] {item.uri});
					    } else {
							// We don't have any new HTML to process just show the track title.
							showTrackInfo(item, TrackInfo.empty());
					    }
		    		} else {
		    			pendingTrackItem = item;
		    			Radio76541MetadataListener callback = new Radio76541MetadataListener(this, item);
						if (item.isAsset()) {
							// The file is from the assets folder.
							AssetInfoTask assetTask = new AssetInfoTask(callback);
							this.trackInfoTask = assetTask;
							try {
								String fileName = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								// The asset path is folder/file when the playlist has a folder,
								// and just the file name otherwise. For example, folder "radio"
								// and file "a.mp3" give "radio/a.mp3".
								String s = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
								assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(s)});
							} catch (IOException ioex) {
								ioex.printStackTrace();
								this.trackInfoTask = null;
							    pendingTrackItem = null;
								if (handler != null) {
									handler.post(new Radio76541TrackInfoErrorTask(this, item));
								}
							}
						} else {
							RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
							this.trackInfoTask = remoteTask;
						    remoteTask.execute(new String[] {item.uri});
						}
		    		}
				}
				break;
		}
	}
	
    /**
     * Clears the lookup state at once, then, on the main thread, closes the progress dialog and
     * fills the info fields. Null or empty info shows only the item title. Otherwise the song
     * title follows after a blank line, and the stream block lists status, listeners, peak,
     * maximum and bitrate, one per line. Artist, album and year are always cleared, the
     * description comes from the item, and the scroll starts at the top.
     */
    private void showTrackInfo (final AudioItem item, final TrackInfo info) {
		trackInfoTask = null; // The track info task is now done.
    	pendingTrackItem = null;
    	if (handler != null) {
	        handler.post(new Runnable() {        
	            @Override
	            public void run() {
	        		String s = "";
	        		removeDialog(PROGRESS_DIALOG_ID);
	        		// The check compares against the shared empty instance by identity, so only
	        		// TrackInfo.empty() itself counts as empty.
	        		if (info == null || info == TrackInfo.empty()) {
	        			trackInfoTitle = item.title;
	            		s = "";
	        		} else {
	        			String newline = System.getProperty("line.separator");
	    	        	if (info.getSongTitle().length() > 0) {
	        				trackInfoTitle = item.title + newline + newline + info.getSongTitle();
	        			} else {
	        				trackInfoTitle = item.title;
	        			}
	    	        	int status;
	    	        	// A status of 0 shows offline; any other value shows online.
	    	        	status = (info.status == 0) ?
        	        			R.string.metadata_status_offline :
        	        			R.string.metadata_status_online;
	    	        	s += getString(status) + newline;
	    	        	s += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline;
	    	        	s += getString(R.string.metadata_peak_listeners, info.peakListeners) + newline;
	    	        	s += getString(R.string.metadata_max_listeners, info.maxListeners) + newline;
	    	        	s += getString(R.string.metadata_bitrate, info.bitrate);
	        		}
	      		    trackInfoShoutcast = s;
	        		s = "";
	        		trackInfoArtist = s;
	        		s = "";
	        		trackInfoAlbum = s;
	        		s = "";
	        		trackInfoYear = s;
	        		s = item.description;
	        		trackInfoDescription = s;
	        		trackInfoScrollY = 0;
	        		showingTrackInfo = true;
	        		showDialog(TRACK_INFO_DIALOG_ID);
	        		Analytics.trackEvent(ACTIVITY_TYPE, "Show Track Info", 
	        			(hasNewTrackHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html"));
		        }
	    	});
    	}
    }

	/**
	 * Static entry points let the listener and task classes reach this activity's private
	 * track-info state without holding their own copies.
	 */
	static void showTrackInfoOf(Radio76541 activity, AudioItem item, TrackInfo info) {
		activity.showTrackInfo(item, info);
	}

	/**
	 * Returns the new offset, always 0, for callers that assign it.
	 */
	static int resetTrackInfoScroll(Radio76541 activity) {
		activity.trackInfoScrollY = 0;
		return 0;
	}

	/**
	 * These two clear the pending item or the running task and return null for callers that assign
	 * the result.
	 */
	static AudioItem clearPendingTrackInfoItem(Radio76541 activity) {
		activity.pendingTrackItem = null;
		return null;
	}

	static TrackInfoTask clearTrackInfoTask(Radio76541 activity) {
		activity.trackInfoTask = null;
		return null;
	}
    
    /**
     * Always evaluates to "radio_event".
     */
    private static String getEventName() {
    	return ("Radio".toLowerCase() + "_event");
    }

	/**
	 * The playlist is published to the manager's static slot before the SAVE request starts, since
	 * the request carries only the cache file name.
	 */
	private void savePlaylist() {
		Intent intent;

		intent = new Intent("com.mivorio.dev396765.app392115.Radio76541.PlaylistManager.action.SAVE", null, this, Radio76541_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
		Radio76541_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/*
	 * Reloads the playlist from the playlist manager's current playlist
	 * once it has been loaded or expanded.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		/**
		 * Each branch reads the manager's static current playlist, which was set before the
		 * request was started.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean syncService;
			Playlist newPlaylist;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;

			// syncService is computed before the playlist is replaced, so it reflects whether the
			// service held the old playlist or none at all. The new playlist keeps the old repeat
			// mode and takes the saved shuffle mode. It is then synced, shown and saved back, and
			// the time resumes blinking if this playlist is paused.
			if ("com.mivorio.dev396765.app392115.Radio76541.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				syncService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();

				newPlaylist = Radio76541_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					sync(playlist);

					refreshPlaylistView();
					
					savePlaylist();
					
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
					
					updateNowPlaying();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (titleBlinker != null) {
							titleBlinker.start();
						}
					}
				}
			} else if ("com.mivorio.dev396765.app392115.Radio76541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();

			} else if ("com.mivorio.dev396765.app392115.Radio76541.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				syncService = audioService != null &&
						(audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				shuffleMode = getPlaylistMode();

				newPlaylist = Radio76541_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					sync(playlist);

					refreshPlaylistView();
					
					if (syncService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
					}
				}
				stopRefreshSpinner();

			} else if ("com.mivorio.dev396765.app392115.Radio76541.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev396765.app392115.Radio76541.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING is acted on. valueOf throws if the status name is not a
				// PlaylistStatus.
				String statusName = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
							// If we had an error expanding the list, just stop the progress indicator.
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/*
	 * Called when a playlist has been loaded: keeps the service's current track
	 * position and hands the new playlist to the service.
	 */
	private void sync(Playlist newPlaylist) {
		Playlist servicePlaylist;

		if (audioService != null && newPlaylist != null) {
			servicePlaylist = audioService.getPlaylist();

			// When the service holds another instance of the same playlist, the current index
			// carries over. The service playlist's index is used if its item matches the service's
			// current item; otherwise the item is searched for in the new playlist, first by item
			// and then by URI. A different playlist makes sync return without handing anything
			// over.
			if (servicePlaylist != null) {
				Playlist.prepare();
				if (!servicePlaylist.equals((Object) playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
							audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new playlist's
					// current index unchanged.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied onto the new playlist before it replaces
				// the service's copy, so the rows show the right state.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 3;
		}
	}

	/**
	 * The saved preference takes priority, then the playlist's mode, then the service's mode, and
	 * finally SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		SharedPreferences prefs = getPlayerPreferences();
		String savedMode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
		
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Applies the mode to both the local and the service playlist and stores its name under
	 * PLAYLIST_MODE, which getPlaylistMode and newly built playlists read. A null or empty notice
	 * shows nothing.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode mode, String shuffleNotice) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
		}
		Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
		}
		
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getPlayerPreferences();
		if (prefs != null) {
			editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (shuffleNotice != null && shuffleNotice.length() > 0) {
			showToast(shuffleNotice);
		}
	}

	/**
	 * Sets repeat mode on the service and the playlist, stores its name under REPEAT_MODE, and
	 * shows the notice only when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String repeatNotice) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences prefs;
		SharedPreferences.Editor editor;

		prefs = getPlayerPreferences();
		if (prefs != null) {
			editor = prefs.edit();
			
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (repeatNotice != null && repeatNotice.length() > 0) {
			showToast(repeatNotice);
		}
	}

	/**
	 * One Toast is reused, so a new notice replaces the text of the toast already showing instead
	 * of queueing another.
	 */
	private void showToast(String text) {
		if (text == null || text.length() == 0) return;
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * The preference file is named by a fixed string, not by this activity, so any screen using
	 * the same name shares the shuffle and repeat choices.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", Context.MODE_PRIVATE);
	}

    /**
     * Uses this activity's own preferences. A missing index scrolls to row 0.
     */
    private void restoreListPosition() {
        int index;

    	SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    	if (prefs == null) return;

		index = prefs.getInt("listIndex", 0);
		if (layoutManager != null) layoutManager.scrollToPosition(index);
    }
    
	/**
	 * Stores the first fully visible row, with -1 (none visible) saved as 0, plus the playlist's
	 * playback state and current index. commit writes synchronously.
	 */
	private void saveListPosition() {
        if (layoutManager == null) return;

        SharedPreferences.Editor editor;
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (index == -1) index = 0;
		
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) return;
        editor = prefs.edit();
        if (editor == null) return;

		editor.putInt("listIndex", index);
		if (playlist != null) {
			editor.putString("playerState", playlist.playbackState.name());
			editor.putInt("currentTrack", playlist.getCurrentIndex());
		}
		editor.commit();
    }

	@Override
	public void onPause () {
		super.onPause();
		saveListPosition();
		retainingConfig = false;
	}
	
	@Override
    public void onResume () {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The dialog's scroll offset is read only while the dialog is showing with its view. In other
	 * cases the key is not written and onCreate restores it as 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outstate) {
	    super.onSaveInstanceState(outstate);
		if (pendingTrackItem != null) {
			outstate.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outstate.putString("LastBad7Html", lastBadHtml);
	    outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
	    if (showingTrackInfo && trackInfoView != null) {
	        View sv = trackInfoView.findViewById(R.id.scrollview);
	        if (sv != null) {
	        	trackInfoScrollY = sv.getScrollY();
	        	outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
	        }
	    }
	    outstate.putString("TrackInfoTitle", trackInfoTitle);
	    outstate.putString("TrackInfoAlbum", trackInfoAlbum);
	    outstate.putString("TrackInfoArtist", trackInfoArtist);
	    outstate.putString("TrackInfoYear", trackInfoYear);
	    outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
	    outstate.putString("TrackInfoDescription", trackInfoDescription);
	    outstate.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outstate.putBoolean("NeedRefreshAction", needRefresh);
		outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
       	outstate.putString("StatusText", statusText);
	}

    /**
     * The player service is bound once per start, with serviceBindRequested guarding a bind still
     * in progress, and the cache service is bound too. BIND_AUTO_CREATE creates a service that is
     * not running. The three receivers are registered only if absent, then the now-playing UI is
     * refreshed.
     */
    @Override
	public void onStart() {
		Intent intent;
		
		super.onStart();
		playerMode = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			intent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
	        filter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
	        filter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
	        filter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
	        filter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        audioServiceReceiver = new AudioServiceReceiver();
	        if (audioServiceReceiver != null) {
	        	broadcastManager.registerReceiver(audioServiceReceiver, filter);
	        }
		}
		if (setRingtoneReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
	        filter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        setRingtoneReceiver = new SetRingtoneReceiver();
	        if (setRingtoneReceiver != null) {
	        	broadcastManager.registerReceiver(setRingtoneReceiver, filter);
	        }
		}
		if (playlistManagerReceiver == null) {
	        IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.Radio76541.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        filter.addAction("com.mivorio.dev396765.app392115.Radio76541.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        filter.addAction("com.mivorio.dev396765.app392115.Radio76541.PlaylistManager.broadcast.PLAYLIST_SAVED");
	        filter.addAction("com.mivorio.dev396765.app392115.Radio76541.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	        filter.addAction("com.mivorio.dev396765.app392115.Radio76541.PlaylistManager.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        playlistManagerReceiver = new PlaylistManagerReceiver();
	        if (playlistManagerReceiver != null) {
	        	broadcastManager.registerReceiver(playlistManagerReceiver, filter);
	        }
		}

        updateNowPlaying();
	}
	
	/**
	 * An expandable playlist is saved unless the manager is already saving or expanding.
	 * Everything onStart set up is then released. The title and seek-bar references are dropped so
	 * they are looked up again after restart.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Radio76541_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		if (serviceBound) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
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
		
		trackTitleView = null;
		
		seekBar = null;
				
		stopRefreshSpinner();
	}

	/**
	 * The group ids added here are the ones onContextItemSelected switches on, and the item id is
	 * the row position. An invalid position adds nothing. The ringtone entry also requires
	 * telephony.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneService()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
	    	}
	    	if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
	    	}
		}
	}

	@Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

	/**
	 * On return to an expandable playlist, the manager's stored status decides what happens:
	 * EXPANDED starts a new expand, and SAVED starts a load that accepts a cache up to one day
	 * old.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Radio76541_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * Cancels any running info lookup and drops the pending item and service reference before the
	 * base teardown.
	 */
	@Override
	public void onDestroy() {
	    if (trackInfoTask != null) {
	        trackInfoTask.cancel(true);
	        trackInfoTask = null;
	    }
	    pendingTrackItem = null;
	    audioService = null;
		super.onDestroy();
	}

	@Override
	public void onItemClick(int index) {
		// Negative indexes are ignored.
		if (index < 0) return;
		playTrack(index);
		getEventName();
		getActivityTitleForAnalytics();
		Analytics.trackEvent(ACTIVITY_TYPE, "Play", ACTIVITY_NAME);
	}

	/**
	 * True only when the service and the playlist both exist and the service holds the same
	 * playlist.
	 */
	private boolean isPlayingThisPlaylist() {
		if (audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Exactly one of play and pause is visible: pause appears only while playing this playlist,
	 * and play appears in every other case.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		ImageButton button;
		boolean buttonVisible = (playing && isPlayingThisPlaylist());
		
		button = playButton;
		if (button == null) {
			playButton = button = (ImageButton)findViewById(R.id.play);
		}
		if (button != null) {
			button.setVisibility(buttonVisible ? View.GONE : View.VISIBLE);
		}

		button = pauseButton;
		if (button == null) {
			pauseButton = button = (ImageButton)findViewById(R.id.pause);
		}
		if (button != null) {
			button.setVisibility(buttonVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Below API 23 (M) there is no runtime check for writing settings, so the result is true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	/**
	 * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE reports
	 * none.
	 */
	private boolean hasPhoneService() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				return true;
			}
			return false;
		}
		return true;
	}

	private static boolean isExternalStorageMounted() {
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	/**
	 * False when the cache service is unbound or the path is null or empty; otherwise the
	 * service's file path for that name is checked on disk.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * Checks external storage, the playlist, the item and its type before starting
	 * SetRingtoneService with the item, the playlist folder and the RingtoneManager type. Live
	 * streams, and ringtones on a device without telephony, get a toast instead.
	 */
	private void setSoundFromTrack(int index, int soundType) {

		if (isExternalStorageMounted()) {
			if (playlist != null) {
				Playlist localPlaylist = playlist;
				AudioItem audioItem = (localPlaylist.isValidIndex(index)) ? localPlaylist.getItem(index) : null;
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					} else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
						
					} else {
						Intent intent;
						intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", localPlaylist.folder);
						intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Any type other than alarm, notification or ringtone throws, so callers must pass one of
	 * those three RingtoneManager constants.
	 */
	private String getSoundTypeName(int soundType) {
		int id;

		switch (soundType) {
			case RingtoneManager.TYPE_ALARM:
				id = R.string.alarm_sound;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				id = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_RINGTONE:
				id = R.string.ringtone;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(soundType));
		}
		return (getString(id));
	}

	/**
	 * The second step of setting a sound: the pending pair is stored, then the storage permission
	 * is checked. If it is missing, a rationale dialog or a direct request follows, reusing the
	 * same code so onRequestPermissionsResult can map it back. If it is granted, the sound is
	 * applied at once and the pair is cleared.
	 */
	private void applySoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Radio76541.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setSoundFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setSoundFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setSoundFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					// Do nothing, invalid request code.
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Explains the need first, then on OK opens this package's write-settings screen with request
	 * code 50, which onActivityResult handles. Cancel or dismissal clears the pending pair.
	 */
	private void requestSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * Both buttons share one listener, which tells them apart by its which argument. Dismissal
	 * goes to the separate cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
										DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create();
		builder.show();
	}

	/**
	 * Sets the current index, then asks the service to play that index with this playlist, but
	 * only if the adapter has an item there and the service is bound. The title reference is
	 * dropped so updateNowPlaying rewrites the title. If the service is not bound yet, the same
	 * intent is used to bind, and onServiceConnected refreshes the UI instead.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if (audioItem != null && audioService != null) {
			Intent intent;
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
			audioService.setAutoPlay(false);
			intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}

	/**
	 * -1 means take the accent from the toolbar theme's primary colour; any other value is used
	 * directly. accentDarkColor starts equal to the accent and is replaced by the theme's
	 * secondary colour when a toolbar theme resolves. Play, pause, stop and both texts are tinted
	 * with the accent.
	 */
	private void applyToolbarColors(int color) {
		if (color == -1) {
			int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
				accentColor = color;
			}
		} else {
			accentColor = color;
		}
		accentDarkColor = accentColor;
		int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			accentDarkColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
		}
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView)findViewById(R.id.stop);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * A swatch dark colour other than -1 becomes the controls' background. The light colour is
	 * passed on as the accent, with -1 falling back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchDarkColor, int swatchLightColor) {
		if (swatchDarkColor != -1) {
			toolbarColor = swatchDarkColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(swatchLightColor);
	}

	/**
	 * Creates the adapter the first time and afterwards swaps its playlist, then restores the
	 * saved scroll position. Auto play starts only if the service is stopped, or paused on another
	 * playlist, so a paused session of this playlist is not restarted. Either auto-play request is
	 * cleared once checked, whether or not playback started.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		} if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76541));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) adapter.setPlaylist(playlist);
		}
		
		restoreListPosition();

		if (playlist == null || audioService == null) return;

		if (autoPlayTrack >= 0) {
			boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !playlistsSame)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean playlistsSame = playlist.isSamePlaylist(audioService.getPlaylist());

			if (audioService.isStopped() || (audioService.isPaused() && !playlistsSame)) {
				playTrack(0);
			}
		} else {
			return;
		}
		autoPlayPending = false;
	}

	/**
	 * The maximum age tells the manager how old a cached playlist file may be and still be used;
	 * the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void startPlaylistLoad(long maxAgeMillis) {
		Intent service = new Intent("com.mivorio.dev396765.app392115.Radio76541.PlaylistManager.action.LOAD", null, this, Radio76541_PlaylistManager.class);
		service.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
		service.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(service);
	}

	/**
	 * A playlist built with only this screen's name and modes is published first as the manager's
	 * current playlist. The request then passes the four array ids, the cache file and
	 * SAVE_AFTER_EXPANDING, and the receiver's PLAYLIST_EXPANDED branch takes up the result.
	 */
	private void expandPlaylist() {
		Intent service = new Intent("com.mivorio.dev396765.app392115.Radio76541.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio76541_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = PLAYLIST_IDENTIFIER;
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.ownerClassName = getClass().getName();
		Radio76541_PlaylistManager.setCurrentPlaylist(builder.build());
		service.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", FILE_ARRAY);
		service.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", TITLE_ARRAY);
		service.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", DESCRIPTION_ARRAY);
		service.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", TYPES_ARRAY);
		service.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", PLAYLIST_CACHE_FILENAME);
		service.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(service);
		startRefreshSpinner();
	}

	/**
	 * Starts the refresh spinner, or remembers to start it once the menu item exists.
	 */
	private void startRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			// refreshSpinning stays true only while waiting for the menu item to exist, so
			// onCreateOptionsMenu knows to start the spinner.
			refreshSpinning = false;
		} else {
			refreshSpinning = true;
		}
	}

	/**
	 * Collapses the spinner if the item exists and always drops any deferred start.
	 */
	private void stopRefreshSpinner() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshSpinning = false;
	}

	/*
	 * Brings the cache state of each playlist item in line with the cached files and the player state.
	 */
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Must be set before execute, since doInBackground reads the activity's fields directly.
		 */
		Radio76541 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist list = activity.playlist;
			boolean changed = false;
			if (list != null && activity.audioCacheService != null) {
				boolean storageReadable = NetworkState.isWifi();
				boolean storageWritable = NetworkState.isConnected();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					// With a service bound: each cached flag is checked against its file, a
					// DOWNLOADED item is marked cached or reset to NONE, queued downloads start
					// when storageWritable is true, and stale PLAYING or STREAMING states become
					// STOPPED unless the item is current. The current item of this playlist then
					// gets PLAYING, STREAMING or PAUSED from the service; a stopped current item
					// is skipped.
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.matches(currentItem);
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								if (storageWritable && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.startDownload(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							if (playingThisPlaylist && isCurrent) {
								AudioCacheService service;
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.STREAMING;
									} else {
										service = activity.audioCacheService;
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									service = activity.audioCacheService;
									newState = CacheItem.CacheState.PAUSED;
								}
								service.setItemStatus(uri, newState);
								changed = true;
							}
						}
					}
				} else {
					// Without the player service, only the file checks run: cached items whose
					// file is gone lose the flag, and DOWNLOADED items are marked cached or reset
					// to NONE.
					int count = activity.playlist.size();
					changed = false;
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.hasItem(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService service = activity.audioCacheService;
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object result) {
			// Rows redraw only when something changed and the task was not cancelled.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}

/*
 * Shows a radio playlist screen: a RecyclerView of tracks, play, pause and stop controls, and a
 * context menu for each track. Playback runs in AudioService and cached files are handled by
 * AudioCacheService. Both services are bound in onStart and unbound in onStop, and their state
 * comes back as local broadcasts handled by inner receivers. The playlist is either built from
 * resource arrays in onCreate or loaded and expanded by the Radio72889_PlaylistManager service,
 * which takes lists through its static current-playlist slot and reports results by broadcast.
 * Setting a track as a sound walks a chain of write-settings and storage permission steps that
 * ends in SetRingtoneService, and track info is fetched by a background task behind a progress
 * dialog and then shown in a second dialog.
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
 * parentChecker is static, so one checker is shared by every instance of this screen in the
 * process. The other fields belong to one screen instance; only what onSaveInstanceState writes to
 * the bundle survives recreation.
 */
public class Radio72889 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener { private static boolean firstLaunch = true; private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker(); private int toolbarColor; private String statusText; private AudioService audioService; private AudioServiceReceiver audioServiceReceiver; private boolean cacheBound; private AudioCacheService audioCacheService; private SetRingtoneReceiver setRingtoneReceiver; private PlaylistManagerReceiver playlistReceiver; private LocalBroadcastManager broadcastManager; private CacheSyncTask cacheSyncTask; private View trackInfoView;
  /**
   * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it
   * from the live view, onCreate restores it, and onPrepareDialog scrolls back to it once the
   * description is shown. showTrackInfo and resetTrackInfoScroll set it to 0 for a new track.
   */
  int trackInfoScrollY;
  /**
   * Text for the sections of the track info dialog (id 2). populateTrackInfo fills these fields,
   * and onPrepareDialog shows each section only when its string is non-empty. They are written to
   * and read back from the instance-state bundle so an open dialog survives recreation.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose info is being fetched while the progress dialog (id 3) is up; null when no fetch
   * is pending. It is parcelled as GettingTrackInfo, and a non-null value after recreation makes
   * onCreate treat the track info state as being restored.
   */
  AudioItem pendingTrackItem;
/**
 * trackInfoTask is the running info fetch, cancelled by the progress dialog's cancel listener and
 * by onDestroy. lastBadHtml holds a stream URL for which onPrepareDialog skips the network fetch;
 * it is volatile, so writes from other threads are visible. playlistExpandable means the playlist
 * comes from Radio72889_PlaylistManager instead of being built in onCreate. startProgressWhenReady
 * and needRefresh let the refresh menu item be set up once the menu exists.
 */
TrackInfoTask trackInfoTask; volatile String lastBadHtml; private boolean playlistExpandable; private boolean playFirstTrack; private boolean retainingInstance; protected RecyclerView trackList; protected LinearLayoutManager layoutManager; private MenuItem refreshItem; private boolean startProgressWhenReady; private boolean needRefresh;
/**
 * showingTrackInfo is true while the info dialog is open. The dialog's OK button and cancel
 * listener set it false, and onSaveInstanceState checks it before reading the dialog's scroll
 * offset.
 */
boolean showingTrackInfo; private Playlist playlist; private InfoTask pendingLoadTask; private SeekBar seekBar; private TextView currentTimeView; private TextView trackTitleView; private ImageButton playButton; private ImageButton pauseButton; private ImageButton stopButton;
  /**
   * -1 means not yet resolved. onCreate fills it from AppUtils.getThemeId, and the share text
   * passes it to AppUtils.getAppName.
   */
  int stationId = -1;

  /**
   * Permission flow state: the menu sound type (1 ringtone, 2 notification, 3 alarm) and the track
   * position waiting for a permission answer. -1 in either field means nothing is pending, and
   * each path that ends the flow resets both to -1.
   */
  private int pendingPermissionType = -1;
  private int pendingPermissionTrack = -1;

  /**
   * bindPending stops onStart from binding the audio service a second time before the first
   * connection arrives; onStop clears it together with serviceBound. autoPlayTrack comes from the
   * launch intent's AutoPlayTrack extra, and -1 means no track should start. The ringtone,
   * notification, alarm and share switches decide which entries onCreateTrackContextMenu adds and
   * which actions onContextItemSelected accepts.
   */
  private PlayerType playerType = PlayerType.STREAM; private Toast toast = null; private int primaryColor = -536870913; private int secondaryColor = -536870913; private boolean serviceBound = false; private boolean bindPending = false; private boolean ringtoneAllowed = false; private boolean notificationAllowed = false; private boolean alarmAllowed = false; private boolean shareTrackAllowed = true; private boolean shareInMenu = true; private boolean blinkVisible = false; private final Handler handler = new Handler(); private int displayRotation = -1; private int autoPlayTrack = -1;
  /**
   * Runs after bindService is called from onStart or playTrack. It takes the service instance,
   * refreshes the controls and reconciles the two playlists. It then performs any deferred
   * auto-play that refreshList could not do while the service was null.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The service instance comes from the binder's serviceReference and can be null, so each use
      // below checks audioService first.
      audioService = ((AudioService)((ServiceBinder)binder).serviceReference.get());
      serviceBound = true;
      isTimeDisplayEnabled();
      updatePlaybackDisplay();

      // A track that was paused on this playlist before the screen came up makes the time display
      // blink again.
      if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
        startTimeBlinking();
      }

      if ((playlist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A non-empty service playlist that is the same playlist is adopted, so the screen shares
        // the service's object along with its current index and state. A null or empty service
        // playlist is replaced by this screen's playlist. A non-empty service playlist of another
        // list is left alone.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(isCachingEnabled());
            isCachingEnabled();
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(isCachingEnabled());
        }
        isCachingEnabled();

        // A track from the launch intent takes priority over playFirstTrack. Both are cleared so a
        // later reconnection does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstTrack = false;
          return;
        }

        if (playFirstTrack) {
          playTrack(0);
          playFirstTrack = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService still points at the old instance.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      audioCacheService = ((AudioCacheService)((ServiceBinder)binder).serviceReference.get());
      cacheBound = true;
      // Points the cache service at audio_cache.dat, then asks it to merge Radio72889_cache.dat
      // into that file and delete it.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.mergeAndDeleteCache("Radio72889_cache.dat");
      isCachingEnabled();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // pendingLoadTask is dropped when the cache service goes away.
      pendingLoadTask = null;
      isCachingEnabled();
    }
  };

  /**
   * Each tick flips currentTimeView between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps the
   * view's space, so the layout does not shift. startTimeBlinking and stopTimeBlinking drive the
   * timer, and a tick does nothing until the time view has been looked up.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        if (blinkVisible) {
          currentTimeView.setVisibility(0);
        } else
          currentTimeView.setVisibility(4);
        blinkVisible = (!blinkVisible);
      }
    }
  });

  /**
   * Polls the service once a second while it plays. The runnable posts itself again with a 1000 ms
   * delay only when isPlaying is true, so it stops by itself after a pause or stop. A position of
   * -1 shows 0:00; any other position is formatted by TimeFormatter.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService == null) {
        return;
      }
      if (seekBar != null) {
        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          seekBar.setProgress(position);
          setTimeText("0:00");
        }
        if (audioService.isPlaying())
          seekBar.postDelayed(progressUpdater, 1000L);
        return;
      }
      isTimeDisplayEnabled();
      int position = audioService.getPosition();
      if (position != -1)
        setTimeText(TimeFormatter.format(position));
      else
        setTimeText("0:00");
      if (audioService.isPlaying())
        currentTimeView.postDelayed(progressUpdater, 1000L);
    }
  };

  // Fixed feature switches of this screen.
  private static boolean isSeekBarEnabled() {
    return false;
  }

  private static boolean isTimeDisplayEnabled() {
    return true;
  }

  private static boolean isNowPlayingTextEnabled() {
    return true;
  }

  private static boolean isCachingEnabled() {
    return false;
  }

  // Used by the track info listeners to show their result.
  static void showTrackInfoOf(Radio72889 radio, AudioItem item, TrackInfo trackInfo) {
    radio.showTrackInfo(item, trackInfo);
  }

  /**
   * These static helpers let other classes change this activity's package fields. Each returns the
   * value it stores, 0 or null.
   */
  static int resetTrackInfoScroll(Radio72889 radio) {
    radio.trackInfoScrollY = 0;
    return 0;
  }

  static AudioItem clearPendingTrackInfoItem(Radio72889 radio) {
    radio.pendingTrackItem = null;
    return null;
  }

  static TrackInfoTask clearTrackInfoTask(Radio72889 radio) {
    radio.trackInfoTask = null;
    return null;
  }

  /**
   * The intent carries only the SAVE action and the file name. The playlist itself is handed to
   * the manager through the static setCurrentPlaylist before the service is started.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.mivorio.dev396765.app392115.Radio72889.PlaylistManager.action.SAVE", null, this, Radio72889_PlaylistManager.class);
    saveIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72889_playlist.json");
    Radio72889_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * True only when the service is bound and holds a playlist that isSamePlaylist with this
   * screen's. It gates the service broadcasts, the pause button and the next and previous buttons,
   * so playback started elsewhere does not drive this UI.
   */
  private boolean isPlaylistPlaying() {
    return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
  }

  /**
   * Resolution order: the PLAYLIST_MODE preference written by setShuffleMode, then this screen's
   * playlist, then the service's, then SEQUENTIAL. valueOf throws IllegalArgumentException if the
   * stored name is not a ShuffleMode constant.
   */
  private Playlist.ShuffleMode getPlaybackMode() {
    SharedPreferences preferences = getAudioPreferences();
    String savedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
    Playlist.ShuffleMode mode = (savedMode != null) ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Mode 0 is MODE_PRIVATE. The shuffle and repeat settings live in this named file, not in the
   * activity's own getPreferences file that holds the scroll position.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", 0);
  }

  /**
   * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE (0) returns false. The
   * result hides the ringtone menu entry and blocks setting a ringtone on devices without
   * telephony.
   */
  private boolean isPhoneAvailable() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != 0);
  }

  private static boolean isExternalStorageMounted() {
    String state = Environment.getExternalStorageState();
    // Only MEDIA_MOUNTED passes. A read-only mount reports a different state and fails the check.
    return "mounted".equals(state);
  }
  /**
   * One Toast is created lazily with LENGTH_SHORT (0) and reused, so a new message replaces the
   * text of the previous one instead of queueing another toast. Null or empty messages are
   * ignored.
   */
  private void showToast(String message) {
    if ((message == null) || (message.length() <= 0))
      return;
    if (toast == null) {
      toast = Toast.makeText(this, "", 0);
    }
    if (toast != null) {
      toast.setText(message);
      toast.show();
    }
  }

  private static String getEventName() {
    // Always yields radio_event.
    return "Radio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio72889_activity_title);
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
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Uses the static parentChecker shared by all instances.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Does nothing unless the bound service plays this screen's playlist. The title is read from the
   * service only when trackTitleView is null, which is the state playTrack and onStop leave
   * behind. The progress updater is started only when the service is playing and the time view
   * exists.
   */
  private void updatePlaybackDisplay() {
    if ((audioService != null) && (isPlaylistPlaying())) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int position = audioService.getPosition();
        if (position != -1)
          setTimeText(TimeFormatter.format(position));
        else
          setTimeText("0:00");
        if ((audioService.isPlaying()) && (currentTimeView != null)) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
      else
      {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The view is looked up once and cached. Unlike trackTitleView and seekBar, onStop does not
   * clear this cache.
   */
  private void setTimeText(String text) {
    if (currentTimeView == null)
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    if (currentTimeView != null)
      currentTimeView.setText(text);
  }

  /**
   * statusText keeps the title even when the view is absent, so it can be saved and applied again
   * in onCreate.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }

    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * -1 means no colour was given. The primary colour is then taken from the toolbar_theme
   * attribute; if that attribute is not set, primaryColor keeps its earlier value. secondaryColor
   * starts equal to the primary colour and is replaced by the theme's secondary colour when the
   * attribute resolves. Play, pause, stop, the title and the time text are all tinted with the
   * primary colour.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
        primaryColor = color;
      }
    } else {
      primaryColor = color;
    }
    secondaryColor = primaryColor;
    int themeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
    }
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(primaryColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(primaryColor);
    }

    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null)
      stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
  }

  /**
   * Checks run in this order, and each failure shows a long toast and returns: storage mounted,
   * playlist present, index valid and item found, item not a live stream, and, for a ringtone
   * (type 1), a phone present. type is 1, 2 or 4 as in getSoundTypeLabel; the menu's alarm code 3
   * has already been turned into 4 by the callers.
   */
  private void setAsSound(int trackIndex, int type) {
    if (!isExternalStorageMounted()) {
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        return;
    }

    if (playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
    }

    AudioItem item = null;
    if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
    }

    if (item == null) {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
    }
    if (item.type.isLiveStream()) {
        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
        return;
    }

    if (!isPhoneAvailable() && type == 1) {
        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        return;
    }

    // SetRingtoneService does the work and receives the item, the playlist folder and the type as
    // extras.
    Intent serviceIntent = new Intent(this, SetRingtoneService.class);
    serviceIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", item);
    serviceIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    serviceIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", type);
    startService(serviceIntent);
  }

  /**
   * Maps 1 to the ringtone label, 2 to notification sound and 4 to alarm sound. Any other value,
   * including the menu code 3, throws IllegalArgumentException.
   */
  private String getSoundTypeLabel(int type) {
    int labelId;
    if (type != 4) {
      switch (type) {
      case 1:
        labelId = R.string.ringtone;
        break;
      case 2:
        labelId = R.string.notification_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
      }
    } else {
      labelId = R.string.alarm_sound;
    }
    return getString(labelId);
  }

  /**
   * Before API 23 there is no runtime WRITE_SETTINGS grant, so the method returns true.
   */
  private boolean canWriteSettings() {
    boolean ok = true;
    if (Build.VERSION.SDK_INT >= 23) {
      ok = Settings.System.canWrite(this);
    }
    return ok;
  }

  /**
   * Both buttons share okListener, which tells them apart by the which code. The cancel listener
   * covers dismissal by back or by an outside touch.
   */
  private void showPermissionRationale(String rationaleMessage, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationaleMessage).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Step that needs write access to external storage. The type and track are stored first because
   * the rationale dialog and the permission request come back asynchronously without the
   * arguments. The request code is the menu type 1, 2 or 3, which onRequestPermissionsResult maps
   * back. When the permission is already granted (0), the sound is set at once and the pending
   * state is cleared.
   */
  private void handleRingtonePermission(int type, int trackIndex) {
    pendingPermissionType = type;
    pendingPermissionTrack = trackIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        String message = getString(R.string.file_save_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // -2 is BUTTON_NEGATIVE and -1 is BUTTON_POSITIVE; any other value abandons the
            // request.
            switch (which) {
            case -2:
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
              return;
            case -1:
              // The pending type serves as the request code, the same as in the direct request
              // below.
              ActivityCompat.requestPermissions(Radio72889.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingPermissionType);
              return;
            default:
              pendingPermissionType = -1;
              pendingPermissionTrack = -1;
              return;
            }
          }
        }
        , new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
      }
    }
    else
    {
      // Menu code 3 becomes sound type 4 here, as it does in onRequestPermissionsResult.
      switch (type) {
      case 1:
        setAsSound(trackIndex, 1);
        break;
      case 2:
        setAsSound(trackIndex, 2);
        break;
      case 3:
        setAsSound(trackIndex, 4);
        break;
      default:
        break;
      }

      pendingPermissionType = -1;
      pendingPermissionTrack = -1;
    }
  }

  /**
   * Used when WRITE_SETTINGS is not granted. After the rationale, the positive button opens the
   * system write-settings screen for this package with request code 50. onActivityResult then
   * takes up the saved type and track and continues with handleRingtonePermission.
   */
  private void handleSettingsPermission(int type, int trackIndex) {
    pendingPermissionType = type;
    pendingPermissionTrack = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    showPermissionRationale(message, new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case -2:
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
          return;
        case -1:
          Intent settingsIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          settingsIntent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
          startActivityForResult(settingsIntent, 50);
          return;
        default:
          pendingPermissionType = -1;
          pendingPermissionTrack = -1;
          return;
        }
      }
    }
    , new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    });
  }

  /**
   * The playlist's index is moved even when playback cannot start. The item comes from the
   * adapter; with no adapter, no item or no service the method returns without playing. Otherwise
   * the service gets this playlist with auto-play off and a play intent carrying TRACK_INDEX.
   * trackTitleView is cleared so updatePlaybackDisplay reads the now-playing text again. If the
   * service is not bound yet, the same intent is used to bind, and onServiceConnected refreshes
   * the display.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
    AudioItem item;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(trackIndex);
    } else {
      item = null;
    }
    if (item == null) {
      return;
    }

    if (audioService == null) {
      return;
    }

    audioService.setPlaylist(playlist);
    audioService.playerType = 3;
    audioService.setAutoPlay(false);
    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackIndex);

    startService(playIntent);

    trackTitleView = null;

    if (!serviceBound) {
      bindPending = true;
      bindService(playIntent, audioConnection, 1);
    }
    else {
      updatePlaybackDisplay();
    }
  }

  private void updatePlayPauseButtons(boolean playing)
  {
    // The pause button replaces play only when the service plays this screen's playlist.
    // Visibility 8 is GONE and 0 is VISIBLE.
    boolean showPause = (playing) && (isPlaylistPlaying());
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      if (showPause)
        playButton.setVisibility(8);
      else {
        playButton.setVisibility(0);
      }
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null)
      if (showPause)
        pauseButton.setVisibility(0);
      else
        pauseButton.setVisibility(8);
  }

  /**
   * refreshItem exists only after onCreateOptionsMenu. Until then startProgressWhenReady records
   * the request, and onCreateOptionsMenu starts the animation.
   */
  private void startRefreshAnimation()
  {
    boolean pending = true;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      pending = false;
    }
    startProgressWhenReady = pending;
  }

  private void stopRefreshAnimation() {
    if (refreshItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    startProgressWhenReady = false;
  }

  private void startTimeBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /**
   * Stopping also forces the time view back to VISIBLE, because the timer may have left it
   * INVISIBLE.
   */
  private void stopTimeBlinking() {
    if ((blinkTimer != null) && (currentTimeView != null)) {
      blinkTimer.stop();
      currentTimeView.setVisibility(0);
    }
  }

  private void resetProgress() {
    if (seekBar == null) {
      seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (seekBar != null) {
      seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * Asks the manager to read Radio72889_playlist.json, passing maxAge in milliseconds. onCreate
   * and onRestart pass 86400000 (24 h), and onCreate passes 0 while track info is being restored.
   * The answer reaches PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the
   * latter falls back to refreshPlaylist.
   */
  private void loadPlaylist(long maxAge) {
    Intent loadIntent = new Intent("com.mivorio.dev396765.app392115.Radio72889.PlaylistManager.action.LOAD", null, this, Radio72889_PlaylistManager.class);
    loadIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72889_playlist.json");
    loadIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(loadIntent);
  }

  /**
   * Both the screen's and the service's playlist objects get the mode, since they can be different
   * objects. The mode name is committed synchronously under PLAYLIST_MODE, which getPlaybackMode
   * reads before anything else, so the toggle in onClick sees the new value at once.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * The repeat mode goes to the service, to the screen's playlist and to the REPEAT_MODE
   * preference. The toast appears only for a non-empty message, so the menu choices, which pass
   * null, show nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Returns false when there is no cache service or the name is null or empty. Otherwise the cache
   * service resolves the path and the file is checked on disk.
   */
  private boolean cachedFileExists(String fileName) {
    return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * Hands a freshly loaded playlist to the service while keeping its position. The receivers call
   * it after assigning the new list to playlist. If the service's list differs from that one and
   * is not the same playlist either, nothing changes and the service keeps playing its own list.
   */
  private void syncServicePlaylist(Playlist newPlaylist) {
    if ((audioService != null) && (newPlaylist != null)) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is trusted when it points at the service's current item. Otherwise
          // the current item is searched for in the new list, first with indexOf and then by uri.
          // Example: index -1, with a current item whose uri sits at position 4 of the new list,
          // gives 4. An index that isValidIndex rejects leaves the new list's index as it was.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied so the new list carries the service's state.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * On first use this creates the adapter with the row layout; after that it swaps in the current
   * playlist. It then restores the saved scroll position. Without a playlist or a service it
   * returns early and leaves autoPlayTrack and playFirstTrack for onServiceConnected.
   */
  private void refreshList()
  {
    if (trackList == null) {
      return;
    }

    if (trackList.getAdapter() == null) {
      trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72889));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
      if (adapter != null)
        adapter.setPlaylist(playlist);
    }
    restoreScrollPosition();

    if ((playlist == null) || (audioService == null))
    {
      return;
    }
    // Auto-play starts a track only when the service is stopped, or paused on a different
    // playlist, so it never interrupts a track of this playlist. Example: launched with
    // AutoPlayTrack 2 while the service is paused on this list, nothing plays and the request is
    // still cleared.
    if (autoPlayTrack >= 0) {
      boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
      {
        playTrack(autoPlayTrack);
      }
      autoPlayTrack = -1;
    }
    else
    {
      if (!playFirstTrack) return;

      boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist)))
      {
        playTrack(0);
      }
    }
    playFirstTrack = false;
  }

  /**
   * Publishes an empty playlist shell with the name, the source, the current shuffle mode and
   * repeat OFF. It then asks the manager to expand that shell from four parallel resource arrays
   * and save the result to Radio72889_playlist.json. The refresh animation runs until
   * PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
   */
  private void refreshPlaylist()
  {
    Intent expandIntent = new Intent("com.mivorio.dev396765.app392115.Radio72889.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio72889_PlaylistManager.class);
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.name = "Radio72889/radio_playlist_13";
    playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistBuilder.shuffleMode = getPlaybackMode();
    playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
    playlistBuilder.ownerClassName = getClass().getName();
    Radio72889_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
    expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72889_track_files);
    expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72889_track_titles);
    expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72889_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72889_track_types);
    expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72889_playlist.json");
    expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    startRefreshAnimation();
  }

  /**
   * Reads listIndex from the activity's own preferences (mode 0, MODE_PRIVATE); 0 is used when
   * nothing was saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      int listIndex = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
  }

  private void saveScrollPosition() {
    if (layoutManager == null) {
      return;
    }
    // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and that
    // case is stored as 0.
    int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (listIndex == -1) {
      listIndex = 0;
    }

    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putInt("listIndex", listIndex);
        // The playlist's playback state name and current index are saved as well.
        if (playlist != null) {
          editor.putString("playerState", playlist.playbackState.name());
          editor.putInt("currentTrack", playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored. The analytics event is sent after playTrack even when
    // playTrack returns early.
    if (position < 0) {
      return;
    }
    playTrack(position);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio72889");
  }

  @Override
  public final void onCreateTrackContextMenu(ContextMenu menu, int position)
  {
    // Each entry encodes the action as its menu group and the track position as its item id, and
    // onContextItemSelected decodes both. Group 6 is track info, 1 ringtone (only with telephony),
    // 2 notification sound, 3 alarm sound and 4 share, each gated by its switch.
    if ((playlist == null) || (!playlist.isValidIndex(position))) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if ((ringtoneAllowed) && (isPhoneAvailable())) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationAllowed) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmAllowed) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareTrackAllowed) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code handleSettingsPermission used for the system write-settings screen.
    // The grant is checked again with canWriteSettings rather than with resultCode. On success the
    // flow continues to the storage permission with the saved type and track; otherwise the
    // pending request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
          handleRingtonePermission(pendingPermissionType, pendingPermissionTrack);
        }
      }
      else
      {
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    switch (view.getId()) {
    // Starts this playlist at its current index, or at index 0 when there is no playlist.
    case R.id.play: {
      if (audioService == null) {
          return;
      }
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;

      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
      playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);

      startService(playIntent);

      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio72889");
      break;
    }
    case R.id.pause:
      if (audioService != null) {
        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(pauseIntent);
      }
      break;
    case R.id.stop:
      if (audioService != null) {
        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(stopIntent);
      }
      break;
    // While the service plays this playlist, next is forwarded to it. Otherwise only the local
    // playlist's index moves and the list is redrawn; nothing starts playing.
    case R.id.next:
      if (isPlaylistPlaying()) {
        Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(nextIntent);
        break;
      }
      if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    case R.id.prev:
      if (isPlaylistPlaying()) {
        Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(previousIntent);
        break;
      }

      if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
      break;
    // The toggle uses getPlaybackMode, so it flips the stored preference rather than only the
    // playlist field.
    case R.id.indicator_shuffle:
      if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        String message = getString(R.string.audio_shuffle_is_on);
        setShuffleMode(shuffleMode, message);
      } else {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        String message = getString(R.string.audio_shuffle_is_off);
        setShuffleMode(shuffleMode, message);
      }
      break;
    case R.id.indicator_repeat:
    	// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
    	Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    	switch (repeatMode)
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
		default:
			break;
	    }
    	break;
    default:
      break;
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // An item id of -1 carries no track position and is passed to the superclass.
    int itemId = menuItem.getItemId();
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Track info keeps the item in pendingTrackItem and shows the progress dialog; onPrepareDialog
    // for id 3 starts the fetch.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem item = playlist.getItem(itemId);
        if (item != null)
        {
          pendingTrackItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    Intent serviceIntent;
    switch (groupId) {
    case 1:
      // With WRITE_SETTINGS granted, the flow goes straight to the storage permission; otherwise
      // the system settings screen is requested first.
      if (ringtoneAllowed) {
        if (canWriteSettings()) {
          handleRingtonePermission(1, itemId);
        } else
          handleSettingsPermission(1, itemId);
      }
      break;
    case 2:
      if (notificationAllowed) {
        if (canWriteSettings()) {
          handleRingtonePermission(2, itemId);
        } else
          handleSettingsPermission(2, itemId);
      }
      break;
    case 3:
      if (alarmAllowed) {
        if (canWriteSettings()) {
          handleRingtonePermission(3, itemId);
        } else
          handleSettingsPermission(3, itemId);
      }
      break;
    // Groups 11 to 19 act on a single track. Stop (17) and pause (16) act only when the item is
    // the current track of this playlist in the service.
    case 17:
      if ((audioService != null) && (playlist != null)) {
        boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId));

        if (isCurrentTrack) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      break;
    case 16:
      if ((audioService != null) && (playlist != null)) {
        boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId));

        if (isCurrentTrack) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(serviceIntent);
        }
      }
      break;
    // Stops the track when it is the current one here. The item's cache size is set to 0 whenever
    // the cache service is bound, and the list is redrawn after either change.
    case 18:
      if ((audioService != null) && (playlist != null)) {
        boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(itemId));
        boolean changed = false;

        if (isCurrentTrack) {
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
          audioService.stopPlayback();

          if (audioCacheService != null) {
            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
          }
          changed = true;
        }
        else if (audioCacheService != null) {
          audioCacheService.setItemSize(playlist.getUri(itemId), 0);
          changed = true;
        }
        if (changed) {
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    case 15:
    case 14:
      playTrack(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Play", "Radio72889");
      break;
    case 13:
      if ((playlist != null) && (audioCacheService != null)) {
        AudioItem item = playlist.getItem(itemId);
        if (item != null)
          audioCacheService.cancelDownload(item.uri);
      }
      break;
    // Download applies only to downloadable, non-live items. Without a bound cache service, a
    // DOWNLOAD intent starts that service with AUTOPLAY set to false.
    case 12:
      if (playlist != null) {
        AudioItem item = playlist.getItem(itemId);
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream()))
          if (audioCacheService == null) {
            serviceIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item.uri);
            serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
            startService(serviceIntent);
          } else {
            audioCacheService.startDownload(item.uri);
          }
      }
      break;
    // Deleting the cached copy uses a direct call when the cache service is bound and a DELETE
    // intent otherwise.
    case 19:
      if (playlist != null) {
        AudioItem item = playlist.getItem(itemId);
        if (item != null)
          if (audioCacheService == null) {
            serviceIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item.uri);
            startService(serviceIntent);
          } else {
            audioCacheService.deleteCache(item.uri);
          }
      }
      break;
    // Download, then play. A PLAY intent for AudioService is wrapped in a PendingIntent that the
    // cache service receives with the download request, together with a nested PendingIntent that
    // loads Radio72889_playlist.json. Each PendingIntent gets a fresh request code from
    // RequestCodes.next(). If getService returns null, a toast reports it and nothing is
    // downloaded.
    case 11:
      if (playlist != null) {
        AudioItem item = playlist.getItem(itemId);
        if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = playlist;
          String title = item.title;
          Intent playIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", currentPlaylist.id);
          }

          playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX", Radio72889_PlaylistManager.getActionPrefix());

          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
          }

          Intent playlistLoadIntent = Radio72889_PlaylistManager.createLoadIntent(this, "Radio72889_playlist.json");
          playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));
          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
          if (playPendingIntent != null) {
            if (audioCacheService != null) {
              audioCacheService.download(item.uri, false, true, playPendingIntent);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }

            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio72889");
          }
          else {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }

      break;
    // Share sends the line that describeTrack builds for the chosen track through ACTION_SEND as
    // plain text.
    case 4:
      if (shareTrackAllowed) {
        Intent shareIntent = null;
        if (playlist != null) {
          AudioItem item = playlist.getItem(itemId);
          if (item != null) {
            String shareText = describeTrack(item);
            if (shareText.length() == 0) {
              shareText = getString(R.string.listening_to, AppUtils.getAppName(this, stationId));
            }
            shareIntent = new Intent("android.intent.action.SEND");
            shareIntent.setType("text/plain");
            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    default:
      return super.onContextItemSelected(menuItem);
    }

    return true;
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // broadcastManager has to exist before onStart registers the receivers.
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio72889_activity_title);
    // Inflates radio_controls into the music_controls stub. -1 is View.NO_ID, so the inflated root
    // keeps the id from its own layout. A failed inflate hides the stub (8, GONE).
    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      controlsStub.setInflatedId(-1);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(8);
      }
    }

    // Only play, pause and stop get this activity as click listener here; onClick routes by view
    // id.
    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    trackList = ((RecyclerView)findViewById(R.id.recycler));
    // setHasFixedSize(true) tells RecyclerView that adapter changes do not alter the list view's
    // own size.
    trackList.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);

    if (stationId == -1) {
      stationId = AppUtils.getThemeId(this);
    }

    boolean restoringTrackInfo;
    // Restores the track info state. A non-null GettingTrackInfo item means a fetch was in
    // progress, which also counts as restoring.
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));

      if (pendingTrackItem != null)
        restoringTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");

      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent launchIntent = getIntent();
    if (launchIntent != null) {
      // -1 means no track was requested. refreshList or onServiceConnected consumes the value.
      autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
      launchIntent.getBooleanExtra("fromNotification", false);
    }
    playFirstTrack = false;

    // If the manager is not already loading, the playlist is either loaded from its saved file
    // (expandable playlists) or built right here from the four resource arrays and shown at once.
    // If a load is in progress, only the flags are restored and the result arrives by broadcast.
    // An expansion in progress restarts the refresh animation.
    if (!Radio72889_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio72889_track_types, R.array.Radio72889_track_files);

      if (playlistExpandable) {
        needRefresh = true;

        // Example: a fresh launch passes 86400000 ms, which is 24 h; with track info open or being
        // restored it passes 0.
        long maxAge = (!showingTrackInfo) && (!restoringTrackInfo) ? 86400000L : 0L;
        loadPlaylist(maxAge);
      }
      else {
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio72889/radio_playlist_13";
        Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this, R.array.Radio72889_track_files, R.array.Radio72889_track_titles, R.array.Radio72889_track_descriptions, R.array.Radio72889_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getPlaybackMode();
        resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
        resourceBuilder.ownerClassName = getClass().getName();
        playlist = resourceBuilder.build();
        refreshList();
      }
    } else {
      if (savedInstanceState == null)
      {
        needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio72889_track_types, R.array.Radio72889_track_files);
      }

      if (Radio72889_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display defaultDisplay = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }

    // -1 makes applyToolbarColors take the colour from the theme until onToolbarSwatchReady
    // supplies one.
    applyToolbarColors(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
    case 2:
      // trackInfoView is kept in a field because onPrepareDialog fills it and onSaveInstanceState
      // reads its scroll offset. Both OK and cancel clear showingTrackInfo.
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
          showingTrackInfo = false;
        }
      }
      ).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
          showingTrackInfo = false;
        }
      }
      ).create();
      break;
    case 3: {
      // Indeterminate progress shown while the info is fetched. Cancelling it cancels the task,
      // clears the pending item and removes the dialog, so the next showDialog(3) builds a new
      // one.
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
          if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackItem = null;
            removeDialog(3);
          }
        }
      });
      break;
    }
    default:
      dialog = super.onCreateDialog(id);
      break;
    }

    return dialog;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // The running info fetch is cancelled, and the pending item and the service reference are
    // dropped before the superclass teardown.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {
    boolean handled;
    switch (menuItem.getItemId()) {
    // This entry only shows a no_current_track toast.
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh:
      // The scroll position is saved first so refreshList can restore it once the expanded
      // playlist arrives.
      saveScrollPosition();
      refreshPlaylist();
      getEventName();
      getActivityTitleForAnalytics();
      Analytics.trackEvent("Radio", "Refresh", "Radio72889");
      Analytics.trackEvent("Radio", "Refresh", null);
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single:
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    // Share text priority: the service's now-playing text (unless it equals the no_track string)
    // plus the uri of a remote current item; then describeTrack of the playlist's current item;
    // then a listening_to line with the app name. Example: now playing X on a remote item gives
    // the listening_to text for X, a space and the uri.
    case R.id.share: {
      String shareText = "";
      if ((audioService != null) && (audioService.hasCurrentTrack())) {
        String nowPlaying = audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          shareText = getString(R.string.listening_to, nowPlaying);
        }
        AudioItem currentItem = audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote())) {
          if (shareText.length() > 0) {
            shareText = shareText + " ";
          }
          shareText = shareText + currentItem.uri;
        }
      } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
        shareText = describeTrack(playlist.getCurrentItem());
      }
      String text = shareText.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, stationId)) : shareText;
      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", text);
      startActivity(shareIntent);
      handled = true;
      break;
    }
    // handled stays false, so after the mode changes the item also goes to the superclass.
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop:
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    default:
      handled = false;
      break;
    }
    // The superclass is consulted only for items not handled here.
    return handled || super.onOptionsItemSelected(menuItem);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Dialog 2: each section's heading, divider line and text are shown when its string is
    // non-empty and set to GONE otherwise, so empty artist, album or year sections take no space.
    if (id == 2) {
      if ((showingTrackInfo) && (trackInfoView != null)) {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
            titleView.setText(trackInfoTitle);
          else
            titleView.setText(getString(R.string.track_has_no_title));
        }
        View view1 = trackInfoView.findViewById(R.id.artist_heading);
        View view2 = trackInfoView.findViewById(R.id.artist_line);
        TextView textView1 = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
          if (view1 != null) {
            view1.setVisibility(0);
          }
          if (view2 != null) {
            view2.setVisibility(0);
          }
          if (textView1 != null) {
            textView1.setText(trackInfoArtist);
            textView1.setVisibility(0);
          }
        } else {
          if (view1 != null) {
            view1.setVisibility(8);
          }
          if (view2 != null) {
            view2.setVisibility(8);
          }
          if (textView1 != null) {
            textView1.setVisibility(8);
          }
        }
        view1 = trackInfoView.findViewById(R.id.album_heading);
        view2 = trackInfoView.findViewById(R.id.album_line);
        TextView textView2 = (TextView)trackInfoView.findViewById(R.id.album_text);
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
          if (view1 != null) {
            view1.setVisibility(0);
          }
          if (view2 != null) {
            view2.setVisibility(0);
          }
          if (textView2 != null) {
            textView2.setText(trackInfoAlbum);
            textView2.setVisibility(0);
          }
        }
        else {
          if (view1 != null) {
            view1.setVisibility(8);
          }
          if (view2 != null) {
            view2.setVisibility(8);
          }
          if (textView2 != null) {
            textView2.setVisibility(8);
          }
        }
        View view3 = trackInfoView.findViewById(R.id.year_heading);
        View view4 = trackInfoView.findViewById(R.id.year_line);
        TextView textView3 = (TextView)trackInfoView.findViewById(R.id.year_text);
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
          if (view3 != null) {
            view3.setVisibility(0);
          }
          if (view4 != null) {
            view4.setVisibility(0);
          }
          if (textView3 != null) {
            textView3.setText(trackInfoYear);
            textView3.setVisibility(0);
          }
        }
        else {
          if (view3 != null) {
            view3.setVisibility(8);
          }
          if (view4 != null) {
            view4.setVisibility(8);
          }
          if (textView3 != null) {
            textView3.setVisibility(8);
          }
        }
        View view5 = trackInfoView.findViewById(R.id.shoutcast_heading);
        View view6 = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView textView4 = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
          if (view5 != null) {
            view5.setVisibility(0);
          }
          if (view6 != null) {
            view6.setVisibility(0);
          }
          if (textView4 != null) {
            textView4.setText(trackInfoShoutcast);
            textView4.setVisibility(0);
          }
        }
        else {
          if (view5 != null) {
            view5.setVisibility(8);
          }
          if (view6 != null) {
            view6.setVisibility(8);
          }
          if (textView4 != null) {
            textView4.setVisibility(8);
          }
        }
        View view7 = trackInfoView.findViewById(R.id.description_heading);
        View view8 = trackInfoView.findViewById(R.id.description_line);
        TextView textView5 = (TextView)trackInfoView.findViewById(R.id.description_text);
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
          if (view7 != null) {
            view7.setVisibility(0);
          }
          if (view8 != null) {
            view8.setVisibility(0);
          }
          if (textView5 != null) {
            textView5.setText(trackInfoDescription);
            textView5.setVisibility(0);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
              // The scroll is posted so it runs after the dialog has laid out the new description
              // text.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (view7 != null) {
            view7.setVisibility(8);
          }
          if (view8 != null) {
            view8.setVisibility(8);
          }
          if (textView5 != null) {
            textView5.setVisibility(8);
          }
        }
      }
    } else if (id == 3) {
      // Dialog 3 starts the fetch. Live streams use StreamInfoTask unless the uri equals
      // lastBadHtml, in which case empty info is shown at once. Bundled assets use AssetInfoTask
      // on a file descriptor, and anything else uses RemoteInfoTask. Each task is stored in
      // trackInfoTask so the cancel listener and onDestroy can stop it.
      AudioItem item = pendingTrackItem;
      if (item != null)
      {
        if (item.type.isLiveStream()) {
          if (isNewBadHtml(item.uri)) {
            pendingTrackItem = item;
            Radio72889StreamInfoListener streamListener = new Radio72889StreamInfoListener(this, item);
            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);
            trackInfoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, TrackInfo.empty());
          return;
        }
        pendingTrackItem = item;
        Radio72889MetadataListener infoListener = new Radio72889MetadataListener(this, item);

        if (item.isAsset()) {
          AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
          trackInfoTask = assetInfoTask;
          try
          {
            String fileName = item.uri;
            String folder = (playlist != null) ? playlist.folder : null;
            // Example: folder sounds and uri a.mp3 give sounds/a.mp3; a null or empty folder uses
            // the uri alone.
            String assetPath = (folder != null) && (!"".equals(folder)) ? folder + "/" + fileName : fileName;
            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
            return;
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackItem = null;
            if (handler != null)
            {
              handler.post(new Radio72889TrackInfoErrorTask(this, item));
            }
            return;
          }
        }
        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
        trackInfoTask = remoteInfoTask;
        remoteInfoTask.execute(new String[] { item.uri });
        return;
      }
      // With no pending item, an unavailable message is posted and an analytics error event is
      // recorded.
      if (handler != null) {
        handler.post(new Radio72889TrackInfoUnavailableTask(this));
      }
      Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
    }
  }

  private boolean isNewBadHtml(String url) {
    // While lastBadHtml is null, every non-null url counts as new.
    return (url != null) && (!url.equals(lastBadHtml));
  }

  private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
    // The task fields are cleared at once, while the dialog work is posted to handler, which was
    // created with the activity and runs on its thread. Inside the runnable the steps run in this
    // order: drop the progress dialog, fill the fields, reset the scroll, mark the dialog shown,
    // then showDialog(2). Dialog 2's onPrepareDialog reads the fields filled here.
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null)
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          populateTrackInfo(item, trackInfo);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
  }

  private void populateTrackInfo(AudioItem item, TrackInfo trackInfo) {
    String shoutcastText;
    // trackInfo is compared with TrackInfo.empty() using ==. With real info, the title gets the
    // song title after a blank line. The status block lists online or offline (a status other than
    // 0 is online), listeners, peak, max and bitrate, one per line.
    if ((trackInfo != null) && (trackInfo != TrackInfo.empty())) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : item.title;
      shoutcastText = new StringBuilder()
          .append(getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(trackInfo.currentListeners), Integer.valueOf(trackInfo.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(trackInfo.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(trackInfo.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(trackInfo.bitrate))).toString();
    } else {
      trackInfoTitle = item.title;
      shoutcastText = "";
    }

    trackInfoShoutcast = shoutcastText;
    // Artist, album and year are always cleared, so onPrepareDialog hides those sections; the
    // description comes from the item.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Example: title Song, artist A, no album and year 1999 give Song (A, 1999); a remote item then
   * gets a space and its uri appended. Without a title the uri alone is used, and with neither the
   * description is empty. The result is always wrapped in the listening_to string.
   */
  private String describeTrack(AudioItem audioItem)
  {
    String description = "";

    if (audioItem != null) {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0)) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist) {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasAlbum) {
            details = details + album;
            if (hasYear)
              details = details + ", " + year;
          }
          else if (hasYear) {
            details = details + year;
          }
          title = details + ")";
        }
        if (audioItem.isRemote()) {
          if (title.length() > 0) {
            title = title + " ";
          }
          description = title + audioItem.uri;
        } else {
          description = title;
        }
      }
      else {
        String uri = audioItem.uri;
        if ((uri != null) && (uri.length() > 0))
          description = audioItem.uri;
      }
    }
    return getString(R.string.listening_to, description);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);

    // shareInMenu pins the share entry to the toolbar with its icon; otherwise the entry is
    // removed.
    if (shareInMenu) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
    	  shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }

    }
    else
    {
      menu.removeItem(R.id.share);
    }

    // The refresh entry exists only when needRefresh is set. A refresh requested before the menu
    // existed starts its animation now.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady)
        startRefreshAnimation();
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // The scroll position is written on every pause, so restoreScrollPosition finds it when the
    // list is shown again.
    saveScrollPosition();

    retainingInstance = false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes are the menu types passed by handleRingtonePermission, and 3 is turned into
    // alarm type 4. An empty grantResults counts as denied. Other codes go to the superclass, and
    // the pending state is cleared in every case.
    switch (requestCode) {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSound(pendingPermissionTrack, 1);
      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSound(pendingPermissionTrack, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0)) {
        setAsSound(pendingPermissionTrack, 4);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    pendingPermissionType = -1;
    pendingPermissionTrack = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // Only expandable playlists react here: an EXPANDED status expands again from resources, and a
    // SAVED status loads the saved file with a 24 h max age.
    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus playlistStatus = Radio72889_PlaylistManager.readStatus(this);
    if (playlistStatus == PlaylistStatus.EXPANDED)
      refreshPlaylist();
    else if (playlistStatus == PlaylistStatus.SAVED)
      loadPlaylist(86400000L);
    }
  }
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // The flag is set here and cleared again in onPause.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live view only while the info dialog is showing;
    // otherwise the offset is not written to the bundle.
    if ((showingTrackInfo) && (trackInfoView != null)) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // playerType is read again from PodcastPreferences on each start.
    playerType = PodcastPreferences.getPlayerType(this);
    // bindPending blocks a second bind while the first connection is still pending. The START
    // action and PLAYER_TYPE 3 go with the bind intent. Flag 1 is BIND_AUTO_CREATE, which creates
    // the service if it is not running.
    if ((!serviceBound) && (!bindPending)) {
      bindPending = true;
      Intent startIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, this, AudioService.class);
      startIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
      bindService(startIntent, audioConnection, 1);
    }

    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
    }

    // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
    // process arrive. Each one is created once here and is unregistered and set to null in onStop,
    // which pairs each registration with one unregistration.
    if (audioServiceReceiver == null) {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
      audioFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
      }

    }

    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev396765.app392115.Radio72889.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev396765.app392115.Radio72889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev396765.app392115.Radio72889.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev396765.app392115.Radio72889.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev396765.app392115.Radio72889.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    // onServiceConnected repeats this once the bind completes.
    updatePlaybackDisplay();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // Expandable playlists are saved when the screen stops, unless the manager is already saving.
    if ((playlistExpandable) && (!Radio72889_PlaylistManager.isSaving(this))) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (serviceBound) {
      unbindService(audioConnection);
      serviceBound = false;
      bindPending = false;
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
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // These cached views are cleared so they are looked up again after the next start;
    // currentTimeView, playButton and pauseButton stay cached.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    // A background of -1 leaves the controls unchanged. The foreground goes to applyToolbarColors,
    // where -1 falls back to the theme.
    if (backgroundColor != -1) {
      toolbarColor = backgroundColor;

      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null) {
        controlsLayout.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(foregroundColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED and ERROR from
   * Radio72889_PlaylistManager; PLAYLIST_SAVED is received but ignored.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev396765.app392115.Radio72889.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        boolean updateService = true;
        // Decided before the playlist field changes: the service gets the new list directly only
        // if it holds no playlist or holds the same playlist as the old one. The current repeat
        // mode and the stored shuffle mode carry over into the loaded list.
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();
        Playlist loadedPlaylist = Radio72889_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();
          savePlaylist();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isSeekBarEnabled();
          isTimeDisplayEnabled();
          updatePlaybackDisplay();
          // A paused track of this playlist makes the time display blink again after the reload.
          if ((audioService != null) && (isPlaylistPlaying()) && (audioService.getState() == AudioService.PlaybackState.Paused)) {
            startTimeBlinking();
          }
          isCachingEnabled();
        }
        return;
      }

      if ("com.mivorio.dev396765.app392115.Radio72889.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No saved list was usable, so the list is rebuilt from resources.
        refreshPlaylist();
        return;
      }

      // Handled like a load, but without a save here, since refreshPlaylist already asked the
      // manager to save after expanding; the refresh animation stops.
      if ("com.mivorio.dev396765.app392115.Radio72889.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean updateService = true;
        if ((audioService == null) || ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getPlaybackMode();
        Playlist expandedPlaylist = Radio72889_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshList();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          isCachingEnabled();
        }
        stopRefreshAnimation();
        return;
      }

      if ((!"com.mivorio.dev396765.app392115.Radio72889.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.mivorio.dev396765.app392115.Radio72889.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        // Only an ERROR with status ERROR_EXPANDING stops the animation; other statuses are
        // ignored. valueOf throws IllegalArgumentException for a name that is not a
        // PlaylistStatus.
        String status = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
        if (status != null) {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus)
          {
          case ERROR_EXPANDING:
            stopRefreshAnimation();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      isCachingEnabled();
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      // Every service broadcast is ignored unless the service plays this screen's playlist.
      if (!isPlaylistPlaying()) {
        return;
      }

      if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
        intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
        // Preparing shows pause and resets the time. Stopped resets the progress and clears the
        // title unless it already shows no_track. Playing refreshes the display, which restarts
        // the once-a-second updater. Paused shows play and makes the time blink. The list is then
        // redrawn so the rows reflect the new state.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
        case Preparing:
          if (audioService != null) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          updatePlayPauseButtons(true);
          stopTimeBlinking();
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setTimeText("0:00");
          break;
        case Stopped:
          resetProgress();
          updatePlayPauseButtons(false);
          stopTimeBlinking();
          if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
            setTrackTitle("");
          }
          break;
        case Playing:
          isSeekBarEnabled();
          isTimeDisplayEnabled();
          updatePlaybackDisplay();
          updatePlayPauseButtons(true);
          stopTimeBlinking();
          break;
        case Paused:
          updatePlayPauseButtons(false);
          startTimeBlinking();
          break;
        default:
          break;
        }

        RecyclerView.Adapter adapter = trackList.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing SEEK_POSITION extra is read as 0 and shown as the formatted position.
          int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
          return;
        }
        isTimeDisplayEnabled();
        int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
        setTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        isNowPlayingTextEnabled();
        String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
        // Empty or null text becomes the no_track string. A non-empty text is blanked when the
        // service is stopped and the title is not no_track.
        if ((nowPlaying != null) && (nowPlaying.length() != 0)) {
          if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track))))
          {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = getString(R.string.no_track);
        }
        setTrackTitle(nowPlaying);
        return;
      }

      if ((!"com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action))
          && ("com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action))) {
        // An ERROR broadcast shows its message as the title; TRACK_CHANGED passes through without
        // action.
        String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * Reconciles the cache service's entries for this playlist with the files on disk and with the
   * service's playback state, on a background thread. activity must be set before execute, because
   * doInBackground dereferences it. The loop checks isCancelled before each item, and onStop
   * cancels the task.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean>
  {
    Radio72889 activity;

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final Boolean doInBackground(Object[] params)
    {
      Playlist currentPlaylist = activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
        // storageAvailable holds NetworkState.isWifi() and downloadAllowed holds
        // NetworkState.isConnected(). When storageAvailable is false, every cached flag is cleared
        // and DOWNLOADED entries go back to NONE.
        boolean storageAvailable = NetworkState.isWifi();
        boolean downloadAllowed = NetworkState.isConnected();
        if (activity.audioService != null) {
          boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another list, AudioItem.empty() is used as the current item.
          AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrent = item.matches(currentItem);

              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  // A cached flag is kept only when the file exists. A DOWNLOADED entry that is
                  // not flagged is flagged when its file exists and is reset to NONE otherwise.
                  if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                    activity.audioCacheService.setItemFlag(uri, true);
                  else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;

                // QUEUED entries of downloadable, non-live items start downloading when connected.
                // PLAYING or STREAMING entries that are not the current track of this playlist
                // become STOPPED.
                if ((downloadAllowed) && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream()))
                  {
                    activity.audioCacheService.startDownload(item.uri);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!playingThisPlaylist) || (!isCurrent)))
                {
                  activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current track's entry is set to STREAMING, PLAYING or PAUSED from the
              // service's state; when the service is neither playing nor paused, the entry is left
              // as it is.
              if ((playingThisPlaylist) && (isCurrent)) {
                AudioCacheService cacheService;
                CacheItem.CacheState newState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    cacheService = activity.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  } else {
                    cacheService = activity.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  cacheService = activity.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                cacheService.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        } else {
          // Without the audio service, only the file checks run.
          int count = activity.playlist.size();
          changed = false;
          for (int index = 0; (index < count) && (!isCancelled()); index++) {
            AudioItem item = activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              if (activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setItemFlag(uri, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && activity.cachedFileExists(cacheItem.fileName))
                    activity.audioCacheService.setItemFlag(uri, true);
                  else {
                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      return changed;
    }

    @Override
    protected final void onPostExecute(Boolean result) {
      // A cancelled task or an unchanged cache leaves the list as it is; otherwise the adapter is
      // told to redraw.
      if ((!isCancelled()) && (result) && (activity.trackList != null)) {
        RecyclerView.Adapter adapter = activity.trackList.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}

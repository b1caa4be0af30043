/*
 * Shows a fixed radio playlist as a list with play, pause and stop controls, and drives playback
 * through a bound audio service and downloads through a bound cache service. onCreate either
 * builds the playlist straight from resource arrays or asks a playlist manager service to load or
 * expand it; the results come back as local broadcasts that replace the playlist and pass it to
 * the audio service. onStart binds both services and registers three local receivers, and onStop
 * undoes all of this, so service and receiver fields are only live between those calls.
 * Context-menu actions set ringtones after a chain of write-settings and storage permission
 * checks, fetch track info into dialogs, and control cached downloads.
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
 * Serves as the click listener for the control buttons and as both the item-click and context-menu
 * listener for the playlist adapter; refreshList passes this activity into the adapter for each of
 * those roles.
 */
public class Radio86598 extends MivorioActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
  /**
   * The label comes from a string resource, so it follows the device locale rather than being a
   * fixed string like the activity type below.
   */
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio86598_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }


  /**
   * Group ids for context-menu entries. onCreateTrackContextMenu passes one as the group and the
   * playlist index as the item id, and onContextItemSelected switches on the group to pick the
   * action and reads the index back from the item id.
   */
  static final class ContextMenuIDs {
    static final int SET_RINGTONE = 1;
    static final int SET_NOTIFICATION = 2;
    static final int SET_ALARM = 3;
    static final int SHARE_TRACK = 4;
    static final int TRACK_INFO = 6;

    /**
     * Cache-related group ids, handled in onContextItemSelected by calling the cache service
     * directly when it is bound and by sending intents to AudioCacheService otherwise.
     */
    static final int DOWNLOAD_AND_PLAY = 11;
    static final int DOWNLOAD_CACHE = 12;
    static final int CANCEL_CACHE = 13;
    static final int PLAY_FROM_CACHE = 14;
    static final int STREAM_FROM_CACHE = 15;

    static final int PAUSE_FROM_CACHE = 16;
    static final int STOP_FROM_CACHE = 17;
    static final int DELETE_CACHED_TRACK = 18;
    static final int DELETE_CACHED_FILE = 19;
  }

  /**
   * Ids for the legacy showDialog mechanism: the track-info dialog shows the results, while the
   * getting-track-info progress dialog starts the lookup from onPrepareDialog.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Static, so a single checker is shared by every instance; isParentReachable asks it about this
   * activity with the "material" key.
   */
  private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return activityHelper.isReachable(this, "material");
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }


  /**
   * Reloads the content ad into the same layout that onCreate fills, after the superclass has done
   * its own delayed loading.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  private static boolean firstLaunch = true;
  private Toast toast = null;
  private View trackInfoView;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * -1 marks the theme as not yet resolved; onCreate looks it up once, and the share actions pass
   * it to AppUtils.getAppName.
   */
  int themeId = -1;
  private String statusText;
  /**
   * Both tint colours start at this value and are replaced in applyToolbarColors; primaryColor
   * keeps it when no toolbar colour is passed in and no toolbar theme attribute resolves.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private TextView timeCurrentView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;
  /**
   * serviceBound is set in onServiceConnected. bindPending stops onStart from issuing a second
   * bindService while an earlier bind is still pending. Only onStop clears both flags.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  /**
   * Set from the binder's reference in onServiceConnected and cleared only in onDestroy, so it can
   * still point at the service after onStop or a disconnect has cleared serviceBound.
   */
  private AudioService audioService;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  private InfoTask serviceTask;
  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private Playlist playlist;
  /**
   * Reloaded from PodcastPreferences on every onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * Set true when a configuration-change instance is being retained and reset to false in each
   * onPause.
   */
  private boolean retainingInstance;
  /**
   * playlistExpandable, needRefreshAction and startProgressWhenReady are all written to the saved
   * state so that a recreated activity keeps its refresh menu item and any running refresh
   * animation.
   */
  private boolean playlistExpandable;
  private boolean needRefreshAction;
  /**
   * Records a request to start the refresh animation made before the options menu existed;
   * onCreateOptionsMenu starts the animation once refreshMenuItem is available.
   */
  private boolean startProgressWhenReady;
  /**
   * Index taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none. Either
   * onServiceConnected or refreshList plays it once and then resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Request to play the first track. onCreate sets it to false, so the code paths that play index
   * 0 only run if something else sets it.
   */
  private boolean autoPlayFirst;
  private int displayRotation = -1;
  private MenuItem refreshMenuItem;
  private CacheSyncTask cacheTask;

  /**
   * State of the track-info dialog. onSaveInstanceState writes it and onCreate reads it back, so
   * the dialog and a pending lookup survive recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  AudioItem trackInfoItem;
  TrackInfoTask trackInfoTask;
  /**
   * Holds a stream URL that isNewBadHtml compares against; a live stream whose URI equals it gets
   * empty info and no new stream lookup.
   */
  volatile String lastBadHtml;
  boolean showingTrackInfo;

  private boolean ringtoneEnabled = false;
  private boolean notificationEnabled = false;
  private boolean alarmEnabled = false;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  /**
   * Blink phase: each timer tick shows the time view when this is true and hides it when false,
   * then flips it. Starting from false, the ticks go hide, show, hide, and so on.
   */
  private boolean titleBlinkOn = false;
  private final Handler handler = new Handler();
  /**
   * Started when the service reports Paused and stopped on Preparing, Playing and Stopped, each
   * time with the time view forced back to visible so a stop never leaves it hidden.
   */
  private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeCurrentView != null) {
        if (titleBlinkOn) {
          timeCurrentView.setVisibility(View.VISIBLE);
        } else {
          timeCurrentView.setVisibility(View.INVISIBLE);
        }
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });

  /**
   * Builds the share text for an item. The metadata that is present goes in parentheses, joined by
   * ", ", in the order album, artist, year. For example, title "Song" with no album, artist "A"
   * and year "1999" gives "Song (A, 1999)". A null item leaves the title empty.
   */
  private String buildNowPlayingText(AudioItem item) {
    String title = "";

    if (item != null) {
      title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean albumPresent = (album != null && album.length() > 0);
        boolean artistPresent = (artist != null && artist.length() > 0);
        boolean yearPresent = (year != null && year.length() > 0);
        if (albumPresent || artistPresent || yearPresent) {
          title += " (";
          if (albumPresent) {
            title += album;
            if (artistPresent) {
              title += ", " + artist;
            }
            if (yearPresent) {
              title += ", " + year;
            }
          } else if (artistPresent) {
            title += artist;
            if (yearPresent) {
              title += ", " + year;
            }
          } else if (yearPresent) {
            title += year;
          }
          title += ")";
        }
        // Remote items also get their URI after a space. The title is non-empty in this branch, so
        // the space is always added.
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }
      } else {
        // An item without a title falls back to its bare URI, with no metadata and no parentheses;
        // a null URI becomes "".
        title = item.uri;
        if (title == null || title.length() == 0) {
          title = "";
        }
      }
    }

    // The result is always wrapped in the listening_to format, even when the title is empty, so
    // callers that check for an empty result still receive the formatted text.
    String text = getString(R.string.listening_to, title);

    return text;
  }

  private int pendingPermissionRequest = -1;
  private int pendingItemIndex = -1;


  /**
   * Request codes 1, 2 and 3 stand for ringtone, notification and alarm. The code and item index
   * are stored first because the asynchronous paths (rationale dialog, system prompt) only come
   * back with a request code, and onRequestPermissionsResult reads the index from
   * pendingItemIndex.
   */
  private void setAsMediaWithPermission(int requestCode, int itemIndex) {
    pendingPermissionRequest = requestCode;
    pendingItemIndex = itemIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED)
    {
      // Any code other than 1 to 3 does nothing here, but it still clears the pending fields
      // below.
      switch (requestCode) {
        case 1: {
          setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
        case 2: {
          setAsRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
        case 3: {
          setAsRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      // The action ran synchronously, so the pending request is cleared; it is left in place on
      // the two branches that wait for the user.
      pendingPermissionRequest = -1;
      pendingItemIndex = -1;
    } else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      // Show permission rationale
      showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                  // Takes the request code from the field when the user taps, which equals
                  // requestCode unless another request overwrote the field while the dialog was
                  // open.
                  ActivityCompat.requestPermissions(
                      Radio86598.this,
                      new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                      pendingPermissionRequest);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                // A negative tap and any other button both drop the pending request, the same as a
                // cancel.
                default:
                  pendingPermissionRequest = -1;
                  pendingItemIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              pendingPermissionRequest = -1;
              pendingItemIndex = -1;
            }
          }
      );
    } else {
      // No explanation needed, can request permission
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          requestCode);
    }
  }


  /**
   * Asks the playlist manager service to load the playlist saved under the JSON filename, passing
   * the caller's maximum age in milliseconds. The outcome arrives through playlistReceiver as
   * PLAYLIST_LOADED, which adopts the loaded list, or PLAYLIST_NOT_LOADED, which triggers
   * expandPlaylist.
   */
  private void loadPlaylistWithMaxAge(long milliseconds) {
    Intent intent =
        new Intent("com.mivorio.dev396765.app392115.Radio86598.PlaylistManager.action.LOAD",
            null, this, Radio86598_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME",
        "Radio86598_playlist.json");
    intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", milliseconds);
    startService(intent);
  }


  /**
   * Runs when the audio service binds. It takes the service from the binder's reference (which can
   * be null), refreshes the now-playing UI, and resumes the blink if this playlist is paused. It
   * then settles which playlist object both sides share, and finally handles a pending autoplay,
   * since playTrack needs the service.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;
      updateNowPlayingUi();

      if (audioService != null && isPlayingThisPlaylist()) {
        AudioService.PlaybackState playbackState = audioService.getState();
        switch (playbackState) {
          case Paused:
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;
          case Stopped:
          default:
            break;
        }
      }

      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service gets this activity's playlist. If the service already holds the same
        // playlist, the activity adopts the service's instance, and hands it to the adapter, so
        // both share one current index and playback state. A different playlist stays in the
        // service untouched.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          // Every place in this activity that hands a playlist to the service writes the same
          // player type value 3, and the bind and play intents carry it as PLAYER_TYPE.
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.isSamePlaylist(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // A specific track wins over play-first, and both requests are cleared so that a later
        // reconnect does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    // Only the flag is reset; audioService keeps its old reference until onDestroy.
    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      serviceBound = false;
    }
  };

  /**
   * When the cache service binds, it is pointed at the shared cache file and the activity's own
   * cache file is merged into it. onStop unbinds it again.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      cacheService = (AudioCacheService)binder.serviceReference.get();
      cacheBound = true;

      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDeleteCache("Radio86598_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      serviceTask = null;
    }
  };

  /**
   * Updates the seek bar and elapsed-time text from the service position, then posts itself again
   * after 1000 ms for as long as the service reports playing, so the loop ends on its own once
   * playback stops. A position of -1 is shown as "0:00".
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        // seekBar is only looked up in the Stopped broadcast handler and is cleared in onStop, so
        // the time-only branch below is often the one that runs.
        if (seekBar != null) {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setTimeText(TimeFormatter.format(seekPosition));
          } else {
            seekBar.setProgress(seekPosition);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          int seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            setTimeText(TimeFormatter.format(seekPosition));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * False when the cache service is not bound or the name is null or empty; otherwise it checks
   * the file at the path the cache service builds for that name.
   */
  private boolean cachedFileExists(String filename) {
    return cacheService != null && filename != null && filename.length() > 0
        && new File(cacheService.getFilePath(filename)).exists();
  }

  // Hands the given playlist to the audio service, keeping the service's current track selected.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens until both the service and the new playlist exist; a service without a
    // playlist receives the new one directly, without any index carry-over.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // The index is only carried over when the service holds something other than this
        // activity's current playlist object but still the same logical playlist; any other
        // playlist in the service makes the method return without handing over.
        if (!servicePlaylist.equals((Object) playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service playlist's index is reused while it still points at the service's current
          // item. Otherwise the current item is looked up in the new playlist, first as an item
          // and then by URI. For example, a current item found only by URI at position 5 selects
          // index 5.
          int curIndex = servicePlaylist.getCurrentIndex();
          if (curIndex == -1 ||
              !AudioItem.areSame(servicePlaylist.getItem(curIndex),
                  audioService.getCurrentItem()))
          {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              curIndex = newPlaylist.indexOf(currentTrack);
              if (curIndex == -1) {
                curIndex = newPlaylist.indexOfUri(currentTrack.uri);
              }
            } else {
              curIndex = -1;
            }
          }
          // An index that was not found (-1) or is out of range leaves the new playlist's own
          // current index unchanged.
          if (newPlaylist.isValidIndex(curIndex)) {
            newPlaylist.setCurrentIndex(curIndex);
          }
        }
        // Copies the live playback state so that the list rows render this playlist as playing or
        // paused.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 3;
    }
  }

  /**
   * OK and Cancel share one listener, which tells them apart by the which argument; a back press
   * or an outside touch goes to cancelListener instead.
   */
  private void showConfirmDialog(
      String message,
      final DialogInterface.OnClickListener listener,
      final DialogInterface.OnCancelListener cancelListener
  ) {
    new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * Stores the pending request before the dialog shows. A positive answer opens the system
   * write-settings screen for this package, and onActivityResult later re-enters
   * setAsMediaWithPermission with the stored code and index.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int itemIndex) {
    pendingPermissionRequest = requestCode;
    pendingItemIndex = itemIndex;

    showConfirmDialog(
        getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
          }
        }
    );
  }

  /**
   * Keeps one Toast instance and changes its text, so repeated messages update the same toast.
   * Null or empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Swatch colour from onToolbarSwatchReady, also used for the controls background.
   */
  private int toolbarColor;

  /**
   * A colour of -1 asks for the toolbar theme's primary colour. Any other value becomes the
   * primary tint directly. The secondary colour is derived from the toolbar theme, or equals the
   * primary when no toolbar theme attribute is found.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
        primaryColor = color;
      }
    } else {
      primaryColor = color;
    }

    secondaryColor = primaryColor;
    int toolbarThemeId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), primaryColor);
    }

    // Each control view is tinted only if it exists in the inflated layout, so layouts without
    // some of these views still work.
    ImageView playImage = (ImageView)findViewById(R.id.play);
    if (playImage != null) {
      playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseImage = (ImageView)findViewById(R.id.pause);
    if (pauseImage != null) {
      pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
    TextView statusView = (TextView)findViewById(R.id.track_title);
    if (statusView != null) {
      statusView.setTextColor(primaryColor);
    }
    TextView timeView = (TextView)findViewById(R.id.time_current);
    if (timeView != null) {
      timeView.setTextColor(primaryColor);
    }
    ImageView stopImage = (ImageView)findViewById(R.id.stop);
    if (stopImage != null) {
      stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Before API 23 the write-settings permission needs no runtime grant, so the check only runs
   * from 23 on.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Reports telephony whenever the manager is missing or the phone type is anything but NONE, so
   * only devices that report PHONE_TYPE_NONE count as having no phone.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
      return true;
    }
    return false;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Checks the conditions in order, showing a specific toast for the first one that fails:
   * external storage mounted, playlist present, index valid, item not a live stream, and telephony
   * present when setting a ringtone. The actual work is done in SetRingtoneService, which gets the
   * item, the playlist folder and the type.
   */
  private void setAsRingtone(int itemIndex, int ringtoneType) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(itemIndex)) {
          item = playlist.getItem(itemIndex);
        }
        if (item != null) {
          // Live streams have no file to install, so they are refused for every ringtone type.
          if (item.type.isLiveStream()) {
            Toast.makeText(Radio86598.this,
                getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)),
                Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(Radio86598.this,
                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
        } else {
          Toast.makeText(Radio86598.this,
              R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(Radio86598.this,
            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(Radio86598.this,
          getString(R.string.unable_to_set_no_external_storage,
              getRingtoneTypeName(ringtoneType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Looks the view up lazily because onStop and view inflation order can leave the cached
   * reference null.
   */
  private void setTimeText(String s) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }
    if (timeCurrentView != null) {
      timeCurrentView.setText(s);
    }
  }

  /**
   * Selects the track in the playlist and starts playback through a play intent carrying the track
   * index. The item comes from the adapter, so recyclerView must already exist, as it does after
   * onCreate. Without a bound service reference nothing is started.
   */
  private void playTrack(int itemIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(itemIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem currentItem = null;
    if (adapter != null) {
      currentItem = (AudioItem)adapter.getItem(itemIndex);
    }
    if (currentItem != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent playIntent =
          new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", itemIndex);
      startService(playIntent);
      // updateNowPlayingUi only sets the title when trackTitleView is null, so clearing it here
      // makes the title refresh for the new track.
      trackTitleView = null;
      // The reference can outlive the binding after onStop or a disconnect, so the service is
      // rebound, and onServiceConnected then refreshes the UI.
      if (!serviceBound) {
        bindPending = true;
        bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
      } else {
        updateNowPlayingUi();
      }
    }
  }

  /**
   * statusText is kept so that onSaveInstanceState can store it and the Stopped handling can
   * compare it with the no_track text.
   */
  private void setTrackTitle(String title) {
    statusText = title;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Accepts only the three RingtoneManager types; any other value throws IllegalArgumentException,
   * so callers must pass one of them.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resourceId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resourceId);
  }

  /**
   * Returns "radio_event".
   */
  private static String getEventName() {
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Rebuilds the playlist from the track resource arrays in the manager service. A template
   * playlist carrying name, source, shuffle, repeat and owner is registered through the static
   * setCurrentPlaylist before the intent is sent. The result arrives as PLAYLIST_EXPANDED, which
   * adopts the list, or as ERROR; both stop the refresh animation started here.
   */
  private void expandPlaylist() {
    Intent intent =
        new Intent("com.mivorio.dev396765.app392115.Radio86598.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio86598_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Radio86598.this);
    builder.name = "Radio86598/radio_playlist_22";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getPlaybackOrder();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = getClass().getName();
    Radio86598_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID",
        R.array.Radio86598_track_files);
    intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID",
        R.array.Radio86598_track_titles);
    intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
        R.array.Radio86598_track_descriptions);
    intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID",
        R.array.Radio86598_track_types);
    intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME",
        "Radio86598_playlist.json");
    // Tells the manager to save the expanded playlist itself, which is why the EXPANDED handler,
    // unlike LOADED, does not call savePlaylist.
    intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();
  }

  /**
   * Negative positions, such as RecyclerView's -1 for no position, are ignored before anything is
   * played or tracked.
   */
  @Override
  public void onItemClick(int pos) {
    if (pos < 0)
      return;

    playTrack(pos);
    getEventName();
    getActivityTitleForAnalytics();
    Analytics.trackEvent("Radio", "Play", "Radio86598");
  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
   * the saved scroll position. A pending autoplay only starts when the service is stopped or
   * paused on another playlist, so an ongoing playback is never interrupted. Without a service the
   * request stays pending for onServiceConnected.
   */
  private void refreshList() {
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(
          this, this, this, playlist, R.layout.audio_list_row_radio86598));
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
          playTrack(autoPlayTrack);
        }
        // A specific-track request is used up even when it was not played, so it cannot fire on a
        // later refresh.
        autoPlayTrack = -1;
      } else if (autoPlayFirst) {
        boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
          playTrack(0);
        }
      } else {
        // No autoplay is pending, so there is nothing left to clear.
        return;
      }
      autoPlayFirst = false;
    }
  }

  /**
   * A named preferences file for shuffle and repeat modes, separate from the activity-private
   * preferences used for the list position.
   */
  private SharedPreferences getPrefs() {
    SharedPreferences prefs =
        getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", MODE_PRIVATE);
    return prefs;
  }


  /**
   * The saved PLAYLIST_MODE wins, then the activity's playlist, then the service, then SEQUENTIAL.
   * A stored name that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
   */
  private Playlist.ShuffleMode getPlaybackOrder() {
    SharedPreferences prefs = getPrefs();
    String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    Playlist.ShuffleMode playbackOrder =
        savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
    if (playbackOrder == null) {
      if (playlist != null) {
        playbackOrder = playlist.shuffleMode;
      } else if (audioService != null) {
        playbackOrder = audioService.getShuffleMode();
      } else {
        playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return playbackOrder;
  }

  /**
   * Scrolls to the "listIndex" saved by saveListState, or to the top when nothing was saved.
   */
  private void restoreScrollPosition() {
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Saves the first fully visible row, or 0 when none is fully visible (-1). When there is a
   * playlist, its playback state name and current index are saved too. commit writes
   * synchronously, so the values are on disk before onPause returns.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisibleItem == -1) {
        firstVisibleItem = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", (int) firstVisibleItem);
          if (playlist != null) {
            String playbackState = playlist.playbackState.name();
            editor.putString("playerState", playbackState);
            int currentIndex = playlist.getCurrentIndex();
            editor.putInt("currentTrack", currentIndex);
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True only when both the service and a playlist exist and the service holds the same logical
   * playlist; most UI updates and all service broadcasts are gated on this.
   */
  private boolean isPlayingThisPlaylist() {
    boolean playingThisPlaylist = false;
    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
      playingThisPlaylist = true;
    }
    return playingThisPlaylist;
  }

  /**
   * Sets up views and playlist state. The controls stub is inflated before the buttons are looked
   * up, and saved state is restored before the load step, which needs to know whether track info
   * is being restored. Service binding and receivers wait until onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio86598_activity_title);

    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      // With -1, which is View.NO_ID, the inflated controls root keeps the id from its own layout
      // instead of taking the stub's id.
      controlsStub.setInflatedId(-1);
      // A failed inflation hides the stub so it takes no space.
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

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

    // The layout must contain the recycler; the code after this dereferences it without a null
    // check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (themeId == -1) {
      themeId = AppUtils.getThemeId(this);
    }

    // Track info counts as being restored when the dialog was showing or when a lookup was still
    // pending (a saved trackInfoItem).
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      // This key, like the others, must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The title view is updated right away so the restored text shows before the service binds.
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    } else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;

    // If the manager is not already loading, an expandable playlist is loaded from its saved file,
    // and a non-expandable one is built synchronously from the four resource arrays and shown at
    // once. A load that is already running is left alone; its broadcast reaches the receiver
    // registered in onStart.
    if (!Radio86598_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Radio86598_track_types,
          R.array.Radio86598_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 × 3600 × 1000, one day, the same age onRestart uses. While track info
        // is being restored, 0 is passed instead.
        loadPlaylistWithMaxAge(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio86598/radio_playlist_22";
        Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
            R.array.Radio86598_track_files,
            R.array.Radio86598_track_titles,
            R.array.Radio86598_track_descriptions,
            R.array.Radio86598_track_types);
        trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        trackBuilder.shuffleMode = getPlaybackOrder();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.ownerClassName = getClass().getName();
        playlist = trackBuilder.build();
        refreshList();
      }
    } else {
      // On a fresh launch during a running load, the expandable and refresh flags are recomputed;
      // a recreated instance keeps the values restored above.
      if (savedInstanceState == null) {
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Radio86598_track_types,
            R.array.Radio86598_track_files);
      }
      // Resumes the spinner if a refresh was in progress when the activity was created; it is
      // deferred until the menu exists.
      if (Radio86598_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // The display rotation is read once here.
    Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (defaultDisplay != null) {
      displayRotation = defaultDisplay.getRotation();
    }

    // Passing -1 makes applyToolbarColors take the colour from the toolbar theme until a swatch
    // arrives.
    applyToolbarColors(-1);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The pending lookup item is only saved when there is one, and onCreate treats its presence as
    // a reason to restore track info.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
    }

    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the dialog is showing;
    // otherwise the key is absent and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View sview = trackInfoView.findViewById(R.id.scrollview);
      if (sview != null) {
        trackInfoScrollY = sview.getScrollY();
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
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  /**
   * Handles the storage permission prompt raised by setAsMediaWithPermission with codes 1 to 3,
   * acting on the stored pendingItemIndex only when the first result is granted. Other codes go to
   * the superclass. The pending fields are cleared in every case.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingPermissionRequest = -1;
    pendingItemIndex = -1;
  }

  /**
   * Request code for the system write-settings screen started from requestWriteSettingsPermission.
   */
  private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

  /**
   * Write-settings access is judged by calling canWriteSettings again, not by resultCode. When it
   * is granted, the stored request re-enters setAsMediaWithPermission, which then checks storage
   * permission.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS_PERMISSION: {
        if (canWriteSettings()) {
          if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
            setAsMediaWithPermission(pendingPermissionRequest, pendingItemIndex);
          }
        } else {
          pendingPermissionRequest = -1;
          pendingItemIndex = -1;
        }
      }
      break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * The list position is saved on every pause, so restoreScrollPosition sees the latest position.
   */
  @Override
  public void onPause() {
    super.onPause();

    saveListState();

    retainingInstance = false;
  }

  /**
   * Releases everything onStart acquired: an expandable playlist is saved unless a save is already
   * running, the cache task is cancelled, both services are unbound, all three receivers are
   * unregistered, and cached view references are dropped so they are looked up again after
   * restart.
   */
  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Radio86598_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    // cancel(true) may interrupt the background thread; onPostExecute checks isCancelled, so a
    // cancelled task does not touch the adapter.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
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

    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  /**
   * The intent carries only the filename; the playlist itself reaches the manager through the
   * static setCurrentPlaylist, so that call must come before startService.
   */
  private void savePlaylist() {
    Intent intent =
        new Intent("com.mivorio.dev396765.app392115.Radio86598.PlaylistManager.action.SAVE",
            null, this, Radio86598_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME",
        "Radio86598_playlist.json");
    Radio86598_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Before onCreateOptionsMenu has run there is no menu item, so the request is stored and
   * replayed when the menu is built.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      startProgressWhenReady = false;
    } else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    startProgressWhenReady = false;
  }

  /**
   * Only refreshes the controls when the service is playing this playlist. The title is fetched
   * only when trackTitleView is null, and the one-second progress loop starts only while playing
   * and only when the time view has been looked up.
   */
  private void updateNowPlayingUi() {
    if (audioService != null && isPlayingThisPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int seekPosition = audioService.getPosition();
        if (seekPosition != -1) {
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          if (timeCurrentView != null) {
            timeCurrentView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * When coming back from stopped, an expandable playlist reacts to the manager's last status:
   * EXPANDED triggers a fresh expansion, and SAVED reloads the file if it is at most a day old.
   * Any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.refresh();

      PlaylistStatus playlistStatus =
          Radio86598_PlaylistManager.readStatus(this);
      if (playlistStatus == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (playlistStatus == PlaylistStatus.SAVED) {
        loadPlaylistWithMaxAge(24 * 3600 * 1000);
      }
    }
  }

  /**
   * Binds the audio service with the START action and player type unless a bind is already done or
   * pending, binds the cache service, and registers the three local receivers before refreshing
   * the UI from whatever service is already connected.
   */
  @Override
  public void onStart() {
    super.onStart();

    playerMode = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent intent = new Intent(
          "com.mivorio.dev396765.app392115.audio.action.START",
          null,
          this,
          AudioService.class);
      intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
      bindService(intent, audioConnection, BIND_AUTO_CREATE);
    }

    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    // LocalBroadcastManager only delivers broadcasts sent inside this process, so these receivers
    // see only the app's own services.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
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

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter();
      filter.addAction("com.mivorio.dev396765.app392115.Radio86598.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev396765.app392115.Radio86598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev396765.app392115.Radio86598.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev396765.app392115.Radio86598.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev396765.app392115.Radio86598.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    updateNowPlayingUi();
  }

  /**
   * For the info dialog, fills the title and shows or hides each labelled section (heading,
   * divider, text) depending on whether its field is empty. For the progress dialog, this is where
   * the lookup for trackInfoItem starts, each time the dialog is prepared.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleView.setText(trackInfoTitle);
            } else {
              // An empty or missing title gets a placeholder instead of being hidden like the
              // other sections.
              titleView.setText(getString(R.string.track_has_no_title));
            }
          }
          View v;
          TextView t;

          v = trackInfoView.findViewById(R.id.artist_heading);
          View u = trackInfoView.findViewById(R.id.artist_line);
          t = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (u != null) {
              u.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(trackInfoArtist);
              t.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (u != null) {
              u.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }

          v = trackInfoView.findViewById(R.id.album_heading);
          u = trackInfoView.findViewById(R.id.album_line);
          t = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (u != null) {
              u.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(trackInfoAlbum);
              t.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (u != null) {
              u.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }

          v = trackInfoView.findViewById(R.id.year_heading);
          u = trackInfoView.findViewById(R.id.year_line);
          t = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (u != null) {
              u.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(trackInfoYear);
              t.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (u != null) {
              u.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }

          v = trackInfoView.findViewById(R.id.shoutcast_heading);
          u = trackInfoView.findViewById(R.id.shoutcast_line);
          t = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (u != null) {
              u.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(trackInfoShoutcast);
              t.setVisibility(View.VISIBLE);
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (u != null) {
              u.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }

          v = trackInfoView.findViewById(R.id.description_heading);
          u = trackInfoView.findViewById(R.id.description_line);
          t = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (v != null) {
              v.setVisibility(View.VISIBLE);
            }
            if (u != null) {
              u.setVisibility(View.VISIBLE);
            }
            if (t != null) {
              t.setText(trackInfoDescription);
              t.setVisibility(View.VISIBLE);

              // The saved scroll offset is applied in a posted runnable, after the dialog has laid
              // out its text.
              final ScrollView sview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (sview != null) {
                sview.post(new Runnable() {
                  @Override
                  public void run() {
                    sview.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (v != null) {
              v.setVisibility(View.GONE);
            }
            if (u != null) {
              u.setVisibility(View.GONE);
            }
            if (t != null) {
              t.setVisibility(View.GONE);
            }
          }

        }
        break;
      case DIALOG_GETTING_TRACK_INFO: {
        AudioItem item = trackInfoItem;
        if (item != null) {
          // A live stream whose URI equals lastBadHtml skips the network lookup and shows empty
          // info; any other live stream starts a stream-info task with its URI.
          if (item.type.isLiveStream()) {
            if (isNewBadHtml(item.uri)) {
              trackInfoItem = item;
              Radio86598StreamInfoListener listener = new Radio86598StreamInfoListener(this, item);
              StreamInfoTask task = new StreamInfoTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            } else {
              TrackInfo trackInfo = TrackInfo.empty();
              showTrackInfo(item, trackInfo);
            }
          } else {
            trackInfoItem = item;
            Radio86598MetadataListener listener = new Radio86598MetadataListener(this, item);
            // Bundled assets are opened as file descriptors, with the path prefixed by the
            // playlist folder when there is one. An open failure clears the pending task and item
            // and posts the error task instead of starting a lookup.
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              trackInfoTask = task;
              String path;
              try {
                path = item.uri;
                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                  path = playlist.folder + '/' + path;
                }
                AssetFileDescriptor afd = getAssets().openFd(path);
                task.execute(new AssetFileDescriptor[]{afd});
              } catch (IOException ex) {
                ex.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Radio86598TrackInfoErrorTask(this, item));
                }
              }
            } else {
              // Items that are neither live streams nor assets are read remotely from their URI.
              RemoteInfoTask task = new RemoteInfoTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        } else {
          // With no item there is nothing to look up, so the unavailable notice is posted to the
          // handler.
          if (handler != null) {
            handler.post(new Radio86598TrackInfoUnavailableTask(this));
          }
          Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
        }
      } break;
    }
  }

  /**
   * True for any non-null URL other than lastBadHtml; a null URL counts as not new.
   */
  private boolean isNewBadHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * The Activity caches each dialog by id until removeDialog. The info layout is inflated once and
   * kept in trackInfoView for onPrepareDialog and for saving the scroll offset; closing the dialog
   * either way clears showingTrackInfo.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_TRACK_INFO:
        LayoutInflater inflater = LayoutInflater.from(this);
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog trackInfoDialog = new ProgressDialog(this);
        dialog = trackInfoDialog;
        trackInfoDialog.setMessage(getString(R.string.getting_track_info));
        trackInfoDialog.setIndeterminate(true);
        // Cancelling the progress dialog stops the lookup, and removeDialog discards the cached
        // dialog so the next showDialog creates it again.
        trackInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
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
   * The flag is set here and reset in onPause.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingInstance = true;

    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * A colour of -1 means no swatch, so the controls background is left unchanged; the contrasting
   * colour is applied either way, and -1 there falls back to the theme colour.
   */
  @Override
  protected void onToolbarSwatchReady(int color, int contrastingColor) {
    if (color != -1) {
      toolbarColor = color;

      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarColors(contrastingColor);
  }

  /**
   * Called with the lookup result. It clears the pending task and item at once, then on the main
   * thread closes the progress dialog, fills the dialog fields and shows the info dialog. Artist,
   * album and year are blanked, so onPrepareDialog hides those sections.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String shoutcast = "";
          // A null result, or one that is the TrackInfo.empty() object itself (compared by
          // reference), shows only the item title and description.
          if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lineSep = System.getProperty("line.separator");
            // A current song title is placed two line separators below the item title; for
            // example, item "Station" with song "Tune" gives "Station", a blank line, then "Tune".
            if (trackInfo.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + lineSep + lineSep + trackInfo.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }
            // A non-zero status selects the online text and zero the offline text, followed by the
            // listener, peak, maximum and bitrate lines.
            int resId = (trackInfo.status != 0)
                ? R.string.metadata_status_online
                : R.string.metadata_status_offline;
            shoutcast += getString(resId);
            shoutcast += lineSep;
            shoutcast += getString(R.string.metadata_current_listeners,
                trackInfo.currentListeners, trackInfo.uniqueListeners);
            shoutcast += lineSep;
            shoutcast += getString(R.string.metadata_peak_listeners,
                trackInfo.peakListeners);
            shoutcast += lineSep;
            shoutcast += getString(R.string.metadata_max_listeners,
                trackInfo.maxListeners);
            shoutcast += lineSep;
            shoutcast += getString(R.string.metadata_bitrate, trackInfo.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = shoutcast;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          // The analytics label reads lastBadHtml when the runnable runs, not when the result
          // arrived.
          String label = (isNewBadHtml(item.uri))
              ? "Valid 7.html" : "Invalid 7.html";
          Analytics.trackEvent("Radio", "Show Track Info", label);
        }
      });
    }
  }

  /**
   * Package-level static accessors that act on the given activity instance; the setters return
   * constant values (0 or null).
   */
  static void showTrackInfoOf(Radio86598 radio, AudioItem item, TrackInfo trackInfo) {
    radio.showTrackInfo(item, trackInfo);
  }

  static int resetTrackInfoScroll(Radio86598 radio) {
    radio.trackInfoScrollY = 0;
    return 0;
  }

  static AudioItem clearPendingTrackInfoItem(Radio86598 radio) {
    radio.trackInfoItem = null;
    return null;
  }

  static TrackInfoTask clearTrackInfoTask(Radio86598 radio) {
    radio.trackInfoTask = null;
    return null;
  }

  /**
   * Cancels any lookup that is still running and drops the service reference before the superclass
   * tears the activity down.
   */
  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  /**
   * Inflates the radio menu. The share item is shown as an action with its icon, or removed when
   * sharing is disabled. The refresh item is kept only when needRefreshAction is set, and then a
   * deferred animation request is replayed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (!shareMenuEnabled) {
      menu.removeItem(R.id.share);
    } else {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean handled = super.onPrepareOptionsMenu(menu);

    return handled;
  }

  /**
   * Most items are handled here. The shuffle items leave handled false, so the superclass also
   * sees them. The repeat items count as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track:
        Toast.makeText(Radio86598.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(),
              null, this, audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
        break;
      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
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
      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      case R.id.refresh:
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Refresh", "Radio86598");
        Analytics.trackEvent("Radio", "Refresh", null);
        handled = true;
        break;
      case R.id.share:
        String text = "";
        // The share text prefers the service's now-playing text, unless it is the no_track
        // placeholder, with a remote item's URI appended after a space. Otherwise it uses the
        // playlist's current item, and finally the app name in the listening_to format.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentTrack = playlist.getCurrentItem();
          text = buildNowPlayingText(currentTrack);
        }
        if (text.length() == 0) {
          String appName = AppUtils.getAppName(this, themeId);
          text = getString(R.string.listening_to, appName);
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(shareIntent);
        handled = true;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * Each entry uses the action as its group and the playlist index as its item id, which
   * onContextItemSelected relies on. The info entry needs a non-null item, the ringtone entry
   * needs telephony, and the other entries depend on their enable flags.
   */
  @Override
  public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex) {
    if (playlist != null && playlist.isValidIndex(itemIndex)) {
      AudioItem item = playlist.getItem(itemIndex);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(ContextMenuIDs.TRACK_INFO, itemIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasTelephony()) {
        menu.add(ContextMenuIDs.SET_RINGTONE, itemIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(ContextMenuIDs.SET_NOTIFICATION, itemIndex, 0,
            R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(ContextMenuIDs.SET_ALARM, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(ContextMenuIDs.SHARE_TRACK, itemIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Item id -1 is treated as having no index, so the event passes to the superclass. Otherwise the
   * group id selects the action for the playlist index held in the item id.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemIndex = item.getItemId();
    boolean handled;
    if (itemIndex != -1) {
      handled = true;
      Intent intent;
      switch (item.getGroupId()) {
        case ContextMenuIDs.TRACK_INFO :
          if (playlist != null) {
            AudioItem tempItem = playlist.getItem(itemIndex);
            if (tempItem != null) {
              trackInfoItem = tempItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        case ContextMenuIDs.SET_RINGTONE :
          if (ringtoneEnabled) {
            if (canWriteSettings()) {
              // The literal 1, 2 and 3 passed here are the request codes that
              // setAsMediaWithPermission and onRequestPermissionsResult map to ringtone,
              // notification and alarm.
              setAsMediaWithPermission(1, itemIndex);
            } else {
              requestWriteSettingsPermission(1, itemIndex);
            }
          }
          break;
        case ContextMenuIDs.SET_NOTIFICATION:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              setAsMediaWithPermission(2, itemIndex);
            } else {
              requestWriteSettingsPermission(2, itemIndex);
            }
          }
          break;
        case ContextMenuIDs.SET_ALARM:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              setAsMediaWithPermission(3, itemIndex);
            } else {
              requestWriteSettingsPermission(3, itemIndex);
            }
          }
          break;
        case ContextMenuIDs.SHARE_TRACK:
          if (shareEnabled) {
            intent = null;
            if (this.playlist != null) {
              AudioItem audioItem = this.playlist.getItem(itemIndex);
              if (audioItem != null) {
                String text = buildNowPlayingText(audioItem);
                if (text.length() == 0) {
                  String appName = AppUtils.getAppName(this, this.themeId);
                  text = getString(R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              } else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;
        // Downloads a non-live, downloadable item and plays it when the download finishes. The
        // cache service receives a PendingIntent that starts AudioService with the track index,
        // playlist id, manager prefix and title, and that play intent in turn carries a
        // PendingIntent that reloads the saved playlist.
        case ContextMenuIDs.DOWNLOAD_AND_PLAY:
          if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(itemIndex);
            if (audioItem != null) {
              if (audioItem.isDownloadable()) {
                if (!audioItem.type.isLiveStream()) {
                  // Each PendingIntent gets a fresh request code; PendingIntent matching ignores
                  // extras, so shared codes could make different track requests resolve to the
                  // same PendingIntent.
                  int requestCode = RequestCodes.next();
                  final Playlist absolutePlaylist = this.playlist;
                  final String title = audioItem.title;
                  Intent playIntent =
                      new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY",
                          null, this, AudioService.class);
                  playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", itemIndex);
                  playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                  if (absolutePlaylist != null) {
                    playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", absolutePlaylist.id);
                  }
                  playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX",
                      Radio86598_PlaylistManager.getActionPrefix());
                  if (title != null && !title.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
                  }

                  Intent loadIntent = Radio86598_PlaylistManager.createLoadIntent(
                      this, "Radio86598_playlist.json");
                  PendingIntent pendingLoadIntent =
                      PendingIntent.getService(
                          this,
                          RequestCodes.next(),
                          loadIntent,
                          0);
                  playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT",
                      pendingLoadIntent);

                  PendingIntent pendingPlayIntent =
                      PendingIntent.getService(
                          this,
                          requestCode,
                          playIntent,
                          0);

                  // Uses the bound cache service directly when there is one, and otherwise sends
                  // the same request as a DOWNLOAD intent with autoplay on.
                  if (pendingPlayIntent != null) {
                    if (cacheService != null) {
                      cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                    } else {
                      Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD",
                          null, getApplicationContext(), AudioCacheService.class);
                      downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                      downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                      downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                      startService(downloadIntent);
                    }
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio86598");
                  } else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          }
          break;
        // Queues a download without playback; the same conditions as download-and-play apply, and
        // a bound service is called directly while an unbound one is reached by intent with
        // autoplay off.
        case ContextMenuIDs.DOWNLOAD_CACHE:
          if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(itemIndex);
            if (audioItem != null) {
              if (audioItem.isDownloadable()) {
                if (!audioItem.type.isLiveStream()) {
                  if (cacheService == null) {
                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                    downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                  } else {
                    cacheService.startDownload(audioItem.uri);
                  }
                }
              }
            }
          }
          break;
        case ContextMenuIDs.CANCEL_CACHE:
          if (this.playlist != null) {
            if (cacheService != null) {
              AudioItem audioItem = this.playlist.getItem(itemIndex);
              if (audioItem != null) {
                cacheService.cancelDownload(audioItem.uri);
              }
            }
          }
          break;
        case ContextMenuIDs.PLAY_FROM_CACHE:
        case ContextMenuIDs.STREAM_FROM_CACHE:
          playTrack(itemIndex);

          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio86598");
          break;
        // Pause and stop only act when the service plays this playlist and the chosen row is its
        // current track; any other row is ignored.
        case ContextMenuIDs.PAUSE_FROM_CACHE:
          if (audioService != null) {
            if (this.playlist != null) {
              boolean playingThisPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
              boolean currentTrack = (playingThisPlaylist) ? this.playlist.isCurrentIndex(itemIndex) : false;
              if (playingThisPlaylist && currentTrack) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent pauseIntent =
                    new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
              }
            }
          }
          break;
        case ContextMenuIDs.STOP_FROM_CACHE:
          if (audioService != null) {
            if (this.playlist != null) {
              boolean playingThisPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
              boolean currentTrack = (playingThisPlaylist) ? this.playlist.isCurrentIndex(itemIndex) : false;
              if (playingThisPlaylist && currentTrack) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent stopIntent =
                    new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
              }
            }
          }
          break;
        // The current track is stopped before its cached size is reset to 0. Any other track only
        // has its size reset, which needs the cache service. The list redraws only when something
        // changed, and nothing happens at all without the audio service.
        case ContextMenuIDs.DELETE_CACHED_TRACK:
          if (audioService != null) {
            if (this.playlist != null) {
              boolean playingThisPlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
              boolean currentTrack = (playingThisPlaylist) ? this.playlist.isCurrentIndex(itemIndex) : false;
              boolean doSync = false;
              if (playingThisPlaylist && currentTrack) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.stopPlayback();
                if (cacheService != null) {
                  cacheService.setItemSize(this.playlist.getUri(itemIndex), 0);
                }
                doSync = true;
              } else if (cacheService != null) {
                cacheService.setItemSize(this.playlist.getUri(itemIndex), 0);
                doSync = true;
              }
              if (doSync) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                  adapter.notifyDataSetChanged();
                }
              }
            }
          }
          break;
        // Deletes the cached file for the item's URI, directly through the bound service or with a
        // DELETE intent when unbound.
        case ContextMenuIDs.DELETE_CACHED_FILE:
          if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(itemIndex);
            if (audioItem != null) {
              if (cacheService != null) {
                cacheService.deleteCache(audioItem.uri);
              } else {
                Intent deleteIntent =
                    new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE",
                        null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
              }
            }
          }
          break;
        default:
          handled = false;
          break;
      }
    } else {
      handled = false;
    }
    return handled || super.onContextItemSelected(item);
  }

  /**
   * Handles the control buttons. Play hands over the playlist and starts at its current index.
   * Previous and next go through the service when it plays this playlist, and otherwise only move
   * the playlist's own position and redraw. Shuffle and repeat switch mode and show a toast.
   */
  @Override
  public void onClick(View v) {
    if (v == null)
      return;

    Intent intent;
    int viewId = v.getId();
    switch (viewId) {
      case R.id.play:
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          intent = new Intent(audioService.getPlayAction(),
              null, this, audioService.getClass());
          // The start index defaults to 0, which is only used when there is no playlist.
          int itemIndex = 0;
          if (playlist != null) {
            itemIndex = playlist.getCurrentIndex();
          }
          intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", itemIndex);
          intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
          Analytics.trackEvent("Radio", "Play", "Radio86598");
        }
        break;
      case R.id.pause:
        if (audioService != null) {
          Intent pauseIntent =
              new Intent(audioService.getPauseAction(),
                  null, this, audioService.getClass());
          startService(pauseIntent);
        }
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent =
              new Intent(audioService.getStopAction(),
                  null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;
      case R.id.prev:
        if (isPlayingThisPlaylist()) {
          Intent skipIntent =
              new Intent(audioService.getPreviousAction(),
                  null, this, audioService.getClass());
          startService(skipIntent);
        } else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Radio86598.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      case R.id.next:
        if (isPlayingThisPlaylist()) {
          Intent skipIntent =
              new Intent(audioService.getNextAction(),
                  null, this, audioService.getClass());
          startService(skipIntent);
        } else if (playlist != null) {
          playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(Radio86598.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the effective order from
      // getPlaybackOrder, not just the playlist field.
      case R.id.indicator_shuffle:
        Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
        if (playbackOrder == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
        break;
      // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, starting from OFF when there is no
      // playlist.
      case R.id.indicator_repeat:
        Playlist.RepeatMode repeatMode =
            playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
          case OFF:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(repeatMode,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(repeatMode,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            repeatMode = Playlist.RepeatMode.OFF;
            setRepeatMode(repeatMode,
                getString(R.string.repeat_is_off));
            break;
        }
        break;
    }
  }

  /**
   * Writes the mode into both the activity's playlist and the service's playlist (which may be the
   * same object) and stores its name as PLAYLIST_MODE, where getPlaybackOrder reads it first.
   */
  private void setShuffleMode(Playlist.ShuffleMode playbackOrder, String message) {
    if (playlist != null) {
      playlist.shuffleMode = playbackOrder;
    }
    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = playbackOrder;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String playlistMode = playbackOrder.name();
        editor.putString("PLAYLIST_MODE", playlistMode);
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * The service is told through its setter, the local playlist through its field; the mode name is
   * saved as REPEAT_MODE.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        String mode = repeatMode.name();
        editor.putString("REPEAT_MODE", mode);
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Play and pause are exclusive: pause shows only when the service is playing this playlist, so
   * playback of another playlist shows the play button.
   */
  private void updatePlayPauseButtons(boolean playing) {
    playing = (playing && isPlayingThisPlaylist());
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility((playing) ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility((playing) ? View.VISIBLE : View.GONE);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Receives the playlist manager's results. LOADED and EXPANDED both keep the current repeat mode
   * and the effective shuffle order, adopt the manager's playlist, sync it with the service and
   * refresh the list. NOT_LOADED falls back to expanding from resources, and an expansion error
   * stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean playThisPlaylist = false;
      if ("com.mivorio.dev396765.app392115.Radio86598.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before the playlist is replaced: the new list also goes to the service when the
        // service has no playlist or holds the same one. A missing service means false.
        if (audioService == null || (audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSamePlaylist(playlist)))
        {
          playThisPlaylist = false;
        } else {
          playThisPlaylist = true;
        }

        Playlist.RepeatMode repeatMode =
            playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
        Playlist loadedPlaylist = Radio86598_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playbackOrder;
          syncServicePlaylist(playlist);

          refreshList();
          // A loaded playlist is saved again through the manager, after the list has been
          // refreshed.
          savePlaylist();

          if (playThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updateNowPlayingUi();
          // Resumes blinking when the service is paused on this playlist, just as
          // onServiceConnected does.
          if (audioService != null && isPlayingThisPlaylist()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev396765.app392115.Radio86598.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
        expandPlaylist();
      } else if ("com.mivorio.dev396765.app392115.Radio86598.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
        if (audioService == null || (audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSamePlaylist(playlist)))
        {
          playThisPlaylist = false;
        } else {
          playThisPlaylist = true;
        }

        Playlist.RepeatMode repeatMode =
            playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode playbackOrder = getPlaybackOrder();
        Playlist loadedPlaylist = Radio86598_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playbackOrder;
          syncServicePlaylist(playlist);

          refreshList();

          if (playThisPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // The refresh animation started by expandPlaylist stops here whether or not the expanded
        // playlist arrived.
        stopRefreshAnimation();
      } else if ("com.mivorio.dev396765.app392115.Radio86598.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("com.mivorio.dev396765.app392115.Radio86598.PlaylistManager.broadcast.ERROR".equals(action)) {
        String sstatus = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
        if (sstatus != null) {
          // A status name that is not a PlaylistStatus constant makes valueOf throw
          // IllegalArgumentException.
          PlaylistStatus pstatus = PlaylistStatus.valueOf(sstatus);
          switch (pstatus) {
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
   * Receives audio service broadcasts and ignores all of them unless the service plays this
   * playlist, so another playlist's playback never changes these controls.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingThisPlaylist()) {
        return;
      }

      if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
        String sstate = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
        intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState constant name; valueOf throws for any other
        // name.
        AudioService.PlaybackState playbackState =
            AudioService.PlaybackState.valueOf(sstate);
        switch (playbackState) {
          // Preparing shows the new track's title, switches to the pause button before playback
          // starts, stops the blink and resets the progress to 0:00.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (titleBlinker != null && timeCurrentView != null) {
              titleBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Playing:
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            if (titleBlinker != null && timeCurrentView != null) {
              titleBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            break;
          // Stopped resets the position and buttons and blanks a shown track title. A title equal
          // to the no_track placeholder is kept.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (titleBlinker != null && timeCurrentView != null) {
              titleBlinker.stop();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          // Paused switches back to the play button and starts the blink that marks the paused
          // time.
          case Paused:
            updatePlayPauseButtons(false);
            if (titleBlinker != null) {
              titleBlinker.start();
            }
            break;
          default:
            break;
        }

        // The rows are redrawn after each state change so that the per-row playing indicators
        // follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position extra defaults to 0, shown as the start time.
          int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setTimeText(TimeFormatter.format(seekPosition));
        } else {
          int seekPosition = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(seekPosition));
        }
      } else if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track placeholder. Non-empty text arriving while stopped with a
        // real title showing blanks the title, matching the Stopped handling.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else {
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null &&
              !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
        String msg = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
        if (msg != null) {
          // Error messages are shown in the title line; a null message leaves the title unchanged.
          setTrackTitle(msg);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Background reconciliation of cache entries with the playlist. The owner field must be set
   * before execute, because the task reads the owner's playlist and services from the worker
   * thread. onPostExecute redraws the list only when something changed and the task was not
   * cancelled.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    Radio86598 owner;

    @Override
    protected void onPostExecute(Boolean result) {
      if (!isCancelled() && result && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Boolean doInBackground(Object[] params) {
      boolean changed = false;
      if (owner.playlist != null && owner.cacheService != null) {
        // Cached flags are only kept on Wi-Fi with the file present, and queued downloads only
        // start while connected. For example, a cached track on mobile data loses its flag even
        // though its file exists.
        boolean isWifi = NetworkState.isWifi();
        boolean isDownloadAllowed = NetworkState.isConnected();
        if (owner.audioService != null) {
          boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
          // When another playlist is playing, the current track is an empty item, and each
          // isCurrentTrack test is made against it.
          AudioItem currentTrack = (playingThisPlaylist)
              ? owner.audioService.getCurrentItem()
              : AudioItem.empty();
          int n = owner.playlist.size();
          for (int i = 0; i < n; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isCurrentTrack = item.matches(currentTrack);
              if (owner.cacheService.hasItem(uri)) {
                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                // A flagged entry keeps its flag only on Wi-Fi with the file present. An unflagged
                // DOWNLOADED entry is flagged under the same condition and reset to NONE
                // otherwise.
                if (cacheItem.cached) {
                  if (!(isWifi && owner.cachedFileExists(cacheItem.fileName))) {
                    owner.cacheService.setItemFlag(uri, false);
                    changed = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (isWifi && owner.cachedFileExists(cacheItem.fileName)) {
                    owner.cacheService.setItemFlag(uri, true);
                  } else {
                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // Queued items start downloading only if they are downloadable and not live.
                // PLAYING or STREAMING marks on anything other than this playlist's current track
                // are turned into STOPPED.
                if (isDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    owner.cacheService.startDownload(item.uri);
                  }
                } else if ((state == CacheItem.CacheState.PLAYING ||
                    state == CacheItem.CacheState.STREAMING) &&
                    (!playingThisPlaylist || !isCurrentTrack))
                {
                  owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current track's entry mirrors the service: STREAMING or PLAYING while playing,
              // PAUSED while paused; a stopped service leaves it as it is.
              if (playingThisPlaylist && isCurrentTrack) {
                if (owner.audioService.isPlaying()) {
                  if (owner.audioService.isStreaming()) {
                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (owner.audioService.isPaused()) {
                  owner.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Without an audio service only the cached flags are reconciled. Entries that need no
          // change skip the changed flag through continue, so only actual updates cause a redraw.
          int n = owner.playlist.size();
          for (int i = 0; i < n; i++) {
            if (isCancelled()) {
              break;
            }
            AudioItem item = owner.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              if (owner.cacheService.hasItem(uri)) {
                CacheItem cacheItem = owner.cacheService.getCacheItem(uri);
                if (cacheItem.cached) {
                  if (isWifi && owner.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  owner.cacheService.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (isWifi && owner.cachedFileExists(cacheItem.fileName)) {
                    owner.cacheService.setItemFlag(uri, true);
                  } else {
                    owner.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      return changed;
    }
  }
}

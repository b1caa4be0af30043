/*
 * Runs a radio screen that shows a playlist in a RecyclerView, drives playback through a bound
 * AudioService, and manages per-track caching, ringtone setting, sharing and track-info dialogs.
 * onStart binds the audio and cache services and registers local broadcast receivers, and onStop
 * undoes each of these, so service calls in between are guarded by null or bound checks. The
 * playlist is either built straight from string-array resources or, when expandable, loaded,
 * expanded and saved by Radio76545_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver
 * and swap in the new list. Playback state comes back through AudioServiceReceiver, which updates
 * the title, time, play/pause buttons, blinking time text and list rows, but only while the
 * service plays this activity's own playlist. Sound-setting requests pass through write-settings
 * and storage permission prompts, carrying the chosen type and track in pendingRequestCode and
 * pendingSoundType until a result callback resumes them.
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
import android.graphics.Color;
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

public class Radio76545
    extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sDefaultEnabled = true;
    /**
     * One checker shared by every instance of the screen; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds -1 until onCreate fills it from AppUtils.getThemeId; both share paths pass it to
     * AppUtils.getAppName when they fall back to the app name.
     */
    int defaultIconRes = -1;
    /**
     * Both hold -1 when no sound request is waiting. Otherwise pendingRequestCode carries the
     * sound type code (1 ringtone, 2 notification, 3 alarm, as mapped in setSoundWithPermission)
     * and pendingSoundType the track position, kept across permission dialogs until a result
     * callback uses or clears them.
     */
    private int pendingRequestCode = -1;
    private int pendingSoundType = -1;
    /**
     * Read again from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Last text passed to setTrackTitle; saved in instance state, and compared with the no_track
     * string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * Created on first use by showToast and then reused for every later message.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Starting tint for the controls; applyToolbarColors keeps this value when it is given white
     * and the theme has no toolbar_theme attribute.
     */
    private int themeColor = 0xDFFFFFFF;
    private int themeColorDark = 0xDFFFFFFF;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheService cacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called; onStart binds only when both are false, so a bind still in flight
     * is not repeated.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set when the cache service connects and cleared on disconnect or in onStop; onStart binds
     * again only while it is false.
     */
    private boolean cacheBound;
    private LocalBroadcastManager broadcastManager;
    /**
     * These flags gate both the context menu entries added in onCreateTrackContextMenu and the
     * actions run in onContextItemSelected, so an action is offered and performed under the same
     * condition.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = true;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Visibility the blinker applies on its next tick; flipped after each tick so the time text
     * alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction of the activity, so it posts to the main thread's looper; used
     * to run dialog work coming from callbacks.
     */
    private final Handler handler = new Handler();

    /**
     * Inflated body of the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * These fields hold the contents of the track info dialog: written by showTrackInfo, saved in
     * onSaveInstanceState and restored in onCreate, so a recreated dialog shows the same text at
     * the same scroll position.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info is being fetched; non-null from the context menu request until
     * showTrackInfo or a failure clears it, and a non-null value restored in onCreate makes that
     * method treat a fetch as in progress.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask infoTask;
    /**
     * Uri compared by isDifferentFromLastBad; declared volatile so a value written on another
     * thread is seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Screen rotation captured in onCreate from the default display; stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, or -1; consumed and reset to
     * -1 by whichever of onServiceConnected or refreshPlaylistView first finds both the service
     * and the playlist present.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the track resources allow expansion through the playlist manager; it chooses
     * between manager loading and building from resources, triggers saving in onStop and reloading
     * in onRestart, and is saved across recreation.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Set when the activity's state is retained for a configuration change and cleared again in
     * onPause.
     */
    private boolean configChanging;

    /**
     * startProgressPending remembers a refresh progress request made before the menu existed;
     * needRefreshAction decides whether the refresh item stays in the menu; both are saved across
     * recreation.
     */
    private boolean startProgressPending;
    private boolean needRefreshAction;
    /**
     * Refresh item captured by onCreateOptionsMenu; null while the menu is not built or the
     * refresh action is not needed, in which case showRefreshAction defers instead.
     */
    private MenuItem refreshMenuItem;

    /**
     * The list this screen shows; replaced by the service's instance when both represent the same
     * playlist, or by the manager's when a load or expansion finishes.
     */
    private Playlist playlist;
    private InfoTask htmlTask;

    /**
     * Receives the AudioService once bound; the binder carries a reference whose get() supplies
     * the service, and each later step checks that instance for null before use.
     */
    private ServiceConnection playerConnection = new ServiceConnection ()
    {
        @Override
        public void onServiceConnected (ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Refreshes title, time and buttons at once, then restarts the blinking time text if
            // the service is already paused on this playlist.
            updateNowPlayingUi();
            if (audioService != null && isPlayingThisPlaylist())
            {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }
            }

            // Reconciles playlists: a service with no or an empty playlist takes this activity's
            // list, while a service already holding the same logical playlist keeps its instance,
            // which the activity and adapter then adopt so current index and state live in one
            // object. A different non-empty playlist on the service is left untouched.
            if (playlist != null && audioService != null)
            {
                Playlist existing = audioService.getPlaylist();
                if (existing == null || 0 == existing.size())
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(existing))
                {
                    playlist = existing;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(existing);
                    }
                }

                // Pending auto-play runs only after the playlists are reconciled; an explicit
                // track from the intent takes precedence over autoPlayPending, which plays track
                // 0, and both requests are cleared so each fires once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected (ComponentName className)
        {
            // Only the bound flag is reset here; audioService keeps its last reference until
            // onDestroy clears it.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service and sets its current data file before calling mergeAndDeleteCache
     * with this screen's own cache file name, keeping that order of calls.
     */
    private ServiceConnection cacheConnection = new ServiceConnection ()
    {
        @Override
        public void onServiceConnected (ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache("Radio76545_cache.dat");
        }

        @Override
        public void onServiceDisconnected (ComponentName className)
        {
            cacheBound = false;
            htmlTask = null;
        }
    };

    /**
     * Each tick shows or hides the current-time text according to blinkVisible and then flips it,
     * so the time blinks while the blinker runs; it is started on pause and stopped on preparing,
     * playing and stopped, which also force the text visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * Updates the seek bar and time once, then posts itself again 1000 ms later only while the
     * service reports playing, so the loop ends on its own after pause or stop. It reschedules on
     * whichever view is used: the seek bar when set, otherwise the time text.
     */
    private Runnable progressTicker = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();
                    // -1 is treated as no position: the bar is given -1 as it is and the time text
                    // reads 0:00.
                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressTicker, 1000);
                    }
                }
                else
                {
                    // Without a seek bar the same update runs on the time text alone.
                    int pos = audioService.getPosition();
                    if (pos != -1)
                    {
                        setCurrentTime(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
        }
    };

    /**
     * Background pass that reconciles the cache service's entry for every playlist item with the
     * files on disk and with live playback, returning true when any entry changed so onPostExecute
     * can refresh the rows. It reads everything through its activity field, which has to be set
     * before execute, and checks isCancelled between items so the cancel in onStop ends the loop
     * early.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio76545 activity;

        @Override
        protected Object doInBackground (Object[] params)
        {
            boolean updated = false;
            // Without both a playlist and the cache service nothing is checked and the result
            // stays false.
            if (activity.playlist != null && activity.cacheService != null)
            {
                // Network state is sampled once for the whole pass, so every item is judged
                // against the same Wi-Fi and connection values.
                boolean wifi = NetworkState.isWifi();
                boolean online = NetworkState.isConnected();
                if (activity.audioService != null)
                {
                    // When the service is on another playlist, currentItem is AudioItem.empty()
                    // and isSamePlaylist is false, so the playback-status step further down is
                    // skipped for every row.
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = activity.playlist.size();
                    for (int index = 0;index < cnt && !isCancelled();++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached entry stays cached only while Wi-Fi is up and its file
                                // exists according to cacheFileExists; otherwise the cached flag
                                // is cleared and the pass counts as a change.
                                if (cacheItem.cached)
                                {
                                    boolean cacheValid = wifi && activity.cacheFileExists(cacheItem.fileName);
                                    if (!cacheValid)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    // An uncached entry in DOWNLOADED state is promoted to cached
                                    // when the same Wi-Fi and file check passes, otherwise reset
                                    // to NONE; either way the row changed.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean cacheValid = wifi && activity.cacheFileExists(cacheItem.fileName);
                                        if (cacheValid)
                                        {
                                            activity.cacheService.setItemFlag(uri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }

                                // The state used here is the one read before the flag updates
                                // above. A QUEUED entry restarts its download when the device is
                                // online; otherwise a PLAYING or STREAMING entry is marked STOPPED
                                // unless it is the service's current track on this playlist.
                                CacheItem.CacheState state = cacheItem.state;
                                boolean restartDownload = online && state == CacheItem.CacheState.QUEUED;
                                if (restartDownload)
                                {
                                    // Live streams and non-downloadable items stay QUEUED without
                                    // a restart.
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                }
                                else
                                {
                                    boolean killPlayer = state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING;
                                    killPlayer = killPlayer && (!isSamePlaylist || !isCurrentTrack);
                                    if (killPlayer)
                                    {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // For the service's current track the cache status mirrors the player:
                            // STREAMING or PLAYING while playing, depending on isStreaming, and
                            // PAUSED while paused; any other player state leaves the entry as it
                            // is.
                            if (isSamePlaylist && isCurrentTrack)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    newState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

                                    activity.cacheService.setItemStatus(uri, newState);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the file checks run, and no playback
                    // status is written.
                    int cnt = activity.playlist.size();
                    for (int index = 0;index < cnt && !isCancelled();++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.hasItem(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached)
                                {
                                    boolean cacheValid = wifi && activity.cacheFileExists(cacheItem.fileName);
                                    if (!cacheValid)
                                    {
                                        activity.cacheService.setItemFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean cacheValid = wifi && activity.cacheFileExists(cacheItem.fileName);
                                        if (cacheValid)
                                        {
                                            activity.cacheService.setItemFlag(uri, true);
                                        }
                                        else
                                        {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService serv = activity.cacheService;
                }
            }

            // The boolean is boxed on return, and onPostExecute casts it back to Boolean.
            return updated;
        }

        @Override
        protected void onPostExecute (Object result)
        {
            Boolean updated = (Boolean) result;
            // A cancelled task skips the refresh; otherwise the whole adapter is redrawn, and only
            // when some entry changed.
            if (!isCancelled())
            {
                if (updated && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled ()
        {

        }
    }

    /**
     * Static entry point that forwards to the private showTrackInfo, letting classes in the same
     * package deliver a fetched result to a given activity.
     */
    static void showTrackInfoOf(Radio76545 radio, AudioItem item, TrackInfo info)
    {
        radio.showTrackInfo(item, info);
    }

    /**
     * This and the two reset helpers below store their cleared value in the given activity and
     * return that same value, 0 or null, so a caller can use the call as an expression.
     */
    static int resetTrackInfoScroll(Radio76545 radio)
    {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio76545 radio)
    {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio76545 radio)
    {
        radio.infoTask = null;
        return null;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the path the service
     * builds for it exists on disk; a null service or empty name returns false without touching
     * the file system.
     */
    private boolean cacheFileExists (String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * A null TelephonyManager counts as phone-capable; only a device reporting PHONE_TYPE_NONE
     * does not, which blocks ringtones in setAsSound and hides the ringtone entry in the context
     * menu.
     */
    private boolean isPhoneCapable ()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Only the fully mounted state counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted ()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Maps a RingtoneManager type constant to its display string for messages; any other value
     * throws IllegalArgumentException, so callers must pass one of the three types.
     */
    private String soundTypeName (int soundType)
    {
        int resId;
        switch (soundType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
            break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
            break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
            break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Lowercases the literal and appends a suffix, giving radio_event.
     */
    private static String getEventName ()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index, a non-live item and, for
     * ringtones, a phone-capable device; the first failure shows a toast and stops. Only when all
     * pass is SetRingtoneService started, with its outcome broadcast later to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type)
    {
        if (isExternalStorageMounted())
        {
            if (playlist != null)
            {
                // An out-of-range index yields null here instead of reaching getItem, and ends in
                // the could-not-get-item toast.
                AudioItem audioItem = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        // Live streams are refused with a message naming the requested sound type.
                        String message = getString(R.string.unable_to_set_live_stream, soundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones are refused on devices without telephony, while notification and
                    // alarm sounds are still allowed.
                    if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The three extras give the service the item, the playlist folder it lives in
                    // and the RingtoneManager type.
                    Intent notifyIntent = new Intent(this, SetRingtoneService.class);
                    notifyIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", audioItem);
                    notifyIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    notifyIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(notifyIntent);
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
        }
        else
        {
            String message = getString(R.string.unable_to_set_no_external_storage, soundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Takes a sound type code (1 ringtone, 2 notification, 3 alarm) and a track position, and runs
     * the request once WRITE_EXTERNAL_STORAGE is granted. Both values are stored first because the
     * permission prompts finish asynchronously; the type code doubles as the permission request
     * code, so onRequestPermissionsResult can tell which sound was asked for.
     */
    private void setSoundWithPermission(int type, int index)
    {
        pendingRequestCode = type;
        pendingSoundType = index;

        // Not yet granted: either explain first or ask directly; in both cases the work resumes in
        // onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // The platform returns true here after an earlier denial that did not block future
            // prompts, which is when the explanation dialog is shown.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested again if they accept.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener ()
                        {
                            @Override
                            public void onClick (DialogInterface dialog, int which)
                            {
                                // Only the positive button asks again, using the stored type as
                                // request code; the negative button, any other button and a cancel
                                // all clear the pending request.
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio76545.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                    break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                    break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingSoundType = -1;
                                    break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener ()
                        {
                            @Override
                            public void onCancel (DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Already granted: the code is mapped to its RingtoneManager type and the sound is set
            // at once. An unknown code does nothing, and the pending pair is cleared in every
            // case.
            switch (type)
            {
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }

            pendingRequestCode = -1;
            pendingSoundType = -1;
        }// if
    }
    // setSoundWithPermission

    private void setCurrentTime(String timeText)
    {
        // Looks the time view up lazily and caches it; when the layout has no such view the text
        // is dropped without error.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }


        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTrackTitle (String text)
    {
        // statusText is recorded before the view lookup, so it is kept for saved state and later
        // comparisons even when the view is missing.
        statusText = text;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks the track current in the playlist, then, if the adapter has an item there and the
     * service is bound, hands the playlist to the service and starts it with a play intent
     * carrying the index. Without a service the current index still moves but nothing plays.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Context context = this;
            Class<?> cls = audioService.getClass();
            // The play action and target class both come from the bound service instance.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, context, cls);
            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // Dropping the cached title view makes the next updateNowPlayingUi call setTrackTitle
            // again, since that method sets the title only while the view reference is null.
            trackTitleView = null;

            // If the connection is not up yet, binds with the same intent and leaves the refresh
            // to onServiceConnected; otherwise the display is refreshed now.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * The playlist is handed to the manager through its static setter before startService, so it
     * is in place when the SAVE request with the playlist file name is sent.
     */
    private void savePlaylistFile ()
    {
        Context context = this;
        Class<?> cls = Radio76545_PlaylistManager.class;
        Intent plIntent = new Intent("com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.action.SAVE", null, context, cls);
        plIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio76545_playlist.json" );
        Radio76545_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plIntent);
    }

    /**
     * Shows pause and hides play only when showPlay is true and the service is on this playlist;
     * in every other case play is visible and pause gone. For example, a call with true while the
     * service plays another list still shows play.
     */
    private void updatePlaybackControls(boolean showPlay)
    {
        boolean isSamePlaylist = (showPlay && isPlayingThisPlaylist());
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isSamePlaylist)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isSamePlaylist)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing unless the service is bound and on this playlist. With a current track it fills
     * the title (only if the view is not cached), sets the time from getPosition with -1 shown as
     * 0:00, and starts the one-second ticker while playing; without one it shows 0:00. The buttons
     * are set last from isPlaying.
     */
    private void updateNowPlayingUi ()
    {
        if (audioService != null && isPlayingThisPlaylist())
        {
            String defaultTimeText = "0:00";
            if (audioService.hasCurrentTrack())
            {
                if (trackTitleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                String timeText = pos != -1 ? TimeFormatter.format(pos) : defaultTimeText;
                setCurrentTime(timeText);

                if (audioService.isPlaying())
                {
                    if (timeCurrentView != null)
                    {
                        timeCurrentView.postDelayed(progressTicker, 1000);
                    }
                }
            }
            else
            {
                setCurrentTime(defaultTimeText);
            }

            updatePlaybackControls(audioService.isPlaying());
        }
    }

    /**
     * Compares with isSamePlaylist rather than by reference, so a reloaded copy of the same
     * playlist still counts; false whenever either side is missing.
     */
    private boolean isPlayingThisPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Opaque white, 0xFFFFFFFF, the same value as Color.WHITE, means use the theme: the primary
     * color of the toolbar_theme style becomes themeColor, or themeColor keeps its previous value
     * when the attribute is absent. Any other color is used directly. themeColorDark starts equal
     * and takes the style's secondary color when the style exists; the play, pause and stop icons
     * are then tinted and the title and time text recolored with themeColor.
     */
    private void applyToolbarColors(int color)
    {
        int tmpColor = color;
        if (tmpColor == 0xFFFFFFFF)
        {
            int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (0 != themeRes)
            {
                Context themeStyle = ThemeUtils.getThemedContext(this, themeRes);
                tmpColor = ThemeUtils.getPrimaryColor(themeStyle);
                themeColor = tmpColor;
            }
        }
        else // if tmpColor == 0xFFFFFFFF
        {
            themeColor = tmpColor;
        }

        themeColorDark = themeColor;

        int themeRes = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (0 != themeRes)
        {
            Context themeStyle = ThemeUtils.getThemedContext(this, themeRes);
            themeColorDark = ThemeUtils.getSecondaryColor(themeStyle, themeColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
        {
            playView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
        {
            pauseView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setTextColor(themeColor);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {
            timeCurrentView.setTextColor(themeColor);
        }

        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null)
        {
            stopView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * One named preference file for the shuffle and repeat modes, separate from the
     * activity-private file used by saveListPosition.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A saved PLAYLIST_MODE wins; without one the mode comes from the playlist, then the service,
     * then SEQUENTIAL. A stored string naming no ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to the service and the playlist when present and persists it under
     * REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode (Playlist.RepeatMode newRepeatMode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(newRepeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", newRepeatMode.name());
                // commit writes the change synchronously before returning.
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Before API 23 there is no runtime write-settings grant, so it returns true there.
     */
    private boolean canWriteSettings ()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * Stores the request the same way setSoundWithPermission does, then asks the user to open the
     * system write-settings screen. Confirming launches that screen with request code 50, and
     * onActivityResult resumes the request if the permission is now held; every other outcome
     * clears the pending pair.
     */
    private void requestWriteSettingsThenSet(final int soundType, final int trackIndex)
    {
        pendingRequestCode = soundType;
        pendingSoundType = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener ()
                {
                    @Override
                    public void onClick (DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri points the settings screen at this application's
                                // own entry.
                                intent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
                                startActivityForResult(intent, 50);
                            break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            break;
                            default:
                                pendingRequestCode = -1;
                                pendingSoundType = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener ()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingSoundType = -1;
                    }
                });
    }

    /**
     * One click listener serves both buttons, so it tells them apart by the which argument; back
     * presses and outside taps reach onCancelListener instead.
     */
    private void showPermissionDialog (String message,
                                       final DialogInterface.OnClickListener listener,
                                       final DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AlertDialog alertDialog = builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(onCancelListener)
                .create();

        alertDialog.show();
    }

    /**
     * Null or empty text shows nothing. A single Toast is created with empty text and reused, so a
     * new message updates it in place rather than creating another.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds the listening-to text for a track: the title, then artist, album and year in
     * parentheses joined by commas, skipping empty ones, then the uri for remote items. For
     * example title Song, artist A, no album and year 1999 gives Song (A, 1999); a remote item
     * adds a space and its uri. An item without a title uses its uri alone, and a null item leaves
     * an empty name inside the format string.
     */
    private String formatTrackLabel (AudioItem item)
    {
        String trackName = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;

                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    trackName = trackTitle + " (";
                    if (hasArtist)
                    {
                        trackName += trackArtist;
                        if (hasAlbum)
                        {
                            trackName += ", " + trackAlbum;
                        }
                        if (hasYear)
                        {
                            trackName += ", " + trackYear;
                        }
                    }
                    else if (hasAlbum)
                    {
                        trackName += trackAlbum;
                        if (hasYear)
                        {
                            trackName += ", " + trackYear;
                        }
                    }
                    else if (hasYear)
                    {
                        trackName += trackYear;
                    }

                    trackName += ")";
                }
                else
                {
                    trackName = trackTitle;
                }

                if (item.isRemote())
                {
                    // The separating space is added only when text precedes the uri.
                    if (trackName.length() > 0)
                    {
                        trackName += " ";
                    }

                    trackName += item.uri;
                }
            }
            else
            {
                String path = item.uri;
                if (path != null && path.length() > 0)
                {
                    trackName = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackName);
    }


    /**
     * Sets up the screen in a fixed order: inflate the controls stub, wire buttons and list,
     * restore saved dialog and refresh state, read the auto-play request, then obtain the
     * playlist. The playlist step needs the restored flags, because a restored track-info dialog
     * or pending fetch changes the maximum age passed to loadPlaylist.
     */
    @Override
    public void onCreate (Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio76545_activity_title);

        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null)
        {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID makes the inflated view keep the id from its own layout instead of receiving
            // the stub's id; if inflation returns no view the stub is hidden.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View view = musicControls.inflate();
            if (view == null)
            {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not cached, then registered with this activity, whose
        // onClick dispatches by view id.
        playButton = playButton != null ? playButton : (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        pauseButton = pauseButton != null ? pauseButton : (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        stopButton = stopButton != null ? stopButton : (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // The layout manager is kept in a field because saveListPosition and restoreListPosition
        // read and set its scroll position.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultIconRes == -1)
        {
            defaultIconRes = AppUtils.getThemeId(this);
        }

        boolean needProgress = false;

        // A saved bundle brings back an open or pending track-info dialog, the title text and the
        // refresh-action flags; a restored pendingTrackItem sets needProgress.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // These key names must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
            {
                needProgress = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            // The scroll offset defaults to 0 when the key is absent.
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, the playlist is obtained now; otherwise the
        // running load reports back through PlaylistManagerReceiver once onStart has registered
        // it.
        boolean loadingPlaylist = Radio76545_PlaylistManager.isLoading(this);
        if (!loadingPlaylist)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76545_track_types, R.array.Radio76545_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // An expandable playlist is requested with a maximum age of 0 while a track-info
                // dialog is being restored or fetched, and 86400000 ms, which is 24 hours,
                // otherwise; the result arrives as a broadcast.
                long deltaSecs = showingTrackInfo || needProgress ? 0L : 86400000L;
                loadPlaylist(deltaSecs);
            }
            else
            {
                // A fixed playlist is built straight from the four string arrays with the resolved
                // shuffle mode, repeat off and this class as owner, then shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio76545/radio_playlist_20";
                builder = builder.fromResources(this, R.array.Radio76545_track_files,
                        R.array.Radio76545_track_titles,
                        R.array.Radio76545_track_descriptions,
                        R.array.Radio76545_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // With a load already running, expandability is worked out only on a fresh start,
            // since a recreated activity restored it from saved state; a running expansion shows
            // the refresh progress, deferred until the menu exists.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio76545_track_types, R.array.Radio76545_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean expanding = Radio76545_PlaylistManager.isExpanding(this);
            if (expanding)
            {
                showRefreshAction();
            }
        }
        // Hardware volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The content ad is loaded into its layout here and again by onDelayedAdLoad.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // A null display leaves displayRotation at -1.
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Starts from the theme colors; onToolbarSwatchReady may recolor the controls later.
        applyToolbarColors(0xFFFFFFFF);
    }
    // onCreate


    @Override
    public boolean onCreateOptionsMenu (Menu menu)
    {
        // Inflates the menu, then pins or removes the share item and keeps or removes the refresh
        // item. When a refresh was requested before the menu existed, startProgressPending is set
        // and the captured item is expanded now, completing the deferral made by
        // showRefreshAction.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (share != null)
            {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending)
            {
                showRefreshAction();
            }
        }
        else
        {
            refreshMenuItem = null;
            // Without a refresh action the item is removed and the field cleared, so
            // showRefreshAction keeps deferring instead of expanding.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    // onCreateOptionsMenu


    @Override
    public boolean onPrepareOptionsMenu (Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // Returns true for the items handled here and otherwise defers to the superclass. The
        // shuffle items never set handled, and the repeat items set it only when a playlist
        // exists, so those cases also reach the superclass.
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.share:
            {
                String chooserText = "";
                // Share text prefers the service's now-playing text, unless it is empty or the
                // no_track placeholder, followed by the uri for a remote item; failing that, the
                // formatted current playlist item; failing that, the app name.
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track)))
                    {
                        chooserText = getString(R.string.listening_to, text);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote())
                    {
                        if (chooserText.length() > 0)
                        {
                            chooserText += " ";
                        }
                        chooserText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Without a current service track, the playlist's own current item is
                    // described when it has one.
                    chooserText = formatTrackLabel(playlist.getCurrentItem());
                }

                if (chooserText.length() == 0)
                {
                    chooserText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultIconRes));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, chooserText);
                startActivity(sendIntent);

                handled = true;
            }
            break;

            case R.id.goto_current_track:
            {
                handled = true;
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            break;

            case R.id.refresh:
            {
                handled = true;
                // The list position is saved before expansion so refreshPlaylistView can scroll
                // the new list back to it.
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio76545");
                Analytics.trackEvent("Radio", "Refresh", null);
            }
            break;

            case R.id.stop:
            {
                handled = true;
                if (audioService != null)
                {
                    Context context = this;
                    Class<?> cls = audioService.getClass();
                    // The toolbar stop uses the same service stop action as the stop button.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, context, cls);
                    startService(stopIntent);
                }
            }
            break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Writes the mode into the activity's playlist and separately into the service's playlist,
     * which may be a different object, then persists it under PLAYLIST_MODE for getPlaylistMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = newShuffleMode;
        }

        // Updating the service's own playlist lets the running playback follow the change even
        // when the two playlists are different objects.
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null)
        {
            audioPlaylist.shuffleMode = newShuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", newShuffleMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Gives the manager a playlist built with name, modes and owner but without the resource
     * arrays, plus the four array ids, the save file name and SAVE_AFTER_EXPANDING. The refresh
     * progress is shown until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent plIntent = new Intent("com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio76545_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio76545/radio_playlist_20";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Playlist pl = builder.build();
        Radio76545_PlaylistManager.setCurrentPlaylist(pl);

        plIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76545_track_files);
        plIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76545_track_titles);
        plIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76545_track_descriptions);
        plIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76545_track_types);
        plIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio76545_playlist.json");
        plIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(plIntent);
        showRefreshAction();
    }

    /**
     * Asks the manager to load the saved playlist file within the given maximum age; the answer
     * comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds)
    {
        Context context = this;
        Class<?> cls = Radio76545_PlaylistManager.class;
        Intent plIntent = new Intent("com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.action.LOAD", null, context, cls);
        plIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio76545_playlist.json");
        plIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(plIntent);
    }

    /**
     * Creates the adapter on the first call and swaps the playlist into it afterwards, then
     * restores the saved scroll position. If the service is bound, a pending auto-play starts only
     * when the service is stopped, or paused on another playlist, so a service already playing is
     * never interrupted; the explicit track is cleared even when it did not play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio76545);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll is restored after the adapter holds the playlist, so the saved row exists to
        // scroll to.
        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // For example, with the service paused on another list the requested track starts,
                // while paused on this same list it stays paused.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                {
                    playTrack(0);
                }
            }
            else
            {
                // With no auto-play request there is nothing more to do.
                return;
            }
            autoPlayPending = false;
        }
    }

    // Hands the given playlist to the audio service, keeping the service's current track and state.
    private void syncServicePlaylist (Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            // A service without a playlist just receives the new one and player type 3.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service's playlist is a separate object, the new playlist inherits its
                // current track; if it is a different logical playlist the method returns and the
                // service keeps what it has.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service's index is trusted only while it still points at the service's
                    // current item; otherwise that item is searched in the new list, by item and
                    // then by uri. Example: a stale index 4 is replaced by the item's position in
                    // the new list, say 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // When both lookups give -1, or no current item exists, the new playlist's
                    // current index is left unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so the new playlist reports the same
                // playing, paused or stopped state.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * state and current index, in the activity's private preferences; restoreListPosition reads
     * back only the row.
     */
    private void saveListPosition ()
    {
        if (layoutManager != null)
        {
            int firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPos == RecyclerView.NO_POSITION)
            {
                firstPos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", firstPos);

                    if (playlist != null)
                    {
                        // The state is stored by enum name so it can be read back with valueOf.
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in startProgressPending so onCreateOptionsMenu expands it later.
     */
    private void showRefreshAction()
    {
        boolean startWhenReady = false;
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        else
        {
            startWhenReady = true;
        }
        startProgressPending = startWhenReady;
    }

    /**
     * Collapses the item if present and always clears a deferred request, so a stale one is not
     * replayed after restart.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressPending = false;
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * On return to a stopped screen with an expandable playlist, the ad is refreshed and the
     * playlist is expanded again or reloaded with a 24-hour maximum age, depending on the
     * manager's last status; other statuses change nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Radio76545_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics ()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics ()
    {
        return getString(R.string.Radio76545_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor ()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled ()
    {
        return true;
    }

    @Override
    protected void onUserLeaveHint ()
    {
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. The
     * permission is checked directly rather than through resultCode, and when held the stored
     * request resumes through setSoundWithPermission; otherwise it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingSoundType != -1)
                    {
                        setSoundWithPermission(pendingRequestCode, pendingSoundType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingSoundType = -1;
                }
            break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Request codes 1 to 3 are the sound type codes used by setSoundWithPermission; a grant runs
     * setAsSound with the stored track position. A denial or an empty result array does nothing.
     */
    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_RINGTONE);
                }
            break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_NOTIFICATION);
                }
            break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingSoundType, RingtoneManager.TYPE_ALARM);
                }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }// requestCode

        // The pending pair is cleared after every result, including codes handed to the
        // superclass.
        pendingRequestCode = -1;
        pendingSoundType = -1;
    }// onRequestPermissionsResult

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Saves the track-info dialog contents, the fetch in progress, the refresh flags and the title
     * so onCreate can rebuild them. The scroll offset is read from the live dialog only while it
     * is showing; otherwise no offset is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState (Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
        {
            // The item is written only when present, so the key is absent otherwise and onCreate
            // reads null.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume ()
    {
        super.onResume();
    }

    @Override
    public void onPause ()
    {
        super.onPause();

        // The list position is saved on every pause, so it is current whenever restoreListPosition
        // runs.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Sets configChanging when the framework retains state for a configuration change; onPause
     * resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service unless bound or already requested, binds the cache service unless
     * bound, and registers three local receivers, each behind a null check so repeated starts do
     * not register twice. onStop releases all of these.
     */
    @Override
    public void onStart ()
    {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        boolean shouldBind = !serviceBound && !bindRequested;
        if (shouldBind)
        {
            bindRequested = true;
            // Binds with a START intent carrying player type 3; BIND_AUTO_CREATE creates the
            // service when it is not running.
            Intent startIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // All five playback actions share one receiver, which branches on the action string.
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes from any service already known; a fresh bind refreshes again in
        // onServiceConnected.
        updateNowPlayingUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels any cache sync,
     * unbinds both services, unregisters the receivers and drops cached views. bindRequested is
     * reset with serviceBound so the next onStart binds again.
     */
    @Override
    public void onStop ()
    {
        super.onStop();

        if (playlistExpandable && !Radio76545_PlaylistManager.isSaving(this))
        {
            savePlaylistFile();
        }

        // The cancel also interrupts a running pass, and the task checks isCancelled between
        // items.
        CacheSyncTask task = cacheSyncTask;
        if (task != null)
        {
            task.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            unbindService(playerConnection);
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

        // The cached title and seek bar views are dropped so they are looked up again after a
        // restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }
    // onStop

    @Override
    public void onDestroy ()
    {
        // Cancels a running track-info fetch and drops the pending item and the service reference
        // before the activity goes away.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad ()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Dispatches by view id. Play hands this playlist to the service and starts it at the
     * playlist's current index, or 0 without a playlist; pause and stop send the service's own
     * actions. Previous and next go through the service only when it is on this playlist.
     */
    @Override
    public void onClick (View v)
    {
        if (null == v)
        {
            return;
        }

        int id = v.getId();

        if (id == R.id.play)
        {
            // Play needs a bound service; a tap before the connection is up does nothing.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Context context = this;
                Class<?> cls = audioService.getClass();
                Intent playIntent = new Intent(audioService.getPlayAction(), null, context, cls);
                playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio76545");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Context context = this;
                Class<?> cls = audioService.getClass();
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, context, cls);
                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Context context = this;
                Class<?> cls = audioService.getClass();
                Intent stopIntent = new Intent(audioService.getStopAction(), null, context, cls);
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingThisPlaylist())
            {
                Context context = this;
                Class<?> cls = audioService.getClass();
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, context, cls);
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                // Without the service on this playlist, previous and next only move the playlist's
                // current index and redraw the rows; nothing starts playing.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Context context = this;
                Class<?> cls = audioService.getClass();
                Intent nextIntent = new Intent(audioService.getNextAction(), null, context, cls);
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE from the resolved current mode, with a toast
            // naming the new mode.
            Playlist.ShuffleMode shuffleMode = getPlaylistMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing playlist or
            // mode counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                }
                break;
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
                break;
            }
        }
    }
    // onClick

    @Override
    public final void onItemClick(int position)
    {
        // Row taps play that row; negative positions are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio76545");
    }

    @Override
    protected boolean isDetailActivity ()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray ()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable ()
    {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady (int primaryColor, int textColor)
    {
        if (primaryColor != Color.WHITE)
        {
            toolbarColor = primaryColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null)
            {
                ll.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    /**
     * Context items carry the track position as item id and the action as group id, as added in
     * onCreateTrackContextMenu. Groups handled here return true even when their checks fail and
     * nothing happens; unknown groups and an id of -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position != -1)
        {
            switch (item.getGroupId())
            {
                case 1:
                    // Sound types need write-settings access on API 23 and later; without it the
                    // request first detours through the system settings screen, then the storage
                    // permission check.
                    if (canSetRingtone)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(1, position);
                        }
                    }
                break;
                case 2:
                    if (canSetNotification)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(2, position);
                        }
                    }
                break;
                case 3:
                    if (canSetAlarm)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, position);
                        }
                        else
                        {
                            requestWriteSettingsThenSet(3, position);
                        }
                    }
                break;
                case 4:
                    if (canShare)
                    {
                        // A missing playlist or item shows an error toast and breaks out of the
                        // switch, still returning true.
                        String chooserText = "";
                        if (playlist != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                chooserText = formatTrackLabel(audioItem);
                                if (chooserText.length() == 0)
                                {
                                    chooserText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultIconRes));
                                }
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            break;
                        }

                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, chooserText);
                        startActivity(sendIntent);
                    }
                break;
                case 6:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            // The item is stored before showDialog because showing the progress
                            // dialog runs onPrepareDialog, which reads pendingTrackItem to start
                            // the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                }
                break;
                case 11:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        // Download-and-play accepts only downloadable non-live items. A PLAY
                        // intent for this track, with playlist id, manager prefix and title, is
                        // wrapped in a PendingIntent and handed over with the download request.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            int alarmCode = RequestCodes.next();
                            Playlist pl = playlist;
                            String trackTitle = audioItem.title;

                            Context context = this;
                            Class<?> cls = AudioService.class;
                            Intent playIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY", null, context, cls);
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);

                            if (pl != null)
                            {
                                String playlistId = pl.id;
                                playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", playlistId);
                            }
                            String prefix = Radio76545_PlaylistManager.getPrefix();
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                            if (trackTitle != null && !trackTitle.isEmpty())
                            {
                                playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", trackTitle);
                            }

                            String filename = "Radio76545_playlist.json";
                            // A second PendingIntent, for loading the playlist file, travels
                            // inside the play intent; each PendingIntent gets its own request code
                            // from RequestCodes.next(), since the system also matches
                            // PendingIntents by request code.
                            Intent plIntent = Radio76545_PlaylistManager.createLoadIntent(this, filename);
                            PendingIntent plPendingIntent = PendingIntent.getService(this, RequestCodes.next(), plIntent, 0);
                            playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT", plPendingIntent);

                            PendingIntent pendingIntent = PendingIntent.getService(this, alarmCode, playIntent, 0);
                            if (pendingIntent != null)
                            {
                                // With the cache service bound it is called directly; otherwise
                                // the same request goes out as a DOWNLOAD intent with AUTOPLAY
                                // true and the play PendingIntent.
                                if (cacheService != null)
                                {
                                    cacheService.download(audioItem.uri, false, true, pendingIntent);
                                }
                                else
                                {
                                    context = getApplicationContext();
                                    cls = AudioCacheService.class;
                                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, context, cls);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Radio", "Play", "Radio76545");
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        // Download only: the same item checks, and AUTOPLAY false in the intent
                        // fallback.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                        {
                            if (cacheService != null)
                            {
                                cacheService.startDownload(audioItem.uri);
                            }
                            else
                            {
                                Context context = getApplicationContext();
                                Class<?> cls = AudioCacheService.class;
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, context, cls);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;
                case 13:
                    if (playlist != null)
                    {
                        // Cancelling needs the bound cache service; there is no intent fallback.
                        if (cacheService != null)
                        {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null)
                            {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                    }
                break;
                case 14:
                case 15:
                {
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio76545");
                }
                break;
                case 16:
                {
                    boolean isPlayingTrack = false;
                    // Pause acts only when the chosen row is the service's current track on this
                    // playlist; other rows are ignored.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            isPlayingTrack = true;
                        }
                    }

                    if (isPlayingTrack)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Context context = this;
                        Class<?> cls = audioService.getClass();
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, context, cls);
                        startService(pauseIntent);
                    }
                }
                break;
                case 17:
                {
                    boolean handled = false;
                    // Stop follows the same rule as pause: only the service's current track on
                    // this playlist is stopped.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            handled = true;
                        }
                    }

                    if (handled)
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        Context context = this;
                        Class<?> cls = audioService.getClass();
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, context, cls);

                        startService(stopIntent);
                    }
                }
                break;
                case 18:
                {
                    boolean updated = false;
                    // For the current track playback is stopped before the cached size is reset to
                    // 0; for any other row only the size is reset, and only with the cache service
                    // bound. The rows are redrawn when anything changed.
                    if (audioService != null && playlist != null)
                    {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            updated = true;

                            if (cacheService != null)
                            {
                                cacheService.setItemSize(playlist.getUri(position), 0);
                            }
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                            updated = true;
                        }
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case 19:
                {
                    // Deletes the cached copy, directly or through a DELETE intent when the cache
                    // service is not bound.
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCache(audioItem.uri);
                            }
                            else
                            {
                                Context context = getApplicationContext();
                                Class<?> cls = AudioCacheService.class;
                                Intent delIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null, context, cls);
                                delIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                                startService(delIntent);
                            }
                        }
                    }
                }
                break;
                default:
                    return super.onContextItemSelected(item);
            }// switch

            return true;
        }// if

        return super.onContextItemSelected(item);
    }
    // onContextItemSelected

    @Override
    public final void onCreateTrackContextMenu (ContextMenu menu, int position)
    {
        // Builds the long-press menu for a valid position, encoding the action as group id and the
        // position as item id for onContextItemSelected. Track info needs a real item, and the
        // ringtone entry also needs a phone-capable device.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (canSetRingtone && isPhoneCapable())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (canSetNotification)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (canSetAlarm)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (canShare)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Ids of the managed dialogs handled in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * True while the track-info dialog is open; cleared by its OK button or cancel, and saved
     * across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Creates each managed dialog once; the content is filled in onPrepareDialog, which runs on
     * every showDialog.
     */
    @Override
    protected Dialog onCreateDialog (int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // The view is kept so its fields can be filled and its scroll offset read later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick (DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel (DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog pg = new ProgressDialog(this);
                dialog = pg;
                pg.setMessage(getString(R.string.getting_track_info));
                pg.setIndeterminate(true);
                pg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel (DialogInterface dialog)
                    {
                        // Cancelling stops the fetch and removes the dialog so it is built fresh
                        // next time; with no task running, the cancel only dismisses it.
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }// onCreateDialog

    /**
     * For the info dialog, fills the title or a no-title text, and shows each of the artist,
     * album, year, stream and description sections only when its text is non-empty. For the
     * progress dialog, starts the fetch suited to the pending item.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Nothing is filled unless showingTrackInfo is set, which showTrackInfo does just
                // before showing the dialog.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    boolean hasWords = false;
                    View sepView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section follows the same pattern: heading, divider and text are shown
                    // together when the text is non-empty and hidden together otherwise.
                    hasWords = trackInfoArtist != null && trackInfoArtist.length() > 0;
                    if (hasWords)
                    {
                        if (sepView != null)
                        {
                            sepView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (sepView != null)
                        {
                            sepView.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sepView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    hasWords = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
                    if (hasWords)
                    {
                        if (sepView != null)
                        {
                            sepView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (sepView != null)
                        {
                            sepView.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sepView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    hasWords = trackInfoYear != null && trackInfoYear.length() > 0;
                    if (hasWords)
                    {
                        if (sepView != null)
                        {
                            sepView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (sepView != null)
                        {
                            sepView.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sepView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    hasWords = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
                    if (hasWords)
                    {
                        if (sepView != null)
                        {
                            sepView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (sepView != null)
                        {
                            sepView.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    sepView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    hasWords = trackInfoDescription != null && trackInfoDescription.length() > 0;
                    if (hasWords)
                    {
                        if (sepView != null)
                        {
                            sepView.setVisibility(View.VISIBLE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }

                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, so it runs
                            // after this setup with the new text already in place.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }// if scrollView
                        }// if textView
                    }
                    else
                    {
                        if (sepView != null)
                        {
                            sepView.setVisibility(View.GONE);
                        }

                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }

                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case DIALOG_GETTING_TRACK_INFO:
            {
                AudioItem audioItem = pendingTrackItem;
                if (audioItem != null)
                {
                    // A live stream whose uri equals lastBadHtml skips the fetch and shows the
                    // dialog with empty info; any other stream starts a StreamInfoTask on its uri.
                    if (audioItem.type.isLiveStream())
                    {
                        boolean newSource = isDifferentFromLastBad(audioItem.uri);
                        if (newSource)
                        {
                            pendingTrackItem = audioItem;
                            Radio76545StreamInfoListener callbacks = new Radio76545StreamInfoListener(this, audioItem);
                            StreamInfoTask streamTask = new StreamInfoTask(callbacks);
                            infoTask = streamTask;
                            // The task is kept in infoTask so a dialog cancel or onDestroy can
                            // cancel it.
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackInfo.empty());
                        }
                    }
                    else
                    {
                        // Non-live items use the metadata listener: assets through an
                        // AssetInfoTask on a file descriptor, other items through a RemoteInfoTask
                        // on the uri.
                        pendingTrackItem = audioItem;
                        Radio76545MetadataListener callbacks = new Radio76545MetadataListener(this, audioItem);

                        if (audioItem.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callbacks);
                            infoTask = assetTask;
                            try
                            {
                                String trackPath = audioItem.uri;
                                String rootFolder = playlist != null ? playlist.folder : null;
                                // The asset path is the playlist folder, a slash and the uri, or
                                // the uri alone when the folder is null or empty; for example
                                // folder radio and uri a.mp3 give radio/a.mp3.
                                String objPath = rootFolder == null || "".equals(rootFolder) ? trackPath : rootFolder + "/" + trackPath;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(objPath)});
                            }
                            catch (IOException ex)
                            {
                                // When the asset cannot be opened, the fetch state is cleared and
                                // the error is reported through a task posted to the handler.
                                ex.printStackTrace();
                                infoTask = null;
                                pendingTrackItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Radio76545TrackInfoErrorTask(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            RemoteInfoTask remoteTask = new RemoteInfoTask(callbacks);
                            infoTask = remoteTask;
                            remoteTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // Without a pending item, the unavailable notice is posted and the error
                    // recorded in analytics.
                    if (handler != null)
                    {
                        handler.post(new Radio76545TrackInfoUnavailableTask(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
            }
            break;
        }
    }
    // onPrepareDialog

    private boolean isDifferentFromLastBad(String uri)
    {
        // A null uri returns false, the same answer as a uri equal to lastBadHtml.
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Clears the fetch state at once on the calling thread, then posts the dialog work to handler.
     * The posted part removes the progress dialog, builds the title and stream lines from info
     * when it is neither null nor the TrackInfo.empty() instance, clears artist, album and year,
     * takes the description from the item and shows the info dialog scrolled to the top.
     */
    private void showTrackInfo (final AudioItem audioItem, final TrackInfo info)
    {
        infoTask = null;
        pendingTrackItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run ()
                {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    if (info != null && info != TrackInfo.empty())
                    {
                        String eol = System.getProperty("line.separator");

                        // Example: item title Radio One with song title Track gives Radio One, a
                        // blank line, then Track; an empty song title leaves the item title alone.
                        trackInfoTitle = info.getSongTitle().length() > 0 ? audioItem.title + eol + eol + info.getSongTitle() : audioItem.title;
                        // The stream block has five lines joined with the system line separator:
                        // online or offline by a non-zero status, then current and unique
                        // listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + eol;

                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + eol;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    // Analytics records whether the item's uri differs from lastBadHtml.
                    String resultString = isDifferentFromLastBad(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html";
                    Analytics.trackEvent("Radio", "Show Track Info", resultString);
                }
            });
        }
    }


    @Override
    protected void setContentView ()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Handles playback broadcasts but ignores all of them while the service is on another
     * playlist. State changes update buttons, time, blinker and rows; position changes update the
     * bar and time; text changes update the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
                // The state arrives by enum name; a missing or unrecognised name makes valueOf
                // throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state)
                {
                    // Preparing resets the time to 0:00, shows pause, and stops the blinker with
                    // the time forced visible so it is not left hidden mid-blink.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlaybackControls(true);

                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Stopped:
                    {
                        // Stopped looks the seek bar up if needed, zeroes progress and time, shows
                        // play and blanks a real title while leaving the no_track placeholder in
                        // place.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlaybackControls(false);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Playing:
                    {
                        // Playing refreshes the full now-playing display, which also starts the
                        // one-second ticker.
                        updateNowPlayingUi();
                        updatePlaybackControls(true);
                        if (blinker != null && timeCurrentView != null)
                        {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                    case Paused:
                    {
                        // Paused shows play and starts the blinking time.
                        updatePlaybackControls(false);
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                    break;
                }

                // Every handled state change redraws all rows.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra reads as 0.
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
                return;
            }
            if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text becomes the no_track placeholder. When the player is stopped and a
                // real title is showing, the title is blanked instead of replaced.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
                boolean playerStopped = audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped;
                boolean noTextForStop = nowPlayingText == null || nowPlayingText.length() == 0;
                if (noTextForStop)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (playerStopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
                return;
            }

            if ("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action))
            {
                ;
            }
            else if ("com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }// onReceive
    }
    // AudioServiceReceiver

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to the playlist manager: a loaded or expanded playlist replaces the current one, a
     * failed load falls back to expansion, and a failed expansion ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced: the service takes the
                // new list when it has none or holds the same logical playlist.
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat mode comes from the old playlist and shuffle mode from getPlaylistMode,
                // so the user's choices carry over to the new list.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist pl = Radio76545_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Syncing first lets the service carry its current track into the new list
                    // before the rows are redrawn.
                    syncServicePlaylist(playlist);

                    // A loaded list is saved again right after it is shown.
                    refreshPlaylistView();
                    savePlaylistFile();

                    if (shouldPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // When loading fails, the playlist is rebuilt by expansion instead.
                expandPlaylist();
            }
            else if ("com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean shouldPlay = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist pl = Radio76545_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (shouldPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The refresh progress ends whether or not the manager had a playlist to hand
                // over.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                ;
            }
            else if ("com.mivorio.dev396765.app392115.Radio76545.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // This local statusText holds the manager's status name and shadows the field;
                // only ERROR_EXPANDING has an effect.
                String statusText = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // An unknown status name makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                        break;
                    }
                }
            }
        }// onReceive
    }// PlaylistManagerReceiver

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                ;
            }
            else if ("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action))
            {
                ;
            }
        }
    }// SetRingtoneReceiver
}
// Radio76545

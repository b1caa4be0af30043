/*
 * Radio76542 lists a playlist of radio tracks in a RecyclerView and controls playback by sending
 * intents to AudioService. It binds AudioService and AudioCacheService and registers three local
 * broadcast receivers in onStart, and undoes all of that in onStop. The playlist is either built
 * directly from resource arrays or, when expandable, loaded and expanded by
 * Radio76542_PlaylistManager, whose broadcasts swap in the new playlist and pass it on to the
 * service. Shared fields such as playlist, audioService and the pending ringtone request are read
 * by click handlers, receivers and service callbacks, so many paths null-check them first. A
 * per-track context menu offers ringtone, share, download and track-info actions; track info uses
 * managed dialogs 2 and 3.
 */
package com.mivorio.dev396765.app392115;

import android.annotation.SuppressLint;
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
 * Implements three listener interfaces so that toolbar and control button clicks, adapter row
 * clicks and adapter row context menus all route back into this activity.
 */
public class Radio76542 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    // State
    int themeId = -1;
    /**
     * The pending ringtone request survives the permission round trips. The code is 1 for
     * ringtone, 2 for notification sound and 3 for alarm, and the track index is the playlist
     * position. A value of -1 means nothing is pending; every completed, denied or cancelled
     * attempt resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackType = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * These colours are overwritten by applyThemeColors, which onCreate calls and
     * onToolbarSwatchReady calls again; the controls are tinted with primaryColor.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound and bindRequested together keep onStart from issuing a second bind while the
     * first is still pending. bindRequested is set before bindService, and onStop clears both
     * after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags decide which actions onCreateTrackContextMenu offers and which
     * onContextItemSelected will carry out. A menu group whose flag is false is skipped even if
     * the item arrives.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOptionAllowed = true;
    /**
     * True when the track resource arrays describe a playlist that Radio76542_PlaylistManager must
     * load or expand. It decides whether onCreate loads through the manager, whether onStop saves
     * and whether onRestart reloads. It is also kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 should start once both the service and the playlist are ready. onCreate
     * clears it, and onServiceConnected or updateList consume it, whichever finds both ready
     * first.
     */
    private boolean autoPlayPending;
    /**
     * Current phase of the paused-time blink; each blink tick writes the visibility and then flips
     * the flag.
     */
    private boolean textBlinking = false;
    /**
     * Set when the activity hands out a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000. It is passed as the maximum-age
     * extra when loading the saved playlist. onCreate passes 0 instead when track-info state is
     * being restored.
     */
    private final static long TRACK_INFO_INTERVAL_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when the menu drops
     * that item. showRefreshAction then only records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that refresh progress was requested before the menu existed. onCreateOptionsMenu
     * replays it, and it is saved in the instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it for expandable playlists,
     * and it is restored after recreation.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private InfoTask infoTask;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private SeekBar seekBar;
    private View trackInfoView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last text given to setTrackTitle. It is saved across recreation and compared against the
     * no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;
    /**
     * The trackInfo* strings are the content of track info dialog 2. showTrackInfo fills them,
     * onPrepareDialog renders them, and they are saved and restored so the dialog can be rebuilt
     * after recreation.
     */
    String trackInfoTitle;

    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll of the track info dialog. It is read from the live view on save, re-applied
     * after the dialog lays out, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it, and
     * onPrepareDialog fills nothing when it is false.
     */
    boolean showingTrackInfo;
    /**
     * The item whose info is being fetched while progress dialog 3 is up. It is saved as a
     * Parcelable, and a restored non-null value makes onCreate request a fresh playlist load with
     * age 0.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. Cancelling dialog 3 or destroying the activity cancels it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Declared volatile so a write made on any thread is visible to the UI thread. isNewHtml
     * compares a stream uri with it; an equal uri skips the network fetch and shows empty info.
     */
    volatile String lastBadHtml;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none. It
     * takes priority over autoPlayPending and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Created with no Looper argument while the activity is constructed, so it posts to the main
     * thread. showTrackInfo relies on this to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    private boolean cacheBound;
    /**
     * Connection to AudioService. On connect it reconciles the two playlists, so that the activity
     * and the service end up sharing one Playlist instance, and then performs any pending auto
     * play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get reference to the AudioService
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update ui according to current service state
            updatePlaybackUi();

            if(audioService != null) {
                // If our playlist is loaded in the service but paused, the time text starts
                // blinking again, because the blink timer does not survive recreation of the
                // activity.
                if(isPlaylistPlaying() &&(audioService.getState() == AudioService.PlaybackState.Paused)) {
                    if(blinkRunnable != null)
                        blinkRunnable.start();
                }
            }

            // If the audio service has no playlist, give it ours;
            // if the playlists are the same, use the service's playlist
            if(playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has a null or empty playlist, it is given ours with auto play
                // off, so binding alone does not start sound.
                if(servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Give it the queued playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if(playlist.isSamePlaylist(servicePlaylist)) {
                    // Use the audio service playlist
                    playlist = servicePlaylist;

                    // Set type of playback
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // Auto play runs only inside the playlist != null block. If the playlist is still
                // loading, updateList performs the same auto play when the load broadcast arrives.
                // A specific track beats autoPlayPending, and both are cleared here.
                if(autoPlayTrack >= 0) {
                    // Auto play a specific track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if(autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; the context-menu download actions and CacheSyncTask use
     * audioCacheService directly while it is connected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Get reference to the AudioCacheService
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Every time the cache service connects, its current file is set first and the
            // activity-specific cache file is then merged into it and deleted.
            audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.mergeAndDeleteCache("Radio76542_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A disconnect also drops infoTask along with the cacheBound flag.
            infoTask = null;
        }
    };

    private static boolean firstLaunch = true;

    private CacheSyncTask cacheTask;

    /**
     * Each tick alternates currentTimeView between visible and invisible. It is started when our
     * playlist is paused, and stopped with the view forced visible on Preparing, Playing and
     * Stopped.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if(Radio76542.this.currentTimeView != null) {
                Radio76542.this.currentTimeView.setVisibility(textBlinking ? View.VISIBLE : View.INVISIBLE);
                textBlinking = !textBlinking;
            }
        }
    });

    /**
     * Polls the service position. It re-posts itself one second later only while isPlaying() is
     * true, so the loop ends by itself after pause or stop. It posts through the seek bar when
     * there is one and through the time view otherwise. A position of -1 shows as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if(position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }

                    if(audioService.isPlaying())
                        seekBar.postDelayed(this, 1000); // Loop
                }
                else {
                    // No seekbar, just update text intermittently
                    int position = audioService.getPosition();
                    if(position != -1)
                        setTimeText(TimeFormatter.format(position));
                    else
                        setTimeText("0:00");

                    if(audioService.isPlaying())
                        currentTimeView.postDelayed(this, 1000); // Loop
                }
            }
        }
    };

    /**
     * Static access points that let helper listener classes reach this activity's package-private
     * track-info state. Each clearing helper returns the value it just stored: 0 or null.
     */
    static void showTrackInfoOf(Radio76542 radio, AudioItem audioItem, TrackInfo info) {
        radio.showTrackInfo(audioItem, info);
    }

    static int resetTrackInfoScroll(Radio76542 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio76542 radio) {
        radio.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio76542 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Negative indices are ignored. Otherwise the row is played through playTrack and a "Play"
     * analytics event is logged.
     */
    @Override @SuppressWarnings("deprecation")
    public final void onItemClick(int index) {
        if(index < 0)
            return;

        // Play selected track index
        playTrack(index);

        String event = getAnalyticsEvent();
        String title = getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio76542");
    }

    /**
     * Records the request, then takes one of three paths. If storage write is granted, it applies
     * the ringtone at once. If a rationale is warranted, it shows a confirm dialog first.
     * Otherwise it asks the system directly. The two asking paths return early so the pending pair
     * survives until onRequestPermissionsResult.
     */
    private void setRingtoneAfterPermission(final int requestCode,
                                            final int trackType) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;
        if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pendingRequestCode field rather than the parameter. The
                                // result then arrives in onRequestPermissionsResult under the same
                                // code, 1, 2 or 3.
                                ActivityCompat.requestPermissions(Radio76542.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                return;
            }
        }
        else {
            // Request code 1 maps to RingtoneManager.TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3
            // to TYPE_ALARM. Any other code falls through and only clears the pending pair.
            switch(requestCode) {
                case 1:
                    setRingtone(trackType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackType, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    /**
     * Asks Radio76542_PlaylistManager to load the saved JSON playlist no older than the given age.
     * The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.action.LOAD", null,
                this, Radio76542_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio76542_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);

    }

    /**
     * The manager's current playlist is reset to an empty shell carrying the name, source, modes
     * and owner class, without resource items. The intent passes the four resource-array ids to
     * expand from and asks for a save afterwards. Refresh progress then shows until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio76542_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio76542/radio_playlist_18";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio76542_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76542_track_files);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76542_track_titles);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76542_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76542_track_types);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio76542_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Each menu entry is encoded as a group id naming the action (1 ringtone, 2 notification, 3
     * alarm, 4 share, 6 track info) and an item id holding the row position. onContextItemSelected
     * decodes both. The do/while(false) lets an invalid position break out, leaving the menu
     * empty.
     */
    @Override @SuppressLint({ "DefaultLocale", "Recycle" })
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        do
        {
            if(this.playlist == null || !this.playlist.isValidIndex(position))
                break;

            // The header and the track-info entry need the item. A null item still gets a generic
            // header and the remaining permitted actions.
            AudioItem item = playlist.getItem(position);
            if(item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, since setRingtone would refuse a
            // ringtone on a device without phone service.
            if(ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
        while(false);

        return;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio76542_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. If access was granted and a request is pending, the ringtone
     * flow resumes with the storage-permission step. Otherwise the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case 50: //PERMISSION_REQUEST_MANAGE_WRITE_SETTINGS
                if(canWriteSettings()) {
                    //Permission granted, try to set pending ringtone
                    if(pendingRequestCode != -1 && pendingTrackType != -1) {
                        setRingtoneAfterPermission(pendingRequestCode, pendingTrackType);
                    }
                }
                else {
                    //Permission not granted, clear any pending ringtone
                    pendingRequestCode = -1;
                    pendingTrackType = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player control buttons and the shuffle and repeat indicators. Buttons that need
     * the service do nothing until it is bound.
     */
    @Override
    public void onClick(View view) {
        if(view == null)
            return;

        int vId = view.getId();
        if (vId == R.id.play) {
            if(audioService != null) {
                // Play first hands our playlist to the service, so pressing play on a different
                // list takes over playback. It then starts the current index, or 0 without a
                // playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                startService(intent);
                String event = getAnalyticsEvent();
                String title = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio76542");
            }
        } else if (vId == R.id.pause) {
            if(audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }

        } else if (vId == R.id.stop) {
            if(audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }

        } else if (vId == R.id.prev) {
            // When our playlist is in the service, the service moves to the previous or next
            // track. Otherwise only the local cursor moves and the list redraws so the highlight
            // follows. Without any playlist a toast is shown.
            if(isPlaylistPlaying()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (vId == R.id.next) {
            if(isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if(playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (vId == R.id.indicator_shuffle) {
            // SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL. setShuffleMode
            // applies the new mode to both playlists, persists it and shows the toast.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                // Toggle shuffle on
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                // Toggle shuffle off
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off)); // Shuffle is off
            }

        } else if (vId == R.id.indicator_repeat) {
            // A null repeat mode counts as OFF. Repeat then cycles OFF to ONE_TRACK to ALL_TRACKS
            // and back to OFF, with each step pushed to the service, stored on the playlist and
            // persisted.
            Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    //Repeat current song
                    setRepeatMode(repeat, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    //Repeat all songs
                    setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    //Turn off repeat mode
                    setRepeatMode(repeat, getString(R.string.repeat_is_off)); // Playlist repeat is off
                    break;
            }
        }
    }

    /**
     * The item id is the playlist position and the group id selects the action. Unknown groups,
     * and an item id of -1, go to the superclass. Every handled group returns true even when a
     * guard broke out early.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1)
        {
            switch(item.getGroupId())
            {
                // The settings-backed groups first check that system settings can be written. If
                // they can, the storage-permission step follows. If not, the user is sent to the
                // write-settings screen, which returns through onActivityResult with code 50.
                case 2: // Notification sound
                    do
                    {
                        if(!this.notificationAllowed)
                            break;
                        if(canWriteSettings()) {
                            setRingtoneAfterPermission(2, position);
                        }
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    while(false);
                    break;
                case 1: // Ringtone
                    do
                    {
                        if(!this.ringtoneAllowed)
                            break;
                        if(canWriteSettings()) {
                            setRingtoneAfterPermission(1, position);
                        }
                        else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    while(false);
                    break;
                case 3: // Alarm sound
                    do
                    {
                        if(!this.alarmAllowed)
                            break;
                        if(canWriteSettings()) {
                            setRingtoneAfterPermission(3, position);
                        }
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    while(false);
                    break;
                // Share sends plain text through ACTION_SEND. A null playlist or item shows an
                // error toast instead, and an empty built text falls back to "listening to" plus
                // the app name.
                case 4: // Share
                    do
                    {
                        if(!this.shareAllowed)
                            break;

                        if(this.playlist == null) {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem == null) {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            break;
                        }
                        String text = buildNowPlayingText(audioItem);
                        if(text.length() == 0)
                            text = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));
                        Intent sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        startActivity(sendIntent);

                    }
                    while(false);
                    break;
                // Groups 14 and 15 both play the row through playTrack and log a "Play" event.
                case 14: // Play track
                case 15:
                {
                    playTrack(position);
                    String event = getAnalyticsEvent();
                    String title = getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio76542");
                }
                break;

                // Download only: non-downloadable items and live streams are skipped. With the
                // cache service bound the download starts directly; otherwise an intent starts the
                // service with AUTOPLAY false.
                case 12: // Download this file only
                    do
                    {
                        if(playlist == null)
                            break;

                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                            break;

                        if(audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    } while(false);
                    break;

                // Download and play builds a PendingIntent for AudioService's play action. It
                // carries the track index, the playlist id, the manager's action prefix, the title
                // when non-empty, and a nested PendingIntent that loads the saved playlist file.
                // The intent is given to the cache service with the download request.
                case 11: // Download and play
                    do
                    {
                        if(playlist == null)
                            break;

                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream())
                            break;

                        PendingIntent playIntent = null;
                        // Two separate RequestCodes.next() values are used. Android treats
                        // PendingIntents with the same request code and an equal intent as the
                        // same one, so reusing a code could return an older intent.
                        int requestCode = RequestCodes.next();
                        int trackIndex = position;


                        Playlist autoPlaylist = playlist;
                        String autoTitle = audioItem.title;

                        Intent tmpIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY", null, this, AudioService.class);
                        tmpIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackIndex);
                        tmpIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);

                        if(autoPlaylist != null)
                            tmpIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", autoPlaylist.id);

                        tmpIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX", Radio76542_PlaylistManager.getActionPrefix());

                        if(autoTitle != null && !autoTitle.isEmpty()) {
                            tmpIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", autoTitle);
                        }

                        Intent loadIntent = Radio76542_PlaylistManager.newLoadIntent(this, "Radio76542_playlist.json");
                        tmpIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        playIntent = PendingIntent.getService(this, requestCode, tmpIntent, 0);

                        if(playIntent != null) {
                            if(audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, playIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }

                        String event = getAnalyticsEvent();
                        String title = getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio76542");
                    } while(false);
                    break;

                // Cancelling a download needs the bound cache service; without it nothing happens.
                case 13: // Cancel download
                    do
                    {
                        if(playlist == null || audioCacheService == null)
                            break;

                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem == null)
                            break;

                        audioCacheService.cancelDownload(audioItem.uri);
                    } while(false);
                    break;

                // Deleting a download uses the bound cache service directly, or falls back to a
                // DELETE intent that starts the service.
                case 19: // Delete download
                    do
                    {
                        if(playlist == null)
                            break;

                        AudioItem audioItem = playlist.getItem(position);
                        if(audioItem == null)
                            break;

                        if(audioCacheService != null)
                            audioCacheService.deleteCache(audioItem.uri);
                        else {
                            Intent deleteIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    } while(false);
                    break;

                // If the row is the current track of our playlist in the service, playback is
                // stopped before its cached size is set to 0. For any other row only the size is
                // reset, and that requires the cache service. The list redraws only when something
                // changed.
                case 18: // Delete playlist download
                    do
                    {
                        if(playlist == null || audioService == null)
                            break;

                        boolean notify = false;

                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlaylist = playlist.isSamePlaylist(servicePlaylist);

                        if(isPlaylist && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();

                            if(audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getUri(position), 0);

                            notify = true;
                        }
                        else if(audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(position), 0);

                            notify = true;
                        }

                        if(notify) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if(adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    } while(false);
                    break;

                // Stop (17) and pause (16) act only when the row is the current track of our
                // playlist in the service; any other row is ignored.
                case 17: // Stop track with service
                    do
                    {
                        if(audioService == null || playlist == null)
                            break;

                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlaylist = playlist.isSamePlaylist(servicePlaylist);

                        if(!isPlaylist || !playlist.isCurrentIndex(position))
                            break;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    } while(false);
                    break;

                case 16: // Pause with service
                    do
                    {
                        if(audioService == null || playlist == null)
                            break;

                        Playlist servicePlaylist = audioService.getPlaylist();
                        boolean isPlaylist = playlist.isSamePlaylist(servicePlaylist);

                        if(!isPlaylist || !playlist.isCurrentIndex(position))
                            break;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    } while(false);
                    break;

                // Track info stores the item in pendingItem and shows progress dialog 3.
                // onPrepareDialog then starts the matching fetch.
                case 6: // Track info
                    do
                    {
                        AudioItem audioItem = (playlist != null) ? playlist.getItem(position) : null;
                        if(audioItem != null) {
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    while(false);
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @SuppressWarnings("unused")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the controls, the list and the playlist. It restores track-info and refresh
        // state, and either starts a manager load or builds the playlist straight from resources.
        super.onCreate(savedInstanceState);

        // Set up local broadcast receivers
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Custom ui styling
        setToolbarTitle(R.string.Radio76542_activity_title);

        // Player controls
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The control stub is replaced with radio_controls. Setting the inflated id to NO_ID keeps
        // the inflated layout's own id instead of the stub's.
        if(stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View stubView = stub.inflate();
            if(stubView == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);


        // Recycler view (main list)
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list uses a fixed-size RecyclerView with a vertical LinearLayoutManager. The adapter
        // is attached later by updateList.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(themeId == -1)
            themeId = AppUtils.getThemeId(this);

        // Restore the state
        boolean defer = false;
        // defer becomes true when track info was showing or a fetch was pending. It forces a
        // playlist load with max age 0 rather than one day.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            defer = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null)
                defer = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When no manager load is already running, an expandable playlist is loaded through the
        // manager. Otherwise it is built from the four resource arrays and shown at once. While a
        // load is running, for example after rotation, the activity waits for its broadcast, and a
        // fresh launch only sets up the refresh flags.
        if(!Radio76542_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio76542_track_types, R.array.Radio76542_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || defer ? 0 : TRACK_INFO_INTERVAL_MILLISECS);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio76542/radio_playlist_18";

                builder = builder.fromResources(this, R.array.Radio76542_track_files, R.array.Radio76542_track_titles, R.array.Radio76542_track_descriptions, R.array.Radio76542_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();

                updateList();
            }
        }
        else
        {
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio76542_track_types, R.array.Radio76542_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Radio76542_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Set stream volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set up rotation variables
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation at creation is kept in the rotation field.
        if(display != null) {
            @SuppressWarnings("deprecation")
            int rotation = display.getRotation();
            this.rotation = rotation;
        }

        // Set initial colors
        applyThemeColors(-1);
    }

    /**
     * Id 2 inflates the info layout and keeps it in trackInfoView so onPrepareDialog can fill it;
     * OK or cancel clears showingTrackInfo. Id 3 is an indeterminate progress dialog. Any other id
     * goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case 2: // Track info dialog
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int whichButton) {
                                Radio76542.this.showingTrackInfo = false;
                                return;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                Radio76542.this.showingTrackInfo = false;
                                return;
                            }
                        })
                        .create();

            case 3: // Getting track info dialog

                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch, clears the pending
                // item and removes dialog 3, so the next request builds a fresh dialog. With no
                // task running, cancel only dismisses it.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
	    	        	/* Cancel track info task */
                        if(Radio76542.this.trackInfoTask != null) {
                            Radio76542.this.trackInfoTask.cancel(true);
                            Radio76542.this.trackInfoTask = null;
                            Radio76542.this.pendingItem = null;
                            removeDialog(3);
                        }
                        return;
                    }
                });
                dialog = pd;
                break;
        }

        if(dialog == null)
            dialog = super.onCreateDialog(id);
        return dialog;
    }

    @SuppressWarnings("ConstantConditions") @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Case 2 fills five sections: artist, album, year, the stream status section and
        // description. A section whose value is null or empty has its heading, divider and text
        // all set to GONE. The title falls back to track_has_no_title.
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2: // Track info dialog
                if(!this.showingTrackInfo || this.trackInfoView == null)
                    break;

                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if(titleText != null) {
                    titleText.setText((this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title)));
                }

                View headingView = this.trackInfoView.findViewById(R.id.artist_heading);
                View lineView = this.trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(infoText != null) {
                        infoText.setText(this.trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(infoText != null)
                        infoText.setVisibility(View.GONE);
                }

                headingView = this.trackInfoView.findViewById(R.id.album_heading);
                lineView = this.trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(infoText != null) {
                        infoText.setText(this.trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(infoText != null)
                        infoText.setVisibility(View.GONE);
                }

                headingView = this.trackInfoView.findViewById(R.id.year_heading);
                lineView = this.trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(infoText != null) {
                        infoText.setText(this.trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(infoText != null)
                        infoText.setVisibility(View.GONE);
                }

                headingView = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = this.trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(infoText != null) {
                        infoText.setText(this.trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(infoText != null)
                        infoText.setVisibility(View.GONE);
                }

                headingView = this.trackInfoView.findViewById(R.id.description_heading);
                lineView = this.trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if(headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if(lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if(infoText != null) {
                        infoText.setText(this.trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog lays out its text;
                        // scrolling before layout would have no height to move into.
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio76542.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if(headingView != null)
                        headingView.setVisibility(View.GONE);
                    if(lineView != null)
                        lineView.setVisibility(View.GONE);
                    if(infoText != null)
                        infoText.setVisibility(View.GONE);
                }
                break;

            case 3: // Getting track info dialog
                // Case 3 with no pending item posts the "unavailable" task and logs an analytics
                // error instead of fetching.
                if(this.pendingItem == null)
                {
                    if(this.handler != null) {
                        this.handler.post(new Radio76542TrackInfoUnavailableTask(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                    return;
                }

                AudioItem audioItem = this.pendingItem;
                // Live streams are fetched only when their uri differs from lastBadHtml; a repeat
                // of that uri shows empty info at once. Other items use an asset task or a remote
                // task, chosen by isAsset().
                if(audioItem.type.isLiveStream()) {
                    if(isNewHtml(audioItem.uri)) {
                        pendingItem = audioItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio76542StreamInfoListener(this, audioItem));
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { audioItem.uri });
                    }
                    else
                        showTrackInfo(audioItem, TrackInfo.empty());
                }
                else {
                    pendingItem = audioItem;
                    Radio76542MetadataListener callback = new Radio76542MetadataListener(this, audioItem);
                    if(audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // Build asset path from the playlist folder
                            String uri = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed with the playlist folder when that folder
                            // is non-empty. For example, folder "radio" and uri "a.mp3" give
                            // "radio/a.mp3", while a null or empty folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;

                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
                        }
                        catch(IOException ex) {
                            // If the asset cannot be opened, the task and pending item are cleared
                            // and an error task is posted, so the progress dialog does not wait
                            // forever.
                            ex.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if(this.handler != null)
                                this.handler.post(new Radio76542TrackInfoErrorTask(this, audioItem));
                        }
                    }
                    else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(callback);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { audioItem.uri });
                    }
                }
                break;

            default:
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running info fetch and drops the service reference before the superclass tears
     * down.
     */
    @Override
    public void onDestroy() {
        if(this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * The share item is pinned to the action bar when sharing is allowed and removed otherwise.
     * The refresh item is kept only when needRefreshAction is set, and a deferred progress request
     * is replayed now that it exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if(shareOptionAllowed)
        {
            MenuItem mi = menu.findItem(R.id.share);
            if(mi != null)
            {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(mi != null)
                {
                    mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                showRefreshAction();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.refresh:
            {
                // Refresh saves the scroll position before expanding, so updateList can restore it
                // when the expanded list arrives.
                saveScrollPosition();
                expandPlaylist();

                String event = getAnalyticsEvent();
                String title = getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio76542");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
            }
            break;
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.share:
            {
                String text = "";
                // With a current service track, the text is "listening to" plus the now-playing
                // text, unless that equals no_track. A remote item then gets " " plus its uri
                // appended. Otherwise the local current item is described by buildNowPlayingText.
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String currentTitle = audioService.getNowPlayingText();
                    if(currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track)))
                        text = getString(R.string.listening_to, currentTitle);

                    AudioItem audioItem = audioService.getCurrentItem();
                    if(audioItem != null) {
                        if(audioItem.isRemote()) {
                            if(text.length() > 0)
                                text += " ";
                            text += audioItem.uri;
                        }
                    }
                }
                else {
                    int currentIndex = (playlist != null) ? playlist.getCurrentIndex() : -1;
                    if(currentIndex == -1)
                        text = "";
                    else
                        text = buildNowPlayingText(playlist.getCurrentItem());
                }

                // Empty share text falls back to "listening to" plus the app name for themeId.
                if(text.length() == 0)
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, this.themeId));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
            }
            handled = true;
            break;

            // The repeat items count as handled only when a playlist exists. The shuffle items
            // leave handled false, so the superclass also receives them after the mode is changed.
            case R.id.repeat_mode_off: {
                if(playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if(playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if(playlist != null) {
                    Playlist.RepeatMode repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, null);
                    handled = true;
                }
            }
            break;
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
            }
            break;

            case R.id.stop:
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        // Saves the list position and current-track state each time the activity leaves the
        // foreground.
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 apply the pending track with the matching ringtone type if the first result is
     * granted. Other codes go to the superclass. The pending pair is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch(requestCode) {
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackType, RingtoneManager.TYPE_RINGTONE);
            }
            break;

            case 2: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingTrackType, RingtoneManager.TYPE_ALARM);
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react on restart. An EXPANDED status expands again, and a
        // SAVED status reloads with the one-day age.
        if(this.playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio76542_PlaylistManager.getStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if(status == PlaylistStatus.SAVED)
                loadPlaylist(TRACK_INFO_INTERVAL_MILLISECS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        return;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The dialog scroll offset is read from the live view only while track info is showing.
     * Otherwise the value last read is not written, and restore falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if(pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if(this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get the player type from preferences
        this.playerType = PodcastPreferences.getPlayerType(this);

        // Start and bind to audio player service
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            Intent startIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Receive audio service broadcasts
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }


        // Receive set ringtone broadcasts
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }


        // Receive playlist manager broadcasts
        if(playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver !=null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        //Refresh current view
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        // If the playlist is expandable and the manager is not already saving, it is saved. Then
        // the task is cancelled, both services are unbound and all three receivers are
        // unregistered.
        super.onStop();

        if (this.playlistExpandable && !Radio76542_PlaylistManager.isSaving(this))
            savePlaylist();

        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbind playback service
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister any broadcast receivers
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }


        // Release views
        this.trackTitleView = null;
        this.seekBar = null;

        hideRefreshAction();
    }

    @SuppressLint("InflateParams")
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int themeColor) {
        // A swatch of -1 means no swatch colour is available; otherwise it paints the controls
        // background. The theme colour is then applied to the icons and texts.
        if(swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout llPlayer = (LinearLayout)findViewById(R.id.music_controls);
            if(llPlayer != null) {
                llPlayer.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(themeColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Both buttons share one click listener, which tells them apart with its which argument.
     * Dismissing the dialog goes to the cancel listener.
     */
    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only while playing with our playlist in the service, and play is shown in
     * every other case. The buttons are looked up lazily when the fields are still null.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean hasPlaylist = (isPlaying && isPlaylistPlaying());

        if(this.playButton == null)
            this.playButton = (ImageButton)findViewById(R.id.play);
        if (this.playButton != null) {
            if(hasPlaylist)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);
        }
        if(this.pauseButton == null)
            this.pauseButton = (ImageButton)findViewById(R.id.pause);
        if (this.pauseButton != null) {
            if(hasPlaylist)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton .setVisibility(View.GONE);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Swaps in playlists delivered by Radio76542_PlaylistManager and keeps the service and the
     * list in step with them.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided against the previous playlist before it is replaced
                boolean sync = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio76542_PlaylistManager.getCurrentPlaylist();

                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update audio service playlist
                    syncServicePlaylist(playlist);

                    // Set the new playlist
                    updateList();

                    // A loaded playlist is saved straight back. The playback UI is then refreshed,
                    // and blinking resumes if our playlist is paused.
                    savePlaylist();

                    if(sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    if(audioService != null) {
                        if(isPlaylistPlaying() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                            if(blinkRunnable != null)
                                blinkRunnable.start();
                        }
                    }
                }
            }
            else if("com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is built by expansion instead.
                expandPlaylist();
            }
            else if("com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same swap as a load, except that it does not save here,
                // because expandPlaylist asked the manager to save after expanding. Refresh
                // progress is hidden afterwards.
                boolean sync = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio76542_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Update audio service playlist
                    syncServicePlaylist(playlist);

                    // Set the new playlist
                    updateList();

                    if(sync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            }
            else if("com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // The status extra is parsed with PlaylistStatus.valueOf, which throws for a
                    // string that names no constant. Only ERROR_EXPANDING is acted on, by hiding
                    // refresh progress.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch(ps) {
                        case ERROR_EXPANDING:
                            // There was an error expanding the playlist
                            hideRefreshAction();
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
            if (!"com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @SuppressWarnings("deprecation")
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only react while our playlist is the one in the service
            boolean isPlaylist = isPlaylistPlaying();
            if(!isPlaylist) {
                return;
            }

            if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
                // Preparing shows the new title, resets progress to 0:00 and stops blinking.
                // Playing refreshes the UI and stops blinking. Paused starts blinking. Stopped
                // resets progress and clears a real title. Every state then redraws the list.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if(blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset progress bar
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);

                        if(blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);

                        if(blinkRunnable != null)
                            blinkRunnable.start();
                        break;
                    case Stopped:
                        if(seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if(blinkRunnable != null && currentTimeView != null) {
                            blinkRunnable.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0. It drives both the seek bar, when one is
                // cached, and the time text.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    // Position changed but no seekbar, just update text
                    int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update title text
                String nowPlaying = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
                // An empty or missing now-playing text shows no_track. While the service is
                // stopped and the current status holds a real title, the title is blanked instead.
                if(nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.no_track);
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    nowPlaying = "";
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service while trying to keep the service's current
     * track selected in it.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist serviceExisted = audioService.getPlaylist();
            if(serviceExisted != null) {
                Playlist.prepare();

                // Callers have already stored the new list in playlist, so this compares the
                // service's list with the new one. A different, unrelated service list is left
                // alone and the method returns without handing over.
                if(!serviceExisted.equals(playlist)) {
                    if(!serviceExisted.isSamePlaylist(newPlaylist))
                        return;

                    // Try to find the current audio item in the new playlist
                    int newIndex = serviceExisted.getCurrentIndex();
                    if(newIndex == -1 ||
                            !AudioItem.areSame(serviceExisted.getItem(newIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            newIndex = newPlaylist.indexOf(currentItem);
                            if(newIndex == -1)
                                newIndex = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            newIndex = -1;
                    }
                    if(newPlaylist.isValidIndex(newIndex))
                        newPlaylist.setCurrentIndex(newIndex);
                }

                // Set playback state
                newPlaylist.playbackState = audioService.getState();
            }

            // Update service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Attaches the adapter on first use and swaps the playlist in afterwards, then restores the
     * saved scroll position.
     */
    private void updateList() {
        // Require UI list
        if (this.recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio76542));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        // Restore scroll position
        restoreScrollPosition();

        if(playlist == null || audioService == null)
            return;

        // Auto play only starts when the service is stopped, or paused on some other playlist, so
        // it never interrupts our own playback. autoPlayTrack is cleared whether or not it played;
        // autoPlayPending is cleared only when its branch ran.
        if(autoPlayTrack >= 0) {
            // Auto play specified track
            boolean samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !samePlaylists)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
        else if(autoPlayPending) {
            // Auto play first track, if possible
            boolean samePlaylists = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && !samePlaylists)) {
                playTrack(0);
            }
        }
        else
            return;
        autoPlayPending = false;
    }

    /**
     * Moves the playlist cursor, then gets the item from the adapter and returns early if either
     * the item or the service is missing.
     */
    private void playTrack(int index) {
        if(this.playlist != null)
            playlist.setCurrentIndex(index);

        // Get audio item
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if(audioItem == null)
            return;

        if(this.audioService == null)
            return;

        // Setup the audio service
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", index);
        startService(intent);

        // Clearing trackTitleView makes updatePlaybackUi re-read the title, because it sets the
        // title only while that field is null. If the service is not bound, the play intent is
        // also used to bind it.
        this.trackTitleView = null;
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, this.playerConnection, BIND_AUTO_CREATE);
        }
        else
            updatePlaybackUi();
    }

    /**
     * The manager reads the playlist to save from its static current playlist, so that is set
     * before the SAVE service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio76542.PlaylistManager.action.SAVE", null, this, Radio76542_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio76542_playlist.json");
        Radio76542_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }


    /**
     * True when our playlist is the one loaded in the service, whatever the service's playback
     * state.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * Builds the text as the title, then the available album, artist and year in parentheses, then
     * the uri for remote items. For example, title "Song", album "A" and year "1999" give "Song
     * (A, 1999)". An item with no title uses its uri alone, and a null item gives an empty string
     * inside listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlayingText = "";
        do
        {
            if(audioItem == null)
                break;

            if(audioItem.title == null || audioItem.title.length() == 0) {
                // No title, fall back to the uri
                if(audioItem.uri != null && audioItem.uri.length() > 0)
                    nowPlayingText = audioItem.uri;
                break;
            }

            nowPlayingText = audioItem.title;
            boolean hasAlbum = (audioItem.album != null && audioItem.album.length() > 0);
            boolean hasArtist = (audioItem.artist != null && audioItem.artist.length() > 0);
            boolean hasYear = (audioItem.year != null && audioItem.year.length() > 0);
            if(hasAlbum || hasArtist || hasYear) {
                nowPlayingText += " (";
                if(hasAlbum) {
                    nowPlayingText += audioItem.album;
                    if(hasArtist) {
                        nowPlayingText += ", " + audioItem.artist;
                        if(hasYear)
                            nowPlayingText += ", " + audioItem.year;
                    }
                    else if(hasYear)
                        nowPlayingText += ", " + audioItem.year;
                }
                else {
                    if(hasArtist) {
                        nowPlayingText += audioItem.artist;
                        if(hasYear)
                            nowPlayingText += ", " + audioItem.year;
                    }
                    else if(hasYear)
                        nowPlayingText += audioItem.year;
                }
                nowPlayingText += ")";
            }

            if(audioItem.isRemote()) {
                if(nowPlayingText.length() > 0)
                    nowPlayingText += " ";
                nowPlayingText += audioItem.uri;
            }
        } while(false);

        return getString(R.string.listening_to, nowPlayingText);
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved preference wins. Otherwise the mode comes from our playlist, then from the service,
     * and defaults to SEQUENTIAL. A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL; // Default
            }
        }
        return shuffleMode;
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, which may be a different
     * instance, then persists it synchronously with commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(playlist != null)
            playlist.shuffleMode = shuffleMode;
        if (this.audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                servicePlaylist.shuffleMode = shuffleMode;
            }
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefEditor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Scrolls to the "listIndex" preference that saveScrollPosition wrote, or to the top when none
     * was saved.
     */
    private void restoreScrollPosition() {
        int listPos = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            listPos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listPos);
        }
    }

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // When no row is completely visible the position is -1, which is stored as 0. The
            // playlist's playback state name and current index are written along with it.
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (prefEditor != null) {
                    prefEditor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        prefEditor.putString("playerState", this.playlist.playbackState.name());
                        prefEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefEditor.commit();
                }
            }
        }
    }

    /**
     * Pushes the mode to the service and to our playlist, then stores it under REPEAT_MODE.
     */
    @SuppressWarnings("deprecation")
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            this.playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", repeatMode.name());
                prefEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * A single Toast is reused, so a quick series of mode changes replaces the message on screen
     * rather than stacking toasts.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null)
                this.toast = Toast.makeText(Radio76542.this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canAccessSettings = true;

        if(Build.VERSION.SDK_INT >= 23) {
            canAccessSettings = Settings.System.canWrite(this);
        }

        return canAccessSettings;
    }

    /**
     * Stores the pending pair, then offers to open the system write-settings screen for this
     * package. Declining or cancelling clears the pair, and accepting returns through
     * onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackType) {
        pendingRequestCode = requestCode;
        pendingTrackType = trackType;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackType = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    private static boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        if(Environment.MEDIA_MOUNTED.equals(storageState))
            return true;
        return false;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and, for the ringtone type, that telephony exists. Each failure
     * shows its own toast; on success SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (isExternalStorageMounted()) {
            do {
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                    if (audioItem != null) {
                        // Warn if audioItem is live audio
                        if (audioItem.type.isLiveStream()) {
                            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                            break;
                        }

                        // A ringtone can't be set on a device without phone service
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            break;
                        }

                        // Start ringtone service
                        Intent ringtoneIntent = new Intent(Radio76542.this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", audioItem);
                        ringtoneIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        ringtoneIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } while(false);
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Acts only when our playlist is in the service. It shows the title if not yet shown, shows
     * the position or 0:00, schedules the progress loop after one second while playing, and syncs
     * the play and pause buttons.
     */
    private void updatePlaybackUi() {
        if(audioService == null)
            return;

        if (isPlaylistPlaying()) {
            if(this.audioService.hasCurrentTrack()) {
                if(this.trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();
                String time = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(time);

                if(audioService.isPlaying()) {
                    if(this.currentTimeView != null)
                        this.currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Expands the refresh action view when the menu item exists. Otherwise it records the request
     * for onCreateOptionsMenu to replay.
     */
    private void showRefreshAction() {
        boolean pending;
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // Menu not created yet, show it once the action is ready
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshAction() {
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    /**
     * statusText is stored even when the view is missing, so the title survives into the saved
     * state.
     */
    @SuppressWarnings("deprecation")
    private void setTrackTitle(String text) {
        this.statusText = text;
        if(this.trackTitleView == null)
            this.trackTitleView = (TextView)findViewById(R.id.track_title);
        if (this.trackTitleView != null)
            this.trackTitleView.setText(text);
    }

    private void setTimeText(String text) {
        if(this.currentTimeView == null)
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    /**
     * A null uri counts as not new, so a live stream without a uri shows empty info without
     * fetching.
     */
    private boolean isNewHtml(String html) {
        if(html == null)
            return false;

        return !html.equals(lastBadHtml);
    }

    @SuppressWarnings("deprecation")
    private void applyThemeColors(int primaryColor) {
        // Resolve the foreground color from the toolbar theme when none is given
        if(primaryColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        this.secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView imgPlay = (ImageView)findViewById(R.id.play);
        if(imgPlay != null) imgPlay.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView imgPause = (ImageView)findViewById(R.id.pause);
        if(imgPause != null) imgPause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);

        TextView tvTitle = (TextView)findViewById(R.id.track_title);
        if(tvTitle != null) tvTitle.setTextColor(this.primaryColor);
        TextView tvTime = (TextView)findViewById(R.id.time_current);
        if(tvTime != null) tvTime.setTextColor(this.primaryColor);

        ImageView imgStop = (ImageView)findViewById(R.id.stop);
        if(imgStop != null) imgStop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Clears the task and pending item right away. The rest is posted to the main-thread handler,
     * so this may be called from a background callback.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo info) {
        // Reset task
        this.trackInfoTask = null;
        this.pendingItem = null;

        // Show the info on the ui thread
        if(this.handler != null)
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);

                    String allInfo = "";
                    // TrackInfo.empty() is compared by reference. With real info, the title
                    // becomes the item title, two line separators and the song title when one
                    // exists. The status block lists online state, listeners, peak, maximum and
                    // bitrate.
                    if(info != null && info != TrackInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        Radio76542.this.trackInfoTitle = (info.getSongTitle().length() > 0) ? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle() : audioItem.title;
                        allInfo = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                        Radio76542.this.trackInfoTitle = audioItem.title;

                    Radio76542.this.trackInfoShoutcast = allInfo;
                    // Artist, album and year are blanked so that onPrepareDialog hides those
                    // sections; description comes from the item. The scroll is reset before dialog
                    // 2 opens.
                    Radio76542.this.trackInfoArtist = "";
                    Radio76542.this.trackInfoAlbum = "";
                    Radio76542.this.trackInfoYear = "";
                    Radio76542.this.trackInfoDescription = audioItem.description;
                    Radio76542.this.trackInfoScrollY = 0;
                    Radio76542.this.showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackEvent("Radio", "Show Track Info", Radio76542.this.isNewHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
    }

    /**
     * Walks the playlist off the main thread and reconciles each cached entry with the files on
     * disk and with the service's current item. It returns whether any entry changed, and
     * onPostExecute redraws the list for a change that was not cancelled. The caller must set
     * activity before execution.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio76542 activity;

        @Override
        protected Object doInBackground(Object[] params) {

            boolean itemsChanged = false;
            Playlist audioPlaylist = activity.playlist;

            if (audioPlaylist != null && activity.audioCacheService != null) {
                int index = 0;
                int trackCount = 0;

                // Network state is sampled once per run. A file's existence is checked only when
                // NetworkState.isWifi() is true; otherwise isFilePresent stays false for that
                // entry.
                boolean isWiFiConnected = NetworkState.isWifi();
                boolean isConnected = NetworkState.isConnected();


                if (activity.audioService != null) {
                    boolean samePlaylists = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the playlists differ, AudioItem.empty() stands in for the current item,
                    // so no row matches it.
                    AudioItem currentItem = (samePlaylists) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    trackCount = activity.playlist.size();
                    // The loop checks isCancelled() before each item, so cancelling in onStop
                    // stops the walk between items.
                    while (index < trackCount && isCancelled() == false) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        ++index;

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.matches(currentItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean isFilePresent = false;
                                    if (isWiFiConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        isFilePresent = file.exists();
                                    }
                                    if (!isFilePresent) {
                                        // Cache item's file was deleted - clear its flags
                                        activity.audioCacheService.setItemFlag(uri, false);

                                        itemsChanged = true;
                                    }
                                } else {
                                    CacheItem.CacheState playlistItemStatus = cacheItem.state;
                                    if (playlistItemStatus == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isFilePresent = false;
                                        if (isWiFiConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            isFilePresent = file.exists();
                                        }
                                        if (!isFilePresent) {
                                            // Cache item's file was deleted - clear its state
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        } else
                                            activity.audioCacheService.setItemFlag(uri, true);

                                        itemsChanged = true;
                                    }
                                }

                                // Update queued download state
                                CacheItem.CacheState status = cacheItem.state;
                                // When connected, queued downloadable non-stream items start
                                // downloading. Entries marked playing or streaming that are not
                                // the service's current track are marked STOPPED.
                                if (isConnected && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                                        activity.audioCacheService.startDownload(audioItem.uri);
                                } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentItem || !samePlaylists) {
                                        // Item is marked as playing - mark stopped
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);

                                        itemsChanged = true;
                                    }
                                }
                            }

                            // Update playing items
                            if (isCurrentItem && samePlaylists) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);

                                    itemsChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);

                                    itemsChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only file presence is reconciled; download queue
                    // and playing states are left as they are.
                    trackCount = activity.playlist.size();
                    while (index < trackCount && isCancelled() == false) {
                        AudioItem audioItem = activity.playlist.getItem(index);
                        ++index;

                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    // Check that file still exists
                                    boolean isFilePresent = false;
                                    if (isWiFiConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                        isFilePresent = file.exists();
                                    }
                                    if (!isFilePresent) {
                                        // Cache item's file was deleted - clear its flags
                                        activity.audioCacheService.setItemFlag(uri, false);

                                        itemsChanged = true;
                                    }
                                } else {
                                    CacheItem.CacheState status = cacheItem.state;
                                    if (status == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isFilePresent = false;
                                        if (isWiFiConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File file = new File(activity.audioCacheService.getFilePath(cacheItem.fileName));
                                            isFilePresent = file.exists();
                                        }
                                        if (!isFilePresent) {
                                            // Cache item's file was deleted - clear its state
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        } else
                                            activity.audioCacheService.setItemFlag(uri, true);

                                        itemsChanged = true;
                                    }
                                }
                            }
                        }
                    }
                }

            }

            return itemsChanged;
        }

        @Override
        protected void onPostExecute(Object result) {
            // result is the Boolean returned by doInBackground; the adapter is notified only for a
            // change in a run that was not cancelled and while the list exists.
            boolean hasChanged = (Boolean) result;
            if (isCancelled() == false && hasChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            return;
        }

        @Override
        protected void onCancelled() {
        }

    }
}

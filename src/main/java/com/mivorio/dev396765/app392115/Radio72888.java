/*
 * Screen that lists a radio playlist and drives a separate audio playback service through intents
 * and a bound reference. onStart binds the playback and cache services and registers
 * local-broadcast receivers, and onStop undoes each of these, so each start is paired with one
 * stop. The playlist comes from one of two sources: it is built directly from resource arrays, or
 * it is loaded or expanded by the playlist manager service, whose broadcasts replace the playlist
 * field, push it to the player and redraw the list. Buttons, list taps and context-menu choices
 * become play, pause, stop, download or cache intents. Track info is fetched by background tasks
 * into fields that a managed dialog shows. Ringtone assignment passes through a write-settings
 * step and then a storage-permission step, tracked by the pending code and index fields.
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
 * Registers itself as the click listener for the transport buttons and as the adapter's item-click
 * and context-menu listener, so all three callbacks work on this instance's shared fields.
 */
public class Radio72888 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * True between onServiceConnected and onStop or a disconnect. onStart, onStop and playTrack
     * read it to decide whether to bind or unbind.
     */
    private boolean playerBound = false;
    /**
     * Set before bindService so that onStart does not send a second bind while the first is still
     * in flight. onServiceConnected does not clear it; onStop resets it together with playerBound.
     */
    private boolean bindPending = false;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private InfoTask trackInfoLoader;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private Playlist playlist;
    /**
     * -1 means not yet resolved. onCreate replaces it with AppUtils.getThemeId, and the share
     * paths pass it to AppUtils.getAppName.
     */
    int accentColor = -1;
    private CacheSyncTask cacheSyncTask;
    private static boolean resumeAllowed = true;
    /**
     * Request type carried across the permission dialogs and the settings screen: 1 ringtone, 2
     * notification sound, 3 alarm. -1 means nothing is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist position the pending request applies to. It is set and cleared together with
     * pendingPermissionCode, and both must differ from -1 before onActivityResult resumes the
     * request.
     */
    private int pendingTrackIndex = -1;
    private String statusText;
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog. onSaveInstanceState saves it and onPrepareDialog
     * reapplies it, so a recreated dialog opens at the same place.
     */
    int trackInfoScrollY;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    AudioItem pendingItem;
    TrackInfoTask infoTask;
    /**
     * A stream uri equal to this value is treated as having no track info, and its lookup is
     * skipped. It is kept across recreation under the "LastBad7Html" key.
     */
    volatile String lastBadTrackInfoHtml;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainedForConfig;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private MenuItem refreshItem;
    private boolean refreshSpinnerPending;
    private boolean needRefreshAction;
    private PlayerType playerType = PlayerType.STREAM;
    private Toast statusToast = null;
    /**
     * Starting value until applyToolbarColor overwrites it. onCreate calls that method with -1, so
     * the theme-derived color replaces this value during creation.
     */
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    private int swatchColor;
    private boolean cacheServiceBound;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuAllowed = true;
    private boolean blinkVisible = false;
    /**
     * Created with no Looper argument, so it posts to the thread that built the activity.
     * showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is used once, when
     * the service connects or the playlist view refreshes, and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Rotation of the default display, recorded once in onCreate.
     */
    private int displayRotation = -1;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;
    /**
     * Connection to the playback service. On connect it reconciles the activity's playlist with
     * the service's and then runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds the service through a reference, so the result can be null. That is
            // why every later use tests audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            playerBound = true;
            isProgressEnabled();
            syncPlayerUi();
            // While this playlist is loaded in the service and paused, the blinking time display
            // is halted.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.stop();
                }
            }
            // Reconciles the playlists. If the service already holds a non-empty playlist that
            // isSamePlaylist matches, the activity adopts the service's instance so that index and
            // state agree, and hands it to the adapter. If the service has none or an empty one,
            // it receives ours. A different non-empty playlist in the service is left untouched.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p != null && p.size() != 0) {
                    if (playlist.isSamePlaylist(p)) {
                        playlist = p;
                        audioService.playerType = 3;
                        // isCacheService returns a constant false, so auto-play is switched off on
                        // the service here.
                        audioService.setAutoPlay(isCacheService());
                        isCacheService();
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCacheService());
                }
                isCacheService();

                // A specific requested track takes precedence over autoPlayPending. Both are
                // cleared after one use so that a later reconnect does not restart playback.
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
        public final void onServiceDisconnected(ComponentName className) {
            playerBound = false;
        }
    };
    /**
     * Connection to the audio cache service. On connect it selects the shared cache file and folds
     * the per-screen cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            // Merges the named cache file into the current one. The method name indicates the
            // merged file is removed afterwards.
            cacheService.mergeAndDeleteCache("Radio72888_cache.dat");
            isCacheService();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // trackInfoLoader is cleared together with the bound flag so no loader outlives the
            // connection.
            cacheServiceBound = false;
            trackInfoLoader = null;
            isCacheService();
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible. The
     * AudioServiceReceiver starts it for Preparing, Playing and Stopped and halts it for Paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Shows the service position on the seek bar if it exists and on the time label. A position of
     * -1 is shown as 0:00. It reschedules itself 1000 ms later only while the service reports
     * playing, so it ends on its own after a pause or stop.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int currentPos;
                // The seekBar field is looked up only in the Stopped branch of
                // AudioServiceReceiver, so before that this ticker uses the label-only branch.
                if (seekBar != null) {
                    currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText(formatTime(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    isProgressEnabled();
                    currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setCurrentTimeText(formatTime(currentPos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Static helpers that take the activity as an argument and work on its package-visible
     * track-info fields. Each returns the value it has just stored.
     */
    static void showTrackInfoOf(Radio72888 activity, AudioItem item, TrackInfo trackInfo) {
        activity.showTrackInfo(item, trackInfo);
    }

    static int resetTrackInfoScroll(Radio72888 activity) {
        activity.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio72888 activity) {
        activity.pendingItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio72888 activity) {
        activity.infoTask = null;
        return null;
    }

    /**
     * Constant switch returning false.
     */
    private static boolean isCacheSyncEnabled() {
        return false;
    }

    /**
     * Constant switch returning true.
     */
    private static boolean isProgressEnabled() {
        return true;
    }

    /**
     * Constant switch returning true.
     */
    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Constant switch returning false. Callers that pass its result to setAutoPlay therefore
     * disable auto-play.
     */
    private static boolean isCacheService() {
        return false;
    }

    /**
     * Reads the mode from the local playlist, or OFF when there is none. The REPEAT_MODE
     * preference written by setRepeatMode is not read here.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * True only when the cache service is bound, the name is non-empty, and a file exists at the
     * path the service resolves for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Looks up the label lazily because onStop does not keep view references and the layout can be
     * re-inflated.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Tests playlist identity only, not whether audio is playing. Many callers use it as the guard
     * before sending commands for this screen's playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Moves the local index, then asks the adapter for the item at that position and returns early
     * if there is no adapter or no item. Otherwise it hands our playlist to the service, starts
     * the play action with the index as an extra, and either binds or refreshes the controls.
     * Nothing is sent while audioService is still null.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // recyclerView is assigned in onCreate, so this assumes onCreate has run.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) ((PlaylistAdapter) adapter).getItem(trackIndex) : null;
        if (item == null) {
            return;
        }

        // Start the service
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes syncPlayerUi fetch the new now-playing text
            // instead of keeping the old title.
            trackTitleView = null;

            if (!playerBound) {
                // Activity will sync as soon as we're bound
                bindPending = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                syncPlayerUi();
            }
        }
    }

    /**
     * Formats a millisecond position for the time label; the exact format comes from
     * TimeFormatter.
     */
    private static String formatTime(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Maps a RingtoneManager type to its display string for error toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three RingtoneManager constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds the text that is shared. For title "Song", artist "A" and year "1999" the result is
     * "Song (A, 1999)". A remote item also gets a space and its uri. Without a title, the uri is
     * used. With a null item the inner text is "". The result is always wrapped in the
     * listening_to string.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // Metadata in parentheses is comma-joined in the order artist, album, year,
                // leaving out empty parts. With only album "B" the result is "Song (B)".
                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        }
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Private preferences file that holds the persisted shuffle and repeat modes.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Resolution order: the saved PLAYLIST_MODE preference, then the local playlist's mode, then
     * the service's mode, then SEQUENTIAL. valueOf throws if the stored name is not a ShuffleMode
     * constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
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
     * Applies the mode to the local playlist and to the service's playlist, which may be the same
     * object. It then persists the mode so that getPlaylistMode returns it on the next screen, and
     * shows the message if one is given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist p = audioService != null ? audioService.getPlaylist() : null;
        if (p != null) {
            p.shuffleMode = mode;
        }

        SharedPreferences p0 = getAudioPreferences();
        if (p0 != null) {
            SharedPreferences.Editor editor = p0.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getPlaylistMode call already sees the
                // new value.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service through its setter, sets it on the local playlist, persists
     * it as REPEAT_MODE, and toasts if a message is given. Menu callers pass null, so those
     * changes are silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences p = getAudioPreferences();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reuses a single Toast, created on first use, so rapid toggles change the text of the visible
     * toast instead of queueing new ones.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases the literal and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72888_activity_title);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
     * acceptable age in milliseconds. PlaylistManagerReceiver handles the outcome; a
     * PLAYLIST_NOT_LOADED broadcast leads to expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72888.PlaylistManager.action.LOAD", null, this, Radio72888_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72888_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Hands the manager an empty playlist carrying name, modes and owner through its static
     * setter. It then sends the resource array ids for files, titles, descriptions and track
     * types, and asks for a save afterwards. The spinner started here is stopped by the EXPANDED
     * or ERROR_EXPANDING broadcast, or by onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72888.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio72888_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio72888/radio_playlist_12";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The header has to be set before startService so that the manager can find it when it
        // handles the EXPAND action.
        Radio72888_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72888_track_files);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72888_track_titles);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72888_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72888_track_types);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72888_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }

    /**
     * -1 means the color is taken from the primary color of the theme's toolbar_theme attribute.
     * Any other value is used as given. The result tints the play, pause and stop icons and colors
     * the title and time text.
     */
    private void applyToolbarColor(int toolbarCustomColor) {
        if (toolbarCustomColor == -1) {
            int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            toolbarColor = toolbarCustomColor;
        }

        // The accent starts equal to the toolbar color and is replaced by the theme's secondary
        // color only when toolbar_theme resolves to a non-zero resource.
        toolbarAccentColor = toolbarColor;
        int themeResId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId), toolbarColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(toolbarColor);
        }

        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(toolbarColor);
        }

        ImageView stopImageView = (ImageView) findViewById(R.id.stop);
        if (stopImageView != null) {
            stopImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // Activity handlers for OnClickListener

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play pushes our playlist to the service and starts the current index, or 0 without a
            // playlist, with player type 3. Until the service connects, the press has no effect.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Radio", "Play", "Radio72888");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else {
                if (id == R.id.prev) {
                    // When the service holds this playlist, the step goes to the service.
                    // Otherwise only the local index moves and the list is redrawn to show it. No
                    // playlist produces an error toast.
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (id == R.id.next) {
                        if (isPlayingThisPlaylist()) {
                            Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                            startService(intent);
                        } else if (playlist != null) {
                            // MANUAL tells the playlist this advance came from the user, not from
                            // a track ending.
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (id == R.id.indicator_shuffle) {
                            // Two-state toggle based on the resolved mode, so a saved preference
                            // takes part even before a playlist exists.
                            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                            } else {
                                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                            }
                        } else {
                            if (id == R.id.indicator_repeat) {
                                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and toasts the new
                                // state. Without a playlist the cycle starts from OFF.
                                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                                switch (mode) {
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
                            }
                        }
                    }
                }
            }
        }
    }

    // ContextMenuListener method
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Group ids mark the action (6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share),
        // and the item id carries the playlist position that onContextItemSelected uses as the
        // index. With the field defaults, only track info and share are added, because the
        // ringtone, notification and alarm flags start false.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is also offered only when hasPhoneRadio is true, which keeps it off on
            // devices without telephony.
            if (ringtoneAllowed && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            playTrack(position);

            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio72888");
        }
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels the sync
     * task, unbinds both services, unregisters the three receivers and drops cached views. The
     * nulled receiver fields let onStart register fresh ones on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped for non-expandable playlists, which are rebuilt from resources on each
        // creation.
        if (playlistExpandable && !Radio72888_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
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
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * Acts only when the service holds this playlist. The title is refreshed only when the cached
     * title view was cleared, for example by playTrack. The time is set from the service position,
     * the ticker is started if playing, and the buttons are matched to the play state.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPos = audioService.getPosition();
                setCurrentTimeText(currentPos != -1 ? formatTime(currentPos) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Starts the once-per-second progressTicker chain; it stops itself when
                    // playback stops.
                    currentTimeView.postDelayed(progressTicker, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Called when a lookup finishes. It clears the task and pending item at once, and posts the
     * dialog swap to mainHandler so that it runs on the handler's thread whichever thread calls
     * this. The swap removes progress dialog 3, fills the fields, resets the scroll and shows
     * dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo trackInfo) {
        infoTask = null;
        pendingItem = null;
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, trackInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The analytics label records whether the stream uri differed from
                    // lastBadTrackInfoHtml.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewTrackInfoHtml(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog reads. With metadata, title "Jazz" and song "Tune"
     * give "Jazz", two line separators, then "Tune", and the status block lists online state,
     * listeners, peak, max and bitrate. Artist, album and year are emptied, so the dialog hides
     * those sections.
     */
    private void setTrackInfo(AudioItem item, TrackInfo trackInfo) {
        String statusText;
        // TrackInfo.empty() is compared by reference, so only that exact instance counts as no
        // metadata.
        if (trackInfo != null && trackInfo != TrackInfo.empty()) {
            String lf = System.getProperty("line.separator");
            // Construct shoutcast metadata string while we have the values
            trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? item.title + lf + lf + trackInfo.getSongTitle() : item.title;
            statusText = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lf + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners)
                    + lf + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)
                    + lf + getString(R.string.metadata_max_listeners, trackInfo.maxListeners)
                    + lf + getString(R.string.metadata_bitrate, trackInfo.bitrate);
        } else {
            trackInfoTitle = item.title;
            statusText = "";
        }

        trackInfoShoutcast = statusText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Stores the text in statusText even when the view is missing, because onSaveInstanceState and
     * the Stopped handling rely on the field.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Reads the "listIndex" written by saveScrollState from this activity's own preferences,
     * defaulting to 0 (the top).
     */
    private void restoreScrollPosition() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int viewPosition = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(viewPosition);
            }
        }
    }

    /**
     * A null TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE reports false.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager tm = (TelephonyManager) getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * a phone radio when setting a ringtone. Each failure shows its own toast. On success the
     * item, folder and type are sent to SetRingtoneService, which reports back by broadcast.
     */
    private void setRingtoneFromItem(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            // Can't set ringtone on a wifi device
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Could not get current song
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                // No playlist
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage not available
            String typeName = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * API 23 and later need the runtime write-settings grant. Earlier releases grant it at
     * install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }

        return canWrite;
    }

    /**
     * Records the request so the result callbacks can resume it. Without storage permission, it
     * either shows a rationale dialog that requests on OK, or requests at once; either way the
     * request code equals requestType so onRequestPermissionsResult can map 1, 2 or 3 back to a
     * ringtone type. With permission it applies immediately and clears the pending values.
     */
    private void applyWithStoragePermission(int requestType, int itemIndex) {
        pendingPermissionCode = requestType;
        pendingTrackIndex = itemIndex;

        int result = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask the user for the permission
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the field rather than the parameter, because the listener
                                // runs after this method has returned. The value was stored at the
                                // top of the method.
                                ActivityCompat.requestPermissions(Radio72888.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining clears the pending request, so a later permission
                                // result does not apply a stale index.
                                pendingPermissionCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one listener that branches on which. The cancel listener covers
     * back-press and outside-touch dismissal, which trigger neither button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before onCreateOptionsMenu has created the refresh item, the start is deferred through
     * refreshSpinnerPending, which the menu code checks.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinnerPending = false;
        } else {
            refreshSpinnerPending = true;
        }
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshSpinnerPending = false;
    }

    /**
     * Pause is shown and play hidden only while audio plays and the service holds this playlist.
     * In every other case play is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isSameList = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isSameList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isSameList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Moves the playlist into the service. If the service's playlist does not equal the activity's
     * field (the receivers set the field to the new list before calling) and isSamePlaylist does
     * not match either, it returns without changes. For the same playlist, it keeps the service's
     * index when the item there is the service's current item. Otherwise it searches the new list
     * for that item, then for its uri, and sets the index only if the result is valid.
     */
    private void setPlaylistFromReceiver(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // Copies the service state into the new playlist so the rows show the correct
                // playing or paused marker.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then restores the
     * scroll. A pending auto-play runs only if the service is stopped, or paused on a different
     * playlist, so ongoing playback is not interrupted. The request is cleared either way.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity passes itself three times, as context, item-click listener and
            // context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72888));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Auto-play the requested track
        if (playlist != null && audioService != null) {
            boolean playNow;
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
                playNow = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (playNow) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSamePlaylist = playlist.isSamePlaylist(audioPlaylist);
                playNow = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
                if (playNow) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Saves the first fully visible row, with NO_POSITION stored as 0, plus the playlist's
     * playback state name and current index. restoreScrollPosition reads the same "listIndex" key.
     */
    private void saveScrollState() {
        if (layoutManager != null) {
            // Save the view position
            int viewPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (viewPosition == RecyclerView.NO_POSITION) {
                viewPosition = 0;
            }

            SharedPreferences pref = getPreferences(MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", viewPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A null uri counts as not new, so a lookup never starts for an item without a uri.
     */
    private boolean isNewTrackInfoHtml(String currentUri) {
        return currentUri != null && !currentUri.equals(lastBadTrackInfoHtml);
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent, so it must be
     * set before the service handles SAVE.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72888.PlaylistManager.action.SAVE", null, this, Radio72888_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72888_playlist.json");

        Radio72888_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Activity handlers

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any running track-info task and drops the pending item so a late callback finds
     * nothing to show.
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
     * A swatch of -1 leaves the controls background unchanged. The toolbar color is applied in
     * every case.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatch, final int toolbarColor) {
        // The swatch is only used for the music controls background
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio72888_activity_title);

        // Inflates the radio controls into the stub. NO_ID keeps the ids from the inflated layout,
        // which later findViewById calls for play, pause, stop and time rely on.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set the click listeners on the play/pause/stop buttons
        if (playButton == null) {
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

        // Set up the list view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the list, which lets RecyclerView skip re-measuring it on
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppUtils.getThemeId(this);
        }

        // Becomes true when the track-info dialog was open or a lookup was pending before
        // recreation. It then forces a max age of 0 when the playlist is loaded below.
        boolean wasTrackInfoShowing = false;
        if (savedInstanceState != null) {
            wasTrackInfoShowing = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // An item still waiting for info also counts, so the playlist reload treats that case
            // like an open dialog.
            wasTrackInfoShowing = wasTrackInfoShowing || pendingItem != null;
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

            refreshSpinnerPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play was requested by the launcher.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, for example across a rotation, no new
        // request is sent; its broadcast will deliver the playlist. The expandable flags are
        // computed here only for a fresh start, because a restored state already contains them.
        if (Radio72888_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = needRefreshAction = Playlist.isExpandable(this, R.array.Radio72888_track_types, R.array.Radio72888_track_files);
            }

            if (Radio72888_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // Determine whether the playlist can be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72888_track_types, R.array.Radio72888_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // 86400000 ms is 24 hours. With the dialog involved, the age is 0.
                long maxAge = !wasTrackInfoShowing && !showingTrackInfo ? 86400000L : 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                // The playlist cannot be expanded, so load the builtin playlist
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio72888/radio_playlist_12";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio72888_track_files, R.array.Radio72888_track_titles, R.array.Radio72888_track_descriptions, R.array.Radio72888_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        }

        // Set up the volume buttons to change the stream volume rather than the ring volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fill the ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save the current screen rotation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor use the theme colors until onToolbarSwatchReady supplies a
        // custom one.
        applyToolbarColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is pinned to the toolbar with its icon when allowed, and removed otherwise.
        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only for expandable playlists. A spinner deferred before the menu
        // existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinnerPending) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the scroll before expanding so that refreshPlaylistView can restore it when
            // the EXPANDED broadcast arrives.
            case R.id.refresh:
                saveScrollState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio72888");
                Analytics.trackEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            // Prefers the service's now-playing text unless it is empty or equals no_track, and
            // adds the uri for a remote current item. Without a service track it uses the selected
            // playlist item. If no text results, it shares listening_to with the app name.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = getNowPlayingText(playlist.getCurrentItem());
                }
                String shareText = text.length() == 0
                        ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor)) : text;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // Both shuffle cases leave handled false, so the item is also passed to the superclass
            // after the mode changes.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
        // Items this switch does not handle are passed to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the playlist position set in onCreateTrackContextMenu, and the group id
     * selects the action. An id of -1 goes straight to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        int itemId = item.getItemId();
        if (itemId == -1) {
            handled = super.onContextItemSelected(item);
            return handled;
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 4:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String text = getNowPlayingText(selectedItem);
                            if (text.length() == 0) {
                                String title = AppUtils.getAppName(this, accentColor);
                                text = getString(R.string.listening_to, title);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            // Ringtone, notification and alarm first need write-settings, then storage permission.
            // Each step keeps the type and position in the pending fields so that the next
            // callback can continue.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyWithStoragePermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Stores the item and shows progress dialog 3. onPrepareDialog then starts the
            // matching lookup task.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            // Download-then-play. It builds a play intent for this track, adds a PendingIntent
            // that reloads the saved playlist, wraps the play intent in a PendingIntent, and gives
            // it to the cache service, directly if bound or through a DOWNLOAD intent with
            // AUTOPLAY true.
            case 11:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Each PendingIntent gets a new request code from RequestCodes.next, so
                        // earlier pending intents for other tracks are not replaced.
                        int requestCode = RequestCodes.next();

                        int trackIndex = itemId;
                        Playlist playlist2 = playlist;
                        String title = item2.title;

                        // Add the track index and player type
                        intent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                        if (playlist2 != null) {
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", playlist2.id);
                        }
                        String actionPrefix = Radio72888_PlaylistManager.getActionPrefix();
                        intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
                        }

                        // Add the PendingIntent that reloads the playlist
                        Intent loadIntent = Radio72888_PlaylistManager.createLoadIntent(this, "Radio72888_playlist.json");
                        PendingIntent reloadStub = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT", reloadStub);

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(item2.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Radio", "Play", "Radio72888");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: the same cache service paths with AUTOPLAY false and no pending play
            // intent.
            case 12:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.startDownload(item2.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs a bound cache service. Without one, nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            case 14:
            case 15: {
                playTrack(itemId);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio72888");
                break;
            }
            // Pause is sent only when the service holds this playlist and the chosen row is its
            // current index, so a stale row cannot pause another track.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean allowCtrl = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (allowCtrl) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    boolean allowCtrl = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (allowCtrl) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // For the current track, stops playback and resets the cached size to 0. For other
            // rows, only resets the size. The list is redrawn when anything changed.
            case 18: {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    boolean allowCtrl = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (allowCtrl) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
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
            }
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(itemId);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(item2.uri);
                        } else {
                            intent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }

        return handled;
    }

    /**
     * Stores the request and asks the user. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult resumes from there. Cancel or dismiss
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int itemIndex) {
        pendingPermissionCode = requestType;
        pendingTrackIndex = itemIndex;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Navigate to the Settings screen to allow the user to enable the Write System Settings permission
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Code 50 returns from the write-settings screen. If the grant is now present and a
            // request is pending, it continues to the storage-permission step. Otherwise it clears
            // the pending request.
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionCode != -1 && pendingTrackIndex != -1) {
                        applyWithStoragePermission(pendingPermissionCode, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    // Activity handlers for Dialog interface

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: id 2 shows the track info and id 3 is the indeterminate progress shown
        // during a lookup. Each is created once and filled or started in onPrepareDialog on every
        // show.
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in a field so that onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag stops onSaveInstanceState from recording the
                                // dialog as open and stops onPrepareDialog from refilling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress cancels the running lookup and removes the
                        // dialog so that the next show builds a fresh one. With no task running,
                        // the cancel changes nothing.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Case 2 fills the title (falling back to track_has_no_title) and five sections, hiding
        // the heading, rule line and text of each empty section. Case 3 starts the lookup for
        // pendingItem.
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    View title = trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        String text = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                        ((TextView) title).setText(text);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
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

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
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

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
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

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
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

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Scroll to the last saved position
                            final ScrollView scrollView1 = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView1 != null) {
                                // Posting the scroll waits until the description text has been
                                // laid out; scrolling before that could stop short.
                                scrollView1.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView1.scrollTo(0, trackInfoScrollY);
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
            case 3:
                // Live streams are queried with StreamInfoTask, unless the uri matches
                // lastBadTrackInfoHtml, in which case empty info is shown at once. Other items use
                // AssetInfoTask for bundled assets and RemoteInfoTask for the rest. With no
                // pending item, an error toast is posted and the case logged.
                if (pendingItem != null) {
                    AudioItem item = pendingItem;
                    if (item.type.isLiveStream()) {
                        if (isNewTrackInfoHtml(item.uri)) {
                            pendingItem = item;
                            AudioItemTrackCallback callback = new AudioItemTrackCallback(this, item);
                            StreamInfoTask task = new StreamInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            // Report the stream as having no track info
                            showTrackInfo(item, TrackInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataShowCallback callback = new MetadataShowCallback(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            infoTask = task;
                            String uri = null;
                            try {
                                uri = item.uri;
                                // Asset paths are relative to the playlist folder. Folder "radio"
                                // and uri "a.mp3" open "radio/a.mp3", while an empty folder uses
                                // the uri as it is.
                                String parent = playlist != null ? playlist.folder : null;
                                if (parent != null && !"".equals(parent)) {
                                    uri = parent + "/" + uri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(uri);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // could not open file
                                e.printStackTrace();
                                // When the asset cannot be opened, the task and pending item are
                                // cleared and the error is reported on mainHandler, so the
                                // progress dialog does not wait for a task that never started.
                                infoTask = null;
                                pendingItem = null;

                                if (mainHandler != null) {
                                    mainHandler.post(new TrackInfoErrorTask(this, item));
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(callback);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new TrackInfoToastTask(this));
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Leaving super uncalled here is marked as intentional in the existing comment. Nothing
     * happens when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
        // No call for super(). Intentionally empty
    }

    /**
     * Codes 1 to 3 come from applyWithStoragePermission. An empty grantResults array, as after an
     * interrupted request, counts as denied. The pending request is cleared after every result,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When returning to an expandable playlist, the ads refresh and the manager's last status
     * decides the next step. EXPANDED expands again; SAVED reloads if the file is under 24 hours
     * old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio72888_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Save the scroll position
        saveScrollState();

        retainedForConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The keys here mirror those restored in onCreate. The pending item is a Parcelable so
        // that a lookup in progress can be resumed after recreation.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll is read from the live dialog view, because trackInfoScrollY is updated only
        // here and by resets.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // Save the scroll position to the bundle
                // as well as to the field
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinnerPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set the global preferences
        playerType = PodcastPreferences.getPlayerType(this);

        // The bind uses the START action with player type 3. The two flags keep a bind from being
        // issued while one is active or pending.
        if (!playerBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so registrations never pile up across restarts.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Register a receiver for the set ringtone broadcasts
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            // Register a receiver for the PlaylistManager broadcasts
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.Radio72888.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72888.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72888.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72888.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Uses whatever service reference is held at this point. onServiceConnected calls
        // syncPlayerUi again once the bind completes.
        syncPlayerUi();
    }

    /**
     * Background pass that aligns cache entries with file presence, network state and player
     * state. It returns whether any entry changed, and onPostExecute redraws the list if so. The
     * activity field must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio72888 activity;

        @Override
        protected final Object doInBackground(Object[] arg0) {
            Playlist playlist = activity.playlist;
            boolean changedAny = false;
            if (playlist != null && activity.cacheService != null) {
                // The cached flag is kept only on Wi-Fi with the file present, and queued
                // downloads start only while connected.
                boolean isWifi = NetworkState.isWifi();
                boolean autoDownloadAllowed = NetworkState.isConnected();
                if (activity.audioService != null) {
                    // Get the current item if on the local list
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used as the
                    // current item for the matches check.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    changedAny = false;
                    // Iterate through playlist items
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A flagged entry loses its flag unless it is on Wi-Fi and the
                                // file exists. A DOWNLOADED entry without the flag gains it in
                                // that case, and is otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(isWifi && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changedAny = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changedAny = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries start downloading when connected, if downloadable
                                // and not a live stream. PLAYING or STREAMING entries that are not
                                // this playlist's current item are reset to STOPPED.
                                if (autoDownloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isSamePlaylist || !isCurrentItem)) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changedAny = true;
                                }
                            }

                            // Synchronize this item with the player state if it's the current item
                            if (isSamePlaylist && isCurrentItem) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemStatus(uri, state);
                                changedAny = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the cached-flag and DOWNLOADED reconciliation
                    // runs, with the same Wi-Fi and file-presence rules.
                    int itemCount = activity.playlist.size();
                    changedAny = false;
                    // Iterate through playlist items
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (isWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changedAny = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changedAny;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is the Boolean from doInBackground. A cancelled task does not redraw.
         */
        @Override
        protected final void onPostExecute(Object result) {
            boolean changedAny = (Boolean) result;
            if (!isCancelled() && changedAny && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts. The action is compared,
     * and no state or view is changed for either one.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED replace the playlist and keep
     * the user's repeat and shuffle modes on it. NOT_LOADED falls back to expanding from
     * resources. ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app392115.Radio72888.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced. The service counts as active for this
                // screen if it has no playlist or already holds the same one.
                boolean wasActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio72888_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromReceiver(playlist);

                    refreshPlaylistView();

                    // Saves the loaded playlist back through the manager so that the saved file
                    // carries the modes applied above.
                    savePlaylist();

                    // Synchronize the AudioService
                    if (wasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheSyncEnabled();
                    isProgressEnabled();
                    syncPlayerUi();
                    // While the service is paused on this playlist, the blinking time display is
                    // halted, as onServiceConnected also does.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.stop();
                        }
                    }
                    isCacheService();
                }
            } else if ("com.mivorio.dev396765.app392115.Radio72888.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so a new one is built from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev396765.app392115.Radio72888.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same flow as LOADED without the save step, because expandPlaylist already asked
                // the manager to save after expanding.
                boolean wasActive = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio72888_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setPlaylistFromReceiver(playlist);

                    refreshPlaylistView();

                    // Synchronize the AudioService
                    if (wasActive) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCacheService();
                }

                stopRefreshSpinner();
            } else if ("com.mivorio.dev396765.app392115.Radio72888.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Intentionally empty
            } else if ("com.mivorio.dev396765.app392115.Radio72888.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status name is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheService();
        }
    }

    /**
     * Updates the controls from the playback service's broadcasts. Broadcasts arriving while the
     * service holds another playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or does not name a PlaybackState.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the new title, switches to the pause button, starts the
                    // blink and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Playing resyncs the controls, which also starts the progress ticker, and
                    // starts the blink.
                    case Playing:
                        isCacheSyncEnabled();
                        isProgressEnabled();
                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;
                    // Stopped resets the seek bar and the time. Unless the title already shows
                    // no_track, it clears the title, so a stopped player does not show a stale
                    // track name.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so that row markers follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
                int position;
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0, so a broadcast without the extra shows 0:00.
                    position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    isProgressEnabled();
                    position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(formatTime(position));
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
                // Empty text is shown as no_track. Non-empty text that arrives after a stop is
                // blanked unless the title already shows no_track, which matches the clearing done
                // for Stopped.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)) {
                // Intentionally empty
            } else if ("com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
                // The local variable shadows the statusText field. setTrackTitle still stores the
                // message in the field, so it is saved with the instance state.
                String statusText = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
            }
        }
    }
}

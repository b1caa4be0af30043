/*
 * Drives a radio station list screen: it builds or loads a playlist of stations, shows it in a
 * RecyclerView, and controls playback through a bound AudioService, while a bound
 * AudioCacheService handles downloads and cached files. onStart binds both services and registers
 * three local broadcast receivers, and onStop unbinds and unregisters them, so bindings and
 * receivers exist only between those two calls. Playlist loading and expansion run in
 * Radio72890_PlaylistManager, which hands its result back through a static current playlist plus
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcasts. Track info, ringtone setting, downloads and
 * sharing come from a per-track context menu, and permission requests are parked in
 * pendingRequestCode and pendingItemIndex until the system answers.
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

public class Radio72890 extends MivorioActivity
    implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean ready = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it whether the parent screen
     * can be reached for the "material" key.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();

    /**
     * Set by onToolbarSwatchReady when the toolbar swatch supplies a background colour, and
     * painted onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * Mirrors the text last put into the track title view, even when the view could not be found.
     * It is saved under "StatusText", restored in onCreate, and compared with the no_track string
     * to decide whether a Stopped state or an empty now-playing text clears the title.
     */
    private String statusText;

    /**
     * Only cancelled and cleared in onStop here.
     */
    private CacheSyncTask playlistTask;
    /**
     * Taken from the binder in onServiceConnected; null until the first connection, and set back
     * to null in onDestroy, so every use checks it.
     */
    private AudioService audioService;
    /**
     * Non-null once the cache service connection is made; when null, menu actions fall back to
     * starting AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService audioCache;

    /**
     * Obtained in onCreate; the receivers below are registered on it in onStart and removed in
     * onStop, so they only see broadcasts sent through the same in-process LocalBroadcastManager.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null exactly while it is registered: onStart registers only when
     * the field is null, and onStop unregisters and nulls it, which keeps a second onStart from
     * registering a duplicate.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    /**
     * Used by saveListPosition and restoreListPosition to store and restore the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The playlist this screen shows. When the service already holds the same playlist, this field
     * is replaced by the service's instance so both share one current index and state.
     */
    private Playlist playlist;

    /**
     * Looked up lazily by setCurrentTimeText; the blink runnable and updatePlaybackUi only touch
     * it once it has been found.
     */
    private TextView timeCurrentView;

    private boolean cacheBound;

    /**
     * -1 means not yet set; onCreate fills it from AppUtils.getThemeId and it is later passed to
     * AppUtils.getAppName when building fallback share text.
     */
    int defaultColor = -1;

    /**
     * The trackInfo fields hold the text for the track info dialog (id 2). setTrackInfo fills
     * them, onPrepareDialog copies them into the views, and onSaveInstanceState stores them so the
     * dialog can be rebuilt after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be visible; set when it is shown and cleared by
     * its OK button or cancel. onPrepareDialog fills the views only when it is true.
     */
    boolean showingTrackInfo;
    /**
     * A uri for which isNotLastBadHtml answers false; onPrepareDialog then skips the live stream
     * lookup and shows empty info. It is volatile so a value written on another thread is seen by
     * the UI thread, and it is saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Item whose track info is being downloaded
    AudioItem pendingTrackItem;
    /**
     * The lookup started in onPrepareDialog for dialog 3; cancelled when that progress dialog is
     * cancelled or the activity is destroyed, and cleared when results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound. Both values
     * are set before a permission prompt and reset to -1 on refusal, on cancel, or once the
     * system's answer has been handled.
     */
    private int pendingRequestCode = -1, pendingItemIndex = -1; // -1 = no pending ringtone request

    /**
     * Inflated once in onCreateDialog for dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * When true and no autoPlayTrack index is waiting, track 0 is played once both the playlist
     * and the service are available; it is reset after that attempt.
     */
    private boolean autoPlayPending;

    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false by the next
     * onPause.
     */
    private boolean configChanging;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Both colours are replaced in applyToolbarTheme, which onCreate calls; accentColor tints the
     * play, pause and stop buttons and the title and time texts.
     */
    private int accentColor = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * Read from the "AutoPlayTrack" intent extra in onCreate; once playback has been attempted it
     * is set back to -1 so it is consumed only once.
     */
    private int autoPlayTrack = -1; // A valid index means play this item once the playlist is ready

    /**
     * serviceBound is true between onServiceConnected and either a disconnect or onStop.
     * bindRequested stops onStart from issuing a second bind while one is already in flight; both
     * are reset in onStop after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Only looked up in resetSeekBar and cleared in onStop; the progress and position code falls
     * back to updating just the time text while it is null.
     */
    private SeekBar seekBar;
    private boolean blinkVisible = false;
    /**
     * Each run flips the time text between visible and invisible, so repeated runs make it blink.
     * showActiveTime starts the timer and showPausedTime stops it; the runnable does nothing until
     * the time view has been found.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * runnables posted here run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar and time text from the service once and reschedules itself one second
     * later only while the service reports playing, so it stops by itself after pause or stop. A
     * position of -1 means no position: the text shows "0:00" and -1 is passed straight to the
     * seek bar. Example: position 65000 while playing is formatted by TimeFormatter and the next
     * refresh runs about 1000 ms later.
     */
    private Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressTask, 1000L);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    }  else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressTask, 1000L);
                    }
                }
            }
        }
    };
    /**
     * Records the display rotation seen in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * False for a null uri or one equal to lastBadHtml, so a null uri is treated like the bad one.
     */
    private boolean isNotLastBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the current
     * one instead of queuing another toast.
     */
    private Toast toast = null;
    /**
     * Only cleared when the cache service disconnects.
     */
    private InfoTask cacheTask;
    /**
     * Feature switches for the track context menu; onCreateTrackContextMenu adds an entry only
     * when its switch is on and onContextItemSelected acts only when it is on. With these initial
     * values, only the share and track info entries are offered.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is shown as a toolbar action or
     * removed.
     */
    private boolean showShareAction = true;
    /**
     * Remembers a request to show the refresh spinner that came before the refresh menu item
     * existed; onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set for playlists that can
     * be expanded.
     */
    private boolean needRefresh;
    /**
     * Null whenever the refresh item was removed or the menu has not been built, which makes the
     * spinner methods only record the request.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when Playlist.isExpandable reports that the resource arrays describe a playlist the
     * manager must expand and save; such playlists are loaded through Radio72890_PlaylistManager
     * instead of being built directly in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Connection for AudioService. On connect it reconciles the service's playlist with this
     * screen's one and then runs any pending auto play, in that order, so the track index refers
     * to the playlist the service actually holds.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            // The binder exposes the service through a reference whose get() may yield null, which
            // is why audioService is null-checked below.
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;

            // Title, time and play or pause buttons are refreshed first; updatePlaybackUi does
            // nothing unless the service holds this screen's playlist.
            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // A paused service stops the time blinker so the paused position stays on screen.
                showPausedTime();
            }

            // Make sure the service has the latest playlist
            if (playlist != null && audioService != null) {
                // Three cases: the service holds the same non-empty playlist, so this screen
                // adopts the service's instance and the adapter shows it; the service holds
                // nothing or an empty list, so it is given this screen's playlist; the service
                // holds a different non-empty playlist, so it is left alone.
                Playlist p2 = audioService.getPlaylist();
                if (p2 != null && p2.size() != 0) {
                    if (playlist.isSamePlaylist(p2)) {
                        playlist = p2;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(p2);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // A specific track wins over the generic auto play of track 0; both requests are
                // cleared once used so a reconnect does not play again.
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
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect it sets the shared cache file name and then
     * passes this screen's own cache file name to mergeAndDeleteCache, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            audioCache = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;

            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.mergeAndDeleteCache("Radio72890_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheTask = null;
        }
    };

    /**
     * Shuffle and repeat modes are kept in a preferences file named after AudioActivity rather
     * than this screen's own preferences, so any code opening that same name sees the same
     * PLAYLIST_MODE and REPEAT_MODE values.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads "listIndex" from this activity's own preferences, defaulting to row 0, and scrolls the
     * list there; nothing happens before the layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Picks the shuffle mode in this order: the saved PLAYLIST_MODE preference, then this screen's
     * playlist, then the service, then SEQUENTIAL. A saved string that is not an enum constant
     * name makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPlayerPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Creates the adapter the first time, with this activity as context, click listener and
     * context menu listener, or swaps the playlist into the existing one. It then restores the
     * scroll position and runs any pending auto play.
     */
    private void refreshPlaylistAdapter() {
        if(recyclerView == null) {
            return;
        }
        if(recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio72890));
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean different = !playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto play only starts when the service is stopped, or paused on a different
                // playlist; a paused service on this same playlist is not restarted. Example:
                // autoPlayTrack 2 with the service paused on this playlist plays nothing, yet the
                // request is still cleared.
                if (audioService.isStopped() || (audioService.isPaused() && different)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean different = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && different)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index
     * when a playlist exists. findFirstCompletelyVisibleItemPosition returns -1 when no row is
     * fully visible, which is stored as 0. Nothing is written before the layout manager exists.
     */
    private void saveListPosition() {
        int firstPos = -1;
        if(layoutManager != null) {
            firstPos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstPos == -1) {
                firstPos = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor edit = settings.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstPos);
                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, which may be the
     * same object, and persists it under PLAYLIST_MODE so getPlaylistMode returns it later. The
     * toast appears only for a non-empty message, so menu callers passing null change the mode
     * silently.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, String message) {
        if(playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist p = null;
        if(audioService != null) {
            p = audioService.getPlaylist();
        }
        if(p != null) {
            p.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Unlike shuffle, the service is told through setRepeatMode while this screen's playlist field
     * is set directly; the mode is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, String message) {
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if(message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Builds share text as the title, then any of artist, album and year in brackets separated by
     * commas, then a space and the uri for remote items. Example: title "Jazz", artist "A", no
     * album, year "1999", remote item gives "Jazz (A, 1999)" plus a space and the uri. Without a
     * title only the uri is used; with neither, an empty string goes into the listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {

        String nowPlayingText = "";
        if(item != null) {
            String title = item.title;
            if(title != null && title.length() > 0) {
                String nowPlaying = title;
                boolean hasArtist;
                boolean hasAlbum;
                boolean hasYear;

                String artist = item.artist;
                if(artist != null && artist.length() > 0) {
                    hasArtist = true;
                } else {
                    hasArtist = false;
                }
                String album = item.album;
                if(album != null && album.length() > 0) {
                    hasAlbum = true;
                } else {
                    hasAlbum = false;
                }
                String year = item.year;
                if(year != null && year.length() > 0) {
                    hasYear = true;
                } else {
                    hasYear = false;
                }
                if(hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", ";
                            nowPlaying += album;
                        }
                        if (hasYear) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", ";
                            nowPlaying += year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if(item.isRemote()) {
                    if(nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
                nowPlayingText = nowPlaying;
            } else {
                String text = item.uri;
                if(text != null && text.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Exactly one of play and pause is visible; the pause button shows only when playing is
     * requested and the service holds this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show as playing when the service is playing this activity's playlist
        playing = playing && isPlayingThisPlaylist();
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72890.PlaylistManager.action.SAVE", null,
                this, Radio72890_PlaylistManager.class);
        // The static setter below must run before startService so the manager finds the playlist
        // when it handles SAVE.
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72890_playlist.json");
        // The playlist is handed over directly rather than parcelled
        Radio72890_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * statusText is updated even if the view cannot be found, so the saved state still carries the
     * latest title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if(trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if(timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if(timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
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
     * Maps a RingtoneManager type to its label for messages; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE means no
     * phone, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Three paths: permission granted, so the sound is set at once and the pending values cleared;
     * not granted with a rationale due, so a dialog explains first and its OK button asks the
     * system; not granted otherwise, so the system is asked directly and
     * onRequestPermissionsResult finishes the job using pendingItemIndex.
     */
    private void requestRingtoneStorage(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, perm) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {

                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio72890.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {perm}, requestCode);
            }
        } else {
            int type;
            // Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code does
            // nothing but still clears the pending values.
            switch(requestCode) {
                case 1:
                    setAsRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(itemIndex, type);
                    break;
                case 3:
                    type = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(itemIndex, type);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Before API 23 writing system settings needs no runtime grant, so it is treated as allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Asks the user to allow writing system settings through the system settings screen for this
     * package, started with request code 50. onActivityResult checks the grant and then resumes
     * with the storage step using the parked values.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and phone service when the type is a ringtone. Only when all pass is
     * SetRingtoneService started with the item, the playlist folder and the type; each failure
     * shows its own long toast.
     */
    private void setAsRingtone(int itemIndex, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = null;
                if(playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if(item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Used by the track info listeners
    static void showTrackInfoOf(Radio72890 radio, AudioItem item, TrackInfo info) {
        radio.showTrackInfo(item, info);
    }

    /**
     * Returns the value written so a caller can use the assignment as an expression; the same
     * holds for the two clearing helpers below, which return null.
     */
    static int resetTrackInfoScroll(Radio72890 radio) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio72890 radio) {
        radio.pendingTrackItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio72890 radio) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * The task and pending item are cleared on the calling thread at once, while the dialog work
     * is posted to the UI thread: the progress dialog is removed before the fields are filled and
     * dialog 2 is shown. The analytics label depends on whether the item's uri matches
     * lastBadHtml.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    String message;
                    if (isNotLastBadHtml(item.uri)) {
                        message = "Valid 7.html";
                    } else {
                        message = "Invalid 7.html";
                    }

                    Analytics.trackEvent("Radio", "Show Track Info", message);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, TrackInfo info) {
        String status;
        // TrackInfo.empty() is compared by reference, so only that exact instance counts as no
        // info. With info, the title gets the song title after two line separators and the status
        // block lists online or offline, listener counts and bitrate; a non-zero status means
        // online.
        if (info != null && info != TrackInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + newLine + newLine + info.getSongTitle() : item.title;
            status = getString(info.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline) +
                    newLine +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                    newLine +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) +
                    newLine +
                    getString(R.string.metadata_max_listeners, info.maxListeners) +
                    newLine +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            status = "";
        }
        trackInfoShoutcast = status;
        // Artist, album and year are cleared so onPrepareDialog hides those sections for stations.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The menu item id carries the track position and the group id selects the action. Groups 1 to
     * 4 and 6 come from onCreateTrackContextMenu; groups 11 to 19 are handled by the second switch
     * only when the first did not claim the item. Anything left unclaimed goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        int index = item.getItemId();
        // -1 means the entry is not tied to a track, so only the superclass sees it.
        if(index != -1) {
            switch (item.getGroupId()) {
                case 1: // set ringtone
                    if (ringtoneEnabled) {
                        // Writing settings is checked first and storage second; after the settings
                        // screen returns, onActivityResult resumes at the storage step.
                        if (canWriteSettings()) {
                            requestRingtoneStorage(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    // The selection is consumed even when the feature switch is off.
                    result = true;
                    break;
                case 2: // set notification sound
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneStorage(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    result = true;
                    break;
                case 3: // set alarm sound
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtoneStorage(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    result = true;
                    break;
                case 6: // track info
                    if(playlist != null) {
                        final AudioItem downloadItem = playlist.getItem(index);
                        if(downloadItem != null) {
                            // Must be set before showDialog(3), because onPrepareDialog for that
                            // dialog reads it to start the lookup.
                            pendingTrackItem = downloadItem;

                            showDialog(3);
                        }
                    }
                    result = true;
                    break;
                case 4: // share
                    if (shareEnabled) {
                        Intent intent = null;
                        int errorRes = -1;
                        if(playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String title = buildNowPlayingText(item2);
                                // Fallback text names the app when the built text is empty.
                                if(title.length() == 0) {
                                    title = (getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor)));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                errorRes = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            errorRes = R.string.error_no_playlist;
                        }
                        if(intent != null) {
                            startActivity(intent);
                        } else {
                            Toast.makeText(this, errorRes, Toast.LENGTH_LONG).show();
                        }
                    }
                    result = true;
                    break;
            }
            if (result == false) {
                result = true;
                switch (item.getGroupId()) {
                    // Queues a download that starts playback once ready: a PendingIntent carrying
                    // the PLAY action, track index, playlist id, manager prefix and title is
                    // handed to the cache, which can fire it when the file is ready.
                    case 11: // download and play when ready
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if(item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                                // Each PendingIntent gets a fresh request code from
                                // RequestCodes.next, since PendingIntents whose intents match and
                                // share a request code resolve to the same PendingIntent.
                                int requestCode = RequestCodes.next();

                                final Playlist playlist2 = playlist;
                                String title = item2.title;
                                Intent startIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY",
                                        null, this, AudioService.class);
                                startIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", index);
                                startIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);

                                if (playlist2 != null) {
                                    startIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", playlist2.id);
                                }

                                // This enables the service instance to find its manager.
                                startIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio72890_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    startIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
                                }

                                // A second PendingIntent lets the service reload this screen's
                                // saved playlist file through the manager.
                                Intent playlistIntent = Radio72890_PlaylistManager.createLoadIntent(this, "Radio72890_playlist.json");
                                startIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                                PendingIntent playService = PendingIntent.getService(this, requestCode,
                                        startIntent, 0);
                                if (playService != null) {
                                    // A bound cache is called directly; otherwise the cache
                                    // service is started with the same uri and auto play intent as
                                    // extras.
                                    if (audioCache != null) {
                                        audioCache.download(item2.uri, false, true,
                                                playService);
                                    } else {
                                        Intent intent2 = new Intent(
                                                "com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent2.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item2.uri);
                                        intent2.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                                        intent2.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", playService);

                                        startService(intent2);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    Analytics.trackEvent("Radio", "Play", "Radio72890");
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    // Plain download without auto play; live streams and items that report
                    // themselves not downloadable are skipped.
                    case 12: // download
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                                if (audioCache == null) {
                                    Intent intent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item2.uri);
                                    intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
                                    startService(intent);
                                } else {
                                    audioCache.startDownload(item2.uri);
                                }
                            }
                        }
                        break;
                    case 13: // cancel download
                        // Cancelling needs a bound cache; without one the request is dropped.
                        if (playlist != null && audioCache != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                audioCache.cancelDownload(item2.uri);
                            }
                        }
                        break;
                    // Groups 14 and 15 both play the chosen track.
                    case 14:
                    case 15:
                        playTrack(index);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio72890");
                        break;
                    case 16: // pause
                        // Pause and stop act only when the service holds this playlist and the
                        // chosen row is its current track.
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    case 17: // stop
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    // Resets a track: when it is the service's current track, playback is stopped
                    // first; in either case its cached size is set to 0 when the cache is bound
                    // and the list is redrawn so rows show the new state.
                    case 18: // reset playback
                        if (audioService != null && playlist != null) {
                            boolean playlistChanged = false;
                            if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                audioService.stopPlayback();

                                if (audioCache != null) {
                                    audioCache.setItemSize(playlist.getUri(index), 0);
                                }
                                playlistChanged = true;
                            } else if (audioCache != null) {
                                audioCache.setItemSize(playlist.getUri(index), 0);
                                playlistChanged = true;
                            }
                            if (playlistChanged) {
                                RecyclerView.Adapter a = recyclerView.getAdapter();
                                if (a != null) {
                                    a.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached file, through the bound cache or by starting the cache
                    // service with a DELETE action.
                    case 19: // delete cached file
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                if (audioCache == null) {
                                    final Intent intent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item2.uri);
                                    startService(intent);
                                } else {
                                    audioCache.deleteCache(item2.uri);
                                }
                            }
                        }
                        break;
                    default:
                        result = false;
                        break;
                }
            }
        }
        // super is called only when no case claimed the item.
        return result || super.onContextItemSelected(item);
    }

    /**
     * Applies service broadcasts to the controls, ignoring all of them unless the service holds
     * this screen's playlist.
     */
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if(!isPlayingThisPlaylist()) {
                return;
            }
            if("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is not one of the PlaybackState names.
                switch(AudioService.PlaybackState.valueOf(s)) {
                    // Preparing resets the seek bar and time to zero, shows the pause button and
                    // starts the time blinking while loading.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        showActiveTime();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        showActiveTime();
                        // A stopped service clears the title unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showActiveTime();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        showPausedTime();
                        break;
                    default:
                        break;
                }
                // Any state change redraws the rows so each row's playback state is current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; a non-empty text arriving while
                // stopped blanks the title unless it currently reads no_track.
                if(text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }
                setTrackTitle(text);
            } else if(!"com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
                if(message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Reconciles each cache entry of the playlist with the files on disk, the network and the
     * player, off the UI thread, and returns whether any entry changed so onPostExecute can redraw
     * the list.
     */
    final class CacheSyncTask
            extends AsyncTask {

        Radio72890 activity;

        // Brings the cache states in line with the files and the player
        @Override
        protected final Object doInBackground(Object[] params) {

            Playlist current = activity.playlist;
            boolean changed = false;

            if(current != null && activity.audioCache != null) {
                final boolean isOnWifi = NetworkState.isWifi();
                final boolean isOnline = NetworkState.isConnected();

                if(activity.audioService != null) {
                    boolean onCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // AudioItem.empty() stands in when the service plays another playlist; the
                    // current-item branches below also require onCurrent, so no row is treated as
                    // current then.
                    AudioItem currentItem = onCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // Both loops check isCancelled on each pass, so cancelling in onStop ends the
                    // scan early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrent = item.matches(currentItem);

                            if (activity.audioCache.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCache.getCacheItem(key);

                                // A cached flag survives only on Wi-Fi with its file present;
                                // otherwise it is cleared. Example: a cached item seen on mobile
                                // data loses its flag and the result becomes true.
                                if (cacheItem.cached) {
                                    if (!(isOnWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCache.setItemFlag(key, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOnWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCache.setItemFlag(key, true);
                                    } else {
                                        activity.audioCache.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state is read from the CacheItem fetched before the updates
                                // above, so those updates do not affect the branches below.
                                CacheItem.CacheState currentState = cacheItem.state;

                                // Queued items start downloading once online, except live streams
                                // and items that report themselves not downloadable.
                                if (isOnline && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && (!item.type.isLiveStream())) {
                                        activity.audioCache.startDownload(item.uri);
                                    }
                                } else if ((currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING)
                                        && (!onCurrent || !isCurrent)) {
                                    activity.audioCache.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current track takes its state from the player:
                            // STREAMING or PLAYING while playing, PAUSED while paused; a stopped
                            // player leaves the entry as it was.
                            if(onCurrent && isCurrent) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCache.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCache.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCache.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (activity.audioCache.hasItem(key)) {
                                CacheItem cacheItem = activity.audioCache.getCacheItem(key);
                                boolean updateUi;

                                if (cacheItem.cached) {
                                    if (isOnWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        updateUi = false;
                                    } else {
                                        activity.audioCache.setItemFlag(key, false);
                                        updateUi = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isOnWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCache.setItemFlag(key, true);
                                    } else {
                                        activity.audioCache.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    updateUi = true;
                                } else {
                                    updateUi = false;
                                }
                                if (updateUi) {
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCache;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground returns a Boolean, so this cast matches; a cancelled task does not
            // redraw.
            Boolean isModified = (Boolean) o;
            if (!isCancelled() && isModified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces this screen's one,
     * a failed load triggers an expand, and an expand error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev396765.app392115.Radio72890.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so the comparison uses the old
                // playlist: the service is updated only when it had no playlist or the same one.
                boolean updateAudioService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // The repeat mode is carried over from the old playlist and shuffle comes from
                // getPlaylistMode, so loading keeps the user's choices instead of the file's.
                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist loadedPlaylist = Radio72890_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    // The loaded playlist is written back at once through savePlaylist.
                    savePlaylist();

                    if(updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A service paused on the new playlist stops the time blinker, as on connect.
                    if(audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        showPausedTime();
                    }
                }
            } else if("com.mivorio.dev396765.app392115.Radio72890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt by expanding the resource
                // arrays.
                startPlaylistExpand();
            } else if("com.mivorio.dev396765.app392115.Radio72890.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateAudioService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist p2 = Radio72890_PlaylistManager.getCurrentPlaylist();
                if(p2 != null) {
                    playlist = p2;

                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    // Unlike a load, no save is started here; startPlaylistExpand already asks the
                    // manager to save after expanding.
                    refreshPlaylistAdapter();

                    if(updateAudioService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshSpinner();
            } else if(!"com.mivorio.dev396765.app392115.Radio72890.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev396765.app392115.Radio72890.PlaylistManager.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
                if (text != null) {
                    // valueOf throws for a STATUS value that is not a PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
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

    // Hands the new playlist to the service, keeping the service's current track and state
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.prepare();

                // When the service already holds this exact object nothing needs moving. A
                // different playlist in the service makes this method return without handing
                // anything over.
                if (!currentPlaylist.equals(playlist)) {
                    if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // If the service's old index still names its current item, that index is
                    // reused as is in the new list; otherwise the new list is searched by item and
                    // then by uri. Example: old index -1 and the current item's uri at row 6 of
                    // the new list gives current index 6.
                    int index = currentPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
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
                // The new playlist takes the service's playback state so rows show what the player
                // is doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * False for a null or empty name or an unbound cache; otherwise the name is resolved to a full
     * path by the cache and checked on disk.
     */
    private boolean cachedFileExists(String filePath) {
        return audioCache != null && filePath != null && filePath.length() > 0
                && new File(audioCache.getFilePath(filePath)).exists();
    }

    /**
     * Starts the blinker and makes the time text visible straight away; nothing happens before the
     * time view has been found.
     */
    private void showActiveTime() {
        if (blinkTask != null && timeCurrentView != null) {
            blinkTask.start();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void showPausedTime() {
        if (blinkTask != null) {
            blinkTask.stop();
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Refreshes title, time and buttons only when the service holds this playlist. The title is
     * taken from the service only after trackTitleView has been cleared, as playTrack and onStop
     * do. While playing, progressTask is scheduled one second out to keep the time moving.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressTask, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether or not it is
     * playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Sets the current index, looks the item up through the adapter, hands the playlist to the
     * service and starts it with the PLAY action and the index. When not yet bound, the same
     * intent is used to bind, so the connection callback refreshes the controls. Without a service
     * or a matching adapter item nothing plays, though the index is already changed.
     */
    private void playTrack(int item) {
        if(playlist != null) {
            playlist.setCurrentIndex(item);
        }

        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(a != null) {
            audioItem = (AudioItem) a.getItem(item);
        }
        if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", item);
            startService(intent);

            // Clearing the cached view makes updatePlaybackUi take the new title from the service.
            trackTitleView = null; // Look the view up again

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // A negative position means no row, so nothing plays.
        if(position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio72890");
    }

    /**
     * Each entry uses its action as the group id and the track position as the item id, which
     * onContextItemSelected decodes. The ringtone entry also needs phone service; a null item
     * still gets the generic header and the remaining entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if(playlist != null && playlist.isValidIndex(position)) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio72890_activity_title);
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
        // Defers to the shared ParentChecker with the "material" key.
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 comes back from the system write-settings screen. If writing is now allowed
        // and a request is parked, the flow resumes at the storage permission step; otherwise the
        // parked values are dropped.
        if(requestCode == 50) {
            if (canWriteSettings()) {
                // Granted, so use the deferred values
                if(pendingRequestCode != -1 && pendingItemIndex != -1) {
                    requestRingtoneStorage(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control bar and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch(v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Play resumes at the playlist's current index, or index 0 when there is
                        // no playlist.
                        int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio72890");
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    // With the service on this playlist, previous and next go to the service;
                    // otherwise only this screen's playlist index moves and the list is redrawn,
                    // with nothing played.
                    if(isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:
                    if(isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the stored mode,
                    // with a toast naming the new state.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist
                    // or mode counts as OFF.
                    switch(playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Sets up the controls and the list, restores saved state, reads any auto play request, and
     * then chooses how to get the playlist: wait for a manager already loading, ask the manager to
     * load an expandable playlist, or build it directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio72890_activity_title);

        // The control bar comes from a ViewStub filled with radio_controls; if inflation gives no
        // view, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if(stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if(stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(defaultColor == -1) {
            defaultColor = AppUtils.getThemeId(this);
        }

        // pageScan becomes true when the track info dialog was showing or a lookup was in
        // progress, which later asks the manager for a load with a maximum age of 0 instead of 24
        // hours.
        boolean pageScan;
        if(savedInstanceState != null) {
            pageScan = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = pageScan;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A parcelled item saved under "GettingTrackInfo" means a lookup was running before
            // recreation.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending track item means a lookup was in progress
            if(pendingTrackItem != null) {
                pageScan = true;
            }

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
            pageScan = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A manager already loading is left to finish and its broadcast will deliver the playlist.
        // Expandability and needRefresh are recomputed only on a fresh start, since a restart
        // takes them from the saved state.
        if (Radio72890_PlaylistManager.isLoading(this)) {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio72890_track_types, R.array.Radio72890_track_files);
                needRefresh = playlistExpandable;
            }
            if(Radio72890_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72890_track_types, R.array.Radio72890_track_files);

            if(playlistExpandable) {
                needRefresh = true;
                // The maximum age is 1000 * 60 * 60 * 24 = 86,400,000 ms when no track info needs
                // restoring.
                startPlaylistLoad(showingTrackInfo || pageScan ? 0 : 1000L * 60L * 60L * 24L); // 24 hrs
            } else {
                // A playlist that is not expandable is built at once from the four resource
                // arrays, with AUTOMATIC source, the stored shuffle mode, repeat OFF and this
                // class as owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio72890/radio_playlist_14";

                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio72890_track_files, R.array.Radio72890_track_titles,
                        R.array.Radio72890_track_descriptions, R.array.Radio72890_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);

        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(d != null) {
            lastRotation = d.getRotation();
        }

        // -1 makes applyToolbarTheme take its colours from the toolbar theme attribute.
        applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: Activity creates each id once and calls onPrepareDialog before each show,
     * and removeDialog discards the instance so it is created again next time. Id 3 is the
     * progress dialog during a lookup, id 2 the track info view.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels a running lookup, drops the
                        // pending item and removes the dialog so the next request builds a fresh
                        // one.
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this).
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
                        }).
                        create();
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share becomes a toolbar action with its icon or is removed. The refresh item is kept only
     * when needRefresh is set, and a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if(showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if(needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * A running lookup is cancelled so its results are not delivered to a destroyed activity.
     */
    @Override
    public void onDestroy() {
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Repeat items are consumed only with a playlist; the shuffle items change the mode but still
     * leave result false, so the superclass sees them too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Refresh saves the list position before re-expanding the playlist.
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Refresh", "Radio72890");
                Analytics.trackEvent("Radio", "Refresh", null);
                result = true;
                break;
            case R.id.share:
                // Share text prefers the service's current track, adding the uri for remote items,
                // then the playlist's current item, and finally a generic line naming the app.
                String shareText = "";
                if(audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && (!title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if(shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppUtils.getAppName(this, defaultColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;
            default:
                break;
        }
        return result || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position and playback state current if the process
        // is later killed.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Id 2 fills the dialog from the trackInfo fields; id 3 starts the lookup for
     * pendingTrackItem, so each show of the progress dialog starts one lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case 2:
                if(showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (trackInfoTitleView != null) {
                            String title = trackInfoTitle;
                            // A missing title shows the track_has_no_title text instead.
                            if (title == null || title.length() == 0) {
                                title = getString(R.string.track_has_no_title);
                            }
                            trackInfoTitleView.setText(title);
                        }

                        View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                        View artistDivider = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        // Each section (artist, album, year, station status, description) follows
                        // one rule: heading, divider and text are shown with the text when it is
                        // non-empty, and all three are hidden otherwise.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if(artistLabel != null) {
                                artistLabel.setVisibility(View.VISIBLE);
                            }
                            if(artistDivider != null) {
                                artistDivider.setVisibility(View.VISIBLE);
                            }
                            if(artistText != null) {
                                artistText.setText(trackInfoArtist);
                                artistText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (artistLabel != null) {
                                artistLabel.setVisibility(View.GONE);
                            }
                            if(artistDivider != null) {
                                artistDivider.setVisibility(View.GONE);
                            }
                            if(artistText != null) {
                                artistText.setVisibility(View.GONE);
                            }
                        }

                        View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                        View albumDivider = trackInfoView.findViewById(R.id.album_line);
                        TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if(albumLabel != null) {
                                albumLabel.setVisibility(View.VISIBLE);
                            }
                            if(albumDivider != null) {
                                albumDivider.setVisibility(View.VISIBLE);
                            }
                            if(albumText != null) {
                                albumText.setText(trackInfoAlbum);
                                albumText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (albumLabel != null) {
                                albumLabel.setVisibility(View.GONE);
                            }
                            if(albumDivider != null) {
                                albumDivider.setVisibility(View.GONE);
                            }
                            if(albumText != null) {
                                albumText.setVisibility(View.GONE);
                            }
                        }

                        View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                        View yearDivider = trackInfoView.findViewById(R.id.year_line);
                        TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if(yearLabel != null) {
                                yearLabel.setVisibility(View.VISIBLE);
                            }
                            if(yearDivider != null) {
                                yearDivider.setVisibility(View.VISIBLE);
                            }
                            if(yearText != null) {
                                yearText.setText(trackInfoYear);
                                yearText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (yearLabel != null) {
                                yearLabel.setVisibility(View.GONE);
                            }
                            if(yearDivider != null) {
                                yearDivider.setVisibility(View.GONE);
                            }
                            if(yearText != null) {
                                yearText.setVisibility(View.GONE);
                            }
                        }

                        View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                        View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if(shoutcastLabel != null) {
                                shoutcastLabel.setVisibility(View.VISIBLE);
                            }
                            if(shoutcastDivider != null) {
                                shoutcastDivider.setVisibility(View.VISIBLE);
                            }
                            if(shoutcastText != null) {
                                shoutcastText.setText(trackInfoShoutcast);
                                shoutcastText.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (shoutcastLabel != null) {
                                shoutcastLabel.setVisibility(View.GONE);
                            }
                            if(shoutcastDivider != null) {
                                shoutcastDivider.setVisibility(View.GONE);
                            }
                            if(shoutcastText != null) {
                                shoutcastText.setVisibility(View.GONE);
                            }
                        }

                        View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if(descriptionLabel != null) {
                                descriptionLabel.setVisibility(View.VISIBLE);
                            }
                            if(descriptionDivider != null) {
                                descriptionDivider.setVisibility(View.VISIBLE);
                            }
                            if(descriptionText != null) {
                                descriptionText.setText(trackInfoDescription);
                                descriptionText.setVisibility(View.VISIBLE);

                                // The scroll is posted so it runs after layout; scrolling before
                                // the text is laid out would have no content to move to.
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (descriptionLabel != null) {
                                descriptionLabel.setVisibility(View.GONE);
                            }
                            if(descriptionDivider != null) {
                                descriptionDivider.setVisibility(View.GONE);
                            }
                            if(descriptionText != null) {
                                descriptionText.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;
            case 3:
                // Start the lookup for the pending item
                AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams use StreamInfoTask unless their uri equals lastBadHtml, in
                    // which case empty info is shown straight away.
                    if(trackItem.type.isLiveStream()) {
                        if(isNotLastBadHtml(trackItem.uri)) {
                            pendingTrackItem = trackItem;
                            AudioItemListener listener = new AudioItemListener(this, trackItem);
                            StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        } else {
                            showTrackInfo(trackItem, TrackInfo.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        MetadataLoadListener listener = new MetadataLoadListener(this, trackItem);
                        // Asset tracks are read through an AssetFileDescriptor, with the playlist
                        // folder prefixed when there is one; any other item goes to RemoteInfoTask
                        // with its uri.
                        if(trackItem.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;

                            try {
                                String assetKey = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    assetKey = folder + "/" + assetKey;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(assetKey);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;

                                pendingTrackItem = null;

                                if(handler != null) {
                                    handler.post(new Radio72890TrackInfoErrorTask(this, trackItem));
                                }
                            }
                        } else {
                            final RemoteInfoTask task = new RemoteInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With no pending item the progress dialog is removed through a posted task
                    // and the error is logged to analytics.
                    if(handler != null) {
                        handler.post(new RemoveDialogTask(this));
                    }
                    Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An interrupted request returns an empty result array, which counts as refused.
        boolean granted = grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
        switch (requestCode) {
            case 1:
                if(granted) {
                    // Uses the index parked before the prompt; codes 1, 2 and 3 give ringtone,
                    // notification and alarm, and other codes go to the superclass.
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if(granted) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if(granted) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The parked values are cleared whatever the answer.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * For expandable playlists the manager's saved status decides the next step on return:
     * EXPANDED starts a new expand, SAVED a load with a 24 hour maximum age of 86,400,000 ms, and
     * any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus state = Radio72890_PlaylistManager.readStatus(this);
            if (state == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (state == PlaylistStatus.SAVED) {
                startPlaylistLoad(1000L * 60L * 60L * 24L); // 24 hrs
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change in progress; onPause clears it again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read back in onCreate. The scroll offset is captured only while the track
     * info dialog is showing, so otherwise the last stored value is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if(pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service with a START action unless bound or a bind is pending, binds the
     * cache service when not bound, registers the three receivers, and refreshes the controls from
     * any service already known.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if(audioServiceReceiver == null) {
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev396765.app392115.Radio72890.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio72890.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio72890.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio72890.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev396765.app392115.Radio72890.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if(playlistExpandable && !Radio72890_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound) {
            unbindService(cacheServiceConnection);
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

        // Clearing the cached views makes the next start look them up again and take a fresh title
        // from the service.
        trackTitleView = null; // forces update on next start
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * -1 means the swatch gave no background colour, so the control bar keeps its own; the
     * foreground colour always goes on to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColour, int foregroundColour) {
        if(backgroundColour != -1) {
            toolbarColor = backgroundColour;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(foregroundColour);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * -1 means take the accent from the toolbar theme's primary colour; any other value is used as
     * the accent directly. If the theme attribute does not resolve, the accent keeps its previous
     * value. The text colour is then derived from the theme's secondary colour with the accent as
     * default, and the accent tints the control bar.
     */
    private void applyToolbarTheme(int toolbarTextColour) {
        if (toolbarTextColour == -1) {
            int id = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (id != 0) {
                toolbarTextColour = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
                accentColor = toolbarTextColour;
            }
        } else {
            accentColor = toolbarTextColour;
        }
        toolbarTextColor = accentColor;
        int id = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if(id != 0) {
            toolbarTextColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), accentColor);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if(playView != null) {
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if(pauseView != null) {
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if(trackTitleView != null) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if(timeCurrentView != null) {
            timeCurrentView.setTextColor(accentColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if(stopView != null) {
            stopView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the manager to load the saved playlist file, passing the maximum age in milliseconds;
     * the result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void startPlaylistLoad(long maxMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev396765.app392115.Radio72890.PlaylistManager.action.LOAD", null, this,
                Radio72890_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72890_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMilliseconds);
        startService(intent);
    }

    /**
     * Publishes a playlist carrying only name, modes and owner through the static setter, then
     * passes the four resource array ids and the file name so the manager can fill, expand and
     * save it. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and the spinner
     * runs until then.
     */
    private void startPlaylistExpand() {
        Intent expandIntent = new Intent("com.mivorio.dev396765.app392115.Radio72890.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio72890_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio72890/radio_playlist_14";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio72890_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72890_track_files);
        expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72890_track_titles);
        expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72890_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72890_track_types);

        expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72890_playlist.json");

        expandIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshSpinner();
    }

    /**
     * Without the menu item the request is only recorded in startProgressWhenReady for
     * onCreateOptionsMenu to honour.
     */
    private void startRefreshSpinner() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any recorded request so a later menu build does not start the spinner.
     */
    private void stopRefreshSpinner() {
        if(refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
}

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

public class Radio72873 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Last text handed to setTitleText, kept even when the title view is missing; the stop
     * handling compares it with the no_track string to decide whether to blank the title, and it
     * is saved and restored across recreation.
     */
    private String statusText;

    private int toolbarColor;
    /**
     * -1 means the theme id has not been resolved yet; onCreate fills it from AppUtils.getThemeId,
     * and the share actions use it to look up the app name for the fallback text.
     */
    int toolbarThemeId = -1;
    /**
     * Ringtone request in flight: the code (1 ringtone, 2 notification sound, 3 alarm sound) and
     * the playlist index. Both stay set across the write-settings screen and the permission prompt
     * so the request can be resumed, and both go back to -1 once it succeeds, is refused or is
     * cancelled.
     */
    private int pendingRequestCode = -1;
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a quick series of messages replaces the visible text
     * instead of queueing separate toasts.
     */
    private Toast toast = null;

    /**
     * Tint colours; applyThemeColor overwrites both from the toolbar theme or the swatch passed
     * in, and while the theme resolves nothing they keep these start values.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * serviceBound is true only between onServiceConnected and onServiceDisconnected or the unbind
     * in onStop; bindRequested stops onStart and playTrack from issuing a second bind while one is
     * already pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * These flags decide both whether onCreateTrackContextMenu adds the ringtone, notification,
     * alarm and share entries and whether onContextItemSelected acts on them, so an entry and its
     * handler cannot disagree.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareActionEnabled = true;

    private static boolean enabled = true;
    /**
     * One checker shared by all instances, consulted by isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentReachability = new MivorioActivity.ParentChecker();

    /**
     * Toggled on every blinker tick; the time view is shown when it is true and hidden when it is
     * false, and the flag is then flipped.
     */
    private boolean titleBlinkVisible = false;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from task
     * callbacks (showTrackInfo, the track-info error and unavailable tasks) touch views and
     * dialogs on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to start automatically, taken from the launching intent's AutoPlayTrack extra; -1
     * means none. It is cleared after one use by whichever of onServiceConnected or setupAdapter
     * first has both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Set from the binder on connection and cleared only in onDestroy, so after onStop it can
     * still hold a reference while serviceBound is false; most code checks it for null rather than
     * checking serviceBound.
     */
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The service is read from the binder's reference, which can give null; everything
            // below and elsewhere checks audioService before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist hand-over below; updateNowPlayingUi returns at once unless
            // the service already plays a playlist that isSamePlaylist accepts as ours.
            updateNowPlayingUi();

            // A track paused on this playlist makes the time display blink until play, stop or
            // prepare stops it.
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) titleBlinker.start();
                }
            }

            // Three cases: the service holds a non-empty playlist that is the same logical list,
            // so its instance is adopted; it holds nothing or an empty list, so ours is handed
            // over; or it holds a different non-empty list, which is left alone so playback of
            // that list carries on.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        // Adopting the service's instance keeps the adapter's current index and
                        // playback state in step with what is actually playing, for example after
                        // the activity was recreated mid-track.
                        playlist = currentPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // Service has no playlist (or an empty one) yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit index from the launching intent wins over autoPlayPending, which
                // starts from track 0. Unlike setupAdapter, this path starts the track without
                // checking whether the service is idle.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its old reference, so null checks alone
            // do not prove the service is connected.
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Binding is started in onStart when cacheBound is false and undone in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // As with the audio service, the reference from the binder may give null.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // Set the cache file and merge the old cache file into it.

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache("Radio72873_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Cancelled and dropped in onStop so a background sync cannot outlive the visible activity.
     */
    private Radio72873.CacheSyncTask cacheSyncTask;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Blinks the current-time text while playback is paused. The receiver starts it on Paused and,
     * on Stopped, Preparing and Playing, stops it and forces the view VISIBLE so the time is never
     * left hidden mid-blink.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
         @Override
         public void run()
         {
             // Without a time view nothing is toggled and the flag keeps its value.
             if (timeCurrentView != null) {
                 timeCurrentView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                 titleBlinkVisible = !titleBlinkVisible;
             }
         }
    });

    /**
     * Looked up lazily by setTitleText. playTrack and onStop set it back to null, which also makes
     * updateNowPlayingUi take the title from the service again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;

    /**
     * Assigned only by the Stopped branch of the receiver and cleared in onStop, so the progress
     * code supports running without a seek bar and then reposts on the time view instead.
     */
    private SeekBar seekBar;

    /**
     * Polls the service's position once per run, writes it to the seek bar (when present) and the
     * time text, and reposts itself one second later only while the service reports playing, so
     * the loop ends by itself on pause or stop. A position of -1 means no position and shows 0:00.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // TimeFormatter turns the position into the displayed time; the -1 case skips
                    // it and shows a literal 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    // Reposting on the same view that was just updated keeps the loop tied to that
                    // view's message queue.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item: the title, then album, artist and year in parentheses
     * joined by ", " in that order, skipping blanks, then the URI after a space for remote items.
     * For example title "Song" with only artist "Band" gives "Song (Band)". Without a title the
     * URI alone is used; with neither the text stays empty. The result is always passed through
     * the listening_to format string.
     */
    private String getPrefix(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                boolean haveAlbum = album != null && album.length() > 0;
                String artist = audioItem.artist;
                boolean haveArtist = artist != null && artist.length() > 0;
                String year = audioItem.year;
                boolean haveYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title gets no empty "()".
                if (haveAlbum || haveArtist || haveYear) {
                    title = title + " (";
                    if (haveAlbum) {
                        title = title + album;
                        if (haveArtist) {
                            title = title + ", " + artist;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveArtist) {
                        title = title + artist;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                // Remote items also carry their URI so the shared text points at the stream; the
                // space is only added when there is text before it.
                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + audioItem.uri;
                }
                text = title;
            } else {
                // The untitled branch uses the URI alone, so a remote item without a title does
                // not get its URI twice.
                String trackFile = audioItem.uri;
                if (trackFile != null && trackFile.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // listening_to is filled even when text is empty, so callers always get the surrounding
        // format text back.
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a ringtone, reached once WRITE_SETTINGS is available. It records the
     * request, then makes sure WRITE_EXTERNAL_STORAGE is granted: if not, it either explains first
     * (when Android asks for a rationale) or prompts directly, and the answer comes back through
     * onRequestPermissionsResult under the same code 1, 2 or 3. If already granted, the matching
     * ringtone type is set at once.
     */
    private void requestRingtonePermission(final int requestCode, final int track)
    {
        pendingRequestCode = requestCode;
        pendingTrack = track;

        // The permission check comes before any work, so the actual copy happens either here or in
        // onRequestPermissionsResult, never both.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK re-requests with pendingRequestCode rather than the
                // parameter; Cancel, any other button and back all drop the pending request so a
                // later result cannot act on a stale track.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override public void onClick(DialogInterface dialog, int button) {
                                          switch (button) {
                                          case DialogInterface.BUTTON_POSITIVE:
                                              ActivityCompat.requestPermissions(Radio72873.this,
                                                  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                  pendingRequestCode);
                                              break;
                                          case DialogInterface.BUTTON_NEGATIVE:
                                          default:
                                              pendingRequestCode = -1;
                                              pendingTrack = -1;
                                              break;
                                          }
                                      }
                                  },
                                  new DialogInterface.OnCancelListener() {
                                          @Override public void onCancel(DialogInterface dialog) {
                                              pendingRequestCode = -1;
                                              pendingTrack = -1;
                                          }
                                  });
            } else {
                ActivityCompat.requestPermissions(this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    requestCode);
            }
        } else {
            // Codes map 1 to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM, the same
            // mapping onRequestPermissionsResult uses; any other code does nothing.
            switch (requestCode) {
            case 1:
                setRingtoneFromItem(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFromItem(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFromItem(track, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }
            // Cleared after the immediate case too, so nothing waits on a request that has already
            // been served.
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * OK and Cancel share one listener, so callers tell them apart by switching on the button
     * constant; the cancel listener covers dismissal with back or an outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
        }
    }

    /**
     * Registered in onStart for the SetRingtoneService result actions and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the largest age
     * it will accept. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver. onCreate passes one day (86400000 ms), or 0 when a track-info
     * dialog is being restored, and onRestart passes 24*60*60*1000, which is the same day.
     */
    private void loadPlaylist(long maxAgeInMillis)
    {
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app392115.Radio72873.PlaylistManager.action.LOAD", null, Radio72873.this, Radio72873_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72873_playlist.json");
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
        startService(serviceIntent);
    }

    /**
     * Completes the asynchronous playlist work started by loadPlaylist and expandPlaylist. Loaded
     * and expanded playlists replace the current one and are synced to the service; a failed load
     * falls back to expanding the resources; an expanding error only ends the refresh indicator.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app392115.Radio72873.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Take over the loaded playlist and, if the service
                // was playing this playlist, hand the new one to it.

                boolean isPlaying = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // isPlaying, computed just above, compares the service's playlist with the old one
                // before it is replaced, and it is also true when the service holds no playlist,
                // so a fresh service is handed the new list. Repeat and shuffle are captured now
                // so the loaded list inherits them: repeat from the old playlist (OFF without one)
                // and shuffle from the saved preference first.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio72873_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncPlaylistWithService carries the service's current index and state over
                    // into the new instance before setupAdapter shows it (which may also start a
                    // pending auto-play), and savePlaylist writes the result back to the JSON
                    // file.
                    syncPlaylistWithService(playlist);

                    setupAdapter();
                    savePlaylist();

                    // Hands the list over again in case the sync returned early because the
                    // service's list was not the same playlist.
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // After the swap, refresh the controls and resume blinking if this list's
                    // track is paused, as onServiceConnected does.
                    updateNowPlayingUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) titleBlinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev396765.app392115.Radio72873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // The playlist was not loaded from the file, so start
                // expanding it. When that's finished, it gets saved.

                expandPlaylist();
            } else if ("com.mivorio.dev396765.app392115.Radio72873.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // We've re-expanded the playlist. If the service was
                // playing this playlist, hand the new one to it.

                boolean isPlaying = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // Same hand-over as the loaded case but without savePlaylist, because
                // expandPlaylist already asks the manager to save after expanding.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio72873_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);

                    setupAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when the manager had no playlist, so the refresh indicator started by
                // expandPlaylist always ends.
                stopRefreshAction();
            } else if ("com.mivorio.dev396765.app392115.Radio72873.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev396765.app392115.Radio72873.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must hold a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for any other non-null string. Only ERROR_EXPANDING
                // needs handling here, to end the refresh indicator.
                PlaylistStatus status = null;
                String statusString = intent.getStringExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                    case ERROR_EXPANDING:
                        stopRefreshAction();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Mirrors AudioService broadcasts onto the controls and list rows. Every broadcast is ignored
     * unless the service is playing this playlist, so playback of another list leaves this screen
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // isPlayingThisPlaylist also returns false while audioService is null, so nothing here
            // runs before the first connection.
            if (!isPlayingThisPlaylist()) return;

            if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra is expected to hold a PlaybackState name for valueOf.
                String stateString = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.STATE");
                intent.getIntExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                // Stopped: reset the seek bar and time, show the play button and make the time
                // steady. The title is blanked unless it already shows the no_track text, which is
                // kept.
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

                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTitleText("");
                    }
                    break;
                // Preparing shows the pause button ahead of playback so the user can interrupt
                // loading, and resets progress for the new track.
                case Preparing:
                    if (audioService != null) {
                        setTitleText(audioService.getNowPlayingText());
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
                // updateNowPlayingUi also restarts the one-second progress polling now that the
                // service reports playing.
                case Playing:
                    updateNowPlayingUi();

                    updatePlayPauseButtons(true);

                    if (titleBlinker != null && timeCurrentView != null) {
                        titleBlinker.stop();
                        timeCurrentView.setVisibility(View.VISIBLE);
                    }
                    break;
                // Paused keeps the last position visible but starts the blinker.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) titleBlinker.start();
                    break;
                default:
                    break;
                }
                // Rows show per-track state, so the whole list is redrawn after every state
                // change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTitleText(text);
            } else if ("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev396765.app392115.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line, replacing the now-playing text until
                // the next update.
                String message = intent.getStringExtra("com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    /**
     * Created and registered in onStart, unregistered and set to null in onStop; the null check in
     * onStart prevents a double registration.
     */
    private AudioServiceReceiver audioReceiver;
    /**
     * When true, the first moment with both a playlist and a service starts track 0; onCreate sets
     * it to false and both consumers clear it once served.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only while the options menu keeps the refresh item; start and stop refresh use it
     * to show or hide the progress action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh started before the menu existed; onCreateOptionsMenu replays it. It
     * is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item is shown at all; it is set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean refreshNeeded;

    /**
     * True while the track info dialog (id 2) is showing; its OK and cancel listeners clear it,
     * and it is saved so onCreate can tell a restored dialog.
     */
    boolean showingTrackInfo;
    /**
     * The list this activity shows. It may be replaced by the service's instance or by a
     * playlist-manager result, so code reads the field each time rather than keeping a copy.
     */
    private Playlist playlist;
    private InfoTask playlistLoadTask;
    private LocalBroadcastManager broadcastManager;
    /**
     * Whether the track arrays can be expanded by the playlist manager; it selects load-and-save
     * handling in onCreate, onStop and onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Dialog 2's content and scroll position. applyTrackInfo fills the strings, onPrepareDialog
     * reads them, and onSaveInstanceState and onCreate carry them across recreation so the dialog
     * reappears with the same text.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * Item whose track info is being fetched; non-null means a fetch is in flight. It is saved as
     * a Parcelable so onCreate can restore it and dialog 3 can fetch again.
     */
    AudioItem trackInfoItem;

    /**
     * The running info lookup; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Background pass that reconciles the cache service's entries with the playlist and the files
     * on disk, and returns whether any entry changed so onPostExecute redraws the list only when
     * needed.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute; doInBackground reads the activity's playlist and services
         * from the worker thread through it.
         */
        Radio72873 activity;

        @Override
        protected void onCancelled() { }

        /**
         * With the audio service available it also marks the playing item and stops stale playing
         * or streaming marks; without it only the cached and downloaded flags are checked against
         * the files.
         */
        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {

                // networkAvailable holds NetworkState.isWifi() and cacheEnabled holds
                // NetworkState.isConnected(); below, a cached entry counts as valid only when
                // networkAvailable is true and its file exists, and queued downloads start only
                // when cacheEnabled is true.
                boolean networkAvailable = NetworkState.isWifi();
                boolean cacheEnabled = NetworkState.isConnected();

                // Establish which item is current, if any, and
                // sync that with the cache. Don't forget queued items.

                if (activity.audioService != null) {
                    // isPlaying means the service holds this logical playlist; when it does not,
                    // AudioItem.empty() is the item each entry is compared with.
                    boolean isPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Checking isCancelled in the loop condition lets onStop's cancel end a long
                    // pass between items.
                    for (int i=0; i<count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String fromUri = audioItem.uri;
                        boolean isCurrentItem = audioItem.matches(currentAudioItem);

                        // An entry flagged cached whose file is gone (or while networkAvailable is
                        // false) loses the flag. An entry that reached DOWNLOADED without the flag
                        // gains it if valid or drops back to NONE, and either way counts as a
                        // change.
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);
                            if (cacheItem.cached) {
                                boolean cacheValid = networkAvailable && activity.isCachedFile(cacheItem.fileName);
                                if (!cacheValid) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Both results of this check change the entry, which is why
                                // changed is set outside the inner if.
                                boolean cacheValid = networkAvailable && activity.isCachedFile(cacheItem.fileName);
                                if (cacheValid) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // state comes from the CacheItem fetched at the start of this
                            // iteration. QUEUED entries start downloading only when connected and
                            // only for downloadable, non-live items.
                            CacheItem.CacheState state = cacheItem.state;

                            if (cacheEnabled && (state == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(audioItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on anything that is not the
                                // service's current item of this list is stale and is reset to
                                // STOPPED.
                                if (!isPlaying || !isCurrentItem) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // Mark the cache status of the item being
                        // played, if it is this one.

                        if (isPlaying && isCurrentItem) {
                            // The current item's mark follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.PAUSED);
                            } else {
                                // In any other service state the entry is left as it is and not
                                // counted as a change.
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    // No service, so only the file checks run; valid cached entries and entries
                    // that are neither cached nor DOWNLOADED continue without counting a change.
                    int count = activity.playlist.size();
                    for (int i=0; i<count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) continue;

                        String fromUri = audioItem.uri;
                        if (activity.audioCacheService.hasItem(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(fromUri);

                            // If the file is (or should be)
                            // downloaded, see if it's actually valid
                            // or not:

                            if (cacheItem.cached) {
                                boolean cacheValid = networkAvailable && activity.isCachedFile(cacheItem.fileName);
                                if (!cacheValid) {
                                    activity.audioCacheService.setItemFlag(fromUri, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                continue;
                            } else {
                                boolean cacheValid = networkAvailable && activity.isCachedFile(cacheItem.fileName);
                                if (cacheValid) {
                                    activity.audioCacheService.setItemFlag(fromUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // Boxed because this raw AsyncTask returns Object; onPostExecute casts it back.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            // A cancelled or unchanged pass leaves the list as it is; recyclerView is checked
            // because the activity may have lost its views.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static entry points that take the activity explicitly and reach its private state; each
     * clearing helper returns the value it has just stored (0 or null).
     */
    static void showTrackInfoOf(Radio72873 radio, AudioItem audioItem, TrackInfo info)
    {
        radio.showTrackInfo(audioItem, info);
    }

    static int resetTrackInfoScroll(Radio72873 radio)
    {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem(Radio72873 radio)
    {
        radio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask(Radio72873 radio)
    {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Shows the info dialog for a finished lookup. The in-flight markers are cleared at once so a
     * save from now on records no pending fetch, and the dialog work is posted to the main-thread
     * handler so callers on other threads can use it.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo info)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    // The progress dialog (id 3) is removed rather than dismissed, so the next
                    // showDialog(3) builds it again with fresh listeners.
                    removeDialog(3);

                    applyTrackInfo(audioItem, info);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // The event label depends on whether the item's URI differs from lastBadHtml.
                    Analytics.trackEvent("Radio", "Show Track Info", isNewBadHtml(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Shuffle is applied to both the local playlist and the service's playlist, since those may be
     * different instances, and saved under PLAYLIST_MODE, which getPlaylistMode reads before
     * anything else. A toast appears only for a non-empty message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat goes to the service through its setter and to the local playlist directly, and is
     * saved under REPEAT_MODE; getRepeatMode itself reads the playlist, not the preference.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Turns an item and an optional lookup result into the strings dialog 2 shows. Album, artist
     * and year are always set empty here, so onPrepareDialog hides those sections.
     */
    private void applyTrackInfo(final AudioItem audioItem, final TrackInfo info)
    {
        String newTitle = "";
        String newAlbum = "";
        String newArtist = "";
        String newYear = "";
        String newShoutcast = "";

        // TrackInfo.empty() is compared by reference, so only that exact instance, or null, counts
        // as having no info.
        if (info != null && info != TrackInfo.empty()) {
            // Title and song title are joined by two line separators, for example "Station" and
            // "Tune" give "Station", a blank line, then "Tune".
            String lineSeparator = System.getProperty("line.separator");

            // If there is track text, it follows the title.

            newTitle = (info.getSongTitle().length() > 0) ?
                (audioItem.title + lineSeparator + lineSeparator + info.getSongTitle())
                : audioItem.title;

            // Status block of five lines: online or offline (status 0 is offline), current and
            // unique listeners, peak, maximum and bitrate, each formatted from a string resource.
            newShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners) +
                lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);

        } else {
            newTitle = audioItem.title;
        }

        // Now queue track info display:
        trackInfoTitle = newTitle;
        trackInfoAlbum = newAlbum;
        trackInfoArtist = newArtist;
        trackInfoYear = newYear;
        trackInfoShoutcast = newShoutcast;
        // The description comes from the item in both branches, so it shows even when the lookup
        // failed.
        trackInfoDescription = audioItem.description;
    }

    /**
     * Private preference file that holds the PLAYLIST_MODE and REPEAT_MODE values written by the
     * mode setters.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Shuffle mode in priority order: the saved preference, then the local playlist, then the
     * service, then SEQUENTIAL. A saved name that no longer matches a ShuffleMode makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        SharedPreferences prefs = getAudioPrefs();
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
     * Scroll position lives in this activity's own preference file under listIndex; 0 is used when
     * nothing was saved.
     */
    private void restoreScrollPosition()
    {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The first fully visible row is stored; -1 (no fully visible row, for example an empty list)
     * becomes 0. The playback state and current index are stored next to it.
     */
    private void saveScrollPosition()
    {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = (index == -1) ? 0 : index;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Compares logical playlists with isSamePlaylist, not instance identity, so an adopted or
     * reloaded instance still counts. Nearly every UI update is gated on this.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * From Android M on, changing ringtones needs the special WRITE_SETTINGS grant; older releases
     * always return true.
     */
    private boolean canWriteSettings()
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
    }

    /**
     * true unless the device reports no phone radio; also true when no TelephonyManager is
     * available. It hides and blocks the phone ringtone option on devices without a phone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyService =
            (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        boolean canSetRingtone = true;
        if (telephonyService != null) {
            if (telephonyService.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                canSetRingtone = false;
            }
        }
        return canSetRingtone;
    }

    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Shows the refresh item's action view as progress. If the menu does not exist yet, the flag
     * makes onCreateOptionsMenu start it once the item is there.
     */
    private void startRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the flag also cancels a start still waiting for the menu.
     */
    private void stopRefreshAction()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the title, time, progress polling and play/pause buttons in line with the service,
     * but only when the service plays this playlist.
     */
    private void updateNowPlayingUi()
    {
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }

        if (audioService.hasCurrentTrack()) {
            // The title is taken from the service only when the view reference was cleared (by
            // playTrack or onStop), so normal updates keep the broadcast text.
            if (trackTitleView == null) {
                setTitleText(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            if (position != -1) {
                setTimeText(TimeFormatter.format(position));
            } else {
                setTimeText("0:00");
            }
            // Starts progress polling on the time view while playing; progressRunnable stops
            // rescheduling itself once playback stops.
            if (audioService.isPlaying()) {
                if (timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            // With no current track the time shows 0:00 and the buttons still follow the service
            // below.
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Shows either the play or the pause button, never both, finding each view lazily.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Playback of some other playlist counts as not playing here, so this screen offers play
        // instead of pause.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * true only with a bound cache service and a non-empty file name whose resolved path exists on
     * disk.
     */
    private boolean isCachedFile(String filename)
    {
        return (audioCacheService != null
            && (filename != null && filename.length() > 0
            && new File(audioCacheService.getFilePath(filename)).exists()));
    }

    /**
     * Volatile so a value written on one thread is seen by others; it is saved and restored with
     * the instance state.
     */
    volatile String lastBadHtml;
    /**
     * true for a non-null name that differs from lastBadHtml; null gives false.
     */
    private boolean isNewBadHtml(String fileName)
    {
        boolean newBadHtml = false;
        if (fileName != null) {
            newBadHtml = !fileName.equals(lastBadHtml);
        }
        return newBadHtml;
    }

    /**
     * First step of setting a ringtone when WRITE_SETTINGS is missing. OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult checks
     * again and continues with requestRingtonePermission using the stored pending values; Cancel
     * or back drops the request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int track)
    {
        pendingRequestCode = requestCode;
        pendingTrack = track;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // This screen exists from Android M on, the only case in which
                        // canWriteSettings can be false.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev396765.app392115"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrack = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrack = -1;
                }
            });
    }

    /**
     * Hands a newly loaded playlist instance to the service while keeping playback position. If
     * the service already has a different instance of another logical list, the method returns and
     * the service is left alone. Otherwise the current index is carried over, the service's state
     * is copied in and the list is handed to the service.
     */
    private void syncPlaylistWithService(Playlist playlist)
    {
        if (audioService != null && playlist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // equals is checked against the field; the receiver callers assign the field
                // before calling, so field and argument are the same object here.
                if (!serviceList.equals(this.playlist)) {
                    // A different playlist instance was loaded; if it
                    // is not the service's playlist, leave the
                    // service alone.

                    if (!serviceList.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service list's own index is kept when its item matches the service's
                    // current item. Otherwise the new list is searched for that item, then by its
                    // URI; for example with index -1 and the current item found at 5 in the new
                    // list, index 5 is used.
                    int currentIndex = serviceList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(serviceList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentIndex = playlist.indexOf(currentAudioItem);
                            // Fall back to a lookup by URI:
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // A lookup result is only applied when the new list accepts it as a valid
                    // index, so a missing item leaves the list's own current index.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }

                // The list records the service's state, so rows render the same state the controls
                // show.
                playlist.playbackState = audioService.getState();
            }

            // Reached when the service had no list, the same instance, or the same logical list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String text)
    {
        if (text != null && text.length() > 0) {
            // The Toast is created once with empty text and retargeted with setText on every call.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Tints the transport controls, title and time with primaryColor. A primary of -1 means derive
     * it from the toolbar theme attribute; if that attribute resolves to nothing, the previous
     * primaryColor stays.
     */
    private void applyThemeColor(int primary)
    {
        if (primary == -1) {
            int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                primary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, styleId));
                this.primaryColor = primary;
            }
        } else {
            this.primaryColor = primary;
        }
        // secondaryColor starts equal to primaryColor and is replaced by the theme-derived
        // secondary when the toolbar theme resolves.
        this.secondaryColor = this.primaryColor;

        int styleId = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, styleId), primaryColor);
        }

        // Views are looked up again here instead of reading the cached fields, which may still be
        // null this early in onCreate.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Last step of setting a ringtone, run once both permissions are in place. The checks run in
     * order: external storage mounted, a playlist, a valid index with an item, not a live stream,
     * and for phone ringtones a phone radio. Then SetRingtoneService gets the item, the playlist
     * folder and the ringtone type; each failed check shows its own long toast.
     */
    private void setRingtoneFromItem(int i, int type)
    {
        // getRingtoneTypeName, used in two of the toasts, accepts only the three ringtone types
        // the callers pass.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(i) ? playlist.getItem(i) : null;
                if (audioItem != null) {
                    // Live streams have no file to copy, so they are refused whatever the type.
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(Radio72873.this,
                                getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        // Notification and alarm sounds need no phone radio; only TYPE_RINGTONE is
                        // refused on devices without one.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", audioItem);
                        serviceIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        serviceIntent.putExtra("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    } else {
                        Toast.makeText(Radio72873.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Radio72873.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Radio72873.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Radio72873.this,
                    getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * statusText is recorded even when the view cannot be found, so the text still survives
     * onSaveInstanceState.
     */
    private void setTitleText(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Lazily finds the time view; with no such view the text is dropped.
     */
    private void setTimeText(String text)
    {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Starts track i of this playlist on the service. The local current index moves first, even if
     * nothing can be started; the item is read from the adapter at i, and with no adapter, item or
     * service the call ends there.
     */
    private void playTrack(int i)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter == null ? null : (AudioItem) adapter.getItem(i);
        if (audioItem != null && audioService != null) {
            // The service gets this playlist before the play intent so TRACK_INDEX refers to
            // positions in this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            // The play action name and class come from the service instance itself.
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", i);

            startService(serviceIntent);

            // Forces the title to be taken from the service again.
            trackTitleView = null;

            // An unbound service is bound with the same intent; onServiceConnected then refreshes
            // the UI. Otherwise the UI is refreshed now, and the cleared title view makes it take
            // the title from the service.
            if (!serviceBound) {
                bindRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Maps a ringtone type to the name used in toasts.
     */
    private String getRingtoneTypeName(int type)
    {
        int id;
        switch (type) {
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
            // Only the three RingtoneManager types are expected; anything else is a programming
            // error.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    /**
     * Produces radio_event.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays in the manager service. A
     * fresh playlist with this activity's name, shuffle mode, repeat OFF and owner class is
     * published as the manager's current playlist first. The result comes back as
     * PLAYLIST_EXPANDED or an ERROR broadcast, both of which end the refresh indicator started at
     * the end.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app392115.Radio72873.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio72873_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio72873/radio_playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Playlist tempPlaylist = builder.build();

        // The manager works from its current playlist, so it is set before the EXPAND intent is
        // sent.
        Radio72873_PlaylistManager.setCurrentPlaylist(tempPlaylist);

        // The four arrays give, in parallel, each track's file, title, description and type.
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", R.array.Radio72873_track_files);
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio72873_track_titles);
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio72873_track_descriptions);
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio72873_track_types);
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72873_playlist.json");
        // Asks the manager to write the expanded list to the same JSON file loadPlaylist reads.
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        // Shown now and ended by the receiver when expansion finishes or fails.
        startRefreshAction();
    }

    /**
     * The manager saves its current playlist, so this activity's list is published there before
     * the SAVE intent starts.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.mivorio.dev396765.app392115.Radio72873.PlaylistManager.action.SAVE",
                null, this, Radio72873_PlaylistManager.class);
        serviceIntent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio72873_playlist.json");
        Radio72873_PlaylistManager.setCurrentPlaylist(this.playlist);
        Radio72873.this.startService(serviceIntent);
    }

    /**
     * Shows the current playlist, creating the adapter once and afterwards only swapping its
     * playlist, then restores the saved scroll position. It also consumes a pending auto-play when
     * both a playlist and a service are present.
     */
    private void setupAdapter()
    {
        if (recyclerView == null) {
            return;
        }

        // The activity passes itself as context, click listener and context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio72873));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Without a service the pending auto-play stays for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean differentService = !playlist.isSamePlaylist(audioService.getPlaylist());
                // Only start the track if the service is idle, or
                // paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && differentService)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The index is used up whether or not the track was started, so a busy service is
                // never interrupted later by a stale request.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                // Same rule for autoPlayPending, starting from track 0; the service must be
                // stopped, or paused on a different playlist.
                boolean differentService = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && differentService)) {
                    playTrack(0);
                }
            } else {
                // Nothing pending, so the flag reset below is skipped.
                return;
            }
            // Reached after either case, so an explicit index also clears autoPlayPending.
            autoPlayPending = false;
        }
    }

    /**
     * Row taps start the tapped track; negative positions, such as a row that is no longer in the
     * list, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Radio", "Play", "Radio72873");
    }

    /**
     * Each entry's group id selects the action and its item id carries the playlist position,
     * which onContextItemSelected decodes. Group 6 is track info; 1, 2 and 3 are ringtone,
     * notification and alarm sound; 4 is share.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // An invalid position gets an empty menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; setRingtoneFromItem checks this again.
            if (ringtoneAllowed && hasTelephony()) {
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

    /**
     * Decodes the entries built by onCreateTrackContextMenu (group = action, item id = playlist
     * position) and also handles groups 11 to 19 for cache and playback actions.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no position and is left to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the item and shows the progress dialog; onPrepareDialog for id 3
        // starts the lookup.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }

        // Ringtone requests first need WRITE_SETTINGS (through the settings screen) and then
        // storage permission; each step passes the same code and position along.
        switch (groupId) {
        case 1:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestRingtonePermission(1, itemId);
                } else {
                    requestWriteSettingsPermission(1, itemId);
                }
            }
            break;
        case 2:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestRingtonePermission(2, itemId);
                } else {
                    requestWriteSettingsPermission(2, itemId);
                }
            }
            break;
        case 3:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestRingtonePermission(3, itemId);
                } else {
                    requestWriteSettingsPermission(3, itemId);
                }
            }
            break;
        // The share text comes from getPrefix; an empty prefix would fall back to the app's own
        // listening_to text.
        case 4:
            if (shareAllowed) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        String prefix = getPrefix(audioItem);
                        String text = prefix.length() == 0
                                ? getString(R.string.listening_to, AppUtils.getAppName(this, toolbarThemeId)) : prefix;
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        // Download then play: a PendingIntent for the AudioService PLAY action carries the track
        // index, player type, playlist id, manager prefix, title, and a nested PendingIntent that
        // reloads the playlist. It is given to the cache download as its autoplay intent.
        case 11:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    // Fresh request codes keep each PendingIntent separate; with flags 0 Android
                    // would otherwise return an existing one for an equal intent with its old
                    // extras.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    String title = audioItem.title;
                    Intent playIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                    if (currentPlaylist != null) {
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio72873_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.mivorio.dev396765.app392115.extra.TITLE", title);
                    }
                    Intent loadIntent = Radio72873_PlaylistManager.createLoadIntent(this, "Radio72873_playlist.json");
                    playIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                    if (autoplayIntent != null) {
                        // A bound cache service is called directly; otherwise the same request
                        // goes to AudioCacheService as a DOWNLOAD intent that starts it.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.trackEvent("Radio", "Play", "Radio72873");
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;
        // Download only, with autoplay off; live and non-downloadable items are skipped, as in
        // group 11.
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    if (audioCacheService == null) {
                        Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    } else {
                        audioCacheService.startDownload(audioItem.uri);
                    }
                }
            }
            break;
        // Cancelling needs the bound cache service; without it the request does nothing.
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioCacheService.cancelDownload(audioItem.uri);
                }
            }
            break;
        // Groups 14 and 15 both start the track at the given position.
        case 14:
        case 15:
            playTrack(itemId);
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Play", "Radio72873");
            break;
        // Pause and stop (16, 17) only act when the position is the current track of the playlist
        // the service is playing.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        // Playback stops only for the current track of this list. Either way, with a bound cache
        // service the entry's size is reset to 0 and the rows are redrawn.
        case 18:
            if (audioService != null && playlist != null) {
                boolean changed = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(itemId), 0);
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
        // Delete goes to the bound cache service, or to AudioCacheService as a DELETE intent when
        // it is not bound.
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    if (audioCacheService == null) {
                        Intent deleteIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    } else {
                        audioCacheService.deleteCache(audioItem.uri);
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
     * Order matters: controls are inflated and wired, the list and layout manager set up, saved
     * state restored (so restoringDialog is known), the auto-play extra read, and only then is the
     * playlist loaded or built. Load results depend on the restored flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio72873_activity_title);

        // The controls layout is swapped into the stub before the buttons are looked up, so the
        // lookups below find them.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps its own root id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The layout manager is kept in a field for saving and restoring the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (toolbarThemeId == -1) {
            toolbarThemeId = AppUtils.getThemeId(this);
        }

        // restoringDialog is true when the info dialog was showing or a lookup was in flight; it
        // switches the playlist load to a maximum age of 0.
        boolean restoringDialog;
        if (savedInstanceState != null) {
            restoringDialog = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringDialog;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null item means a lookup was running when the state was saved; dialog 3
            // fetches it again.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringDialog = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is applied right away so it shows before the first service
            // broadcast.
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringDialog = false;
        }

        // AutoPlayTrack of -1 or a missing extra means no auto-play.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // A manager already loading or expanding (for example after recreation mid-load) will
        // broadcast its result, so no new request is made.
        if (!Radio72873_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio72873_track_types,
                    R.array.Radio72873_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // An expandable playlist is loaded from the saved file, accepting a copy up to one
                // day old unless a dialog is being restored.
                loadPlaylist(!showingTrackInfo && !restoringDialog ? 86400000L : 0L);
            } else {
                // Playlists that cannot be expanded are built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio72873/radio_playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio72873_track_files,
                        R.array.Radio72873_track_titles,
                        R.array.Radio72873_track_descriptions,
                        R.array.Radio72873_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupAdapter();
            }
        } else {
            // On a fresh start the flags are worked out here; after recreation they were restored
            // above.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Radio72873_track_types,
                        R.array.Radio72873_track_files);
            }
            // Restart the refresh indicator for an expansion that is still running.
            if (Radio72873_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyThemeColor to derive the colour from the toolbar theme.
        applyThemeColor(-1);
    }

    /**
     * Fills managed dialogs just before they show. Id 2 copies the stored strings into the info
     * layout, hiding each heading, divider and text group whose string is empty. Id 3 starts the
     * info lookup for trackInfoItem, picking a task by item kind.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // trackInfoView comes from onCreateDialog, so id 2 is only filled after that dialog has
        // been created.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView textView = null;
                View view = null;

                // A blank title shows the track_has_no_title string instead.
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(text);
                }

                // Each section is a heading, a divider line and a text view shown or hidden
                // together.
                view = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (view != null) view.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll position is restored only when there is a description.
                        final ScrollView scroller = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroller != null) {
                            // Posting defers the scroll until the text has been laid out; an
                            // immediate scrollTo would apply to the old height.
                            scroller.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroller.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (view != null) view.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // A null item, for example when nothing was restored, ends in the unavailable task and
            // an analytics event.
            AudioItem audioItem = trackInfoItem;
            if (audioItem != null) {

                if (audioItem.type.isLiveStream()) {
                    // Live streams are queried with StreamInfoTask only when their URI differs
                    // from lastBadHtml; otherwise the dialog shows straight away with
                    // TrackInfo.empty(), which shows just title and description.
                    if (isNewBadHtml(audioItem.uri)) {
                        trackInfoItem = audioItem;
                        Radio72873StreamInfoListener listener = new Radio72873StreamInfoListener(this, audioItem);
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] { audioItem.uri });
                    } else {
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }
                } else {

                    // Files get metadata from a listener, either from the bundled asset or from
                    // the remote URI.
                    trackInfoItem = audioItem;
                    Radio72873MetadataListener listener = new Radio72873MetadataListener(this, audioItem);

                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;
                        try {
                            // Asset paths are relative to the playlist folder when one is set; for
                            // example folder "music" and uri "a.mp3" open "music/a.mp3".
                            String trackFile = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                trackFile = folder + "/" + trackFile;
                            }
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(trackFile) });
                        } catch (IOException e) {
                            // A missing asset clears the in-flight markers and posts the error
                            // task rather than leaving the progress dialog waiting.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Radio72873TrackInfoErrorTask(this, audioItem));
                            }
                        }
                    } else {
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { audioItem.uri });
                    }
                }
            } else {
                // The unavailable message is posted through the handler instead of shown inside
                // the dialog callback.
                if (handler != null) {
                    handler.post(new Radio72873TrackInfoUnavailableTask(this));
                }
                Analytics.trackEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio72873_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Uses the static checker shared by all instances.
     */
    @Override protected boolean isParentReachable()
    {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request code 50 is the write-settings screen from requestWriteSettingsPermission. If the
     * grant now exists and a request is pending it continues to the storage permission step;
     * otherwise the pending request is dropped.
     */
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrack != -1) {
                    requestRingtonePermission(pendingRequestCode, pendingTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 match requestRingtonePermission; with a grant the stored track gets that
        // ringtone type. Other codes go to the superclass.
        switch (requestCode) {
        case 1: {
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }
        case 2: {
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }
        case 3: {
            if (grantResults.length > 0 && grantResults[0]
                    == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrack, RingtoneManager.TYPE_ALARM);
            }
            break;
        }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        // Cleared for every code and on refusal, so a later callback never reuses an old track.
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    @Override protected void setContentView()
    {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * A swatch of -1 means no colour was found, leaving the controls background unchanged.
     */
    @Override protected void onToolbarSwatchReady(int swatch, int secondaryColor)
    {
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The swatch's secondary colour becomes the primary tint of the controls.
        applyThemeColor(secondaryColor);
    }

    @Override protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override protected void onUserLeaveHint()
    {
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves what onCreate restores: the pending lookup item, lastBadHtml, the dialog flag and
     * strings, the refresh flags and the status text.
     */
    @Override public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only an in-flight lookup writes this key, so onCreate reads null otherwise.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's ScrollView, and only while it is
        // showing.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Scroll position is saved on every pause so a restart or refresh can return to it.
     */
    @Override public void onPause()
    {
        super.onPause();
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Releases everything onStart acquired. An expandable playlist is saved first unless the
     * manager is already saving or expanding. The sync task is cancelled, both services unbound,
     * all three receivers unregistered, cached views dropped and the refresh indicator ended.
     */
    @Override public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio72873_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both bind flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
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

        // Dropping these makes setTitleText and updateNowPlayingUi look the views up again, which
        // also reloads the title from the service.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAction();
    }

    /**
     * Returning to the activity checks the manager's saved result: an EXPANDED status expands
     * again, a SAVED status reloads the file with a one-day maximum age.
     */
    @Override protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Radio72873_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    /**
     * Binds the audio and cache services and registers the audio, ringtone and playlist-manager
     * receivers, each only if not already done. The final UI refresh does nothing until the
     * service plays this list.
     */
    @Override public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested stays true until onStop, so a pending bind is not repeated.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent serviceIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver covers state, now-playing text, position, track change and error
        // broadcasts.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
            // The default category matches broadcasts sent with it.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev396765.app392115.Radio72873.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72873.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72873.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72873.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev396765.app392115.Radio72873.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlayingUi();
    }

    /**
     * Builds the managed dialogs: id 2 is the track info alert and id 3 the indeterminate progress
     * shown while a lookup runs.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id) {
        default:
            dialog = super.onCreateDialog(id);
            break;
        case 2: {
            LayoutInflater factory = LayoutInflater.from(this);
            // The inflated view is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its text and scroll views.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Both OK and cancel clear the flag so a later save does not report the
                        // dialog as showing.
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
        }
        case 3: {
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait cancels the lookup, clears the in-flight markers and
                        // removes the dialog so it is built again next time.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            break;
        }
        }
        return dialog;
    }

    /**
     * Cancels a running lookup before the activity goes away and drops the service reference.
     */
    @Override public void onDestroy()
    {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles toolbar items. Shuffle changes leave handled false, so the superclass also sees
     * them; repeat changes count as handled only when a playlist exists.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
        default:
            break;
        // Refresh saves the scroll position, then rebuilds the playlist through the manager; the
        // list returns to that position when the adapter is set up again.
        case R.id.refresh: {
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Radio", "Refresh", "Radio72873");
            Analytics.trackEvent("Radio", "Refresh", null);
            handled = true;
            break;
        }
        // Share text comes from the service's now-playing text (ignoring the no_track string) plus
        // the URI for a remote item; else from the playlist's current item through getPrefix; else
        // the app name in listening_to.
        case R.id.share: {
            String prefix = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                // Use the service's now playing text:
                String text = audioService.getNowPlayingText();
                if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                    prefix = getString(R.string.listening_to, text);
                }
                AudioItem currentAudioItem = audioService.getCurrentItem();
                if (currentAudioItem != null && currentAudioItem.isRemote()) {
                    if (prefix.length() > 0) {
                        prefix = prefix + " ";
                    }
                    prefix = prefix + currentAudioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                // Service has no track, so use the playlist's current track:
                prefix = getPrefix(playlist.getCurrentItem());
            }
            if (prefix.length() == 0) {
                prefix = getString(R.string.listening_to, AppUtils.getAppName(this, this.toolbarThemeId));
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, prefix);
            startActivity(shareIntent);
            handled = true;
            break;
        }
        // This screen always reports no current track for this item.
        case R.id.goto_current_track:
            Toast.makeText(Radio72873.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
            break;
        // Shuffle changes are saved without a toast.
        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        // Repeat changes are saved without a toast.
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
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Handles the transport controls and the shuffle and repeat indicators.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }
        int id = view.getId();
        // Play hands this playlist to the service and starts from its current index, or 0 without
        // a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);

                startService(serviceIntent);

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Radio", "Play", "Radio72873");
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
       } else if (id == R.id.stop) {
           if (audioService != null) {
               Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(stopIntent);
           }
       } else if (id == R.id.prev) {
           // While the service plays this list, previous and next go to the service; otherwise
           // only the local index moves and the rows redraw, so the next play starts from there.
           if (isPlayingThisPlaylist()) {
               Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
               startService(prevIntent);
           } else if (playlist != null) {
               playlist.previous();
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                   adapter.notifyDataSetChanged();
               }
           } else {
               Toast.makeText(Radio72873.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
           }
       } else if (id == R.id.next) {
           if (isPlayingThisPlaylist()) {
               Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(nextIntent);
           } else if (playlist != null) {
               playlist.advance(Playlist.AdvanceReason.MANUAL);
               RecyclerView.Adapter adapter = recyclerView.getAdapter();
               if (adapter != null) {
                   adapter.notifyDataSetChanged();
               }
           } else {
               Toast.makeText(Radio72873.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
           }
       } else if (id == R.id.indicator_shuffle) {
           // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, based on the saved
           // preference first.
           if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
           } else {
               setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
           }
       } else if (id == R.id.indicator_repeat) {
           // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; with no playlist or no mode
           // it counts as OFF, so the first tap gives ONE_TRACK.
           Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                   ? playlist.repeatMode : Playlist.RepeatMode.OFF;
           switch (repeatMode) {
           case OFF: repeatMode = Playlist.RepeatMode.ONE_TRACK;
               setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
               break;
           case ONE_TRACK:
               repeatMode = Playlist.RepeatMode.ALL_TRACKS;
               setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
               break;
           case ALL_TRACKS: repeatMode = Playlist.RepeatMode.OFF;
               setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
               break;
           default:
               break;
           }
       }
    }

    /**
     * Inflates the list options and keeps only the items this screen can use.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an action with the share icon, or removed entirely.
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed; a refresh requested before the menu existed
        // starts now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Handing the inflater and true to the superclass lets it finish the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Records that the activity is being recreated for a configuration change; onPause clears it.
     */
    @Override public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onResume()
    {
        super.onResume();
    }
}

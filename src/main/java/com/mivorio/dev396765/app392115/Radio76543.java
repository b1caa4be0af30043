/*
 * Drives a radio station list screen: a fixed playlist shown in a RecyclerView, playback through a
 * bound AudioService, and downloads through a bound AudioCacheService. An expandable playlist is
 * loaded or rebuilt by Radio76543_PlaylistManager and arrives by local broadcast at
 * PlaylistManagerReceiver; otherwise onCreate builds it from resource arrays. onStart binds both
 * services and registers three receivers, and onStop releases them. Track info runs through
 * managed dialogs 3 (progress) and 2 (result), and their text is kept in fields that survive
 * recreation. Sound-setting actions pass a settings permission step and a storage permission step,
 * carrying the request in pendingRequestCode and pendingTrackIndex.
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
 * Serves as the click listener for the control buttons and as the item and context-menu listener
 * of the list; updateList passes this activity as the first three PlaylistAdapter arguments, so
 * the adapter calls back into onItemClick and onCreateTrackContextMenu.
 */
public class Radio76543 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultEnabled = true;
    /**
     * Station id used only for the share fallback text through AppUtils.getAppName; it stays -1
     * until onCreate fills it from AppUtils.getThemeId.
     */
    int stationId = -1;
    /**
     * Carry a ringtone, notification or alarm request (codes 1, 2, 3) and its track index across
     * the permission dialog, the system settings screen and the permission callback. -1 in either
     * means nothing is pending, and the paths that finish or abandon the request reset both.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reassigned from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast that showToast creates on first use and then reuses with new text.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and the title and time text; these defaults hold until
     * applyThemeColor replaces them with theme or toolbar-swatch colors.
     */
    private int accentColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;

    /**
     * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected.
     * bindRequested marks a bind already issued, so onStart and playTrack do not bind again while
     * one is pending; onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Static, so every instance shares it; isParentReachable queries it for this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private AudioService audioService;
    /**
     * These flags gate both the context menu entries and their handling in onContextItemSelected.
     * Only sharing starts enabled, so the ringtone, notification and alarm entries are not offered
     * unless these flags change.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    private int toolbarColor;

    /**
     * Content view of dialog 2, inflated in onCreateDialog, filled in onPrepareDialog and read for
     * its scroll offset in onSaveInstanceState.
     */
    private View trackInfoView; // dialog
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether the title gets
     * cleared.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource playlist has to go through Radio76543_PlaylistManager to be loaded or
     * expanded instead of being built in place. It also enables the save in onStop and the reload
     * checks in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once the playlist and the service meet. onCreate sets it false,
     * and onServiceConnected and updateList clear it after use.
     */
    private boolean playFirstOnLoad;
    /**
     * Fetch in progress for dialog 3 and the item it is for. showTrackInfo, the progress dialog's
     * cancel listener and onDestroy clear them. A non-null trackInfoItem is saved, so a recreated
     * activity can pick the fetch up again.
     */
    TrackInfoTask trackInfoTask;
    AudioItem trackInfoItem;
    /**
     * Bound cache service, valid while cacheBound is true; the context menu falls back to intents
     * sent to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Saved and restored with instance state and compared by isNewBadHtml to decide whether a live
     * stream's info is fetched; marked volatile for visibility across threads.
     */
    volatile String lastBadHtml;

    // Receivers for broadcast intents
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * In-process broadcast manager obtained in onCreate. The three receivers are registered with
     * it in onStart and unregistered in onStop, and each receiver field returns to null, so the
     * next onStart registers afresh.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled and dropped in onStop before the services are unbound.
     */
    private CacheSyncTask cacheTask;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none. Whichever of
     * onServiceConnected or updateList first finds both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private Playlist playlist;

    /**
     * When true, the share action is forced into the toolbar; otherwise onCreateOptionsMenu
     * removes it.
     */
    private boolean showShareAction = true;

    // Refresh playlist
    private MenuItem refreshItem;
    /**
     * needRefreshAction keeps the refresh menu item. progressWhenReady records a spin requested
     * before refreshItem existed, so onCreateOptionsMenu can start it. Both survive recreation
     * through the saved state.
     */
    private boolean needRefreshAction;
    private boolean progressWhenReady;
    /**
     * Cleared when the cache service disconnects.
     */
    private InfoTask pendingTask;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean configChanging;

    /**
     * Visibility phase of the blinking time display, flipped on each blinker tick.
     */
    private boolean blinkState = false;
    /**
     * Handler on the thread that created the activity; showTrackInfo and the dialog-3 error paths
     * post their UI work through it.
     */
    private final Handler handler = new Handler();

    // Music controls
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private TextView currentTimeView;

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer( new Runnable() {
        @Override
        public void run() {
            // Each tick shows the time when blinkState is true and hides it otherwise, then flips
            // the phase. Starting from false, the first tick hides the text and the second shows
            // it again. Code that stops the blinker sets the view VISIBLE itself, so the text does
            // not stay hidden.
            if( currentTimeView != null ) {
                currentTimeView.setVisibility( blinkState ? View.VISIBLE : View.INVISIBLE );
                blinkState = !blinkState;
            }
        }
    } );

    // Only used with scrubber
    private SeekBar seekBar;

    /**
     * Display rotation captured at the end of onCreate.
     */
    private int lastRotation = -1;

    /**
     * Connection to AudioService. On connect it brings the controls up to date, syncs the
     * service's playlist with this screen's, and starts any pending auto play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder ) {
            // The binder is a ServiceBinder whose serviceReference yields the running service
            // instance.
            audioService = ( AudioService )( ( ServiceBinder )binder ).serviceReference.get( );
            serviceBound = true;

            // Controls are refreshed first, so they match whatever the service is already doing.
            updatePlaybackUi( );

            // A service already paused on this playlist starts the time display blinking straight
            // away, as a Paused broadcast would.
            boolean playlistActive = ( audioService != null ) && isPlaylistActive( );
            boolean userPaused = playlistActive && ( audioService.getState( ) == AudioService.PlaybackState.Paused );
            if( userPaused ) {
                if( blinker != null ) {
                    blinker.start( );
                }
            }

            // Playlist reconciliation. A service with no playlist, or an empty one, takes this
            // screen's playlist without auto play. A service holding the same playlist by
            // isSamePlaylist keeps its own instance, which this activity and the adapter then
            // adopt, so both share the current index and state. A service playing some other
            // playlist is left as it is.
            if( ( playlist != null ) && ( audioService != null ) ) {
                Playlist servicePlaylist = audioService.getPlaylist( );
                if( ( servicePlaylist == null ) || ( servicePlaylist.size( ) == 0 ) ) {
                    audioService.setPlaylist( playlist );
                    audioService.playerType = 3;
                    audioService.setAutoPlay( false );
                } else {
                    if( playlist.isSamePlaylist( servicePlaylist ) ) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay( false );
                        final PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
                        if( adapter != null ) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Pending auto play runs only after the playlist sync. The explicit track from the
                // launch intent wins over playFirstOnLoad, and both are cleared so updateList
                // won't start playback again.
                if( autoPlayTrack >= 0 ) {
                    playTrack( autoPlayTrack );
                    autoPlayTrack = -1;
                    playFirstOnLoad = false;
                } else if( playFirstOnLoad ) {
                    playTrack( 0 );
                    playFirstOnLoad = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            // Only the flag is reset; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService. On connect it selects audio_cache.dat as the current file
     * first and only then calls mergeAndDeleteCache with Radio76543_cache.dat, so the merge runs
     * with that file selected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected( ComponentName name, IBinder binder ) {
            cacheService = ( AudioCacheService )( ( ServiceBinder )binder ).serviceReference.get( ); //get the service instance
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteCache( "Radio76543_cache.dat" );
        }

        @Override
        public void onServiceDisconnected( ComponentName name ) {
            cacheBound = false;
            // A pending task tied to the cache service is dropped along with the binding.
            pendingTask = null;
        }
    };

    /**
     * Refreshes the elapsed time about once a second. It reads the service position and shows it,
     * or 0:00 when the service reports -1, then re-posts itself only while the service is playing,
     * so after a pause or stop it stays idle until updatePlaybackUi posts it again. With a seek
     * bar present, the bar moves too and the next run is queued on it; otherwise it is queued on
     * currentTimeView.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if(audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Contents of track info dialog 2. showTrackInfo writes them, onPrepareDialog displays them,
     * and onSaveInstanceState and onCreate carry them through recreation; an empty or null value
     * hides its row. showingTrackInfo stays true from showTrackInfo until the dialog's OK button
     * or cancel.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    // Builds the share text for a track
    private String describeTrack(AudioItem audioItem) {
        // The result is the listening_to string wrapped around a body. For a titled item the body
        // is the title, then a parenthesised list of artist, album and year, each included only if
        // non-empty and joined by ", "; a remote item then adds a space and its URI. Example:
        // title Song, artist A, no album, year Y, remote URI u gives "Song (A, Y) u". An untitled
        // item's body is just its URI, and a null item gives an empty body.
        String comment = "";
        if( audioItem != null ) {
            String title = audioItem.title;
            if( ( title != null ) && ( title.length( ) > 0 ) ) {
                comment = title;
                String composer = audioItem.artist;
                String ensemble = audioItem.album;
                String conductor = audioItem.year;

                boolean hasComposer = ( composer != null ) && ( composer.length( ) > 0 );
                boolean hasEnsemble = ( ensemble != null ) && ( ensemble.length( ) > 0 );
                boolean hasConductor = ( conductor != null ) && ( conductor.length( ) > 0 );

                if( hasComposer || hasEnsemble || hasConductor ) {
                    comment += " (";
                    if( hasComposer ) {
                        comment += composer;
                        if( hasEnsemble ) {
                            comment += ", " + ensemble;
                        }
                        if( hasConductor ) {
                            comment += ", " + "" + conductor;
                        }
                    } else {
                        if( hasEnsemble ) {
                            comment += ensemble;
                            if( hasConductor ) {
                                comment += ", " + "" + conductor;
                            }
                        } else {
                            if( hasConductor ) {
                                comment += "" + conductor;
                            }
                        }
                    }
                    comment += ")";
                }
                if( audioItem.isRemote( ) ) {
                    comment += comment.length( ) > 0 ? ( " " + audioItem.uri ) : audioItem.uri;
                }
            } else {
                String br = audioItem.uri;
                if( br != null ) {
                    if( br.length( ) > 0 ) {
                        comment = audioItem.uri;
                    }
                }
            }
        }
        return getString( R.string.listening_to, comment );
    }

    /**
     * Storage permission step for requests 1, 2 and 3, reached once write-settings access is
     * available. Without WRITE_EXTERNAL_STORAGE it asks for it, through a rationale dialog when
     * the system suggests one, and returns; onRequestPermissionsResult then finishes with the
     * stored pending index. With the permission already granted, it applies the track at once and
     * clears the pending state.
     */
    private void handleStorageAccess(final int requestCode, int trackIndex) {
        // Check for SD card permission
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if( permissionCheck != PackageManager.PERMISSION_GRANTED ) {
            if( ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener( ) {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                // One listener serves both buttons. OK requests the permission
                                // with the stored code, while Cancel or any other button drops the
                                // pending request, as does the cancel listener for back or outside
                                // taps.
                                switch( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions( Radio76543.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener( ) {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        } );
            } else {
                ActivityCompat.requestPermissions( this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode );
            }
            return;
        }
        // Codes match the context menu groups: 1 ringtone, 2 notification sound, 3 alarm sound.
        // Any other code does nothing but still clears the pending state below.
        switch( requestCode ) {
            case 1:
                setTrackAs( trackIndex, RingtoneManager.TYPE_RINGTONE );
                break;
            case 2:
                setTrackAs( trackIndex, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case 3:
                setTrackAs( trackIndex, RingtoneManager.TYPE_ALARM );
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Radio76543_PlaylistManager to load Radio76543_playlist.json, passing a maximum age in
     * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver, and the latter triggers reloadPlaylist. onCreate passes 86400000 ms
     * (24 h), or 0 while restoring a track info dialog.
     */
    private void loadPlaylist( long maxAgeMillis ) {
        Intent intent = new Intent( "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.action.LOAD",
                null, this, Radio76543_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio76543_playlist.json" );
        intent.putExtra( "com.mivorio.dev396765.app392115.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis );
        startService( intent );
    }

    /**
     * True only for a non-null argument that differs from lastBadHtml; with lastBadHtml null, as
     * on a fresh start, any non-null URI qualifies. onPrepareDialog uses it to choose between
     * fetching live-stream info and showing empty info.
     */
    private boolean isNewBadHtml(String oldHtml) {
        boolean differentHtml = ( oldHtml != null ) && !oldHtml.equals(lastBadHtml);
        return differentHtml;
    }

    /**
     * Ends a track info fetch. It clears the task fields at once, then posts to the handler; the
     * posted run closes progress dialog 3, fills the trackInfo fields and opens dialog 2, so the
     * dialog work happens on the handler's thread whatever thread calls this.
     */
    private void showTrackInfo(AudioItem item,TrackInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        final AudioItem finalItem = item;
        if( handler != null ) {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    removeDialog( 3 );

                    String shout = "";
                    // TrackInfo.empty() is compared by reference, so only that exact instance
                    // counts as no info. With info, the title becomes the item title, two line
                    // separators and the song title, when that is non-empty. The status block
                    // lists online or offline (a non-zero status means online), current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if(info != null && info != TrackInfo.empty()) {
                        String lineEnding = System.getProperty("line.separator");
                        trackInfoTitle = info.getSongTitle().length() > 0 ? finalItem.title + lineEnding + lineEnding + info.getSongTitle() : finalItem.title;
                        shout = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineEnding ;
                        shout += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineEnding;
                        shout += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineEnding;
                        shout += getString(R.string.metadata_max_listeners, info.maxListeners) + lineEnding;
                        shout += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = finalItem.title;
                    }

                    trackInfoShoutcast = shout;
                    // Artist, album and year are cleared, so their rows stay hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = finalItem.description;

                    // A new dialog starts scrolled to the top; showDialog(2) then runs
                    // onPrepareDialog with these fields.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog( 2 );
                    Analytics.sendCustomEvent("Radio", "Show Track Info", isNewBadHtml(finalItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            } );
        }
    }

    /**
     * Static entry points that take the activity explicitly, letting other classes reach its
     * private showTrackInfo and reset its track info state. The reset helpers return the value
     * they store, 0 or null.
     */
    static void showTrackInfoOf( Radio76543 radio, AudioItem item, TrackInfo info ) {
        radio.showTrackInfo( item, info );
    }

    static int resetTrackInfoScroll( Radio76543 radio ) {
        radio.trackInfoScrollY = 0;
        return 0;
    }

    static AudioItem clearPendingTrackInfoItem( Radio76543 radio ) {
        radio.trackInfoItem = null;
        return null;
    }

    static TrackInfoTask clearTrackInfoTask( Radio76543 radio ) {
        radio.trackInfoTask = null;
        return null;
    }

    /**
     * Applies a shuffle mode to both this screen's playlist and the service's, which may be
     * different objects. It stores the mode's name under PLAYLIST_MODE with a synchronous commit,
     * so getShuffleMode reads it back, and shows the toast only when one is given; the menu items
     * pass null and so change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if( playlist != null ) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if( audioService != null ) {
            servicePlaylist = audioService.getPlaylist( );
        } else {
            servicePlaylist = null;
        }
        if( servicePlaylist != null ) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs( );
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit( );
            if( editor != null ) {
                editor.putString( "PLAYLIST_MODE", mode.name( ) );
                editor.commit( );
            }
        }
        if( ( toast != null ) && ( toast.length( ) > 0 ) ) {
            showToast( toast );
        }
    }

    /**
     * Same pattern as setShuffleMode for the repeat mode, stored under REPEAT_MODE; the service is
     * updated through its setter rather than by editing its playlist.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String toast ) {
        if( audioService != null ) {
            audioService.setRepeatMode( mode );
        }

        if( playlist != null ) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getAudioPrefs( );
        if( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit( );
            if( editor != null ) {
                editor.putString( "REPEAT_MODE", mode.name( ) );
                editor.commit( );
            }
        }
        if( ( toast != null ) && ( toast.length( ) > 0 ) ) {
            showToast( toast );
        }
    }

    /**
     * Builds an OK/Cancel dialog that routes both buttons to one listener, which tells them apart
     * by its which argument, plus a cancel listener for dismissal by back or an outside tap.
     */
    private void showPermissionDialog( String message,
                                       DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener ) {
        new android.support.v7.app.AlertDialog.Builder( this )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener )
                .setOnCancelListener( cancelListener )
                .create( )
                .show( );
    }

    // Shows either the play or the pause button
    private void updatePlayButtons( boolean playing ) {
        // Playback counts as playing only when the service holds this screen's playlist, so
        // playback of another playlist still shows the play button here. The buttons are looked up
        // when their fields are still null.
        boolean actuallyPlaying = playing && isPlaylistActive( );
        if( playButton == null ) {
            playButton = ( ImageButton )findViewById( R.id.play );
        }
        if( playButton != null ) {
            if( actuallyPlaying ) {
                playButton.setVisibility( View.GONE );
            } else {
                playButton.setVisibility( View.VISIBLE );
            }
        }
        if( pauseButton == null ) {
            pauseButton = ( ImageButton )findViewById( R.id.pause );
        }
        if( pauseButton != null ) {
            if( actuallyPlaying ) {
                pauseButton.setVisibility( View.VISIBLE );
            } else {
                pauseButton.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Settings permission step, used when canWriteSettings is false. After OK it opens the system
     * write-settings screen for this package with request code 50, and onActivityResult continues
     * with handleStorageAccess if access was granted. Cancel, other buttons or dismissal clear the
     * pending request.
     */
    private void requestSettingsPermission(final int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener( ) {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        switch( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse("package:com.mivorio.dev396765.app392115"));
                                startActivityForResult( intent, 50 );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener( ) {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                } );
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast( String text ) {
        if( ( text != null ) && ( text.length( ) > 0 ) ) {
            if( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if( toast != null ) {
                toast.setText( text );
                toast.show( );
            }
        }
    }

    /**
     * Picks the accent color. -1 asks for the toolbar theme's primary color, and if the theme
     * attribute is unresolved (0), accentColor keeps its previous value; any other value is used
     * directly. secondaryColor is derived from the accent through the toolbar theme. The accent
     * then tints the play, pause and stop icons (SRC_IN keeps their shape and replaces their
     * color) and colors the title and time text.
     */
    private void applyThemeColor(int themeColor) {
        // Theme color
        if(themeColor == -1) {
            int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = themeColor;
            }
        } else {
            accentColor = themeColor;
        }
        // Theme complementary color
        secondaryColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        // Music controls
        ImageView playButton = ( ImageView )findViewById( R.id.play );
        if( playButton != null ) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = ( ImageView )findViewById( R.id.pause );
        if( pauseButton != null ) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = ( TextView )findViewById( R.id.track_title );
        if( trackTitleView != null ) {
            trackTitleView.setTextColor(accentColor);
        }
        TextView timeView = ( TextView )findViewById( R.id.time_current );
        if( timeView != null ) {
            timeView.setTextColor(accentColor);
        }
        ImageView stopButton = (ImageView)findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a phone radio. The first failure shows a long toast, naming the
     * sound type where relevant. On success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type, and its broadcasts reach SetRingtoneReceiver.
     */
    private void setTrackAs(int trackIndex, int type) {
        if( isExternalStorageMounted( ) ) {
            final Playlist playlist = this.playlist;
            if( playlist != null ) {
                final AudioItem audioItem = playlist.isValidIndex( trackIndex ) ? playlist.getItem( trackIndex ) : null;
                if( audioItem != null ) {
                    if( audioItem.type.isLiveStream( ) ) {
                        Toast.makeText( this,
                                getString( R.string.unable_to_set_live_stream, getRingtoneTypeName( type ) ),
                                Toast.LENGTH_LONG ).show( );
                    } else {
                        if( !hasPhoneService( ) && ( type == RingtoneManager.TYPE_RINGTONE ) ) {
                            Toast.makeText( this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG ).show( );
                        } else {
                            final Intent intent = new Intent( this, SetRingtoneService.class );
                            intent.putExtra( "com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_ITEM", audioItem );
                            intent.putExtra( "com.mivorio.dev396765.app392115.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
                            intent.putExtra( "com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_TYPE", type );
                            startService( intent );
                        }
                    }
                } else {
                    Toast.makeText( this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG ).show( );
                }
            } else {
                Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show( );
            }
        } else {
            Toast.makeText( this,
                    getString( R.string.unable_to_set_no_external_storage, getRingtoneTypeName( type ) ),
                    Toast.LENGTH_LONG ).show( );
        }
    }

    /**
     * Looks up the time view on first use; a missing view makes this a no-op.
     */
    private void setCurrentTimeText(String text) {
        if( currentTimeView == null ) {
            currentTimeView = ( TextView )findViewById( R.id.time_current );
        }
        if( currentTimeView != null ) {
            currentTimeView.setText( text );
        }
    }

    /**
     * Marks the track current in this screen's playlist. Then, if the adapter has an item at that
     * position and the service object exists, it hands the playlist to the service and sends the
     * play action with TRACK_INDEX. Without a service object nothing is sent, and the index change
     * stays local.
     */
    private void playTrack(int position) {
        if( playlist != null ) {
            playlist.setCurrentIndex(position);
        }
        final PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter( );
        final AudioItem audioItem = adapter != null ? ( AudioItem )adapter.getItem(position) : null;
        if( audioItem != null ) {
            if( audioService != null ) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                final Intent audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                audioIntent.putExtra("com.mivorio.dev396765.app392115.extra.TRACK_INDEX", position);
                startService(audioIntent);
                // Dropping the cached title view makes updatePlaybackUi write the service's
                // now-playing text, since it sets the title only while that field is null.
                trackTitleView = null;
                // If the service is not bound yet, it binds with the same intent, and
                // onServiceConnected refreshes the controls.
                if( serviceBound ) {
                    updatePlaybackUi( );
                } else {
                    bindRequested = true;
                    bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * statusText is recorded before the view lookup, so it survives a missing view and is saved
     * with instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if( trackTitleView == null ) {
            trackTitleView = ( TextView )findViewById( R.id.track_title );
        }
        if( trackTitleView != null ) {
            trackTitleView.setText( text );
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts. Any other type throws
     * IllegalArgumentException, so callers pass only those three.
     */
    private String getRingtoneTypeName(int type) {
        final int resId;
        switch( type ) {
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
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return getString( resId );
    }

    /**
     * Returns "radio_event": "Radio" lower-cased plus "_event".
     */
    private static String getEventPrefix() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks Radio76543_PlaylistManager to rebuild the playlist from the four resource arrays
     * (files, titles, descriptions, types) and to save it to Radio76543_playlist.json afterwards.
     * Before the intent goes out, a playlist built without fromResources, carrying this screen's
     * name, the stored shuffle mode, repeat OFF and this class as owner, is registered as the
     * manager's current playlist. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent( "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.action.EXPAND",
                                    null, getApplicationContext(), Radio76543_PlaylistManager.class );
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio76543/radio_playlist_19";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode( );
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass( ).getName( );
        Radio76543_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILES_RES_ID", R.array.Radio76543_track_files);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio76543_track_titles);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio76543_track_descriptions);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio76543_track_types);
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio76543_playlist.json");
        intent.putExtra("com.mivorio.dev396765.app392115.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService( intent );
        startRefreshSpin( );
    }

    // Updates the list adapter and starts any pending auto play
    private void updateList() {
        // The first call creates the adapter with this activity as its listeners; later calls only
        // swap the playlist into it. The saved scroll position is reapplied each time.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter( new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio76543 ) );
        } else {
            final PlaylistAdapter adapter = ( PlaylistAdapter )recyclerView.getAdapter();
            if( adapter != null ) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        // Pending auto play starts only when the service is stopped, or paused on a different
        // playlist, so a session already playing or paused on this playlist is not restarted. The
        // pending flags are cleared whether or not playback starts; without a service they wait
        // for onServiceConnected.
        if ((playlist != null) && (audioService != null)) {
            if( autoPlayTrack >= 0 ) {
                boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist( ) );
                if( audioService.isStopped( ) || ( audioService.isPaused( ) && !samePlaylist ) ) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstOnLoad = false;

            } else if( playFirstOnLoad ) {
                boolean samePlaylist = playlist.isSamePlaylist( audioService.getPlaylist( ) );
                if( audioService.isStopped( ) || ( audioService.isPaused( ) && !samePlaylist ) ) {
                    playTrack(0);
                }
                playFirstOnLoad = false;
            }
        }
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE for the audio settings.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev396765.app392115.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolution order: the stored PLAYLIST_MODE name, then this screen's playlist, then the
     * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs( );
        String savedMode = ( prefs != null ) ? prefs.getString( "PLAYLIST_MODE", null ) : null;
        if( savedMode != null ) {
            shuffleMode = Playlist.ShuffleMode.valueOf( savedMode );
        }
        if( shuffleMode == null ) {
            if( playlist != null ) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if( audioService != null ) {
                    shuffleMode = audioService.getShuffleMode( );
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index that saveListPosition stored in this activity's own preferences, or to
     * 0 when none was stored.
     */
    private void restoreListPosition() {
        int listIndex = 0;
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            listIndex = prefs.getInt("listIndex", listIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first completely visible row, 0 when no row is fully visible, together with the
     * playlist's playback state name and current index. onPause and the refresh action call it, so
     * restoreListPosition can return to the same row.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * True when the service's playlist is the same as this screen's by isSamePlaylist. The
     * receivers and controls use it so that broadcasts about another screen's playback are
     * ignored.
     */
    private boolean isPlaylistActive() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 the WRITE_SETTINGS permission is granted at install time, so only 23 and later
     * ask the system.
     */
    private boolean canWriteSettings() {
        final boolean canWriteSettings;
        if( Build.VERSION.SDK_INT >= 23 ) {
            canWriteSettings = Settings.System.canWrite( this );
        } else {
            canWriteSettings = true;
        }
        return canWriteSettings;
    }

    /**
     * Assumes a phone radio when no TelephonyManager is available; otherwise PHONE_TYPE_NONE means
     * there is none. Ringtone entries and actions depend on it.
     */
    private boolean hasPhoneService() {
        boolean telephonyAvailable = true;
        TelephonyManager service = ( TelephonyManager )getSystemService( TELEPHONY_SERVICE );
        if( service != null ) {
            int phoneType = service.getPhoneType( );
            telephonyAvailable = ( phoneType != TelephonyManager.PHONE_TYPE_NONE );
        }
        return telephonyAvailable;
    }

    /**
     * setTrackAs goes ahead only when this reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // Without a refresh item yet, the spin starts once the menu is created
    private void startRefreshSpin() {
        // expandActionView shows the refresh item's action view as the spinner. When the item does
        // not exist yet, progressWhenReady is set instead, and that flag is saved with instance
        // state.
        boolean first = true;
        if( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            first = false;
        }
        progressWhenReady = first;
    }

    /**
     * Collapses the spinner if it is shown and cancels any deferred start.
     */
    private void stopRefreshSpin() {
        if( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
        }
        progressWhenReady = false;
    }

    /**
     * Does nothing unless the service holds this screen's playlist. With a current track, it
     * writes the now-playing title only when the title view field is null (after playTrack or
     * onStop), shows the position or 0:00 for -1, and schedules progressUpdater one second out
     * while playing; without a current track it shows 0:00. The play and pause buttons follow the
     * service's playing state.
     */
    private void updatePlaybackUi() {
        if( ( audioService != null ) && isPlaylistActive( ) ) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String positionDisplay = position != -1 ? TimeFormatter.format(position) : "0:00";
                setCurrentTimeText(positionDisplay);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * Registers this screen's playlist with the manager, then asks it to write
     * Radio76543_playlist.json; the PLAYLIST_SAVED reply needs no handling here.
     */
    private void savePlaylist() {
        final Intent intent = new Intent( "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.action.SAVE",
                                          null, this, Radio76543_PlaylistManager.class );
        intent.putExtra( "com.mivorio.dev396765.app392115.PlaylistManager.extra.FILENAME", "Radio76543_playlist.json" );
        Radio76543_PlaylistManager.setCurrentPlaylist(playlist);
        startService( intent );
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(int pos) {
        if (pos < 0) {
            return;
        }
        playTrack(pos);
        getEventPrefix();
        getActivityTitleForAnalytics();
        Analytics.sendEvent("Radio", "Play", "Radio76543");
    }

    // Long click context menu
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry encodes the action in its group id and the track position in its item id, and
        // onContextItemSelected reads both back: 6 info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. An invalid position produces an empty menu; a null item still gets the sound and
        // share entries under a generic header.
        if( playlist != null ) {
            if( playlist.isValidIndex(position) ) {
                AudioItem audioItem = playlist.getItem(position);
                if( audioItem != null ) {
                    menu.setHeaderTitle( audioItem.title );
                    menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
                } else {
                    menu.setHeaderTitle( R.string.audio_context_menu_title );
                }

                if( ringtoneEnabled && hasPhoneService( ) ) {
                    menu.add( 1, position, 0, R.string.audio_context_menu_ringtone );
                }
                if( notificationEnabled ) {
                    menu.add( 2, position, 0, R.string.audio_context_menu_notification_sound );
                }
                if( alarmEnabled ) {
                    menu.add( 3, position, 0, R.string.audio_context_menu_alarm_sound );
                }
                if( shareEnabled ) {
                    menu.add( 4, position, 0, R.string.audio_context_menu_share );
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Radio76543_activity_title );
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray( R.array.activity_000_classes );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared parentChecker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable( this, "material" );
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from the write-settings screen opened by requestSettingsPermission. If
     * access is now granted and a request is pending, it moves on to the storage permission step;
     * otherwise the pending request is dropped. The base class sees every result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if( requestCode == 50 ) {
            if( canWriteSettings( ) ) {
                if( ( pendingRequestCode != -1 ) && ( pendingTrackIndex != -1 ) ) {
                    handleStorageAccess( pendingRequestCode, pendingTrackIndex );
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed( );
    }

    /**
     * Play hands this screen's playlist to the service and resumes at its current index, or 0
     * without a playlist; pause and stop only send the service actions. Previous and next go
     * through the service when it holds this playlist; otherwise they move the local index and
     * redraw the list so the highlight follows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent audioIntent = new Intent( audioService.getPlayAction( ), null, this, audioService.getClass( ) );
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    audioIntent.putExtra( "com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackIndex );
                    audioIntent.putExtra( "com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3 );
                    startService( audioIntent );

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.sendEvent("Radio", "Play", "Radio76543");
                }
            } else if (id == R.id.pause) {
                if( audioService != null ) {
                    Intent audioIntent = new Intent( audioService.getPauseAction( ), null, this, audioService.getClass( ) );
                    startService( audioIntent );
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlaylistActive()) {
                    Intent audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    Intent audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE, starting from getShuffleMode, so the
                // stored preference decides the current state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
                // playlist or a null mode counts as OFF, so the first tap turns on single-track
                // repeat.
                Playlist.RepeatMode repeat = ( playlist != null ) && ( playlist.repeatMode != null ) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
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
                }
            }
        }
    }

    // Context Menu
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        // Item ids carry the track position set by onCreateTrackContextMenu, and group ids carry
        // the action. An id of -1 and unknown groups go to the base class; every recognised group
        // returns true.
        int id = item.getItemId( );
        if( id != -1 ) {
            int type = item.getGroupId( );
            int trackIndex = id;
            switch( type ) {
                // Sound actions first ensure write-settings access, through
                // requestSettingsPermission when it is missing, then storage access in
                // handleStorageAccess, which ends in setTrackAs.
                case 1:
                    if(ringtoneEnabled) {
                        if( canWriteSettings( ) ) {
                            handleStorageAccess( 1, trackIndex );
                        } else {
                            requestSettingsPermission( 1, trackIndex );
                        }
                    }
                    break;
                case 2:
                    if(notificationEnabled) {
                        if( canWriteSettings( ) ) {
                            handleStorageAccess( 2, trackIndex );
                        } else {
                            requestSettingsPermission( 2, trackIndex );
                        }
                    }
                    break;
                case 3:
                    if(alarmEnabled) {
                        if( canWriteSettings( ) ) {
                            handleStorageAccess( 3, trackIndex );
                        } else {
                            requestSettingsPermission( 3, trackIndex );
                        }
                    }
                    break;
                // Sharing uses describeTrack's text, falling back to the station name only if that
                // text is empty; a missing playlist or item shows a toast and shares nothing.
                case 4:
                    if(shareEnabled) {
                        String shareMessage = null;
                        if( playlist != null ) {
                            AudioItem audioItem = playlist.getItem( trackIndex );
                            if( audioItem != null ) {
                                shareMessage = describeTrack( audioItem );
                                boolean descriptionSet = shareMessage.length( ) != 0;
                                if( !descriptionSet ) {
                                    String stationName = AppUtils.getAppName(this, stationId);
                                    shareMessage = getString(R.string.listening_to, stationName);
                                }
                            } else {
                                Toast.makeText( this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG ).show( );
                                shareMessage = null;
                            }
                        } else {
                            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show( );
                            shareMessage = null;
                        }
                        Intent intent;
                        if( shareMessage != null ) {
                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, shareMessage );
                        } else {
                            intent = null;
                        }
                        if( intent != null ) {
                            startActivity( intent );
                        }
                    }
                    break;
                // Showing dialog 3 triggers onPrepareDialog, which starts the info fetch for
                // trackInfoItem.
                case 6:
                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if( item2 != null) {
                            trackInfoItem = item2;
                            showDialog( 3 );
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack( trackIndex );
                    getEventPrefix( );
                    getActivityTitleForAnalytics( );
                    Analytics.sendEvent( "Radio", "Play", "Radio76543" );
                    break;
                // Cancelling a download needs the bound cache service; without it this does
                // nothing.
                case 13:
                    if(playlist != null) {
                        if( cacheService != null ) {
                            AudioItem item2 = playlist.getItem(trackIndex);
                            if ( item2 != null ) {
                                cacheService.cancelDownload(item2.uri);
                            }
                        }
                    }
                    break;
                // Download without playing. The bound service is called directly; otherwise the
                // DOWNLOAD intent is sent with AUTOPLAY false. Live streams and non-downloadable
                // items are skipped.
                case 12:
                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if( ( item2 != null ) && item2.isDownloadable( ) && !item2.type.isLiveStream( ) ) {
                            if( cacheService != null ) {
                                cacheService.startDownload(item2.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Download and then play. A PendingIntent that plays the track with player type 3
                // goes to the cache service, or into the DOWNLOAD intent with AUTOPLAY true. The
                // play intent also carries a PendingIntent that reloads Radio76543_playlist.json,
                // and each PendingIntent takes its own request code from RequestCodes.next.
                case 11:
                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if( ( item2 != null ) && item2.isDownloadable( ) && !item2.type.isLiveStream( ) ) {
                            int requestCode = RequestCodes.next( );
                            final Playlist playlist = this.playlist;
                            final Intent intent = new Intent( "com.mivorio.dev396765.app392115.audio.action.PLAY",
                                                              null, this, AudioService.class );
                            intent.putExtra( "com.mivorio.dev396765.app392115.extra.TRACK_INDEX", trackIndex );
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
                            if( playlist != null ) {
                                intent.putExtra( "com.mivorio.dev396765.app392115.extra.PLAYLIST_ID", playlist.id );
                            }
                            intent.putExtra( "com.mivorio.dev396765.app392115.extra.PLAYLIST_MANAGER_PREFIX", Radio76543_PlaylistManager.getPrefix() );
                            final String title = item2.title;
                            if( ( title != null ) && !title.isEmpty( ) ) {
                                intent.putExtra( "com.mivorio.dev396765.app392115.extra.TITLE", title );
                            }
                            final Intent loadPlaylistIntent = Radio76543_PlaylistManager.createLoadIntent(this, "Radio76543_playlist.json");
                            final PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0);
                            intent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            final PendingIntent playPendingIntent = PendingIntent.getService( this, requestCode, intent, 0 );
                            if( playPendingIntent != null ) {
                                if( cacheService != null ) {
                                    cacheService.download(item2.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item2.uri);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev396765.app392115.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(downloadIntent);
                                }
                                getEventPrefix( );
                                getActivityTitleForAnalytics( );
                                Analytics.sendEvent( "Radio", "Play", "Radio76543" );
                            } else {
                                Toast.makeText( this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG ).show( );
                            }
                        }
                    }
                    break;
                case 18: // Remove from cache
                    if(audioService != null) {
                        if(playlist != null) {
                            // If the selected row is the service's current track of this playlist,
                            // playback is stopped first. The cache record's size is then set to 0
                            // when the cache service is bound, and the list redraws only if
                            // something was done.
                            boolean handled = false;
                            boolean currentItemSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                            if(currentItemSelected) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                audioService.stopPlayback();

                                if( cacheService != null ) {
                                    cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                                }
                                handled = true;
                            } else if( cacheService != null ) {
                                cacheService.setItemSize(playlist.getUri(trackIndex), 0);
                                handled = true;
                            }

                            if(handled) {
                                // Update list
                                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if( adapter != null ) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    break;
                case 16: // Pause
                    if(audioService != null) {
                        // Pause and stop act only on the service's current track of this same
                        // playlist; other rows are ignored.
                        boolean currentItemSelected = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if(currentItemSelected) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent audioIntent = new Intent( audioService.getPauseAction( ), null, this, audioService.getClass( ) );
                            startService( audioIntent );
                        }
                    }
                    break;
                case 17: // Stop
                    if(audioService != null) {
                        boolean currentItemSelected = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if(currentItemSelected) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);

                            Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(audioIntent);
                        }
                    }
                    break;
                case 19: // Delete cached item
                    // The cached copy is deleted through the bound service, or by a DELETE intent
                    // when unbound.
                    if(playlist != null) {
                        AudioItem item2 = playlist.getItem(trackIndex);
                        if( item2 != null) {
                            if( cacheService != null ) {
                                cacheService.deleteCache(item2.uri);
                            } else {
                                Intent intent2 = new Intent("com.mivorio.dev396765.app392115.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.mivorio.dev396765.app392115.extra.FROM_URI", item2.uri);
                                startService(intent2);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected( item );
            }
            return true;
        }
        return super.onContextItemSelected( item );
    }

    /**
     * Order matters here. The controls stub is inflated and its buttons wired before the
     * RecyclerView setup; saved state is restored before the playlist decision, which reads
     * showingTrackInfo and trackInfoItem; and the theme colors come last, after every tinted view
     * exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle( R.string.Radio76543_activity_title );

        ViewStub stub = ( ViewStub )findViewById( R.id.music_controls );
        if( stub != null ) {
            stub.setLayoutResource( R.layout.radio_controls );
            // -1 equals View.NO_ID, so the inflated controls keep the id from their own layout.
            stub.setInflatedId( -1 );
            if( stub.inflate( ) == null ) {
                stub.setVisibility( View.GONE );
            }
        }
        if( playButton == null ) {
            playButton = ( ImageButton )findViewById( R.id.play );
        }
        if( playButton != null ) {
            playButton.setOnClickListener( this );
        }
        if( pauseButton == null ) {
            pauseButton = ( ImageButton )findViewById( R.id.pause );
        }
        if( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if( stationId == -1 ) {
            stationId = AppUtils.getThemeId( this );
        }

        // True when a track info fetch was pending at save time; it forces a zero maximum age
        // below.
        boolean showTrackInfo = false;
        if( savedInstanceState != null ) {
            showingTrackInfo = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            trackInfoItem = savedInstanceState.getParcelable( "GettingTrackInfo" );
            if( trackInfoItem != null ) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstanceState.getString( "StatusText" );
            if( statusText != null ) {
                setTrackTitle( statusText );
            }

            progressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );

            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        }

        Intent startedIntent = getIntent();
        if( startedIntent != null ) {
            // -1 when the extra is absent.
            autoPlayTrack = startedIntent.getIntExtra( "AutoPlayTrack", -1 );
            startedIntent.getBooleanExtra( "fromNotification", false );
        }

        playFirstOnLoad = false;
        // If the manager is idle, this decides how the playlist is obtained. An expandable one is
        // loaded from the saved file with a maximum age of 86400000 ms, or 0 while a track info
        // dialog is being restored, and arrives by broadcast. Otherwise it is built from the
        // resource arrays right here and shown, with any auto play waiting for the service
        // connection.
        if( !Radio76543_PlaylistManager.isLoadingOrExpanding( this ) ) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio76543_track_types,
                    R.array.Radio76543_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio76543/radio_playlist_19";
                Playlist.PlaylistBuilder playlistBuilder = builder.fromResources(this,
                        R.array.Radio76543_track_files,
                        R.array.Radio76543_track_titles,
                        R.array.Radio76543_track_descriptions,
                        R.array.Radio76543_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.ownerClassName = getClass().getName();

                playlist = playlistBuilder.build();

                updateList();
            }
        } else {
            // The manager is already busy, so its result will reach the receiver registered in
            // onStart. Only a fresh start recomputes expandability; a recreated activity keeps the
            // restored flags. A running expansion also restarts the spinner.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio76543_track_types,
                        R.array.Radio76543_track_files);
            }
            if( Radio76543_PlaylistManager.isExpanding( this ) ) {
                startRefreshSpin( );
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );

        LinearLayout contentAdLayout = ( LinearLayout )findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd( this, contentAdLayout );

        Display display = ( ( WindowManager )getSystemService( WINDOW_SERVICE ) ).getDefaultDisplay( );
        if( display != null ) {
            lastRotation = display.getRotation( );
        }

        // -1 derives the accent from the toolbar theme; onToolbarSwatchReady may replace it later.
        applyThemeColor(-1);
    }

    /**
     * Managed dialogs: 3 is an indeterminate progress dialog shown while info is fetched, and 2 is
     * the info display. Cancelling 3 cancels the task with interruption, clears the fetch state
     * and removes the dialog, so the next showDialog(3) builds a new one. OK or cancel on dialog 2
     * clears showingTrackInfo, so the dialog is not brought back after recreation.
     */
    @Override
    protected Dialog onCreateDialog( int id ) {
        Dialog dialog;
        switch( id ) {
            case 3:
                ProgressDialog progressDialog = new ProgressDialog( this );
                dialog = progressDialog;
                progressDialog.setMessage( getString( R.string.getting_track_info ) );
                progressDialog.setIndeterminate( true );
                progressDialog.setOnCancelListener( new DialogInterface.OnCancelListener( ) {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        if( trackInfoTask != null ) {
                            trackInfoTask.cancel( true );
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog( 3 );
                        }
                    }
                } );
                break;
            case 2:
                final LayoutInflater layoutInflater = LayoutInflater.from( this );
                trackInfoView = layoutInflater.inflate( R.layout.audio_track_info, null );
                dialog = new android.support.v7.app.AlertDialog.Builder( this )
                        .setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView )
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener( ) {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                showingTrackInfo = false;
                            }
                        } )
                        .setOnCancelListener( new DialogInterface.OnCancelListener( ) {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                showingTrackInfo = false;
                            }
                        } ).create( );
                break;
            default:
                dialog = super.onCreateDialog( id );
                break;
        }
        return dialog;
    }

    /**
     * refreshItem is captured here, so a spin requested earlier through progressWhenReady starts
     * now. Without needRefreshAction, the refresh item is removed and refreshItem is nulled. The
     * base class's three-argument overload produces the result.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater( );
        inflater.inflate( R.menu.radio_list_options_menu, menu );

        if( showShareAction ) {
            MenuItem shareAction = menu.findItem( R.id.share );
            if( shareAction != null ) {
                shareAction.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );

                if( shareAction != null ) {
                    shareAction.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareAction.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        if( needRefreshAction ) {
            refreshItem = menu.findItem( R.id.refresh );
            if( progressWhenReady ) {
                startRefreshSpin( );
            }
        } else {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Reloads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad( );

        LinearLayout contentAdLayout = ( LinearLayout )findViewById( R.id.contentAdLayout );
        AdManager.loadContentAd( this, contentAdLayout );
    }

    /**
     * Cancels a running info fetch and drops the service reference; the binding itself was
     * released in onStop.
     */
    @Override
    public void onDestroy() {
        if( trackInfoTask != null ) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;

        super.onDestroy( );
    }

    /**
     * Returns true for the items handled here. The shuffle items report false, so the base class
     * also sees them, and the repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        String toast;
        switch (id) {
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // List position is saved before reloading, so restoreListPosition returns to it
                // when the expanded playlist arrives.
                saveListPosition();
                reloadPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                Analytics.sendEvent("Radio", "Refresh", "Radio76543");
                Analytics.sendCustomEvent("Radio", "Refresh", null);
                handled = true;
                break;
            case R.id.share:
                toast = "";
                // Share text preference: the service's now-playing text unless it is the no_track
                // placeholder, plus the URI of a remote current item. Otherwise it uses
                // describeTrack of this playlist's current item, and if the text is still empty,
                // the station name.
                if( ( audioService != null ) && audioService.hasCurrentTrack() ) {
                    String radioTitle = audioService.getNowPlayingText();
                    if( ( radioTitle != null ) && ( radioTitle.length( ) > 0 ) ) {
                        if( !radioTitle.equals( getString( R.string.no_track ) ) ) {
                            toast = getString(R.string.listening_to, radioTitle);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem( );
                    if ( ( audioItem != null ) && audioItem.isRemote( ) ) {
                        String url = audioItem.uri;
                        if( toast.length( ) > 0 ) {
                            toast += " " + url;
                        } else {
                            toast = url;
                        }
                    }
                } else if(playlist != null) {
                    final int position = playlist.getCurrentIndex();
                    if(position != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        toast = describeTrack(audioItem);
                    }
                }
                boolean descriptionSet = toast.length( ) != 0;
                if( !descriptionSet ) {
                    final String stationName = AppUtils.getAppName( this, stationId );
                    toast = getString( R.string.listening_to, stationName );
                }
                handled = true;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, toast);
                startActivity(intent);
                break;
            case R.id.stop:
                if((audioService != null)) {
                    Intent audioIntent = new Intent( audioService.getStopAction( ), null, this, audioService.getClass( ) );
                    startService( audioIntent );
                }
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                handled = (playlist != null);
                if(handled) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            case R.id.repeat_mode_single:
                handled = (playlist != null);
                if(handled) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            case R.id.repeat_mode_off:
                handled = (playlist != null);
                if(handled) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            default:
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position on each pause and clears configChanging.
     */
    @Override
    public void onPause() {
        super.onPause( );

        saveListPosition();

        configChanging = false;
    }

    /**
     * Runs on each showDialog. For dialog 2 it fills the title, or track_has_no_title, and shows
     * each of the artist, album, year, status and description rows only when its text is
     * non-empty, hiding the heading, divider and text together. For dialog 3 it starts the fetch
     * for trackInfoItem.
     */
    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        if( id == 2 ) {
            if( showingTrackInfo && ( trackInfoView != null ) ) {
                TextView titleView = ( TextView )trackInfoView.findViewById( R.id.title_text );
                if( titleView != null ) {
                    String actualTitle = ( trackInfoTitle != null ) && ( trackInfoTitle.length( ) > 0 ) ? trackInfoTitle : getString( R.string.track_has_no_title );
                    titleView.setText( actualTitle );
                }
                View artistHeading = trackInfoView.findViewById( R.id.artist_heading );
                View artistLine = trackInfoView.findViewById( R.id.artist_line );
                TextView artistView = ( TextView )trackInfoView.findViewById( R.id.artist_text );
                if( ( trackInfoArtist != null ) && ( trackInfoArtist.length( ) > 0 ) ) {
                    if( artistHeading != null ) {
                        artistHeading.setVisibility( View.VISIBLE );
                    }
                    if( artistLine != null ) {
                        artistLine.setVisibility( View.VISIBLE );
                    }
                    if( artistView != null ) {
                        artistView.setText( trackInfoArtist );
                        artistView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( artistHeading != null ) {
                        artistHeading.setVisibility( View.GONE );
                    }
                    if( artistLine != null ) {
                        artistLine.setVisibility( View.GONE );
                    }
                    if( artistView != null ) {
                        artistView.setVisibility( View.GONE );
                    }
                }
                View albumHeading = trackInfoView.findViewById( R.id.album_heading );
                View albumLine = trackInfoView.findViewById( R.id.album_line );
                TextView albumView = ( TextView )trackInfoView.findViewById( R.id.album_text );
                if( ( trackInfoAlbum != null ) && ( trackInfoAlbum.length( ) > 0 ) ) {
                    if( albumHeading != null ) {
                        albumHeading.setVisibility( View.VISIBLE );
                    }
                    if( albumLine != null ) {
                        albumLine.setVisibility( View.VISIBLE );
                    }
                    if( albumView != null ) {
                        albumView.setText( trackInfoAlbum );
                        albumView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( albumHeading != null ) {
                        albumHeading.setVisibility( View.GONE );
                    }
                    if( albumLine != null ) {
                        albumLine.setVisibility( View.GONE );
                    }
                    if( albumView != null ) {
                        albumView.setVisibility( View.GONE );
                    }
                }
                View yearHeading = trackInfoView.findViewById( R.id.year_heading );
                View yearLine = trackInfoView.findViewById( R.id.year_line );
                TextView yearView = ( TextView )trackInfoView.findViewById( R.id.year_text );
                if( ( trackInfoYear != null ) && ( trackInfoYear.length( ) > 0 ) ) {
                    if( yearHeading != null ) {
                        yearHeading.setVisibility( View.VISIBLE );
                    }
                    if( yearLine != null ) {
                        yearLine.setVisibility( View.VISIBLE );
                    }
                    if( yearView != null ) {
                        yearView.setText( trackInfoYear );
                        yearView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( yearHeading != null ) {
                        yearHeading.setVisibility( View.GONE );
                    }
                    if( yearLine != null ) {
                        yearLine.setVisibility( View.GONE );
                    }
                    if( yearView != null ) {
                        yearView.setVisibility( View.GONE );
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById( R.id.shoutcast_heading );
                View shoutcastLine = trackInfoView.findViewById( R.id.shoutcast_line );
                TextView shoutcastView = ( TextView )trackInfoView.findViewById( R.id.shoutcast_text );
                if( ( trackInfoShoutcast != null ) && ( trackInfoShoutcast.length( ) > 0 ) ) {
                    if( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility( View.VISIBLE );
                    }
                    if( shoutcastLine != null ) {
                        shoutcastLine.setVisibility( View.VISIBLE );
                    }
                    if( shoutcastView != null ) {
                        shoutcastView.setText( trackInfoShoutcast );
                        shoutcastView.setVisibility( View.VISIBLE );
                    }
                } else {
                    if( shoutcastHeading != null ) {
                        shoutcastHeading.setVisibility( View.GONE );
                    }
                    if( shoutcastLine != null ) {
                        shoutcastLine.setVisibility( View.GONE );
                    }
                    if( shoutcastView != null ) {
                        shoutcastView.setVisibility( View.GONE );
                    }
                }
                View descriptionHeading = trackInfoView.findViewById( R.id.description_heading );
                View descriptionLine = trackInfoView.findViewById( R.id.description_line );
                TextView descriptionView = ( TextView )trackInfoView.findViewById( R.id.description_text );
                if( ( trackInfoDescription != null ) && ( trackInfoDescription.length( ) > 0 ) ) {
                    if( descriptionHeading != null ) {
                        descriptionHeading.setVisibility( View.VISIBLE );
                    }
                    if( descriptionLine != null ) {
                        descriptionLine.setVisibility( View.VISIBLE );
                    }
                    if( descriptionView != null ) {
                        descriptionView.setText( trackInfoDescription );
                        descriptionView.setVisibility( View.VISIBLE );
                        // The scroll is posted so it happens after the text is laid out;
                        // trackInfoScrollY brings back the saved offset after recreation.
                        final ScrollView scrollView = ( ScrollView )trackInfoView.findViewById( R.id.scrollview );
                        if( scrollView != null ) {
                            scrollView.post( new Runnable( ) {
                                @Override
                                public void run( ) {
                                    scrollView.scrollTo( 0, trackInfoScrollY );
                                }
                            } );
                        }
                    }
                } else {
                    if( descriptionHeading != null ) {
                        descriptionHeading.setVisibility( View.GONE );
                    }
                    if( descriptionLine != null ) {
                        descriptionLine.setVisibility( View.GONE );
                    }
                    if( descriptionView != null ) {
                        descriptionView.setVisibility( View.GONE );
                    }
                }
            }
        } else if( id == 3 ) {
            // Fetch choice: a live stream whose URI passes isNewBadHtml runs StreamInfoTask, while
            // another live stream shows empty info at once. A packaged asset is opened from
            // assets, under the playlist folder when that is non-empty (folder f and URI a.mp3
            // give f/a.mp3), and read by AssetInfoTask. Anything else runs RemoteInfoTask on its
            // URI. Each task reports to a listener bound to this activity and item.
            final AudioItem audioItem = trackInfoItem;
            if( audioItem != null ) {
                if( audioItem.type.isLiveStream( ) ) {
                    if( isNewBadHtml(audioItem.uri) ) {
                        trackInfoItem = audioItem;
                        Radio76543StreamInfoListener callback = new Radio76543StreamInfoListener( this, audioItem );
                        StreamInfoTask streamInfoTask = new StreamInfoTask( callback );
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute( new String[] { audioItem.uri } );
                    } else {
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }
                } else {
                    trackInfoItem = audioItem;
                    Radio76543MetadataListener callback = new Radio76543MetadataListener( this, audioItem );
                    if( audioItem.isAsset( ) ) {
                        AssetInfoTask task = new AssetInfoTask( callback );
                        trackInfoTask = task;
                        try {
                            String fromUri = audioItem.uri;
                            String audioFolder = ( playlist != null ) ? playlist.folder : null;
                            String hlsFolder = ( audioFolder != null ) && !"".equals(audioFolder) ? (audioFolder + "/" + fromUri) : fromUri;
                            task.execute( new AssetFileDescriptor[] { getAssets().openFd(hlsFolder) } );
                        } catch( IOException e ) {
                            // An asset that cannot be opened clears the fetch state and posts
                            // Radio76543TrackInfoErrorTask for this item.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if( handler != null ) {
                                handler.post( new Radio76543TrackInfoErrorTask( this, audioItem ) );
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask( callback );
                        trackInfoTask = task;
                        task.execute( new String[] { audioItem.uri } );
                    }
                }
            } else {
                // With no pending item, it posts Radio76543TrackInfoUnavailableTask and sends an
                // analytics error event.
                if( handler != null ) {
                    handler.post( new Radio76543TrackInfoUnavailableTask( this ) );
                }
                Analytics.sendCustomEvent("Radio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu( menu );
        return result;
    }

    /**
     * Codes 1 to 3 come from handleStorageAccess. An empty grantResults array, as when the request
     * is interrupted, counts as denial. The pending state is cleared for every code, including
     * those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
                                             String[] permissions, int[] grantResults ) {
        switch( requestCode ) {
            case 1:
                if(( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED )) {
                    setTrackAs( pendingTrackIndex, RingtoneManager.TYPE_RINGTONE );
                }
                break;
            case 2:
                if(( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED )) {
                    setTrackAs( pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION );
                }
                break;
            case 3:
                if(( grantResults.length > 0 ) && ( grantResults[0] == PackageManager.PERMISSION_GRANTED )) {
                    setTrackAs( pendingTrackIndex, RingtoneManager.TYPE_ALARM );
                }
                break;
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only expandable playlists react. An EXPANDED status from the manager triggers a new
     * expansion; SAVED triggers a load with a 24 * 60 * 60 * 1000 = 86400000 ms limit; any other
     * status leaves the playlist alone. Ads are refreshed in the same case.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh( );
            PlaylistStatus status = Radio76543_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                reloadPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState( Bundle state ) {
        super.onRestoreInstanceState( state );
    }

    @Override
    public void onResume() {
        super.onResume( );
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance( );
    }

    /**
     * The keys here are read back in onCreate. The fetch item is stored only while a fetch is
     * pending, and the dialog's scroll offset only while the dialog is showing; onCreate reads a
     * missing offset as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState( outState );

        if( trackInfoItem != null ) {
            outState.putParcelable( "GettingTrackInfo", trackInfoItem );
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        if( showingTrackInfo && ( trackInfoView != null ) ) {
            View view = trackInfoView.findViewById( R.id.scrollview );
            if( view != null ) {
                trackInfoScrollY = view.getScrollY( );
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );

        outState.putBoolean( "StartProgressWhenActionReady", progressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );

        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );

        outState.putString( "StatusText", statusText );
    }

    /**
     * Binds AudioService with the START action and player type 3 unless it is bound or a bind is
     * pending, and binds AudioCacheService unless it is bound. It registers the three local
     * receivers, each guarded by its null field, so a repeated onStart does not register twice.
     * updatePlaybackUi then uses whatever service reference is present, and a fresh bind refreshes
     * again in onServiceConnected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent audioIntent = new Intent("com.mivorio.dev396765.app392115.audio.action.START", null, this, AudioService.class);
            audioIntent.putExtra("com.mivorio.dev396765.app392115.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if ( !cacheBound ) {
            bindService( new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE );
        }

        if( audioReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED" );
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev396765.app392115.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver( );
            if( audioReceiver != null ) {
                broadcastManager.registerReceiver( audioReceiver, filter );
            }
        }

        if( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.mivorio.dev396765.app392115.SetRingtoneService.ERROR" );
            filter.addCategory( "android.intent.category.DEFAULT" );
            ringtoneReceiver = new SetRingtoneReceiver( );
            if( ringtoneReceiver != null ) {
                broadcastManager.registerReceiver( ringtoneReceiver, filter );
            }
        }

        if( playlistReceiver == null ) {
            IntentFilter filter;
            filter = new IntentFilter( "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( "android.intent.category.DEFAULT" );
            playlistReceiver = new PlaylistManagerReceiver( );
            if( playlistReceiver != null ) {
                broadcastManager.registerReceiver( playlistReceiver, filter );
            }
        }

        updatePlaybackUi( );
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, then cancels
     * the cache task, unbinds both services and unregisters the receivers. Clearing the cached
     * title and seek bar views makes the next updatePlaybackUi look them up again and rewrite the
     * title.
     */
    @Override
    public void onStop() {
        super.onStop();

        if( playlistExpandable && !Radio76543_PlaylistManager.isSavingOrExpanding( this ) ) {
            savePlaylist( );
        }

        if( cacheTask != null ) {
            cacheTask.cancel( true );
            cacheTask = null;
        }

        if( serviceBound ) {
            unbindService( audioConnection );
            serviceBound = false;
            bindRequested = false;
        }

        if ( cacheBound ) {
            unbindService( cacheConnection );
            cacheBound = false;
        }

        if( audioReceiver != null ) {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }

        if( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }

        if( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }

        trackTitleView = null;

        seekBar = null;

        stopRefreshSpin( );
    }

    /**
     * A swatch of -1 means none, so the controls background stays as it is. A title text color of
     * -1 makes applyThemeColor fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor) {
        // Toolbar
        if(swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(swatchTitleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that reconciles the cache service's records for this playlist with the files
     * on disk and with the service's playback state. It has no constructor, so activity must be
     * assigned before execute. doInBackground returns Boolean true when any record changed, and
     * onPostExecute then redraws the list; the loops stop early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio76543 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            final Playlist playlist = activity.playlist;
            boolean updateChanged = false;
            if( ( playlist != null ) && ( activity.cacheService != null ) ) {
                // A file counts as present only when NetworkState.isWifi() returned true, the
                // record names a file, and that file exists at getFilePath. While that result is
                // false, each flagged record loses its flag in this pass. isConnected() gates
                // resuming queued downloads.
                boolean online = NetworkState.isWifi( );
                boolean autoDownloaded = NetworkState.isConnected( );
                if( activity.audioService != null ) {
                    boolean playlistActive = activity.playlist.isSamePlaylist( activity.audioService.getPlaylist( ) );
                    // When this playlist is not the service's, AudioItem.empty() stands in for the
                    // current item.
                    AudioItem currentItem = playlistActive ? activity.audioService.getCurrentItem( ) : AudioItem.empty( );
                    int totalTracks = activity.playlist.size( );
                    for(int i = 0;i < totalTracks && !isCancelled();i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null) {
                            continue;
                        }
                        // Update folder or file cached state
                        String uri = audioItem.uri;
                        boolean currentTrack = audioItem.matches(currentItem);
                        if( activity.cacheService.hasItem( uri ) ) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem( uri );
                            // A record marked cached whose file is gone loses its flag. A
                            // DOWNLOADED record without the flag is flagged if its file exists, or
                            // reset to NONE if not.
                            if( cacheItem.cached ) {
                                boolean cached = (online && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if(!cached) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    updateChanged = true;
                                }
                            } else if( cacheItem.state == CacheItem.CacheState.DOWNLOADED ) {
                                boolean cached = (online && (activity.cacheService != null) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                                if(cached) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                updateChanged = true;
                            }

                            // Resume download
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // QUEUED records restart downloading while connected, for downloadable
                            // non-live items. Records left PLAYING or STREAMING on a track that is
                            // not current become STOPPED.
                            if( autoDownloaded && ( cacheState == CacheItem.CacheState.QUEUED ) ) {
                                if( audioItem.isDownloadable( ) && !audioItem.type.isLiveStream( ) ) {
                                    activity.cacheService.startDownload( audioItem.uri );
                                }
                            } else if( ( cacheState == CacheItem.CacheState.PLAYING ) || ( cacheState == CacheItem.CacheState.STREAMING ) ) {
                                if( !playlistActive || !currentTrack ) {
                                    activity.cacheService.setItemStatus( uri, CacheItem.CacheState.STOPPED );
                                    updateChanged = true;
                                }
                            }
                        }

                        // The current track of an active playlist gets its live state: STREAMING
                        // or PLAYING while playing, PAUSED while paused. In any other service
                        // state the record is left as it is.
                        if( playlistActive && currentTrack ) {
                            CacheItem.CacheState cacheState;
                            if( activity.audioService.isPlaying( ) ) {
                                cacheState = activity.audioService.isStreaming( ) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                            } else {
                                if( !activity.audioService.isPaused( ) ) {
                                    continue;
                                }
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            activity.cacheService.setItemStatus( uri, cacheState );
                            updateChanged = true;
                        }
                    }
                } else {
                    // Without a service object, only the cached flags are reconciled, by the same
                    // rules as above.
                    int totalTracks = activity.playlist.size( );
                    for(int i = 0;i < totalTracks && !isCancelled();i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if(audioItem == null) {
                            continue;
                        }
                        String uri = audioItem.uri;
                        if( activity.cacheService.hasItem( uri ) ) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem( uri );
                            boolean cached = (online && (activity.cacheService != null) &&
                                    (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                    new File(activity.cacheService.getFilePath(cacheItem.fileName)).exists());
                            if( cacheItem.cached ) {
                                if( cached ) {
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                if( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                    continue;
                                }
                                if( cached ) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            updateChanged = true;
                        }
                    }
                }
            } else if( playlist != null ) {
                AudioCacheService cacheService = activity.cacheService;
            }
            return updateChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object retValue) {
            // Unboxes the Boolean from doInBackground; a cancelled task skips the redraw.
            Boolean changed = ( Boolean )retValue;
            if(!isCancelled() && changed) {
                if( activity.recyclerView != null ) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }

                }
            }
        }
    }

    /**
     * Handles the manager's replies for this screen's playlist file. It is registered in onStart
     * and unregistered in onStop, so replies sent while the activity is stopped are not seen here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver( ) { super( ); }

        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction( );
            if( "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals( action ) ) {
                // Evaluated before the field is replaced: playlist here still names the activity's
                // old playlist, since the local of the same name is declared later. A service with
                // no playlist, or one matching the old playlist, is given the new one below.
                boolean servicePlaylistSame = ( audioService != null ) &&
                        ( ( audioService.getPlaylist( ) == null ) || audioService.getPlaylist( ).isSamePlaylist( playlist ) );
                // The current repeat mode and the stored shuffle mode carry over to the newly
                // loaded playlist.
                Playlist.RepeatMode repeatMode = ( Radio76543.this.playlist != null ) && ( Radio76543.this.playlist.repeatMode != null ) ? Radio76543.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode( );
                Playlist playlist = Radio76543_PlaylistManager.getCurrentPlaylist( );
                if( playlist != null ) {
                    Radio76543.this.playlist = playlist;
                    Radio76543.this.playlist.repeatMode = repeatMode;
                    Radio76543.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService( Radio76543.this.playlist );
                    updateList( );
                    savePlaylist( );
                    if( servicePlaylistSame ) {
                        audioService.setPlaylist( Radio76543.this.playlist );
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi( );

                    // As in onServiceConnected, a service paused on this playlist starts the time
                    // display blinking.
                    boolean playlistActive = ( audioService != null ) && isPlaylistActive( );
                    boolean userPaused = playlistActive && ( audioService.getState( ) == AudioService.PlaybackState.Paused );
                    if( userPaused ) {
                        if( blinker != null ) {
                            blinker.start( );
                        }
                    }
                }
            } else if( "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals( action ) ) {
                // A file that could not be loaded leads to a new expansion from the resource
                // arrays.
                reloadPlaylist( );
            } else if( "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals( action ) ) {
                boolean servicePlaylistSame = ( audioService != null ) &&
                        ( ( audioService.getPlaylist( ) == null ) || audioService.getPlaylist( ).isSamePlaylist( playlist ) );
                Playlist.RepeatMode repeatMode = ( Radio76543.this.playlist != null ) && ( Radio76543.this.playlist.repeatMode != null ) ? Radio76543.this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode( );
                Playlist playlist = Radio76543_PlaylistManager.getCurrentPlaylist( );
                if( playlist != null ) {
                    Radio76543.this.playlist = playlist;
                    Radio76543.this.playlist.repeatMode = repeatMode;
                    Radio76543.this.playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService( Radio76543.this.playlist );
                    updateList( );
                    if( servicePlaylistSame ) {
                        audioService.setPlaylist( Radio76543.this.playlist );
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager had no playlist to hand over.
                stopRefreshSpin( );
            } else if( "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals( action ) ) {
            } else if( "com.mivorio.dev396765.app392115.Radio76543.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS holds a PlaylistStatus name; only ERROR_EXPANDING needs action here,
                // stopping the spinner that reloadPlaylist started.
                String status = intent.getStringExtra( "com.mivorio.dev396765.app392115.PlaylistManager.extra.STATUS" );
                if( status != null ) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf( status );
                    switch( playlistStatus ) {
                        case ERROR_EXPANDING:
                            stopRefreshSpin( );
                            break;
                    }
                }
            }
        }

        // Hands the playlist to the service, keeping the service's current track selected
        private void applyPlaylistToService( Playlist servicePlaylistSource ) {
            // playlist here is the activity field, which callers have just set to
            // servicePlaylistSource. When the service holds a playlist that differs by equals but
            // matches by isSamePlaylist, the new playlist's current index is aligned with the
            // service's track. A service holding an unrelated playlist is left alone. The new
            // playlist also takes the service's playback state before being handed over.
            if( ( audioService != null ) && ( servicePlaylistSource != null ) ) {
                Playlist servicePlaylist = audioService.getPlaylist( );
                if( servicePlaylist != null ) {
                    Playlist.prepare( );
                    if( !servicePlaylist.equals( ( Object )playlist ) ) {
                        if( !servicePlaylist.isSamePlaylist( servicePlaylistSource ) ) {
                            return;
                        }
                        int servicePlaylistSourceTrack = servicePlaylist.getCurrentIndex( );
                        // The service playlist's own index is reused when its item matches the
                        // service's current item. Otherwise the current item is searched for in
                        // the new playlist, by item and then by URI. Example: the old index is 2
                        // but now points elsewhere, and the item sits at 5 in the new playlist, so
                        // 5 is applied. Invalid results leave the index alone.
                        if( ( servicePlaylistSourceTrack == -1 ) ||
                                !AudioItem.areSame( servicePlaylist.getItem( servicePlaylistSourceTrack ), audioService.getCurrentItem( ) ) ) {
                            // Find current track in servicePlaylistSource
                            AudioItem audioItem = audioService.getCurrentItem( );
                            if( audioItem != null ) {
                                servicePlaylistSourceTrack = servicePlaylistSource.indexOf( audioItem );
                                if( servicePlaylistSourceTrack == -1 ) {
                                    servicePlaylistSourceTrack = servicePlaylistSource.indexOfUri( audioItem.uri );
                                }
                            } else {
                                servicePlaylistSourceTrack = -1;
                            }
                        }
                        if( servicePlaylistSource.isValidIndex( servicePlaylistSourceTrack ) ) {
                            servicePlaylistSource.setCurrentIndex( servicePlaylistSourceTrack );
                        }
                    }

                    servicePlaylistSource.playbackState = audioService.getState( );
                }
                audioService.setPlaylist( servicePlaylistSource );
                audioService.playerType = 3;
            }
        }
    }

    /**
     * Recognises the ringtone service's success and error broadcasts but takes no action on
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev396765.app392115.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev396765.app392115.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver( ) { super( ); }

        @Override
        public void onReceive( Context context, Intent intent ) {
        }
    }

    // Updates the controls from audio service broadcasts
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver( ) { super( ); }

        /**
         * Every broadcast is dropped unless the service holds this screen's playlist, so another
         * screen's playback does not move these controls.
         */
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();

            if( !isPlaylistActive( ) ) {
                return;
            }

            if ("com.mivorio.dev396765.app392115.broadcast.STATE_CHANGED".equals(action)) {
                String extra = "com.mivorio.dev396765.app392115.extra.STATE";
                String state = intent.getStringExtra( extra );
                extra = "com.mivorio.dev396765.app392115.extra.PLAYER_TYPE";
                intent.getIntExtra( extra, 0 );

                // Paused shows the play button and blinks the time. Playing refreshes the
                // controls, shows pause and stops the blink, forcing the time visible because a
                // tick may have hidden it. Stopped resets the bar and time to zero, shows play and
                // clears the title unless it already shows no_track. Preparing shows the service's
                // title and the pause button and resets the time.
                switch( AudioService.PlaybackState.valueOf( state ) ) {
                    case Paused:
                        updatePlayButtons( false );
                        if( blinker != null ) {
                            blinker.start( );
                        }
                        break;
                    case Playing:
                        updatePlaybackUi( );
                        updatePlayButtons(true);
                        boolean ready = ( blinker != null ) && ( currentTimeView != null );
                        if( ready ) {
                            blinker.stop( );
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        break;
                    case Stopped:
                        if( seekBar == null ) {
                            seekBar = ( SeekBar )findViewById( R.id.seekbar );
                        }
                        if( seekBar != null ) {
                            seekBar.setProgress( 0 );
                        }
                        setCurrentTimeText( "0:00" );
                        updatePlayButtons( false );
                        if( ( blinker != null ) && ( currentTimeView != null ) ) {
                            blinker.stop( );
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if( ( blinker != null ) && ( currentTimeView != null ) ) {
                            blinker.stop( );
                            currentTimeView.setVisibility( View.VISIBLE );
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Each STATE_CHANGED broadcast ends by redrawing the list, so the rows reflect the
                // new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev396765.app392115.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent.
                if( seekBar != null ) {
                    int seekPosition = intent.getIntExtra( "com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra( "com.mivorio.dev396765.app392115.extra.SEEK_POSITION", 0 );
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if( "com.mivorio.dev396765.app392115.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String title = intent.getStringExtra( "com.mivorio.dev396765.app392115.extra.NOW_PLAYING_TEXT" );

                // Null or empty text shows no_track. Non-empty text while the service is stopped
                // blanks the title, unless the title currently is no_track, in which case the
                // received text is shown.
                if ((title == null) || (title != null && title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ( ( statusText != null ) && !statusText.equals(getString(R.string.no_track)) ) {
                            title = "";
                        }
                    }
                }
                setTrackTitle( title );
            } else if ("com.mivorio.dev396765.app392115.broadcast.TRACK_CHANGED".equals(action)) {
            } else if( "com.mivorio.dev396765.app392115.broadcast.ERROR".equals( action ) ) {
                // An error replaces the title line with the service's message; a missing message
                // changes nothing.
                String message = intent.getStringExtra( "com.mivorio.dev396765.app392115.extra.ERROR_MESSAGE" );
                if( message != null ) {
                    setTrackTitle(message);
                }
            }
        }
    }
}

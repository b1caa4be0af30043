/*
 * Robolectric tests of AudioService playback, driven by start intents while ShadowMediaPlayer
 * stands in for the real player. Advancing the main looper's clock moves playback on. setUp gives
 * each of the two test tracks a 5000 ms duration and a 100 ms preparation delay, and registers a
 * receiver that records every player broadcast as "ACTION extra" text. received() idles the looper
 * and then drains that list, so each assertion sees only the broadcasts that came since the
 * previous call. The tests cover play/pause/stop, what repeat mode does after the last track,
 * failing sources, and a play for a playlist that the playlist manager must load first.
 */
package com.mivorio.dev396765.app392115;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String P = "com.mivorio.dev396765.app392115.";
    private static final String ONE = "http://radio.mivorio.test/one.mp3";
    private static final String TWO = "http://radio.mivorio.test/two.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    // "STATE_CHANGED Preparing", "NOW_PLAYING_TEXT_CHANGED one.mp3", "ERROR <message>", ...
    private final List<String> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // MediaInfo(5000, 100): 5000 ms long, ready 100 ms after preparation begins.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(5000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TWO), new ShadowMediaPlayer.MediaInfo(5000, 100));
        IntentFilter filter = new IntentFilter();
        // These actions use P + "broadcast." and not a per-service prefix.
        for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction().substring((P + "broadcast.").length());
                // Picks the one extra that matters for each action; a POSITION_CHANGED without a
                // position shows as -2, and TRACK_CHANGED records an empty extra, giving
                // "TRACK_CHANGED ".
                String extra = action.equals("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE")
                        : action.equals("NOW_PLAYING_TEXT_CHANGED") ? intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT")
                        : action.equals("ERROR") ? intent.getStringExtra(P + "extra.ERROR_MESSAGE")
                        : action.equals("POSITION_CHANGED") ? "" + intent.getIntExtra(P + "extra.SEEK_POSITION", -2) : "";
                broadcasts.add(action + " " + extra);
            }
        }, filter);
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private static Playlist playlist(String id, String... uris) {
        List<AudioItem> items = new ArrayList<>();
        for (String uri : uris) {
            // The title is the last path segment, e.g. "one.mp3" for ONE, which is what
            // NOW_PLAYING_TEXT_CHANGED and error messages show.
            items.add(new AudioItem(uri, uri.substring(uri.lastIndexOf('/') + 1), null, AudioItem.TrackType.FILE));
        }
        Playlist playlist = new Playlist(items);
        // The id is what a play intent's PLAYLIST_ID is compared against.
        playlist.id = id;
        return playlist;
    }

    /**
     * A negative index leaves out the TRACK_INDEX extra, as pause, stop and skip do.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(P + "audio.action." + action);
        if (trackIndex >= 0) {
            intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
        }
        // Called directly; its broadcasts stay queued until received() idles the looper.
        service.onStartCommand(intent, 0, 1);
    }

    private List<String> received() {
        shadowOf(Looper.getMainLooper()).idle();
        // Copies, then clears, so the next call returns only newer broadcasts.
        List<String> copy = new ArrayList<>(broadcasts);
        broadcasts.clear();
        return copy;
    }

    private void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsPausesResumesAndStops() {
        service.setPlaylist(playlist("radio", ONE, TWO));
        send("PLAY", 0);
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED one.mp3", "TRACK_CHANGED ", "STATE_CHANGED Preparing"), received());
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        // 100 ms ends the preparation delay: playback starts and reports position 0.
        idleFor(100);
        assertEquals(Arrays.asList("STATE_CHANGED Playing", "POSITION_CHANGED 0"), received());
        // After 1000 ms more, exactly one position broadcast arrives, at 1000.
        idleFor(1000);
        assertEquals(Arrays.asList("POSITION_CHANGED 1000"), received());
        assertTrue(service.isStreaming());

        send("PAUSE", -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused"), received());
        int pausedAt = service.getPosition();
        // At least 1000 ms has played before the pause, going by the position broadcast above.
        assertTrue(pausedAt >= 1000);
        send("PLAY", 0);
        assertEquals("STATE_CHANGED Playing", received().get(0));
        // Resuming continues from the paused position rather than going back to 0.
        assertTrue(service.getPosition() >= pausedAt);

        send("STOP", -1);
        // Stopping clears the now-playing text (an empty extra), and the position reads -1 with no
        // current track.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED ", "STATE_CHANGED Stopped"), received());
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    // plays the last track to its end, or skips it, and says which track plays after
    private String afterLastTrack(Playlist.RepeatMode mode, String action) {
        Playlist playlist = playlist("radio", ONE, TWO);
        service.setPlaylist(playlist);
        service.setRepeatMode(mode);
        // Track 1 is the last of the two tracks.
        send("PLAY", 1);
        // Waits out the 100 ms preparation so the track is playing.
        idleFor(100);
        if (action == null) {
            // 5000 ms is the whole track, so it plays to the end.
            idleFor(5000);
        } else {
            send(action, -1);
        }
        // Lets the next track, if any, get through its preparation.
        idleFor(100);
        // Gives e.g. "two.mp3 at 1" while playing, or the state name such as "Stopped" otherwise.
        return service.isPlaying() ? service.getCurrentItem().title + " at " + playlist.getCurrentIndex() : service.getState().name();
    }

    @Test
    public void atTheLastTrackRepeatDecidesWhatPlaysNext() {
        // Every call reuses the same service; setPlaylist swaps the playlist each time.
        assertEquals("Stopped", afterLastTrack(Playlist.RepeatMode.OFF, null));
        assertEquals("two.mp3 at 1", afterLastTrack(Playlist.RepeatMode.ONE_TRACK, null));
        assertEquals("one.mp3 at 0", afterLastTrack(Playlist.RepeatMode.ALL_TRACKS, null));
        // skipping on moves past a repeated track
        assertEquals("one.mp3 at 0", afterLastTrack(Playlist.RepeatMode.ONE_TRACK, "NEXT"));
        assertEquals("Stopped", afterLastTrack(Playlist.RepeatMode.OFF, "NEXT"));
    }

    @Test
    public void aSourceThatFailsEndsInAnErrorBroadcast() {
        String missing = "http://radio.mivorio.test/missing.mp3";
        // Makes opening this source throw IOException("not found"); the broadcast names the
        // track's title, not that message.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing), new IOException("not found"));
        service.setPlaylist(playlist("radio", missing));
        send("PLAY", 0);
        List<String> received = received();
        assertEquals("ERROR Unable to play missing.mp3", received.get(received.size() - 1));
        assertTrue(received.contains("STATE_CHANGED Stopped"));
        assertTrue(service.isStopped());

        // a source that opens but fails while playing
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(5000, 0);
        // A player error (what 1, extra 0) 500 ms into playback.
        broken.scheduleErrorAtOffset(500, 1, 0);
        // Replaces ONE's info from setUp for the rest of this test.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), broken);
        service.setPlaylist(playlist("radio", ONE));
        send("PLAY", 0);
        // 1000 ms covers the 100 ms preparation plus the 500 ms of play before the error.
        idleFor(1000);
        received = received();
        assertEquals("ERROR Unable to play one.mp3", received.get(received.size() - 1));
        assertTrue(service.isStopped());
    }

    /**
     * Sends PLAY for track 1 of a playlist with id "other", which the service does not hold, along
     * with a PendingIntent that starts the playlist manager to load it and the prefix of that
     * manager's broadcasts; returns the intent that the PendingIntent wraps.
     */
    private Intent playOtherPlaylist(String managerPrefix) {
        Intent load = new Intent(app, Radio72892_PlaylistManager.class);
        Intent intent = new Intent(P + "audio.action.PLAY");
        intent.putExtra(P + "extra.TRACK_INDEX", 1);
        intent.putExtra(P + "extra.PLAYLIST_ID", "other");
        intent.putExtra(P + "extra.TITLE", "two.mp3");
        intent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", managerPrefix);
        // FLAG_IMMUTABLE because the service only sends this intent, never fills it in.
        intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 0, load, PendingIntent.FLAG_IMMUTABLE));
        service.onStartCommand(intent, 0, 1);
        return load;
    }

    @Test
    public void aPlayForAnotherPlaylistWaitsUntilItsManagerLoadsIt() {
        service.setPlaylist(playlist("radio", ONE));
        Intent load = playOtherPlaylist(P + "Radio72892.PlaylistManager.");
        // Sending the PendingIntent starts the manager service named by the load intent.
        assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());
        // While waiting, the TITLE extra is shown and the state is Preparing; no track has changed
        // yet.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED two.mp3", "STATE_CHANGED Preparing"), received());

        // Handing over the loaded playlist resumes the waiting play: track 1 of "other" is TWO.
        AudioService.onPlaylistLoaded(playlist("other", ONE, TWO));
        idleFor(100);
        assertEquals("other", service.getPlaylist().id);
        assertEquals(TWO, service.getCurrentItem().uri);
        assertTrue(service.isPlaying());

        // the manager could not load it
        service.setPlaylist(playlist("radio", ONE));
        playOtherPlaylist(P + "Radio72892.PlaylistManager.");
        // The broadcast name is built from the manager prefix given at the play; the service
        // listens for it and reports "No playlist".
        Intent notLoaded = new Intent(P + "Radio72892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).sendBroadcast(notLoaded);
        List<String> received = received();
        assertEquals("ERROR No playlist", received.get(received.size() - 1));
        assertTrue(service.isStopped());
    }
}

package com.mivorio.dev396765.app392115;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Radio72892's playlist manager, driven by its own intents. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.mivorio.dev396765.app392115.";
    private static final String PM = P + "Radio72892.PlaylistManager.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Radio72892_playlist.json";
    private static final String KEY = "Radio72892/radio_playlist_16";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Radio72892_PlaylistManager manager;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        manager = Robolectric.buildService(Radio72892_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    // The station's arrays name port 80 of its placeholder host: the test's server stands in as a proxy on 127.0.0.1.
    private static void proxyTo(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    private static Intent intent(String action) {
        Intent intent = new Intent(PM + "action." + action);
        intent.putExtra(EXTRA + "FILENAME", FILE);
        return intent;
    }

    private static Intent load(long maxAge) {
        return intent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private static Intent expand() {
        Radio72892_PlaylistManager.setCurrentPlaylist(placeholder());
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Radio72892_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio72892_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio72892_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio72892_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    // the track-less playlist the station screen hands over before it asks for an expansion
    private static Playlist placeholder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(RuntimeEnvironment.getApplication());
        builder.name = KEY;
        return builder.build();
    }

    private List<String> sent() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring((PM + "broadcast.").length()));
        }
        return actions;
    }

    private PlaylistStatus status() {
        return Radio72892_PlaylistManager.getStatus(app);
    }

    @Test
    public void savesAPlaylistAndLoadsItBackForTheAudioService() {
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        Playlist playlist = new Playlist.PlaylistBuilder(KEY, "Radio").fromResources(app, R.array.Radio72892_track_files,
                R.array.Radio72892_track_titles, R.array.Radio72892_track_descriptions, R.array.Radio72892_track_types).build();
        playlist.setCurrentIndex(2);
        Radio72892_PlaylistManager.setCurrentPlaylist(playlist);

        manager.onHandleIntent(intent("SAVE"));
        assertEquals(PlaylistStatus.SAVED, status());
        Radio72892_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(load(86400000L));

        assertEquals(PlaylistStatus.FRESH, status());
        assertEquals(List.of("PLAYLIST_SAVED", "PLAYLIST_LOADED"), sent());
        assertEquals(KEY, broadcasts.get(1).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = Radio72892_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(playlist));
        assertEquals(3, loaded.size());
        assertEquals(2, loaded.getCurrentIndex());
        assertTrue(loaded.getItem(2).matches(playlist.getItem(2)));
        assertEquals("Radio", loaded.title);
        assertSame(loaded, audio.get().getPlaylist());
        audio.destroy();
    }

    @Test
    public void aMissingStaleOrUnreadableFileIsNotLoaded() throws Exception {
        File file = new File(app.getFilesDir(), FILE);
        manager.onHandleIntent(load(86400000L));
        assertEquals(PlaylistStatus.NOT_FOUND, status());

        Radio72892_PlaylistManager.setCurrentPlaylist(placeholder());
        manager.onHandleIntent(intent("SAVE"));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        manager.onHandleIntent(load(86400000L));
        assertEquals(PlaylistStatus.STALE, status());

        Files.write(file.toPath(), "not json".getBytes(StandardCharsets.UTF_8));
        manager.onHandleIntent(load(86400000L));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_NOT_LOADED"), sent());
        assertEquals("STALE", broadcasts.get(2).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandsTheStationsRemotePlaylistAndSavesTheResult() throws Exception {
        byte[] pls = ("[playlist]\nNumberOfEntries=2\nFile1=http://radio.mivorio.test/north\nTitle1=Relay north\n"
                + "File2=http://radio.mivorio.test/south\nLength2=-1\n").getBytes(StandardCharsets.UTF_8);
        try (TestHttpServer server = new TestHttpServer().serve("/station.pls", 200, "audio/x-scpls", pls)) {
            proxyTo(new URL(server.url("/")).getPort());
            manager.onHandleIntent(expand());
        }

        assertEquals(PlaylistStatus.SAVED, status());
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
        assertEquals(KEY, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = Radio72892_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("Relay north", expanded.getItem(1).title);
        assertEquals("http://radio.mivorio.test/south", expanded.getUri(2));
        assertEquals("Mivorio Radio relays", expanded.getItem(2).title);
        assertTrue(expanded.getItem(3).isAsset());
        assertTrue(new File(app.getFilesDir(), FILE).exists());
    }

    @Test
    public void aRemotePlaylistThatCannotBeFetchedIsAnExpansionError() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            proxyTo(new URL(server.url("/")).getPort());
            manager.onHandleIntent(expand());
        }
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        assertEquals(List.of("ERROR"), sent());
        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpansionWaitingForItsPlaylist() throws Exception {
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            proxyTo(silent.getLocalPort());
            Intent expand = expand();
            Thread worker = new Thread(() -> manager.onHandleIntent(expand));
            worker.start();
            try (Socket waiting = silent.accept()) {
                // the request has come: the download now waits for an answer that never comes
                new BufferedReader(new InputStreamReader(waiting.getInputStream(), StandardCharsets.UTF_8)).readLine();
                manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
                worker.join(10000);
            }
        }
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
        assertEquals(List.of("ERROR"), sent());
        assertEquals("CANCELLED_EXPANDING", broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}

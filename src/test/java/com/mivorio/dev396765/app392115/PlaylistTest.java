package com.mivorio.dev396765.app392115;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlistOf(int size, Playlist.ShuffleMode shuffle, Playlist.RepeatMode repeat) {
        String[] files = new String[size];
        String[] titles = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".mp3";
            titles[i] = "Track " + i;
            types[i] = "asset";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title").addTracks(files, titles, titles, types);
        builder.shuffleMode = shuffle;
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void buildsAStationsPlaylistFromItsResources() {
        Context context = RuntimeEnvironment.getApplication();
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = "Radio72892/radio_playlist_16";
        Playlist playlist = builder.fromResources(context, R.array.Radio72892_track_files, R.array.Radio72892_track_titles,
                R.array.Radio72892_track_descriptions, R.array.Radio72892_track_types).build();

        assertEquals("Radio72892/radio_playlist_16", playlist.id);
        assertEquals(4, playlist.size());
        assertTrue(playlist.getItem(0).type.isLiveStream());
        assertEquals(AudioItem.TrackType.PLAYLIST, playlist.getItem(1).type);
        assertTrue(playlist.getItem(2).isAsset());
        assertEquals("Station jingle", playlist.getItem(2).title);
        assertTrue(Playlist.isExpandable(context, R.array.Radio72892_track_types, R.array.Radio72892_track_files));
    }

    @Test
    public void sequentialPlayStopsAtTheEndsUnlessRepeatingAllTracks() {
        Playlist playlist = playlistOf(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceARoundAndPreviousRetracesIt() {
        Playlist playlist = playlistOf(5, Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.OFF);
        List<Integer> round = new ArrayList<>();
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            round.add(playlist.getCurrentIndex());
        }
        assertEquals(5, new HashSet<>(round).size());
        assertEquals(5, round.size());
        for (int i = 3; i >= 0; i--) {
            assertTrue(playlist.previous());
            assertEquals(round.get(i), Integer.valueOf(playlist.getCurrentIndex()));
        }
        assertFalse(playlist.previous());

        // repeating all tracks starts a new round after the last one
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(round.get(4));
        Set<Integer> next = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
            next.add(playlist.getCurrentIndex());
        }
        assertEquals(5, next.size());
    }

    @Test
    public void expandsAnM3uIntoTheStreamsItLists() throws Exception {
        byte[] m3u = ("#EXTM3U\n#EXTINF:-1,Relay north\nhttp://radio.mivorio.test/north\n\n"
                + "http://radio.mivorio.test/south\n").getBytes(StandardCharsets.UTF_8);
        Playlist playlist;
        try (TestHttpServer server = new TestHttpServer().serve("/relays.m3u", 200, "audio/x-mpegurl", m3u)) {
            playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(
                    new String[]{server.url("/relays.m3u"), "jingle.mp3"}, new String[]{"Relays", "Jingle"},
                    new String[]{"Relay streams", "A clip"}, new String[]{"playlist", "asset"}).build();
        }
        assertEquals(3, playlist.size());
        assertEquals("http://radio.mivorio.test/north", playlist.getUri(0));
        assertEquals("Relay north", playlist.getItem(0).title);
        assertEquals("Relays", playlist.getItem(1).title);
        assertEquals("Relay streams", playlist.getItem(1).description);
        assertTrue(playlist.getItem(1).type.isLiveStream());
        assertEquals(2, playlist.indexOfUri("jingle.mp3"));
    }

    @Test
    public void anExpansionThatCannotDownloadItsPlaylistBuildsNothing() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("id", "title");
        try (TestHttpServer server = new TestHttpServer()) {
            builder.addTracks(new String[]{server.url("/gone.pls")}, new String[]{"Gone"}, new String[]{""},
                    new String[]{"playlist"});
        }
        assertNull(builder.build());
    }

    @Test
    public void sameTrackMeansSameUriAndTitle() {
        AudioItem item = new AudioItem("http://radio.mivorio.test/stream", "Live", "", AudioItem.TrackType.STREAM);
        AudioItem retitled = new AudioItem("http://radio.mivorio.test/stream", "Live now", "", AudioItem.TrackType.STREAM);
        assertTrue(AudioItem.areSame(item, new AudioItem(item.uri, item.title, "other", AudioItem.TrackType.STREAM)));
        assertFalse(AudioItem.areSame(item, retitled));
        assertFalse(AudioItem.areSame(null, item));
        assertFalse(AudioItem.empty().matches(AudioItem.empty()));
    }

    @Test
    public void anItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://radio.mivorio.test/a.mp3", "A", "Track A", AudioItem.TrackType.FILE);
        item.artist = "Artist";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.matches(item));
        assertEquals("Artist", copy.artist);
        assertTrue(copy.isDownloadable());
    }
}

/*
 * Checks how Playlist moves between tracks in sequential and shuffle order under the repeat modes,
 * and how its builder expands an M3U entry fetched over HTTP. The navigation tests build a
 * playlist with playlistOf, then drive advance, previous and setCurrentIndex, changing repeatMode
 * on the live playlist between steps. The M3U test serves the file from a TestHttpServer that
 * stays open until build returns.
 */
package com.mivorio.dev396765.app392115;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds size asset tracks named track0.mp3, track1.mp3 and so on, with each title also passed
     * as its description; the modes go on the builder's fields before build, so the playlist
     * starts with them.
     */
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
    public void sequentialPlayStopsAtTheEndsUnlessRepeatingAllTracks() {
        Playlist playlist = playlistOf(3, Playlist.ShuffleMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
        // A new playlist stands before its first track, so the first advance succeeds and lands on
        // 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        // With repeat off, advancing past the last track and going back from the first both fail
        // and leave the index where it was.
        assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.setCurrentIndex(0);
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());

        // Set on the built playlist, ALL_TRACKS makes both ends wrap: previous from 0 goes to 2,
        // and advance from 2 goes back to 0.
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
        // Advance runs until it fails; with five tracks and repeat off, the round must hold each
        // index exactly once, so the set and the list both have size 5.
        while (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            round.add(playlist.getCurrentIndex());
        }
        assertEquals(5, new HashSet<>(round).size());
        assertEquals(5, round.size());
        // The index now sits on round[4], so previous retraces round[3] down to round[0]; from
        // round[0] there is nothing earlier, so previous fails.
        for (int i = 3; i >= 0; i--) {
            assertTrue(playlist.previous());
            assertEquals(round.get(i), Integer.valueOf(playlist.getCurrentIndex()));
        }
        assertFalse(playlist.previous());

        // repeating all tracks starts a new round after the last one
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From the last track of the round, five advances must all succeed and visit five distinct
        // indices, which is a whole new round.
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
        // The first stream has an #EXTINF title and the second has none; the blank line between
        // them yields no track.
        byte[] m3u = ("#EXTM3U\n#EXTINF:-1,Relay north\nhttp://radio.mivorio.test/north\n\n"
                + "http://radio.mivorio.test/south\n").getBytes(StandardCharsets.UTF_8);
        Playlist playlist;
        try (TestHttpServer server = new TestHttpServer().serve("/relays.m3u", 200, "audio/x-mpegurl", m3u)) {
            // The playlist is built while the server is still open, because the M3U is fetched
            // during building.
            playlist = new Playlist.PlaylistBuilder("id", "title").addTracks(
                    new String[]{server.url("/relays.m3u"), "jingle.mp3"}, new String[]{"Relays", "Jingle"},
                    new String[]{"Relay streams", "A clip"}, new String[]{"playlist", "asset"}).build();
        }
        // Two listed streams plus the jingle give 3 tracks; the untitled second stream takes the
        // entry's title, description and live-stream type, and the jingle moves to index 2.
        assertEquals(3, playlist.size());
        assertEquals("http://radio.mivorio.test/north", playlist.getUri(0));
        assertEquals("Relay north", playlist.getItem(0).title);
        assertEquals("Relays", playlist.getItem(1).title);
        assertEquals("Relay streams", playlist.getItem(1).description);
        assertTrue(playlist.getItem(1).type.isLiveStream());
        assertEquals(2, playlist.indexOfUri("jingle.mp3"));
    }
}

/*
 * Tests three background tasks under Robolectric. One looks up a stream's status page on a local
 * TestHttpServer. The other two read audio metadata from an asset descriptor or a URL through the
 * shadowed MediaMetadataRetriever. Each test builds its input and runs the task with run, then
 * asserts on what the callbacks stored in info, metadata or calls.
 */
package com.mivorio.dev396765.app392115;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Kept for the whole test: lookUp appends to it and returns this same list, so a test must
     * clear it before a second lookup or the earlier entries stay in front.
     */
    private final List<String> calls = new ArrayList<>();
    private TrackInfo info;
    private TrackMetadata metadata;

    // runs the task to its end on the main looper
    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        task.execute(params);
        // get blocks until the background work has finished; idling the main looper then runs what
        // was posted there, such as onPostExecute, so the listeners have been called before run
        // returns.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> lookUp(String url) throws Exception {
        run(new StreamInfoTask(new StreamInfoTask.LookupListener() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                info = trackInfo;
                // An identity check, so "empty" is recorded only when the very object
                // TrackInfo.empty() returns is passed; any other TrackInfo counts as "info".
                calls.add(trackInfo == TrackInfo.empty() ? "empty" : "info");
            }

            @Override
            public void onLookupError(String badUrl, int code) {
                calls.add(badUrl + " " + code);
            }
        }), url);
        return calls;
    }

    private static TestHttpServer serve7Html(String html) throws Exception {
        return new TestHttpServer().serve("/7.html", 200, "text/html", html.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void readsTheStreamStatusFromThe7HtmlOfItsServer() throws Exception {
        // The body holds seven comma-separated fields, and the asserts below show that the seventh
        // keeps its own comma: "Artist - Song, Live".
        try (TestHttpServer server = serve7Html("<html><head></head><body>3,1,12,100,2,128,Artist - Song, Live</body></html>")) {
            assertEquals(List.of("info"), lookUp(server.url("/;stream.mp3")));
        }
        assertEquals(3, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(12, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(2, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Live", info.getSongTitle());
    }

    @Test
    public void aFailedLookupReportsTheUrlAndItsCodeThenAnEmptyInfo() throws Exception {
        try (TestHttpServer server = serve7Html("<body>3,1,twelve,100,2,128,Song</body>")) {
            String url = server.url("/stream");
            // "twelve" in the third field is not a number, so the listener gets the URL with code
            // -1 and then the empty info.
            assertEquals(List.of(url + " -1", "empty"), lookUp(url));
        }
        calls.clear();
        // The server is started only to obtain a port and is closed before the lookup, so
        // connecting fails and the code is -2.
        TestHttpServer closed = new TestHttpServer();
        String unreachable = closed.url("/stream");
        closed.close();
        assertEquals(List.of(unreachable + " -2", "empty"), lookUp(unreachable));
        calls.clear();
        // A URL with no scheme gives code -3 and the bare string back.
        assertEquals(List.of("no-scheme/stream -3", "empty"), lookUp("no-scheme/stream"));
    }

    @Test
    public void aPageWithoutABodyGivesAnEmptyInfoWithoutAnError() throws Exception {
        // With no body element the lookup yields the empty info, and no error is reported.
        try (TestHttpServer server = serve7Html("<html>3,1,12,100,2,128,Song</html>")) {
            assertEquals(List.of("empty"), lookUp(server.url("/stream")));
        }
    }

    private AssetFileDescriptor assetFd() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
        // The bytes are not real audio; the shadow answers from the metadata registered for the
        // data source, not from the file's content.
        Files.write(file.toPath(), "ID3 audio bytes".getBytes(StandardCharsets.UTF_8));
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }

    private MetadataCallback recorder() {
        return m -> metadata = m;
    }

    @Test
    public void readsAnAssetsMetadataAndClosesIt() throws Exception {
        AssetFileDescriptor afd = assetFd();
        // Built from the descriptor, offset and length the asset descriptor carries, which is what
        // the shadow matches the retriever's data source against.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        run(new AssetInfoTask(recorder()), afd);
        assertEquals(List.of("Artist", "Album", "1999", "Jazz"),
                List.of(metadata.artist, metadata.album, metadata.year, metadata.genre));
        // The descriptor is no longer valid after the run, so the task closed it.
        assertFalse(afd.getFileDescriptor().valid());
    }

    @Test
    public void anUnreadableAssetGivesEmptyMetadata() throws Exception {
        AssetFileDescriptor afd = assetFd();
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                new IllegalArgumentException("not audio"));
        run(new AssetInfoTask(recorder()), afd);
        // When the retriever throws, each of the four fields comes back as an empty string, and
        // the descriptor is still closed.
        assertEquals(List.of("", "", "", ""), List.of(metadata.artist, metadata.album, metadata.year, metadata.genre));
        assertFalse(afd.getFileDescriptor().valid());
    }

    @Test
    public void readsARemoteFilesMetadata() throws Exception {
        String url = "http://radio.mivorio.test/track.mp3";
        // No server is needed: the shadow keys this metadata by the URL string itself.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Artist");
        run(new RemoteInfoTask(recorder()), url);
        assertEquals("Remote Artist", metadata.artist);
    }
}

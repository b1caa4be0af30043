/*
 * Robolectric tests of the FileDownloader service. One downloads a file over HTTP from a local
 * TestHttpServer and checks the bytes written and the broadcasts sent. The other checks that
 * cancelling a download that is not running sends nothing. download() calls onHandleIntent on the
 * test thread, so the transfer has ended before any assertion runs. actions() idles the main
 * looper so that queued broadcasts reach the receiver registered by listen().
 */
package com.mivorio.dev396765.app392115;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private static final String P = "com.mivorio.dev396765.app392115.";

    private final List<Intent> broadcasts = new ArrayList<>();

    /**
     * Records every downloader broadcast in order; each test calls it first.
     */
    private void listen() {
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        // LocalBroadcastManager drops an intent whose categories the filter lacks, so this lets
        // broadcasts that carry CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void download(String fromUri, File to) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class);
        intent.putExtra(P + "extra.FROM_URI", fromUri);
        intent.putExtra(P + "extra.TO_PATH", to.getAbsolutePath());
        // Only onCreate runs; the intent goes straight to onHandleIntent and bypasses the worker
        // thread.
        ServiceController<FileDownloader> controller = Robolectric.buildService(FileDownloader.class, intent).create();
        controller.get().onHandleIntent(intent);
    }

    private List<String> actions() {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction().substring((P + "FileDownloader.broadcast.").length()));
        }
        return actions;
    }

    @Test
    public void downloadsAFileOverHttpAndReportsIt() throws Exception {
        listen();
        byte[] body = "ID3 audio bytes".getBytes(StandardCharsets.UTF_8);
        File to = new File(RuntimeEnvironment.getApplication().getCacheDir(), "track.mp3");
        // The download ends inside the block, before try-with-resources closes the server.
        try (TestHttpServer server = new TestHttpServer().serve("/track.mp3", 200, "audio/mpeg", body)) {
            download(server.url("/track.mp3"), to);
        }
        assertArrayEquals(body, Files.readAllBytes(to.toPath()));
        // This 15-byte body brings exactly one PROGRESS broadcast.
        assertEquals(List.of("DOWNLOADING", "PROGRESS", "DOWNLOADED"), actions());
        Intent done = broadcasts.get(2);
        assertEquals(to.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
        // PROGRESS_BYTES is a long and counts the bytes received so far, here the whole 15-byte
        // body.
        assertEquals(body.length, broadcasts.get(1).getLongExtra(P + "extra.PROGRESS_BYTES", -1));
    }

    // a cancel is started as any intent: after onStartCommand, the worker hands it to onHandleIntent too
    @Test
    public void aCancelOfADownloadThatIsNotRunningReportsNothing() {
        listen();
        // Snapshot of the loopers that exist before the service is created, so only the loopers
        // the service makes (its worker's) are idled below.
        List<Looper> loopers = new ArrayList<>(ShadowLooper.getAllLoopers());
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, RuntimeEnvironment.getApplication(),
                FileDownloader.class);
        cancel.putExtra(P + "extra.FROM_URI", "http://radio.mivorio.test/track.mp3");
        // startCommand goes through the service's own onStartCommand, which both handles the
        // cancel and queues the intent for the worker.
        Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (!loopers.contains(looper)) {
                // Runs the queued intent on the worker's looper; the new loopers are found by
                // comparing against the snapshot.
                shadowOf(looper).idle();
            }
        }
        // Neither the cancel nor the queued copy of it sends a broadcast.
        assertEquals(List.of(), actions());
    }
}

/*
 * Robolectric tests that drive AudioCacheService through its start intents, run each service it
 * starts (downloader, loader, saver, updater) by hand on the test thread, and then check cache
 * state, files on disk, saved index files and local broadcasts. A local TestHttpServer supplies
 * the audio bodies. setUp registers a receiver that records every cache broadcast in order, and
 * makes AsyncTask work run inline so loads and saves end before the test goes on. Every service is
 * made through newService so that tearDown can destroy it. tearDown also clears the process-wide
 * cache registered under each index name the tests use, so no cache carries over into the next
 * test.
 */
package com.mivorio.dev396765.app392115;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, broadcast and extra name; names are built by appending to it,
     * e.g. P + "AudioCache.broadcast." + "SAVED".
     */
    private static final String P = "com.mivorio.dev396765.app392115.";
    /**
     * Served at both paths and compared byte for byte with the cached file on disk.
     */
    private static final byte[] BODY = "ID3 audio bytes".getBytes(StandardCharsets.UTF_8);

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast intents in the order they arrived; actions() reduces them to their short names.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Controllers of every service made by newService, destroyed in tearDown.
     */
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private TestHttpServer server;

    @Before
    public void setUp() throws Exception {
        // Only these two paths are registered; the error test requests an unregistered path and
        // expects a 404 in the error message.
        server = new TestHttpServer().serve("/a.mp3", 200, "audio/mpeg", BODY).serve("/b.mp3", 200, "audio/mpeg", BODY);
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"DOWNLOADED", "DELETED", "ERROR", "SAVED", "ALREADY_IN_CACHE"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        // LocalBroadcastManager drops an intent whose categories the filter lacks, so this lets
        // broadcasts that carry CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // Runs AsyncTask background work on the calling thread at once, so a load or save started
        // by a service has done its work before the next step; anything posted back is delivered
        // by idling the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        server.close();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<AudioCacheService> controller : services) {
            controller.destroy();
        }
        for (String name : new String[]{"audio_cache.dat", "a.dat", "b.dat"}) {
            // A null cache unregisters the index name; without this a later test's service would
            // find the cache left by an earlier one.
            AudioCacheService.registerCache(name, null);
        }
    }

    private AudioCacheService newService() {
        // create() only runs onCreate; start intents are handed over by send, not through the
        // controller.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.add(controller);
        return controller.get();
    }

    private void send(AudioCacheService service, String action, String uri) {
        // The intent names both the action and the service component; the URI goes in the FROM_URI
        // extra.
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", uri);
        // Called directly with start id 1; idling the main looper afterwards delivers the
        // broadcasts and callbacks it posted.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // runs the services started so far as Android would (the saver and updater in the foreground), delivering their broadcasts after each
    private void runStartedServices() {
        // getNextStartedService removes each intent as it is returned, and the loop runs until
        // none is left, so a service started by one run here (such as a saver started when a
        // download ends) runs in the same call.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                // onHandleIntent is called on the test thread, so the download has finished before
                // the next intent is taken.
                Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                AudioCacheSaver saver = Robolectric.buildService(AudioCacheSaver.class, intent).create().get();
                // The saver must already be in the foreground from onCreate, with a notification
                // on the "audio_cache" channel.
                assertEquals("audio_cache", shadowOf(saver).getLastForegroundNotification().getChannelId());
                saver.onHandleIntent(intent);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                AudioCacheUpdater updater = Robolectric.buildService(AudioCacheUpdater.class, intent).create().get();
                assertEquals("audio_cache", shadowOf(updater).getLastForegroundNotification().getChannelId());
                updater.onHandleIntent(intent);
            }
            // Delivers this service's broadcasts before the next started service runs, keeping
            // their order.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Strips the prefix, leaving e.g. "DOWNLOADED".
            actions.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
        }
        return actions;
    }

    @Test
    public void aDownloadIsCachedAndItsSavedIndexIsReadBackByANewService() throws Exception {
        String uri = server.url("/a.mp3");
        AudioCacheService service = newService();
        service.setCurrentFile("audio_cache.dat");
        // Runs whatever services choosing the index started, before any download is sent.
        runStartedServices();
        send(service, "DOWNLOAD", uri);
        runStartedServices();
        CacheItem item = service.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertArrayEquals(BODY, Files.readAllBytes(new File(item.fileName).toPath()));
        // containsAll rather than equals, because other broadcasts may come between them.
        assertTrue(actions().containsAll(List.of("DOWNLOADED", "SAVED")));

        services.remove(0).destroy(); // a new process: no service, no registered cache
        // Clears the registration that the destroyed service leaves, so the fresh service must
        // read the index back from the file.
        AudioCacheService.registerCache("audio_cache.dat", null);
        AudioCacheService fresh = newService();
        fresh.setCurrentFile("audio_cache.dat");
        runStartedServices();
        // The path comes from the index saved by the first service, without any new download.
        assertEquals(item.fileName, fresh.getFilePath(uri));
        send(fresh, "DOWNLOAD", uri);
        // no download: the item is ready, and as the last download ends its index is saved
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(CacheItem.CacheState.READY, fresh.getCacheItem(uri).state);
        assertEquals("ALREADY_IN_CACHE", actions().get(actions().size() - 1));
        // Once nothing is left to download, the service has left the foreground.
        assertTrue(shadowOf(fresh).isForegroundStopped());
    }

    @Test
    public void aDownloadForAnotherIndexIsSavedToThatIndex() throws Exception {
        String uri = server.url("/a.mp3");
        AudioCacheService service = newService();
        service.setCurrentFile("a.dat");
        runStartedServices();
        send(service, "DOWNLOAD", uri);
        service.setCurrentFile("b.dat"); // the screen switches before the download ends
        runStartedServices();
        // The current index is now b.dat, which never held this URI.
        assertFalse(service.hasItem(uri));
        assertTrue(actions().contains("DOWNLOADED"));
        // Reads a.dat straight from the files directory, with the default size and no listener, to
        // show the finished download was recorded there even though b.dat was current.
        AudioCacheMap saved = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        saved.readFrom(app.getFileStreamPath("a.dat"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getItemStatus(uri));
        assertTrue(saved.isSaved(uri));
    }

    @Test
    public void deleteAndAZeroSizeRemoveTheCachedFile() {
        String a = server.url("/a.mp3");
        String b = server.url("/b.mp3");
        AudioCacheService service = newService();
        // No index is chosen here; both downloads are queued before either of them runs.
        send(service, "DOWNLOAD", a);
        send(service, "DOWNLOAD", b);
        runStartedServices();
        File fileA = new File(service.getFilePath(a));
        File fileB = new File(service.getFilePath(b));
        assertTrue(fileA.exists() && fileB.exists());

        send(service, "DELETE", a);
        // A size of zero removes the item like DELETE does, and also sends DELETED; the idle
        // delivers that broadcast.
        service.setItemSize(b, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fileA.exists() || fileB.exists());
        assertFalse(service.isSaved(a) || service.isSaved(b));
        // Exact order: both downloads end before either removal.
        assertEquals(List.of("DOWNLOADED", "DOWNLOADED", "DELETED", "DELETED"), actions());
    }

    @Test
    public void aFailedDownloadEndsInErrorWithItsMessage() {
        String uri = server.url("/missing.mp3");
        AudioCacheService service = newService();
        send(service, "DOWNLOAD", uri);
        runStartedServices();
        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
        assertEquals(List.of("ERROR"), actions());
        // The FILE extra of an error holds the source URI, not a local path.
        assertEquals(uri, broadcasts.get(0).getStringExtra(P + "extra.FILE"));
        assertTrue(broadcasts.get(0).getStringExtra(P + "extra.ERROR_MESSAGE").contains("404"));
    }

    @Test
    public void networkStateFollowsTheActiveNetworkAndGatesDownloads() {
        AudioCacheService service = newService();
        // With Robolectric's default active network the state reads as connected but not Wi-Fi.
        assertTrue(NetworkState.isConnected());
        assertFalse(NetworkState.isWifi());
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Makes a connected Wi-Fi network the active one; NetworkState follows it without a new
        // service.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkState.isWifi());

        // No active network: NetworkState reports disconnected, and startDownload returns false
        // without starting a downloader.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkState.isConnected());
        assertFalse(service.startDownload(server.url("/a.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void aFullCacheDropsItsOldestItemAndItsFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 1; the listener records each removal as "uri ok", e.g. "old true".
        AudioCacheMap cache = new AudioCacheMap(1, (fromUri, toPath, ok) -> deleted.add(fromUri + " " + ok));
        File file = new File(app.getFilesDir(), "old.mp3");
        Files.write(file.toPath(), BODY);
        cache.setFilePath("old", file.getPath());
        // Adding a second item to a one-item cache evicts "old", deletes its file and reports
        // success to the listener.
        cache.setItemStatus("new", CacheItem.CacheState.QUEUED);
        assertFalse(cache.hasItem("old") || file.exists());
        assertEquals(List.of("old true"), deleted);
    }
}

/*
 * Each run opens one station screen through the launcher, drives it with clicks, menu items and
 * long-press menu groups, and checks the state of the shared AudioService and AudioCacheService,
 * along with dialogs and toasts. One AudioService and one cache service are created per test and
 * handed out for binds. runServices delivers every service start the app makes, running
 * IntentServices inline on the test thread and reusing other services by class name. Every UI
 * action is followed by runServices so the assertions see the work that action started.
 */
package com.mivorio.dev396765.app392115;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Every job of a station screen, started from the launcher as a person would, with the app's services run as
 * Android would run them. The station's server (its .pls, 7.html and files) runs on 127.0.0.1.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationScreenTest {
    /**
     * Package prefix; screen class names and the playlist manager's preference files are built
     * from it.
     */
    private static final String P = "com.mivorio.dev396765.app392115.";
    // the tracks of every station once its .pls is expanded
    private static final int STREAM = 0;
    /**
     * Positions 1 and 2 hold the two relays of /station.pls; FILE is the track whose download
     * yields the 4096 served bytes.
     */
    private static final int ASSET = 3;
    private static final int FILE = 4;

    /**
     * Runs every test once per screen class, and names each run after its screen.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (String screen : new String[]{"Radio72892", "Radio259192", "Radio72871", "Radio72873", "Radio72875", "Radio72876", "Radio72877", "Radio72879", "Radio72880", "Radio72881", "Radio72882", "Radio72884", "Radio72885", "Radio72888", "Radio72889", "Radio72890", "Radio72891", "Radio76541", "Radio76542", "Radio76543", "Radio76544", "Radio76545", "Radio76546", "Radio76556", "Radio86598", "Radio190588", "Radio259194", "Radio259195"}) {
            screens.add(new Object[]{screen});
        }
        return screens;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Service instances by class name; runServices sends starts to these instead of building new
     * ones.
     */
    private final Map<String, Service> services = new HashMap<>();
    private TestHttpServer server;
    private AudioService audioService;
    private ServiceController<AudioCacheService> cacheService;
    // the intent the screens bind the cache service with
    private final Intent cacheBind = new Intent(app, AudioCacheService.class);
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    public StationScreenTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // The station number, for example 72892 for Radio72892, names the show file the server
        // offers.
        String n = screen.substring("Radio".length());
        // The .pls lists two relays, 7.html holds one line of stream info, and the show file is
        // 4096 zero bytes.
        server = new TestHttpServer(80)
                .serve("/station.pls", 200, "audio/x-scpls", ("[playlist]\nFile1=http://radio.mivorio.test/relay1\n"
                        + "Title1=Relay one\nFile2=http://radio.mivorio.test/relay2\nTitle2=Relay two\nNumberOfEntries=2\n")
                        .getBytes(StandardCharsets.UTF_8))
                .serve("/7.html", 200, "text/html",
                        "<html><body>12,1,40,100,9,128,Artist - Song</body></html>".getBytes(StandardCharsets.UTF_8))
                .serve("/radio" + n + "_show.mp3", 200, "audio/mpeg", new byte[4096]);
        // background tasks (track-info lookups, file deletes) run as soon as they are started
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every data source the media player opens reports a 60000 ms duration and prepares with
        // no delay, so its position can advance.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
        audioService = audio.get();
        services.put(AudioService.class.getName(), audioService);
        // Binds to AudioService get the binder of the one instance the tests inspect.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.onBind(new Intent()));
        startCacheService();
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.WRITE_SETTINGS");
        startFromLauncher();
    }

    @After
    public void tearDown() {
        server.close();
        stopCacheService();
    }

    // as a process ends: no cache service, no registered cache
    private void stopCacheService() {
        cacheService.destroy();
        AudioCacheService.registerCache("audio_cache.dat", null);
    }

    // the cache service, handed out for the intent that the screens bind it with
    private void startCacheService() {
        // A new instance on each call, so a restart within a test gets a fresh service that must
        // reload what was saved.
        cacheService = Robolectric.buildService(AudioCacheService.class).create();
        services.put(AudioCacheService.class.getName(), cacheService.get());
        // Only a bind whose intent equals cacheBind gets this binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheBind,
                new ComponentName(app, AudioCacheService.class), cacheService.get().onBind(new Intent()));
    }

    // the launcher lists the screen by its title; a tap starts it, and its playlist is expanded and shown
    private void startFromLauncher() throws Exception {
        ActivityController<Activity000> launcher = Robolectric.buildActivity(Activity000.class).setup();
        List<String> classes = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes));
        // The screen's position in the launcher list is its index in the class array, and the list
        // item there must be the screen's title string.
        int position = classes.indexOf(P + screen);
        assertEquals(app.getString(app.getResources().getIdentifier(screen + "_activity_title", "string",
                app.getPackageName())), launcher.get().getListAdapter().getItem(position));
        // The tap must start an activity naming the screen class; that same intent then starts the
        // screen.
        shadowOf(launcher.get().getListView()).performItemClick(position);
        Intent started = shadowOf(launcher.get()).getNextStartedActivity();
        assertEquals(P + screen, started.getComponent().getClassName());
        // setup takes the screen through create, start and resume, and runServices then handles
        // what it started, such as expanding its playlist.
        controller = Robolectric.buildActivity(Class.forName(P + screen).asSubclass(Activity.class), started).setup();
        activity = controller.get();
        runServices();
    }

    // runs what the app started, as Android would, until nothing is left to run
    private void runServices() throws Exception {
        // At most 50 starts are handled; anything still queued after that is left unrun.
        for (int round = 0; round < 50; round++) {
            // Idling first runs posted work, which may start more services, before the queue is
            // read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (intent.filterEquals(cacheBind)) {
                continue;  // Robolectric lists the screen's bind of the cache service among the started ones
            }
            String name = intent.getComponent().getClassName();
            // Services other than IntentServices are built once and kept, so later starts reach
            // the same instance; each IntentService start gets a fresh instance.
            Service service = services.get(name);
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create().get();
                if (!(service instanceof IntentService)) {
                    services.put(name, service);
                }
            }
            if (service instanceof IntentService) {
                // getDeclaredMethod looks only at the concrete class, so each IntentService run
                // here must declare onHandleIntent itself; setAccessible allows a protected
                // override.
                Method handle = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
                service.onDestroy();  // its work done, an IntentService stops and ends its worker thread
            } else {
                // The round number serves as the start id.
                service.onStartCommand(intent, 0, round);
            }
        }
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    // the row of a track, with every row laid out
    private RecyclerView.ViewHolder row(int position) {
        // Measuring 480 by 4000 pixels and laying out makes the list bind view holders; without a
        // layout, findViewHolderForAdapterPosition returns null.
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position);
    }

    private AudioItem item(int position) {
        // The adapter's item at that position, cast to AudioItem.
        return (AudioItem) ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        // Running the started services makes the click's effects visible to the next assertion.
        runServices();
    }

    private void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        runServices();
    }

    // the long-press menu of a row, as the screen and the adapter build it
    private RoboMenu contextMenu(int position) {
        // RoboMenu is a Menu but not a ContextMenu, so a proxy passes each Menu call to it by name
        // and parameter types.
        RoboMenu menu = new RoboMenu(activity);
        ContextMenu contextMenu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(),
                new Class<?>[]{ContextMenu.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == ContextMenu.class) {
                        return proxy;  // the menu's header
                    }
                    // Methods declared by Menu are looked up on RoboMenu and run on menu with the
                    // same arguments.
                    return RoboMenu.class.getMethod(method.getName(), method.getParameterTypes()).invoke(menu, args);
                });
        RecyclerView.ViewHolder row = row(position);
        ((View.OnCreateContextMenuListener) row).onCreateContextMenu(contextMenu, row.itemView, null);
        return menu;
    }

    /**
     * Returns the first item in that group of the row's menu, or null if the group has none.
     */
    private MenuItem contextItem(int position, int group) {
        RoboMenu menu = contextMenu(position);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void select(int position, int group) throws Exception {
        MenuItem item = contextItem(position, group);
        assertNotNull("no item of group " + group, item);
        // The item goes straight to the activity, as a long-press choice would.
        activity.onContextItemSelected(item);
        runServices();
    }

    // the status the screen's playlist manager keeps; Radio72881's manager names its file with the prefix's trailing dot
    private String playlistStatus() {
        SharedPreferences prefs = app.getSharedPreferences(P + screen + ".PlaylistManager", 0);
        if (!prefs.contains("STATUS")) {
            prefs = app.getSharedPreferences(P + screen + ".PlaylistManager.", 0);
        }
        return prefs.getString("STATUS", null);
    }

    private String trackInfoText() {
        // Title text of the most recent dialog, which is the track info dialog in these tests.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString();
    }

    @Test
    public void showsTheExpandedPlaylist() {
        // Expanding the .pls at launch leaves the manager's status SAVED and the list with five
        // rows.
        assertEquals(PlaylistStatus.SAVED.name(), playlistStatus());
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Relay one", item(1).title);
        assertEquals("http://radio.mivorio.test/relay2", item(2).uri);
        assertTrue(item(ASSET).isAsset());
        // Titles use Mivorio where class names use Radio, so a title of Mivorio 72892 maps to
        // Radio72892.
        assertEquals(screen, activity.getTitle().toString().replace("Mivorio ", "Radio"));
    }

    @Test
    public void playsPausesAndStops() throws Exception {
        // Play starts the first row, so the now-playing text is that row's title; it is shown in
        // the controls, and the pause button replaces play.
        click(R.id.play);
        assertTrue(audioService.isPlaying());
        assertEquals(item(STREAM).title, audioService.getNowPlayingText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(audioService.getNowPlayingText(), ((TextView) activity.findViewById(R.id.track_title)).getText());
        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.stop);
        assertTrue(audioService.isStopped());
    }

    @Test
    public void movesToTheNextAndPreviousTrack() throws Exception {
        // Tapping row 2 plays the second relay; next then moves in order to the asset at position
        // 3, which is not a stream.
        row(2).itemView.performClick();
        runServices();
        assertEquals(item(2).uri, audioService.getCurrentItem().uri);
        click(R.id.next);
        // the station's asset plays from its folder
        assertEquals(item(ASSET).uri, audioService.getCurrentItem().uri);
        assertTrue(audioService.isPlaying());
        assertFalse(audioService.isStreaming());
        // Two steps back from position 3 land on position 1.
        click(R.id.prev);
        click(R.id.prev);
        assertEquals(item(1).uri, audioService.getCurrentItem().uri);
        assertTrue(audioService.isPlaying());
    }

    @Test
    public void setsShuffleAndRepeat() throws Exception {
        // A row is played first so the service has a playlist whose modes the menu items can
        // change.
        row(STREAM).itemView.performClick();
        runServices();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
        // Turning repeat off and then shuffle off restores OFF and SEQUENTIAL.
        menu(R.id.repeat_mode_off);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audioService.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());
    }

    // the controls' seek bar (looked up when playback stops) follows the position; the indicators switch the modes
    @Test
    public void followsThePositionAndSwitchesModesFromTheIndicators() throws Exception {
        // The first play and stop let the screen find the bar; the second play is the one the bar
        // then follows.
        click(R.id.play);
        click(R.id.stop);
        click(R.id.play);
        // Two seconds of main-looper time advance the media player's position and run the screen's
        // position updates.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() > 0);
        // The bar shows the position clamped to its maximum.
        assertEquals(Math.min(audioService.getPosition(), seekBar.getMax()), seekBar.getProgress());
        // a second tap turns shuffle off; the repeat taps go round off, one track, all tracks
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audioService.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audioService.getPlaylist().repeatMode);
    }

    @Test
    public void goesToTheCurrentTrack() throws Exception {
        // Going to the current track must show a toast.
        menu(R.id.goto_current_track);
        assertNotNull(ShadowToast.getLatestToast());
    }

    @Test
    public void showsTrackInfoOfAStream() throws Exception {
        // Group 6 on the stream row opens the info dialog; its title adds the song from 7.html
        // below the track title, and its stream text includes the bitrate 128 taken from the same
        // line.
        select(STREAM, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals(item(STREAM).title + "\n\nArtist - Song", trackInfoText());
        TextView shoutcast = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
        assertTrue(shoutcast.getText().toString().contains(app.getString(R.string.metadata_bitrate, 128)));
    }

    @Test
    public void showsTrackInfoOfAnAsset() throws Exception {
        // For an asset, the title shows only the track title with no song line, and the
        // description text matches the item's.
        select(ASSET, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        assertEquals(item(ASSET).title, trackInfoText());
        assertEquals(item(ASSET).description,
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void trackInfoOfAMissingItemIsRefused() throws Exception {
        // Dialog 3 is requested directly with no row chosen first; every screen but one is
        // expected to refuse it with the unable_to_get_track_info toast.
        activity.showDialog(3);
        shadowOf(Looper.getMainLooper()).idle();
        if (screen.equals("Radio190588")) {
            // this screen refuses without a message: it only takes the progress dialog away
            assertNull(shadowOf(activity).getDialogById(3));
            return;
        }
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesATrack() throws Exception {
        // Group 4 on the file row starts an ACTION_SEND whose text includes the track's uri.
        select(FILE, 4);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item(FILE).uri));
    }

    @Test
    public void refreshesTheRemotePlaylist() throws Exception {
        // Both modes are set before the refresh and checked against the reloaded playlist.
        menu(R.id.shuffle_mode_on);
        menu(R.id.repeat_mode_all);
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED.name(), playlistStatus());
        assertEquals(5, list().getAdapter().getItemCount());
        // the new playlist keeps the modes chosen
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audioService.getShuffleMode());
    }

    // the index is saved to audio_cache.dat: a new screen and cache service (a new process) still know the download
    @Test
    public void downloadsToTheCacheAndDeletesAfterARestart() throws Exception {
        // Group 12 on the file row downloads it through the cache; the cached file holds the 4096
        // served bytes.
        select(FILE, 12);
        String uri = item(FILE).uri;
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.get().getCacheItem(uri).state);
        File file = new File(cacheService.get().getFilePath(uri));
        assertEquals(4096, file.length());
        // The screen is taken down fully before the cache service goes, and then both start again
        // from the launcher.
        controller.pause().stop().destroy();
        stopCacheService();
        startCacheService();
        startFromLauncher();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cacheService.get().getCacheItem(uri).state);
        // Group 19 deletes the download; the delete task runs inline, so the file is gone and the
        // item is uncached when select returns.
        select(FILE, 19);
        assertFalse(file.exists());
        assertFalse(cacheService.get().getCacheItem(uri).cached);
    }

    // Cancel while the downloader fetches the track (on its own worker thread, as Android runs it; the server holds its
    // answer until the cancel is in, which stops the downloader): the track ends cancelled and the cache keeps no file
    @Test
    public void cancelsADownload() throws Exception {
        // fetching opens once the server has received the request, and answer holds the reply back
        // until it is released.
        CountDownLatch fetching = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        server.beforeAnswer = () -> {
            fetching.countDown();
            return answer.await(10, TimeUnit.SECONDS);
        };
        // The choice goes straight to the activity rather than through select, so the downloader's
        // start stays queued and is run by hand below.
        activity.onContextItemSelected(contextItem(FILE, 12));
        // Loopers that exist before the downloader starts; the one that appears afterwards belongs
        // to its worker.
        List<Looper> loopers = new ArrayList<>(ShadowLooper.getAllLoopers());
        ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Looper worker = ShadowLooper.getAllLoopers().stream().filter(looper -> !loopers.contains(looper)).findFirst().get();
        // Waits until the worker is blocked in the request, so the cancel arrives in the middle of
        // the fetch.
        assertTrue(fetching.await(10, TimeUnit.SECONDS));
        activity.onContextItemSelected(contextItem(FILE, 13));
        // The cancel start reaches the same downloader with start id 2, and the downloader is then
        // destroyed.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2).destroy();
        // Releasing the reply lets the worker finish; its thread is joined for up to 10 seconds,
        // and idling the main looper runs whatever it posted back.
        answer.countDown();
        worker.getThread().join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        String uri = item(FILE).uri;
        assertEquals(CacheItem.CacheState.CANCELLED, cacheService.get().getCacheItem(uri).state);
        assertFalse(cacheService.get().isSaved(uri));
    }

    @Test
    public void keepsItsStateAcrossARotation() throws Exception {
        // An open track info dialog must come back with the same text after the screen is
        // recreated.
        select(STREAM, 6);
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        String info = trackInfoText();
        // recreate produces a new activity instance, so the field is refreshed before it is used.
        controller.recreate();
        activity = controller.get();
        runServices();
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals(info, trackInfoText());
    }
}

/*
 * Runs SetRingtoneService's onHandleIntent directly for one audio item at a time and checks what
 * it leaves behind: the copied file in the public ringtone or alarm folder, the row it inserts
 * into a media provider registered by the test, the default sound it sets, and the local broadcast
 * it sends. setUp registers that provider and a receiver that records each broadcast's action
 * without its prefix. setSound sends one intent, idles the main looper so the broadcast arrives,
 * and returns the oldest recorded action.
 */
package com.mivorio.dev396765.app392115;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of the service's extra keys and broadcast actions; the receiver strips it, leaving
     * names such as RINGTONE_SET.
     */
    private static final String P = "com.mivorio.dev396765.app392115.SetRingtoneService.";

    /** Stands in for the media store: keeps the rows it is given and says they are audio. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Every inserted row, oldest first; the tests read the service's inserted values from
         * here.
         */
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Row ids count from 1, so the first insert returns the given uri with /1 appended,
            // which the tests expect as the default sound's uri.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public String getType(Uri uri) {
            // Each uri reports an audio type.
            return "audio/mpeg";
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    private MediaProvider media;

    @Before
    public void setUp() {
        // Registered under the media authority, so the service's media store calls reach this
        // provider.
        media = Robolectric.buildContentProvider(MediaProvider.class).create("media").get();
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An IntentFilter matches only if it holds every category the intent carries, so DEFAULT
        // is added for broadcasts that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the prefix, for example RINGTONE_SET or ERROR.
                broadcasts.add(intent.getAction().substring(P.length()));
            }
        }, filter);
    }

    /**
     * Sets item as the ringtone, copying it into the folder named radio.
     */
    private String setRingtone(AudioItem item) {
        return setSound(item, "radio", RingtoneManager.TYPE_RINGTONE);
    }

    private String setSound(AudioItem item, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent runs on the test thread, so the copy and the insert are finished when it
        // returns.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers through the main looper, so nothing is recorded until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        // Takes the oldest recorded action; if the service sent none, remove(0) throws and the
        // test fails.
        return broadcasts.remove(0);
    }

    /**
     * Where a copied ringtone with that file name is expected.
     */
    private static File ringtone(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), name);
    }

    @Test
    public void copiesARemoteFileAndMakesItTheDefaultRingtone() throws Exception {
        byte[] body = "ID3 tone".getBytes(StandardCharsets.UTF_8);
        try (TestHttpServer server = new TestHttpServer().serve("/tone.mp3", 200, "audio/mpeg", body)) {
            assertEquals("RINGTONE_SET", setRingtone(new AudioItem(server.url("/tone.mp3"), "Tone", null, AudioItem.TrackType.FILE)));
        }
        // The copy keeps the URL's last path segment as its name and the served bytes unchanged.
        assertArrayEquals(body, Files.readAllBytes(ringtone("tone.mp3").toPath()));
        ContentValues row = media.rows.get(0);
        assertEquals(ringtone("tone.mp3").getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        // The row marks the file as a ringtone only, not as an alarm.
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_RINGTONE));
        assertFalse(row.getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        // The default ringtone points at the uri the provider returned for the first row.
        assertEquals(Uri.parse("content://media/external/audio/media/1"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void copiesAStationsAssetAndMakesItTheDefaultAlarm() throws Exception {
        // A station asset goes to the public alarms folder under its own name; the test expects it
        // to be 2044 bytes long and the first row to be flagged as an alarm.
        assertEquals("RINGTONE_SET", setSound(new AudioItem("radio72892_jingle.wav", "Jingle", null, AudioItem.TrackType.ASSET),
                "Radio72892", RingtoneManager.TYPE_ALARM));
        File alarm = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "radio72892_jingle.wav");
        assertEquals(2044, alarm.length());
        assertTrue(media.rows.get(0).getAsBoolean(MediaStore.Audio.Media.IS_ALARM));
        assertEquals(Uri.parse("content://media/external/audio/media/1"),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void refusesWhatItCannotCopy() throws Exception {
        // A STREAM item cannot be copied, so the service answers ERROR.
        assertEquals("ERROR", setRingtone(new AudioItem("http://radio.mivorio.test/live", "Live", null, AudioItem.TrackType.STREAM)));
        try (TestHttpServer server = new TestHttpServer()) {
            // Nothing is served at /gone.mp3, so this copy also ends in ERROR.
            assertEquals("ERROR", setRingtone(new AudioItem(server.url("/gone.mp3"), "Gone", null, AudioItem.TrackType.FILE)));
        }
        // After both refusals no file is left, no media row exists and no default ringtone has
        // been set.
        assertFalse(ringtone("gone.mp3").exists());
        assertTrue(media.rows.isEmpty());
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}

/*
 * Takes an audio item, its playlist folder and a ringtone type from the intent's extras, and
 * copies the track into the public folder for that type. It then replaces any media store row for
 * that path, inserts a new one and makes it the default sound of that type. The work runs in this
 * order: copy, delete, insert, then set the default. A local broadcast reports success or failure
 * either way.
 */
package com.mivorio.dev396765.app392115;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the public Ringtones, Notifications or Alarms folder, adds it to the media store and makes it
 * the default sound of that type.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every extra key and of both result actions, so senders and receivers must build
     * the same strings, such as P + "AUDIO_ITEM".
     */
    private static final String P = "com.mivorio.dev396765.app392115.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        // A missing type falls back to TYPE_RINGTONE, and getDirectory files any type other than
        // notification or alarm under Ringtones.
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // The broadcast is sent on both outcomes, and only its action differs.
        Intent result = new Intent(P + (setRingtone(item, folder, type) ? "RINGTONE_SET" : "ERROR"));
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    // false for anything that cannot be copied (a live stream, a remote playlist) or registered
    private boolean setRingtone(AudioItem item, String folder, int type) {
        // The copy keeps the source's last path segment, so "tones/bell.mp3" is written as
        // bell.mp3; a uri with no path gives null and is refused.
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (!(item.isAsset() || item.isDownloadable()) || name == null) {
            return false;
        }
        File file = new File(Environment.getExternalStoragePublicDirectory(getDirectory(type)), name);
        try {
            copy(item, folder, file);
            // the public folders are on external storage
            Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
            values.put(MediaStore.Audio.Media.ARTIST, item.artist);
            // For the three known types exactly one flag is true; TYPE_ALARM, for example, sets
            // only IS_ALARM, while an unknown type sets none yet is still stored in Ringtones.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            // a file set before is registered anew
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
            // The row is inserted only after the copy has finished, so it points at a complete
            // file; a null uri means the media store refused the row.
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri == null) {
                return false;
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } catch (IOException | SecurityException e) {
            // Removes a partly written copy; when the folder could not be created, the failure
            // also lands here with nothing to remove.
            file.delete();
            return false;
        }
    }

    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    // the asset from the playlist's folder, or the remote file
    private void copy(AudioItem item, String folder, File file) throws IOException {
        File directory = file.getParentFile();
        if (!directory.exists() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        // Assets are looked up under the playlist's folder, so folder "sea" and uri "waves.mp3"
        // open sea/waves.mp3, and an existing file of the same name is overwritten.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                : HttpHelper.openConnection(item.uri, null, null, 30000, 60000).getInputStream();
             OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        }
    }
}

package com.mivorio.dev396765.app392115;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The tracks of a station, with the current track and the order they play in.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AdvanceReason { MANUAL }

    public enum PlaylistSource { AUTOMATIC }

    public String id;
    public String title;
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    // metadata the playlist managers carry over when they expand a playlist
    public String description;
    public String author;
    public String imageUrl;
    public String copyright;

    private final List<AudioItem> items;
    private int currentIndex = -1;
    // the play order while shuffling: made when first needed, made anew after each round
    private int[] shuffledOrder;

    Playlist(List<AudioItem> items) {
        this.items = items;
    }

    /** True when the station lists a remote playlist, which its playlist manager must expand. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PLAYLIST && AudioItem.isRemoteUri(files[i])) {
                return true;
            }
        }
        return false;
    }

    /** Hook the screens call before they compare their playlist with the service's; a playlist needs no preparing. */
    public static void prepare() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return items.get(index).uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return isValidIndex(currentIndex) ? items.get(currentIndex) : null;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same logical playlist, across instances (a reloaded one and the service's copy). */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Moves to the next track in play order. At the end it starts a new round unless repeat is off.
     * Repeating one track is the player's business when a track ends; a manual step moves on.
     * Returns false when there is no next track.
     */
    public boolean advance(AdvanceReason reason) {
        int[] order = playOrder();
        int position = positionOf(order, currentIndex) + 1;
        if (position >= order.length) {
            if (repeatMode == RepeatMode.OFF || order.length == 0) {
                return false;
            }
            shuffledOrder = null;
            order = playOrder();
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /** Moves to the previous track in play order; from the first it wraps to the last unless repeat is off. */
    public boolean previous() {
        int[] order = playOrder();
        int position = positionOf(order, currentIndex) - 1;
        if (position < 0) {
            if (repeatMode == RepeatMode.OFF || order.length == 0) {
                return false;
            }
            position = order.length - 1;
        }
        currentIndex = order[position];
        return true;
    }

    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffledOrder == null || shuffledOrder.length != items.size()) {
                List<Integer> indexes = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    indexes.add(i);
                }
                Collections.shuffle(indexes);
                shuffledOrder = new int[indexes.size()];
                for (int i = 0; i < shuffledOrder.length; i++) {
                    shuffledOrder[i] = indexes.get(i);
                }
            }
            return shuffledOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    // -1 when the index is not in the order (no current track)
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a playlist from a station's four track arrays. The screens add them from resources; the playlist
     * managers add them as arrays in their worker thread, where each remote playlist entry (.pls or .m3u) is
     * downloaded and replaced by the streams it lists.
     */
    public static class PlaylistBuilder {
        // the key the screens give their playlist; the id when none is given
        public String name;
        // which screen and source the playlist comes from, as the screens tell it
        public String ownerClassName;
        public PlaylistSource source;
        public String title;
        public String folder;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public String description;
        public String author;
        public String imageUrl;
        public String copyright;

        private final String id;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
            this(null, null);
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.parse(types[i])));
            }
            return this;
        }

        /** Adds the tracks, expanding each remote playlist over HTTP; stops when cancelled, fails on an I/O error. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type == AudioItem.TrackType.PLAYLIST && AudioItem.isRemoteUri(files[i])) {
                        items.addAll(download(files[i], titles[i], descriptions[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
                if (!isCancelled()) {
                    state = PlaylistLoader.LoadState.FINISHED;
                }
            } catch (IOException e) {
                if (!isCancelled()) {
                    state = PlaylistLoader.LoadState.FAILED;
                }
            }
            return this;
        }

        // the streams a .pls or .m3u file lists, titled as it titles them, else as the station's entry
        private List<AudioItem> download(String url, String title, String description) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // cancel() disconnects it from now on; a cancel that came just before stops here
            this.connection = connection;
            if (isCancelled()) {
                throw new IOException("Cancelled");
            }
            boolean pls = url.toLowerCase(Locale.US).split("[?#]")[0].endsWith(".pls");
            Map<String, AudioItem> entries = new LinkedHashMap<>();
            String entryTitle = null;
            InputStream body;
            try {
                body = connection.getInputStream();
            } catch (RuntimeException e) {
                // disconnected by cancel() while it waits, the JDK's connection can fail this way, not with an IOException
                if (!isCancelled()) {
                    throw e;
                }
                throw new IOException("Cancelled", e);
            }
            try (BufferedReader in = new BufferedReader(new InputStreamReader(body, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null && !isCancelled()) {
                    line = line.trim();
                    int equals = line.indexOf('=');
                    if (pls && equals > 0) {
                        // FileN=uri, TitleN=title
                        String key = line.substring(0, equals).toLowerCase(Locale.US);
                        String value = line.substring(equals + 1).trim();
                        if (key.startsWith("file") || key.startsWith("title")) {
                            String number = key.substring(key.startsWith("file") ? 4 : 5);
                            AudioItem entry = entries.get(number);
                            if (entry == null) {
                                entry = new AudioItem(null, title, description, AudioItem.TrackType.STREAM);
                                entries.put(number, entry);
                            }
                            if (key.startsWith("file")) {
                                entry.uri = value;
                            } else if (!value.isEmpty()) {
                                entry.title = value;
                            }
                        }
                    } else if (!pls && line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                        entryTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (!pls && !line.isEmpty() && !line.startsWith("#")) {
                        String entry = entryTitle != null && !entryTitle.isEmpty() ? entryTitle : title;
                        entries.put(String.valueOf(entries.size()), new AudioItem(line, entry, description, AudioItem.TrackType.STREAM));
                        entryTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
                this.connection = null;
            }
            List<AudioItem> streams = new ArrayList<>();
            for (AudioItem entry : entries.values()) {
                if (entry.uri != null) {
                    streams.add(entry);
                }
            }
            return streams;
        }

        /** The playlist, or null when the expansion failed or was cancelled. */
        public Playlist build() {
            if (state == PlaylistLoader.LoadState.FAILED || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id != null ? id : name;
            playlist.title = title;
            // the screens' key is the asset path "<folder>/<playlist name>"
            playlist.folder = folder != null || playlist.id == null || playlist.id.indexOf('/') < 0
                    ? folder : playlist.id.substring(0, playlist.id.lastIndexOf('/'));
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.copyright = copyright;
            if (playlist.isValidIndex(currentIndex)) {
                playlist.setCurrentIndex(currentIndex);
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }
    }

    /**
     * Saves a playlist as JSON, with its save time, to a file in the app's files folder, and reads it back:
     * first the file (load), then the playlist it holds (getPlaylist).
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        public volatile LoadState state = LoadState.PENDING;
        // when the playlist was saved, in ms since the epoch
        public long timestamp;

        private Playlist playlist;
        private JSONObject saved;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one is a FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                saved = new JSONObject(bytes.toString("UTF-8"));
                timestamp = saved.getLong("timestamp");
                state = LoadState.FINISHED;
            } catch (IOException | JSONException e) {
                if (!isCancelled()) {
                    state = LoadState.FAILED;
                }
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist the file that was read holds. */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                JSONArray tracks = saved.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), optString(track, "title"),
                            optString(track, "description"), AudioItem.TrackType.valueOf(track.getString("type")));
                    item.artist = optString(track, "artist");
                    item.album = optString(track, "album");
                    item.year = optString(track, "year");
                    items.add(item);
                }
                Playlist playlist = new Playlist(items);
                playlist.id = optString(saved, "id");
                playlist.title = optString(saved, "title");
                playlist.folder = optString(saved, "folder");
                playlist.shuffleMode = ShuffleMode.valueOf(saved.getString("shuffleMode"));
                playlist.repeatMode = RepeatMode.valueOf(saved.getString("repeatMode"));
                playlist.setCurrentIndex(saved.getInt("currentIndex"));
                playlist.description = optString(saved, "description");
                playlist.author = optString(saved, "author");
                playlist.imageUrl = optString(saved, "imageUrl");
                playlist.copyright = optString(saved, "copyright");
                return playlist;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /** Writes the playlist with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("type", item.type.name()));
                }
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("title", playlist.title).put("folder", playlist.folder)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("description", playlist.description)
                        .put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                        .put("copyright", playlist.copyright).put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = LoadState.FINISHED;
            } catch (IOException | JSONException e) {
                state = LoadState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        // null for a missing or null value (optString would give "null")
        private static String optString(JSONObject json, String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }
    }
}

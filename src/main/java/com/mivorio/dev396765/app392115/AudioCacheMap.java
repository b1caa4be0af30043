/*
 * Keeps one record per URI (state, file path, saved flag, size) in an insertion-ordered map. Once
 * the map grows past its capacity, it drops the first-added record and deletes that record's file.
 * Every method that touches the map locks on the map object. Missing records are created on demand
 * by item(), so setters never fail on a new URI. Status changes go to statusListener after the
 * lock is released, and file deletions go to deleteListener. readFrom and writeTo keep the map in
 * a binary index file, field by field.
 */
package com.mivorio.dev396765.app392115;

import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio files by URI. Thread-safe; holds at most `capacity` items, dropping the oldest (and its file).
 */
public class AudioCacheMap {

    /**
     * With capacity 0, removeEldestEntry drops each record right after it is put, so this map
     * holds no records.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    interface DeleteListener {
        void onFileDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * Told only by setItemStatus.
     */
    InfoTask.StatusListener statusListener;
    DeleteListener deleteListener;
    private final int capacity;
    /**
     * A LinkedHashMap in insertion order: reading or updating a record does not move it, so the
     * eldest record is the first one added.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
            // Checked after every put. For example, with capacity 2, adding a third URI makes the
            // size 3, and the first-added record is evicted.
            if (size() <= capacity) {
                return false;
            }
            // Runs inside put, so the caller's lock is held and deleteListener is called with it
            // held.
            deleteFile(eldest.getKey(), eldest.getValue());
            return true;
        }
    };

    AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    // the item of a URI, added if missing; call with the lock held
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            // Inserting a new record may evict the oldest one and delete its file.
            items.put(uri, item);
        }
        return item;
    }

    // deletes the item's file, if there is one, and reports it
    private void deleteFile(String uri, CacheItem item) {
        final File file = new File(item.fileName);
        // An empty name means no file. A missing file is skipped without telling the listener.
        if (item.fileName.length() > 0 && file.exists()) {
            final boolean deleted = file.delete();
            if (deleted) {
                // The saved flag is cleared only when deletion succeeded. The listener hears the
                // outcome either way.
                item.cached = false;
            }
            if (deleteListener != null) {
                deleteListener.onFileDeleted(uri, item.fileName, deleted);
            }
        }
    }

    void setItemStatus(String uri, CacheItem.CacheState state) {
        // The lock covers only the write. The listener is called after it is released.
        synchronized (this) {
            item(uri).state = state;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    }

    synchronized void setItemFlag(String uri, boolean cached) {
        item(uri).cached = cached;
    }

    // a size of 0 clears the item's file from the cache
    synchronized void setItemSize(String uri, int size) {
        final CacheItem item = item(uri);
        item.size = size;
        // Zero or a negative size deletes the file but keeps the record.
        if (size <= 0) {
            deleteFile(uri, item);
        }
    }

    void setItemSizeAndStatus(String uri, int size, CacheItem.CacheState state) {
        // The size is set first, so a status listener sees the record after any file deletion.
        setItemSize(uri, size);
        setItemStatus(uri, state);
    }

    synchronized CacheItem.CacheState getItemStatus(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    synchronized CacheItem getCacheItem(String uri) {
        final CacheItem item = items.get(uri);
        // Unknown URIs get a fresh empty item that is not stored in the map.
        return item != null ? item : CacheItem.empty();
    }

    synchronized boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    // true if the URI's file is kept in the cache
    synchronized boolean isSaved(String uri) {
        final CacheItem item = items.get(uri);
        return item != null && item.cached;
    }

    synchronized String getFilePath(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? item.fileName : "";
    }

    synchronized void setFilePath(String uri, String path) {
        item(uri).fileName = path;
    }

    // a path in the cache directory, unique to the URI
    String generateFilePath(String uri) {
        // For example, a URI whose hashCode is -1 and whose last path segment is "song.mp3" maps
        // to "ffffffff-song.mp3".
        final String name = Integer.toHexString(uri.hashCode()) + "-" + URLUtil.guessFileName(uri, null, null);
        return new File(getCacheDirectory(), name).getAbsolutePath();
    }

    String getCacheDirectory() {
        // Depends on NetworkState.context having been set before the first call.
        return new File(NetworkState.context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    // the name of the URI's cached file
    synchronized String getItemLabel(String uri) {
        final CacheItem item = items.get(uri);
        return item != null ? new File(item.fileName).getName() : "";
    }

    // takes over the items of another map; its items win
    void mergeFrom(AudioCacheMap other) {
        final Map<String, CacheItem> others;
        synchronized (other) {
            // The other map is copied under its own lock and then put under this map's lock, so
            // the two locks are never held together.
            others = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // Keys already present keep their place. New keys are appended and can evict the
            // oldest records.
            items.putAll(others);
        }
    }

    // reads the items of an index file
    synchronized void readFrom(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Format: an int count, then for each record the URI, state name, file path (all UTF),
            // saved flag and size, in the order writeTo uses. Records are merged into existing
            // ones through item().
            for (int count = in.readInt(); count > 0; count--) {
                final CacheItem item = item(in.readUTF());
                // The stored name must match a CacheState constant.
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.fileName = in.readUTF();
                item.cached = in.readBoolean();
                item.size = in.readInt();
            }
        }
    }

    // writes the items to an index file
    synchronized void writeTo(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // Records are written in map order, so readFrom restores both the order and what
            // eviction will drop first.
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.cached);
                out.writeInt(item.size);
            }
        }
    }
}

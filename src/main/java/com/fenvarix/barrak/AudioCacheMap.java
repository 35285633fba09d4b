/*
 * Keeps the per-key download state of the audio cache in one access-ordered LinkedHashMap guarded
 * by this object's monitor, and turns it to and from a JSON cache file. Setters create missing
 * entries through obtain, so any write can push the map past capacity and evict the least recently
 * used entry. Evicting a cached item also deletes its file on a background task. Status changes
 * are passed to statusListener while the lock is held.
 */
package com.fenvarix.barrak;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * CacheItems by key (the source URI). It keeps at most capacity entries: past that the least
 * recently used one is dropped, and its cached file deleted through FileDeleteTask, which
 * deleteListener is told of. Safe to call from a worker thread.
 */
public class AudioCacheMap {

    /**
     * With capacity 0, each entry that obtain adds is evicted at once (size 1 > 0). So this map
     * stays empty, and setters on it change only a detached item.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public interface FileDeleteListener {
        void onFileDeleted(String key, String filename, boolean success);
    }

    /**
     * Volatile, so a listener set on another thread is seen without taking the map's lock.
     */
    volatile CacheStatusListener statusListener;
    volatile FileDeleteListener deleteListener;

    private final LinkedHashMap<String, CacheItem> items;

    /**
     * The folder downloads go to; it is saved with the items.
     */
    private String directory = new File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioCache").getPath();

    public AudioCacheMap(final int capacity, FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // access order: every get or put makes the entry the most recently used
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                // An item whose path is empty never had a file, so nothing is deleted for it.
                if (eldest.getValue().cached && eldest.getValue().path.length() > 0) {
                    deleteFile(eldest.getKey(), eldest.getValue().path);
                }
                return true;
            }
        };
    }

    private void deleteFile(final String key, final String path) {
        new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
            // Runs on the main thread after the background delete. The listener is read once, so a
            // concurrent change can't leave it null between the check and the call.
            @Override
            public void onComplete(boolean success) {
                FileDeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onFileDeleted(key, path, success);
                }
            }
        }).execute(path);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields a fresh default item that is not stored, so reading never adds an
        // entry.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public String getFilePath(String key) {
        return getItem(key).path;
    }

    public String getFileName(String key) {
        return new File(getFilePath(key)).getName();
    }

    public synchronized String getDirectory() {
        return directory;
    }

    /**
     * A path in the directory named from the key's last path segment, numbered when another key
     * or an existing file already has that name.
     */
    public synchronized String getDownloadPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) {
            name = "audio";
        }
        String path = new File(directory, name).getPath();
        // If a.mp3 is taken, 2_a.mp3 is tried, then 3_a.mp3, until one is free.
        for (int i = 2; isTaken(path, key); i++) {
            path = new File(directory, i + "_" + name).getPath();
        }
        return path;
    }

    private boolean isTaken(String path, String key) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            // A path held by this same key counts as free, so downloading a key again reuses its
            // own file name. Only the first entry with that path decides.
            if (entry.getValue().path.equals(path)) {
                return !entry.getKey().equals(key);
            }
        }
        return new File(path).exists();
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // This put may evict the least recently used entry; with a capacity of at least 1 the
            // new item stays.
            items.put(key, item);
        }
        return item;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized void setFlag(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized void setStatus(String key, CacheItem.Status status) {
        CacheItem item = obtain(key);
        // Setting the same status twice fires nothing, so listeners see each transition once.
        if (item.status != status) {
            item.status = status;
            CacheStatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public synchronized void setProgress(String key, int progress, CacheItem.Status status) {
        // Progress is stored first, so a status listener already sees the new value.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Adds other's entries, which replace this map's for the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        // Copying under other's lock and inserting under this one means the two locks are never
        // held together. The CacheItem objects are shared, not copied, so later changes through
        // either map show in both. putAll also makes merged keys the most recently used and may
        // evict.
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /**
     * The cache file format: the directory and every item, least recently used first, as JSON.
     */
    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                array.put(new JSONObject()
                        .put("key", entry.getKey())
                        .put("path", item.path)
                        .put("cached", item.cached)
                        .put("progress", item.progress)
                        .put("status", item.status.name()));
            }
            out.write(new JSONObject().put("directory", directory).put("items", array).toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            // Wrapped so callers handle a single exception type.
            throw new IOException(e);
        }
    }

    public synchronized void read(InputStream in) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        // The whole stream is buffered first, since JSONObject parses a string.
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        directory = json.getString("directory");
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            // Entries merge into what the map already holds. Each obtain makes its key the most
            // recent, so the file's least-recently-used-first order is rebuilt. A file with more
            // items than capacity evicts its earliest ones while it is read.
            CacheItem item = obtain(entry.getString("key"));
            item.path = entry.getString("path");
            item.cached = entry.getBoolean("cached");
            item.progress = entry.getInt("progress");
            item.status = CacheItem.Status.valueOf(entry.getString("status"));
        }
    }
}

/*
 * Keeps one cache file's items in an access-ordered LinkedHashMap of fixed capacity. Each insert
 * past the capacity evicts the least recently accessed item and, if it was cached, deletes its
 * file and tells the delete listener. Setters create items on demand, while getters hand back a
 * detached empty item for unknown keys. write and read turn the map into JSON and back in access
 * order.
 */
package com.mireto.myapp;

import com.mireto.myapp.CacheItem.ItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by uri. It holds at most {@code capacity} items: past that
 * the least recently used item is dropped, its cached file deleted, and the delete listener told.
 */
public class AudioCacheMap {

    public interface MapDeleteListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    /**
     * With capacity 0, any inserted item is evicted at once (size 1 > 0), so setters on EMPTY keep
     * nothing and its getters return empty items.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheApi.StatusListener statusListener;
    MapDeleteListener deleteListener;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(int capacity, MapDeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
        // The true flag orders entries by access, so get and put move a key to the end and the
        // first entry is the least recently used; containsKey leaves the order alone, unlike
        // getItem.
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // Runs after each insert by put or putAll, so size exceeds capacity by one at
                // most: with capacity 2 holding a and b, putting c gives size 3 and a is evicted.
                if (size() <= AudioCacheMap.this.capacity)
                    return false;
                evict(eldest.getValue());
                return true;
            }
        };
    }

    private void evict(CacheItem item) {
        // Items never marked cached own no file, so nothing is deleted and the listener is not
        // told.
        if (!item.cached)
            return;
        String path = getDirectory() + File.separator + item.fileName;
        File file = new File(path);
        // Counts as success when the file is already gone; this runs on the inserting thread,
        // inside the map's lock.
        boolean success = file.delete() || !file.exists();
        if (deleteListener != null) {
            deleteListener.onFileDeleted(item.key, path, success);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            item.key = key;
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item == null ? CacheItem.empty() : item;
    }

    public synchronized ItemStatus getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, ItemStatus status) {
        synchronized (this) {
            obtain(key).status = status;
        }
        // The listener runs outside the lock, so it may call back into the map.
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized boolean isCached(String key) {
        return getItem(key).cached;
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).cached = cached;
    }

    public synchronized String getFileName(String key) {
        return getItem(key).fileName;
    }

    public synchronized void setFileName(String key, String fileName) {
        obtain(key).fileName = fileName;
    }

    public synchronized void setProgress(String key, int progress) {
        obtain(key).progress = progress;
    }

    public void setProgressAndStatus(String key, int progress, ItemStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     * Makes a file name from the uri's last path segment that no file in the directory and no
     * other item has yet, e.g. "a1.mp3", then "a1-1.mp3".
     */
    public synchronized String createFileName(String uri) {
        String name = uri.substring(uri.lastIndexOf('/') + 1);
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // A uri ending in '/' gives "audio", and ".mp3" gives "audio.mp3", so the last dot is
        // never at 0 and dot > 0 only excludes names with no dot.
        if (name.isEmpty() || name.startsWith(".")) {
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        // Counts up from 1 until a name is free; a name without a dot just gets the suffix, as in
        // "stream-1".
        for (int i = 1; isFileNameTaken(candidate); i++) {
            candidate = base + "-" + i + extension;
        }
        return candidate;
    }

    /**
     * Checks both the disk and the items' names; a name is not reserved until setFileName stores
     * it on an item.
     */
    private boolean isFileNameTaken(String name) {
        if (new File(getDirectory(), name).exists())
            return true;
        for (CacheItem item : items.values()) {
            if (name.equals(item.fileName))
                return true;
        }
        return false;
    }

    public synchronized String getFilePath(String key) {
        String fileName = getFileName(key);
        if (fileName == null || fileName.isEmpty())
            return "";
        return getDirectory() + File.separator + fileName;
    }

    /**
     * The audio folder of the app's cache storage, which Android names in java.io.tmpdir.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
    }

    /**
     * Adds the other map's items, which replace any of this map's items with the same key.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Copies under the other map's lock, then inserts under this one's, never holding both at
        // once, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            // The CacheItem objects are shared, not copied. A replaced key moves to the end, and
            // inserts past capacity evict, deleting cached files and calling this map's delete
            // listener.
            items.putAll(copy);
        }
    }

    /**
     * Writes the items, least recently used first, as JSON.
     */
    public synchronized void write(OutputStream out) throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (CacheItem item : items.values()) {
                array.put(new JSONObject()
                        .put("key", item.key)
                        .put("fileName", item.fileName)
                        .put("cached", item.cached)
                        .put("status", item.status.name())
                        .put("progress", item.progress));
            }
            out.write(new JSONObject().put("capacity", capacity).put("items", array).toString()
                    .getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads a map written by {@link #write}.
     */
    public static AudioCacheMap read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            // There is no delete listener, so if the file lists more items than its capacity, the
            // earliest cached ones are evicted and their files deleted with nobody told.
            AudioCacheMap map = new AudioCacheMap(json.getInt("capacity"), null);
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                CacheItem item = map.obtain(entry.getString("key"));
                item.fileName = entry.getString("fileName");
                item.cached = entry.getBoolean("cached");
                item.status = ItemStatus.valueOf(entry.getString("status"));
                item.progress = entry.getInt("progress");
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}

package com.mireto.myapp;

/**
 * One cached uri: its key, the name of its file in the cache directory, whether that file holds
 * the whole download, its status and its download progress.
 */
public class CacheItem {

    /**
     * Stored by name in cache files and read back with valueOf, so renaming a constant makes saved
     * files unreadable.
     */
    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String key = "";
    public String fileName = "";
    public boolean cached;
    public ItemStatus status = ItemStatus.READY;
    public int progress;

    /**
     * A new instance each call, so changing the result affects no other caller.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}

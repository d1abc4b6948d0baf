/*
 * Declares what a bound client may ask of the audio cache: managing cache files, starting and
 * cancelling downloads, and reading or updating one item by key.
 */
package com.mireto.myapp;

import android.app.PendingIntent;

/**
 * What a client bound to AudioCacheService can ask of the audio cache.
 */
public interface AudioCacheApi {

    /**
     * AudioCacheMap.setStatus calls this with the key and the new status after each status write,
     * once its own lock is released.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }

    String getCacheDirectory();

    void loadCacheFile(String filename);

    void selectCache(String filename);

    boolean downloadFile(String uri);

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent);

    void cancelDownload(String fileName);

    boolean deleteCache(String name);

    CacheItem getItem(String key);

    boolean hasItem(String key);

    boolean isCached(String key);

    String getFilePath(String key);

    String getItemFileName(String key);

    void setProgress(String key, int progress);

    void setProgressAndStatus(String key, int progress, CacheItem.ItemStatus status);

    void setStatus(String key, CacheItem.ItemStatus status);

    void setItemFlag(String key, boolean value);
}

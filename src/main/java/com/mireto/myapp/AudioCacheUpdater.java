/*
 * Runs as a foreground IntentService that handles one intent at a time. It records a finished
 * download by updating a map, writes that map back to the same file and then sends a local
 * broadcast carrying KEY.
 */
package com.mireto.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Marks KEY cached and downloaded in the cache file AUDIO_CACHE_FILENAME, which is not the current
 * one of AudioCacheService: in the map the service still holds for it, else in the file; then
 * saves the file and broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if (intent == null || !"com.mireto.myapp.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
            return;
        final String file = intent.getStringExtra("com.mireto.myapp.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mireto.myapp.extra.KEY");
        // Starts as ERROR and is replaced only once the write has succeeded, so an IOException
        // anywhere on the way leaves ERROR.
        Intent broadcast = new Intent("com.mireto.myapp.AudioCacheUpdater.broadcast.ERROR");
        try {
            // A held map is changed in place, so the service's in-memory copy sees the change too.
            // A missing file with no held map throws FileNotFoundException, which ends in ERROR.
            AudioCacheMap map = AudioCacheService.getCache(file);
            if (map == null) {
                try (InputStream in = openFileInput(file)) {
                    map = AudioCacheMap.read(in);
                }
            }
            // Set before the status, because setStatus notifies the map's status listener, which
            // then already sees the item cached; either call creates the item if the key is new.
            map.setCached(key, true);
            map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
            try (OutputStream out = openFileOutput(file, Context.MODE_PRIVATE)) {
                map.write(out);
            }
            broadcast = new Intent("com.mireto.myapp.AudioCacheUpdater.broadcast.SAVED");
            // Only SAVED passes PATH, AUTOPLAY and AUTOPLAY_INTENT through.
            broadcast.putExtra("com.mireto.myapp.extra.PATH", intent.getStringExtra("com.mireto.myapp.extra.PATH"));
            broadcast.putExtra("com.mireto.myapp.extra.AUTOPLAY", intent.getBooleanExtra("com.mireto.myapp.extra.AUTOPLAY", false));
            broadcast.putExtra("com.mireto.myapp.extra.AUTOPLAY_INTENT",
                    intent.<android.os.Parcelable>getParcelableExtra("com.mireto.myapp.extra.AUTOPLAY_INTENT"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mireto.myapp.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

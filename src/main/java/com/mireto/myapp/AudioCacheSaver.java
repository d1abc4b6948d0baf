package com.mireto.myapp;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache map that AudioCacheService holds under FILENAME to the app's file of that name,
 * then broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Started with startForegroundService, so it enters the foreground at once, on the channel
     * that AudioCacheService creates; it leaves it when the service ends.
     */
    static void enterForeground(android.app.Service service) {
        // This builder takes a channel id and needs API 26, the level where startForegroundService
        // exists.
        Notification notification = new Notification.Builder(service, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
        // AudioCacheUpdater uses the same id through this method.
        service.startForeground(R.id.audio_cache_file_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs once per start, before the intent is queued, so the service enters the foreground
        // without waiting for earlier intents.
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String file = intent.getStringExtra("com.mireto.myapp.extra.FILENAME");
        // Stays ERROR unless the map is found and fully written. With no map held, the file is
        // left untouched.
        String result = "com.mireto.myapp.AudioCacheSaver.broadcast.ERROR";
        AudioCacheMap map = AudioCacheService.getCache(file);
        if (map != null) {
            // MODE_PRIVATE replaces the file's whole contents.
            try (OutputStream out = openFileOutput(file, Context.MODE_PRIVATE)) {
                map.write(out);
                result = "com.mireto.myapp.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mireto.myapp.extra.FILENAME", file);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

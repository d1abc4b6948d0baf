/*
 * Runs on the IntentService worker thread, one intent at a time. It opens the app-private file
 * named by FILENAME, parses it with AudioCacheMap.read, hands the map to AudioCacheService under
 * that name and reports the outcome by local broadcast.
 */
package com.mireto.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's cache file FILENAME into a map that AudioCacheService holds under that name,
 * then broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and MERGE_AND_DELETE echoed.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        final String file = intent.getStringExtra("com.mireto.myapp.extra.FILENAME");
        String result;
        try (InputStream in = openFileInput(file)) {
            AudioCacheService.putCache(file, AudioCacheMap.read(in));
            result = "com.mireto.myapp.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            result = "com.mireto.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "com.mireto.myapp.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mireto.myapp.extra.FILENAME", file);
        broadcast.putExtra("com.mireto.myapp.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mireto.myapp.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}

package com.mireto.myapp;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP(S), one intent at a time, broadcasting DOWNLOADING,
 * PROGRESS, and then DOWNLOADED, CANCELLED or ERROR, each with the extras it was started with.
 * A CANCEL intent for FROM_URI takes that download out of the queue at once, or, while it runs,
 * stops it as its next bytes arrive.
 */
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.mireto.myapp.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mireto.myapp.FileDownloader.broadcast.";
    private static final String EXTRA = "com.mireto.myapp.extra.";

    /**
     * Downloads waiting for the worker thread, by uri; a cancelled one is taken out, and the
     * worker then skips its intent.
     */
    private final Map<String, Intent> queued = new ConcurrentHashMap<>();
    /**
     * Written by the worker thread, read on the main thread when a CANCEL arrives.
     */
    private volatile String runningUri;
    /**
     * Reset at the start of each download, so a cancel for an earlier one does not carry over.
     */
    private volatile boolean cancelRunning;
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while another
     * download runs; the CANCEL intent itself is queued too, and ignored by onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String uri = intent == null ? null : intent.getStringExtra(EXTRA + "FROM_URI");
        if (uri != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Only sets the flag. The worker broadcasts CANCELLED when it stops.
                if (uri.equals(runningUri)) {
                    cancelRunning = true;
                } else {
                    // A uri that is neither running nor queued gets no broadcast.
                    Intent download = queued.remove(uri);
                    if (download != null) {
                        broadcast("CANCELLED", download);
                    }
                }
            } else {
                // A later request for the same uri replaces the earlier one. The worker skips the
                // earlier intent, since remove compares intents by identity.
                queued.put(uri, intent);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String uri = intent == null ? null : intent.getStringExtra(EXTRA + "FROM_URI");
        if (uri == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Marked as running before it leaves the queue, so a CANCEL always finds it in one of them.
        cancelRunning = false;
        runningUri = uri;
        // Fails when this intent was cancelled while queued or replaced by a later one for the
        // same uri.
        if (!queued.remove(uri, intent)) {
            runningUri = null;
            return;
        }
        broadcast("DOWNLOADING", intent);
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        boolean created = false;
        String error = null;
        HttpURLConnection connection = null;
        try {
            // created stays false here, so an existing file is not deleted on this error.
            if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                throw new IOException("File already exists: " + file);
            }
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (type != null && unacceptable != null
                    && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type: " + type);
            }
            // An unknown length (-1) is sent as TOTAL_BYTES 0.
            long total = Math.max(0, connection.getContentLengthLong());
            file.getParentFile().mkdirs();
            // Set before the file is opened, so any failure from here on deletes the file, even
            // one that existed before with OVERWRITE.
            created = true;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                long reported = 0;
                // The flag is checked before each read, so a cancel takes effect after at most one
                // more blocking read.
                for (int n; !cancelRunning && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // At most one PROGRESS every 250 ms. reported starts at 0, so the first chunk
                    // always reports, and the last chunk may go unreported before DOWNLOADED.
                    if (now - reported >= 250) {
                        reported = now;
                        Intent progress = new Intent(BROADCAST + "PROGRESS");
                        progress.putExtra(EXTRA + "PROGRESS_BYTES", done);
                        progress.putExtra(EXTRA + "TOTAL_BYTES", total);
                        send(progress, intent);
                    }
                }
            }
        } catch (IOException e) {
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            // Cleared before the result is sent, so a CANCEL arriving after this finds nothing
            // running or queued and is ignored.
            runningUri = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
        // A cancel wins over an error when both happened.
        if (cancelRunning || error != null) {
            if (created) {
                file.delete();
            }
            if (cancelRunning) {
                broadcast("CANCELLED", intent);
            } else {
                Intent failure = new Intent(BROADCAST + "ERROR");
                failure.putExtra(EXTRA + "ERROR_MESSAGE", error);
                send(failure, intent);
            }
        } else {
            broadcast("DOWNLOADED", intent);
        }
    }

    private void broadcast(String event, Intent request) {
        send(new Intent(BROADCAST + event), request);
    }

    /**
     * Sends the broadcast with the extras of the download request added.
     */
    private void send(Intent broadcast, Intent request) {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers can match on FROM_URI. A request extra named
        // like PROGRESS_BYTES or ERROR_MESSAGE would overwrite the value set before.
        broadcast.putExtras(request);
        broadcastManager.sendBroadcast(broadcast);
    }
}

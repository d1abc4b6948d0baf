package com.mireto.myapp;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a track's URL, off the main thread, where and what the track is. A failure is reported to
 * onError, with -1 when the URL could not be reached or read and -3 for an HTTP error reply; the
 * request always ends with onResult, given null on failure.
 */
public class TrackRequest {

    public interface TrackRequestListener {
        void onResult(TrackResult result);

        void onError(String message, int errorCode);
    }

    private final String url;
    private final TrackRequestListener listener;

    public TrackRequest(String url, TrackRequestListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public void start() {
        // Each request gets its own thread, and the listener is called on that thread, not the
        // main one.
        new Thread(this::run, "TrackRequest").start();
    }

    private void run() {
        TrackResult result = null;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // 15000 ms gives 15 seconds for connecting and 15 for reading.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            int code = connection.getResponseCode();
            // Any 4xx or 5xx reply is an error. Other replies, redirects that weren't followed
            // included, become results.
            if (code >= 400) {
                listener.onError("HTTP " + code + " " + connection.getResponseMessage(), -3);
            } else {
                // Only the reply's head is read: a stream's body never ends.
                result = new TrackResult(connection.getURL().toString(), connection.getContentType());
            }
        } catch (IOException e) {
            // A null exception message is passed on as the text "null".
            listener.onError(String.valueOf(e.getMessage()), -1);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Runs after onError too, so on failure a listener gets both calls, with null here.
        listener.onResult(result);
    }
}

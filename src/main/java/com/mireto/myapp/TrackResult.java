package com.mireto.myapp;

/**
 * What a track request found: the URL that answered, after any redirects, and its content type.
 */
public class TrackResult {
    public final String url;
    /**
     * The reply's Content-Type header, or null when the reply has none.
     */
    public final String contentType;

    public TrackResult(String url, String contentType) {
        this.url = url;
        this.contentType = contentType;
    }
}

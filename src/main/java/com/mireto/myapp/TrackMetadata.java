package com.mireto.myapp;

/**
 * The tags read from a track.
 */
public class TrackMetadata {
    public String title;
    public String artist;
    public String album;
    public String genre;
    /**
     * The URL the tags were read from, after any redirects.
     */
    public String url;
}

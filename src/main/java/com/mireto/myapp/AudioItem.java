package com.mireto.myapp;

/**
 * One track of a playlist.
 */
public class AudioItem {
    /**
     * All fields start null. The players copy them into their track info.
     */
    public String url;
    public String title;
    public String description;
    public String type;
    public String stationName;
    public String iconUrl;
}

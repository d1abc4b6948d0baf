package com.mireto.myapp;

/**
 * The playback side of the app: the playlist managers hand it each playlist they load or expand,
 * and it keeps that one as the playlist it plays.
 */
public final class AudioService {

    /**
     * volatile so a playlist set on one thread is seen on others. The last call wins.
     */
    static volatile Playlist playlist;

    public static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    public static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}

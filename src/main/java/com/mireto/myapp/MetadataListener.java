package com.mireto.myapp;

/**
 * Receives the tags read from a track, or null when none could be read.
 */
public interface MetadataListener {
    /**
     * Always called on the main thread, with null when the track has no tags.
     */
    void onMetadataReceived(TrackMetadata metadata);
}

package com.mireto.myapp;

/**
 * Listener for a track request made for one audio item.
 */
final class Audioplayer_1612273370_fb24654c5f$16 implements TrackRequest.TrackRequestListener {
    final Audioplayer_1612273370_fb24654c5f owner;
    final AudioItem item;

    Audioplayer_1612273370_fb24654c5f$16(final Audioplayer_1612273370_fb24654c5f audioplayer_1612273370_fb24654c5f, final AudioItem audioItem) {
        owner = audioplayer_1612273370_fb24654c5f;
        item = audioItem;
    }

    @Override
    public final void onResult(final TrackResult trackResults) {
        // The result is handed to the owning player together with the item it was requested for.
        Audioplayer_1612273370_fb24654c5f.access$3300(owner, item, trackResults);
    }

    @Override
    public final void onError(final String message, final int errorcode) {
        // Only error codes -3 and -1 store the message, and other codes are ignored. A stored
        // message stays until something overwrites it.
        if (errorcode == -3 || errorcode == -1) {
            owner.trackErrorMessage = message;
        }
    }
}

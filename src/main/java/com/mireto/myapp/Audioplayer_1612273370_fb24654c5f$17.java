package com.mireto.myapp;

/**
 * Fills in the owner's track info fields from the received metadata and then shows dialog 2.
 */
final class Audioplayer_1612273370_fb24654c5f$17 implements MetadataListener {
    final Audioplayer_1612273370_fb24654c5f owner;
    final AudioItem item;

    Audioplayer_1612273370_fb24654c5f$17(final Audioplayer_1612273370_fb24654c5f audioplayer_1612273370_fb24654c5f, final AudioItem audioItem) {
        owner = audioplayer_1612273370_fb24654c5f;
        item = audioItem;
    }

    @Override
    public final void onMetadataReceived(final TrackMetadata trackMetadata) {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audioplayer_1612273370_fb24654c5f.access$5300(owner);
        owner.trackTitle = item.title;
        // Null metadata leaves artist, album and genre empty rather than null.
        if (trackMetadata != null) {
            owner.trackArtist = trackMetadata.artist;
            owner.trackAlbum = trackMetadata.album;
            owner.trackGenre = trackMetadata.genre;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
        }
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audioplayer_1612273370_fb24654c5f.access$5100(owner);
        owner.showTrackInfo = true;
        Audioplayer_1612273370_fb24654c5f.access$5500(owner);
        owner.showDialog(2);
    }
}

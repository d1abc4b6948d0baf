package com.mireto.myapp;

/**
 * Shows dialog 2 with only the item's title and description. The artist, album, genre and comment
 * fields are cleared to empty strings.
 */
final class Audioplayer_1612273370_fb24654c5f$18 implements Runnable {
    final Audioplayer_1612273370_fb24654c5f owner;
    final AudioItem item;

    Audioplayer_1612273370_fb24654c5f$18(final Audioplayer_1612273370_fb24654c5f audioplayer_1612273370_fb24654c5f, final AudioItem audioItem) {
        owner = audioplayer_1612273370_fb24654c5f;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1612273370_fb24654c5f.access$5300(owner);
        Audioplayer_1612273370_fb24654c5f.access$5500(owner);
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackGenre = "";
        owner.trackComment = "";
        owner.trackDescription = item.description;
        Audioplayer_1612273370_fb24654c5f.access$5100(owner);
        owner.showTrackInfo = true;
        owner.showDialog(2);
    }
}

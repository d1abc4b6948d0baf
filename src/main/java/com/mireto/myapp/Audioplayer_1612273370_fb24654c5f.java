package com.mireto.myapp;

import android.content.Intent;
import android.util.Log;

/**
 * The audiobook player screen.
 */
public class Audioplayer_1612273370_fb24654c5f extends PlaylistActivity {

    // Track info of the tapped item, set by $16 to $18 and shown in dialog 2.
    String trackErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    boolean showTrackInfo;

    public Audioplayer_1612273370_fb24654c5f() {
        super(Audioplayer_1612273370_fb24654c5f_PlaylistManager.class,
                Audioplayer_1612273370_fb24654c5f_PlaylistManager.getPackagePrefix(), "audiobooks.xml",
                R.string.audiobooks_playlist_id, R.string.audiobooks_playlist_name, R.string.audiobooks_playlist_description,
                R.array.audiobook_files, R.array.audiobook_titles, R.array.audiobook_descriptions, R.array.audiobook_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1612273370_fb24654c5f_PlaylistManager.buildLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1612273370_fb24654c5f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1612273370_fb24654c5f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackRequest.TrackRequestListener createTrackListener(AudioItem item) {
        return new Audioplayer_1612273370_fb24654c5f$16(this, item);
    }

    @Override
    boolean isTrackInfoReady() {
        return showTrackInfo;
    }

    @Override
    String getTrackInfoTitle() {
        return trackTitle;
    }

    static void access$3300(Audioplayer_1612273370_fb24654c5f owner, AudioItem item, TrackResult result) {
        if (result == null) {
            Log.w("Audiobooks", "No track info for " + item.url + ": " + owner.trackErrorMessage);
        }
        owner.onTrackResult(item, result, new Audioplayer_1612273370_fb24654c5f$19(owner),
                new Audioplayer_1612273370_fb24654c5f$18(owner, item), new Audioplayer_1612273370_fb24654c5f$17(owner, item));
    }

    static void access$5100(Audioplayer_1612273370_fb24654c5f owner) {
        owner.trackInfoText = owner.composeTrackInfo(R.string.track_artist, owner.trackArtist,
                R.string.track_album, owner.trackAlbum, R.string.track_genre, owner.trackGenre,
                R.string.track_comment, owner.trackComment, R.string.track_description, owner.trackDescription);
    }

    static void access$5300(Audioplayer_1612273370_fb24654c5f owner) {
        owner.trackRequest = null;
    }

    static void access$5500(Audioplayer_1612273370_fb24654c5f owner) {
        owner.removeDialog(2);
    }
}

package com.mireto.myapp;

import android.content.Intent;
import android.util.Log;

/**
 * The radio player screen.
 */
public class Audioplayer_1612273375_7d1333d0a3 extends PlaylistActivity {

    // Track info of the tapped item, set by $16 to $18 and shown in dialog 2.
    String lastErrorMessage;
    String stationName;
    String trackTitle;
    String trackGenre;
    String trackUrl;
    String trackComment;
    String iconUrl;
    boolean trackInfoReady;

    public Audioplayer_1612273375_7d1333d0a3() {
        super(Audioplayer_1612273375_7d1333d0a3_PlaylistManager.class,
                Audioplayer_1612273375_7d1333d0a3_PlaylistManager.getKeyPrefix(), "radio.xml",
                R.string.radio_playlist_id, R.string.radio_playlist_name, R.string.radio_playlist_description,
                R.array.radio_files, R.array.radio_titles, R.array.radio_descriptions, R.array.radio_track_types);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1612273375_7d1333d0a3_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1612273375_7d1333d0a3_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1612273375_7d1333d0a3_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackRequest.TrackRequestListener createTrackListener(AudioItem item) {
        return new Audioplayer_1612273375_7d1333d0a3$16(this, item);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    @Override
    String getTrackInfoTitle() {
        return stationName;
    }

    static void access$3300(Audioplayer_1612273375_7d1333d0a3 owner, AudioItem item, TrackResult result) {
        if (result == null) {
            Log.w("Radio", "No track info for " + item.url + ": " + owner.lastErrorMessage);
        }
        owner.onTrackResult(item, result, new Audioplayer_1612273375_7d1333d0a3$19(owner),
                new Audioplayer_1612273375_7d1333d0a3$18(owner, item), new Audioplayer_1612273375_7d1333d0a3$17(owner, item));
    }

    static void access$5100(Audioplayer_1612273375_7d1333d0a3 owner) {
        owner.trackInfoText = owner.composeTrackInfo(R.string.track_title, owner.trackTitle,
                R.string.track_genre, owner.trackGenre, R.string.track_url, owner.trackUrl,
                R.string.track_comment, owner.trackComment, R.string.track_icon, owner.iconUrl);
    }

    static void access$5300(Audioplayer_1612273375_7d1333d0a3 owner) {
        owner.trackRequest = null;
    }

    static void access$5500(Audioplayer_1612273375_7d1333d0a3 owner) {
        owner.removeDialog(2);
    }
}

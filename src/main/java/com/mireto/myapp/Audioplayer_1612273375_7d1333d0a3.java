/*
 * Radio player screen: it plugs its PlaylistManager class, key prefix, "radio.xml" and the radio
 * resources into PlaylistActivity, and fills the track-info dialog for a tapped station. Each
 * track request gets a TrackRequestCallback. Its result goes to onTrackResult along with an
 * error-toast handler, a stream-info handler and a metadata listener. The two info handlers close
 * dialog 3 and clear trackRequest. They take the station name and icon from the item, and the
 * title, genre and url from any metadata. They then compose trackInfoText and show a rebuilt
 * dialog 2.
 */
package com.mireto.myapp;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * The radio player screen.
 */
public class Audioplayer_1612273375_7d1333d0a3 extends PlaylistActivity {

    // Track info of the tapped item, set by the callbacks below and shown in dialog 2.
    String lastErrorMessage;
    String stationName;
    String trackTitle;
    String trackGenre;
    String trackUrl;
    String trackComment;
    String iconUrl;
    /**
     * Read by isTrackInfoReady; only the info handlers set it, and always to true.
     */
    boolean trackInfoReady;

    public Audioplayer_1612273375_7d1333d0a3() {
        super(Audioplayer_1612273375_7d1333d0a3_PlaylistManager.class,
                Audioplayer_1612273375_7d1333d0a3_PlaylistManager.getKeyPrefix(), "radio.xml",
                R.string.radio_playlist_id, R.string.radio_playlist_name, R.string.radio_playlist_description,
                R.array.radio_files, R.array.radio_titles, R.array.radio_descriptions, R.array.radio_track_types);
    }

    /**
     * Delegates loading and the current playlist to the manager's static methods.
     */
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
        return new TrackRequestCallback(this, item);
    }

    @Override
    boolean isTrackInfoReady() {
        return trackInfoReady;
    }

    /**
     * The dialog title is the station name, taken from the item and not from the metadata.
     */
    @Override
    String getTrackInfoTitle() {
        return stationName;
    }

    /**
     * Null results are still handed to onTrackResult after a warning with lastErrorMessage, which
     * may be null or left over from an earlier request.
     */
    static void handleTrackResult(Audioplayer_1612273375_7d1333d0a3 owner, AudioItem item, TrackResult result) {
        if (result == null) {
            Log.w("Radio", "No track info for " + item.url + ": " + owner.lastErrorMessage);
        }
        owner.onTrackResult(item, result, new ShowTrackInfoError(owner),
                new ShowStreamInfo(owner, item), new MetadataCallback(owner, item));
    }

    /**
     * The label resources pair with title, genre, url, comment and icon url, in that order.
     */
    static void composeTrackInfoText(Audioplayer_1612273375_7d1333d0a3 owner) {
        owner.trackInfoText = owner.composeTrackInfo(R.string.track_title, owner.trackTitle,
                R.string.track_genre, owner.trackGenre, R.string.track_url, owner.trackUrl,
                R.string.track_comment, owner.trackComment, R.string.track_icon, owner.iconUrl);
    }

    static void forgetTrackRequest(Audioplayer_1612273375_7d1333d0a3 owner) {
        owner.trackRequest = null;
    }

    /**
     * removeDialog drops the cached dialog, so showDialog(2) recreates it with the new
     * trackInfoText.
     */
    static void removeTrackInfoDialog(Audioplayer_1612273375_7d1333d0a3 owner) {
        owner.removeDialog(2);
    }

    static final class TrackRequestCallback implements TrackRequest.TrackRequestListener {
        final Audioplayer_1612273375_7d1333d0a3 outer;
        final AudioItem item;

        TrackRequestCallback(Audioplayer_1612273375_7d1333d0a3 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onResult(TrackResult trackResult) {
            Audioplayer_1612273375_7d1333d0a3.handleTrackResult(outer, item, trackResult);
        }

        @Override
        public final void onError(String message, int errorCode) {
            // Other codes are ignored; a stored message lives on until replaced, even across
            // requests.
            if (errorCode == -3 || errorCode == -1) {
                outer.lastErrorMessage = message;
            }
        }
    }

    static final class MetadataCallback implements MetadataListener {
        final Audioplayer_1612273375_7d1333d0a3 outer;
        final AudioItem item;

        MetadataCallback(Audioplayer_1612273375_7d1333d0a3 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onMetadataReceived(TrackMetadata trackMetadata) {
            outer.removeDialog(3);
            Audioplayer_1612273375_7d1333d0a3.forgetTrackRequest(outer);
            outer.stationName = item.stationName;
            // Metadata supplies the title, genre and url; with none, these become "" so an earlier
            // station's values are not shown.
            if (trackMetadata != null) {
                outer.trackTitle = trackMetadata.title;
                outer.trackGenre = trackMetadata.genre;
                outer.trackUrl = trackMetadata.url;
            } else {
                outer.trackTitle = "";
                outer.trackGenre = "";
                outer.trackUrl = "";
            }
            // The comment is always blank, and the icon always comes from the item.
            outer.trackComment = "";
            outer.iconUrl = item.iconUrl;
            Audioplayer_1612273375_7d1333d0a3.composeTrackInfoText(outer);
            outer.trackInfoReady = true;
            // Called only after the fields are set and trackInfoReady is true, right before
            // showDialog(2).
            Audioplayer_1612273375_7d1333d0a3.removeTrackInfoDialog(outer);
            outer.showDialog(2);
        }
    }

    static final class ShowStreamInfo implements Runnable {
        final Audioplayer_1612273375_7d1333d0a3 outer;
        final AudioItem item;

        ShowStreamInfo(Audioplayer_1612273375_7d1333d0a3 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Audioplayer_1612273375_7d1333d0a3.forgetTrackRequest(outer);
            // Runs before the fields are set, whereas the metadata listener runs removeTrackInfoDialog after them.
            Audioplayer_1612273375_7d1333d0a3.removeTrackInfoDialog(outer);
            outer.stationName = item.stationName;
            // There is no metadata here, so title, genre and url are cleared, while station and
            // icon still come from the item.
            outer.trackTitle = "";
            outer.trackGenre = "";
            outer.trackUrl = "";
            outer.trackComment = "";
            outer.iconUrl = item.iconUrl;
            Audioplayer_1612273375_7d1333d0a3.composeTrackInfoText(outer);
            outer.trackInfoReady = true;
            outer.showDialog(2);
        }
    }

    /**
     * Touches neither trackRequest nor the fields nor trackInfoReady, so an earlier info text is
     * kept.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Audioplayer_1612273375_7d1333d0a3 outer;

        ShowTrackInfoError(Audioplayer_1612273375_7d1333d0a3 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

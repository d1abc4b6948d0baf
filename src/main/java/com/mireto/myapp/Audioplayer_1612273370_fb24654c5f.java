/*
 * Audiobook player screen: it plugs its PlaylistManager class, package prefix, "audiobooks.xml"
 * and the audiobook resources into PlaylistActivity, and builds the track-info dialog for a tapped
 * item. createTrackListener gives each request a TrackRequestCallback. That callback hands the
 * result to onTrackResult together with three handlers: ShowTrackInfoError, ShowStreamInfo and
 * MetadataCallback. Both info handlers close dialog 3, clear trackRequest, fill the track fields
 * from the item and any metadata, compose trackInfoText, set showTrackInfo and show a rebuilt
 * dialog 2; the error handler closes dialog 3 and shows a toast.
 */
package com.mireto.myapp;

import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

/**
 * The audiobook player screen.
 */
public class Audioplayer_1612273370_fb24654c5f extends PlaylistActivity {

    // Track info of the tapped item, set by the callbacks below and shown in dialog 2.
    String trackErrorMessage;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * Read by isTrackInfoReady; both info handlers set it to true, and nothing in this class
     * clears it.
     */
    boolean showTrackInfo;

    public Audioplayer_1612273370_fb24654c5f() {
        super(Audioplayer_1612273370_fb24654c5f_PlaylistManager.class,
                Audioplayer_1612273370_fb24654c5f_PlaylistManager.getPackagePrefix(), "audiobooks.xml",
                R.string.audiobooks_playlist_id, R.string.audiobooks_playlist_name, R.string.audiobooks_playlist_description,
                R.array.audiobook_files, R.array.audiobook_titles, R.array.audiobook_descriptions, R.array.audiobook_track_types);
    }

    /**
     * Loading and the current playlist are delegated to the manager's static methods.
     */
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

    /**
     * Makes one callback per request, holding the item whose title and description the info
     * handlers show.
     */
    @Override
    TrackRequest.TrackRequestListener createTrackListener(AudioItem item) {
        return new TrackRequestCallback(this, item);
    }

    @Override
    boolean isTrackInfoReady() {
        return showTrackInfo;
    }

    @Override
    String getTrackInfoTitle() {
        return trackTitle;
    }

    /**
     * A null result is still passed on. The log adds the last message kept by onError, which is
     * null if no matching error has arrived yet.
     */
    static void handleTrackResult(Audioplayer_1612273370_fb24654c5f owner, AudioItem item, TrackResult result) {
        if (result == null) {
            Log.w("Audiobooks", "No track info for " + item.url + ": " + owner.trackErrorMessage);
        }
        owner.onTrackResult(item, result, new ShowTrackInfoError(owner),
                new ShowStreamInfo(owner, item), new MetadataCallback(owner, item));
    }

    /**
     * Passes five label-value pairs, each string resource followed by its field.
     */
    static void composeTrackInfoText(Audioplayer_1612273370_fb24654c5f owner) {
        owner.trackInfoText = owner.composeTrackInfo(R.string.track_artist, owner.trackArtist,
                R.string.track_album, owner.trackAlbum, R.string.track_genre, owner.trackGenre,
                R.string.track_comment, owner.trackComment, R.string.track_description, owner.trackDescription);
    }

    static void forgetTrackRequest(Audioplayer_1612273370_fb24654c5f owner) {
        owner.trackRequest = null;
    }

    /**
     * Activity.removeDialog discards the cached dialog, so the next showDialog(2) creates it again
     * with the current trackInfoText.
     */
    static void removeTrackInfoDialog(Audioplayer_1612273370_fb24654c5f owner) {
        owner.removeDialog(2);
    }

    static final class TrackRequestCallback implements TrackRequest.TrackRequestListener {
        final Audioplayer_1612273370_fb24654c5f owner;
        final AudioItem item;

        TrackRequestCallback(final Audioplayer_1612273370_fb24654c5f owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onResult(final TrackResult trackResult) {
            Audioplayer_1612273370_fb24654c5f.handleTrackResult(owner, item, trackResult);
        }

        @Override
        public final void onError(final String message, final int errorCode) {
            // Only these two codes keep their message; other codes are dropped, and a kept message
            // stays until it is overwritten.
            if (errorCode == -3 || errorCode == -1) {
                owner.trackErrorMessage = message;
            }
        }
    }

    static final class MetadataCallback implements MetadataListener {
        final Audioplayer_1612273370_fb24654c5f owner;
        final AudioItem item;

        MetadataCallback(final Audioplayer_1612273370_fb24654c5f owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadataReceived(final TrackMetadata trackMetadata) {
            owner.removeDialog(3);
            Audioplayer_1612273370_fb24654c5f.forgetTrackRequest(owner);
            owner.trackTitle = item.title;
            // Without metadata, artist, album and genre become "" rather than keeping an earlier
            // item's values.
            if (trackMetadata != null) {
                owner.trackArtist = trackMetadata.artist;
                owner.trackAlbum = trackMetadata.album;
                owner.trackGenre = trackMetadata.genre;
            } else {
                owner.trackArtist = "";
                owner.trackAlbum = "";
                owner.trackGenre = "";
            }
            // The comment is always empty, and the description always comes from the item.
            owner.trackComment = "";
            owner.trackDescription = item.description;
            Audioplayer_1612273370_fb24654c5f.composeTrackInfoText(owner);
            owner.showTrackInfo = true;
            // Runs after the fields are set and before showDialog(2), so the dialog is rebuilt
            // with the new text.
            Audioplayer_1612273370_fb24654c5f.removeTrackInfoDialog(owner);
            owner.showDialog(2);
        }
    }

    static final class ShowStreamInfo implements Runnable {
        final Audioplayer_1612273370_fb24654c5f owner;
        final AudioItem item;

        ShowStreamInfo(final Audioplayer_1612273370_fb24654c5f owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Audioplayer_1612273370_fb24654c5f.forgetTrackRequest(owner);
            // Here it runs before the fields are set; either way dialog 2 is removed before
            // showDialog, so the shown text is the same.
            Audioplayer_1612273370_fb24654c5f.removeTrackInfoDialog(owner);
            owner.trackTitle = item.title;
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackGenre = "";
            owner.trackComment = "";
            owner.trackDescription = item.description;
            Audioplayer_1612273370_fb24654c5f.composeTrackInfoText(owner);
            owner.showTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Unlike the info handlers, it leaves trackRequest, the track fields and showTrackInfo as they
     * were.
     */
    static final class ShowTrackInfoError implements Runnable {
        final Audioplayer_1612273370_fb24654c5f owner;

        ShowTrackInfoError(final Audioplayer_1612273370_fb24654c5f owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}

/*
 * Robolectric tests of the two player screens, AUDIOBOOKS and RADIO, using the grid that each
 * builds. A first start fills the grid from the app's own tracks and saves a playlist file, and a
 * second start loads that file. Tapping a track opens a dialog or shows a toast, depending on
 * whether the track can be reached. The number of columns follows a setting. A local server
 * answers /song.mp3 and /live, and ShadowMediaMetadataRetriever supplies tags for the song's URL.
 */
package com.mireto.myapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class PlayerScreenTest {
    private static final Class<Audioplayer_1612273370_fb24654c5f> AUDIOBOOKS = Audioplayer_1612273370_fb24654c5f.class;
    private static final Class<Audioplayer_1612273375_7d1333d0a3> RADIO = Audioplayer_1612273375_7d1333d0a3.class;
    private final Host host = new Host();
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        server = Host.serve("/song.mp3", "audio/mpeg", new byte[100], "/live", "audio/mpeg", new byte[100]);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * setup takes a new activity through create, start and resume; the wait needs exactly the
     * given number of children and times out after 20 s otherwise.
     */
    private RecyclerView start(Class<? extends Activity> screen, int items) {
        RecyclerView grid = Robolectric.buildActivity(screen).setup().get().findViewById(R.id.grid);
        host.await(() -> grid.getChildCount() == items);
        return grid;
    }

    private void startsEmptyThenLoadsTheSavedPlaylist(Class<? extends Activity> screen, String file, int tracks, String first) {
        // The first start has no saved file, so its items come from the app's resources; the
        // playlist file it saves is waited for before the screen is built again.
        start(screen, tracks);
        host.await(() -> host.app.getFileStreamPath(file).exists());
        RecyclerView grid = start(screen, tracks);
        // findViewById returns the first item_title in the grid, which is checked against the
        // first track's name.
        assertEquals(first, ((TextView) grid.findViewById(R.id.item_title)).getText().toString());
    }

    @Test
    public void audiobooksExpandTheAppsTracksThenLoadTheSavedPlaylist() {
        startsEmptyThenLoadsTheSavedPlaylist(AUDIOBOOKS, "audiobooks.xml", 5, "Chapter 1");
        // Once the saved playlist is loaded, the stored status reads FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1612273370_fb24654c5f_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void radioExpandsTheAppsTracksThenLoadsTheSavedPlaylist() {
        startsEmptyThenLoadsTheSavedPlaylist(RADIO, "radio.xml", 3, "News");
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1612273375_7d1333d0a3_PlaylistManager.readStatus(host.app));
    }

    private static AudioItem item(String url, String title, String type) {
        AudioItem item = new AudioItem();
        item.url = url;
        item.title = title;
        // The description is built from the title, so "Song" becomes "Song notes", as the expected
        // dialog text shows.
        item.description = title + " notes";
        item.type = type;
        item.stationName = "Station";
        item.iconUrl = "http://localhost/icon.png";
        return item;
    }

    /**
     * Taps a tagged track, a stream and a track that can't be reached, and returns the title and
     * text of each dialog 2, then the toast.
     */
    private String tapEachTrack(Class<? extends Activity> screen, String file) throws IOException {
        String song = Host.url(server, "/song.mp3");
        int closedPort;
        // A port that was just bound and released; the third track points at it, so nothing
        // answers there.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        Playlist playlist = new Playlist("p", "Station");
        playlist.tracks.add(item(song, "Song", "file"));
        playlist.tracks.add(item(Host.url(server, "/live"), "Live", "stream"));
        playlist.tracks.add(item("http://127.0.0.1:" + closedPort + "/gone.mp3", "Gone", "file"));
        // Saved under the name that the screen loads on start, so the grid shows these three
        // tracks in place of the app's own.
        new Playlist.PlaylistLoader(playlist).save(host.app, file);
        // Tags are registered only for the song's URL; the stream and the unreachable track have
        // none.
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        RecyclerView grid = start(screen, 3);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < 2; i++) {
            grid.getChildAt(i).performClick();
            // ProgressDialog is a subclass of AlertDialog, so it is excluded to skip the progress
            // dialog shown while the info is fetched.
            host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            shown.append(shadowOf(dialog).getTitle()).append(": ").append(shadowOf(dialog).getMessage()).append("\n");
            // Dismissing matters: the next wait needs the latest dialog to be showing, so this one
            // cannot satisfy it again.
            dialog.dismiss();
        }
        grid.getChildAt(2).performClick();
        host.await(() -> ShadowToast.getLatestToast() != null);
        return shown.append(ShadowToast.getTextOfLatestToast()).toString();
    }

    @Test
    public void audiobooksShowTrackInfo() throws IOException {
        // In AUDIOBOOKS the dialog title is the track title and the text lists artist, genre and
        // description; the stream shows only its description, and the unreachable track gives the
        // toast.
        assertEquals("Song: Artist: Singer\nGenre: Jazz\nDescription: Song notes\n"
                        + "Live: Description: Live notes\n"
                        + "Unable to get track info",
                tapEachTrack(AUDIOBOOKS, "audiobooks.xml"));
    }

    @Test
    public void radioShowsTrackInfo() throws IOException {
        // In RADIO the dialog title is the station name and the text lists tag title, genre, URL
        // and icon; the stream shows only the icon.
        assertEquals("Station: Title: Tagged title\nGenre: Jazz\nURL: " + Host.url(server, "/song.mp3")
                        + "\nIcon: http://localhost/icon.png\n"
                        + "Station: Icon: http://localhost/icon.png\n"
                        + "Unable to get track info",
                tapEachTrack(RADIO, "radio.xml"));
    }

    @Test
    public void theGridFitsItsColumnsToItsWidthOnlyWhenTheSettingIsOn() {
        RecyclerView grid = start(AUDIOBOOKS, 5);
        // With the setting on by default the grid has 3 spans, and taking it out of its parent and
        // putting it back keeps that count.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        ViewGroup parent = (ViewGroup) grid.getParent();
        parent.removeView(grid);
        parent.addView(grid);
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        PreferenceManager.getDefaultSharedPreferences(host.app).edit()
                .putBoolean(host.app.getString(R.string.pref_fit_columns_key), false).commit();
        grid = start(AUDIOBOOKS, 5);
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
    }
}

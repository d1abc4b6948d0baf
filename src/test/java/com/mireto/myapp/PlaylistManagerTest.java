/*
 * Runs the same EXPAND, SAVE, LOAD and CANCEL scenarios against three PlaylistManager service
 * classes, each described by a Manager record. Actions and broadcasts use each class's own prefix,
 * read through a differently named static getter, while every extra uses the shared EXTRA prefix.
 * Each intent goes through Host, and the test waits for the broadcast named prefix + "broadcast."
 * + event. Each manager's current playlist is static state, read and set through method
 * references, which lets a test clear it before a load or a save.
 */
package com.mireto.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Service;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Unlike the action and broadcast prefix, this extra prefix is the same for all three
     * managers.
     */
    private static final String EXTRA = "com.mireto.myapp.PlaylistManager.extra.";
    private final Host host = new Host();

    /** One manager's names: its class, its action and broadcast prefix, and its current playlist. */
    private static final class Manager {
        final Class<? extends Service> type;
        final String prefix;
        final Supplier<Playlist> current;
        final Consumer<Playlist> setCurrent;

        Manager(Class<? extends Service> type, String prefix, Supplier<Playlist> current, Consumer<Playlist> setCurrent) {
            this.type = type;
            this.prefix = prefix;
            this.current = current;
            this.setCurrent = setCurrent;
        }
    }

    private static final Manager M1353 = new Manager(Audioplayer_1612273353_eca15118fc_PlaylistManager.class,
            Audioplayer_1612273353_eca15118fc_PlaylistManager.getPrefix(),
            Audioplayer_1612273353_eca15118fc_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1612273353_eca15118fc_PlaylistManager::setCurrentPlaylist);
    private static final Manager M1370 = new Manager(Audioplayer_1612273370_fb24654c5f_PlaylistManager.class,
            Audioplayer_1612273370_fb24654c5f_PlaylistManager.getPackagePrefix(),
            Audioplayer_1612273370_fb24654c5f_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1612273370_fb24654c5f_PlaylistManager::setCurrentPlaylist);
    private static final Manager M1375 = new Manager(Audioplayer_1612273375_7d1333d0a3_PlaylistManager.class,
            Audioplayer_1612273375_7d1333d0a3_PlaylistManager.getKeyPrefix(),
            Audioplayer_1612273375_7d1333d0a3_PlaylistManager::getCurrentPlaylist,
            Audioplayer_1612273375_7d1333d0a3_PlaylistManager::setCurrentPlaylist);

    /**
     * Explicit intent to the manager's class; FILENAME may be null, as it is for CANCEL.
     */
    private Intent intent(Manager manager, String action, String file) {
        return new Intent(manager.prefix + "action." + action, null, host.app, manager.type)
                .putExtra(EXTRA + "FILENAME", file);
    }

    private Intent expand(Manager manager, String file) {
        // The root is made current before expanding; the expanded tracks take its name as their
        // stationName, so the third track has "Books".
        manager.setCurrent.accept(root());
        return intent(manager, "EXPAND", file)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.audiobook_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.audiobook_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.audiobook_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.audiobook_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private static Playlist root() {
        Playlist root = new Playlist("books", "Books");
        root.description = "All the books";
        root.author = "Anon";
        root.imageUrl = "http://localhost/cover.png";
        return root;
    }

    /** Runs the intent and returns the first broadcast of the manager's event that follows. */
    private Intent run(Manager manager, Intent intent, String event) {
        // The receiver is registered before the intent is started, so a broadcast sent during the
        // start is not missed; only the first one is returned.
        List<Intent> received = host.record(manager.prefix + "broadcast." + event);
        host.start(intent);
        host.await(() -> !received.isEmpty());
        return received.get(0);
    }

    /** Expands and saves, loads the file back, then saves with no current playlist. */
    private void expandsSavesLoadsAndRefusesToSaveNothing(Manager manager) {
        // One file per class, named after its simple name with ".xml" added.
        String file = manager.type.getSimpleName() + ".xml";
        Intent expand = expand(manager, file);
        List<Intent> expanded = host.record(manager.prefix + "broadcast.PLAYLIST_EXPANDED");
        run(manager, expand, "PLAYLIST_SAVED");
        assertEquals(1, expanded.size());
        Playlist saved = manager.current.get();
        // The five entries of the resource arrays become five tracks, and the same object becomes
        // AudioService.playlist.
        assertEquals(5, saved.tracks.size());
        assertSame(saved, AudioService.playlist);
        assertEquals("Chapter 3", saved.tracks.get(2).title);
        assertEquals("Books", saved.tracks.get(2).stationName);

        // The current playlist is cleared so the loaded one must be a new object read from the
        // file, with the id "books" reported in PLAYLIST_ID.
        manager.setCurrent.accept(null);
        Intent loaded = run(manager, intent(manager, "LOAD", file), "PLAYLIST_LOADED");
        assertEquals("books", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist read = manager.current.get();
        assertNotSame(saved, read);
        assertEquals(describe(saved), describe(read));

        // With no current playlist, SAVE reports ERROR with the status ERROR_SAVING.
        manager.setCurrent.accept(null);
        Intent error = run(manager, intent(manager, "SAVE", file), "ERROR");
        assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
    }

    /**
     * One line for the playlist and one for each track, with fields joined by "|"; String.join
     * writes a null field as "null", so two nulls still compare equal.
     */
    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder(String.join("|", playlist.id, playlist.name, playlist.description,
                playlist.author, playlist.language, playlist.imageUrl, playlist.category));
        for (AudioItem item : playlist.tracks) {
            text.append('\n').append(String.join("|", item.url, item.title, item.description, item.type,
                    item.stationName, item.iconUrl));
        }
        return text.toString();
    }

    @Test
    public void manager1353ExpandsSavesLoadsAndRefusesToSaveNothing() {
        expandsSavesLoadsAndRefusesToSaveNothing(M1353);
    }

    @Test
    public void manager1370ExpandsSavesLoadsAndRefusesToSaveNothing() {
        expandsSavesLoadsAndRefusesToSaveNothing(M1370);
    }

    @Test
    public void manager1375ExpandsSavesLoadsAndRefusesToSaveNothing() {
        expandsSavesLoadsAndRefusesToSaveNothing(M1375);
    }

    @Test
    public void aMissingFileIsNotFoundAndThatStatusIsStored() {
        // After NOT_FOUND, the stored status reads NOT_FOUND and the manager reports it is neither
        // loading nor expanding.
        Intent notLoaded = run(M1370, intent(M1370, "LOAD", "missing.xml"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.NOT_FOUND, Audioplayer_1612273370_fb24654c5f_PlaylistManager.readStatus(host.app));
        assertFalse(Audioplayer_1612273370_fb24654c5f_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void aFileThatCannotBeReadIsAnErrorInEachManager() throws IOException {
        try (OutputStream out = host.app.openFileOutput("broken.xml", Context.MODE_PRIVATE)) {
            // A truncated start tag; each of the three managers must report ERROR_LOADING for the
            // same file.
            out.write("<playlist id=".getBytes());
        }
        for (Manager manager : new Manager[] {M1353, M1370, M1375}) {
            Intent notLoaded = run(manager, intent(manager, "LOAD", "broken.xml"), "PLAYLIST_NOT_LOADED");
            assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
        }
        assertFalse(Audioplayer_1612273370_fb24654c5f_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void aFileOlderThanTheMaxAgeIsStale() throws InterruptedException {
        run(M1375, expand(M1375, "old.xml"), "PLAYLIST_SAVED");
        // The file is at least 20 ms old when the load asks for at most 10 ms (a long extra), so
        // 20 > 10 makes it STALE.
        Thread.sleep(20);
        Intent load = intent(M1375, "LOAD", "old.xml").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
        assertEquals("STALE", run(M1375, load, "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void cancelStopsAnExpansion() {
        List<Intent> errors = host.record(M1353.prefix + "broadcast.ERROR");
        // Both starts reach the manager before await runs the looper; the expansion must end as
        // CANCELLED_EXPANDING and save no file, even with SAVE_AFTER_EXPANDING set.
        host.start(expand(M1353, "cancelled.xml"));
        host.start(intent(M1353, "CANCEL", null));
        host.await(() -> !errors.isEmpty());
        assertEquals("CANCELLED_EXPANDING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(host.app.getFileStreamPath("cancelled.xml").exists());
    }
}

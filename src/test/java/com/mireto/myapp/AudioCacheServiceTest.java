/*
 * Robolectric tests for AudioCacheService and AudioCacheMap that download from a local HttpServer
 * and check the service's items, its broadcasts and the cache files it writes. Each test drives
 * the service through Host: intents go to the one service instance that setUp created, and
 * Host.await turns the main looper until an item status or a recorded broadcast shows the expected
 * result. The slow endpoint stops halfway until the release latch is counted down, which lets a
 * test act while a download is still running. Cache files are read and written with
 * AudioCacheMap.read and write on the app's private files.
 */
package com.mireto.myapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.mireto.myapp.CacheItem.ItemStatus;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's local broadcast actions; tests append the event name, so DOWNLOADED
     * becomes EVENT + "DOWNLOADED".
     */
    private static final String EVENT = "com.mireto.myapp.AudioCache.broadcast.";
    private final Host host = new Host();
    /**
     * One count, so a single countDown frees the slow handler; tearDown also counts down, so a
     * test that never releases it does not leave the handler blocked for up to 20 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;
    private String track;
    private String slow;

    @Before
    public void setUp() throws IOException {
        // Arguments come in triples of path, content type and body: a 20000-byte track and a small
        // HTML page.
        server = Host.serve("/track.mp3", "audio/mpeg", new byte[20000], "/page.html", "text/html", "<html/>".getBytes());
        // Sends half of its bytes, then waits for the test to release the rest.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Declares the full 20000 bytes, so the client sees a fixed-length body that stalls
            // after its first half rather than one that ends early.
            exchange.sendResponseHeaders(200, 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[10000]);
                out.flush();
                // If the latch is never released, await gives up after 20 s without throwing, and
                // the second half is written anyway.
                release.await(20, TimeUnit.SECONDS);
                out.write(new byte[10000]);
            } catch (InterruptedException | IOException e) {
                // The client went away.
            }
        });
        // URLs carry the port the server was bound to, which changes from run to run.
        track = Host.url(server, "/track.mp3");
        slow = Host.url(server, "/slow.mp3");
        // Host keeps this controller, so intents passed to host.start reach this same instance and
        // getItem reads the state they changed.
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
    }

    /**
     * Explicit intent for the service: the action is the fixed prefix plus the name, and the key
     * goes in FROM_URI; SAVE_CACHE passes a null key.
     */
    private Intent action(String name, String key) {
        return new Intent("com.mireto.myapp.AudioCache.action." + name, null, host.app, AudioCacheService.class)
                .putExtra("com.mireto.myapp.extra.FROM_URI", key);
    }

    /**
     * Waiting for DOWNLOADING on the slow URL leaves the transfer held at 10000 bytes, which the
     * cancel and cache-switch tests depend on.
     */
    private void download(String key, ItemStatus until) {
        host.start(action("DOWNLOAD", key));
        host.await(() -> service.getItem(key).status == until);
    }

    private AudioCacheMap readFile(String name) throws IOException {
        try (FileInputStream in = host.app.openFileInput(name)) {
            return AudioCacheMap.read(in);
        }
    }

    private void writeFile(String name, String cachedKey) throws IOException {
        // Capacity 10 and no eviction callback; the map holds one entry, marked cached.
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setCached(cachedKey, true);
        try (OutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Test
    public void downloadsIntoTheCacheAndSavesIt() throws IOException {
        // A cache is selected first so the finished download has a file to be saved into.
        service.selectCache("download.cache");
        List<Intent> downloaded = host.record(EVENT + "DOWNLOADED");
        download(track, ItemStatus.DOWNLOADED);
        // The file is waited for as well as the broadcast, because the save is not required to be
        // done by the time DOWNLOADED arrives.
        host.await(() -> !downloaded.isEmpty() && host.app.getFileStreamPath("download.cache").exists());
        // The downloaded file has to hold all 20000 bytes that the server sent.
        assertEquals(20000, new File(service.getFilePath(track)).length());
        assertTrue(service.isCached(track));
        assertEquals(service.getFilePath(track), downloaded.get(0).getStringExtra("com.mireto.myapp.extra.TO_PATH"));
        assertTrue(readFile("download.cache").isCached(track));
        // After the download the service is expected to have left the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void anItemAlreadyCachedIsNotDownloadedAgain() {
        download(track, ItemStatus.DOWNLOADED);
        List<Intent> already = host.record(EVENT + "ALREADY_IN_CACHE");
        // A second DOWNLOAD for a key already cached is expected to answer ALREADY_IN_CACHE and to
        // leave no other service start pending.
        host.start(action("DOWNLOAD", track));
        host.await(() -> !already.isEmpty());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void cancelsARunningDownload() {
        download(slow, ItemStatus.DOWNLOADING);
        String path = service.getFilePath(slow);
        service.cancelDownload(slow);
        // Any services the cancel started are delivered before the server is let go.
        host.await(() -> shadowOf(host.app).peekNextStartedService() == null);
        // Releasing the second half unblocks the download thread, so it can notice the cancel and
        // end.
        release.countDown();
        host.await(() -> service.getItem(slow).status == ItemStatus.CANCELLED);
        // The partial file must be removed as well as the cached flag.
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(slow));
    }

    @Test
    public void deletesACachedFile() {
        download(track, ItemStatus.DOWNLOADED);
        String path = service.getFilePath(track);
        List<Intent> deleted = host.record(EVENT + "DELETED");
        assertTrue(service.deleteCache(track));
        host.await(() -> !deleted.isEmpty());
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(track));
    }

    @Test
    public void savesACacheFileAndLoadsItBack() {
        service.selectCache("saved.cache");
        // The item is flagged and marked DOWNLOADED without any download, so only the save and
        // load paths are exercised.
        service.setItemFlag(track, true);
        service.setStatus(track, ItemStatus.DOWNLOADED);
        List<Intent> saved = host.record(EVENT + "SAVED");
        host.start(action("SAVE_CACHE", null).putExtra("com.mireto.myapp.extra.FILENAME", "saved.cache"));
        host.await(() -> !saved.isEmpty());

        // Sets the static entry for this name to null; the reader is a separate instance from a
        // second Host, which shares the Application but not the services, so what it reports after
        // LOADED is what selectCache restored.
        AudioCacheService.putCache("saved.cache", null);
        Host other = new Host();
        AudioCacheService reader = other.service(AudioCacheService.class);
        List<Intent> loaded = other.record(EVENT + "LOADED");
        reader.selectCache("saved.cache");
        other.await(() -> !loaded.isEmpty());
        assertTrue(reader.isCached(track));
        assertEquals(ItemStatus.DOWNLOADED, reader.getItem(track).status);
    }

    @Test
    public void mergesAnOldCacheFileIntoTheSelectedOneAndDeletesIt() throws IOException {
        // old.cache holds the track as cached; new.cache does not exist yet.
        writeFile("old.cache", track);
        service.selectCache("new.cache");
        List<Intent> loaded = host.record(EVENT + "LOADED");
        service.loadCacheFile("old.cache");
        host.await(() -> !loaded.isEmpty() && !host.app.getFileStreamPath("old.cache").exists());
        assertTrue(service.isCached(track));
        // After merging, the service records old.cache as not found in its preferences, and the
        // second loadCacheFile is expected to start no service.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old.cache", false));
        service.loadCacheFile("old.cache");
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void entriesGatheredBeforeTheFirstCacheIsSelectedJoinIt() throws IOException {
        writeFile("chosen.cache", slow);
        // Flagged before any cache is selected; it must still be cached both right after
        // selectCache and after the file's entries are loaded.
        service.setItemFlag(track, true);
        List<Intent> loaded = host.record(EVENT + "LOADED");
        service.selectCache("chosen.cache");
        assertTrue(service.isCached(track));
        host.await(() -> !loaded.isEmpty());
        assertTrue(service.isCached(track));
        assertTrue(service.isCached(slow));
    }

    @Test
    public void aChangeMadeWhileTheCacheIsSavedIsSavedNextTime() throws Exception {
        // busy.cache does not exist, so selecting it gives an ERROR broadcast; the test waits for
        // that first so the later steps start from a loaded, empty cache.
        List<Intent> notFound = host.record(EVENT + "ERROR");
        service.selectCache("busy.cache");
        host.await(() -> !notFound.isEmpty());
        service.setItemFlag(track, true);
        List<Intent> saved = host.record(EVENT + "SAVED");
        host.start(action("SAVE_CACHE", null));
        // The saver intent is taken off the queue here, so await does not deliver it and the test
        // can run it itself.
        Intent save = shadowOf(host.app).getNextStartedService();
        // The saver writes the file here, and the item changes while its SAVED waits on the looper.
        Robolectric.buildIntentService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        // The pause puts the status change on a later clock millisecond than the file that was
        // just written.
        Thread.sleep(2);
        service.setStatus(track, ItemStatus.ERROR);
        host.await(() -> saved.size() == 1);
        // With ONLY_IF_CHANGED the second save must still write, because the ERROR status came
        // after the first save; the file then has ERROR.
        host.start(action("SAVE_CACHE", null).putExtra("com.mireto.myapp.extra.ONLY_IF_CHANGED", true));
        host.await(() -> saved.size() == 2);
        assertEquals(ItemStatus.ERROR, readFile("busy.cache").getStatus(track));
    }

    @Test
    public void aDownloadEndingAfterItsCacheWasLeftUpdatesThatCacheFile() throws IOException {
        service.selectCache("first.cache");
        download(slow, ItemStatus.DOWNLOADING);
        List<Intent> downloaded = host.record(EVENT + "DOWNLOADED");
        // The download keeps running into first.cache while second.cache becomes the selected one.
        service.selectCache("second.cache");
        release.countDown();
        host.await(() -> !downloaded.isEmpty());
        AudioCacheMap first = readFile("first.cache");
        // The finished download must be recorded in first.cache, and the selected cache must not
        // know the item.
        assertTrue(first.isCached(slow));
        assertEquals(ItemStatus.DOWNLOADED, first.getStatus(slow));
        assertFalse(service.hasItem(slow));
    }

    @Test
    public void anHtmlReplyIsAnError() {
        List<Intent> errors = host.record(EVENT + "ERROR");
        String page = Host.url(server, "/page.html");
        download(page, ItemStatus.ERROR);
        host.await(() -> !errors.isEmpty());
        // The reply is 200 but text/html, so it must end in ERROR whose FILE extra names that
        // type, with no file left behind.
        assertTrue(errors.get(0).getStringExtra("com.mireto.myapp.extra.FILE").contains("text/html"));
        assertFalse(new File(service.getFilePath(page)).exists());
    }

    @Test
    public void theLeastRecentlyUsedItemPastTheCapacityIsEvictedWithItsFile() throws IOException {
        List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (key, path, success) -> deleted.add(key + " " + success));
        // The map writes its files into this directory, which has to exist before createNewFile.
        new File(map.getDirectory()).mkdirs();
        for (String key : new String[] {"http://h/a.mp3", "http://h/b.mp3"}) {
            map.setFileName(key, map.createFileName(key));
            map.setCached(key, true);
            assertTrue(new File(map.getFilePath(key)).createNewFile());
        }
        String bPath = map.getFilePath("http://h/b.mp3");
        map.getItem("http://h/a.mp3");
        map.setStatus("http://h/c.mp3", ItemStatus.QUEUED);
        assertEquals(List.of("http://h/b.mp3 true"), deleted);
        assertFalse(new File(bPath).exists());
        assertTrue(map.hasItem("http://h/a.mp3"));
        // a's file is still held by the map and is removed by hand.
        new File(map.getFilePath("http://h/a.mp3")).delete();
    }
}

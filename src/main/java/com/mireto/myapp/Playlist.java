/*
 * Holds a playlist's details and track list, with two helpers around it: PlaylistExpander fills a
 * new playlist from parallel arrays, one track per index, and PlaylistLoader reads or writes a
 * playlist as an XML file in the app's private storage. Each helper keeps a volatile state that
 * another thread can set to cancelled. Their synchronized checks at the start and end of a run
 * never overwrite that state, and the track loops test it on every pass, so a cancel stops the
 * work after the current track. A saved playlist loaded back keeps its fields and tracks; null
 * fields leave no attribute in the file and read back as null.
 */
package com.mireto.myapp;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String description;
    public String author;
    public String language;
    public String imageUrl;
    public String category;
    /**
     * The list is final and only added to, so the expander and loader fill it in place.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds a playlist with one track for each entry of the given arrays.
     */
    public static class PlaylistExpander {
        /**
         * PENDING until the first addTracks, RUNNING while it adds, and DONE after a run that was
         * not cancelled; once CANCELLED, no method changes the state again.
         */
        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * build copies these fields into the playlist, but addTracks also reads imageUrl, so it
         * must be set before adding for the tracks to get the icon.
         */
        public String description;
        public String language;
        public String author;
        public String imageUrl;
        public String category;
        private final Playlist playlist;
        /**
         * Volatile so that the track loop sees a cancel from another thread without taking the
         * lock.
         */
        private volatile State state = State.PENDING;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * Adds one track per index of the arrays, until done or cancelled. Each track is named after
         * the playlist as its station and takes the playlist's image as its icon.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // The lock makes the cancelled check and the switch to RUNNING one step, so a cancel
            // cannot land between them and be overwritten.
            synchronized (this) {
                if (state == State.CANCELLED)
                    return this;
                state = State.RUNNING;
            }
            // The state is tested before each track, and tracks already added stay: with three
            // files and a cancel during the second pass, the playlist keeps two tracks. The other
            // arrays must be at least as long as files, or ArrayIndexOutOfBoundsException is
            // thrown.
            for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                AudioItem item = new AudioItem();
                item.url = files[i];
                item.title = titles[i];
                item.description = descriptions[i];
                item.type = trackTypes[i];
                item.stationName = playlist.name;
                // Takes imageUrl as it is now; setting it later changes only playlist.imageUrl,
                // through build.
                item.iconUrl = imageUrl;
                playlist.tracks.add(item);
            }
            // Only RUNNING becomes DONE, so a cancel during the loop stays visible; calling
            // addTracks again after DONE runs once more and appends.
            synchronized (this) {
                if (state == State.RUNNING)
                    state = State.DONE;
            }
            return this;
        }

        /**
         * Copies the detail fields on each call and returns the same instance, so a later
         * addTracks still changes a playlist already returned.
         */
        public Playlist build() {
            playlist.description = description;
            playlist.language = language;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.category = category;
            return playlist;
        }

        public synchronized void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Loads a playlist from, or saves one to, one of the app's XML files, which also holds the
     * time it was saved.
     */
    public static class PlaylistLoader {
        public enum PlaylistLoaderState { READY, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Public, so a caller cancels by setting CANCELLED directly; begin and end leave that
         * value in place.
         */
        public volatile PlaylistLoaderState state = PlaylistLoaderState.READY;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long lastModified;
        /**
         * The playlist to save, or the one a load produced; null with the no-argument constructor
         * until a load reaches the end of its loop.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a missing file throws FileNotFoundException, a malformed one leaves the
         * loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            // When already cancelled, returns without opening the file.
            if (!begin(PlaylistLoaderState.LOADING))
                return;
            try (InputStream in = context.openFileInput(filename)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, "UTF-8");
                // nextTag skips the XML declaration and whitespace to the root element; require
                // throws XmlPullParserException unless it is a playlist element, and the catch
                // turns that into FAILED.
                parser.nextTag();
                parser.require(XmlPullParser.START_TAG, null, "playlist");
                Playlist loaded = new Playlist(parser.getAttributeValue(null, "id"), parser.getAttributeValue(null, "name"));
                loaded.description = parser.getAttributeValue(null, "description");
                loaded.author = parser.getAttributeValue(null, "author");
                loaded.language = parser.getAttributeValue(null, "language");
                loaded.imageUrl = parser.getAttributeValue(null, "imageUrl");
                loaded.category = parser.getAttributeValue(null, "category");
                // Without a saved attribute, parseLong gets null and throws NumberFormatException,
                // so the load fails and no playlist is stored; save always writes this attribute.
                lastModified = Long.parseLong(parser.getAttributeValue(null, "saved"));
                // At the closing playlist tag nextTag returns END_TAG and the loop ends.
                while (parser.nextTag() == XmlPullParser.START_TAG && !isCancelled()) {
                    parser.require(XmlPullParser.START_TAG, null, "track");
                    AudioItem item = new AudioItem();
                    item.url = parser.getAttributeValue(null, "url");
                    item.title = parser.getAttributeValue(null, "title");
                    item.description = parser.getAttributeValue(null, "description");
                    item.type = parser.getAttributeValue(null, "type");
                    item.stationName = parser.getAttributeValue(null, "stationName");
                    item.iconUrl = parser.getAttributeValue(null, "iconUrl");
                    loaded.tracks.add(item);
                    // Steps to the track's end tag, since save writes each track as an empty
                    // element.
                    parser.nextTag();
                }
                // After a cancelled loop this still stores the tracks read so far, while the state
                // stays CANCELLED.
                playlist = loaded;
                end(PlaylistLoaderState.DONE);
            } catch (XmlPullParserException | NumberFormatException e) {
                e.printStackTrace();
                end(PlaylistLoaderState.FAILED);
            }
        }

        /**
         * The context is not used; returns whatever playlist the loader holds, possibly null.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Needs a playlist from the constructor or an earlier load; with none, playlist.id throws
         * NullPointerException.
         */
        public void save(Context context, String filename) throws IOException {
            if (!begin(PlaylistLoaderState.SAVING))
                return;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                XmlSerializer serializer = Xml.newSerializer();
                serializer.setOutput(out, "UTF-8");
                serializer.startDocument("UTF-8", true);
                serializer.startTag(null, "playlist");
                attribute(serializer, "id", playlist.id);
                attribute(serializer, "name", playlist.name);
                attribute(serializer, "description", playlist.description);
                attribute(serializer, "author", playlist.author);
                attribute(serializer, "language", playlist.language);
                attribute(serializer, "imageUrl", playlist.imageUrl);
                attribute(serializer, "category", playlist.category);
                // The write time in milliseconds, which load reads back into lastModified.
                attribute(serializer, "saved", Long.toString(System.currentTimeMillis()));
                for (AudioItem item : playlist.tracks) {
                    serializer.startTag(null, "track");
                    attribute(serializer, "url", item.url);
                    attribute(serializer, "title", item.title);
                    attribute(serializer, "description", item.description);
                    attribute(serializer, "type", item.type);
                    attribute(serializer, "stationName", item.stationName);
                    attribute(serializer, "iconUrl", item.iconUrl);
                    serializer.endTag(null, "track");
                }
                serializer.endTag(null, "playlist");
                serializer.endDocument();
                end(PlaylistLoaderState.DONE);
            } catch (IOException e) {
                // FAILED is recorded before the exception is rethrown, so the state reflects the
                // failure whatever the caller does with it.
                end(PlaylistLoaderState.FAILED);
                throw e;
            }
        }

        /**
         * Skipping nulls leaves the attribute out, and getAttributeValue then reads it back as
         * null.
         */
        private static void attribute(XmlSerializer serializer, String name, String value) throws IOException {
            if (value != null) {
                serializer.attribute(null, name, value);
            }
        }

        /** Enters the given state unless the loader was cancelled first. */
        private synchronized boolean begin(PlaylistLoaderState running) {
            if (state == PlaylistLoaderState.CANCELLED)
                return false;
            state = running;
            return true;
        }

        /**
         * Sets the result unless a cancel arrived during the run.
         */
        private synchronized void end(PlaylistLoaderState result) {
            if (state != PlaylistLoaderState.CANCELLED)
                state = result;
        }

        public boolean isLoading() {
            return state == PlaylistLoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistLoaderState.SAVING;
        }

        public boolean isCancelled() {
            return state == PlaylistLoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistLoaderState.FAILED;
        }
    }
}

/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread. It
 * records progress as a PlaylistStatus both in a field and in SharedPreferences, and announces
 * each outcome through local broadcasts. The static current playlist links the steps: a successful
 * load or expand sets it just before broadcasting, and expand and save read it, so an expand needs
 * a playlist loaded or set first. A cancel request is acted on in onStartCommand on the main
 * thread. It flips volatile flags and marks the active loader or expander cancelled, and the
 * worker checks these after each long step.
 */
package com.mireto.myapp;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1612273370_fb24654c5f_PlaylistManager extends IntentService {
    private static final String PACKAGE = "com.mireto.myapp.Audioplayer_1612273370_fb24654c5f";
    private static final String MANAGER_NAME = PACKAGE + ".PlaylistManager";
    private static final String EXTRA_PREFIX = "com.mireto.myapp.PlaylistManager";
    /**
     * Same string as MANAGER_NAME, so readStatus, which uses this name, and storeStatus, which
     * passes MANAGER_NAME, open the same preferences file.
     */
    private static final String PREFS_NAME = MANAGER_NAME;
    private static final String PREF_KEY_STATUS = "STATUS";
    private static final String BC_ACTION_PLAYLIST_LOADED = MANAGER_NAME + ".broadcast.PLAYLIST_LOADED";
    private static final String BC_ACTION_PLAYLIST_NOT_LOADED = MANAGER_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BC_ACTION_PLAYLIST_EXPANDED = MANAGER_NAME + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BC_ACTION_PLAYLIST_SAVED = MANAGER_NAME + ".broadcast.PLAYLIST_SAVED";
    private static final String BC_ACTION_ERROR = MANAGER_NAME + ".broadcast.ERROR";
    private static final String ACTION_LOAD = MANAGER_NAME + ".action.LOAD";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String ACTION_CANCEL = MANAGER_NAME + ".action.CANCEL";
    private static final String ACTION_EXPAND = MANAGER_NAME + ".action.EXPAND";
    private static final String ACTION_SAVE = MANAGER_NAME + ".action.SAVE";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; it applies only when a load intent carries no
     * max-age extra, and intents from buildLoadIntent always carry 0.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Shared by every service instance and caller in the process; the broadcast methods set it
     * just before sending, and the expand and save actions read it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last written to preferences by this instance; broadcastError reads this
     * field, so setStatus must run before it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by the worker, and never reset within
     * an instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so that onStartCommand and onDestroy can cancel whichever loader or expander
     * the worker is currently using.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;


    public Audioplayer_1612273370_fb24654c5f_PlaylistManager() {
        super("Audioplayer_1612273370_fb24654c5f_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the saved playlist however old it is.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1612273370_fb24654c5f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * These checks read the stored status, not a live service, so they report whatever was written
     * last, even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status is stored; Enum.valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus rv = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_KEY_STATUS)) {
            rv = PlaylistStatus.valueOf(prefs.getString
                    (PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return rv;
    }

    /**
     * Every action and broadcast string built from MANAGER_NAME starts with this prefix.
     */
    public static String getPackagePrefix() {
        return (MANAGER_NAME + ".");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While the status is SAVING the loader is left as it is, so a save in progress is not marked
     * cancelled when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null &&
                (loader.isLoading() || loader.isSaving())) {
            loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * IntentService calls this on its worker thread with one queued intent at a time, so requests
     * never overlap within an instance.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty filename ends the load with ERROR_LOADING and an error broadcast
                // that has no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after loadPlaylist returns and overrides the status
                    // it stored, so a cancelled load reports CANCELLED_LOADING even when a
                    // playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        // The status here is the one loadPlaylist stored (NOT_FOUND, STALE or
                        // ERROR_LOADING), or still LOADING if it stored none.
                        broadcastPlaylistNotLoaded(status, filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // The id is captured early because the error broadcasts below need it whichever
                // branch runs.
                final String basePlaylistId = basePlaylist.id;
                // An absent extra yields 0, which is not a valid resource id, so getStringArray
                // with it throws Resources.NotFoundException.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename =
                        intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty filename disables saving; a null filename passes this test, but
                // savePlaylist then rejects it and broadcasts ERROR_SAVING.
                final boolean saveAfterExpanding =
                        (!"".equals(filename) &&
                                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                final Playlist expandedPlaylist;
                // After an early cancel, expandedPlaylist is null and cancelled is true, so none
                // of the branches below sends a second broadcast.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    expandedPlaylist = null;
                } else {
                    final Resources res = this.getResources();
                    if (res != null) {
                        // The expander is stored before the arrays are read and the tracks are
                        // added, so a cancel arriving during the build can reach it.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                        final String[] files =
                                res.getStringArray(filesResId);
                        final String[] titles =
                                res.getStringArray(titlesResId);
                        final String[] descriptions =
                                res.getStringArray(descriptionsResId);
                        final String[] trackTypes =
                                res.getStringArray(trackTypesResId);
                        // Carry the base playlist's properties over to the expanded one
                        expander.description = basePlaylist.description;
                        expander.imageUrl = basePlaylist.imageUrl;
                        expander.author = basePlaylist.author;
                        expander.category = basePlaylist.category;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    } else {
                        expandedPlaylist = null;
                    }
                }
                // A cancelled expander wins even if build() returned a playlist, so a cancelled
                // expansion is never announced as EXPANDED.
                if ((expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Notifies the audio service with the expanded playlist, before the broadcast
                    // swaps it in as current.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    // Saving runs after the broadcast, and savePlaylist then replaces EXPANDED
                    // with SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else if (!cancelled) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is current; a null playlist, filename or empty filename
                // leads to ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra
                        (EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
     * waiting behind queued work. The super call still queues the cancel intent, and
     * onHandleIntent then ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = (intent == null ? null : intent.getAction());
        if (intent != null && ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist rv = null;
        PlaylistStatus pStatus = null;
        loader = new Playlist.PlaylistLoader();
        try {
            // The time is read before load(), so the age is measured from the start of the load
            // and not from its end.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);
            if (!loader.isCancelled() && !loader.isFailed()) {
                final long age = now - loader.lastModified;
                // A non-positive maximum age accepts a saved playlist of any age
                if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                    rv = loader.getPlaylist(this);
                    pStatus = PlaylistStatus.FRESH;
                    // AudioService is told about the playlist before onHandleIntent broadcasts the
                    // load.
                    AudioService.onPlaylistLoaded(rv);
                } else {
                    pStatus = PlaylistStatus.STALE;
                }
            } else if (loader.isFailed()) {
                pStatus = PlaylistStatus.ERROR_LOADING;
            }
        } catch (FileNotFoundException e) {
            pStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            pStatus = PlaylistStatus.ERROR_LOADING;
            e.printStackTrace();
        }
        // pStatus stays null when the header read was cancelled; onHandleIntent then stores
        // CANCELLED_LOADING.
        if (pStatus != null) {
            setStatus(pStatus);
        }
        return rv;
    }

    /**
     * The status ends as SAVED only when save() completes; a null playlist, an empty filename or
     * an IOException all end in ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a cancel or onDestroy reach this save.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returning here skips the shared error path below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the stored preference are updated together, so broadcasts and readStatus
     * report the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus(PREF_KEY_STATUS, status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(MANAGER_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit() writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns; this blocking write happens on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BC_ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist becomes current before sending, so receivers calling getCurrentPlaylist
            // get the one this broadcast announces.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(PlaylistStatus status,
                                            String filename) {
        final Intent intent = new Intent();
        intent.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            final Intent intent = new Intent();
            intent.setAction(BC_ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Made current before sending, as on load, so receivers see the expanded playlist.
            setCurrentPlaylist(playlist);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Carries the current status field plus whichever of the filename and playlist id are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BC_ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after save() completes without an exception, once the status is already SAVED.
     */
    private void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(BC_ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
}

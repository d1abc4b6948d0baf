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
 * An {@link IntentService} subclass for managing audiobook playlist files on a background thread.<br>
 * A helper method is provided for creating the Intent which triggers the load action. The service handles these actions:
 * <ul>
 * <li>{@link #action_load}. Loads the specified playlist XML file from local storage.
 * <li>{@link #action_expand}. Expands the app's current playlist with the tracks listed in string array resources.
 * <li>{@link #action_save}. Saves the app's current playlist in memory to local storage as an XML file.
 * <li>{@link #action_cancel}. Sets a cancellation flag if there is a current action in progress, thus aborting its execution.
 * </ul>
 * Details of the loaded, expanded or saved playlist and any errors that are encountered are returned to the requestor as Intents
 * broadcast through the LocalBroadcastManager.
 *
 * @see IntentService
 */
public class Audioplayer_1612273375_7d1333d0a3_PlaylistManager extends IntentService {
	// --------------------------------------------------------------------------------------------------------------
	// Private constants and constant classes

	// Actions, one of which must always be in the Intent that starts the IntentService, if we are handling it.
	private static final String action_load = "com.mireto.myapp.Audioplayer_1612273375_7d1333d0a3.PlaylistManager.action.LOAD";
	/**
	 * Each action string must match what callers put in the start Intent; onHandleIntent and
	 * onStartCommand compare them with equals.
	 */
	private static final String action_expand = "com.mireto.myapp.Audioplayer_1612273375_7d1333d0a3.PlaylistManager.action.EXPAND";
	private static final String action_save = "com.mireto.myapp.Audioplayer_1612273375_7d1333d0a3.PlaylistManager.action.SAVE";
	private static final String action_cancel = "com.mireto.myapp.Audioplayer_1612273375_7d1333d0a3.PlaylistManager.action.CANCEL";

	// Non-sticky broadcasts use with LocalBroadcastManager where our IntentService is usually in the same process as the Activities that
	// register
	// receivers for the Intents it sends.
	private static final String broadcast_playlist_not_loaded = "com.mireto.myapp.Audioplayer_1612273375_7d1333d0a3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String playlist_loaded = "com.mireto.myapp.Audioplayer_1612273375_7d1333d0a3.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String broadcast_playlist_expanded = "com.mireto.myapp.Audioplayer_1612273375_7d1333d0a3.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	// Extras used with the individual broadcasted Intents.	
	private static final String extra_status = "com.mireto.myapp.PlaylistManager.extra.STATUS";
	private static final String extra_filename = "com.mireto.myapp.PlaylistManager.extra.FILENAME";
	private static final String extra_playlist_id = "com.mireto.myapp.PlaylistManager.extra.PLAYLIST_ID";
	private static final String extra_max_age_millisecs = "com.mireto.myapp.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Extras read from the Intent that starts the expand action.
	private static final String extra_files_res_id = "com.mireto.myapp.PlaylistManager.extra.FILES_RES_ID";
	private static final String extra_titles_res_id = "com.mireto.myapp.PlaylistManager.extra.TITLES_RES_ID";
	private static final String extra_descriptions_res_id = "com.mireto.myapp.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String extra_trackTypes_res_id = "com.mireto.myapp.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String extra_save_after_expanding = "com.mireto.myapp.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Persistent preference keys within the SharedPreferences of this playlist manager that are used for these purposes:
	// - To store the currently playing service's last reported status;
	private static final String sharedprefs_key = "com.mireto.myapp.Audioplayer_1612273375_7d1333d0a3.PlaylistManager";
	private static final String sharedprefs_status_key = "STATUS";


	// --------------------------------------------------------------------------------------------------------------
	// Private instance variables

	// The app's current playlist, shared by all instances of this IntentService.
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand reads and changes state on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// One instance of playlistLoader can be constructed to handle loading or saving a playlist onto local storage:
	private volatile Playlist.PlaylistLoader playlistStore = null;

	// One instance of playlistExpander can be constructed to handle expanding a root playlist:
	private volatile Playlist.PlaylistExpander playlistExpander = null;

	// An optional volatile cancelled flag is set by an onStartCommand which triggers this service's cancellation method(s):
	private volatile boolean cancelled = false;

	// Manager for Intents that do not use the Sticky broadcasting mechanism:
	private LocalBroadcastManager broadcastManager;


	// --------------------------------------------------------------------------------------------------------------
	public Audioplayer_1612273375_7d1333d0a3_PlaylistManager() {
		super("Audioplayer_1612273375_7d1333d0a3_PlaylistManager"); // the name is used for debugging purposes only
	}


	// --------------------------------------------------------------------------------------------------------------
	/**
	 * Creates an Intent which can be sent to startService (either locally or remotely), which will trigger the action
	 * {@link #action_load load} from XML file local storage of the audiobook's playlist map onto Main memory.
	 *
	 * @param context
	 * @param fileName The name of the XML file containing the complete playlist map to be loaded. If null or empty, loading fails with an error.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		final Intent intent = new Intent(action_load, null, context, Audioplayer_1612273375_7d1333d0a3_PlaylistManager.class);
		intent.putExtra(extra_filename, fileName);
		// 0 turns the age check off: loadPlaylist only applies a limit when the value is greater
		// than zero.
		intent.putExtra(extra_max_age_millisecs, 0L); // 0 ensures no age limit will be applied
		return intent;
	}


	// --------------------------------------------------------------------------------------------------------------
	private Playlist loadPlaylist(String filename, long max_age_in_millisecs) {
		Playlist loadedPlaylist = null; // return value (a reference to the constructed Playlist instance)

		// Kept in a field so onStartCommand and onDestroy can mark this load as cancelled from
		// another thread.
		playlistStore = new Playlist.PlaylistLoader();
		try {
			// Load the playlist from the XML file:
			final long gmt_now_in_millisecs = System.currentTimeMillis();
			playlistStore.load(this, filename);

			// A cancelled or failed load leaves the returned playlist null:
			if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
				// Calculate the loaded XML file's age and compare it to the requested value, noting that the max_age_in_millisecs
				// parameter will be zero or negative if the caller does not want to restrict the file's age to any specific maximum value.
				// Note that when max age restrictions have been applied, the PlaylistStatus enumeration returned is STALE and the
				// returned Playlist is null.
				final long duration = gmt_now_in_millisecs - playlistStore.lastModified;
				// A negative duration means the file is dated in the future, and it is also
				// treated as stale. Example: with a 86400000 ms limit, a file 90000000 ms old
				// gives STALE and a null result.
				if (max_age_in_millisecs > 0L && (duration < 0L || duration > max_age_in_millisecs)) {
					this.setStatus(PlaylistStatus.STALE);

					// In other cases, build the newly-loaded playlist, hand it to the AudioService and return it to the caller:
				} else {
					// Only this branch returns a playlist. Cancelled, failed, stale or missing
					// files all return null, and the caller tells them apart by status.
					loadedPlaylist = playlistStore.getPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(loadedPlaylist);
				}
			} else if (playlistStore.isFailed()) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}

		} catch(FileNotFoundException e) {
			// Checked before IOException because FileNotFoundException is a subclass of it.
			// Reversing the order would report a missing file as ERROR_LOADING.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch(IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return loadedPlaylist;
	}

	/**
	 * Non-context-specific method to obtain the PlaylistStatus of the last-executing instance of this IntentService. The {@link #status} field is
	 * saved persistently to the shared preferences of this playlist manager via committal, each time it is changed. Note that commit (as
	 * opposed to apply) is called synchronously by the worker thread itself.
	 *
	 * @param context Context of an Activity or Service from which the readStatus is called.
	 *
	 * @return The persistent value of the current PlaylistStatus field. If there is no saved status preference, the method defaults to the enum
	 * value UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		// Read the current service status from the shared preferences.
		// Note that this persistent status indicates the status of the currently running instance of this IntentService, if any:
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// These are the same preferences that saveStatus writes to.
		final SharedPreferences shared_preferences = context.getSharedPreferences(sharedprefs_key, Context.MODE_PRIVATE);
		if (shared_preferences != null) {
			// Without the key, the default of UNKNOWN is kept. valueOf throws
			// IllegalArgumentException if the stored name is not a PlaylistStatus constant.
			if (shared_preferences.contains(sharedprefs_status_key)) {
				final String str = shared_preferences.getString(sharedprefs_status_key,
					status.name()); // Default value is UNKNOWN
				status = PlaylistStatus.valueOf(str);
			}
		}
		return status;
	}

	/**
	 * Non-context-specific method to obtain the expected prefix that precedes all keys used to save and load simple data values to the shared
	 * preferences of this playlist manager class.
	 *
	 * @return The values of the prefix for keys used to name simple data settings stored to shared preferences.
	 */
	public static String getKeyPrefix() {
		// Example: keys are built as the preferences name plus a dot, followed by the setting's
		// own name.
		return sharedprefs_key + ".";
	}

	// --------------------------------------------------------------------------------------------------------------
	/**
	 * Saves a reference to the specified Playlist instance to this playlist manager as the app's current playlist. It does nothing else. If the
	 * playlist passed to the method is null, the current playlist is set to undefined.
	 *
	 * @param playlist The new value of the current playlist, or null if this will not be defined.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Audioplayer_1612273375_7d1333d0a3_PlaylistManager.currentPlaylist = playlist;
	}


	// --------------------------------------------------------------------------------------------------------------
	private void savePlaylist(Playlist playlist, String filename) {
		// A null or empty filename, or no current playlist, fails at once with ERROR_SAVING and an
		// error broadcast. Nothing is written.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			try {
				playlistStore.save(this, filename);
				this.setStatus(PlaylistStatus.SAVED);
				this.broadcastPlaylistSaved(filename);
			} catch(IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_SAVING);
				this.broadcastError(filename, null);
			}
		}
	}


	// --------------------------------------------------------------------------------------------------------------
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Every status change is also persisted, so readStatus in other components sees it. commit
		// blocks the worker thread until the write is done.
		saveStatus(sharedprefs_status_key, status);
	}


	// --------------------------------------------------------------------------------------------------------------
	private void broadcastPlaylistSaved(String filename) {
		final Intent intent_broadcast = new Intent();
		intent_broadcast.setAction(playlist_saved);
		intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		intent_broadcast.putExtra(extra_filename, filename);
		broadcastManager.sendBroadcast(intent_broadcast);
	}


	// --------------------------------------------------------------------------------------------------------------
	private static final String playlist_saved = "com.mireto.myapp.Audioplayer_1612273375_7d1333d0a3.PlaylistManager.broadcast.PLAYLIST_SAVED";


	// --------------------------------------------------------------------------------------------------------------
	private void saveStatus(String key, PlaylistStatus status) {
		// Written synchronously with commit. That is acceptable here only because setStatus runs
		// on the worker thread.
		final SharedPreferences shared_preferences = getSharedPreferences(sharedprefs_key, Context.MODE_PRIVATE);
		if (shared_preferences != null) {
			final SharedPreferences.Editor editor = shared_preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}


	// --------------------------------------------------------------------------------------------------------------
	private void broadcastError(String filename, String playlist_id) {
		final Intent intent_broadcast = new Intent();
		intent_broadcast.setAction(error_broadcast);
		intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		// Pack extras into the Intent. You can share primitive datatypes or serializable Java classes:
		intent_broadcast.putExtra(extra_status, status.name());
		// Filename and playlist id are optional extras. They are left out when null, so receivers
		// must allow for their absence.
		if (filename != null) {
			intent_broadcast.putExtra(extra_filename, filename);
		}
		if (playlist_id != null) {
			intent_broadcast.putExtra(extra_playlist_id, playlist_id);
		}
		broadcastManager.sendBroadcast(intent_broadcast);
	}


	// --------------------------------------------------------------------------------------------------------------
	private static final String error_broadcast = "com.mireto.myapp.Audioplayer_1612273375_7d1333d0a3.PlaylistManager.broadcast.ERROR";


	// --------------------------------------------------------------------------------------------------------------
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	// --------------------------------------------------------------------------------------------------------------
	/**
	 * Non-context-specific method to test whether the PlaylistManager instance is in the process of expanding a playlist. Designed to be called by a
	 * non-service or non-Activity context.
	 *
	 * @param context Context of an Activity or Service from which the readStatus is called.
	 *
	 * @return A boolean value, TRUE if the playlist instance is busy expanding a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}


	// --------------------------------------------------------------------------------------------------------------
	/**
	 * Non-context-specific method to test whether the PlaylistManager is in the process of loading or expanding a playlist. Designed to be
	 * called by a non-service or non-Activity context.
	 *
	 * @param context Context of an Activity or Service from which the readStatus is called.
	 *
	 * @return A boolean value, TRUE if the playlist instance is busy loading or expanding a playlist.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	// --------------------------------------------------------------------------------------------------------------
	/**
	 * Non-context-specific method to test whether the PlaylistManager is in the process of saving or expanding a playlist. Designed to be
	 * called by a non-service or non-Activity context.
	 *
	 * @param context Context of an Activity or Service from which the readStatus is called.
	 *
	 * @return A boolean value, TRUE if the playlist instance is busy saving or expanding a playlist.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}


	// --------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	// --------------------------------------------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// A save in progress is left to finish so the file is not left partly written. Only loads
		// and expansions are cancelled here.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
				playlistStore.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			// Only an expansion that is running or pending is cancelled. A finished one is left as
			// it is.
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}


	// --------------------------------------------------------------------------------------------------------------
	/**
	 * Handling an Intent received by this IntentService is an asynchronous action managed on a worker thread that loads, expands or saves the
	 * current playlist. At any time, a running action can be terminated by calling {@link #onStartCommand} to send an Intent with the
	 * {@link #action_cancel cancel action}.
	 *
	 * @param intent An Intent which contains {@link #action_load an action} plus further parameters passed as extras.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action_load.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(extra_filename);
				// When the extra is absent the limit defaults to 86400000 ms, which is 24 hours.
				// createLoadIntent always passes 0, meaning no limit.
				final long max_age_in_millisecs = intent.getLongExtra(extra_max_age_millisecs, 86400000L);

				// An empty or missing filename is rejected before any loader is created.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);

				} else {
					final Playlist playlist = loadPlaylist(filename, max_age_in_millisecs);
					// Cancellation is checked after the load returns, because the cancel flag can
					// be set at any time from onStartCommand on the main thread. Any of the three
					// sources reports CANCELLED_LOADING.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);

					} else if (playlist != null) {
						final Intent intent_broadcast = new Intent();
						intent_broadcast.setAction(playlist_loaded);
						intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// The shared current playlist is replaced only by a successful,
						// uncancelled load.
						currentPlaylist = playlist;
						intent_broadcast.putExtra(extra_filename, filename);
						intent_broadcast.putExtra(extra_playlist_id, playlist.id);
						broadcastManager.sendBroadcast(intent_broadcast);
					} else {
						// This covers stale, missing and failed files. The status extra tells the
						// receiver which one it was.
						final Intent intent_broadcast = new Intent();
						intent_broadcast.setAction(broadcast_playlist_not_loaded);
						intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						intent_broadcast.putExtra(extra_status, status.name());
						intent_broadcast.putExtra(extra_filename, filename);
						broadcastManager.sendBroadcast(intent_broadcast);
					}
				}
			} else if (action_expand.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist_expanded = null;
				String playlist_id = null;
				int files_res_id = 0;
				int titles_res_id = 0;
				int descriptions_res_id = 0;
				int trackTypes_res_id = 0;
				String filename = null;
				boolean save_after_expanding = false;

				// Expansion needs an existing root playlist to take its id, title and metadata
				// from.
				if (currentPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);

				} else {
					playlist_id = currentPlaylist.id;
					files_res_id = intent.getIntExtra(extra_files_res_id, 0);
					titles_res_id = intent.getIntExtra(extra_titles_res_id, 0);
					descriptions_res_id = intent.getIntExtra(extra_descriptions_res_id, 0);
					trackTypes_res_id = intent.getIntExtra(extra_trackTypes_res_id, 0);
					filename = intent.getStringExtra(extra_filename);
					// A null filename still passes the empty-string test, so savePlaylist later
					// rejects it with ERROR_SAVING. An empty filename disables saving altogether.
					save_after_expanding = (!"".equals(filename)) && intent.getBooleanExtra(extra_save_after_expanding, false);

					// A cancel that arrives before expansion starts skips the resource reads
					// entirely.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, currentPlaylist.id);

					} else if (currentPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
							// Resources.getStringArray throws Resources.NotFoundException for
							// an id that does not exist. That includes the default 0 used when
							// an extra is absent.
							final String[] files = resources.getStringArray(files_res_id);
							final String[] titles = resources.getStringArray(titles_res_id);
							final String[] descriptions = resources.getStringArray(descriptions_res_id);
							final String[] trackTypes = resources.getStringArray(trackTypes_res_id);
							// Metadata is copied from the root playlist, so the expanded
							// playlist keeps the same author, artwork, summary and language.
							playlistExpander.author = currentPlaylist.author;
							playlistExpander.imageUrl = currentPlaylist.imageUrl;
							playlistExpander.description = currentPlaylist.description;
							playlistExpander.language = currentPlaylist.language;
							playlist_expanded = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}

					if ((playlistExpander != null && playlistExpander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						this.broadcastError(null, playlist_id);
					} else if (playlist_expanded != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist_expanded);
						final Intent intent_broadcast = new Intent();
						intent_broadcast.setAction(broadcast_playlist_expanded);
						intent_broadcast.addCategory(Intent.CATEGORY_DEFAULT);

						// From here on the expanded playlist is the shared current playlist,
						// and a following save action writes this one.
						currentPlaylist = playlist_expanded;
						intent_broadcast.putExtra(extra_playlist_id, playlist_expanded.id);
						broadcastManager.sendBroadcast(intent_broadcast);

						if (save_after_expanding) {
							// Saving runs after the expanded broadcast, so receivers see EXPANDED
							// first and then SAVED or an error.
							this.savePlaylist(playlist_expanded, filename);
						}
					} else if (!cancelled) {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						this.broadcastError(null, playlist_id);
					}
				}
			} else if (action_save.equals(action)) {
				// savePlaylist sets SAVING again and does its own validation of the playlist and
				// filename.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(extra_filename);
				this.savePlaylist(currentPlaylist, filename);

			} else if (action_cancel.equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}


	// --------------------------------------------------------------------------------------------------------------
	/**
	 * Handles the {@link #action_cancel cancel action} as soon as it arrives: sets the {@link #cancelled} flag to true, cancels any running
	 * load, save or expansion and stops the service. A load or expansion aborted this way sends an error broadcast to LocalBroadcastManager.
	 *
	 * @see #onDestroy
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (action_cancel.equals(action)) {
				// This runs on the main thread as soon as the Intent arrives, without waiting for
				// the queued work ahead of it. The worker thread sees the change because the
				// fields are volatile.
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.PlaylistLoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stops the service after the current Intent, which leads to onDestroy and its
				// cancellation checks.
				this.stopSelf();
			}
		}
		// Passing the Intent on to super keeps IntentService's normal queueing and start handling.
		return super.onStartCommand(intent, flags, startId);
	}
}

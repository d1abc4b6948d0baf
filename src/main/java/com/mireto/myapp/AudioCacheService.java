/*
 * Keeps one current audio cache map and its file name, and drives separate downloader, saver,
 * loader and updater services by starting them with intents and handling the local broadcasts they
 * send back. Callers reach it through AudioCacheApi, either via the binder from onBind or via
 * action intents in onStartCommand, and each outcome is re-sent as an AudioCache broadcast. Maps
 * are shared with the other services through a static name-to-map table. A count of active
 * downloads keeps the service in the foreground; when the count returns to zero, a modified map is
 * saved and the foreground state ends. onCreate sets up the broadcast manager, notification
 * channel and receivers that the rest of the class relies on.
 */
package com.mireto.myapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.mireto.myapp.CacheItem.ItemStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A Service that provides access to an audio cache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Capacity given to every AudioCacheMap this service creates, both at field initialisation and
	 * in switchCache and onCreate.
	 */
	final static int DEFAULT_CAPACITY = 1024;
	/**
	 * Set in onCreate; every broadcast sent and every receiver registered in this class goes
	 * through this in-process manager.
	 */
	LocalBroadcastManager localBroadcastManager;

	/**
	 * Handles results from the updater service, which FileDownloaderReceiver starts for downloads
	 * that finished for a cache file other than the current one. Its three actions share one
	 * cleanup: drop the key from the in-flight set and, if the key was tracked, decrement the
	 * download count.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mireto.myapp.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.mireto.myapp.extra.KEY");
				if (key != null && key.length() > 0) {
					final String path = intent.getStringExtra("com.mireto.myapp.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.mireto.myapp.extra.AUTOPLAY", false);
					// The autoplay intent fires before any bookkeeping, whether or not the key is
					// tracked here; a PendingIntent that was cancelled is skipped silently.
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.mireto.myapp.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignore
							}
						}
					}
					// Only a tracked key lowers the count, so an update for a download this
					// instance never started leaves activeDownloads alone; the DOWNLOADED
					// broadcast goes out on both branches.
					if (isDownloading(key)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty()) {
								// The set is dropped once it empties, so isDownloading is false
								// for every key until addDownloading builds a new one.
								downloadingFiles = null;
							}
						}
						broadcastDownloaded(key, path);
						activeDownloads--;
						// When the last tracked download ends, a modified map is written and the
						// foreground notification removed. Example: two downloads give a count of
						// 2; the first end leaves 1 and does nothing more, the second reaches 0
						// and saves. The clamp keeps the count from going negative.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfModified();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if ("com.mireto.myapp.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.mireto.myapp.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isDownloading(key)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfModified();
							stopForeground(true);
						}
					}
				}
			} else if ("com.mireto.myapp.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.mireto.myapp.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isDownloading(key)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfModified();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Follows downloads through FileDownloader broadcasts, keyed by source URI. An event is
	 * handled when it names the current cache file or when its key is already an item of the
	 * current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra("com.mireto.myapp.extra.AUDIO_CACHE_FILENAME");
			// download() stores currentFileName in this extra, so after another cache is selected
			// the events of older downloads turn false here.
			boolean isForCurrent = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
			if ("com.mireto.myapp.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String key = intent.getStringExtra("com.mireto.myapp.extra.FROM_URI");
				// Adds the key to the in-flight set without touching the count, so a download
				// matching an item here is tracked even if this instance did not start it.
				if (key != null && key.length() > 0 && (isForCurrent || currentMap.hasItem(key))) {
					final String path = intent.getStringExtra("com.mireto.myapp.extra.TO_PATH");
					currentMap.setStatus(key, ItemStatus.DOWNLOADING);
					addDownloading(key);
					broadcastDownloading(key, path);
				}
			}
			// The action checks mix separate ifs and one else-if; the action strings differ, so at
			// most one block runs per broadcast.
			if ("com.mireto.myapp.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String key = intent.getStringExtra("com.mireto.myapp.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isForCurrent || currentMap.hasItem(key))) {
					final String path = intent.getStringExtra("com.mireto.myapp.extra.TO_PATH");
					// The map shows the item as cached and DOWNLOADED before the autoplay intent
					// fires.
					currentMap.setCached(key, true);
					currentMap.setStatus(key, ItemStatus.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.mireto.myapp.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.mireto.myapp.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								// Ignore
							}
						}
					}
					// Read before the key is removed from the set below; after removal
					// isDownloading would be false and the count would not drop.
					boolean isDownloading = (isForCurrent || isDownloading(key));
					if (downloadingFiles != null) {
						downloadingFiles.remove(key);
						if (downloadingFiles.isEmpty()) {
							downloadingFiles = null;
						}
					}
					broadcastDownloaded(key, path);
					if (isDownloading) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfModified();
							stopForeground(true);
						}
					}
				}
				// A download that belongs to another cache file is handed to the updater service,
				// carrying the original extras plus that file name, key and path, so that file's
				// record can be marked downloaded. This runs even when the current map has no such
				// key.
				if (!isForCurrent) {
					String path = intent.getStringExtra("com.mireto.myapp.extra.TO_PATH");
					if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && key != null && !key.isEmpty() && path != null && !path.isEmpty()) {
						final Intent updaterIntent = new Intent("com.mireto.myapp.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							updaterIntent.putExtras(intent.getExtras());
						}
						updaterIntent.putExtra("com.mireto.myapp.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
						updaterIntent.putExtra("com.mireto.myapp.extra.KEY", key);
						updaterIntent.putExtra("com.mireto.myapp.extra.PATH", path);
						// Started as a foreground service, which on Android 8 and later obliges
						// the updater to call startForeground soon after starting.
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			} else if ("com.mireto.myapp.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String key = intent.getStringExtra("com.mireto.myapp.extra.FROM_URI");
				// Progress only refreshes the notification; neither the map nor the count changes.
				if (key != null && key.length() > 0 && (isForCurrent || currentMap.hasItem(key))) {
					long progress = intent.getLongExtra("com.mireto.myapp.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mireto.myapp.extra.TOTAL_BYTES", 0);
					final String path = intent.getStringExtra("com.mireto.myapp.extra.TO_PATH");
					String name = "";
					if (path != null) {
						String slashPath = path;
						// The notification text is the last path segment: "/data/x/song.mp3" gives
						// "song.mp3". A backslash is looked for only when there is no slash, and a
						// path with neither is shown whole.
						int i = slashPath.lastIndexOf('/');
						if (i < 0) {
							i = slashPath.lastIndexOf('\\');
						}
						if (i >= 0) {
							slashPath = slashPath.substring(i + 1);
						}
						name = slashPath;
					}
					final Notification notification = getNotificationBuilder()
							.setContentText(name)
							.setProgress((int) total, (int) progress, false)
							.build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place instead of a second one appearing.
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			if ("com.mireto.myapp.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.mireto.myapp.extra.FROM_URI");
				// Any matching key gets CANCELLED status, but the set and count change only when
				// the download was for the current file or is tracked.
				if (key != null && key.length() > 0 && (isForCurrent || currentMap.hasItem(key))) {
					currentMap.setStatus(key, ItemStatus.CANCELLED);
					if (isForCurrent || isDownloading(key)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfModified();
							stopForeground(true);
						}
					}
				}
			}
			if ("com.mireto.myapp.FileDownloader.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.mireto.myapp.extra.FROM_URI");
				if (key != null && key.length() > 0 && (isForCurrent || currentMap.hasItem(key))) {
					currentMap.setStatus(key, ItemStatus.ERROR);
					// A non-empty downloader message is forwarded in the FILE extra of the ERROR
					// broadcast; otherwise broadcastError sends one with an empty FILE.
					String message = intent.getStringExtra("com.mireto.myapp.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						Intent errorIntent = new Intent();
						errorIntent.setAction("com.mireto.myapp.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.mireto.myapp.extra.FILE", message);
						localBroadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					if (isForCurrent || isDownloading(key)) {
						if (downloadingFiles != null) {
							downloadingFiles.remove(key);
							if (downloadingFiles.isEmpty()) {
								downloadingFiles = null;
							}
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfModified();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the end of a save. savingFileName holds the most recently started save, so results
	 * for any other file name are ignored. Each outcome clears savingFileName, which lets the next
	 * save of that file start, and then loads the pending file if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mireto.myapp.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String file = intent.getStringExtra("com.mireto.myapp.extra.FILENAME");
				if (file != null && file.equals(savingFileName)) {
					// lastSaved is set only on success, so isModified() stays true after a
					// cancelled or failed save and the next saveCacheIfModified() tries again. It
					// takes the time the save started, so changes made while it ran still count.
					lastSaved = savingStarted;
					broadcastSaved(file);
					savingFileName = "";
					// The pending file is loaded only after the running save has ended, whatever
					// its outcome.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			if ("com.mireto.myapp.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String file = intent.getStringExtra("com.mireto.myapp.extra.FILENAME");
				if (file != null && file.equals(savingFileName)) {
					broadcastCancelled(file);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			if ("com.mireto.myapp.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String file = intent.getStringExtra("com.mireto.myapp.extra.FILENAME");
				if (file != null && file.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoading(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader results in two modes chosen by the MERGE_AND_DELETE extra: a plain load of
	 * the current file started by startLoading, or a merge load from loadCacheFile, which folds
	 * another file's entries into the current cache and deletes that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mireto.myapp.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String file = intent.getStringExtra("com.mireto.myapp.extra.FILENAME");
				if (file != null && file.length() > 0) {
					if (intent.getBooleanExtra("com.mireto.myapp.extra.MERGE_AND_DELETE", false)) {
						boolean switchedToNewCache = false;
						// A merge load naming the current file would merge a map into itself, so
						// it is ignored.
						if (!file.equals(currentFileName)) {
							// The map is looked up in the static table under the loaded name; when
							// it is absent nothing changes and no LOADED broadcast is sent.
							AudioCacheMap map = getCache(file);
							if (map != null) {
								map.deleteListener = mapDeleteListener;
								map.statusListener = statusListener;
								if (map != currentMap && currentMap != null) {
									// Current entries are merged into the loaded map, and the
									// result replaces the current map under the current name.
									// Example: current "a", loaded "b": b's map plus a's entries
									// is now stored as "a".
									map.merge(currentMap);
								}
								currentMap = map;
								putCache(currentFileName, currentMap);
								// getFileStreamPath resolves the name in the app's private files
								// directory; the file is deleted in the background and the result
								// of that delete is not used.
								File loadedFile = getFileStreamPath(file);
								String loadedPath = loadedFile.getAbsolutePath();
								if (loadedFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
										@Override
										public void onResult(boolean success) {
										}
									}).execute(loadedPath);
								}
								// Marked not found so loadCacheFile skips this name from now on,
								// and its table entry is removed so the merged map is reachable
								// only under the current name.
								markNotFound(AudioCacheService.this, file);
								if (caches != null) {
									caches.remove(file);
								}
								switchedToNewCache = true;
							}
						}
						if (switchedToNewCache) {
							// Stamping lastModified makes isModified true, so the merged map is
							// written at the next saveCacheIfModified.
							lastModified = System.currentTimeMillis();
							broadcastLoaded(file);
						}
					} else {
						// A plain load is accepted only for the current name; switchCache then
						// takes the map from the table and, if it differs from the current map,
						// merges the current entries into it.
						if (file.equals(currentFileName)) {
							switchCache(file, true);
							if (file.equals(pendingFileName)) {
								pendingFileName = "";
							}
							lastModified = System.currentTimeMillis();
							broadcastLoaded(file);
							// Clearing loadingFileName lets startLoading request this file again.
							loadingFileName = "";
						}
					}
				}
			}
			if ("com.mireto.myapp.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String file = intent.getStringExtra("com.mireto.myapp.extra.FILENAME");
				// Only the load that is running counts; cancellations for other names are dropped.
				if (file != null && file.equals(loadingFileName)) {
					broadcastCancelled(file);
					loadingFileName = "";
				}
			}
			if ("com.mireto.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String file = intent.getStringExtra("com.mireto.myapp.extra.FILENAME");
				// In merge mode a missing file is recorded in preferences so loadCacheFile does
				// not ask for it again; in plain mode an error is reported only for the file being
				// loaded.
				if (intent.getBooleanExtra("com.mireto.myapp.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, file);
				} else {
					if (file != null && file.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
			if ("com.mireto.myapp.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String file = intent.getStringExtra("com.mireto.myapp.extra.FILENAME");
				// Merge-mode errors are dropped and, unlike a missing file, not recorded, so a
				// later loadCacheFile asks for that file again.
				if (!intent.getBooleanExtra("com.mireto.myapp.extra.MERGE_AND_DELETE", false)) {
					if (file != null && file.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Static, so maps outlive a service instance; created lazily as a ConcurrentHashMap by the
	 * first putCache.
	 */
	private static Map<String, AudioCacheMap> caches;

    /***************************************************** Listeners ***************************************************/

    /**
     * Listens for changes in the status.
     */
    private AudioCacheApi.StatusListener listener;

    /**
     * Given to every map this service creates or adopts; turns a map's file deletion result into a
     * DELETED broadcast or an ERROR broadcast whose message names the target path.
     */
    private AudioCacheMap.MapDeleteListener mapDeleteListener = new AudioCacheMap.MapDeleteListener() {
        @Override
        public void onFileDeleted(String from, String to, boolean success) {
            if (success) {
                broadcastDeleted(from, to);
            } else {
                broadcastErrorMessage(from, getString(R.string.unable_to_delete_file, to));
            }
        }
    };

    /**
     * Each status change from the current map stamps lastModified, which isModified reads, and is
     * forwarded both as a broadcast and to listener when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String from, ItemStatus status) {
            lastModified = System.currentTimeMillis();
            broadcastStatusChanged(from, status);
            if (listener != null) {
                listener.onStatusChanged(from, status);
            }
        }
    };

    /***************************************************** Members ***************************************************/

	private String currentFileName = "";
    /**
     * Built with mapDeleteListener at construction; statusListener is attached in onCreate.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(DEFAULT_CAPACITY, mapDeleteListener);
    /**
     * lastModified and lastSaved are wall-clock milliseconds; both start at 0, so a new instance
     * counts as unmodified until the first change.
     */
    private long lastModified;
    private long lastSaved;
    /** When the running save started; SAVED makes it lastSaved. */
    private long savingStarted;
    /**
     * Empty while no save runs; onCreate and onDestroy reset it.
     */
    private String savingFileName;
    /**
     * Name of the load that is running, used by startLoading to skip duplicates and by the loader
     * receiver to match results; empty when none runs.
     */
    private String loadingFileName;
    /**
     * Name to load once the running save ends; empty means none.
     */
    private String pendingFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Incremented once per download that download() starts, and decremented on
     * each completion, cancel or error of a tracked download.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    /**
     * URIs of downloads in flight; kept null rather than empty, so every reader checks for null
     * first.
     */
    private Set<String> downloadingFiles;
    private NotificationCompat.Builder notificationBuilder;

    /***************************************************** Static methods ***************************************************/

    static int getDefaultCapacity() {
        return DEFAULT_CAPACITY;
    }

	/**
	 * Get a cache by file name.
	 */
	public static AudioCacheMap getCache(String file) {
		// Returns null for an empty name and before any putCache has created the table.
		if (file == null || file.length() <= 0)
			return null;
		if (caches == null)
			return null;
		return caches.get(file);
	}

	/**
	 * Add a cache by file name, or remove it if the cache is null.
	 */
	public static void putCache(String file, AudioCacheMap cache) {
		// An empty or null name is ignored, so the table never holds such a key.
		if (file == null || file.length() <= 0)
			return;
		if (caches == null) {
			caches = new ConcurrentHashMap<String, AudioCacheMap>();
		}
		if (cache == null) {
			caches.remove(file);
		} else {
			caches.put(file, cache);
		}
	}

	private static void markNotFound(Context context, String file) {
		if (file == null || file.length() <= 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putBoolean("notfound_" + file, true);
		editor.apply();
	}

	/**
	 * Writes the cache to disk.
	 */
	private void startSaving(String file, AudioCacheMap cache) {
		// The saver intent carries only the file name, so the map is put into the static table
		// under that name before the saver starts.
		if (file == null || file.length() <= 0)
			return;
		if (cache == null)
			return;
		// A save already running for this file is not restarted; changes made since its start stay
		// counted by isModified.
		if (file.equals(savingFileName)) {
			return;
		}
		Intent intent = new Intent(this, AudioCacheSaver.class);
		putCache(file, cache);
		intent.putExtra("com.mireto.myapp.extra.FILENAME", file);
		savingFileName = file;
		savingStarted = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, intent);
	}

	/**
	 * Set the current cache by name, and optionally merge with the previously loaded cache,
	 * and only if different.
	 */
	private void switchCache(String file, boolean mergeWithPrevious) {
		// With no map in the table for the name, a fresh empty map becomes current at once and a
		// load is started; the stored map arrives later through AudioCacheLoaderReceiver.
		AudioCacheMap map = getCache(file);
		if (map == null) {
			AudioCacheMap previous = currentMap;
			currentMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), mapDeleteListener);
			currentMap.statusListener = statusListener;
			// The gathered entries wait in the new map and join the loaded one when it arrives.
			if (mergeWithPrevious && previous != null) {
				currentMap.merge(previous);
			}
			putCache(file, currentMap);
			startLoading(file);
		} else {
			map.deleteListener = mapDeleteListener;
			map.statusListener = statusListener;
			// A map found in the table is adopted with this service's listeners, and with merging
			// on, the current entries are folded into it unless it already is the current map.
			if (mergeWithPrevious && (currentMap != null) && (map != currentMap)) {
				map.merge(currentMap);
			}
			currentMap = map;
		}
		// The name switches even while a load is still running, so the loader receiver accepts the
		// LOADED result for it.
		currentFileName = file;
	}

	/**
	 * Called when the last download ends and from onDestroy.
	 */
	private void saveCacheIfModified() {
		if (isModified()) {
			startSaving(currentFileName, currentMap);
		}
	}

	private void broadcastAlreadyInCache(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mireto.myapp.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mireto.myapp.extra.FROM_URI", uri);
		intent.putExtra("com.mireto.myapp.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastStatusChanged(String file, ItemStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.mireto.myapp.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mireto.myapp.extra.STATUS", status.name());
		intent.putExtra("com.mireto.myapp.extra.FILE", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns true if the cache was modified.
	 */
	private boolean isModified() {
		// Example: a change at 5000 ms after a save that started at 4000 ms gives 5000 > 4000, so
		// modified; a save that starts at 6000 and succeeds makes it unmodified again.
		return lastModified > lastSaved;
	}

	/**
	 * Built once and reused on the "audio_cache" channel that onCreate creates; text and progress
	 * set by one caller stay on the builder for later builds unless overwritten.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false)
			;
		}
		return notificationBuilder;
	}

	private void startForegroundNotification(Notification notification) {
		// The count only goes up here; each terminal download event brings it back down.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private void saveCache(String file) {
		// Saves the current map under the given name, whatever map that name held before.
		startSaving(file, currentMap);
	}

	private void addDownloading(String uri) {
		if (downloadingFiles == null) {
			downloadingFiles = new ArraySet<>();
		}
		downloadingFiles.add(uri);
	}

	/**
	 * Skips a name that is already loading; the loader gets only the name, and a matching pending
	 * name is cleared because its load now runs.
	 */
	final void startLoading(String file) {
		if (file == null || file.length() <= 0)
			return;
		if (file.equals(loadingFileName)) {
			return;
		}
		Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		intent.putExtra("com.mireto.myapp.extra.FILENAME", file);
		loadingFileName = file;
        startService(intent);
		if (file.equals(pendingFileName)) {
			pendingFileName = "";
		}
	}

	/**
	 * These setters act on whichever map is current and do nothing once onDestroy has cleared it.
	 */
	public final void setProgress(String key, int progress) {
		if (currentMap != null) {
			currentMap.setProgress(key, progress);
		}
	}

	public final void setProgressAndStatus(String key, int progress, ItemStatus status) {
		if (currentMap != null) {
			currentMap.setProgressAndStatus(key, progress, status);
		}
	}

	public final void setStatus(String key, ItemStatus status) {
		if (currentMap != null) {
			currentMap.setStatus(key, status);
		}
	}

	private void broadcastDownloading(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.mireto.myapp.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mireto.myapp.extra.FROM_URI", from);
		intent.putExtra("com.mireto.myapp.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.mireto.myapp.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mireto.myapp.extra.FROM_URI", from);
		intent.putExtra("com.mireto.myapp.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	public final void setItemFlag(String key, boolean value) {
		if (currentMap != null) {
			currentMap.setCached(key, value);
		}
	}

	/**
	 * Returns true when the URI is already downloading, already cached with its file present, or a
	 * new download has started; false for an empty URI, no map, or no network.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent pendingIntent) {
		if (isDownloading(uri)) {
			return true;
		}
		if (currentMap == null || uri == null || uri.length() <= 0) {
			return false;
		}
		// The cached flag alone is not enough: if the file is gone, the download goes ahead as if
		// overwrite were set.
		if (!overwrite && currentMap.isCached(uri)) {
			String to = currentMap.getFilePath(uri);
			File file = new File(to);
			if (file.exists()) {
				currentMap.setStatus(uri, ItemStatus.READY);
				broadcastAlreadyInCache(uri, to);
				return true;
			}
		}
		if (!NetworkUtils.isAvailable())
			return false;
		currentMap.setStatus(uri, ItemStatus.QUEUED);
		// The map chooses and stores the file name before the full path is read back for the
		// downloader.
		new File(currentMap.getDirectory()).mkdirs();
		String path = currentMap.createFileName(uri);
		currentMap.setFileName(uri, path);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.mireto.myapp.extra.FROM_URI", uri);
		intent.putExtra("com.mireto.myapp.extra.TO_PATH", currentMap.getFilePath(uri));
		intent.putExtra("com.mireto.myapp.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mireto.myapp.extra.AUTOPLAY", autoplay);
		// The current cache name travels with the download so its broadcasts can be matched to it
		// (isForCurrent) even after another cache is selected.
		intent.putExtra("com.mireto.myapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.mireto.myapp.extra.TIMESTAMP", System.currentTimeMillis());
		if (pendingIntent != null) {
			intent.putExtra("com.mireto.myapp.extra.AUTOPLAY_INTENT", pendingIntent);
		}
		// The downloader always gets false here; the overwrite argument only decides whether the
		// cache check above runs.
		intent.putExtra("com.mireto.myapp.extra.OVERWRITE", false);
		ArrayList<String> invalidMimeTypes = new ArrayList<>();
		invalidMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.mireto.myapp.extra.UNACCEPTABLE_MIME_TYPES", invalidMimeTypes);
		// The foreground notification and the count increase happen only once a download really
		// starts, so the cached and failure paths above leave no notification and no count.
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		// Count and foreground state are set before the downloader starts, and the key joins the
		// set afterwards; a repeat request for the same URI then returns early through
		// isDownloading.
		startForegroundNotification(notification);
		startService(intent);
		addDownloading(uri);
		return true;
	}

	public final String getCacheDirectory() {
		if (currentMap == null)
			return "";
		return currentMap.getDirectory();
	}

	final void broadcastDeleted(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.mireto.myapp.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mireto.myapp.extra.FROM_URI", from);
		intent.putExtra("com.mireto.myapp.extra.TO_PATH", to);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mireto.myapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mireto.myapp.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Asks the loader to read another file in merge mode; AudioCacheLoaderReceiver folds its
	 * entries into the current cache and deletes the file. A name marked not found, or equal to
	 * the current name, is skipped. No loadingFileName guard is set here, so repeated calls start
	 * repeated loads.
	 */
	public final void loadCacheFile(String filename) {
		if (filename.length() <= 0)
			return;
		boolean notFound = false;
		SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			notFound = prefs.getBoolean("notfound_" + filename, false);
		}
		if (notFound)
			return;
		if (filename.equals(currentFileName))
			return;
		Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
		intent.putExtra("com.mireto.myapp.extra.FILENAME", filename);
		intent.putExtra("com.mireto.myapp.extra.MERGE_AND_DELETE", true);
		startService(intent);
	}

	final void broadcastErrorMessage(String uri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction("com.mireto.myapp.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mireto.myapp.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mireto.myapp.extra.FILE", uri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The same name returns at once. With no current name yet, the startup map's entries are
	 * merged into the chosen cache. Otherwise the current map is stored and saved under its own
	 * name, then the new cache is selected without merging, so the two files keep separate
	 * entries.
	 */
	public final void selectCache(String filename) {
		if (filename.length() <= 0)
			return;
		if (currentMap != null) {
			if (filename.equals(currentFileName)) {
				return;
			}
			if (currentFileName == null || currentFileName.length() <= 0) {
				switchCache(filename, true);
				return;
			}
			putCache(currentFileName, currentMap);
			saveCache(currentFileName);
		}
		switchCache(filename, false);
	}

	final boolean isDownloading(String uri) {
		return downloadingFiles != null && uri != null && downloadingFiles.contains(uri);
	}

	public final boolean downloadFile(String uri) {
		return download(uri, false, false, null);
	}

	/**
	 * Only QUEUED or DOWNLOADING items get a cancel request; status and count change when the
	 * downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String fileName) {
		if (currentMap == null || fileName == null || fileName.length() <= 0)
			return;
		ItemStatus status = currentMap.getStatus(fileName);
		if (status != ItemStatus.QUEUED && status != ItemStatus.DOWNLOADING)
			return;
		final Intent downloaderIntent = new Intent("com.mireto.myapp.FileDownloader.action.CANCEL",
				null, this.getApplicationContext(), FileDownloader.class);
		downloaderIntent.putExtra("com.mireto.myapp.extra.FROM_URI", fileName);
		downloaderIntent.putExtra("com.mireto.myapp.extra.TIMESTAMP", System.currentTimeMillis());
		downloaderIntent.putExtra("com.mireto.myapp.extra.AUDIO_CACHE_FILENAME", currentFileName);
		startService(downloaderIntent);
	}

	/**
	 * Returns true once a delete is under way or the flag has been cleared; false with no map, an
	 * empty name, no network, or an item not cached. An empty stored path changes nothing but
	 * still returns true.
	 */
	public final boolean deleteCache(final String name) {
		if (currentMap == null)
			return false;
		if (name == null || name.length() <= 0)
			return false;
		if (!NetworkUtils.isAvailable())
			return false;
		if (!currentMap.isCached(name)) {
			return false;
		}
		final String path = currentMap.getFilePath(name);
		if (path != null && path.length() > 0) {
			File file = new File(path);
			if (file.exists()) {
				// The map changes only in the callback, after the file is gone; on failure the
				// item stays cached and an error broadcast names the path.
				new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
					@Override
					public void onResult(boolean success) {
						if (success) {
							currentMap.setCached(name, false);
							currentMap.setStatus(name, ItemStatus.READY);
							broadcastDeleted(name, path);
						} else {
							broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, path));
						}
					}
				}).execute(path);
			} else {
				// A file already missing just clears the flag, with no DELETED broadcast.
				currentMap.setCached(name, false);
				currentMap.setStatus(name, ItemStatus.READY);
			}
		}
		return true;
	}

	public final CacheItem getItem(String key) {
		// Returns CacheItem.empty() instead of null once onDestroy has cleared the map.
		if (currentMap == null)
			return CacheItem.empty();
		return currentMap.getItem(key);
	}

	public final boolean hasItem(String key) {
		if (currentMap == null)
			return false;
		return currentMap.hasItem(key);
	}

	public final boolean isCached(String key) {
		if (currentMap == null)
			return false;
		return currentMap.isCached(key);
	}

	public final String getFilePath(String key) {
		if (currentMap == null)
			return "";
		return currentMap.getFilePath(key);
	}


	public final String getItemFileName(String key) {
		if (currentMap == null)
			return "";
		return currentMap.getFileName(key);
	}

	final void broadcastLoaded(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mireto.myapp.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mireto.myapp.extra.FILENAME", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mireto.myapp.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mireto.myapp.extra.FILENAME", file);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String file) {
		Intent intent = new Intent();
		intent.setAction("com.mireto.myapp.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mireto.myapp.extra.FILENAME", file);
		localBroadcastManager.sendBroadcast(intent);
	}

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkUtils.setContext(getApplicationContext());
		notificationManager = (NotificationManager) this.getSystemService(
				Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android 8; the low-importance channel hides from
		// the lock screen and shows no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel notificationChannel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}
		// A missing or EMPTY map is replaced with a fresh one before the status listener is
		// attached.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
			currentMap = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), mapDeleteListener);
		}
        currentMap.statusListener = statusListener;
		// Each receiver is registered only while its field is null, so a repeated onCreate does
		// not register it twice; the saving and loading names are reset alongside.
		if (downloaderReceiver == null) {
			IntentFilter downloaderFilter = new IntentFilter("com.mireto.myapp.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.mireto.myapp.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.mireto.myapp.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.mireto.myapp.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.mireto.myapp.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
		}
		if (saverReceiver == null) {
			IntentFilter saverFilter = new IntentFilter("com.mireto.myapp.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.mireto.myapp.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.mireto.myapp.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
			savingFileName = "";
		}
		if (loaderReceiver == null) {
			IntentFilter loaderFilter = new IntentFilter("com.mireto.myapp.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.mireto.myapp.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.mireto.myapp.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.mireto.myapp.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
			loadingFileName = "";
		}
		if (updaterReceiver == null) {
			IntentFilter updaterFilter = new IntentFilter("com.mireto.myapp.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.mireto.myapp.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.mireto.myapp.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
		}
    }

	@Override
	public void onDestroy() {
		// Once the receivers are removed, later broadcasts no longer reach this instance.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The saver's result arrives after its receiver is gone, so lastSaved is not updated by
		// this save.
		saveCacheIfModified();
		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		// After this the API methods take their null-map branches and return empty results.
		currentMap = null;
		super.onDestroy();
	}

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		// START and SET_ITEM do nothing beyond starting the service.
		if (action.equals("com.mireto.myapp.AudioCache.action.START")) {
		} else if (action.equals("com.mireto.myapp.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("com.mireto.myapp.extra.FILENAME");
			boolean onlyIfChanged = intent.getBooleanExtra("com.mireto.myapp.extra.ONLY_IF_CHANGED", false);
			// Without a given name the current one is used; with neither, file stays empty or null
			// and startSaving or startLoading returns without effect.
			if (file == null || file.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					file = currentFileName;
				}
			}
			// ONLY_IF_CHANGED saves only when isModified is true; otherwise the save always runs.
			if (onlyIfChanged) {
				if (this.isModified()) {
					saveCache(file);
				}
			} else {
				saveCache(file);
			}
		} else if (action.equals("com.mireto.myapp.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("com.mireto.myapp.extra.FILENAME");
			if (file == null || file.length() == 0) {
				if (currentFileName != null && currentFileName.length() > 0) {
					file = currentFileName;
				}
			}
			startLoading(file);
		} else if (action.equals("com.mireto.myapp.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.mireto.myapp.AudioCache.action.DOWNLOAD")) {
			final String key = intent.getStringExtra("com.mireto.myapp.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mireto.myapp.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mireto.myapp.extra.AUTOPLAY", false);
			PendingIntent pendingIntent =
					intent.getParcelableExtra("com.mireto.myapp.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, pendingIntent);
		} else if (action.equals("com.mireto.myapp.AudioCache.action.DELETE")) {
			final String key = intent.getStringExtra("com.mireto.myapp.extra.FROM_URI");
			deleteCache(key);
		}
		// The system does not recreate the service after killing it unless intents are still
		// pending.
		return START_NOT_STICKY;
	}

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

}

/*
 * Keeps an in-memory map of cached audio items for one current file name and hands the slow work
 * to other services through intents: FileDownloader for downloads, AudioCacheLoader and
 * AudioCacheSaver for reading and writing maps, and AudioCacheUpdater for downloads that finish
 * after the current file has changed. Their local broadcasts come back to four inner receivers,
 * which update item states and re-broadcast results under this service's own actions. Maps are
 * also kept in a static registry keyed by file name, so the map in use can be reached by name
 * outside this instance. Download bookkeeping lives in pendingDownloads and activeDownloads, and
 * when the count reaches zero, unsaved changes are saved and the foreground notification is
 * dropped. onCreate must run before any other call, because it sets localBroadcastManager and
 * registers the receivers.
 */
package com.mivorio.dev614087.app1006563;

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

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheControl {
	/**
	 * Static registry from file name to map, shared by every instance and kept after onDestroy.
	 * putCacheMap creates it lazily, so it stays null until the first non-empty name is put.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * Set in onCreate. Every broadcast helper sends through it, so nothing may broadcast before
	 * onCreate has run.
	 */
	LocalBroadcastManager localBroadcastManager;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * An empty string means no file has been chosen yet. setCurrentFile relies on this to merge
	 * the startup map into the first file's map.
	 */
	private String currentFileName = "";
	/**
	 * Name of a load deferred until a save finishes. It is cleared when that name is loaded or
	 * when the saver reports back.
	 */
	private String queuedFileName = "";
	/**
	 * Name of the save now running, used to skip a second save of the same name. It stays null
	 * until onCreate sets it to the empty string.
	 */
	private String savingFileName;
	/**
	 * Name of the load now running, used to skip a duplicate loadFile call. It is cleared when the
	 * loader reports LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for the same name.
	 */
	private String loadingFileName;
	private NotificationManager notificationManager;
	/**
	 * URL keys of downloads started or reported as downloading. It is null rather than empty: each
	 * removal that empties it sets it back to null, so every use checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Counts foreground notification raises, one per started download. Each terminal broadcast for
	 * a pending key takes one off, and the count is clamped at zero.
	 */
	private int activeDownloads;
	/**
	 * Turns a deletion reported by an AudioCacheMap into a DELETED broadcast with key and path, or
	 * into an ERROR broadcast that names the path.
	 */
	private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
		@Override
		public final void onFileDeleted(final String key, final String path, final boolean deleted) {
			if (deleted) {
				broadcastDeleted(key, path);
			} else {
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Built when the instance is constructed, before onCreate. onCreate attaches statusListener to
	 * it, and the first setCurrentFile merges its entries into the file's map.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	private StatusListener listener;
	/**
	 * Stamped on every item status change and after loads or merges; compared with lastSavedMillis
	 * by hasUnsavedChanges.
	 */
	private long lastChangeMillis;
	/**
	 * Stamped only when the saver confirms SAVED for the name in savingFileName, not when a save
	 * is started.
	 */
	private long lastSavedMillis;
	/**
	 * Attached to whichever map is current. It marks the cache as changed, sends STATUS_CHANGE and
	 * then forwards to listener when one is set.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(final String key, final CacheItem.CacheState status) {
			lastChangeMillis = System.currentTimeMillis();
			AudioCacheService.this.broadcastStatusChange(key, status);
			if (null != listener) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * Capacity passed to every AudioCacheMap this service creates.
	 */
	static int getDefaultCacheSize() {
		return 1024;
	}

	/**
	 * Each call adds one to activeDownloads. Every call uses the same notification id, so repeated
	 * calls replace one notification instead of stacking several.
	 */
	private void showForegroundNotification(final Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * A null map removes the entry instead of storing it, because ConcurrentHashMap rejects null
	 * values. Null or empty names are ignored.
	 */
	public static void putCacheMap(final String fileName, final AudioCacheMap map) {
		if (null != fileName && fileName.length() > 0) {
			if (null == cacheMaps) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			// Registry entries are never removed here except through a null map, so a map put
			// under a name stays until replaced or removed.
			if (null != cacheMaps) {
				if (null != map) {
					cacheMaps.put(fileName, map);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any map has been registered, or when the name
	 * has no entry.
	 */
	public static AudioCacheMap getCacheMap(final String fileName) {
		if (null != fileName && fileName.length() > 0) {
			if (null != cacheMaps) {
				return cacheMaps.get(fileName);
			}
		}
		return null;
	}

	/**
	 * Writes a true flag under "notfound_" plus the file name in the private preferences file
	 * "AudioCacheService". apply() writes it asynchronously. isNotFound reads the same key, and
	 * mergeAndDeleteFile then skips that name for good.
	 */
	private static void markNotFound(final Context context, final String fileName) {
		if (null != fileName && fileName.length() > 0) {
			final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (null != preferences) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (null != editor) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Registers the map under the file name and starts AudioCacheSaver as a foreground service.
	 * The intent carries only the name. Null or empty names and null maps do nothing.
	 */
	private void startSaver(final String fileName, final AudioCacheMap map) {
		if (null != fileName && fileName.length() > 0 && null != map) {
			// A second request for the name already being saved is dropped. savingFileName is
			// reset only by the saver receiver or by onCreate and onDestroy.
			if (!fileName.equals(savingFileName)) {
				final Intent intent = new Intent(this, AudioCacheSaver.class);
				putCacheMap(fileName, map);
				intent.putExtra("com.mivorio.dev614087.app1006563.extra.FILENAME", fileName);
				savingFileName = fileName;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	/**
	 * Makes fileName current. With no registered map, a fresh one is created, registered and
	 * loaded asynchronously. With a registered map, that map is reused, and the map in use is
	 * merged into it when mergeCurrent is set. When the loader later reports LOADED for the
	 * current name, the receiver calls this again with mergeCurrent true.
	 */
	private void switchToFile(final String fileName, final boolean mergeCurrent) {
		AudioCacheMap existing = AudioCacheService.getCacheMap(fileName);
		if (null == existing) {
			cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), deleteListener);
			cacheMap.statusListener = statusListener;
			AudioCacheService.putCacheMap(fileName, cacheMap);
			loadFile(fileName);
		} else {
			// Registered maps may have had their callbacks cleared by onDestroy, or may have been
			// created elsewhere, so both listeners are attached again before the map is used.
			existing.deleteCallback = deleteListener;
			existing.statusListener = statusListener;
			// Merging is skipped when both references are the same map, so a map never merges into
			// itself.
			if (mergeCurrent && null != cacheMap && existing != cacheMap) {
				existing.merge(cacheMap);
			}
			cacheMap = existing;
		}
		currentFileName = fileName;
	}

	private static boolean isNotFound(final Context context, final String fileName) {
		if (null != fileName && fileName.length() > 0) {
			final SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (null != preferences) {
				return preferences.getBoolean("notfound_" + fileName, false);
			}
		}
		return false;
	}

	/**
	 * Starts AudioCacheLoader unless that name is already loading. If the name was queued, the
	 * queue is cleared, since the load now runs. The result arrives through
	 * AudioCacheLoaderReceiver.
	 */
	final void loadFile(final String fileName) {
		if (null != fileName && fileName.length() > 0) {
			if (!fileName.equals(loadingFileName)) {
				final Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.mivorio.dev614087.app1006563.extra.FILENAME", fileName);
				loadingFileName = fileName;
				startService(intent);
				if (fileName.equals(queuedFileName)) {
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * Saves the current map under the current name only when a change is newer than the last
	 * confirmed save.
	 */
	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Always writes the map in use, whatever name is given. A SAVE_CACHE intent with another name
	 * therefore stores the current map under that name.
	 */
	private void saveCache(final String fileName) {
		startSaver(fileName, cacheMap);
	}

	/**
	 * The broadcast helpers all build an action intent with the default category and send it
	 * through LocalBroadcastManager, so it reaches only receivers in this app's process. This one
	 * reports that a download request was answered from the cache.
	 */
	private void broadcastAlreadyInCache(final String url, final String path) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1006563.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev614087.app1006563.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(final String url, final String path) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1006563.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev614087.app1006563.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Used both by deleteListener and by the callback in deleteCachedFile.
	 */
	final void broadcastDeleted(final String url, final String path) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1006563.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", url);
		intent.putExtra("com.mivorio.dev614087.app1006563.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(final String key, final String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1006563.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1006563.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.mivorio.dev614087.app1006563.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no ERROR_MESSAGE, so a receiver cannot tie the error to one
	 * item.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1006563.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1006563.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends the state as its enum name, so a receiver can rebuild it with
	 * CacheItem.CacheState.valueOf.
	 */
	private void broadcastStatusChange(final String key, final CacheItem.CacheState status) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1006563.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1006563.extra.STATUS", status.name());
		intent.putExtra("com.mivorio.dev614087.app1006563.extra.FILE", key);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1006563.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1006563.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(final String fileName) {
		final Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1006563.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1006563.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Example: a change at 1000 ms and a confirmed save at 1200 ms give false; a status change at
	 * 1300 ms then gives true until the next SAVED arrives.
	 */
	private boolean hasUnsavedChanges() {
		return lastChangeMillis > lastSavedMillis;
	}

	/**
	 * One builder is shared by the foreground notification and by every progress update, so values
	 * set earlier carry over into later builds.
	 */
	private NotificationCompat.Builder notificationBuilder;

	private NotificationCompat.Builder getNotificationBuilder() {
		if (null == notificationBuilder) {
			// The channel id "audio_cache" must match the channel created in onCreate.
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Creates the set on first use, because receivers set it back to null whenever it empties.
	 */
	private void addPending(final String url) {
		if (null == pendingDownloads) {
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		}
		pendingDownloads.add(url);
	}

	/**
	 * Returns false for a null url or while no download is pending.
	 */
	final boolean isPending(final String url) {
		return null != pendingDownloads && null != url && pendingDownloads.contains(url);
	}

	/**
	 * Registers the map under the current name, then starts a save of it under that name.
	 */
	private void saveCurrent() {
		AudioCacheService.putCacheMap(this.currentFileName, this.cacheMap);
		saveCache(this.currentFileName);
	}

	@Override
	public final void setCurrentFile(final String fileName) {
		// fileName must not be null, because length() is called on it first. An empty name is
		// ignored, and the name already current returns at once.
		if (fileName.length() > 0) {
			if (null != cacheMap) {
				if (fileName.equals(currentFileName)) {
					return;
				}
				if (null == currentFileName || currentFileName.length() <= 0) {
					// No current file yet: switch to the new file and merge in what
					// the map created at service start already holds.
					switchToFile(fileName, true);
					return;
				}
				// Any other switch first saves the current file, so its edits are written before
				// the map reference changes.
				saveCurrent();
			}
			// Also reached when cacheMap is null after onDestroy. It then switches without saving
			// or merging.
			switchToFile(fileName, false);
		}
	}

	@Override
	public final void setItemFlag(final String key, final boolean cached) {
		if (null != cacheMap) {
			cacheMap.setCached(key, cached);
		}
	}

	@Override
	public final void mergeAndDeleteFile(final String fileName) {
		if (fileName.length() > 0) {
			if (!isNotFound(this, fileName)) {
				if (!fileName.equals(currentFileName)) {
					final Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra("com.mivorio.dev614087.app1006563.extra.FILENAME", fileName);
					intent.putExtra("com.mivorio.dev614087.app1006563.extra.MERGE_AND_DELETE", true);
					startService(intent);
				}
			}
		}
	}

	@Override
	public final void setItemStatus(final String key, final CacheItem.CacheState status) {
		if (null != cacheMap) {
			cacheMap.setStatus(key, status);
		}
	}

	@Override
	public final void setItemSize(final String key, final int size) {
		if (null != cacheMap) {
			cacheMap.setSize(key, size);
		}
	}

	@Override
	public final void setItemSizeAndStatus(final String key, final int size, final CacheItem.CacheState status) {
		if (null != cacheMap) {
			cacheMap.setSizeAndStatus(key, size, status);
		}
	}

	@Override
	public final boolean queueDownload(final String key) {
		// A plain queued download: no overwrite, no autoplay.
		return downloadFile(key, false, false, null);
	}

	/**
	 * This returns true if the key is already pending, already cached with its file on disk, or
	 * newly started. It returns false for an empty key, no map, or no network. The foreground
	 * notification is raised only when a download starts.
	 */
	@Override
	public final boolean downloadFile(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent) {
		// A key already pending returns before any map or network check, so a repeat request never
		// starts a second download.
		if (isPending(key)) {
			// This file is already being downloaded!
			return true;
		}
		// The content text is cleared because progress updates on the shared builder leave the
		// last file name in it.
		final Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		if (null != cacheMap && null != key && key.length() > 0) {
			// Without overwrite, an item that is cached and whose file still exists is marked
			// READY and answered at once. If the file is gone, the code falls through and
			// downloads it again.
			if (!overwrite && cacheMap.isCached(key)) {
				final String path = cacheMap.getPath(key);
				final File file = new File(path);
				if (file.exists()) {
					cacheMap.setStatus(key, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(key, path);
					return true;
				}
			}
			// NetworkState is initialised in onCreate. Without a network, the item's status is
			// left as it was and false is returned.
			if (NetworkState.isAvailable()) {
				cacheMap.setStatus(key, CacheItem.CacheState.QUEUED);
				// The item's directory is created before the download starts, so TO_PATH has a
				// parent folder to write into.
				File dir = new File(cacheMap.getDirectory());
				dir.mkdirs();
				// The extension is generated and stored on the item before its path is read for
				// TO_PATH.
				final String extension = cacheMap.generateExtension(key);
				cacheMap.setExtension(key, extension);
				final Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev614087.app1006563.extra.TO_PATH", cacheMap.getPath(key));
				intent.putExtra("com.mivorio.dev614087.app1006563.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", autoplay);
				// The name of the current file travels with the download. The receiver compares it
				// with currentFileName to decide whether the result belongs to the map in use or
				// goes to AudioCacheUpdater.
				intent.putExtra("com.mivorio.dev614087.app1006563.extra.AUDIO_CACHE_FILENAME", currentFileName);
				intent.putExtra("com.mivorio.dev614087.app1006563.extra.TIMESTAMP", System.currentTimeMillis());
				if (null != autoplayIntent) {
					intent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY_INTENT", autoplayIntent);
				}
				intent.putExtra("com.mivorio.dev614087.app1006563.extra.OVERWRITE", overwrite);
				final ArrayList<String> unacceptable = new ArrayList<>();
				unacceptable.add("text/html");
				intent.putStringArrayListExtra("com.mivorio.dev614087.app1006563.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
				// Each started download raises the notification and counts once before the
				// downloader is started. The key is then recorded as pending, so later requests
				// for it return early.
				showForegroundNotification(notification);
				startService(intent);
				addPending(key);
				return true;
			}
		}
		return false;
	}

	@Override
	public final void cancelDownload(final String key) {
		if (null != cacheMap && null != key && key.length() > 0) {
			final CacheItem.CacheState status = cacheMap.getStatus(key);
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				final Intent intent = new Intent("com.mivorio.dev614087.app1006563.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", key);
				intent.putExtra("com.mivorio.dev614087.app1006563.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.mivorio.dev614087.app1006563.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	@Override
	public final boolean deleteCachedFile(final String key) {
		if (null != cacheMap && null != key && key.length() > 0 && NetworkState.isAvailable()) {
			if (cacheMap.isCached(key)) {
				final String path = cacheMap.getPath(key);
				if (null != path && path.length() > 0) {
					final File file = new File(path);
					if (file.exists()) {
						// FileDeleteTask deletes off this call. The callback reads the cacheMap
						// field when it runs, so it updates whichever map is current at that time.
						final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
							@Override
							public final void onDeleted(final boolean deleted) {
								if (deleted) {
									cacheMap.setCached(key, false);
									cacheMap.setStatus(key, CacheItem.CacheState.READY);
									broadcastDeleted(key, path);

								} else {
									broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						task.execute(path);
					} else {
						cacheMap.setCached(key, false);
						cacheMap.setStatus(key, CacheItem.CacheState.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public final CacheItem getCacheItem(final String key) {
		// Falls back to CacheItem.empty() once the map has been cleared by onDestroy.
		return null != cacheMap ? cacheMap.getItem(key) : CacheItem.empty();
	}

	@Override
	public final boolean hasItem(final String key) {
		return null != cacheMap && cacheMap.hasItem(key);
	}

	@Override
	public final boolean isCached(final String key) {
		return null != cacheMap && cacheMap.isCached(key);
	}

	@Override
	public final String getItemPath(final String key) {
		return null != cacheMap ? cacheMap.getPath(key) : "";
	}

	@Override
	public final String getItemName(final String key) {
		return null != cacheMap ? cacheMap.getName(key) : "";
	}

	@Override
	public final String getCacheDirectory() {
		return null != cacheMap ? cacheMap.getDirectory() : "";
	}

	@Override
	public IBinder onBind(final Intent intent) {
		// Every bind gets a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager is fetched first, because all receiver registrations below and
		// every broadcast use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		NetworkState.init(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O. This one is low importance, hidden on
		// the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW
			);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// Replaces a missing map or the shared EMPTY instance, so that statusListener is never
		// attached to AudioCacheMap.EMPTY.
		if (null == cacheMap || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		cacheMap.statusListener = statusListener;
		// The null checks register each receiver only once per instance, and onDestroy sets them
		// back to null after unregistering.
		if (null == downloaderReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1006563.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev614087.app1006563.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev614087.app1006563.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev614087.app1006563.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app1006563.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (null != downloaderReceiver) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}
		if (null == saverReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1006563.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev614087.app1006563.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app1006563.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (null != saverReceiver) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// The save and load guards are reset, so no name carried over from before counts
				// as in progress.
				savingFileName = "";
			}
		}
		if (null == loaderReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1006563.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev614087.app1006563.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.mivorio.dev614087.app1006563.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app1006563.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (null != loaderReceiver) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFileName = "";
			}
		}
		if (null == updaterReceiver) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1006563.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.mivorio.dev614087.app1006563.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev614087.app1006563.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (null != updaterReceiver) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so no late result changes state while the service shuts
		// down.
		if (null != downloaderReceiver) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (null != saverReceiver) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (null != loaderReceiver) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (null != updaterReceiver) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// A last save is started if changes are unsaved. The map's callbacks are then detached, so
		// a map kept in the static registry no longer calls into this instance. A null cacheMap
		// makes the interface methods do nothing.
		saveIfChanged();
		if (null != cacheMap) {
			cacheMap.statusListener = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Returning true makes the system call onRebind on a later bind rather than onBind.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(final Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Expects a non-null intent with a non-null action. Unknown actions fall through to the
		// return.
		final String action = intent.getAction();
		if (action.equals("com.mivorio.dev614087.app1006563.AudioCache.action.START")) {
			// Nothing to do.
		} else if (action.equals("com.mivorio.dev614087.app1006563.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.FILENAME");
			// A missing or empty FILENAME falls back to the current file name.
			if ((null == fileName || fileName.length() == 0) && null != currentFileName && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			// With ONLY_IF_CHANGED set, the save runs only when hasUnsavedChanges is true;
			// otherwise it always runs.
			if (!intent.getBooleanExtra("com.mivorio.dev614087.app1006563.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.mivorio.dev614087.app1006563.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.FILENAME");
			if ((null == fileName || fileName.length() == 0) && null != currentFileName && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			loadFile(fileName);
		} else if (action.equals("com.mivorio.dev614087.app1006563.AudioCache.action.SET_ITEM")) {
			// Nothing to do.
		} else if (action.equals("com.mivorio.dev614087.app1006563.AudioCache.action.DOWNLOAD")) {
			final String key = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI");
			final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev614087.app1006563.extra.OVERWRITE", false);
			final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", false);
			final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY_INTENT");
			downloadFile(key, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.mivorio.dev614087.app1006563.AudioCache.action.DELETE")) {
			final String key = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI");
			deleteCachedFile(key);
		}
		// START_NOT_STICKY: the system does not restart the service with a null intent after
		// killing it.
		return START_NOT_STICKY;
	}

	/**
	 * Each FileDownloader action is checked by its own if statement. A result is applied to the
	 * current map when its AUDIO_CACHE_FILENAME matches the current file or the map already holds
	 * the key.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			String fileName = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.AUDIO_CACHE_FILENAME");
			final boolean isCurrentFile = null != fileName && fileName.equals(currentFileName);
			if ("com.mivorio.dev614087.app1006563.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI");
				if (null != key && key.length() > 0 && (isCurrentFile || cacheMap.hasItem(key))) {
					final String path = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.TO_PATH");
					cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
					// The key is recorded as pending here too, so downloads reported as running
					// are tracked even if downloadFile did not start them.
					addPending(key);
					final Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("com.mivorio.dev614087.app1006563.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", key);
					downloadingIntent.putExtra("com.mivorio.dev614087.app1006563.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("com.mivorio.dev614087.app1006563.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI");
				if (null != key && key.length() > 0) {
					if (isCurrentFile || cacheMap.hasItem(key)) {
						final String path = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.TO_PATH");
						// The cached flag is set before the status change, so listeners told of
						// DOWNLOADED already see the item as cached.
						cacheMap.setCached(key, true);
						cacheMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", false)) {
							final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY_INTENT");
							if (null != autoplayIntent) {
								try {
									autoplayIntent.send();
								} catch (final PendingIntent.CanceledException e) {
								}
							}
						}
						// Read before the key is removed below. A result for the current file
						// always counts, even when the key was never pending.
						final boolean isPending = isCurrentFile || isPending(key);
						if (null != pendingDownloads) {
							pendingDownloads.remove(key);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(key, path);
						if (isPending) {
							--activeDownloads;
							// The last outstanding download saves any changes and removes the
							// foreground notification.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// This branch also runs when the key was found in the map of a different file.
					// Such a result goes to AudioCacheUpdater as a foreground service, with all
					// original extras plus name, key and path, so AUTOPLAY and its PendingIntent
					// come back in its SAVED broadcast.
					if (!isCurrentFile) {
						final String path = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.TO_PATH");
						if (null != fileName && !fileName.isEmpty()
						    && null != key && !key.isEmpty()
							&& null != path && !path.isEmpty()
						) {
							final Intent updaterIntent = new Intent("com.mivorio.dev614087.app1006563.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							if (null != intent) {
								updaterIntent.putExtras(intent.getExtras());
							}
							updaterIntent.putExtra("com.mivorio.dev614087.app1006563.extra.AUDIO_CACHE_FILENAME", fileName);
							updaterIntent.putExtra("com.mivorio.dev614087.app1006563.extra.KEY", key);
							updaterIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PATH", path);
							ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
						}
					}
				}
			}
			if ("com.mivorio.dev614087.app1006563.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI");
				if (null != key && key.length() > 0 && (isCurrentFile || cacheMap.hasItem(key))) {
					// Byte counts are narrowed to int for setProgress, and missing extras read as
					// 0.
					final long progress = intent.getLongExtra("com.mivorio.dev614087.app1006563.extra.PROGRESS_BYTES", 0);
					final long total = intent.getLongExtra("com.mivorio.dev614087.app1006563.extra.TOTAL_BYTES", 0);
					String path = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.TO_PATH");
					String fileNamePart = "";
					// The file name shown is the text after the last '/' or, when there is none,
					// after the last '\'. For example "/cache/a/b.mp3" gives "b.mp3".
					if (null != path) {
						fileNamePart = path;
						int split = fileNamePart.lastIndexOf('/');
						if (split < 0) {
							split = fileNamePart.lastIndexOf('\\');
						}
						if (split >= 0) {
							fileNamePart = fileNamePart.substring(split + 1);
						}
					}
					final Notification n = getNotificationBuilder().setContentText(fileNamePart)
							.setProgress((int) total, (int) progress, false)
							.build();
					// Uses the same id as startForeground, so this updates the foreground
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, n);
				}
			}
			if ("com.mivorio.dev614087.app1006563.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI");
				if (null != key && key.length() > 0) {
					if (isCurrentFile || cacheMap.hasItem(key)) {
						// A cancelled item stays in the map with status CANCELLED. Only the
						// counters and the pending set are reset.
						cacheMap.setStatus(key, CacheItem.CacheState.CANCELLED);
						if (isCurrentFile || isPending(key)) {
							if (null != pendingDownloads) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("com.mivorio.dev614087.app1006563.FileDownloader.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI");
				if (null != key && key.length() > 0) {
					if (isCurrentFile || cacheMap.hasItem(key)) {
						cacheMap.setStatus(key, CacheItem.CacheState.ERROR);
						final String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.ERROR_MESSAGE");
						// A non-empty message is forwarded with the key. Otherwise broadcastError
						// sends an error with an empty FILE extra.
						if (null != errorMessage && errorMessage.length() > 0) {
							final Intent errorIntent = new Intent();
							errorIntent.setAction("com.mivorio.dev614087.app1006563.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("com.mivorio.dev614087.app1006563.extra.ERROR_MESSAGE", errorMessage);
							errorIntent.putExtra("com.mivorio.dev614087.app1006563.extra.FILE", key);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if (isCurrentFile || isPending(key)) {
							if (null != pendingDownloads) {
								pendingDownloads.remove(key);
								if (pendingDownloads.isEmpty()) {
									pendingDownloads = null;
								}
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Acts only on results whose FILENAME equals savingFileName, so reports for other saves are
	 * ignored. SAVED stamps lastSavedMillis. Any matching result clears the guard and then starts
	 * loading a queued file name if one is set.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			boolean matchesSavingFile = false;
			final String action = intent.getAction();
			if ("com.mivorio.dev614087.app1006563.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.FILENAME");
				if (null != fileName && fileName.equals(savingFileName)) {
					lastSavedMillis = System.currentTimeMillis();
					matchesSavingFile = true;
					final Intent savedIntent = new Intent();
					savedIntent.setAction("com.mivorio.dev614087.app1006563.AudioCache.broadcast.SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev614087.app1006563.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(savedIntent);
					savingFileName = "";
				}
			}
			if ("com.mivorio.dev614087.app1006563.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.FILENAME");
				if (null != fileName && fileName.equals(savingFileName)) {
					matchesSavingFile = true;
					broadcastCancelled(fileName);
					savingFileName = "";
				}
			}
			if ("com.mivorio.dev614087.app1006563.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.FILENAME");
				if (null != fileName && fileName.equals(savingFileName)) {
					matchesSavingFile = true;
					broadcastError();
					savingFileName = "";
				}
			}
			if (matchesSavingFile) {
				if (null != queuedFileName && queuedFileName.length() > 0) {
					loadFile(queuedFileName);
					queuedFileName = "";
				}
			}
		}
	}

	/**
	 * LOADED with MERGE_AND_DELETE folds a file's map into the current one. A plain LOADED is
	 * accepted only for the current file name. CANCELLED, FILE_NOT_FOUND and ERROR are matched
	 * against loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			boolean matchesExpectedFile = false;
			final String action = intent.getAction();
			if ("com.mivorio.dev614087.app1006563.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.FILENAME");
				if (null != fileName && fileName.length() > 0) {
					if (intent.getBooleanExtra("com.mivorio.dev614087.app1006563.extra.MERGE_AND_DELETE", false)) {
						boolean mergeAndDeleteCompleted = false;
						if (fileName.length() > 0) {
							if (!fileName.equals(currentFileName)) {
								// The map registered under the loaded name absorbs the one in use,
								// becomes current, and is registered again under the current name.
								AudioCacheMap map = getCacheMap(fileName);
								if (null != map) {
									if (null != map) {
										map.deleteCallback = deleteListener;
										map.statusListener = statusListener;
										if (map != cacheMap && null != cacheMap) {
											map.merge(cacheMap);
										}
										cacheMap = map;
										putCacheMap(currentFileName, cacheMap);
									}
									// getFileStreamPath resolves the name inside the app's private
									// files directory. The stored file is deleted there in the
									// background, and the outcome is not checked.
									final File file = getFileStreamPath(fileName);
									final String path = file.getAbsolutePath();
									if (file.exists()) {
										final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
											@Override
											public final void onDeleted(final boolean deleted) {
											}
										});
										task.execute(path);
									}
									// Marking the name as not found and dropping its registry
									// entry make a later mergeAndDeleteFile for it do nothing.
									markNotFound(AudioCacheService.this, fileName);
									if (fileName.length() > 0) {
										if (null != cacheMaps) {
											cacheMaps.remove(fileName);
										}
									}
									mergeAndDeleteCompleted = true;
								}
							}
						}
						if (mergeAndDeleteCompleted) {
							// The change stamp makes the merged content count as unsaved, so the
							// next save writes it.
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}

					} else {
						// A load reported for a name that is no longer current is not applied.
						matchesExpectedFile = fileName.equals(currentFileName);
						if (matchesExpectedFile) {
							// Merges the map in use into the one now registered under this name.
							switchToFile(fileName, true);
							if (fileName.equals(queuedFileName)) {
								queuedFileName = "";
							}
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			}
			if ("com.mivorio.dev614087.app1006563.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.FILENAME");
				if (null != fileName) {
					matchesExpectedFile = fileName.equals(loadingFileName);
					if (matchesExpectedFile) {
						broadcastCancelled(fileName);
						loadingFileName = "";
					}
				}
			}
			if ("com.mivorio.dev614087.app1006563.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String fileName = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.FILENAME");
				// In merge mode a missing file is only recorded as not found. In normal mode an
				// error is broadcast if the name matches the load in progress.
				if (intent.getBooleanExtra("com.mivorio.dev614087.app1006563.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, fileName);
				} else {
					if (null != fileName) {
						matchesExpectedFile = fileName.equals(loadingFileName);
						if (matchesExpectedFile) {
							broadcastError();
							loadingFileName = "";
						}
					}
				}
			}
			if ("com.mivorio.dev614087.app1006563.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// Errors from a merge-and-delete load are ignored. Only the load in progress can
				// raise an error broadcast.
				if (!intent.getBooleanExtra("com.mivorio.dev614087.app1006563.extra.MERGE_AND_DELETE", false)) {
					final String fileName = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.FILENAME");
					if (null != fileName) {
						matchesExpectedFile = fileName.equals(loadingFileName);
						if (matchesExpectedFile) {
							broadcastError();
							loadingFileName = "";
						}
					}
				}
			}
		}
	}

	/**
	 * Finishes downloads that were sent to AudioCacheUpdater because they completed for a file
	 * that was no longer current. A key that is not pending only gets the DOWNLOADED broadcast and
	 * autoplay on SAVED, with the counters left alone.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev614087.app1006563.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.KEY");
				if (null != key && key.length() > 0) {
					final String path = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.PATH");
					// The AUTOPLAY extras arrive here because FileDownloaderReceiver copied every
					// original download extra into the updater intent.
					if (intent.getBooleanExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", false)) {
						final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY_INTENT");
						if (null != autoplayIntent) {
							try {
								autoplayIntent.send();
							} catch (final PendingIntent.CanceledException e) {
							}
						}
					}
					// isPending stays false while the set is null, which also keeps the remove
					// below from running on a null set.
					boolean isPending = false;
					if (null != pendingDownloads) {
						isPending = isPending(key);
					}
					if (isPending) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					broadcastDownloaded(key, path);
					if (isPending) {
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			// CANCELLED and ERROR from the updater only undo the pending bookkeeping; no broadcast
			// is sent for them.
			if ("com.mivorio.dev614087.app1006563.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.KEY");
				if (null != key && key.length() > 0) {
					boolean isPending = false;
					if (null != pendingDownloads) {
						isPending = isPending(key);
					}
					if (isPending) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			// Same bookkeeping as CANCELLED. When this was the last outstanding download, changes
			// are saved and foreground is stopped.
			if ("com.mivorio.dev614087.app1006563.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String key = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.KEY");
				if (null != key && key.length() > 0) {
					boolean isPending = false;
					if (null != pendingDownloads) {
						isPending = isPending(key);
					}
					if (isPending) {
						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}

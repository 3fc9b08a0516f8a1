/*
 * Keeps per-URL cache state (cached flag, file name, status, size) and converts it to and from the
 * JSON the saver and loader store. Setters create a missing item on demand through item(), while
 * getters answer unknown keys with CacheItem.empty() and add nothing. File names are derived from
 * the key plus the URL's extension, and all files live in one directory under java.io.tmpdir.
 */
package com.mivorio.dev614087.app1006563;

import android.webkit.MimeTypeMap;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * URL keys mapped to their cache items, least recently used first. Past the capacity the eldest
 * item is dropped and its file deleted. Access is synchronized, because the loader, saver and
 * updater threads share maps with the main thread. Listeners are called outside the lock.
 */
public class AudioCacheMap {
	public interface DeleteCallback {
		void onFileDeleted(String key, String path, boolean deleted);
	}

	/**
	 * With capacity 0, any item a setter adds is evicted again right after the put, so this shared
	 * map stays empty.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	DeleteCallback deleteCallback;
	StatusListener statusListener;
	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int capacity, final DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
		// The third argument turns on access order, so even the get inside getItem moves a key to
		// the most recently used end.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
				// Called after every insertion; with capacity 3, adding a fourth distinct key
				// makes size 4 and evicts the eldest entry.
				if (size() <= capacity) {
					return false;
				}
				final String name = eldest.getValue().fileName;
				final File file = new File(getDirectory(), name);
				// Read once into a local so a concurrent reassignment cannot change it between the
				// null check and the call.
				final DeleteCallback callback = AudioCacheMap.this.deleteCallback;
				// An item with no file name, or whose file is already gone, is dropped without
				// calling the callback.
				if (name.length() > 0 && file.exists()) {
					final boolean deleted = file.delete();
					if (null != callback) {
						callback.onFileDeleted(eldest.getKey(), file.getPath(), deleted);
					}
				}
				// The entry is removed even when file deletion fails; the callback learns of that
				// through deleted.
				return true;
			}
		};
	}

	/**
	 * The put may evict another entry and delete its file, and that runs under the caller's lock.
	 */
	private CacheItem item(final String key) {
		CacheItem item = items.get(key);
		if (null == item) {
			item = new CacheItem();
			items.put(key, item);
		}
		return item;
	}

	private void statusChanged(final String key, final CacheItem.CacheState status) {
		final StatusListener listener = statusListener;
		if (null != listener) {
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * The other map's items replace same-keyed ones here.
	 */
	public void merge(final AudioCacheMap other) {
		final Map<String, CacheItem> copy;
		// The other map is copied under its own lock first and this lock is taken only afterwards,
		// so the two locks are never held together and two maps merging into each other cannot
		// deadlock.
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			// putAll goes through put, so a large merge can evict this map's older items and
			// delete their files.
			items.putAll(copy);
		}
	}

	public synchronized boolean hasItem(final String key) {
		return items.containsKey(key);
	}

	/**
	 * Returns the stored item object itself, so a caller sees later changes to it.
	 */
	public synchronized CacheItem getItem(final String key) {
		final CacheItem item = items.get(key);
		return null != item ? item : CacheItem.empty();
	}

	public synchronized boolean isCached(final String key) {
		return getItem(key).cached;
	}

	public synchronized void setCached(final String key, final boolean cached) {
		item(key).cached = cached;
	}

	public synchronized CacheItem.CacheState getStatus(final String key) {
		return getItem(key).state;
	}

	public void setStatus(final String key, final CacheItem.CacheState status) {
		synchronized (this) {
			item(key).state = status;
		}
		statusChanged(key, status);
	}

	public synchronized void setSize(final String key, final int size) {
		item(key).size = size;
	}

	public void setSizeAndStatus(final String key, final int size, final CacheItem.CacheState status) {
		synchronized (this) {
			final CacheItem item = item(key);
			item.size = size;
			item.state = status;
		}
		statusChanged(key, status);
	}

	public synchronized String getName(final String key) {
		return getItem(key).fileName;
	}

	/**
	 * The full path of the key's file, or empty while it has no file name.
	 */
	public String getPath(final String key) {
		final String name = getName(key);
		return name.length() > 0 ? new File(getDirectory(), name).getPath() : "";
	}

	/**
	 * Android points java.io.tmpdir at the app's cache directory.
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
	}

	public String generateExtension(final String key) {
		return MimeTypeMap.getFileExtensionFromUrl(key);
	}

	/**
	 * The file name is made from the key, so the same URL always gets the same file.
	 */
	public synchronized void setExtension(final String key, final String extension) {
		// Same key, same UUID: with extension "mp3" the name becomes that UUID plus ".mp3", and
		// with an empty extension the bare UUID.
		final String name = UUID.nameUUIDFromBytes(key.getBytes(Charset.forName("UTF-8"))).toString();
		item(key).fileName = extension.length() > 0 ? name + "." + extension : name;
	}

	/**
	 * One JSON object per key with cached, fileName, size and the state stored by enum name, which
	 * fromJson reads back with valueOf.
	 */
	synchronized String toJson() throws JSONException {
		final JSONObject json = new JSONObject();
		for (final Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			json.put(entry.getKey(), new JSONObject()
					.put("cached", item.cached)
					.put("fileName", item.fileName)
					.put("state", item.state.name())
					.put("size", item.size));
		}
		return json.toString();
	}

	/**
	 * Rebuilt maps get the service's default capacity and no delete callback. Items are inserted
	 * in JSON key order, so a file with more entries than the capacity loses its first ones here,
	 * and their files are still deleted.
	 */
	static AudioCacheMap fromJson(final String text) throws JSONException {
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		final JSONObject json = new JSONObject(text);
		final Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			final String key = keys.next();
			final JSONObject value = json.getJSONObject(key);
			final CacheItem item = map.item(key);
			item.cached = value.getBoolean("cached");
			item.fileName = value.getString("fileName");
			item.state = CacheItem.CacheState.valueOf(value.getString("state"));
			item.size = value.getInt("size");
		}
		return map;
	}
}

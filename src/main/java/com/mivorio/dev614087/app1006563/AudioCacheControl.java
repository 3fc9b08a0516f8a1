/*
 * Declares the cache operations a caller needs: switching and merging cache files, setting an
 * item's cached flag, size and status by URL key, queuing, starting, cancelling and deleting
 * downloads, and looking up an item's name, path and directory.
 */
package com.mivorio.dev614087.app1006563;

import android.app.PendingIntent;

public interface AudioCacheControl {
	void setCurrentFile(String fileName);

	void setItemFlag(String key, boolean cached);

	void mergeAndDeleteFile(String fileName);

	void setItemStatus(String key, CacheItem.CacheState status);

	void setItemSize(String key, int size);

	void setItemSizeAndStatus(String key, int size, CacheItem.CacheState status);

	boolean queueDownload(String key);

	boolean downloadFile(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	void cancelDownload(String key);

	boolean deleteCachedFile(String key);

	CacheItem getCacheItem(String key);

	boolean hasItem(String key);

	boolean isCached(String key);

	String getItemPath(String key);

	String getItemName(String key);

	String getCacheDirectory();
}

/*
 * Callback that receives a cache entry's key and its new CacheItem.CacheState.
 */
package com.mivorio.dev614087.app1006563;

public interface StatusListener {
	void onStatusChanged(String key, CacheItem.CacheState status);
}

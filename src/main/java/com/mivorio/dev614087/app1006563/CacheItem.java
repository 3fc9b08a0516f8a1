/*
 * A plain mutable record with public fields; empty() gives an item that is not cached, with an
 * empty file name, state NONE and size 0.
 */
package com.mivorio.dev614087.app1006563;

/**
 * One cached URL: whether its file is kept, the file's name in the cache directory, its state and
 * the size stored for it.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public boolean cached;
	public String fileName = "";
	public CacheState state = CacheState.NONE;
	public int size;

	public static CacheItem empty() {
		return new CacheItem();
	}
}

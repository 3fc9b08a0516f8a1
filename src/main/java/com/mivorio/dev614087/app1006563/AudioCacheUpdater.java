/*
 * Handles one intent at a time in the foreground under the saver's notification and reuses the
 * loader's read and the saver's write, so the stored format stays the one AudioCacheMap defines.
 * When neither a registered map nor a stored file exists, a new map with the default capacity is
 * created and saved holding only this key.
 */
package com.mivorio.dev614087.app1006563;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: its registered map, or
 * else the stored file, marks KEY cached and DOWNLOADED and is saved. SAVED and ERROR carry the
 * starting intent's extras, so AUTOPLAY and AUTOPLAY_INTENT reach AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_notification, AudioCacheSaver.buildNotification(this));
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.KEY");
		String action = "com.mivorio.dev614087.app1006563.AudioCacheUpdater.broadcast.ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (null == map) {
				map = getFileStreamPath(fileName).exists()
						? AudioCacheLoader.read(this, fileName)
						: new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
			}
			// Names the file before marking it cached; since the name comes only from the key, it
			// matches the name setExtension gives the same URL anywhere else.
			map.setExtension(key, map.generateExtension(key));
			map.setCached(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			// A registered map is changed in place as well as written, so the service sees the
			// update without reloading.
			AudioCacheSaver.write(this, fileName, map);
			action = "com.mivorio.dev614087.app1006563.AudioCacheUpdater.broadcast.SAVED";
		} catch (final IOException | JSONException e) {
			e.printStackTrace();
		}
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Every starting extra is copied, AUDIO_CACHE_FILENAME and KEY included, on SAVED and
		// ERROR alike.
		result.putExtras(intent.getExtras());
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}

/*
 * Saves a registered cache map on the IntentService worker thread: onHandleIntent looks the map up
 * by the FILENAME extra, write serializes it and replaces the private file of that name, and a
 * SAVED or ERROR local broadcast carries the file name back. buildNotification and write are
 * shared with AudioCacheUpdater, which posts under the same notification id.
 */
package com.mivorio.dev614087.app1006563;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map AudioCacheService registered under the file name to app-private storage. It is
 * started as a foreground service, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Shared with the updater, so both services show the same ongoing notification under
	 * R.id.audio_cache_notification.
	 */
	static Notification buildNotification(final Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setShowWhen(false)
				.build();
	}

	static void write(final Context context, final String fileName, final AudioCacheMap map) throws IOException, JSONException {
		// The JSON is built before the file is opened, so a JSONException leaves the existing file
		// untouched; MODE_PRIVATE replaces any earlier content.
		final String json = map.toJson();
		final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		try {
			out.write(json.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs once per service instance, before its first intent is handled.
		startForeground(R.id.audio_cache_notification, buildNotification(this));
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// Starts as ERROR; a name with no registered map, or a failed write, keeps it.
		String action = "com.mivorio.dev614087.app1006563.AudioCacheSaver.broadcast.ERROR";
		if (null != map) {
			try {
				write(this, fileName, map);
				action = "com.mivorio.dev614087.app1006563.AudioCacheSaver.broadcast.SAVED";
			} catch (final IOException | JSONException e) {
				e.printStackTrace();
			}
		}
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.mivorio.dev614087.app1006563.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}

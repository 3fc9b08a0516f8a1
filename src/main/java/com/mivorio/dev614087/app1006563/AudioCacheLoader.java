/*
 * Loads one saved cache file per intent on the IntentService worker thread. onHandleIntent
 * validates the FILENAME extra, read buffers the whole private file and parses it with
 * AudioCacheMap.fromJson, and the outcome goes out as one local broadcast. An empty or missing
 * name, a read failure or bad JSON all end as ERROR; a file that does not exist ends as
 * FILE_NOT_FOUND.
 */
package com.mivorio.dev614087.app1006563;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from app-private storage and registers its map with AudioCacheService under
 * the file name before LOADED goes out. MERGE_AND_DELETE is echoed on every result.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Also called by AudioCacheUpdater, so exceptions are left to the caller. The whole file is
	 * collected before parsing because fromJson needs one complete string.
	 */
	static AudioCacheMap read(final Context context, final String fileName) throws IOException, JSONException {
		final InputStream in = context.openFileInput(fileName);
		try {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) != -1) {
				out.write(buffer, 0, count);
			}
			return AudioCacheMap.fromJson(out.toString("UTF-8"));
		} finally {
			// Closed in finally so the stream is released even when the read or the JSON parse
			// throws.
			in.close();
		}
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String fileName = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.FILENAME");
		// Starts as ERROR, so every path that does not reach LOADED, a caught exception included,
		// reports an error.
		String action = "com.mivorio.dev614087.app1006563.AudioCacheLoader.broadcast.ERROR";
		if (null != fileName && fileName.length() > 0) {
			if (!getFileStreamPath(fileName).exists()) {
				action = "com.mivorio.dev614087.app1006563.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			} else {
				try {
					AudioCacheService.putCacheMap(fileName, read(this, fileName));
					action = "com.mivorio.dev614087.app1006563.AudioCacheLoader.broadcast.LOADED";
				} catch (final IOException | JSONException e) {
					e.printStackTrace();
				}
			}
		}
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name goes back even on failure, so a receiver can match the result to its
		// request.
		result.putExtra("com.mivorio.dev614087.app1006563.extra.FILENAME", fileName);
		result.putExtra("com.mivorio.dev614087.app1006563.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.mivorio.dev614087.app1006563.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}

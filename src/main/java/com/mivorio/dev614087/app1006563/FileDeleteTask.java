/*
 * Wraps File.delete in an AsyncTask. execute() takes the path as its first argument, and the
 * callback gets delete()'s result, which is false when nothing was removed.
 */
package com.mivorio.dev614087.app1006563;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes one file off the main thread and reports the outcome on the main thread.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteCallback {
		void onDeleted(boolean deleted);
	}

	private final FileDeleteCallback callback;

	public FileDeleteTask(final FileDeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		return new File(paths[0]).delete();
	}

	@Override
	protected void onPostExecute(final Boolean deleted) {
		callback.onDeleted(deleted);
	}
}

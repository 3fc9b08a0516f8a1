/*
 * Runs playlist jobs on the IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, and saving it. Each step records
 * its progress through setStatus, which keeps the status field and also writes it to private
 * SharedPreferences, so the static helpers can query progress from any context. Results go out as
 * local broadcasts, and a loaded or expanded playlist becomes the static currentPlaylist, which
 * EXPAND and SAVE then read. A CANCEL intent is caught in onStartCommand on the main thread, where
 * it sets flags that onHandleIntent checks after its work.
 */
package com.mivorio.dev614087.app1006563;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio566534_PlaylistManager extends IntentService {

	public Audio566534_PlaylistManager() {
		super("Audio566534_PlaylistManager");
	}

	/**
	 * Written on the main thread and read on the worker thread, hence volatile; nothing in this
	 * class sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * The running loader and builder are kept in fields so that CANCEL and onDestroy can reach a
	 * job that is in progress.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Mirrors the last value persisted by setStatus; broadcastError copies it into its STATUS
	 * extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives this service instance and links a LOAD or EXPAND to a later EXPAND or
	 * SAVE.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.action.LOAD", null, context, Audio566534_PlaylistManager.class);

		intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 makes loadPlaylist skip the age check; without this extra, onHandleIntent
		// would use its default of one day.
		intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return intent;
	}

	/**
	 * Returns null on every path except a fresh read. For example, with a max age of 86400000 and
	 * a file stamped 2 hours ago, fileAge is 7200000, so the file is read and marked FRESH; at 25
	 * hours old it is STALE and null comes back. When the age check is on, a timestamp in the
	 * future gives a negative age, which also counts as STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;

		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Taken before open, so the age is measured from when the load started.
				long now = System.currentTimeMillis();
				this.loader.open(this, filename);

				// A cancel without a failure leaves the status at LOADING, and onHandleIntent then
				// reports it as CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// result is null
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {

					long fileAge = now - loader.timestamp;

					if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				result = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				result = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} else {
			result = null;
		}

		return result;
	}

	/**
	 * Reads the persisted value rather than the field, so it works without a service instance.
	 * valueOf throws IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Common prefix of this service's action and broadcast names.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or an empty filename is reported as ERROR_SAVING. Otherwise the loader field
	 * is replaced with one that wraps this playlist, so a CANCEL during the save marks this
	 * loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist);

		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * The status is persisted before the next step runs, so the static readers see each
	 * transition.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus("STATUS", status);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", filename);

		broadcastManager.sendBroadcast(intent);

	}

	/**
	 * commit writes synchronously, unlike apply, so the value is on disk by the time setStatus
	 * returns.
	 */
	private void writeStatus(String status_name, PlaylistStatus status_value) {

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager", Context.MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(status_name, status_value.name());
				// synchronous disk write
				editor.commit();
			}
		}
	}

	/**
	 * Its STATUS extra comes from the field, so callers set the status first, as each one here
	 * does.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.STATUS", status.name());

		if (filename != null) {
			intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", filename);
		}

		if (playlistId != null) {
			intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Like isExpanding, these read the stored status, so another component can check for a busy
	 * job before it queues work.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

	}

	/**
	 * The builder is cancelled whatever the status is, even during SAVING.
	 */
	@Override
	public void onDestroy() {

		// a running save is not cancelled
		if (status != PlaylistStatus.SAVING) {

			if (this.loader != null && (this.loader.isReading() || this.loader.isWriting())) {
				this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}
		}

		if (this.builder != null) {
			if (this.builder.isPending() || this.builder.isRunning()) {
				this.builder.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * IntentService hands intents to this method one at a time on its worker thread, so one job
	 * runs at a time and the others wait in the queue.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		String action;
		String filename;
		String playlistId;
		boolean saveAfterExpanding;
		int pathsResId;
		int titlesResId;
		int descsResId;
		int trackTypesResId;
		long maxPlaylistAge;
		Playlist playlist;

		if (intent != null) {

			action = intent.getAction();

			if ("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.action.LOAD".equals(action)) { // load playlist from file

				// LOADING is persisted before the filename is checked, so observers see the job
				// start even when it fails at once.
				setStatus(PlaylistStatus.LOADING);

				filename = intent.getStringExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME");
				// Defaults to one day (86400000 ms) when the extra is absent.
				maxPlaylistAge = intent.getLongExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxPlaylistAge);

				// Cancellation is tested first, so a playlist read before a cancel arrived is
				// dropped and never becomes current.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist is replaced only after a successful load.
						currentPlaylist = playlist;
						broadcastIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// This carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.STATUS", status.name());

					broadcastIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			} else if ("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.action.EXPAND".equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// A snapshot of the static field, so a setCurrentPlaylist call during the build
				// cannot change the source.
				Playlist sourcePlaylist = currentPlaylist;
				playlist = null;

				if (sourcePlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				playlistId = sourcePlaylist.id;

				pathsResId = intent.getIntExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILES_RES_ID", 0);
				titlesResId = intent.getIntExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TITLES_RES_ID", 0);
				descsResId = intent.getIntExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				filename = intent.getStringExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME");

				// Saving needs the flag and a filename that is not empty. A null filename still
				// passes this test, and savePlaylist then rejects it with ERROR_SAVING.
				saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				// A cancel seen here skips reading the resources and building.
				if (this.cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, sourcePlaylist.id);
				} else if (sourcePlaylist != null) {

					Resources resources = getResources();

					if (resources != null) {

						// Stored in the field before any work, so onStartCommand can cancel it
						// during the build.
						builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);

						if (builder != null) {
							String[] paths = resources.getStringArray(pathsResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descsResId);
							String[] trackTypeNames = resources.getStringArray(trackTypesResId);

							// copy the source playlist's fields into the builder
							builder.author = sourcePlaylist.author;
							builder.folder = sourcePlaylist.folder;
							builder.imageUrl = sourcePlaylist.imageUrl;
							builder.description = sourcePlaylist.description;
							builder.link = sourcePlaylist.link;

							// Tracks come from the four resource arrays, while the fields copied
							// above carry the source playlist's descriptive data into the result.
							playlist = builder.addTracks(paths, titles, descriptions, trackTypeNames).build();
						}
					}

				}

				// The builder is checked after the build, so a cancel that arrives during
				// addTracks or build still wins over a built playlist.
				if (builder != null && builder.isCancelled()) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (!this.cancelled) {
					if (playlist != null) {

						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist before it becomes current and
						// before the EXPANDED broadcast.
						AudioService.onPlaylistExpanded(playlist);

						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

							broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							// Runs after the EXPANDED broadcast, moving the status on to SAVING
							// and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if ("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again, unless it rejects the input.
				setStatus(PlaylistStatus.SAVING);

				// Saves whatever the static field holds when this intent is handled, which may
				// come from an earlier LOAD or EXPAND.
				savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME"));

			} else if ("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}

		}

	}

	/**
	 * Runs on the main thread when the intent arrives, before it is queued, so a cancel can reach
	 * a job that onHandleIntent is still running. The CANCEL intent is then passed to super and
	 * queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null && "com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

			this.cancelled = true;

			if (this.loader != null) {
				// The loader is marked directly, and loadPlaylist or onHandleIntent picks this up
				// through isCancelled.
				this.loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
			}

			if (this.builder != null) {
				this.builder.cancel();
			}

			// The service is asked to stop after the flags are set; onDestroy then checks the
			// loader and builder again.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

}

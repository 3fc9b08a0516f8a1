/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. The latest loaded or expanded playlist is
 * kept in a static field that the expand and save requests read and that other components reach
 * through the static accessors. Every status change is held in memory and also committed to a
 * private preferences file, so the static is… helpers can poll it without binding. A cancel
 * request is caught in onStartCommand on the main thread, which flags the running loader or
 * expander while the worker is still busy.
 */
package com.mivorio.dev614087.app1006563;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio566480_PlaylistManager extends IntentService {

	private static final String ACTION_PREFIX = "com.mivorio.dev614087.app1006563.Audio566480.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app1006563.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev614087.app1006563.Audio566480.PlaylistManager";

	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	static final String PREF_STATUS = "STATUS";

	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	// Default maximum age of the on-disk playlist when none is given
	private static final long MAX_AGE = 60 * 60 * 24 * 1000;  // One day in milliseconds

	/**
	 * Static, so it outlives a single service instance; replaced after each successful load or
	 * expand and by setSharedPlaylist.
	 */
	private static Playlist sharedPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and touch this while
	 * onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	// Set when cancel signal is received
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * In-memory copy read when building broadcasts; setStatus keeps it matched with the persisted
	 * value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio566480_PlaylistManager() {
		super("Audio566480_PlaylistManager");
	}

	/**
	 * Puts a max age of 0, which turns off the staleness check in loadPlaylist, so any existing
	 * file is read whatever its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent it = new Intent(ACTION_LOAD, null, context, Audio566480_PlaylistManager.class);
		it.putExtra(EXTRA_FILENAME, filename);
		it.putExtra(EXTRA_MAX_AGE, (long)0);
		return it;
	}

	/**
	 * Returns the playlist only when the file opens, is not cancelled or failed, and is fresh
	 * enough; every other path returns null and leaves a status for the caller to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist rv = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening, so slow I/O does not add to the measured age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// A timestamp in the future gives a negative age and counts as stale; for
					// example maxAge 86,400,000 and an age of 90,000,000 gives STALE and null.
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						rv = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(rv);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return rv;
	}

	/**
	 * Reads the persisted status from any context, even when the service is not running; a missing
	 * key yields UNKNOWN.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus rv = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(Audio566480_PlaylistManager.PREF_STATUS)) {
			// Enum.valueOf throws IllegalArgumentException if the stored text matches no
			// PlaylistStatus constant.
			rv = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return rv;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException all fall through to
	 * ERROR_SAVING plus an error broadcast; only a completed save returns early.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendPlaylistSaved(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendError(filename, null);
		return;
	}

	/**
	 * Every status change goes through here so the field and the preferences copy never drift
	 * apart.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Signal a running playlist loader to stop, unless the playlist is being saved
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isReading() || loader.isWriting()) {
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	// Must call setStatus before sending the error broadcast
	private void sendError(String filename, String playlist_id) {
		Intent it = new Intent();
		it.setAction(BROADCAST_ERROR);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			it.putExtra(EXTRA_FILENAME, filename);
		if (playlist_id != null)
			it.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		broadcaster.sendBroadcast(it);
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	private void saveStatus(String key, PlaylistStatus status) {
		// Save status to pref file so it can be checked from outside this service
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor ed = prefs.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, so a static status helper called right after sees
				// the new value.
				ed.commit();
			}
		}
	}

	private void sendPlaylistSaved(String filename) {
		Intent it = new Intent();
		it.setAction(BROADCAST_PLAYLIST_SAVED);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(it);
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_AGE);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAge);
					// The expander flag is checked too, so a cancel left over from an expand also
					// makes this load report CANCELLED_LOADING.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						sendError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent it = new Intent();
								it.setAction(BROADCAST_PLAYLIST_LOADED);
								it.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is set before the broadcast, so receivers
								// can fetch it with getSharedPlaylist.
								sharedPlaylist = playlist;
								it.putExtra(EXTRA_FILENAME, filename);
								it.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(it);
							}
							return;
						} else {
							Intent it = new Intent();
							it.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							it.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the status left by loadPlaylist so receivers can tell STALE,
							// NOT_FOUND and ERROR_LOADING apart.
							it.putExtra(EXTRA_STATUS, status.name());
							it.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(it);
							return;
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);


				// Taken into a local once, so a later change to the static field does not alter
				// the source during expansion.
				Playlist sourcePlaylist = sharedPlaylist;
				if (sourcePlaylist != null) {
					String playlist_id = sourcePlaylist.id;

					// Each missing resource id extra defaults to 0.
					int files_res = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titles_res = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptions_res = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int track_types_res = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename passes this test, because "".equals(null) is false;
					// savePlaylist then reports ERROR_SAVING.
					if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
						save = true;

					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, sourcePlaylist.id);
					} else {
						if (sourcePlaylist != null) {
							Resources res = getResources();
							if (res != null) {
								expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
								if (expander != null) {
									String[] files = res.getStringArray(files_res);
									String[] titles = res.getStringArray(titles_res);
									String[] descriptions = res.getStringArray(descriptions_res);
									String[] track_types = res.getStringArray(track_types_res);
									// Inherit settings from the playlist
									expander.title = sourcePlaylist.title;
									expander.description = sourcePlaylist.description;
									expander.author = sourcePlaylist.author;
									expander.folder = sourcePlaylist.folder;
									expander.imageUrl = sourcePlaylist.imageUrl;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, track_types).build();
								}
							}
						}
					}
					// Catches a cancel that arrived while tracks were being added or built; when
					// cancelled was already set before building, the earlier branch has reported
					// it and both branches here are skipped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						sendError(null, playlist_id);
					} else if (!cancelled) {
						if (expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService is told first, then the shared playlist is replaced and
							// the broadcast is sent, and only then is the optional save run.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							if (expandedPlaylist != null) {
								Intent it = new Intent();
								it.setAction(BROADCAST_PLAYLIST_EXPANDED);
								it.addCategory(Intent.CATEGORY_DEFAULT);
								sharedPlaylist = expandedPlaylist;
								it.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcaster.sendBroadcast(it);
							}
							if (save) {
								savePlaylist(expandedPlaylist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							sendError(null, playlist_id);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Marks SAVING before the save starts, so onDestroy, if it runs now, leaves the
				// loader alone.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand
			}
		}
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				// Interrupt operations that are running
				if (loader != null)
					loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				if (expander != null)
					expander.cancel();
				// stopSelf leads to onDestroy, which cancels a pending or running expander again
				// and skips the loader while saving.
				stopSelf();
			}
		}
		// The cancel intent is still queued here and later reaches onHandleIntent, which does
		// nothing with it.
		return super.onStartCommand(intent, flags, startId);
    }

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Based only on the last persisted status, so it can report a stale state if the process died
	 * in the middle of a request.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}

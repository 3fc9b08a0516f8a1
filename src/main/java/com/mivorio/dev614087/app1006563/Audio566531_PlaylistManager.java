/*
 * Runs playlist work on the IntentService worker thread: a load intent reads a playlist file
 * through PlaylistLoader, with an optional age limit; an expand intent builds a new playlist from
 * four string-array resources on top of the currently loaded one with PlaylistBuilder; a save
 * intent writes the loaded playlist back through PlaylistLoader. Each outcome goes out as a local
 * broadcast carrying the file name, playlist id or status name. The static loadedPlaylist links
 * these steps, so expand and save have nothing to work on until a load succeeds or
 * setLoadedPlaylist is called. Every status change is also committed to private shared
 * preferences, where readStatus and the is* helpers read it without a running instance. Cancel
 * intents are caught in onStartCommand on the main thread, so they reach the running loader or
 * builder without waiting in the queue.
 */
package com.mivorio.dev614087.app1006563;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev614087.app1006563.Playlist.PlaylistBuilder;
import com.mivorio.dev614087.app1006563.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for loading, expanding and saving playlists
 * in the background.
 */
public class Audio566531_PlaylistManager extends IntentService {
	/**
	 * Action names, broadcast names and the preferences file name are all built from this prefix,
	 * so senders and receivers must use exactly these strings.
	 */
	private static final String ACTION_PREFIX = Audio566531_PlaylistManager.getActionPrefix();
	/** Extras use a prefix without the "Audio566531." part */
	private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app1006563.PlaylistManager.";

	/**
	 * Intent actions the service accepts; LOAD, EXPAND and SAVE are handled in onHandleIntent and
	 * CANCEL in onStartCommand.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Broadcasts go only through LocalBroadcastManager, so only receivers registered in this
	 * process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * For example, "com.mivorio.dev614087.app1006563.Audio566531.PlaylistManager." becomes
	 * "com.mivorio.dev614087.app1006563.Audio566531.PlaylistManager" as the preferences file name.
	 */
	private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1); /**< Remove the trailing '.' */
	/**
	 * The single preferences key, holding PlaylistStatus.name(); readStatus turns it back into the
	 * enum with valueOf.
	 */
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Kept in memory as well as in preferences, so broadcasts can report the latest value;
	 * volatile because onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by onStartCommand and read by the worker; nothing in this class
	 * resets it, so it stays true for the rest of this instance's life.
	 */
	private volatile boolean cancelled;
	/**
	 * The loader and builder of the latest operation are kept in fields so that cancel handling
	 * and onDestroy can reach them from the main thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Static, so it outlives a single service instance; successful loads and expansions replace
	 * it, and expand and save read it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set in onCreate, which IntentService runs before any onHandleIntent call, so every
	 * broadcaster can use it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	public Audio566531_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio566531_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so this intent loads the file
	 * however old it is; the 24-hour default applies only when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio566531_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Must end with '.', because PREFS_NAME is built by cutting off the last character.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app1006563.Audio566531.PlaylistManager.";
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers report the last stored status, not live state; a status such as LOADING stays
	 * until the next setStatus writes over it.
	 */
	static boolean isExpanding(ContextWrapper ctxWrapper) {
		PlaylistStatus status = Audio566531_PlaylistManager.readStatus(ctxWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so a check for either one sees
	 * an expansion in progress.
	 */
	static boolean isLoading(ContextWrapper ctxWrapper) {
		PlaylistStatus status = Audio566531_PlaylistManager.readStatus(ctxWrapper);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper ctxWrapper) {
		PlaylistStatus status = Audio566531_PlaylistManager.readStatus(ctxWrapper);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/** Reads the last stored status from the shared preferences */
	static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY)) {
			// If the stored string is not the name of a PlaylistStatus constant, valueOf throws
			// IllegalArgumentException.
			ret = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return ret;
	}

	/**
	 * Lets other code supply the playlist that the next expand or save works on.
	 */
	static void setLoadedPlaylist(Playlist pl) {
		loadedPlaylist = pl;
	}

	/** Returns null on failure */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		// Returns null for STALE, NOT_FOUND and ERROR_LOADING, and also when the loader was
		// cancelled; that last case sets no status here, and the caller reports it as a
		// cancellation.
		Playlist ret = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The age is measured from when the request started, before open spends any time.
				long start = System.currentTimeMillis();
				loader.open(this, fileName);

				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Check the playlist age
					long age = (start - loader.timestamp);
					// Example: start 90,000,000 and timestamp 1,000,000 give an age of 89,000,000
					// ms, over the 86,400,000 default, so the result is STALE. A negative age,
					// meaning a timestamp later than start, is also stale unless maxAgeMillis <=
					// 0.
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						ret = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						// AudioService is told before onHandleIntent stores the playlist in
						// loadedPlaylist and broadcasts it.
						AudioService.onPlaylistLoaded(ret);
					} else {
						setStatus(PlaylistStatus.STALE);
						ret = null;
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch(FileNotFoundException fnfex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException ioex) {
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	/** Save the playlist to the given file */
	private void savePlaylist(Playlist pl, String fileName) {
		// A null playlist or a null or empty name falls through to the ERROR_SAVING path at the
		// end.
		if ((pl != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			// The save loader goes into the shared field too; onDestroy does not cancel it while
			// status is SAVING, so destroying the service does not cut a save short.
			loader = new PlaylistLoader(pl);
			if (loader != null) {
				try {
					loader.save(this, fileName);
					setStatus(PlaylistStatus.SAVED);

					// Broadcast success info
					broadcastPlaylistSaved(fileName);
					
					// Returning here skips the error reporting below; any IOException falls
					// through to ERROR_SAVING.
					return;
				} catch(IOException ioex) {
					ioex.printStackTrace();
				}

			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so readStatus elsewhere sees the new value as soon as
		// setStatus returns.
		storeStatus(STATUS_KEY, status);
	}

	/** Stores the status in the shared preferences */
	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if ((editor != null)) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cancel any load in progress

		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isReading() || loader.isWriting())) {
			loader.mode = PlaylistLoader.LoadMode.CANCELLED;
		}

		// Cancel any expand in progress

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService hands over one intent at a time, so queued loads, expands and saves never
		// overlap.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Playlist Load

				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 * 60 * 60 * 1000 = 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (24 * 60 * 60 * 1000)); /**< Defaults to 24hrs */
				if ((fileName != null) && !"".equals(fileName)) {
					// Try to load the playlist
					Playlist pl = loadPlaylist(fileName, maxAgeMillis);
					// Cancellation wins over a result. Even if a playlist was read, and
					// AudioService already notified, loadedPlaylist is left unchanged and the
					// status becomes CANCELLED_LOADING.
					if ((cancelled == true) ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (pl != null) {
						Intent broadcastIntent = null;

						if (pl != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// Stored before the broadcast goes out, so a receiver that calls
							// getLoadedPlaylist sees the new playlist.
							loadedPlaylist = pl;

							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

							if (broadcastIntent != null) {
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
					} else {
						// Tell the receivers the playlist could not be loaded
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// This carries the status loadPlaylist left behind (STALE, NOT_FOUND or
						// ERROR_LOADING), so receivers can tell why the load failed.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// Filename unspecified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Playlist Expand

				setStatus(PlaylistStatus.EXPANDING);

				// A local snapshot, so the whole expansion works on one source even if the static
				// changes meanwhile.
				final Playlist sourcePlaylist = loadedPlaylist;
				if (sourcePlaylist != null) {
					final String playlistId = sourcePlaylist.id;

					// Get expansion data
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// The save runs only when the flag is true and the file name is not the empty
					// string.
					final boolean saveAfterExpanding = (!"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					// Try to expand the playlist
					Playlist pl = null;
					if (cancelled == true) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourcePlaylist.id);
					} else {
						Resources res = getResources();
						if (res != null) {
							// The builder takes the source's id and title, so the expanded
							// playlist keeps the same id; the other metadata is copied just below.
							expander = new PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
							if (expander != null) {
								String[] pathsData = res.getStringArray(filesResId);
								String[] titlesData = res.getStringArray(titlesResId);
								String[] descsData = res.getStringArray(descsResId);
								String[] trackTypesData = res.getStringArray(trackTypesResId);
								expander.author = sourcePlaylist.author;
								expander.folder = sourcePlaylist.folder;
								expander.imageUrl = sourcePlaylist.imageUrl;
								expander.description = sourcePlaylist.description;
								expander.link = sourcePlaylist.link;

								pl = expander.addTracks(pathsData, titlesData, descsData, trackTypesData).build();
							}
						}
					}
					// If the cancel flag stopped the work before it began, pl stays null and the
					// last branch is skipped because cancelled is true, leaving
					// CANCELLED_EXPANDING in place.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (pl != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the expanded playlist before it replaces
						// loadedPlaylist and before the broadcast.
						AudioService.onPlaylistExpanded(pl);

						Intent broadcastIntent = null;

						if (pl != null) {
							broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							loadedPlaylist = pl;

							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);

							if (broadcastIntent != null) {
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						}
						// The save runs inside this same call, so its SAVED or ERROR_SAVING
						// broadcast always comes after PLAYLIST_EXPANDED.
						if (saveAfterExpanding) {
							savePlaylist(pl, fileName);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Nothing loaded to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Playlist Save

				setStatus(PlaylistStatus.SAVING);

				// Saves whatever loadedPlaylist holds at this moment, from a load, an expand or
				// setLoadedPlaylist.
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Playlist Cancel Action; (See onStartCommand())
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while the
		// worker is still busy.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Playlist Cancel Action
				cancelled = true;

				if (loader != null) {
					loader.mode = PlaylistLoader.LoadMode.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued; onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}


	// Broadcasters

	/** Express some dismay at being unable to get our work done for whatever reason */
	private void broadcastError(String fileName, String playlistId) {
		// Carries the current status name, so each caller sets the status first; every call in
		// this class comes right after setStatus.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/** Tell 'em the playlist was saved */
	private void broadcastPlaylistSaved(String fileName) {
		// Sent only after loader.save returned without throwing.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

}

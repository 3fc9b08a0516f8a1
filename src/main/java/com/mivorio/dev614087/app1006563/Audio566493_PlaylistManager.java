/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread and reports each
 * outcome as a local broadcast. LOAD reads a file into a Playlist and stores it in the static
 * lastPlaylist. EXPAND and SAVE then act on that stored playlist, so a load or setLastPlaylist
 * call must come first. Every status change is written to SharedPreferences, where the static
 * helpers read it back for other components. CANCEL is handled in onStartCommand on the main
 * thread, so it can flag the loader and expander while a job is still running on the worker
 * thread.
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

/**
 * An {@link IntentService} subclass for managing a playlist.
 */
public class Audio566493_PlaylistManager extends IntentService {

	// Intent action names:
	private static final String ACTION_LOAD = "com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.action.LOAD";
	/**
	 * SAVE and EXPAND take their playlist from lastPlaylist, not from the intent.
	 */
	private static final String ACTION_SAVE = "com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.action.EXPAND";
	/**
	 * onStartCommand acts on this action before it reaches the worker queue.
	 */
	private static final String ACTION_CANCEL = "com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.action.CANCEL";
	
	// Broadcast action names:
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.broadcast.PLAYLIST_LOADED";
	/**
	 * Carries the saved filename in EXTRA_FILENAME.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries the current status name in EXTRA_STATUS, and the filename or playlist id when the
	 * caller has one.
	 */
	private static final String BROADCAST_ERROR = "com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.broadcast.ERROR";
	
	// Optional extra parameter names that may be included in the intent:
	private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.";
	/**
	 * These four extras hold string-array resource ids passed to PlaylistBuilder.addTracks; a
	 * missing extra reads as 0.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * Honoured only when EXTRA_FILENAME is not the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	/**
	 * Every ACTION_ and BROADCAST_ name starts with the returned string; the EXTRA_ names do not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.";
	}

	/**
	 * Builds an explicit LOAD intent with max age 0, so the resulting load never reports STALE.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent i = new Intent(ACTION_LOAD, null, 
            context, Audio566493_PlaylistManager.class);

		// A null or empty filename makes onHandleIntent report ERROR_LOADING without opening
		// anything.
		i.putExtra(EXTRA_FILENAME, filename);
		
		// No maximum age:
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	public Audio566493_PlaylistManager() {
		super("Audio566493_PlaylistManager");
	};
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast goes through this manager, so it has to be created before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, so a cancel can reach a job that is blocking the worker
		// thread. The loader and expander fields are volatile so the worker sees the change.
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null) playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
				if(playlistExpander != null) playlistExpander.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued here, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				
				// The status is persisted first, so isLoadingOrExpanding reports true for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default (86,400,000 ms) applies only when the extra is absent;
				// createLoadIntent always sets it to 0.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
				
				if(filename != null && ! "".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel flag on the service, the loader or the expander, any one of them,
					// discards the result.
					if(! cancelled && (playlistLoader == null || ! playlistLoader.isCancelled()) && (playlistExpander == null || ! playlistExpander.isCancelled())) {
						if(playlist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Later EXPAND and SAVE jobs act on this playlist.
							lastPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						} else {
							final Intent broadcastIntent = new Intent();
							// EXTRA_STATUS holds the status loadPlaylist left behind. For example,
							// a file older than the max age gives STALE.
							broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Overrides whatever status loadPlaylist set.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// With no earlier load or setLastPlaylist this is null, and the job ends with
				// ERROR_EXPANDING and no ids.
				Playlist playlistToExpand = lastPlaylist;
				
				if(playlistToExpand != null) {
					final String playlistId = playlistToExpand.id;
					
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
					final boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					
					// A cancel already seen means no builder is created for this job.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					
					} else if(playlistToExpand != null) {
						
						final Resources res = getResources();

						if(res != null) {
							// A new builder is made for each job and kept in a field, so
							// onStartCommand and onDestroy can cancel it.
							playlistExpander = new Playlist.PlaylistBuilder(
									playlistToExpand.id, playlistToExpand.title);

							if(playlistExpander != null) {
								final String[] files = res.getStringArray(filesId);
								final String[] titles = res.getStringArray(titlesId);
								final String[] descriptions = res.getStringArray(descriptionsId);
								final String[] trackTypes = res.getStringArray(trackTypesId);
								
								// The expander starts from the source playlist's tracks.
								playlistExpander.tracks = playlistToExpand.tracks;
								playlistExpander.folder = playlistToExpand.folder;
								
								// Appends the four resource arrays to the source tracks and builds
								// the new playlist.
								expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
							}
							
						}
					}
					
					// A cancel on the builder wins even when build returned a playlist.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist before the broadcast is sent.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						if(expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							lastPlaylist = expandedPlaylist;
							
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						
						// Saving runs after the broadcast and moves the status on from EXPANDED to
						// SAVING, then SAVED or ERROR_SAVING.
						if(save) {
							savePlaylist(expandedPlaylist, filename);
						}
						
					} else if(! cancelled) {
						// When the service flag shows a cancel, nothing is broadcast.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action) ) {
				
				setStatus(PlaylistStatus.SAVING);
				
				// Saves lastPlaylist; if it is null, savePlaylist reports ERROR_SAVING.
				final Playlist playlistToSave = lastPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlistToSave, filename);
				
			} else if (ACTION_CANCEL.equals(action) ) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * The in-memory copy fills EXTRA_STATUS; setStatus mirrors it to SharedPreferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written on the main thread and read on the worker thread.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	
	/**
	 * Replaced on each load and save; cancel and onDestroy act on the most recent one.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
   private volatile Playlist.PlaylistBuilder playlistExpander;
	
	/**
	 * Uses commit, so the new status is on disk before the next step runs.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Reads the current status, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * A null playlist, an empty filename or an IOException all end in ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if(playlist != null && filename != null && ! "".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if(playlistLoader == null) {
				return;
			}
			try {
				
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error status below.
				return;
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Returns a playlist only on the FRESH path. Cancel, failure, staleness, a missing file and
	 * I/O errors all return null, with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		
		if(playlistLoader != null) {
			try {

				// The time is taken before open, so the age is measured from the start of the
				// load.
				final long now = System.currentTimeMillis();
				
				playlistLoader.open(this, filename);
				// A cancel without a failure leaves the status at LOADING.
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// Nothing was loaded
					if(playlistLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {

					// For example, a timestamp 1000 ms old with a max of 500 gives STALE. A
					// timestamp in the future gives a negative age, which is also STALE.
					final long age = now - playlistLoader.timestamp;
					if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is called on the worker thread, before onHandleIntent
						// broadcasts.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return playlist;
		
	}
	
	/**
	 * Reads the same preferences file and key that saveStatus writes; UNKNOWN when the key is
	 * absent.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager", MODE_PRIVATE);
		if(sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}
	/**
	 * Static, so it lasts beyond this service instance and is shared with getLastPlaylist and
	 * setLastPlaylist.
	 */
	private static Playlist lastPlaylist;
	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets another component supply the playlist that EXPAND and SAVE will use.
	 */
	static void setLastPlaylist(Playlist playlist) {
		
		Audio566493_PlaylistManager.lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	private void saveStatus(String key, PlaylistStatus value) {
		final SharedPreferences sp = getSharedPreferences("com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager", MODE_PRIVATE);
		if(sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if(editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}
	
	@Override
	public void onDestroy() {
		
		// A save in progress is left running; only reads and writes outside SAVING are cancelled.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
		}
		// Cancels the expander only while it is pending or running.
		if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
}

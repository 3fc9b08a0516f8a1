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
 * IntentService runs the queued intents one at a time on a worker thread. Status is also written
 * to shared preferences so the static checks below can read it without binding to the service.
 */
public class Audio566518_PlaylistManager extends IntentService {
	
	/**
	 * Static, so the playlist stays reachable after the service stops itself and this instance is
	 * gone.
	 */
	private static Playlist currentPlaylist;
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	
	public Audio566518_PlaylistManager() {
        super("Audio566518_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }
	
	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so a saved playlist of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String playlistFileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio566518_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Returns null when the load is cancelled, failed, stale, not found or hit an IO error. For
	 * cancel or failure reported by the loader, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String playlistFileName, long maxAgeMillis) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			// The time is taken before open, so the time spent opening does not add to the age.
			long timeAtStart = System.currentTimeMillis();
			loader.open(this, playlistFileName);
			if (loader.isCancelled()) {
				return playlist;
			}
			else if (loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			long age = timeAtStart - loader.timestamp;
	        // The check runs only for a positive max age. A negative age means the file's
	        // timestamp is ahead of the clock, and it counts as stale. Example: with a max of
	        // 86,400,000 (one day), a file written 25 hours ago has an age of 90,000,000 and is
	        // rejected.
	        if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
	        	// The playlist file was too old. The oldest we'll load is maxAgeMillis.
	            setStatus(PlaylistStatus.STALE);
	            return playlist;
	        }
			playlist = loader.readPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService is told before onHandleIntent sends BROADCAST_LOADED.
			AudioService.onPlaylistLoaded(playlist);
		} 
		catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status is stored. The stored name must match a PlaylistStatus
	 * constant, or valueOf throws.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String statusName  = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty file name skips the write and ends in ERROR_SAVING plus
	 * an error broadcast. Only a successful write returns early.
	 */
	private void savePlaylist(Playlist playlist, String playlistFileName) {
		boolean badSave = false;
		if (playlist == null) {
			badSave = true;
		}
		if (playlistFileName == null || "".equals(playlistFileName)) {
			badSave = true;
		}
		if (!badSave) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
	    	try {
	    		loader.save(this, playlistFileName);
	    		setStatus(PlaylistStatus.SAVED);
	    		broadcastPlaylistSaved(playlistFileName);
	    		return;
	    	} 
	    	catch (IOException e) {
	    		e.printStackTrace();
	    	}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFileName, null);
	}
	
	/**
	 * The field feeds EXTRA_STATUS in broadcasts. The preference is what readStatus and the is...
	 * checks see.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		storeStatus(PREF_STATUS, status);
	}
	
	private void broadcastPlaylistSaved(String playlistFileName) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, playlistFileName);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void storeStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    	if (prefs != null) {
    		final SharedPreferences.Editor editor = prefs.edit();
    		if (editor != null) {
    			editor.putString(key, status.name());
    			// commit writes synchronously, so the status is stored before the work that
    			// follows.
    			editor.commit();
    		}
    	}
	}
	
	/**
	 * The status extra comes from the field, so setStatus must be called before this. File name
	 * and id are added only when non-null.
	 */
	private void broadcastError(String playlistFileName, String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistFileName != null) {
			intent.putExtra(EXTRA_FILENAME, playlistFileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	/** Returns the playlist most recently loaded, expanded or set. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();

		// Every broadcast goes through this manager, so it must be set before any intent is
		// handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
    	// A loader that is writing during a save is left to finish. The builder is cancelled
    	// either way.
    	if (status != PlaylistStatus.SAVING) {
    		// Don't stop if saving.
    		if (loader != null) {
    			if (loader.isReading() || loader.isWriting()) {
    				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
    			}
    		}
    	}
    	if (builder != null) {
    		if (builder.isPending() || builder.isRunning()) {
    			builder.cancel();
    		}
    	}
        super.onDestroy();
    }

	/** {@inheritDoc} */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// LOADING is stored before the file name is checked, so even a rejected request
			// changes the stored status.
			setStatus(PlaylistStatus.LOADING);
			final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			// When the extra is absent the default is one day, 1000 * 60 * 60 * 24 = 86,400,000
			// ms.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
			if (playlistFileName == null || "".equals(playlistFileName)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(playlistFileName, null);
				return;
			}
			final Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillis);
			// Cancellation is checked after the load, so a cancelled request reports
			// CANCELLED_LOADING even if a playlist came back.
			if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(playlistFileName, null);
			}
			else if (playlist != null) {
				if (playlist != null) {
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only by a load that succeeded and was not
					// cancelled.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				final Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
				broadcastManager.sendBroadcast(broadcastIntent);
			}
			return;
		}
		if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null;
			// The static field is read once, so the whole expansion works from the same playlist.
			final Playlist appendPlaylist = currentPlaylist;
			if (appendPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String originalPlaylistId = appendPlaylist.id;
	        // All four resource ids must be supplied; getStringArray throws for an id with no
	        // string array.
	        final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        final int itemNamesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        final int itemDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        final String playlistFileNameToSaveTo = intent.getStringExtra(EXTRA_FILENAME);
	        // A null file name passes this test, but savePlaylist then rejects it with
	        // ERROR_SAVING.
	        final boolean savePlaylistAfterExpanding = !("".equals(playlistFileNameToSaveTo)) 
      				&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, appendPlaylist.id);
			}
			else if (appendPlaylist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// The builder takes the existing id and title, so the expanded playlist keeps
					// the same id.
					builder = new Playlist.PlaylistBuilder(appendPlaylist.id, appendPlaylist.title);
			        if (builder != null) {
						final String[] fileNames = resources.getStringArray(fileNamesResId);
						final String[] itemNames = resources.getStringArray(itemNamesResId);
						final String[] itemDescriptions = resources.getStringArray(itemDescriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						// Start from the existing playlist's tracks, then add the expanded ones
						builder.tracks = appendPlaylist.tracks;
						builder.folder = appendPlaylist.folder;
						newPlaylist = builder.addTracks(fileNames, itemNames, itemDescriptions, trackTypes).build();
			        }
				}
			}
			if (builder != null && builder.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
			else if (!cancelled) {
				if (newPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives newPlaylist, and the call comes before
					// currentPlaylist is replaced.
					AudioService.onPlaylistExpanded(newPlaylist);
					if (newPlaylist != null) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_EXPANDED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
					// The save comes after the EXPANDED broadcast, so receivers see EXPANDED
					// before SAVED or an error.
					if (savePlaylistAfterExpanding) {
						savePlaylist(newPlaylist, playlistFileNameToSaveTo);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
			}
			return;
		}
		if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// This saves whatever the latest load, expansion or setCurrentPlaylist left. If that
			// is null, the result is ERROR_SAVING.
			final Playlist playlistToSave = currentPlaylist;
			final String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlistToSave, playlistFileName);
			return;
		}
		if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand.
			return;
		}
	}
	
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
        	final String action = intent.getAction();
        	// onStartCommand runs on the main thread before the intent is queued, so cancel
        	// reaches work already under way in onHandleIntent.
        	if (action != null && action.equals(ACTION_CANCEL)) {
        		// Nothing shown here resets this flag, so it stays set for the rest of this
        		// instance.
        		cancelled = true;
        		if (loader != null) {
    				loader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        		}
        		if (builder != null) {
        			builder.cancel();
        		}
        		// Stopping the service leads to onDestroy, which also cancels the builder.
        		stopSelf();
        	}
        }
        return super.onStartCommand(intent, flags, startId);
    }
	
	private static final String ACTION_PREFIX = "com.mivorio.dev614087.app1006563.Audio566518.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev614087.app1006563.Audio566518.PlaylistManager";
	private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app1006563.PlaylistManager.";
	
	/** Broadcast intent action indicating that the service has loaded playlist from file. */
	private static final String BROADCAST_LOADED = ACTION_PREFIX 
			+ "broadcast.PLAYLIST_LOADED";
	
	/** Broadcast intent action indicating that the service was not able to load playlist from file. */
	private static final String BROADCAST_NOT_LOADED = ACTION_PREFIX 
			+ "broadcast.PLAYLIST_NOT_LOADED";
	
	/** Broadcast intent action indicating that the service has finished saving current playlist to file. */
	private static final String BROADCAST_SAVED = ACTION_PREFIX 
			+ "broadcast.PLAYLIST_SAVED";
	
	/** Broadcast intent action indicating that the service has created an expanded playlist. */
	private static final String BROADCAST_EXPANDED = ACTION_PREFIX 
			+ "broadcast.PLAYLIST_EXPANDED";
	
	/** Broadcast intent action indicating something went wrong with loading, expanding or saving playlist. */
	private static final String BROADCAST_ERROR = ACTION_PREFIX 
			+ "broadcast.ERROR";
	
	/** Tell the service to load a playlist from local storage. */
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/** Tell the service to expand the loaded playlist with more tracks. */
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/** Tell the service to save the current playlist to local storage. */
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/** Tell the service to cancel any current tasks. */
	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/** Intent parameter for loaded playlist filename. */
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	
	/** Intent parameter, specifies the resource in the params intent 
	 * that holds the list of filenames of the audio files to expand existing playlist with. */
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	/** Intent parameter, specifies the resource that holds the display titles of the 
	 * items in the params intent to expand existing playlist with. */
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	/** Intent parameter, specifies the resource that holds the second line of display 
	 * text of each item in the params intent to expand existing playlist with. */
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	/** Intent parameter, specifies the resource that holds the track type of each item 
	 * in the params intent to expand existing playlist with. */
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	/** Intent boolean parameter indicating whether the expanded playlist should be saved to 
	 * local storage afterwards. The playlist will be saved to a file whose name is passed as the value of 
	 * EXTRA_FILENAME param. */
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/** Intent parameter used to broadcast playlist ID back to other classes. */
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	
	/** Intent parameter used to broadcast status back to other classes. */
	static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	/** 
	 * Intent long parameter used when asking for a playlist load to specify 
	 * the maximum age of a playlist that is still acceptable. */
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Key under which setStatus stores the status enum name.
	 */
	private static final String PREF_STATUS = "STATUS";

}

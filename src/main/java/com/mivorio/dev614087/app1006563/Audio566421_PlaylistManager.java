/*
 * Runs playlist work on a single background thread, one intent at a time: loading a playlist from
 * a file, expanding the current playlist from string-array resources, and saving it.
 * onHandleIntent dispatches on the action suffix appended to getActionPrefix(): LOAD goes through
 * loadPlaylist, EXPAND builds with a PlaylistBuilder, and SAVE and optional save-after-expand go
 * through savePlaylist. Progress is kept in the status field and mirrored into SharedPreferences,
 * so static helpers such as readStatus and isLoading can query it from other components, while
 * results and errors go out as local broadcasts. A CANCEL intent is caught in onStartCommand on
 * the main thread, which flags cancellation and cancels the shared loader and expander fields
 * while the worker may still be using them.
 */
package com.mivorio.dev614087.app1006563;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.mivorio.dev614087.app1006563.Playlist.PlaylistBuilder;
import com.mivorio.dev614087.app1006563.Playlist.PlaylistLoader;
import com.mivorio.dev614087.app1006563.Playlist.PlaylistLoader.LoadMode;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio566421_PlaylistManager extends IntentService {
	/**
	 * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
	 * "broadcast.ERROR", so senders and receivers must build names the same way.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev614087.app1006563.Audio566421.PlaylistManager.";
	}
	
	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds the loader of the load or save in progress, so that onStartCommand and onDestroy can
	 * set its mode to CANCELLED from the main thread.
	 */
	private volatile PlaylistLoader loader;
	/**
	 * A max age of 0 makes loadPlaylist skip the age check. Without this extra, onHandleIntent
	 * would fall back to a 24-hour limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = 
				new Intent(getActionPrefix() + "action.LOAD", null, context, Audio566421_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", filename); 
		intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.MAX_AGE_MILLISECS", 
				0l);
		return intent;
	}
	

	/**
	 * Returns a playlist only when the file opens and its timestamp passes the age check.
	 * Otherwise it returns null and records why in status: STALE, NOT_FOUND or ERROR_LOADING. If
	 * the loader was cancelled, status stays LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so the file's age is measured against the start
				// of the request.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// Loading not cancelled or errored.
					long ageMillis = now - loader.timestamp;
					// For example, with the default max age of 86,400,000 ms and a timestamp
					// 90,000,000 ms before now, ageMillis exceeds the limit and the result is
					// STALE. A timestamp in the future gives a negative age, which is also stale
					// unless maxAgeMillis <= 0.
					if (maxAgeMillis <= 0 || (ageMillis >= 0 && ageMillis <= maxAgeMillis)) {
						result = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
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
		return result;
	}
	
	/**
	 * Set in onCreate, so broadcasts stay within this app's process.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it outlives any one service instance. It is the input to EXPAND and SAVE, and it
	 * is replaced after a successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL intent in onStartCommand. onHandleIntent checks it after a load and
	 * both before and after an expand.
	 */
	private volatile boolean cancelled;
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	

	
	/**
	 * IntentService needs a no-argument constructor; the name passed to super names the worker
	 * thread.
	 */
	public Audio566421_PlaylistManager() {
		super("Audio566421_PlaylistManager");
	}
	
	/**
	 * Gives UNKNOWN when the key is absent. valueOf throws IllegalArgumentException if the stored
	 * string is not a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				"com.mivorio.dev614087.app1006563.Audio566421.PlaylistManager", Context.MODE_PRIVATE
	    );		
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				result = PlaylistStatus.valueOf(prefs.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}	
		}	
		return result;
	}
		
	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING and an
	 * error broadcast with the filename. Success sets SAVED and broadcasts PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if (
			playlist != null && 
			filename != null &&
			!"".equals(filename)
		) {
			this.setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so a CANCEL can reach this save. onDestroy leaves the
			// loader alone while status is SAVING.
			loader = new PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();		
		intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * commit() writes synchronously, so each status change costs a disk write on the worker
	 * thread, and readers see it once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		writeStatus("STATUS", newStatus);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio566421_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename 
					= intent.getStringExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME");
				// The default is 1000 * 60 * 60 * 24 = 86,400,000 ms, which is 24 hours.
				final long maxAgeMillis = 
					intent.getLongExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.MAX_AGE_MILLISECS", 
						1000l * 60l * 60l * 24l);
				if (
					filename == null ||
					"".equals(filename)
				) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first, so a cancel flagged after loading finished
					// still reports CANCELLED_LOADING instead of PLAYLIST_LOADED.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander!= null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.STATUS", status.name());		
						i.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					} else if (playlist != null) {
						Intent i = new Intent();
						i.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist is stored before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						i.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", filename);
						i.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.PLAYLIST_ID", playlist.id);		
						broadcastManager.sendBroadcast(i);
					}
				}
			} else if ((Audio566421_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once into a local, so a concurrent setCurrentPlaylist
				// cannot change the playlist partway through expanding.
				Playlist current = currentPlaylist;
				if (current == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String playlistId = current.id;
					// Each id defaults to 0 when the extra is missing, and getStringArray(0)
					// throws Resources.NotFoundException, so callers must supply all four ids.
					final int resIdFiles = 
						intent.getIntExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILES_RES_ID", 0);
					final int resIdTitles =  
						intent.getIntExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int resIdDescriptions =  
						intent.getIntExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int resIdTrackTypes =  
						intent.getIntExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = 
						intent.getStringExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME");
					// An empty filename turns off saving here. A null filename passes this test,
					// but savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding= 
							!("".equals(filename)) && 
							intent.getBooleanExtra(
								"com.mivorio.dev614087.app1006563.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
								false);
					
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else {
						Resources res = this.getResources();
						if (res != null) {
							// The new playlist keeps the current playlist's id, title and
							// metadata, but takes its tracks only from the four resource arrays.
							expander = new PlaylistBuilder(current.id, current.title);
							if (expander != null) {
								String[] filenames = res.getStringArray(resIdFiles);
								String[] titles = res.getStringArray(resIdTitles);
								String[] descriptions = res.getStringArray(resIdDescriptions);
								String[] trackTypes = res.getStringArray(resIdTrackTypes);
								expander.description = current.description;
								expander.author = current.author;
								expander.category = current.category;
								expander.imageUrl = current.imageUrl;
								expander.folder = current.folder;
								playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This check runs after build, so a cancel that arrives during the build wins
					// over the result.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (!cancelled) {
						if (playlist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(playlist);
							if (playlist != null) {
								Intent i = new Intent();
								i.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
								i.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								i.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.PLAYLIST_ID", 
										playlist.id);		
								broadcastManager.sendBroadcast(i);
							}
							// Saving starts only after the EXPANDED broadcast, so status then
							// moves on to SAVING and then SAVED or ERROR_SAVING.
							if (saveAfterExpanding) {
								savePlaylist(playlist, filename);	
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
			} else if ((Audio566421_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static current playlist holds; null leads to ERROR_SAVING.
				final Playlist playlist = currentPlaylist;
				final String filename = 
					intent.getStringExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			} else if ((Audio566421_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {	
				// Cancel handled in onStartCommand.
			}
		}
	}



	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any context
	 * without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus s = readStatus(contextWrapper);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is allowed to finish writing; reads and other writes are cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isReading() || loader.isWriting())) {
				loader.mode = LoadMode.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy. The queued CANCEL intent itself does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio566421_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.mode = LoadMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Always carries the current status name. The filename and playlist id extras are added only
	 * when they are non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent i = new Intent();
		i.setAction(getActionPrefix() + "broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.STATUS", status.name());		
		if (filename != null) {
			i.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", filename);		
		}
		if (playlistId != null) {
			i.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);				
	}

	
	private void writeStatus(String key, PlaylistStatus status) {		
		SharedPreferences prefs = this.getSharedPreferences(
				"com.mivorio.dev614087.app1006563.Audio566421.PlaylistManager", Context.MODE_PRIVATE
	    );		
		if (prefs != null) {
	    	SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
		    	editor.putString(key, status.name());	
		    	editor.commit();
		    }			
		}	
	}

}

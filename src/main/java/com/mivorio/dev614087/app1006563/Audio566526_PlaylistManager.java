/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is handled at once on the main thread in onStartCommand, which sets the
 * volatile cancelled flag and stops the active loader or builder. Each step records a
 * PlaylistStatus through setStatus, which keeps it in the instance and also writes it to private
 * SharedPreferences, so the static readStatus helpers can report it to other components. Results
 * go out as local broadcasts carrying the filename, the playlist id or the status name. The loaded
 * or expanded playlist is kept in a static field that the broadcast helpers set just before
 * sending, so receivers can fetch it with getCurrentPlaylist.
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

/**
 * Each request arrives through startService; IntentService queues the intents and passes them to
 * onHandleIntent one after another in the order they arrive.
 */
public class Audio566526_PlaylistManager extends IntentService
{
    // Broadcasts
    static public final String PLAYLIST_LOADED_BROADCAST = "com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static public final String PLAYLIST_NOT_LOADED_BROADCAST = "com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static public final String PLAYLIST_EXPANDED_BROADCAST = "com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static public final String PLAYLIST_SAVED_BROADCAST = "com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.broadcast.PLAYLIST_SAVED";
    /**
     * Always carries STATUS_EXTRA; FILENAME_EXTRA and PLAYLIST_ID_EXTRA are added only when they
     * are non-null.
     */
    static public final String ERROR_BROADCAST = "com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.broadcast.ERROR";

    // Extras for Intents and Broadcasts
    static public final String FILENAME_EXTRA = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * DEFAULT_MAX_AGE_MILLIS applies.
     */
    static public final String MAX_AGE_EXTRA = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * This and the next three extras name string-array resources for EXPAND, and getIntExtra gives
     * 0 for any that is missing.
     */
    static public final String TITLES_RES_ID_EXTRA = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.TITLES_RES_ID";
    static public final String DESCRIPTIONS_RES_ID_EXTRA = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static public final String FILES_RES_ID_EXTRA = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILES_RES_ID";
    static public final String TRACK_TYPES_RES_ID_EXTRA = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when FILENAME_EXTRA is not an empty string.
     */
    static public final String SAVE_AFTER_EXPANDING_EXTRA = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static public final String PLAYLIST_ID_EXTRA = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.PLAYLIST_ID";
    static public final String STATUS_EXTRA = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.STATUS";

    // Intent actions
    static public final String LOAD_ACTION = "com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.action.LOAD";
    /**
     * Handled in onStartCommand rather than onHandleIntent, so it takes effect while a queued
     * request is still running.
     */
    static public final String CANCEL_ACTION = "com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.action.CANCEL";
    static public final String EXPAND_ACTION = "com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.action.EXPAND";
    static public final String SAVE_ACTION = "com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.action.SAVE";

    // Default value for MAX_AGE_EXTRA (24 hours)
    static public final long DEFAULT_MAX_AGE_MILLIS = 24 * 60 * 60 * 1000;

    // Shared preferences holding the persisted status
    static private final String PREFS_NAME = "com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager";
    /**
     * The stored value is the PlaylistStatus enum name.
     */
    static private final String STATUS_KEY = "STATUS";

    /**
     * Set in onCreate; every broadcast helper uses it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile. Each load and each save replaces it with a new loader.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Only CANCEL sets it and nothing here resets it, so it stays true until this service instance
     * is destroyed.
     */
    private volatile boolean cancelled;
    /**
     * Starts as UNKNOWN in each new instance; the value that outlives the instance is the one in
     * SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Currently loaded or expanded playlist
    static private Playlist currentPlaylist;

    /**
     * Builds a LOAD request with max age 0, which loadPlaylist treats as no age limit, so the file
     * is used however old it is.
     */
    static Intent createLoadIntent(Context target, String filename)
    {
        Intent intent = new Intent(LOAD_ACTION, null, target, Audio566526_PlaylistManager.class);
        intent.putExtra(FILENAME_EXTRA, filename);
        intent.putExtra(MAX_AGE_EXTRA, 0L);
        return intent;
    }

    /**
     * Static, so it is shared with the rest of the process and stays null until a load or expand
     * succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status rather than the field, so it works without a running service. It
     * returns UNKNOWN when the key is absent; a stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        if (prefs != null)
        {
            if (prefs.contains(STATUS_KEY))
            {
                String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusString);
            }
        }
        return status;
    }

    /**
     * This helper and the two after it each read the preferences once per call, so they see
     * whatever status the last setStatus wrote.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The action and broadcast strings begin with this prefix, but the extra names do not, because
     * they lack the Audio566526 segment.
     */
    public static String getActionPrefix()
    {
        return "com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    public Audio566526_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio566526_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            // This runs on the main thread even while the worker is inside onHandleIntent, so the
            // volatile fields let the running request notice the cancel.
            if (CANCEL_ACTION.equals(action))
            {
                cancelled = true;

                if (playlistStore != null)
                {
                    // Changing the loader's mode is how an open, read or save in progress is told
                    // to stop.
                    playlistStore.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                }

                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }
        // The CANCEL intent is still queued here, but onHandleIntent has no branch for it, so it
        // does nothing there.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Stop a load that is still in progress
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isReading() || playlistStore.isWriting()))
        {
            playlistStore.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        }

        if (playlistExpander != null)
        {
            // Only a builder that is still running or pending is cancelled; a finished one is left
            // alone.
            if (playlistExpander.isRunning() || playlistExpander.isPending())
            {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    // Note: We get here (in the IntentService worker thread) by calling startService()
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (LOAD_ACTION.equals(action))
            {
                // The status is set before the extras are read, so status readers see LOADING for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                // A missing extra means 24 hours, 24*60*60*1000 = 86,400,000 ms; createLoadIntent
                // passes 0 instead.
                final long maxAgeMillis = intent.getLongExtra(MAX_AGE_EXTRA, DEFAULT_MAX_AGE_MILLIS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation takes priority over the result: even a non-null playlist is
                    // dropped and reported as CANCELLED_LOADING if CANCEL arrived during the load.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        // broadcastLoaded also makes this the current playlist before receivers
                        // hear of it.
                        broadcastLoaded(filename, playlist);
                    }
                    else
                    {
                        // The load ended without a playlist, and STATUS_EXTRA tells receivers why.
                        // It holds STALE, NOT_FOUND or ERROR_LOADING, or FRESH if readPlaylist
                        // returned null.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(STATUS_EXTRA, status.name());
                        broadcastIntent.putExtra(FILENAME_EXTRA, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Reached for a null or empty filename; broadcastError leaves a null filename
                    // out of the extras.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (EXPAND_ACTION.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                Playlist sourcePlaylist = currentPlaylist; // We assume that current playlist is what is being expanded
                if (sourcePlaylist != null)
                {
                    String playlistId = sourcePlaylist.id;
                    // All four ids must be supplied, because a missing one is 0, which is not a
                    // valid resource id, and getStringArray then throws
                    // Resources.NotFoundException.
                    final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    final String filename = intent.getStringExtra(FILENAME_EXTRA);
                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    // A CANCEL received earlier in this instance stops the expansion before any
                    // resources are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                    }
                    else
                    {
                        if (sourcePlaylist != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // The builder is stored in the field before the build, so
                                // onStartCommand and onDestroy can cancel it while it runs.
                                playlistExpander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                                if (playlistExpander != null)
                                {
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] filesUrls = resources.getStringArray(filesResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // The metadata is copied from the source playlist; only the
                                    // track list comes from the resource arrays.
                                    playlistExpander.description = sourcePlaylist.description;
                                    playlistExpander.author = sourcePlaylist.author;
                                    playlistExpander.folder = sourcePlaylist.folder;
                                    playlistExpander.imageUrl = sourcePlaylist.imageUrl;
                                    playlistExpander.link = sourcePlaylist.link;
                                    playlist = playlistExpander.addTracks(filesUrls, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // This is checked before the result, so a builder cancelled during the build
                    // is reported as CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // The order is status, then the AudioService notice, then the broadcast
                        // that makes the playlist current, then the optional save, whose statuses
                        // replace EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastExpanded(playlistId, playlist);
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else if (!cancelled)
                    {
                        // The !cancelled guard keeps a cancelled request from being reported as an
                        // expansion error.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    // There is no current playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (SAVE_ACTION.equals(action))
            {
                // SAVE always writes currentPlaylist; a null playlist, or a null or empty
                // filename, ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(FILENAME_EXTRA);
                savePlaylist(currentPlaylist, filename);
            }
        }
    }

    /**
     * Returns the playlist only when the file opens and is fresh enough. Otherwise it returns null
     * with status NOT_FOUND, STALE or ERROR_LOADING, or still LOADING if the open was cancelled.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist playlist = null;

        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null)
        {
            try
            {
                // The time is taken before open, so the age is measured from when the load
                // started. For example, with the 86,400,000 ms default a file stamped 90,000,000
                // ms earlier is STALE, and a future stamp gives a negative age, which is also
                // STALE unless the limit is 0 or less.
                long currentTimeMillis = System.currentTimeMillis();
                playlistStore.open(this, filename);
                // A cancelled open matches neither branch, so the status stays LOADING for the
                // caller to turn into CANCELLED_LOADING.
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
                {
                    long age = currentTimeMillis - playlistStore.timestamp;
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
                    {
                        playlist = playlistStore.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistStore.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to tell a missing file apart from other errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Stays false on invalid input or on an IOException; both end in ERROR_SAVING and an error
        // broadcast.
        boolean saved = false;

        if (playlist != null && filename != null && !"".equals(filename))
        {
            // Set again here because the EXPAND path arrives without the SAVE branch having set
            // it; this status also makes onDestroy leave the save running.
            setStatus(PlaylistStatus.SAVING);

            // Replacing playlistStore lets a CANCEL change this save's mode.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore != null)
            {
                try
                {
                    playlistStore.save(this, filename);
                    // The status is set before broadcasting, so receivers that read the persisted
                    // status see SAVED.
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                    saved = true;
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        if (!saved)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * broadcastError reads this field for STATUS_EXTRA, so every caller sets the status before it
     * broadcasts an error.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        persistStatus(STATUS_KEY, status);
    }
    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so the persisted status is in
                // place before the next broadcast.
                editor.commit();
            }
        }
    }

    /**
     * Sets currentPlaylist before sending, so a receiver that calls getCurrentPlaylist gets this
     * playlist; a null playlist sends nothing and leaves currentPlaylist unchanged.
     */
    private void broadcastLoaded(String filename, Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(FILENAME_EXTRA, filename);
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Works like broadcastLoaded but carries no filename; the id sent is playlist.id.
     */
    private void broadcastExpanded(String playlistId, Playlist playlist)
    {
        if (playlist != null)
        {
            final Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastSaved(String filename)
    {
        final Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME_EXTRA, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status field supplies STATUS_EXTRA, so setStatus must come first; a null filename or id
     * is left out.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
        {
            intent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
}

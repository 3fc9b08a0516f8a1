/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through in-process local broadcasts. Every step sets a PlaylistStatus
 * that setStatus also commits to SharedPreferences, so getStatus and the isLoading, isSaving and
 * isExpanding checks work from other components. Successful loads and expansions are stored in a
 * static field, and the expand and save actions work from that field, so a load has to succeed
 * before either has anything to act on. Cancel requests are caught in onStartCommand on the main
 * thread, where they raise flags that the worker checks after loading or expanding returns.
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

public class Audio566533_PlaylistManager extends IntentService
{

    /**
     * Obtained in onCreate and used for every broadcast, so receivers must register through
     * LocalBroadcastManager in the same process rather than with the system.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * All action and broadcast names share this prefix, which getActionPrefix exposes.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev614087.app1006563.Audio566533.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    /**
     * Extra keys are package-visible so code in this package can fill request intents and read
     * broadcast results, as createLoadIntent does.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.STATUS";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Default staleness limit when a load intent has no max-age extra: 24 × 60 × 60 × 1000 =
     * 86,400,000 ms, one day.
     */
    private static final long MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;

    private static final String PREFS_NAME = "com.mivorio.dev614087.app1006563.Audio566533.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Static so it outlives each service instance; the loaded and expanded broadcasts set it, and
     * the expand and save actions read it back.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy read or write these on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;

    /**
     * With nothing stored the result stays UNKNOWN; a stored string must be a PlaylistStatus name,
     * or valueOf throws IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            if (settings.contains(PREFS_STATUS))
            {
                status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * EXPANDING counts as both loading and saving, so while an expansion runs, isLoading, isSaving
     * and isExpanding all return true.
     */
    static boolean isLoading(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist loadedPlaylist)
    {
        Audio566533_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * IntentService takes this name for its worker thread.
     */
    public Audio566533_PlaylistManager()
    {
        super("Audio566533_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs once the queue drains or after stopSelf from a cancel; a loader still reading or
     * writing, or an expander still pending or running, is flagged so the worker sees the cancel
     * when its current call returns.
     */
    @Override
    public void onDestroy()
    {
        // cancel the playlist loader unless it is saving
        if (this.status != PlaylistStatus.SAVING &&
                playlistLoader != null &&
                (playlistLoader.isReading() ||
                        playlistLoader.isWriting()))
            playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
        // cancel the playlist expander
        if (this.playlistExpander != null &&
                (this.playlistExpander.isPending() ||
                        this.playlistExpander.isRunning()))
            this.playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            //
            // load the playlist file named in the intent's extras
            //
            String action = intent.getAction();
            // LOADING is set first so getStatus reports it while the file is read; a null or empty
            // filename skips loading and ends in ERROR_LOADING.
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra falls back to one day; createLoadIntent passes 0, which
                // loadPlaylist treats as no age limit.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename))
                {
                    // loadPlaylist sets the resulting status itself and returns null unless
                    // readPlaylist produced a playlist.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // make sure it wasn't cancelled
                    if (this.cancelled ||
                            (playlistLoader != null && playlistLoader.isCancelled()) ||
                            (this.playlistExpander != null && this.playlistExpander.isCancelled()))
                    {
                        // Any cancel flag wins over the result, so even a playlist that did load
                        // is dropped and reported as CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            broadcastPlaylistLoaded(playlist, filename);
                        }
                        else
                        {
                            // The not-loaded broadcast carries whatever status loadPlaylist left,
                            // for example STALE for a file past the age limit or NOT_FOUND for a
                            // missing one, so receivers can tell why.
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            //
            // expand the files in the currently loaded playlist
            //
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the playlist kept by the last load or expansion; without
                // one it ends in ERROR_EXPANDING with neither a filename nor an id extra.
                Playlist loadedPlaylist = getLoadedPlaylist();
                if (loadedPlaylist != null)
                {
                    String playlistId = loadedPlaylist.id;
                    boolean saveAfterExpanding = false;

                    Playlist expandedPlaylist = null;
                    // Each resource id defaults to 0 when absent; the four ids are read as string
                    // arrays and passed to addTracks as files, titles, descriptions and types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename leaves saveAfterExpanding false; any other value, null
                    // included, takes the flag from the intent, and savePlaylist then rejects a
                    // null name with ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }

                    // A cancel already recorded by onStartCommand skips the expansion entirely and
                    // reports CANCELLED_EXPANDING with the playlist id.
                    if (this.cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    }
                    else if (loadedPlaylist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Only the id and title go to the constructor. Title, author, folder,
                            // description and image URL are copied next, before addTracks() runs.
                            this.playlistExpander = new Playlist.PlaylistBuilder(loadedPlaylist.id, loadedPlaylist.title);
                            if (this.playlistExpander != null)
                            {
                                String[] fileStrings = resources.getStringArray(filesResId);
                                String[] titleStrings = resources.getStringArray(titlesResId);
                                String[] descriptionStrings = resources.getStringArray(descriptionsResId);
                                String[] typeStrings = resources.getStringArray(trackTypesResId);

                                this.playlistExpander.title = loadedPlaylist.title;
                                this.playlistExpander.author = loadedPlaylist.author;
                                this.playlistExpander.description = loadedPlaylist.description;
                                this.playlistExpander.imageUrl = loadedPlaylist.imageUrl;
                                this.playlistExpander.folder = loadedPlaylist.folder;

                                expandedPlaylist = this.playlistExpander.addTracks(fileStrings, titleStrings, descriptionStrings, typeStrings).build();
                            }
                        }
                    }

                    // Checked after addTracks() returns, so a cancel that arrives mid-expansion
                    // discards the result.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null)
                    {
                        // AudioService is notified before broadcastPlaylistExpanded stores the
                        // expanded playlist as the loaded one.
                        setStatus(PlaylistStatus.EXPANDED);
                        // notify the AudioService
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        broadcastPlaylistExpanded(expandedPlaylist);

                        // Saving here moves the status on from EXPANDED to SAVING and then to
                        // SAVED or ERROR_SAVING, and sends a saved or error broadcast after the
                        // expanded one.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else if (!this.cancelled)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            //
            // save the currently loaded playlist
            //
            else if (ACTION_SAVE.equals(action))
            {
                // SAVING is set before savePlaylist checks its inputs, so a null loaded playlist
                // or a missing filename still passes through SAVING on the way to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            //
            // cancelling is handled in onStartCommand()
            //
            else if (ACTION_CANCEL.equals(action))
                ;
        }
    }

    /**
     * The field supplies EXTRA_STATUS for later broadcasts; the preference copy is what the static
     * getStatus reads.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        persistStatus(PREFS_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status)
    {
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit() writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        this.playlistLoader = new Playlist.PlaylistLoader();
        if (this.playlistLoader != null)
        {
            try
            {
                // The clock is read before open(), so age is measured from the request rather than
                // from when open() finished.
                long now = System.currentTimeMillis();
                this.playlistLoader.open(this, filename);
                // A cancelled open that did not fail leaves the status at LOADING and returns
                // null; the cancel check in onHandleIntent then reports it.
                if (this.playlistLoader.isCancelled() == false &&
                        this.playlistLoader.hasFailed() == false)
                {
                    long age = now - this.playlistLoader.timestamp;
                    // A max age of 0 or less turns the check off. With the default 86,400,000 ms
                    // limit, a file stamped 90,000,000 ms ago is STALE, and so is one stamped
                    // 5,000 ms ahead (age −5,000).
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                    {
                        // the timestamp lies in the future or the file is too old
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // FRESH is set only after readPlaylist returns, and AudioService is told
                        // before onHandleIntent broadcasts the load.
                        playlist = this.playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // notify the AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (this.playlistLoader.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException has to be caught before its superclass IOException, which
                // maps a missing file to NOT_FOUND instead of ERROR_LOADING.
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
        // A null playlist or a null or empty filename skips the write; a successful save returns
        // early, so the ERROR_SAVING fall-through below runs only for rejected input or an
        // IOException.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // The new loader wrapping this playlist replaces any earlier one, so a cancel from
            // onStartCommand now sets the mode on this save's loader.
            this.playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
            {
                return;
            }
            try
            {
                this.playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Broadcast an error together with the current status
     *
     * @param filename
     * @param playlistId
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Filename and playlist id are added only when non-null, so receivers must treat both as
        // optional; the status extra is always present and comes from the in-memory field.
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcast that the playlist was saved
     *
     * @param filename
     */
    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Broadcast that the playlist was expanded
     *
     * @param playlist
     */
    private void broadcastPlaylistExpanded(Playlist playlist)
    {
        // A null playlist is ignored: nothing is broadcast and the static loaded playlist keeps
        // its old value.
        if (playlist != null)
        {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // store it so it can be retrieved with getLoadedPlaylist()
            setLoadedPlaylist(playlist);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Broadcast that the playlist was loaded
     *
     * @param playlist
     * @param filename
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename)
    {
        // Same null rule as the expanded broadcast, with the filename added as a further extra.
        if (playlist != null)
        {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // store it so it can be retrieved with getLoadedPlaylist()
            setLoadedPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    /**
     * Runs on the main thread as each intent arrives, even while onHandleIntent is busy on the
     * worker, so a cancel takes effect here at once; stopSelf() leads to onDestroy, and super
     * still queues the CANCEL intent, which onHandleIntent ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                this.cancelled = true;
                // cancel the playlist loader if there is one
                if (this.playlistLoader != null)
                    this.playlistLoader.mode = Playlist.PlaylistLoader.LoadMode.CANCELLED;
                // cancel the playlist expander if there is one
                if (this.playlistExpander != null)
                    this.playlistExpander.cancel();
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passes a max age of 0, so loads made this way skip the staleness check and read the file
     * whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent loadIntent = new Intent(ACTION_LOAD, null,
                context, Audio566533_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

}

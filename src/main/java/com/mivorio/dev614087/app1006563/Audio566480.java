package com.mivorio.dev614087.app1006563;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, row-click and context-menu listener: refreshList passes this
 * three times to the PlaylistAdapter constructor, and initControls registers this on every
 * transport button, so all user input arrives in onClick, onItemClick, onCreateContextMenu and
 * onContextItemSelected.
 */
public class Audio566480 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    //
    //--- Constants and members ---
    //
    // Dialogs
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids for the managed dialogs; showDialog and removeDialog take them, and onCreateDialog and
     * onPrepareDialog switch on them, so each id must stay distinct from any id handled by the
     * superclass's onCreateDialog.
     */
    private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

    /**
     * The info task currently running for the wait dialog. The wait dialog's cancel listener and
     * onDestroy cancel it, and showTrackInfo clears it once results arrive, so a non-null value
     * means a fetch is still in flight.
     */
    InfoTask pendingTask;
    /**
     * The item whose info the wait dialog fetches. onContextItemSelected sets it before
     * showDialog, onPrepareDialog reads it to pick a fetch strategy, and onSaveInstanceState
     * parcels it so a recreated activity can restart the fetch.
     */
    AudioItem pendingItem;
    /**
     * Url compared by isNewUrl: a live stream whose url equals this value gets no HTML stats fetch
     * and opens the dialog with empty info. It is volatile so a write from another thread is seen
     * by the main thread, and it survives recreation through the saved state.
     */
    volatile String lastBadUrl;
    /**
     * Vertical scroll offset of the track info dialog's ScrollView. onSaveInstanceState reads it
     * from the visible dialog, onCreate restores it, showTrackInfo resets it to 0 for new info,
     * and onPrepareDialog applies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Root view of the track info dialog, inflated in onCreateDialog; it stays null until that
     * dialog is first created, so onPrepareDialog and onSaveInstanceState check it before use.
     */
    private View trackInfoView;

    /**
     * These six strings are the content of the track info dialog. fillTrackInfo sets them,
     * onPrepareDialog renders each one, and a null or empty string hides that section's heading,
     * divider and text; they are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Created in onCreate and never replaced; several methods read its adapter without a null
     * check, so it must exist before any receiver or service callback runs.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used by saveListPosition and restoreListPosition to store and return to the first fully
     * visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The list shown on screen; null until onCreate builds it or a PLAYLIST_LOADED or
     * PLAYLIST_EXPANDED broadcast delivers it. After the service connects it may become the very
     * object the service holds, so changes to its index or modes then reach the service too.
     */
    private Playlist playlist;

    /**
     * Set only in cacheConnection's connect callback; the context menu and CacheSyncTask fall back
     * to starting AudioCacheService by intent, or skip work, while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /**
     * Background cache reconciliation task; onStop cancels and drops it so it doesn't post results
     * to a stopped screen.
     */
    private CacheSyncTask syncTask;
    private AudioCacheControl pendingCache;
    /**
     * Set when audioConnection connects and cleared in onDestroy, not on disconnect. Playback
     * commands are sent as startService intents built from its action getters, so the service also
     * receives them through onStartCommand rather than only through direct calls.
     */
    private AudioService audioService;
    /**
     * Requests playback of track 0 once the service and playlist are both available;
     * audioConnection and refreshList consume and clear it.
     */
    private boolean autoPlayPending;
    private AudioServiceReceiver audioReceiver;
    /**
     * True from the moment bindService is called until onStop, so onStart and playTrackAt don't
     * bind twice while the connection callback is still pending.
     */
    private boolean bindRequested;
    /**
     * Set by audioConnection's connect and disconnect callbacks; playTrackAt uses it to decide
     * between binding and refreshing the controls immediately.
     */
    private boolean serviceBound;
    /**
     * Local broadcast manager from onCreate; every receiver here registers with it, so only
     * broadcasts sent within this app's process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * The seek bar and the text and button views below are looked up lazily with findViewById;
     * onStop clears seekBar and titleView so the next use finds them again.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    // Dialog dismiss flag
    boolean showingTrackInfo;

    // Theme colors
    private int toolbarColor;
    /**
     * Resource id of the app name, -1 until onCreate resolves it; share actions use it to build
     * fallback text.
     */
    int appNameRes = -1;
    /**
     * Tint for active icons and texts, and the colour for shuffle and repeat indicators when they
     * are off; both start as the same translucent white until applyThemeColors sets them.
     */
    private int normalIconColor;
    private int inactiveIconColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. Receivers and
     * refreshControls compare it with the no_track string to decide whether to overwrite the
     * visible title.
     */
    private String statusText;

    private PlayerType playerType;
    private Toast toast;
    /**
     * Set when the framework asks for a non-configuration instance, which happens during
     * recreation; onPause clears it again.
     */
    private boolean retainingInstance;
    /**
     * Connection to AudioCacheService; the binder is a ServiceBinder whose serviceRef yields the
     * service object. On connect it points the service at the shared cache file before merging
     * this screen's own cache file into it, so the merged entries land in that shared file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio566480_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost connection also drops pendingCache, so no cache control object from the dead
            // connection is used later.
            cacheBound = false;
            pendingCache = null;
        }
    };

    /**
     * The refresh action; onCreateOptionsMenu sets it only when needRefreshAction is true and
     * nulls it otherwise, and showRefreshAction and hideRefreshAction expand or collapse its
     * action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show refresh progress made before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;

    /**
     * Whether the options menu keeps the refresh item; true when the playlist is expandable from
     * resources.
     */
    private boolean needRefreshAction;

    /**
     * Track to auto-play, -1 for none. It comes from the launch intent's AutoPlayTrack extra and
     * is consumed exactly once by either the service connection callback or refreshList.
     */
    private int autoPlayTrack;

    /**
     * These four flags gate which entries onCreateContextMenu adds and which groups
     * onContextItemSelected acts on; the constructor sets all of them true.
     */
    private boolean menuRingtoneEnabled;
    private boolean menuNotificationEnabled;
    private boolean menuAlarmEnabled;
    private boolean menuShareEnabled;
    private boolean showShareAction;

    /**
     * Repeating timer that flashes the current-time text while playback is paused; the receivers
     * start it on Paused, and stopBlink or onDestroy stop it.
     */
    private BlinkTimer blinker;
    private boolean blinkVisible;

    private int lastRotation;

    /**
     * Whether the playlist comes from the manager service (load or expand) rather than from fixed
     * resource arrays; onRestart and onStop only load or save the playlist when it is true.
     */
    private boolean playlistExpandable;

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Created in the constructor, so it posts to the thread that creates the activity;
     * showTrackInfo and the dialog code post through it so dialog work runs there even if a task
     * listener calls in from elsewhere.
     */
    private final Handler handler;
    /**
     * Code (1 ringtone, 2 notification, 3 alarm) and list position of a set-as-sound request that
     * is waiting on a permission dialog or the settings screen; -1 in both means nothing is
     * waiting.
     */
    private int pendingRequestCode;
    private int pendingRequestValue;

    /**
     * Builds the event key by lower-casing the type and adding a suffix, giving audio_event.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    //
    //--- Construction ---
    //

    public Audio566480() {
        // Sets every default before onCreate runs: no auto-play, an invalid pending request, the
        // stream player type, all menu entries enabled and both icon colours equal.
        super();
        autoPlayTrack = -1;
        autoPlayPending = false;
        handler = new Handler();
        pendingRequestCode = -1;
        pendingRequestValue = -1;
        playerType = PlayerType.STREAM;
        menuRingtoneEnabled = true;
        menuNotificationEnabled = true;
        menuAlarmEnabled = true;
        menuShareEnabled = true;
        showShareAction = true;
        toast = null;
        normalIconColor = 0xdfffffff;
        inactiveIconColor = 0xdfffffff;
        lastRotation = -1;
        blinkVisible = false;
        // Each tick shows or hides the current-time text and flips blinkVisible. Since
        // blinkVisible starts false, the first tick hides the text, the second shows it, and so
        // on; ticks do nothing until currentTimeView has been looked up.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

    }

    /**
     * Receives the AudioService state, position, now-playing text and error broadcasts registered
     * in onStart. Every broadcast is dropped unless the service is playing this screen's playlist,
     * which also covers the time before the service is bound.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }
            // The STATE extra names a playback state; the PLAYER_TYPE extra is read but its value
            // isn't used.
            if ("com.mivorio.dev614087.app1006563.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
                // The STATE extra must name an AudioService.PlaybackState constant. valueOf throws for a
                // null or unknown name.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                // Playing refreshes the seek bar and starts polling, Paused shows play and starts
                // blinking, Stopped resets bar and time, and Preparing shows the service's
                // now-playing text with the pause button and zeroed progress.
                switch (state) {
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // The title is blanked only when it holds real text; when it shows the
                        // no_track placeholder that placeholder stays visible.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }

                // Every state change redraws all rows so the adapter can show the new playing or
                // paused mark on the right track.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app1006563.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPos = intent.getIntExtra("com.mivorio.dev614087.app1006563.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }

            } else if ("com.mivorio.dev614087.app1006563.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty or missing text becomes no_track. A real text is replaced by an empty
                // string when the service is stopped and the title isn't already the placeholder,
                // so a stopped player doesn't show a stale track name.
                String newTitle = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.NOW_PLAYING_TEXT");
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState serviceState = audioService.getState();
                        if (serviceState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                newTitle = "";
                            }
                        }
                    }
                }
                setTrackTitle(newTitle);

            } else if ("com.mivorio.dev614087.app1006563.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614087.app1006563.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    //
    //--- Methods ---
    //

    private void applyThemeColors(int color) {

        // A colour of -1 means derive the icon colour from the toolbar theme's background
        // contrast; any other value is used as is. With -1 and no toolbar theme, normalIconColor
        // keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                normalIconColor = ThemeUtils.contrastColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));

            }
        } else {
            this.normalIconColor = color;
        }

        // The inactive colour starts as the normal one and becomes the theme's secondary colour
        // when a toolbar theme exists.
        inactiveIconColor = normalIconColor;

        // The theme is resolved again so the secondary colour is derived from the same background
        // and the new normal colour.
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveIconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), normalIconColor);
        }

        // Each control is tinted only if it exists in the inflated layout, so a layout without one
        // of these views is tolerated.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }

        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(normalIconColor, PorterDuff.Mode.SRC_IN);
        }


        // The shuffle and repeat indicators take the inactive colour. The icon update methods
        // recolour them per mode later.
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalIconColor);
        }

    }

    //
    //--- Playlist I/O ---
    //
    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the saved JSON playlist, passing the maximum
        // cache age in milliseconds. The answer comes back as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED to PlaylistManagerReceiver; with a one-day limit the value is
        // 86,400,000.
        final Intent playlistIntent = new Intent("com.mivorio.dev614087.app1006563.Audio566480.PlaylistManager.action.LOAD", null, this, Audio566480_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", "Audio566480_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * The playlist travels through the manager's static shared slot, not through the intent, so it
     * has to be stored there before the service is started.
     */
    private void savePlaylist() {
        final Intent playlistIntent = new Intent("com.mivorio.dev614087.app1006563.Audio566480.PlaylistManager.action.SAVE", null, this, Audio566480_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", "Audio566480_playlist.json");
        Audio566480_PlaylistManager.setSharedPlaylist(playlist);
        startService(playlistIntent);

    }

    /**
     * statusText is updated even when the title view isn't found, so later comparisons reflect the
     * intended title.
     */
    private void setTrackTitle(String newTitle) {
        statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    /**
     * Looks up the current-time view once and keeps it; the blinker and stopBlink depend on this
     * field being set.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Looks up the total-time view once; refreshControls writes the formatted duration or 0:00
     * here.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Moves the local cursor, then starts the service only if the service object exists and the
     * adapter has an item at that index. The service receives this playlist, a start position of 0
     * and auto-start off, and the PLAY action carries the track index; with no service nothing is
     * played.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);

                final Intent ix = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                ix.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", trackIndex);
                startService(ix);
                // Clearing titleView makes the next title update look the view up again.
                titleView = null;
                // When not bound the same play intent is used to bind again, and bindRequested is
                // set so onStart doesn't issue a second bind; once connected, audioConnection
                // refreshes the controls.
                if (! serviceBound) {
                    bindRequested = true;
                    bindService(ix, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    // Already bound: update the controls right away
                    refreshControls();
                }
            }
        }
    }

    /**
     * True only when a service exists, a playlist exists and the service holds the same playlist;
     * receivers, buttons and controls all gate on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Handles the transport and mode buttons registered in initControls; any view id not matched
     * below is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            // Play hands this playlist to the service and plays from its current index, or from 0
            // when there is no playlist; nothing happens before the service is bound.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent ix = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    ix.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    ix.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);

                    startService(ix);
                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {


                    final Intent ix = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(ix);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent ix = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(ix);
                }

            } else if (id == R.id.prev) {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the local cursor moves and the list is redrawn to show the new
                // current row.
                if (isPlayingThisPlaylist()) {
                    final Intent ix = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(ix);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Same split as previous: the service advances when it plays this list, otherwise
                // the local playlist advances with a manual reason and the list is redrawn.
                if (isPlayingThisPlaylist()) {
                    final Intent ix = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(ix);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL turns shuffle on; any other mode turns it off, and the toast text
                // reports the new state.
                final Playlist.ShuffleMode curMode = getShuffleMode();
                if (curMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
                Playlist.RepeatMode curMode = getRepeatMode();
                switch (curMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Inflates the music controls stub, then registers this activity as click listener on each
     * transport and mode button it can find; a button missing from the layout is skipped.
     */
    private void initControls() {
        ImageButton btn;

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id it declares.
            controls.setInflatedId(View.NO_ID);

            View inflated = controls.inflate();
            if (inflated == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // play and pause are kept in fields because updatePlayPauseButtons toggles them often; the
        // other buttons only need their listener.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Shuffle button
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
    }

    /**
     * Re-reads the seek bar and, when the service plays this playlist, shows its duration,
     * position, title and play state, starts the one-second progress poll while playing and
     * installs the seek listener. Otherwise it disables the bar, resets both times to 0:00, shows
     * no_track, stops blinking and redraws the list.
     */
    private void refreshControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when there is no title view yet
                    // or the title is empty or the placeholder, so an error message already shown
                    // isn't overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int curPos;
                    curPos = audioService.getPosition();
                    String text;
                    // A position of -1 means the service has none yet; the bar and text then show
                    // zero. The duration uses the same -1 rule for the total time.
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        text = TimeFormat.format(curPos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    curPos = audioService.getDuration();
                    if (curPos != -1) {
                        text = TimeFormat.format(curPos);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);

                    // Polling starts only while playing; progressRunner reschedules itself every
                    // 1000 ms until the service stops playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags seek the service, since programmatic setProgress calls report
                // fromUser false. The time text follows the drag at once instead of waiting for
                // the next position broadcast.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * A true argument counts only while the service plays this playlist, so another screen's
     * playback never shows the pause button here. Exactly one of play and pause is visible
     * afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Polls the service's position once a second to move the seek bar and current-time text; it
     * stops rescheduling when playback stops or the service or seek bar is gone.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getPosition();
                String text;
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    text = TimeFormat.format(pos);
                } else {
                    seekBar.setProgress(pos);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * On connect: store the service, refresh the controls, resume blinking if paused, then
     * reconcile playlists. An empty service playlist receives this one; a service already holding
     * the same playlist makes this screen adopt the service's object and point the adapter at it,
     * so both share one current index. Pending auto-play runs next, and finally the mode icons are
     * redrawn.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;
            refreshControls();

            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Adopting the service's own object means later index and mode changes on
                    // playlist are seen directly by the service.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit auto-play track wins over the generic play-from-start request; both
                // flags are cleared so at most one start happens per launch.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Background pass that makes cache records agree with files on disk and with playback. It
     * returns a Boolean telling whether any record changed, and onPostExecute redraws the list
     * only in that case. It reads the activity's playlist and services from the background thread
     * through the activity field.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio566480 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            boolean dataChanged = false;

            Playlist trackList = activity.playlist;

            if (trackList != null && activity.audioCacheService != null) {
                boolean allowCache = NetworkState.isCacheAllowed();
                boolean allowDownload = NetworkState.isDownloadAllowed();

                // Without a playback service only the cached-file checks run; no download is
                // resumed and no playing state is written.
                if (activity.audioService == null) {
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String itemUri = item.url;
                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                // A record flagged as cached loses the flag when caching is
                                // disallowed or its file is gone. A DOWNLOADED record not yet
                                // flagged gets the flag if its file exists and caching is allowed,
                                // otherwise it drops back to NONE. For example, a DOWNLOADED item
                                // whose file was deleted becomes NONE.
                                if (cacheItem.cached) {
                                    if (!(allowCache && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // With a service, the current item is only meaningful if the service plays
                    // this playlist; otherwise an empty item is used so no row matches it.
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem curItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemUri = item.url;
                            boolean isCurrent = item.isSameAs(curItem);

                            if (activity.audioCacheService.hasItem(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(itemUri);
                                if (cacheItem.cached) {
                                    if (!(allowCache && activity.isCacheFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(itemUri, false);
                                        dataChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCache && activity.isCacheFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(itemUri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.NONE);
                                    }
                                    dataChanged = true;
                                }
                                CacheItem.CacheState cacheStatus = cacheItem.state;
                                // Queued items resume downloading only when downloads are allowed,
                                // the item is downloadable and it is not a live stream.
                                if (allowDownload && cacheStatus == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.url);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheState.PLAYING || cacheStatus == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused; other states leave it unchanged.
                            if (isCurrentPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(itemUri, CacheItem.CacheState.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return dataChanged;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * The result is unboxed from the Boolean returned above; a cancelled task or a missing
         * list view skips the redraw.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean dataChanged = (Boolean) result;

            if (!isCancelled() && dataChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Only a read-write mount counts; a read-only or missing external storage state gives false.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Treats a missing TelephonyManager as having phone hardware; only a reported PHONE_TYPE_NONE
     * returns false, which hides and blocks ringtone setting.
     */
    private boolean hasPhoneHardware() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps the sound type codes 4, 2 and 1 to alarm, notification and ringtone labels; any other
     * value throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case 4:
                resId = R.string.alarm_sound;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 1:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + (String.valueOf(soundType)));
        }

        return getString(resId);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid index with an item, not a
     * live stream, and phone hardware for ringtones (type 1). Only when all pass does it start
     * SetRingtoneService with the item, the playlist folder and the type; each failure shows its
     * own toast.
     */
    private void setAsSound(int position, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtoneIntent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Below API 23 the system setting write permission is treated as granted; from API 23
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean retVal = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retVal = Settings.System.canWrite(this);
        }
        return retVal;
    }

    /**
     * Records the request, then checks storage write permission. Granted: runs setAsSound right
     * away. Denied with rationale: shows a dialog whose OK asks the system, while cancel clears
     * the request. Denied otherwise: asks the system directly, and onRequestPermissionsResult
     * finishes using pendingRequestValue.
     */
    private void requestRingtonePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestValue = position;

        int permissionState = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio566480.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;

                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestValue = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Request codes map to sound types as 1 to 1, 2 to 2 and 3 to 4; for example, an alarm
            // request (code 3) for row 5 calls setAsSound(5, 4). The pending request is cleared
            // afterwards.
            switch (requestCode) {
                case 1:
                    setAsSound(position, 1);
                    break;

                case 2:
                    setAsSound(position, 2);
                    break;

                case 3:
                    setAsSound(position, 4);
                    break;

            }
            pendingRequestCode = -1;
            pendingRequestValue = -1;
        }
    }

    /**
     * Shows a dialog explaining the settings permission; OK opens the system's write-settings
     * screen for this app with request code 50, and onActivityResult resumes the request from
     * there. Cancel and back both clear the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingRequestValue = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI tells the settings screen which app's permission
                                // to show.
                                permissionIntent.setData(Uri.parse("package:com.mivorio.dev614087.app1006563"));
                                startActivityForResult(permissionIntent, 50);
                                break;

                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing
     * with back or outside touch goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setPositiveButton(android.R.string.ok, clickListener);
        dialogBuilder.setNegativeButton(android.R.string.cancel, clickListener);

        dialogBuilder.setOnCancelListener(cancelListener);
        AlertDialog dialog = dialogBuilder.create();

        dialog.show();
    }

    /**
     * Code 50 is the write-settings screen. The permission is re-checked rather than relying on
     * resultCode; if granted and a request is waiting, the storage permission step runs next,
     * otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both values must be set; a request cleared by a cancel leaves nothing to
                    // resume.
                    if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                        requestRingtonePermission(pendingRequestCode, pendingRequestValue);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRequestValue = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Class names of the screens that can act as parent of this one, read from a resource array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio566480_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Row taps play the tapped track; a negative position, which a tap with no valid row can give,
     * is ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu: the group id carries the action and the item id carries the row
     * position, which onContextItemSelected decodes. Group 6 is track info (only for a real item),
     * 1 ringtone (only with phone hardware), 2 notification, 3 alarm and 4 share, each behind its
     * enabled flag. Invalid positions or a missing playlist give an empty menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (menuRingtoneEnabled && hasPhoneHardware()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (menuNotificationEnabled) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (menuAlarmEnabled) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (menuShareEnabled) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);

                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 carries no row position, so it goes straight to the superclass.
        int itemId = item.getItemId();
        if (itemId != -1) {
            boolean consumed = false;
            Intent intent;
            int groupId = item.getGroupId();
            // Each case below reads the row position from the item id; groups 11 to 19 act on
            // caching and playback of that row.
            switch (groupId) {
                // When the app may write system settings the storage permission step runs at once;
                // otherwise the settings screen comes first, and onActivityResult then continues
                // with the storage step.
                case 1: {
                    if (menuRingtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, itemId);
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                        }
                    }
                    consumed = true;
                    break;
                }

                case 2: {
                    if (menuNotificationEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, itemId);
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                        }
                    }
                    consumed = true;
                    break;
                }

                case 3: {
                    if (menuAlarmEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, itemId);
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                        }
                    }
                    consumed = true;
                    break;
                }

                // Shares a plain-text description of the row through the system chooser; if the
                // description came back empty, text built from the app name is used instead.
                case 4: {
                    if (menuShareEnabled) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(itemId);
                            if (audioItem != null) {
                                String itemText = describeItem(audioItem);
                                if (itemText.length() == 0) {
                                    String appName = AppInfo.getAppName(this, appNameRes);
                                    itemText = getString(R.string.listening_to, appName);
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, itemText);
                            } else {
                                intent = null;
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            intent = null;
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    consumed = true;
                    break;
                }

                // Queues a download for a downloadable, non-live item, directly when the cache
                // service is connected, otherwise by starting AudioCacheService with a DOWNLOAD
                // intent and auto-play off.
                case 12: {
                    if (playlist != null) {
                        AudioItem pListItem = playlist.getItem(itemId);
                        if (pListItem != null && pListItem.isDownloadable() && !pListItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", pListItem.url);
                                intent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.queueDownload(pListItem.url);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }
                // Download-then-play: builds a PLAY intent for this row with the playlist id, the
                // manager's action prefix, an optional title and a pending intent that reloads the
                // saved playlist, then hands a pending intent for it to the cache service to fire
                // after the download. Each pending intent gets its own request code from
                // IdGenerator so the system keeps them as separate pending intents.
                case 11: {
                    if (playlist != null) {
                        AudioItem pListItem = playlist.getItem(itemId);
                        if (pListItem != null && pListItem.isDownloadable() && !pListItem.type.isLiveStream()) {
                            int sessionId = IdGenerator.next();
                            Playlist trackList = playlist;
                            String title = pListItem.title;
                            intent = new Intent("com.mivorio.dev614087.app1006563.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);

                            if (trackList != null) {
                                intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_ID", trackList.id);
                            }
                            intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_MANAGER_PREFIX", Audio566480_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.mivorio.dev614087.app1006563.extra.TITLE", title);
                            }
                            Intent playlistLoadIntent = Audio566480_PlaylistManager.createLoadIntent(this, "Audio566480_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.next(),
                                    playlistLoadIntent, 0);
                            intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent pendingIntent = PendingIntent.getService(this, sessionId, intent, 0);
                            if (pendingIntent != null) {
                                AudioItem newItem = pListItem;
                                if (audioCacheService != null) {
                                    // The connected cache service takes the play pending intent
                                    // directly; without a connection the same request goes through
                                    // an intent with auto-play on.
                                    audioCacheService.downloadFile(newItem.url, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", newItem.url);
                                    cacheIntent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    consumed = true;
                    break;
                }

                // Cancelling a download needs the connected cache service; without it the choice
                // is consumed but nothing happens.
                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem pListItem = playlist.getItem(itemId);
                        if (pListItem != null) {
                            audioCacheService.cancelDownload(pListItem.url);
                        }
                    }
                    consumed = true;
                    break;
                }

                // Deletes the row's cached file, directly or through a DELETE intent when the
                // cache service isn't connected.
                case 19: {
                    if (playlist != null) {
                        AudioItem pListItem = playlist.getItem(itemId);
                        if (pListItem != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", pListItem.url);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(pListItem.url);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }

                // Both groups play the chosen row exactly like a row tap.
                case 14:
                case 15: {
                    playTrackAt(itemId);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    consumed = true;
                    break;
                }

                // Pause acts only when the service plays this playlist and the row is its current
                // track; any other row does nothing.
                case 16: {
                    if (audioService != null && playlist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            if (playlist.isCurrentIndex(itemId)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }

                // Stop follows the same rule as pause: only the current track of this playlist.
                case 17: {
                    if (audioService != null && playlist != null) {
                        Playlist trackList = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(trackList)) {
                            if (playlist.isCurrentIndex(itemId)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    consumed = true;
                    break;
                }

                // Restart: the current track of this playlist seeks to 0, and the row's cached
                // size is reset to 0 whenever the cache service is connected. The list is redrawn
                // only if one of those happened.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean synced = false;
                        Playlist trackList = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(trackList) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUrl(itemId), 0);
                            }
                            synced = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUrl(itemId), 0);
                            synced = true;
                        }
                        if (synced) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    consumed = true;
                    break;
                }

                // Stores the row's item and shows the wait dialog; onPrepareDialog sees
                // pendingItem and starts the info fetch.
                case 6: {
                    if (playlist != null) {
                        AudioItem pListItem = playlist.getItem(itemId);
                        if (pListItem != null) {
                            pendingItem = pListItem;
                            showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                    consumed = true;
                    break;
                }
            }
            // Groups not handled above go to the superclass; handled ones return true.
            if (!consumed) {
                return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu isn't built yet, the
     * request is remembered for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the progress view if the item exists, and always cancels a remembered request so a
     * later menu build doesn't show progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), plus the playlist's
     * playback state name and current index, in this activity's private preferences; commit writes
     * synchronously before returning.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstCompletelyVisiblePos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisiblePos == RecyclerView.NO_POSITION) {
                firstCompletelyVisiblePos = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisiblePos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Only the saved row index is read back; the stored playback state and track aren't used here.
     */
    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saved preferences take precedence, then the playlist, then the service, then SEQUENTIAL.
     * Because loadSavedShuffleMode supplies a default name, the later fallbacks are reached only
     * when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode retVal = loadSavedShuffleMode();
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.shuffleMode;
            } else if (audioService != null) {
                retVal = audioService.getShuffleMode();
            } else {
                retVal = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return retVal;
    }

    /**
     * Same precedence for repeat mode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode retVal = loadSavedRepeatMode();
        if (retVal == null) {
            if (playlist != null) {
                retVal = playlist.repeatMode;
            } else if (audioService != null) {
                retVal = audioService.getRepeatMode();
            } else {
                retVal = Playlist.RepeatMode.OFF;
            }
        }
        return retVal;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode retVal = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no ShuffleMode
            // constant.
            retVal = Playlist.ShuffleMode.valueOf(prefs.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return retVal;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode retVal = null;
        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            retVal = Playlist.RepeatMode.valueOf(prefs.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return retVal;
    }

    /**
     * A named preferences file shared by shuffle and repeat modes; it is separate from the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app1006563.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Builds share text from an item. With a title, present fields are added in brackets in album,
     * artist, year order: title Song, album A, year 1999 gives Song (A, 1999); a remote item then
     * gets its url appended after a space. Without a title the url alone is used. The result is
     * always wrapped in the listening_to format string, also for a null item.
     */
    private String describeItem(AudioItem item) {
        String trackInfo = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    trackInfo = title + " (";

                    if (hasAlbum) {
                        trackInfo += album;
                        if (hasArtist) {
                            trackInfo += ", " + artist;
                        }
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackInfo += artist;
                        if (hasYear) {
                            trackInfo += ", " + year;
                        }
                    } else if (hasYear) {
                        trackInfo += year;
                    }
                    trackInfo += ")";
                } else {
                    trackInfo = title;
                }
                if (item.isRemote()) {
                    if (trackInfo.length() > 0) {
                        trackInfo = trackInfo + " ";
                    }
                    trackInfo += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    trackInfo = item.url;
                }
            }
        }

        return getString(R.string.listening_to, trackInfo);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parent checker, for the given theme name, whether this screen's parent
        // can be reached.
        return parentChecker.isReachable(this, "material");
    }

    //
    //--- Android lifecycle methods ---
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Setup order matters: controls are inflated before the list is built, the adapter and
        // list position need the layout manager, and theme colours are applied last so every
        // control already exists.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio566480_activity_title);

        initControls();

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }
        // True when a track info fetch was pending at save time; it then blocks the one-day
        // playlist cache age just like an open dialog does.
        boolean useCachedTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores dialog, title and refresh state saved by onSaveInstanceState; the restored
            // title is shown at once.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                useCachedTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // AutoPlayTrack defaults to -1 (none); the fromNotification extra is read but its
            // value isn't used.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager isn't busy, an expandable playlist is loaded from the JSON file,
        // otherwise one is built from resource arrays right away. When the manager is busy, this
        // screen waits for its broadcast, and shows progress if an expansion is running.
        if (!Audio566480_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio566480_track_types, R.array.Audio566480_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = 0;
                // One day in milliseconds, 1000 × 60 × 60 × 24 = 86,400,000; it stays 0 while the
                // info dialog is open or its fetch was pending.
                if (!showingTrackInfo && !useCachedTrackInfo) {
                    maxAge = 1000L * 60 * 60 * 24; // 1 day
                }
                loadPlaylist(maxAge);
            } else {
                // The playlist is built synchronously from the file, title, description and type
                // arrays, with the saved modes and the activity class name as its id, the same id
                // expandPlaylist uses.
                Playlist.PlaylistBuilder newPlaylistBuilder = new Playlist.PlaylistBuilder(this);
                newPlaylistBuilder.folder = "Audio566480/playlist_1";
                newPlaylistBuilder = newPlaylistBuilder.fromResources(this, R.array.Audio566480_track_files,
                        R.array.Audio566480_track_titles, R.array.Audio566480_track_descriptions, R.array.Audio566480_track_types);

                newPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                newPlaylistBuilder.shuffleMode = getShuffleMode();
                newPlaylistBuilder.repeatMode = getRepeatMode();
                newPlaylistBuilder.id = getClass().getName();
                playlist = newPlaylistBuilder.build();

                refreshList();
            }
        } else {
            // On recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio566480_track_types, R.array.Audio566480_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio566480_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation at creation is remembered.
        Display disp = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        applyThemeColors(-1);

    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch, stops blinking and drops the service reference before the
     * superclass tears down.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * A primary colour of -1 leaves the controls background unchanged; the accent colour always
     * reaches applyThemeColors, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int accentColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reuses one Toast so rapid mode changes replace the visible text instead of queueing; null or
     * empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Creates the adapter once with this for its three listeners, or points the existing adapter
     * at the current playlist, then restores the scroll position. Auto-play runs only with both a
     * playlist and a service, and only if the service is stopped or paused on a different
     * playlist; since && binds tighter than ||, a stopped service always qualifies.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter;
        if (recyclerView.getAdapter() == null) {
            adapter = new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio566480);
            recyclerView.setAdapter(adapter);

        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist == null || audioService == null) {
            return;
        }
        boolean isCurrentPlaylist;
        if (autoPlayTrack >= 0) {
            isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                playTrackAt(autoPlayTrack);
            }
            // The explicit track request is consumed even when playback didn't start, so it is
            // never replayed later.
            autoPlayTrack = -1;
        } else if (autoPlayPending) {
            isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        autoPlayPending = false;
    }

    /**
     * Does nothing until the current-time view has been looked up; otherwise it stops the timer
     * and leaves the text visible, since the blinker may have been stopped while the text was
     * hidden.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts an empty playlist with this screen's folder, modes and id into the manager's shared
     * slot, then starts EXPAND with the resource array ids, the JSON file name and a request to
     * save afterwards. Progress is shown until PLAYLIST_EXPANDED or ERROR arrives.
     */
    private void expandPlaylist() {
        // Prepare intent
        final Intent playlistIntent = new Intent("com.mivorio.dev614087.app1006563.Audio566480.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio566480_PlaylistManager.class);
        Playlist.PlaylistBuilder newPlaylistBuilder = new Playlist.PlaylistBuilder(this);
        newPlaylistBuilder.folder = "Audio566480/playlist_1";
        newPlaylistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        newPlaylistBuilder.shuffleMode = getShuffleMode();
        newPlaylistBuilder.repeatMode = getRepeatMode();
        newPlaylistBuilder.id = getClass().getName();
        Playlist startingPlaylist = newPlaylistBuilder.build();
        Audio566480_PlaylistManager.setSharedPlaylist(startingPlaylist);
        playlistIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILES_RES_ID", R.array.Audio566480_track_files);
        playlistIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566480_track_titles);
        playlistIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566480_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566480_track_types);
        playlistIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", "Audio566480_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        // Fire and forget: start service
        startService(playlistIntent);

        showRefreshAction();
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED both adopt the shared
     * playlist with the saved modes, reconcile it with the service and redraw; LOADED also saves
     * it, refreshes the controls and resumes blinking. NOT_LOADED starts an expansion, and the
     * other registered actions without a branch here are ignored.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app1006563.Audio566480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service was playing this screen's list is decided before the field
                // is replaced, against the old playlist; a service with no playlist counts as
                // ours.
                boolean currentPlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        currentPlaylist = true;
                    } else if (servicePlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = true;
                    }
                }

                // Load playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio566480_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded playlist, now carrying the service's current index and state, is
                    // written back to the JSON file.
                    savePlaylist();

                    // currentPlaylist can only be true when audioService was non-null above, so
                    // the service is set here without a further check.
                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();

                    // Resume blinking if playback is paused
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app1006563.Audio566480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is rebuilt from resources by the
                // manager.
                expandPlaylist();

            } else if ("com.mivorio.dev614087.app1006563.Audio566480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean currentPlaylist = false;

                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        currentPlaylist = true;
                    } else if (servicePlaylist.isSamePlaylist(playlist)) {
                        currentPlaylist = true;
                    }
                }

                // Load playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio566480_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when no playlist was delivered.
                hideRefreshAction();

            } else if ("com.mivorio.dev614087.app1006563.Audio566480.PlaylistManager.broadcast.ERROR".equals(action)) {

                final String statusMessage = intent.getStringExtra(
                        "com.mivorio.dev614087.app1006563.PlaylistManager.extra.STATUS");
                if (statusMessage != null) {
                    // valueOf throws if the status names no PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver managerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Reads the player type, binds to AudioService with a START intent unless a bind is done or
     * pending, registers each receiver once (the null checks prevent double registration) and
     * refreshes the controls. Actions registered without a matching branch in a receiver are
     * received and ignored.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            final Intent ix = new Intent("com.mivorio.dev614087.app1006563.audio.action.START", null, this, AudioService.class);
            ix.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
            bindService(ix, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006563.broadcast.STATE_CHANGED");
                filter.addAction("com.mivorio.dev614087.app1006563.broadcast.NOW_PLAYING_TEXT_CHANGED");
                filter.addAction("com.mivorio.dev614087.app1006563.broadcast.POSITION_CHANGED");
                filter.addAction("com.mivorio.dev614087.app1006563.broadcast.TRACK_CHANGED");
                filter.addAction("com.mivorio.dev614087.app1006563.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_SET");
                filter.addAction("com.mivorio.dev614087.app1006563.SetRingtoneService.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (managerReceiver == null) {
            managerReceiver = new PlaylistManagerReceiver();
            if (managerReceiver != null) {
                IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006563.Audio566480.PlaylistManager.broadcast.PLAYLIST_LOADED");
                filter.addAction("com.mivorio.dev614087.app1006563.Audio566480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction("com.mivorio.dev614087.app1006563.Audio566480.PlaylistManager.broadcast.PLAYLIST_SAVED");
                filter.addAction("com.mivorio.dev614087.app1006563.Audio566480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                filter.addAction("com.mivorio.dev614087.app1006563.Audio566480.PlaylistManager.broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastManager.registerReceiver(managerReceiver, filter);
            }
        }

        refreshControls();
    }

    /**
     * The scroll position and current track are saved every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the info fetch, dialog content, refresh flags and title. The dialog's scroll offset is
     * read from its view only while it is shown; otherwise the key is absent and onCreate falls
     * back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Codes 1, 2 and 3 run setAsSound for the stored row with types 1, 2 and 4 when the first
     * result is granted; a denial does nothing. Other codes go to the superclass, and the pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, 2);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestValue, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only expandable playlists reload here: status EXPANDED runs a fresh expansion, SAVED loads
     * the file with a one-day age limit, and any other status leaves the playlist as is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Refresh playlist if needed
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio566480_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                long maxAge = 0;
                if (status == PlaylistStatus.SAVED) {
                    maxAge = 1000L * 60 * 60 * 24; // 1 day
                    loadPlaylist(maxAge);
                }
            }
        }


    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the service (also when the bind was only requested), unregisters all
     * three receivers, forgets cached views and hides progress.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio566480_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A null or empty file name, or no cache service, gives false; otherwise the file at the
     * service's path for that name must exist.
     */
    private boolean isCacheFilePresent(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(audioCacheService.getItemPath(filename)).exists();
    }

    // Adopts the service's current track position into the newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist also takes the service's current playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Checks the radio item of the current shuffle and repeat modes in their submenus each time
     * the menu opens, so the menu matches changes made with the on-screen buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int shuffleModeId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode curMode = getShuffleMode();
                if (curMode != Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleModeId = R.id.shuffle_mode_on;
                }
                MenuItem modeItem = shuffleMenu.findItem(shuffleModeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                Playlist.RepeatMode curMode = getRepeatMode();
                switch (curMode) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(repeatModeId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu, pins share as an always-visible action or removes it, and keeps
     * the refresh item only when needed; a progress request made before the menu existed is
     * replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    /**
     * Share prefers the service's now-playing text plus the url of a remote item, then the local
     * current track, then the app name. Repeat items act only with a playlist. The shuffle items
     * leave done false, so after the mode is applied the superclass also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;
        Intent intent = null;
        int currentTrack = -1;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        switch (item.getItemId()) {
            case R.id.share: {
                String trackInfo = "";

                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackInfo = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }
                        trackInfo = trackInfo + currentItem.url;
                    }
                } else if (playlist != null) {
                    currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        trackInfo = describeItem(currentItem);
                    }
                }
                if (trackInfo.length() == 0) {
                    final String appName = AppInfo.getAppName(this, appNameRes);
                    trackInfo = getString(R.string.listening_to, appName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackInfo);
                startActivity(intent);
                done = true;
                break;
            }

            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                done = true;
                break;
            }

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    done = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent ix = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(ix);
                }
                done = true;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    done = true;
                }
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;

            case R.id.goto_current_track: {
                done = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
        }

        if (done) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets dialog content from an item and optional stream stats. Without stats, the title is the
     * item's title and the stats text is empty. With stats, a non-empty song title is added after
     * two line separators, and the stats text lists online or offline status (status non-zero
     * means online), listeners, peak, maximum and bitrate on separate lines. Artist, album and
     * year are always emptied, so their sections stay hidden.
     */
    private void fillTrackInfo(AudioItem src, StreamStats info) {
        String newline = System.getProperty("line.separator");
        String retVal;

        if (info == null || info == StreamStats.empty()) {
            trackInfoTitle = src.title;
            retVal = "";
        } else {
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = src.title + newline + newline + info.getSongTitle();
            } else {
                trackInfoTitle = src.title;
            }
            retVal = getString(info.status != 0 ? R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            retVal += newline;
            retVal += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            retVal += newline;
            retVal += getString(R.string.metadata_peak_listeners, info.peakListeners);
            retVal += newline;
            retVal += getString(R.string.metadata_max_listeners, info.maxListeners);
            retVal += newline;
            retVal += getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackInfoShoutcast = retVal;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = src.description;
    }

    /**
     * A null url gives false, so a live stream without a url never fetches stats.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Clears the pending fetch first, so a late cancel of the wait dialog does nothing, then posts
     * the dialog swap to the handler's thread: remove the wait dialog, fill content, reset the
     * scroll, mark the dialog shown and show it.
     */
    void showTrackInfo(final AudioItem item, final StreamStats info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * The wait dialog's cancel stops the fetch and removes the dialog so it is rebuilt next time;
     * the info dialog inflates its content view once, and both OK and cancel clear
     * showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;
        AlertDialog.Builder dialogBuilder;
        Dialog dialog;

        switch (id) {
            case DIALOG_WAIT_FOR_TRACK_INFO:
                progressDialog = new ProgressDialog(Audio566480.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(Audio566480.this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder = dialogBuilder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = dialogBuilder.create();
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each showing of a managed dialog. For the info dialog it fills five sections,
     * each visible only with non-empty text, and the title falls back to a no-title string. For
     * the wait dialog it starts the right info fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            textView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        View label = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (label != null) {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (label != null) {
                                label.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        label = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (label != null) {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (label != null) {
                                label.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        label = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (label != null) {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (label != null) {
                                label.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        label = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (label != null) {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (label != null) {
                                label.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        label = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (label != null) {
                                label.setVisibility(View.VISIBLE);
                            }
                            if (line != null) {
                                line.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);

                                // The scroll restore is posted so it runs after the dialog is laid
                                // out; before layout the ScrollView can't scroll to the saved
                                // offset.
                                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scroll != null) {
                                    scroll.post(new Runnable() {
                                        public void run() {
                                            scroll.scrollTo(0, trackInfoScrollY);
                                        }
                                    });

                                }

                            }
                        } else {
                            if (label != null) {
                                label.setVisibility(View.GONE);
                            }
                            if (line != null) {
                                line.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                    }
                }
                break;

            case DIALOG_WAIT_FOR_TRACK_INFO:
                // Live streams get an HTML stats task unless their url was marked bad, assets are
                // opened as file descriptors, and every other item gets a stream info task. Each
                // task is stored in pendingTask so cancel can stop it.
                if (pendingItem != null) {
                    final AudioItem info = pendingItem;
                    if (info.type.isLiveStream()) {
                        // A live stream fetches HTML stats only when its uri differs from
                        // lastBadUrl. Otherwise the dialog opens with empty info.
                        if (isNewUrl(info.url)) {
                            pendingItem = info;
                            Audio566480$16 htmlListener = new Audio566480$16(this, info);
                            HtmlInfoTask htmlTask = new HtmlInfoTask(htmlListener);
                            pendingTask = htmlTask;
                            htmlTask.execute(new String[]{info.url});
                        } else {
                            showTrackInfo(info, StreamStats.empty());
                        }
                    } else {
                        pendingItem = info;
                        Audio566480$17 fileListener = new Audio566480$17(this, info);
                        if (info.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fileListener);
                            pendingTask = assetTask;
                            try {
                                String filename = info.url;
                                // Assets live under the playlist folder, or the default folder
                                // without a playlist; for example folder Audio566480/playlist_1
                                // and file a.mp3 give Audio566480/playlist_1/a.mp3.
                                String assetPath = playlist != null ? playlist.folder : "Audio566480/playlist_1";
                                String filePath = filename;
                                if (assetPath != null && !"".equals(assetPath)) {
                                    filePath = assetPath + "/" + filename;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(filePath);
                                assetTask.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e) {
                                // A missing or unreadable asset clears the pending fetch and posts
                                // a handler task instead of running the asset task.
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio566480$18(this, info));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(fileListener);
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{info.url});
                        }
                    }
                } else {
                    // Without a pending item, for instance after a restore that had none, no fetch
                    // starts and a handler task is posted instead.
                    if (handler != null) {
                        handler.post(new Audio566480$19(this));
                    }
                }
                break;

        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon and stores the mode name
     * under REPEAT_MODE, where getRepeatMode reads it first; the toast is shown only for a
     * non-empty message, so menu changes pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF uses the inactive colour, ONE_TRACK swaps in its own drawable, and ALL_TRACKS uses the
     * plain repeat drawable; both active modes end with the normal colour. Without an indicator
     * view nothing happens.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            // OFF uses the inactive colour and the other modes the normal one. ONE_TRACK swaps in
            // its own drawable.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveIconColor;
                    break;

                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalIconColor;
                    break;

                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = normalIconColor;
                    break;

                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local playlist and shuffles it when turning shuffle on. The service's
     * playlist gets the same mode and is shuffled separately only when there is no local playlist
     * or hasSameTracks reports it different. The mode name is stored under PLAYLIST_MODE for
     * getShuffleMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(newMode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the inactive colour; SHUFFLE keeps the current
     * drawable and uses the normal colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveIconColor;
                    break;

                case SHUFFLE:
                    color = normalIconColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Marks that the framework is retaining state for recreation; the flag stays set until the
     * next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

}

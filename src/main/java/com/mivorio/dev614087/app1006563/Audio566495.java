/*
 * Shows one audio playlist in a RecyclerView with play, pause, previous, next, seek, shuffle and
 * repeat controls, and drives a playback service bound in onStart and unbound in onStop. The
 * playlist is built directly from resource arrays or, when expandable, loaded, expanded and saved
 * by a manager service whose results arrive as local broadcasts and are pushed into the adapter
 * and the playback service. Service broadcasts update the controls only while the service plays
 * this same playlist. Shuffle and repeat choices persist in preferences, and a per-track context
 * menu sets tones behind permission prompts, shares text, shows track info and manages downloads.
 */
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
import android.media.RingtoneManager;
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
 * Serves as the click listener for the control buttons and as the item-click and context-menu
 * listener of the PlaylistAdapter that refreshPlaylistAdapter creates.
 */
public class Audio566495 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Resource id of the app name used in fallback share text; stays -1 until onCreate resolves it
     * through AppInfo.
     */
    int appNameRes = -1;

    private static boolean initialized = true;
    /**
     * One checker shared by every instance; isParentReachable asks it with the key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    // Content view of the track info dialog
    private View trackInfoView;
    // These fields are saved in onSaveInstanceState and restored in onCreate
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched. It is saved in onSaveInstanceState and restored in
     * onCreate, where a non-null value makes the playlist load use a maximum age of 0. It is
     * cleared when the info arrives, the asset cannot be opened, or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    // Task fetching the track info shown by the progress dialog
    InfoTask pendingTask;
    /**
     * URL compared by isNewUrl: a live stream whose URL equals it skips the HTML lookup and opens
     * the info dialog without stream stats. It is restored from the saved state bundle.
     */
    volatile String lastBadUrl;

    /**
     * True when the resource track lists need expanding; the playlist then comes from the manager
     * service, is saved in onStop and is reloaded or re-expanded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Requests playing track 0 once both the service and the playlist are present; reset to false
     * in onCreate and after each auto-play attempt.
     */
    private boolean autoPlayPending;
    /**
     * Display rotation read once in onCreate.
     */
    private int lastRotation = -1;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager broadcastManager;

    private MenuItem refreshMenuItem;
    /**
     * Set when showRefreshAction runs before onCreateOptionsMenu has found the refresh item, so
     * the menu starts the progress view once it exists; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh item stays in the options menu; true for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible; onPrepareDialog fills that dialog
     * only when it is set, and the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * The playlist this screen shows. It can be replaced by the service's equal playlist on
     * connect, or by a newly loaded or expanded one from the manager broadcasts.
     */
    private Playlist playlist;
    /**
     * Set from the cache connection; context menu actions call it directly when present and
     * otherwise send intents to the cache service.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheControl pendingCacheListener;

    /**
     * Views are looked up lazily with findViewById; trackTitleView and seekBar are dropped in
     * onStop, and trackTitleView also in playTrack, so the next use finds them again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    // Status Text
    private String statusText;

    /**
     * Tone request in progress: the code (1 ringtone, 2 notification, 3 alarm) and the track
     * index. Both are -1 when idle and are reset after each permission result or refusal.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestExtra = -1;

    /**
     * Read from PodcastPreferences each time the activity starts.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;

    /**
     * Both tints start with the same value until applyToolbarTheme derives them from the toolbar
     * colours; inactiveTint marks shuffle and repeat when they are off.
     */
    private int normalTint = -536870913;
    private int inactiveTint = -536870913;

    /**
     * serviceBound follows the playback connection callbacks; bindRequested stops onStart and
     * playTrack from binding twice while a bind is pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private AudioService audioService;

    /**
     * Each receiver is registered with the local broadcast manager in onStart and unregistered and
     * nulled in onStop, so a non-null field means it is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * These flags decide which context menu entries are added and which selections are acted on.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;

    /**
     * When set, the share item is pinned to the action bar with its icon; otherwise it is removed
     * from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Cancelled and dropped in onStop.
     */
    private PlaylistSyncTask syncTask;

    /**
     * Next visibility the blink runnable applies; it flips on every tick so the current time
     * flashes while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the main thread, so runnables posted to it from background task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * BlinkTimer runs this repeatedly between start() and stop(); hideBlink stops it and forces
     * the time view visible again.
     */
    private BlinkTimer blinkTimer =
            new BlinkTimer(new Runnable() {
                @Override
                public void run() {
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * Background colour from the toolbar swatch, applied to the music controls bar.
     */
    private int toolbarColor;

    /**
     * Read from the launching intent's AutoPlayTrack extra. It is used once, by whichever of
     * onServiceConnected or refreshPlaylistAdapter runs first with both the service and the
     * playlist present.
     */
    private int autoPlayTrack = -1; // Track to start playing

    /**
     * Receives the playback service; whichever of this callback and the playlist load finishes
     * last reconciles the two playlists and applies any pending auto-play.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder hands out the service through serviceRef; the checks below allow for a
            // null result.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();

            // If the current playlist is paused, start the blink timer
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If we are already using the current playlist, make sure it's up-to-date
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // An empty service gets this playlist without auto start. A service already
                // holding the same playlist wins: its object is adopted here and by the adapter so
                // both sides share one instance. A different non-empty playlist in the service is
                // left alone.
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(current)) {
                    playlist = current;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }
                // An explicit track index takes precedence over autoPlayPending, and both are
                // cleared after one use.
                if (autoPlayTrack >= 0) {
                    // Auto-play track provided, play requested track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Auto-play triggered for this playlist, assume track 0
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Make sure we show the correct mode
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound changes; bindRequested stays set, so onStart does not bind again
            // until onStop has unbound.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service used by the context menu and by PlaylistSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // Open the shared cache index and the one of this playlist.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio566495_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingCacheListener = null;
        }
    };

    /**
     * Before Android M (API 23) writing system settings needs no runtime grant, so this is true;
     * from M on it reflects Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(this)) {
                canWriteSettings = false;
            }
        }
        return canWriteSettings;
    }

    // True unless the device reports that it has no phone radio.
    private boolean hasPhoneService() {
        // A missing TelephonyManager also counts as having phone service; only PHONE_TYPE_NONE
        // returns false.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    // Preconditions: ringtoneType in [TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM]
    private void setTrackAsTone(int itemId, int ringtoneType) {
        // Checks run in order: mounted external storage, a loaded playlist, a valid index, then
        // not a live stream and, for ringtones only, a phone radio. The first failure shows its
        // toast; success hands the item, playlist folder and tone type to SetRingtoneService,
        // whose result comes back as a broadcast to SetRingtoneReceiver.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // An out-of-range index becomes null and ends in the could-not-get-item toast
                // rather than an exception.
                AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getToneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getToneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }

    }

    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
     * so callers must pass one of the three tone types.
     */
    private String getToneTypeLabel(int ringtoneType) {
        int r = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                r = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                r = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                r = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(r);
    }

    /**
     * Builds "title (album, artist, year)" with empty parts left out, appends the URL for remote
     * items, and wraps the result in listening_to. Example: title "Song", empty album, artist
     * "Band", year "1999" gives "Song (Band, 1999)".
     */
    private String buildShareText(AudioItem audioItem) {
        String shareText = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String albumTitle = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasMetadata = false;
                if (albumTitle != null && albumTitle.length() > 0) {
                    hasMetadata = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasMetadata = true;
                }
                if (year != null && year.length() > 0) {
                    hasMetadata = true;
                }
                // The parenthesis is added only when at least one of album, artist or year is
                // non-empty, so a bare title stays bare.
                if (hasMetadata) {
                    title = title + " (";
                    if (albumTitle != null && albumTitle.length() > 0) {
                        title = title + albumTitle;
                        if (artist != null && artist.length() > 0) {
                            title = title + ", " + artist;
                        }
                        if (year != null && year.length() > 0) {
                            title = title + ", " + year;
                        }
                    } else if (artist != null && artist.length() > 0) {
                        title = title + artist;
                        if (year != null && year.length() > 0) {
                            title = title + ", " + year;
                        }
                    } else if (year != null && year.length() > 0) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                shareText = title;
                if (audioItem.isRemote()) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText += audioItem.url;
                }
            } else {
                // Without a title the URL is used whether or not the item is remote; a missing URL
                // leaves the text empty before wrapping.
                String uri = audioItem.url;
                if (uri != null && uri.length() > 0) {
                    shareText = audioItem.url;
                }
            }
        }

        // Every path, including an empty shareText, goes through the listening_to format.
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Lower-cased type plus "_event", giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    // requestCode: 1 = ringtone, 2 = notification sound, 3 = alarm sound
    private void requestStorageAndSetTone(int requestCode, int itemId) {
        // The code and track index are stored first because the permission result arrives later in
        // onRequestPermissionsResult, which reads the track index from these fields.
        pendingRequestCode = requestCode;
        pendingRequestExtra = itemId;
        int perm = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without storage permission, a rationale dialog comes first when the platform asks for
        // one; its OK button requests with pendingRequestCode as the request code, and Cancel or
        // dismissal resets the pending fields.
        if (perm != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Do it
                                        ActivityCompat.requestPermissions(
                                                Audio566495.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Don't do it
                                        pendingRequestCode = -1;
                                        pendingRequestExtra = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Don't do it
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        Audio566495.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already held, so the tone is set now. A code outside 1 to 3 does nothing
            // but still clears the pending request.
            switch (requestCode) {
                case 1:
                    setTrackAsTone(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsTone(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsTone(itemId, RingtoneManager.TYPE_ALARM);
                    break;

            }
            pendingRequestCode = -1;
            pendingRequestExtra = -1;
        }
    }

    /**
     * Asks the manager service to load the saved playlist file with timeoutMs as its maximum age;
     * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long timeoutMs) {
        Intent intent = new Intent(
                "com.mivorio.dev614087.app1006563.Audio566495.PlaylistManager.action.LOAD",
                null,
                this,
                Audio566495_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", "Audio566495_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMs);
        startService(intent);
    }

    /**
     * Builds a seed playlist with the current modes and this class name as id, stores it in the
     * manager's static slot, then asks the manager to fill it from the four resource arrays and
     * save the result. The spinner shown here is hidden on PLAYLIST_EXPANDED, on ERROR_EXPANDING,
     * or in onStop.
     */
    private void expandPlaylist() {

        Intent intent = new Intent(
                "com.mivorio.dev614087.app1006563.Audio566495.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio566495_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio566495/playlist_3";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio566495_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILES_RES_ID", R.array.Audio566495_track_files);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566495_track_titles);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566495_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566495_track_types);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", "Audio566495_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through the same static slot and asks it to write
     * the playlist file; the resulting PLAYLIST_SAVED broadcast matches no branch in the receiver.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev614087.app1006563.Audio566495.PlaylistManager.action.SAVE",
                null,
                this,
                Audio566495_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", "Audio566495_playlist.json");
        Audio566495_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Holds the user's PLAYLIST_MODE and REPEAT_MODE choices.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev614087.app1006563.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; only when no preferences object is returned does it fall back to
     * the playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode sm = loadShufflePref();
        if (sm == null) {
            if (playlist != null) {
                sm = playlist.shuffleMode;
            } else if (audioService != null) {
                sm = audioService.getShuffleMode();
            } else {
                sm = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return sm;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode rm = loadRepeatPref();
        if (rm == null) {
            if (playlist != null) {
                rm = playlist.repeatMode;
            } else if (audioService != null) {
                rm = audioService.getRepeatMode();
            } else {
                rm = Playlist.RepeatMode.OFF;
            }
        }

        return rm;
    }

    /**
     * A missing key reads as SEQUENTIAL. valueOf throws IllegalArgumentException if the stored
     * string is not a ShuffleMode name.
     */
    private Playlist.ShuffleMode loadShufflePref() {
        SharedPreferences sp = getPrefs();
        return sp != null ? Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * A missing key reads as OFF. valueOf throws IllegalArgumentException if the stored string is
     * not a RepeatMode name.
     */
    private Playlist.RepeatMode loadRepeatPref() {
        SharedPreferences sp = getPrefs();
        return sp != null ? Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Scrolls to the index that saveScrollPosition stored under listIndex, or to 0 when none is
     * stored; needs the layoutManager created in onCreate.
     */
    private void restoreScrollPosition() {
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            int index = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (NO_POSITION), plus the
     * playlist's playback state and current index. commit writes synchronously, so the values are
     * persisted before the call returns.
     */
    private void saveScrollPosition() {
        int index;
        if (layoutManager != null) {
            index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * SHUFFLE gets normalTint and keeps its current drawable. SEQUENTIAL and any other mode get
     * the shuffle icon in inactiveTint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton img = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    img.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this screen's playlist, shuffling it when turning shuffle on, and to the
     * service's playlist, which is shuffled too unless hasSameTracks reports it matches this
     * playlist. The choice is then shown, stored under PLAYLIST_MODE and toasted when a message is
     * given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notifyMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || (!currentPlaylist.hasSameTracks(playlist))) {
                    currentPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);
        // Save user preference
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((notifyMessage != null) && (notifyMessage.length() > 0)) {
            showToast(notifyMessage);
        }
    }

    /**
     * OFF gets the repeat icon in inactiveTint, ALL_TRACKS the repeat icon in normalTint, ONE_TRACK
     * the repeat-one icon in normalTint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            switch (repeatMode) {
                case OFF:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    img.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    img.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    img.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service first, then to this playlist, then to the indicator and the
     * REPEAT_MODE preference; the toast appears only for a non-empty message, so menu selections
     * pass null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notifyMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        // Save user preference
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((notifyMessage != null) && (notifyMessage.length() > 0)) {
            showToast(notifyMessage);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissal with Back goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Pause shows only when the caller says playing and the service plays this playlist; otherwise
     * play shows. When both buttons exist, exactly one is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {

        playing = playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * When the service plays this playlist, it reads position, duration and title from it and
     * starts the one-second progress loop if playing. Otherwise it disables and zeroes the seek
     * bar, shows no_track, stops the blink and refreshes the rows. Nothing happens when the layout
     * has no seek bar.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                int position;
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is refreshed from the service only if no title view is cached,
                    // nothing was shown yet, or no_track is showing, so text such as an error
                    // message set by the receiver stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getPosition();
                    // A -1 from getPosition or getDuration means unknown and is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. Only user drags seek, and only
                // while the service plays this playlist; the time label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                // Only seek when the service plays this playlist
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTime(TimeFormat.format(progress));
                            }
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
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                hideBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }

    /**
     * statusText is recorded even when no title view exists, so the value is saved in
     * onSaveInstanceState and compared by later title updates.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Runs one second after updateControls while playing and reschedules itself every second until
     * the service stops playing; a -1 position is shown as 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentMilliSecs = audioService.getPosition();
                if (currentMilliSecs != -1) {
                    seekBar.setProgress(currentMilliSecs);
                    setCurrentTime(TimeFormat.format(currentMilliSecs));
                } else {
                    seekBar.setProgress(currentMilliSecs);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * True for any non-null URL other than lastBadUrl; null counts as not new.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * Clears the pending fetch first, so onSaveInstanceState no longer stores it. The UI work is
     * posted to handler, which was created on the main thread, so results from a background task
     * can land here. StreamStats.empty() is compared by reference.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final StreamStats trackInfo) {

        pendingTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds it again through onCreateDialog and onPrepareDialog starts a fresh
                    // fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    if (trackInfo != null && trackInfo != StreamStats.empty()) {
                        String lineSep = System.getProperty("line.separator");
                        // With a song title from the stream, the item title and song title are
                        // separated by two line separators; example: "Radio" and "Tune" become
                        // "Radio", a blank line, then "Tune".
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + lineSep + lineSep + trackInfo.getSongTitle() : audioItem.title;
                        // Five lines: online or offline from status (non-zero is online), current
                        // and unique listeners, peak listeners, maximum listeners and bitrate.
                        shoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSep
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSep
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSep
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are always blanked here, so onPrepareDialog hides
                    // those sections for info shown through this path.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new dialog starts at the top; only onSaveInstanceState stores a different
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);

                    isNewUrl(audioItem.url);
                }
            });
        }
    }


    /**
     * Stops the pause blink and leaves the current time visible; does nothing until
     * currentTimeView has been looked up.
     */
    private void hideBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Marks the index current; then, if the adapter has an item there and the service is set,
     * gives the service this playlist and sends its play action with the index. The service is
     * bound with that intent when no binding is active; otherwise the controls refresh at once.
     */
    private void playTrack(int itemIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(itemIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(itemIndex) : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoStart(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", itemIndex);
                startService(intent);
                // Dropping the cached title view makes the next setTrackTitle look it up again.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    // Adjusts the playlist held by the service to a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing until both the service and the new playlist exist. If the service's old
        // playlist is not isIdentical to this screen's playlist and isSamePlaylist rejects the new
        // one, it returns early and leaves the service untouched; otherwise the current track is
        // carried over and the service state copied before the new playlist is installed.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.verify();
                if (!oldPlaylist.isIdentical(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentTrack = oldPlaylist.getCurrentIndex();
                    // The old index is trusted only if its item is the one the service is playing;
                    // otherwise the playing item is looked up in the new list, first as an item
                    // and then by URL. Example: a playing item moved from index 4 to 2 gives 2; if
                    // it is not found, -1 fails isValidIndex and the new list keeps its own index.
                    if (currentTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        // See if the current track is in the new playlist
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentTrack = newPlaylist.indexOf(audioItem);
                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUrl(audioItem.url);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }
                // Runs for identical playlists too, so the new list always reports the service's
                // playback state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Leaving the screen through Home or a similar user action triggers nothing extra here.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio566495_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the tint is applied in every case,
     * where -1 means derive it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int tintColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout mcgroup = (LinearLayout) findViewById(R.id.music_controls);
            if (mcgroup != null) {
                mcgroup.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(tintColor);
    }

    /**
     * Applies the toolbar tint to the playback controls.
     *
     * @param tintColor Toolbar tint, or -1 to derive it from the toolbar theme
     */
    private void applyToolbarTheme(int tintColor) {
        // Example: with tintColor -1 and a toolbar theme set, normalTint becomes the contrast
        // colour of that theme's background; with no theme attribute, normalTint keeps its
        // previous value.
        if (tintColor == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                normalTint = ThemeUtils.contrastColor(ThemeUtils.getThemeBackgroundColor(this, theme));
            }
        } else {
            normalTint = tintColor;
        }
        // inactiveTint starts equal to normalTint and becomes the secondary tint when the toolbar
        // theme attribute is set. The shuffle and repeat indicators use inactiveTint; every other
        // control uses normalTint.
        inactiveTint = normalTint;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int backgroundColor = ThemeUtils.getThemeBackgroundColor(this, toolbarTheme);
            inactiveTint = ThemeUtils.getSecondaryTextColor(backgroundColor, normalTint);
        }
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null) {
            img.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null) {
            img.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(normalTint);
        }
        text= (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(normalTint);
        }
        img = (ImageView) findViewById(R.id.prev);
        if (img != null) {
            img.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.next);
        if (img != null) {
            img.setColorFilter(normalTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) {
            img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) {
            img.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(normalTint);
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Play, pause and stop act only through the service; prev and next either move the selection
     * locally or forward to the service; shuffle toggles and repeat cycles.
     */
    @Override
    public void onClick(View source) {
        if (source != null) {
            Intent intent;
            int id = source.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is given this playlist before the play action so it plays the
                    // index selected here; with no playlist the index defaults to 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist returns true only with a non-null audioService, so the
                // else branch can use it without a check.
                if (!isPlayingCurrentPlaylist()) {
                    // Move selection within SELECTED playlist
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // Not all tracks have changed state, but this will eliminate the
                            // previous current track and update the new current track.
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.next) {
                if (!isPlayingCurrentPlaylist()) {
                    // Move selection within SELECTED playlist
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            // Not all tracks have changed state, but this will eliminate the
                            // previous current track and update the new current track.
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                } else {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle the shuffle setting
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Off > Repeat One > Repeat All > off
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // A mode outside these three matches no case and changes nothing.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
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
     * False when either the service or the playlist is missing. Sameness is decided by isSamePlaylist,
     * not by reference.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio566495_activity_title);

        // The buttons are looked up only after the stub is inflated, since before that they are
        // not in the view tree.
        ViewStub controlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsViewStub != null) {
            controlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the ids from their own layout, which
            // the lookups below rely on.
            controlsViewStub.setInflatedId(View.NO_ID);
            View inflated = controlsViewStub.inflate();
            if (inflated == null) {
                controlsViewStub.setVisibility(View.GONE);
            }
        }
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Later code uses recyclerView without null checks, so the layout must provide this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        boolean showInfoOnResume = false;
        // Restores the fields written by onSaveInstanceState; a saved pendingTrackItem marks a
        // track info fetch that was still running.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                showInfoOnResume = true;
            }
            // Used by the track info dialog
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

            // The refresh item is created in onCreateOptionsMenu.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Only autoPlayTrack comes from the intent; autoPlayPending always starts false.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is not already loading, this chooses between an expandable playlist
        // loaded from file and a fixed one built from resources. If it is loading, the broadcast
        // will deliver the playlist and only the refresh state is restored here.
        if (!Audio566495_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio566495_track_types, R.array.Audio566495_track_files);
            if (playlistExpandable) {
                // Expandable playlists allow refresh
                needRefreshAction = true;
                // Maximum age of the saved playlist: 0 while track info is showing or being
                // fetched, otherwise 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
                long timeoutMs = showingTrackInfo || showInfoOnResume ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(timeoutMs);
            } else {
                // A non-expandable playlist is built synchronously, so the adapter is filled
                // without waiting for any broadcast.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio566495/playlist_3";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio566495_track_files, R.array.Audio566495_track_titles, R.array.Audio566495_track_descriptions, R.array.Audio566495_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // On a fresh start playlistExpandable and needRefreshAction are computed here; after
            // recreation the saved values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio566495_track_types, R.array.Audio566495_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running shows the refresh spinner again, deferred until the menu
            // exists.
            if (Audio566495_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        // refreshMenuItem is only captured here, which is why showRefreshAction defers through
        // startProgressWhenReady when it runs earlier.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the current modes are checked;
        // any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off entry.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        SubMenu subMenu;
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                menuItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode currRepeat = getRepeatMode();
                int checkId;
                switch (currRepeat) {
                    case ALL_TRACKS:
                        checkId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkId = R.id.repeat_mode_single;
                        break;
                    default:
                        checkId = R.id.repeat_mode_off;
                        break;
                }
                menuItem = subMenu.findItem(checkId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        final int itemId = item.getItemId();
        switch (itemId) {
            // The scroll position is saved first so the rows return to the same place when the
            // expanded playlist reaches the adapter through refreshPlaylistAdapter.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat items count as handled only when a playlist exists; otherwise they fall
            // through to the superclass.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Prefers the service's now-playing text and remote URL, then the selected playlist
            // item, and finally the app name when the text is still empty.
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        shareText += getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                // If there is nothing to share, share the app title instead.
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        // Items carry the track index as item id and the action as group id; an id of -1 means no
        // track and goes to the superclass.
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        switch (groupId) {
            case 1: // ringtone
                if (showRingtoneMenu) {
                    // Write-settings access is sought first; storage permission is handled only
                    // after that, through requestStorageAndSetTone.
                    if (canWriteSettings()) {
                        // Ask for permission (if needed) before doing anything else
                        requestStorageAndSetTone(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2: // notification sound
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        // Ask for permission (if needed) before doing anything else
                        requestStorageAndSetTone(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3: // alarm sound
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        // Ask for permission (if needed) before doing anything else
                        requestStorageAndSetTone(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // Stores the item and shows the progress dialog; onPrepareDialog then starts the fetch
            // from pendingTrackItem.
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // itemId == selected item position
            case 4: // share
                if (showShareMenu) {
                    intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = buildShareText(audioItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 14:
            case 15:
                // itemId == selected item position
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop apply only when the service plays this playlist and the chosen
                // row is its current track.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18: // restart
                if (audioService != null && playlist != null) {
                    boolean restarted = false;
                    // For the current track it seeks to the start and resets the cached size; for
                    // another track only the cached size is reset, and only with a cache service.
                    // The rows refresh whenever something was reset.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(itemId), 0);
                        }
                        restarted = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUrl(itemId), 0);
                        restarted = true;
                    }
                    if (restarted) {
                        RecyclerView.Adapter adapter = (RecyclerView.Adapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Live streams and non-downloadable items are ignored. Without a bound cache service
            // the request goes out as an intent; otherwise straight to queueDownload.
            case 12: // download
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", audioItem.url);
                            intent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.queueDownload(audioItem.url);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.url);
                    }
                }
                break;
            case 19: // delete
                // itemId == selected item position
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", audioItem.url);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.url);
                        }
                    }
                }
                break;
            case 11: // play when the download is complete
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep the load and play
                        // PendingIntents distinct, since PendingIntent.getService returns the same
                        // PendingIntent for equal intents with the same request code.
                        int reqCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playbackIntent = new Intent(
                                "com.mivorio.dev614087.app1006563.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playbackIntent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", itemId);
                        playbackIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playbackIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playbackIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_MANAGER_PREFIX", Audio566495_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playbackIntent.putExtra("com.mivorio.dev614087.app1006563.extra.TITLE", title);
                        }
                        // The playback intent carries a PendingIntent that reloads the playlist
                        // file through the manager, alongside the playlist id and the manager's
                        // action prefix.
                        Intent loadIntent = Audio566495_PlaylistManager.createLoadIntent(this, "Audio566495_playlist.json");
                        playbackIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playIntent = PendingIntent.getService(this, reqCode, playbackIntent, 0);
                        if (playIntent != null) {
                            // The cache receives the play PendingIntent with autoplay on, by
                            // intent when not bound or through downloadFile when bound.
                            if (cacheService == null) {
                                intent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", audioItem.url);
                                intent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY_INTENT", playIntent);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(audioItem.url, false, true, playIntent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the pending tone request, then offers the system write-settings screen;
     * onActivityResult with request code 50 resumes the request if access was granted.
     */
    private void requestWriteSettingsPermission(int type, int itemId) {
        pendingRequestCode = type;
        pendingRequestExtra = itemId;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the settings page for this application id. The string has
                                // to match the package, giving
                                // "package:com.mivorio.dev614087.app1006563".
                                intent.setData(Uri.parse("package:" + "com.mivorio.dev614087.app1006563"));
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestExtra = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Don't do it
                        pendingRequestCode = -1;
                        pendingRequestExtra = -1;
                    }
                });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request for the write settings permission screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending fields must still be set, since declining any prompt resets them to
                // -1.
                if (pendingRequestCode != -1 && pendingRequestExtra != -1) {
                    requestStorageAndSetTone(pendingRequestCode, pendingRequestExtra);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestExtra = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the tone types from requestStorageAndSetTone, and the track
        // index comes from pendingRequestExtra. The pending fields are cleared afterwards for
        // every code, including codes passed to the superclass.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsTone(pendingRequestExtra, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsTone(pendingRequestExtra, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsTone(pendingRequestExtra, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestExtra = -1;
    }

    /**
     * Managed dialog ids used with showDialog and removeDialog.
     */
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its text and scroll views.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // When done, dismiss this dialog.
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(this.getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch with interruption
                // allowed and removes the dialog; without a task the dialog simply closes.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDlg;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // Reads the item stored by the context menu or restored from saved state; a null
                // item posts a callback to the handler instead of fetching.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    // Live streams query their URL for stream stats unless it equals lastBadUrl,
                    // in which case the dialog opens at once with StreamStats.empty().
                    if (item.type.isLiveStream()) {
                        // Stream
                        if (isNewUrl(item.url)) {
                            pendingTrackItem = item;
                            AudioLookupCallback listener = new Audio566495$16(this, item);
                            HtmlInfoTask task = new HtmlInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        final TrackInfoListener listener = new Audio566495$17(this, item);
                        // Assets are opened from the playlist folder, or the default folder when
                        // there is no playlist. Example: folder "Audio566495/playlist_3" and url
                        // "a.mp3" give path "Audio566495/playlist_3/a.mp3"; an empty folder uses
                        // the url alone.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            pendingTask = task;
                            try {
                                // Assets may live in the playlist's folder
                                String uri = item.url;
                                String folder = playlist != null ? playlist.folder : "Audio566495/playlist_3";
                                String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Audio566495$18(this, item));
                                }
                            }
                        } else {
                            // Other non-stream items get their info from StreamInfoTask given the
                            // item URL.
                            StreamInfoTask task = new StreamInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{item.url});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio566495$19(this));
                }
                break;
            case DIALOG_SHOW_TRACK_INFO:
                // Skipped unless track info is meant to be showing and the dialog view has been
                // inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String trackTitle = trackInfoTitle;
                    if (trackTitle == null || trackTitle.length() <= 0) {
                        trackTitle = this.getString(R.string.track_has_no_title);
                    }
                    tv.setText(trackTitle);
                }
                View headingView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section (artist, album, year, stream stats, description) shows its heading,
                // divider and text only when its value is non-empty, and hides all three
                // otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the description text has been laid
                            // out.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the scroll position, playback state and current index on every pause.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Get from preferences at startup
        streamType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and player type 0; bindRequested stops a second bind before
        // the connection arrives.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev614087.app1006563.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // These receivers get only broadcasts sent through the local broadcast manager.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1006563.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1006563.Audio566495.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.Audio566495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.Audio566495.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.Audio566495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.Audio566495.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Set button states for the current playback state.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Expandable playlists are saved when the activity stops, unless the manager is already
        // saving.
        if (playlistExpandable && !Audio566495_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinding when bound or still binding. Both flags are reset so onStart binds again.
        if (serviceBound || bindRequested) {
            // unbindService runs while a bind is only requested too, which drops the pending
            // connection.
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Before onCreateOptionsMenu the item is null, so the request is remembered in
     * startProgressWhenReady and replayed there.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative indices from the adapter are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, int trackIndex) {
        // The item id carries the track index, and groups 6, 1, 2, 3 and 4 map to track info,
        // ringtone, notification, alarm and share in onContextItemSelected. Track info is offered
        // only when the item exists, and ringtone only with a phone radio.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasPhoneService()) {
                contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Receiver for playback service broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String s = intent.getAction();

            // Every broadcast, errors included, is dropped while the service is not playing this
            // screen's playlist.
            if (!isPlayingCurrentPlaylist()) {
                // Ignore. "Playlist not current"
                return;
            }

            if ("com.mivorio.dev614087.app1006563.broadcast.STATE_CHANGED".equals(s)) {
                String stateName = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
                // stateName must name a PlaybackState constant, since valueOf throws on null or
                // unknown names. States without a case still refresh the rows below.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        hideBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        hideBlink();
                        // A stopped player blanks the title unless no_track is already shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        hideBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                RecyclerView.Adapter adapter = ((RecyclerView.Adapter)recyclerView.getAdapter());
                if (adapter != null) {
                    // Not all tracks have changed state, but this will eliminate the
                    // previous current track and update the new current track.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app1006563.broadcast.POSITION_CHANGED".equals(s)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev614087.app1006563.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev614087.app1006563.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s)) {
                String nowPlayingText = null;
                nowPlayingText = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.NOW_PLAYING_TEXT");
                // Handle empty status text
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio566495.this.getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(Audio566495.this.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev614087.app1006563.broadcast.TRACK_CHANGED".equals(s)) {
                // Nothing to do
            } else if ("com.mivorio.dev614087.app1006563.broadcast.ERROR".equals(s)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String text = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    /**
     * Its onReceive ignores every broadcast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /* Receiver for messages sent after a tone attempt; no action is taken on either result */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev614087.app1006563.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * Handles the manager's results; PLAYLIST_SAVED is in the filter but matches no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1006563.Audio566495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the
                // previous playlist: true when the service has none or the same one.
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Apply the modes selected by the user to the loaded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist newPlaylist = Audio566495_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    // The loaded playlist takes the user's stored modes, is synced into the
                    // service, shown in the adapter and saved back.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (isPlaying) {
                        // Set loaded playlist, but don't start playing it.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    // A paused service on this playlist restarts the blink, as onServiceConnected
                    // does.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app1006563.Audio566495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app1006563.Audio566495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                // Apply the modes selected by the user to the expanded playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio566495_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isPlaying) {
                        // Set loaded playlist, but don't start playing it.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden even when no playlist came back.
                hideRefreshAction();

            } else if ("com.mivorio.dev614087.app1006563.Audio566495.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws if the status is not a PlaylistStatus name; only
                    // ERROR_EXPANDING changes the UI.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Sync cache entries for playlist tracks.
     * Any existing cache entries are updated based on the file still
     * existing in the cache folder.
     */
    final class PlaylistSyncTask extends AsyncTask {

        /**
         * Must be set before execute; the task reads the playlist and services through it without
         * a null check.
         */
        Audio566495 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            // Runs on a background thread and reports whether any cache entry changed, so
            // onPostExecute refreshes the rows only when needed.
            boolean changed = false;

            // Nothing to do without both a playlist and a cache service.
            if (activity.playlist != null && activity.cacheService != null) {

                boolean cacheUsable = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for the
                    // current one, and isCurrentPlaylist is false, so the current-item branch
                    // below does not run.
                    AudioItem nowPlaying = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            boolean currentItem = audioItem.isSameAs(nowPlaying);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A cached entry whose file is gone, or whose cache cannot be used
                                // under the current network state, loses its cached flag.
                                if (cacheItem.cached) {
                                    boolean downloadExists = cacheUsable && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!downloadExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadExists = cacheUsable && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (downloadExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads are queued again only when downloading is
                                // allowed and the item is downloadable and not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            activity.cacheService.queueDownload(audioItem.url);
                                        }
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Not current item or not current playlist
                                    if (!isCurrentPlaylist || !currentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while the service
                            // plays and PAUSED while paused; a stopped service leaves its state as
                            // it is.
                            if (isCurrentPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service only the file checks run; playing states are
                    // left as they are.
                    final int itemCount = activity.playlist.size();
                    for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            String uri = audioItem.url;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    boolean downloadExists = cacheUsable && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (!downloadExists) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean downloadExists = cacheUsable && (activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists());
                                    if (downloadExists) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Changes reach the rows only if the task was not cancelled.
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // Saved only while a fetch is pending, so onCreate treats its presence as an interrupted
        // fetch.
        if (pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);

        // Used by the track info dialog
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // not written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View tv = trackInfoView.findViewById(R.id.scrollview);
            if (tv != null) {
                trackInfoScrollY = tv.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);

        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restored in onCreate
        bundle.putString("StatusText", statusText);
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        // Returning to an expandable playlist: after EXPANDED it expands again, after SAVED it
        // reloads with a one-day maximum age (86,400,000 ms), and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio566495_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Stops the info fetch and the blink timer before the activity goes away.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Creates the adapter on first use, with this activity as item-click, context-menu and click
     * listener, or hands the new playlist to the existing adapter; then restores the scroll
     * position and runs any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio566495);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter audioListAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start the requested track unless another playlist is playing.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without a pending request it returns early, leaving autoPlayPending untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start the first track unless another playlist is playing.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

}

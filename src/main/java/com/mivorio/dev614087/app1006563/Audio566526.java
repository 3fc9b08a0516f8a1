/*
 * Shows a resource-defined audio playlist in a list, drives a bound AudioService for playback, and
 * offers per-track actions such as sharing, setting a track as ringtone, notification or alarm
 * sound, showing track info, and cache downloads. In onCreate the playlist is either built
 * straight from resource arrays or, when it is expandable, requested from
 * Audio566526_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver and install the
 * result. onStart binds to AudioService and registers three local receivers, and onStop undoes
 * both. The local playlist and the service's playlist are compared with isSamePlaylist to decide
 * whether the controls reflect this list; when they match, AudioServiceReceiver and the one-second
 * progressUpdater keep the seek bar, times and title current. Track info flows through two managed
 * dialogs: preparing the progress dialog starts a background fetch, and its result reaches
 * showTrackInfo, which fills the fields that the info dialog shows.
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

import com.mivorio.dev614087.app1006563.Playlist.AdvanceReason;
import com.mivorio.dev614087.app1006563.Playlist.PlaylistSource;
import com.mivorio.dev614087.app1006563.Playlist.RepeatMode;
import com.mivorio.dev614087.app1006563.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The one onClick handles every player control by view ID, while PlaylistAdapter reports row taps
 * and context-menu creation by list position through the two listener interfaces.
 */
public class Audio566526 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance of the activity; isParentReachable passes
     * it this activity and the "material" key.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means the app-name resource has not been looked up yet; onCreate resolves it once, and
     * the share fallback text uses it.
     */
    int appNameRes = -1;
    /**
     * Holds a ringtone, notification or alarm item type and the chosen track across the
     * asynchronous steps of the permission flow (rationale dialog, runtime permission request,
     * write-settings screen); -1 in both fields means nothing is pending, and every cancel,
     * negative answer or completed result resets them.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    // Local broadcast manager
    private LocalBroadcastManager broadcastManager;

    // The playlist
    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that must be expanded through the playlist
     * manager rather than built directly; it survives rotation through saved state and controls
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    // Toolbar attributes
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Stays null until onCreateOptionsMenu finds the refresh item, and also when no refresh action
     * is wanted; showRefreshAction defers through progressWhenReady while it is null.
     */
    private MenuItem refreshMenuItem;

    // Receiver for service broadcasts
    private AudioServiceReceiver playerReceiver;
    /**
     * Each receiver field doubles as a registration flag: onStart registers only when it is null
     * and onStop unregisters and nulls it, so a stop/start pair registers each receiver exactly
     * once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Service
    private AudioService playerService;
    /**
     * serviceBound turns true only in onServiceConnected, while bindPending turns true as soon as
     * bindService is issued; checking both keeps onStart and playTrack from binding twice before
     * the connection callback arrives.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Set to request playback of track 0 once both the playlist and the service exist; onCreate
     * clears it and it is consumed by whichever of onServiceConnected or refreshPlaylistView runs
     * with both available.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; it takes
     * precedence over autoPlayPending and is reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * Held only so onStop can cancel a running cache sync.
     */
    private CacheSyncTask syncTask;

    // Player type from the podcast preferences
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Volatile because it may be read and written off the main thread; a live-stream URL equal to
     * it skips the HTML stats fetch, and it is carried across recreation in saved state.
     */
    volatile String lastBadUrl;

    // For displaying detailed track information
    private View trackInfoView;
    /**
     * True from the moment the info dialog is populated until its OK button or cancel; together
     * with the trackInfo strings it is saved so a recreated activity can redisplay the same dialog
     * content.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after the description is laid out.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private AudioCacheService cacheService;
    private boolean cacheBound;

    // For cache service
    private AudioCacheControl pendingLoader;

    // User interface stuff
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists and
     * survives recreation in saved state.
     */
    private boolean needRefreshAction;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * One Toast is reused so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Mirrors the last text given to setTrackTitle; several paths compare it with the no_track
     * string to decide whether a real title is showing and may be overwritten or cleared.
     */
    private String statusText;
    private int controlColor = 0xdfffffff; // white-ish color
    private int indicatorColor = 0xdfffffff;
    private boolean wasPaused;

    // Context menu options
    private boolean ringtoneAllowed = true;
    /**
     * Each flag both hides the matching context-menu entry and is checked again when the entry is
     * selected.
     */
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;

    // Options menu
    private boolean shareMenuEnabled = true;

    // Context menu item types
    private static final int RINGTONE_ITEM_TYPE = 1;
    /**
     * These values are the group IDs of context-menu entries; the ringtone, notification and alarm
     * values also serve as permission request codes so onRequestPermissionsResult can tell which
     * sound type was asked for.
     */
    private static final int NOTIFICATION_ITEM_TYPE = 2;
    private static final int ALARM_ITEM_TYPE = 3;
    private static final int SHARE_ITEM_TYPE = 4;
    private static final int INFO_ITEM_TYPE = 6;
    private static final int DOWNLOAD_AND_PLAY_ITEM_TYPE = 11;
    private static final int QUEUE_DOWNLOAD_ITEM_TYPE = 12;
    private static final int CANCEL_DOWNLOAD_ITEM_TYPE = 13;
    private static final int PLAY_ITEM_TYPE = 14;
    private static final int SELECT_ITEM_TYPE = 15;
    private static final int PAUSE_ITEM_TYPE = 16;
    private static final int STOP_ITEM_TYPE = 17;
    private static final int RESET_POSITION_TYPE = 18;
    private static final int DELETE_ITEM_TYPE = 19;

    // Dialog IDs
    private static final int SHOW_TRACK_INFO_DIALOG_ID = 2;
    /**
     * IDs passed to showDialog and removeDialog, which onCreateDialog and onPrepareDialog switch
     * on.
     */
    private static final int SHOW_PROGRESS_DIALOG_ID = 3;

    /**
     * Flipped on each blinker tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so work that info-task callbacks post through
     * it runs where views may be touched.
     */
    private final Handler handler = new Handler();

    // Display rotation
    private int lastRotation = -1;


    /**
     * Maps a RingtoneManager type to the label used in error toasts; any type other than alarm,
     * notification or ringtone throws IllegalArgumentException, so callers must pass one of those
     * three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch(type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Before API 23 the write-settings permission is granted at install and needs no check, so
     * true is returned; from API 23 on the system answers through Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Returns true when no TelephonyManager is available and false only for PHONE_TYPE_NONE, such
     * as a device without a phone radio; that false both hides the ringtone entry and rejects
     * ringtone requests.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only or absent external storage makes sound setting fail
     * with a toast.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Pending fields are stored first because the rationale dialog and the permission result
     * arrive later and read them back. If the permission is already granted the sound is set at
     * once and the pending state cleared; otherwise either a rationale dialog or the system
     * request follows, with the item type as request code.
     */
    private void handleStoragePermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Rationale is shown first when the system says the user has refused before; only
                // the positive button moves on to the actual request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the stored item type, so
                                // onRequestPermissionsResult maps the grant back to a sound type
                                // and track; the pending fields stay set until that callback
                                // clears them.
                                ActivityCompat.requestPermissions(Audio566526.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // The negative button and any other button value both abandon the
                            // pending action.
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Clear pending action
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else {
            // Only the three sound types act here; any other request type falls through and just
            // clears the pending state.
            switch (requestType) {
                case RINGTONE_ITEM_TYPE:
                    sendTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_ITEM_TYPE:
                    sendTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_ITEM_TYPE:
                    sendTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Opens the system page for granting write-settings to this package with request code 50;
     * onActivityResult for code 50 checks canWriteSettings again and, if it is now allowed,
     * continues to the storage step using the stored pending type and track.
     */
    private void handleWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package in the URI selects which app's write-settings page the
                        // system opens.
                        intent.setData(Uri.parse("package:com.mivorio.dev614087.app1006563"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Null or empty messages are ignored, so callers may pass an optional message without checking
     * it.
     */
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
     * Builds the share text for a track from whichever of artist, album and year are non-empty, in
     * that order. For example, title "Intro", artist "Band" and album "Live" give "Intro (Band,
     * Live)", while album "Live" alone gives "Intro (Live)". A remote item then gets a space and
     * its URL appended. Without a title the URL alone is used, and a null item leaves the inner
     * text empty.
     */
    private String describeTrack(AudioItem item) {
        String metadata = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (!hasArtist && !hasAlbum && !hasYear) {
                    metadata = title;
                } else {
                    metadata = title + " (";
                    if (hasArtist) {
                        metadata += artist;
                        if (hasAlbum) {
                            metadata += ", " + album;
                        }

                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasAlbum) {
                        metadata += album;
                        if (hasYear) {
                            metadata += ", " + year;
                        }
                    } else if (hasYear) {
                        metadata += year;
                    }

                    metadata += ")";
                }

                // The URL is appended only when a title exists; the untitled branch already uses
                // the URL as the whole text.
                if (item.isRemote()) {
                    if (metadata.length() > 0) {
                        metadata += " ";
                    }

                    metadata += item.url;
                }
            } else {
                String uri = item.url;
                if (uri != null && uri.length() > 0) {
                    metadata = item.url;
                }
            }
        }

        // The result is always passed through the listening_to format string, even when the inner
        // text is empty.
        return getString(R.string.listening_to, metadata);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and telephony present for ringtones; each failure shows a long toast. On
     * success the work is handed to SetRingtoneService, which reports back through broadcasts to
     * SetRingtoneReceiver.
     */
    private void sendTrackAsSound(int trackIndex, int soundType) {

        if (!isStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = null;
            // An invalid index, such as a pending index of -1, leaves the item null and leads to
            // the could-not-get-selected-item toast.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    // The item, the playlist's folder and the sound type all travel as extras, so
                    // the service needs nothing from this activity once started.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The track whose info is being fetched. The INFO context action sets it before showing the
     * progress dialog, and onPrepareDialog reads it to start the fetch. showTrackInfo, a dialog
     * cancel and onDestroy clear it, and it is parcelled into saved state so a recreation
     * mid-fetch can be detected.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so cancelling the progress dialog or destroying the activity
     * can stop it.
     */
    InfoTask currentTask;

    /**
     * True only for a non-null URL that differs from lastBadUrl, so a live stream with a null URL
     * goes straight to empty statistics.
     */
    private boolean isNewUrl(String url) {
        return ((url != null) && (!url.equals(lastBadUrl)));
    }

    // Whether the cached copy of a file exists on disk
    private boolean isCacheFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    /**
     * Callback target for the info tasks, which may call it off the main thread. It clears the
     * task and pending item at once, then posts the UI work to the handler: dismissing the
     * progress dialog, building the dialog fields and showing the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamStats info) {
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            // Posting keeps dialog and view calls on the main thread whatever thread delivered the
            // result.
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(SHOW_PROGRESS_DIALOG_ID);

                    String shoutcast = "";
                    // Statistics are used only when info is non-null and not the object
                    // StreamStats.empty() returns; otherwise the item title alone is shown and the
                    // statistics section stays empty.
                    if (info != null && info != StreamStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        String infoTitle = info.getSongTitle();
                        // A non-empty song title from the stream is shown under the item title,
                        // separated by one blank line.
                        if (infoTitle.length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Builds the statistics block: online or offline from whether status is
                        // non-zero, then current and unique listeners, peak, maximum and bitrate,
                        // each on its own line with no trailing separator.
                        shoutcast = getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineSeparator;
                        shoutcast += getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared, so onPrepareDialog hides those sections;
                    // the description comes from the item itself.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Every new info result starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO_DIALOG_ID);

                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Reconciles the cache service's records with the playlist and the player's state on a
     * background thread, and returns true when any record changed so onPostExecute can redraw the
     * list. It works through its activity field, which must be assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean> {
        Audio566526 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean playlistNeedsRefresh = false;
            // Without a loaded playlist and a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();

                if (activity.playerService != null) {

                    // When the service plays some other list, a placeholder item is used for the
                    // current track, so the per-item comparisons never receive null.
                    boolean isPlayingThisPlaylist = (activity.playlist.isSamePlaylist(activity.playerService.getPlaylist()));
                    AudioItem currentItem = isPlayingThisPlaylist ? activity.playerService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Cancellation is checked before each item; a cancelled run stops early
                        // and onPostExecute then ignores the result.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            boolean isPlayingThisTrack = (item.isSameAs(currentItem));
                            // Only items the cache service already knows about are reconciled;
                            // unknown URLs are left alone.
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                // A record flagged as cached is unflagged when caching is
                                // disallowed or its file is gone; a record still marked DOWNLOADED
                                // is promoted to cached if its file exists and caching is allowed,
                                // and otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        playlistNeedsRefresh = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        playlistNeedsRefresh = true;
                                    }
                                }

                                // State is read again after the fixes above and drives a second
                                // pass: queued items are handed to the downloader.
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.url);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    if (!isPlayingThisPlaylist || !isPlayingThisTrack) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        playlistNeedsRefresh = true;
                                    }
                                }
                            }

                            // For the current track the state is taken from the service: STREAMING
                            // or PLAYING while playing, PAUSED while paused; any other service
                            // state leaves the record as it was.
                            if (isPlayingThisPlaylist && isPlayingThisTrack) {
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    playlistNeedsRefresh = true;
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    playlistNeedsRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no bound player only the cached-flag and DOWNLOADED fixes apply;
                    // playback states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.url;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        playlistNeedsRefresh = true;
                                    }
                                } else {
                                    CacheItem.CacheState state = cacheItem.state;
                                    if (state == CacheItem.CacheState.DOWNLOADED) {
                                        if (cacheEnabled && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                            activity.cacheService.setItemFlag(uri, true);
                                        } else {
                                            activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                        }
                                        playlistNeedsRefresh = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return playlistNeedsRefresh;
        }

        @Override
        protected final void onPostExecute(Boolean playlistNeedsRefresh) {
            // The adapter is redrawn only when the run was not cancelled, something changed, and
            // the list view still exists.
            if (!isCancelled() && playlistNeedsRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // If cancelled, take no action
        }

    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file; the manager
     * answers with PLAYLIST_SAVED, which the receiver ignores.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.action.SAVE", null, this,
                Audio566526_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", "Audio566526_playlist.json");
        // The playlist goes through a static setter on the manager, so it must be set before
        // startService for the service to see it.
        Audio566526_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio566526_activity_title);
    }

    /**
     * Lower-cases the activity type and adds a suffix, so it returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Delegates to the shared checker with this activity and the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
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
     * A controlColor of -1 means derive it from the toolbar theme as the contrast color of the
     * theme background; if the theme attribute does not resolve, the previous controlColor is
     * kept. Because -1 is the int value of opaque white, that color can never be passed
     * explicitly. Playback icons and time and title text get controlColor, while the shuffle and
     * repeat indicators get indicatorColor.
     */
    private void applyThemeColors(int controlColor) {

        if (controlColor == -1) {
            int colorScheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (colorScheme != 0) {
                controlColor = ThemeUtils.contrastColor(ThemeUtils.getThemeBackgroundColor(this, colorScheme));
                this.controlColor = controlColor;
            }
        } else {
            this.controlColor = controlColor;
        }

        // The indicator starts equal to the control color and is replaced by the theme's secondary
        // text color whenever the toolbar theme attribute resolves.
        indicatorColor = this.controlColor;

        int colorScheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (colorScheme != 0) {
            indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, colorScheme),
                    this.controlColor);
        }

        // Each view is looked up and checked for null, so a layout without one of these controls
        // is tolerated.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.controlColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.controlColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(indicatorColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.controlColor);
        }
    }

    /**
     * Called with toolbar swatch colors; a color of -1 leaves the controls background unchanged,
     * while textColor is always passed on and is itself derived from the theme when it is -1.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {

        if (color != -1) {
            toolbarColor = color;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }

        }
        applyThemeColors(textColor);
    }


    /**
     * Asks the manager to load the saved playlist JSON, passing the maximum file age; the reply is
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the receiver fall back to
     * expandPlaylist.
     */
    private void loadPlaylistFile(long maxAgeInMilliseconds) {
        Intent intent = new Intent("com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.action.LOAD",
                null, this, Audio566526_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", "Audio566526_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument; dismissing with
     * back or outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sends the manager an empty template playlist (folder, AUTOMATIC source, current modes) plus
     * the IDs of the four resource arrays, and asks it to save after expanding. Refresh progress
     * is shown until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio566526_PlaylistManager.class);
        // The builder takes this activity while the intent uses the application context; both only
        // create the template and address the service.
        Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
        plb.folder = "Audio566526/playlist_5";
        plb.source = PlaylistSource.AUTOMATIC;
        plb.shuffleMode = getShuffleMode();
        plb.repeatMode = getRepeatMode();
        // The id equals the one onCreate gives a playlist built straight from resources.
        plb.id = getClass().getName();
        Audio566526_PlaylistManager.setCurrentPlaylist(plb.build());
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio566526_track_files);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio566526_track_titles);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio566526_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio566526_track_types);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", "Audio566526_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The expanded refresh action view serves as the progress indicator. When the menu does not
     * exist yet, progressWhenReady records the request so onCreateOptionsMenu can repeat this call
     * once refreshMenuItem is found.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Menu not created yet: show progress once it is
            pending = true;
        }
        progressWhenReady = pending;
    }

    /**
     * Also clears the deferred request, so a menu created later does not start progress again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    // BEGIN Playlist Utilities section

    private void refreshPlaylistView() {
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist into it. The saved scroll position is
        // reapplied, then any pending auto-play is handled.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio566526));
        } else {

            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }

        }
        // Scroll is restored after the adapter has its data, so the saved row index refers to the
        // new list.
        restoreListPosition();

        // Auto-play needs both a playlist and a service; it starts a track only when the service
        // is stopped or paused on another playlist, and consumes the request either way. For
        // example, with track 3 requested while the service is paused on this same playlist,
        // nothing restarts and autoPlayTrack becomes -1.
        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isPlayingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                if (playerService.isStopped() || (playerService.isPaused() && !isPlayingThisPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Reads "listIndex" from the activity's private preferences with 0 as default, and needs the
     * layout manager to scroll.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state name and current
     * index; commit writes synchronously. It runs in onPause and before a manual refresh so the
     * list can return to the same spot.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Named preference file holding the shuffle and repeat choices, separate from the activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app1006563.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key yields OFF; valueOf throws IllegalArgumentException if the stored text is not
     * a RepeatMode constant. Null is returned only when the preferences object is null.
     */
    private RepeatMode loadRepeatMode() {
        RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", RepeatMode.OFF.name());
            mode = RepeatMode.valueOf(modeName);
        }
        return mode;
    }

    private ShuffleMode loadShuffleMode() {
        ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name());
            mode = ShuffleMode.valueOf(modeName);
        }
        return mode;
    }


    /**
     * Preferences win; the playlist, then the service, then SEQUENTIAL are used only when the
     * stored mode comes back null.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode currentMode = loadShuffleMode(); // last prefs setting
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.shuffleMode;
            } else if (playerService != null) {
                currentMode = playerService.getShuffleMode();
            } else {
                currentMode = ShuffleMode.SEQUENTIAL; // default value
            }
        }
        return currentMode;
    }

    private RepeatMode getRepeatMode() {
        RepeatMode currentMode = loadRepeatMode(); // last prefs setting
        if (currentMode == null) {
            if (playlist != null) {
                currentMode = playlist.repeatMode;
            } else if (playerService != null) {
                currentMode = playerService.getRepeatMode();
            } else {
                currentMode = RepeatMode.OFF; // default value
            }
        }
        return currentMode;
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the dimmer indicator color, SHUFFLE keeps the current
     * drawable in the full control color, and any other mode resets the icon to the indicator
     * color and returns early.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                // SHUFFLE changes only the tint, so the icon set by an earlier SEQUENTIAL call
                // stays in place.
                case SHUFFLE:
                    color = controlColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, then updates the
     * icon, stores the mode under PLAYLIST_MODE, and shows the optional message. Choosing SHUFFLE
     * reorders the local list.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (playerService != null) {
            servicePlaylist = playerService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        // The service's playlist takes the mode too, but is reshuffled only when there is no local
        // playlist or it does not hold the same tracks as the local one.
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        // The mode is written with commit, so getShuffleMode reads the new value immediately
        // afterwards.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon in the indicator color, ONE_TRACK the repeat-one icon in the
     * control color, and ALL_TRACKS the plain icon finally tinted with the control color; unknown
     * modes reset to the plain icon in the indicator color.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = controlColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = controlColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated first so playback honours the new mode at once; then the local
     * playlist, the icon, the REPEAT_MODE preference and the optional toast follow.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (playerService != null) {
            playerService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry encodes the action as its group ID and the track position as its item ID;
     * onContextItemSelected decodes both. Entries appear only for a valid index, and track info
     * only when the item exists. Ringtone also requires telephony.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && (playlist.isValidIndex(position))) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(INFO_ITEM_TYPE, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Both the ringtone flag and the device's phone type must allow it.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(RINGTONE_ITEM_TYPE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(NOTIFICATION_ITEM_TYPE, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(ALARM_ITEM_TYPE, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(SHARE_ITEM_TYPE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }


    /**
     * statusText is recorded even when the view is missing; the view is looked up lazily, so
     * setting trackTitleView to null elsewhere forces a fresh lookup.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView==null) { currentTimeView = (TextView) findViewById(R.id.time_current); }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    // Looks the seek bar up if needed and rewinds it to the start
    private void resetSeekBar() {
        // Uses the cached seek bar or looks it up, then also resets the current-time label so it
        // matches the zero progress.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * True only when a service is bound, a playlist is loaded, and the service's playlist counts
     * as the same one; every control path uses it to ignore playback that belongs to another list.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = (playerService != null && playlist != null
                && playlist.isSamePlaylist(playerService.getPlaylist()));
        return isPlaying;
    }

    /**
     * Exactly one of play and pause is visible; pause shows only when isPlaying is true and the
     * service is playing this playlist. A service playing another list therefore leaves the play
     * button visible.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        // Play/pause buttons visibility must take service state into account
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
             if (playing) {
                 pauseButton.setVisibility(View.VISIBLE);
             } else {
                 pauseButton.setVisibility(View.GONE);
             }
        }
    }

    /**
     * Looks the seek bar up afresh and paints one of two states. With no service or another
     * playlist playing: seek bar disabled, times "0:00", title no_track, blinking stopped and the
     * list redrawn. Otherwise it shows the service's duration, position and title, schedules
     * progress ticks while playing, and installs the drag listener.
     */
    private void updatePlayerViews() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Any path without this playlist in the service produces the idle state.
            if (playerService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");  // no current track
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }

            } else {
                seekBar.setEnabled(true);
                // Without a loaded track only progress is reset; title and times keep their
                // earlier values.
                if (playerService.hasTrack()) {
                    seekBar.setMax(playerService.getDuration());

                    // The service's now-playing text is used only when no real title is showing,
                    // so text from a broadcast is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }
                    // -1 from the service is shown as progress 0 and "0:00"; the same rule applies
                    // to the duration below.
                    int seekPos = playerService.getPosition();
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        setCurrentTime(TimeFormat.format(seekPos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int trackTime = playerService.getDuration();
                    if (trackTime != -1) {
                        setTotalTime(TimeFormat.format(trackTime));
                    } else {
                        setTotalTime("0:00");
                    }

                    // The first tick comes one second later, and progressUpdater keeps reposting
                    // itself while playback continues.
                    if (playerService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only user drags act; a seek goes to the service only when this playlist is
                // playing, while the time label follows the drag whenever a service is bound.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (playerService != null) {
                                if (isPlayingThisPlaylist()) {
                                    playerService.seekTo(progress);
                                }
                                Audio566526.this.setCurrentTime(TimeFormat.format(progress));
                            }
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do
                    }

                });
                updatePlayPauseVisibility(playerService.isPlaying());
            }
        }
    }

    /**
     * Marks the track as current in the local playlist, then, given an adapter item and a bound
     * service, hands the whole playlist to the service and starts it at position 0 with the
     * TRACK_INDEX extra. startService keeps playback running independent of the binding. Without a
     * service only the local index changes.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // The item comes from the adapter, so the list view and its adapter must already exist.
        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (a != null) ? a.getItem(trackIndex) : null;

        // Both the item and a bound service are required before any playback request is sent.
        if (item != null && playerService != null) {
            playerService.setPlaylist(playlist);

            // Set initial seek position
            playerService.startPosition = 0;
            playerService.setAutoStart(false);

            Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
            intent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null; // clear view to force re-setting

            // If the activity is not bound yet, it binds with the same play intent; bindPending
            // stops onStart from issuing a second bind.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerViews();
            }
        }
    }

    // BEGIN lifecycle section

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the player service
        if (!serviceBound && !bindPending) {
            // The bind intent carries the START action and PLAYER_TYPE 0; BIND_AUTO_CREATE creates
            // the service if needed, and onServiceConnected later sets serviceBound.
            bindPending = true;

            Intent startIntent = new Intent("com.mivorio.dev614087.app1006563.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Set up broadcast receivers
        if (playerReceiver == null) {
            // Registered through LocalBroadcastManager, so only broadcasts sent inside this
            // process arrive; broadcastManager is set in onCreate, which runs before onStart.
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006563.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006563.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006563.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006563.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006563.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playerReceiver = new AudioServiceReceiver();
            if (playerReceiver != null) {
                broadcastManager.registerReceiver(playerReceiver, filter);
            }
        }

        // Receives the outcome of SetRingtoneService requests started by sendTrackAsSound.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app1006563.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the load, save, expand and error results of the playlist manager requests made
        // in onCreate, onRestart and expandPlaylist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // On the first start the service is not connected yet, so this paints the idle state;
        // onServiceConnected paints again once the binding completes.
        updatePlayerViews(); // get fresh data
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved on stop only when it is expandable and the manager is not already
        // saving or expanding.
        if (playlistExpandable && !Audio566526_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // A sync still running is cancelled; its onPostExecute then skips the list update.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // A bind that was requested but never connected is released too; both flags reset so the
        // next onStart binds again. playerService itself is kept until onDestroy.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Nulling after unregistering lets onStart register a fresh receiver on the next start.
        if (playerReceiver != null) {
            broadcastManager.unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached views are dropped so they are looked up again after restart. The refresh progress
        // is hidden, and onRestart reads the manager's status to decide whether to resume.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created first because onStart registers the receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio566526_activity_title);

        // The stub is replaced by the music_controls layout; with NO_ID as inflated ID the
        // inflated root keeps the ID from its own layout. If nothing was inflated the stub is
        // hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }


        // The activity is the click listener for every control, and onClick switches on the view
        // ID.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list uses a vertical LinearLayoutManager kept in a field so saveListPosition and
        // restoreListPosition can read and set the scroll row.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The app-name resource is resolved only while still unset.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        // Becomes true when an info fetch was under way at recreation; onCreate then loads the
        // playlist file with no age allowance.
        boolean gettingTrackInfo = false;
        // Restores dialog content, refresh state and expandability after recreation; a non-null
        // pendingItem marks a fetch that was interrupted.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A restored title is applied at once so the controls do not flash no_track.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring these flags lets onCreateOptionsMenu rebuild the refresh item and its
            // progress state.
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // -1 means no auto-play; the value is kept until the service and playlist are both ready.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading or expanding, as after a rotation, no new request is
        // sent; the result arrives through the receiver registered in onStart. Expandability is
        // recomputed only on a fresh start, and progress shows only while the manager is
        // expanding.
        if (Audio566526_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio566526_track_types, R.array.Audio566526_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Loading alone shows no progress; only expansion turns the refresh action into a
            // spinner.
            if (Audio566526_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // An expandable playlist is loaded from its saved file; otherwise it is built straight
            // from the four resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio566526_track_types, R.array.Audio566526_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 × 60 × 60 × 1000; an age of 0 is used when track info was
                // being shown or fetched.
                long maxFileAge = (showingTrackInfo || gettingTrackInfo) ? 0 : 86400000; // 24 hours
                loadPlaylistFile(maxFileAge);
            } else {
                // The direct build uses the same folder and id as expandPlaylist, together with
                // the modes from preferences.
                Playlist.PlaylistBuilder plb = new Playlist.PlaylistBuilder(this);
                plb.folder = "Audio566526/playlist_5";
                plb = plb.fromResources(this, R.array.Audio566526_track_files, R.array.Audio566526_track_titles,
                            R.array.Audio566526_track_descriptions, R.array.Audio566526_track_types);
                plb.source = PlaylistSource.AUTOMATIC;
                plb.shuffleMode = getShuffleMode();
                plb.repeatMode = getRepeatMode();
                plb.id = getClass().getName();
                playlist = plb.build();
                refreshPlaylistView();
            }
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // map hardware control to music
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Colors come from the theme first; onToolbarSwatchReady may recolor once a swatch exists.
        applyThemeColors(-1);
    }


    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is written only when non-null, so its absence on restore means no fetch was
        // in progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadUrl);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise
        // nothing is written and the restore default of 0 applies.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so a refresh spinner requested before the menu existed is still shown after
        // recreation.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Runs only for expandable playlists and acts on the status the manager recorded: EXPANDED
        // leads to a new expansion, SAVED to a reload allowing 24 hours of age, and any other
        // status to nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            // The status read here reflects whatever the manager last finished while the activity
            // was stopped.
            PlaylistStatus status = Audio566526_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED){
                long maxFileAge = 86400000; // 24 hours
                loadPlaylistFile(maxFileAge);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The scroll position and playback index are saved on every pause, so they survive even if
        // the process dies afterwards.
        saveListPosition();
        wasPaused = false;
    }


    @Override
    public void onDestroy() {
        // Unbinding already happened in onStop; here only the info task, the blink timer and the
        // service reference are released.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        playerService = null;
        super.onDestroy();
    }

    // END lifecycle section

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // When sharing is enabled the share item is always placed in the action bar with its icon;
        // otherwise it is removed. The refresh item is kept and cached only when needRefreshAction
        // is set, and a deferred progress request is honoured now that the item exists.
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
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

        // Keeping refreshMenuItem null when refresh is not needed makes showRefreshAction defer
        // instead of touching a removed item.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }


        // Delegates to the base class overload, which receives the inflater and the menu together
        // with false.
        return super.onCreateOptionsMenu(mi, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Checks the radio entries that match the current modes each time the menu opens.
        MenuItem shuffleItem= menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null) {
                ShuffleMode mode = getShuffleMode();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int itemId = (mode == ShuffleMode.SEQUENTIAL) ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null) {
                // OFF and any unexpected mode leave the "off" entry checked.
                RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // BEGIN handling service broadcasts

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Fetches the service through the binder's reference, marks the binding as complete, and
        // refreshes the controls, starting the blink when this playlist is paused.
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Get reference to service so we can call it
            playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();

            // The flag is set before the views refresh, so later clicks know no further bind is
            // needed.
            serviceBound = true;

            updatePlayerViews();

            // Make the time blink if paused
            if (playerService != null && isPlayingThisPlaylist() && playerService.getState()
                    == AudioService.PlaybackState.Paused) {
                // The current-time label blinks only for a pause on this playlist.
                if (blinker != null) { blinker.start(); }
            }

            // Replace playlist with player service version, but synchronize
            if (playlist != null && playerService != null) {
                // An empty or missing service playlist receives the local one. A service playlist
                // that is the same list replaces the local object, so the list shows the service's
                // order and position. A different, non-empty service playlist is left alone.
                Playlist serviceList = playerService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    playerService.setPlaylist(playlist);
                    playerService.startPosition = 0;
                    playerService.setAutoStart(false);
                } else {
                    // The adapter is pointed at the service's instance as well, since its order
                    // may differ from the local one.
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;

                        playerService.startPosition = 0;
                        playerService.setAutoStart(false);

                        // The list may have been reordered
                        PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(serviceList);
                        }
                    }
                }

                // Here pending auto-play runs whatever the service is doing, unlike
                // refreshPlaylistView, which first checks for a stopped or foreign-paused service.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Icons follow the stored modes, since the service may have changed them while
            // unbound.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; the service reference stays set until onDestroy.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect the cache service is pointed at the shared cache file, and the per-activity
        // file is merged into it and deleted.
        public void onServiceConnected(ComponentName name, IBinder binder) {

            // Get reference to service so we can call it
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();

            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio566526_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        // Each tick flips the label; blinkVisible starts false, so the first tick hides the time
        // and the next one shows it again.
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the timer only when the label is cached, and forces it visible so a blink does not
     * leave it hidden.
     */
    private void stopTitleBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Handles playback broadcasts from AudioService and ignores every event unless the service
         * is playing this playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // The check runs on every broadcast, so events from another activity's playlist never
            // touch these controls.
            boolean isPlayingThisPlaylist = isPlayingThisPlaylist();

            // We can simply ignore the event from the wrong playlist
            if (!isPlayingThisPlaylist) {
                return;
            }

            if ("com.mivorio.dev614087.app1006563.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);

                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState stateEnum =
                        AudioService.PlaybackState.valueOf(state);
                switch (stateEnum) {
                    // Playing repaints the controls fully, shows pause and stops any blink.
                    case Playing:
                        updatePlayerViews();
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();
                        break;
                    // Paused shows play and starts blinking the current time.
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) { blinker.start(); }
                        break;
                    // Preparing shows the new track's title and the pause button, and rewinds
                    // progress for the new track.
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;
                    // Stopped rewinds the seek bar, shows play and stops blinking.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopTitleBlink();

                        // A real title is blanked; a no_track or null title is left as it is.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                            // Ignore
                        } else {
                            setTrackTitle("");
                        }

                        break;
                    default:
                        break;
                }

                 // Every state change redraws the list so rows can reflect the new playback state.
                 RecyclerView.Adapter a = recyclerView.getAdapter();
                 if (a != null) {
                     a.notifyDataSetChanged();
                 }

            } else if ("com.mivorio.dev614087.app1006563.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int seekPos = intent.getIntExtra("com.mivorio.dev614087.app1006563.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev614087.app1006563.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String songInfo = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track; while stopped with a real title on screen, the new
                // text is replaced by a blank title.
                if (songInfo == null || songInfo.length() == 0) {
                    songInfo = getString(R.string.no_track);
                } else if (playerService != null && playerService.getState() == AudioService.PlaybackState.Stopped
                        && !(statusText == null || statusText.equals(getString(R.string.no_track)))) {
                    // Ignore
                    songInfo = "";
                }

                setTrackTitle(songInfo);
            } else if ("com.mivorio.dev614087.app1006563.broadcast.TRACK_CHANGED".equals(action)) {
                // Ignore
            } else if ("com.mivorio.dev614087.app1006563.broadcast.ERROR".equals(action)) {
                // An error message, when present, is shown in place of the track title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Moves the seek bar and time once per second. Each run reschedules itself while the service
     * is playing, so ticks stop on their own after playback ends or once the seek bar has been
     * dropped.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (playerService == null) {
                return;
            }


            if (seekBar != null) {
                int seekPos = playerService.getPosition();
                // A position of -1 shows "0:00"; SeekBar clamps the negative progress to its
                // minimum.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    setCurrentTime(TimeFormat.format(seekPos));
                } else {
                    seekBar.setProgress(seekPos);
                    setCurrentTime("0:00");
                }

                // Posting through the seek bar ties the next tick to that view's message queue.
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev614087.app1006563.SetRingtoneService.ERROR".equals(action)) {

            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist replaces the local one, keeps the modes from preferences, is
            // reconciled with the service, shown, saved back, and handed to the service when the
            // service was on the old list or had none.
            if ("com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so the comparison is against the
                // old list.
                boolean wasPlaying = false;
                if (playerService != null) {
                    Playlist servicePlaylist = playerService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }

                // Modes are read before the replacement so their fallbacks still see the old list;
                // the loaded list then takes them over.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The loaded playlist travels through the manager's static slot rather than the
                // intent.
                Playlist loaded = Audio566526_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciliation runs before the list redraws, so the current index it carries
                    // over is already in place.
                    replaceWithNewList(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writing the just-loaded list straight back stores the modes and current
                    // index just applied.
                    savePlaylistFile();

                    // Here playerService is non-null, since wasPlaying can only be true when a
                    // service was bound.
                    if (wasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }

                    updatePlayerViews();

                    // Make the time blink if paused
                    if (playerService != null && isPlayingThisPlaylist() && playerService.getState()
                            == AudioService.PlaybackState.Paused) {
                        if (blinker != null) { blinker.start(); }
                    }

                }
            } else if ("com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too-old saved file falls back to expansion from resources.
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but without saving, because the expand request already
                // asked the manager to save, and without repainting the player views.
                boolean wasPlaying = false;
                if (playerService != null) {
                    Playlist servicePlaylist = playerService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        wasPlaying = true;
                    }
                }

                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Audio566526_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replaceWithNewList(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (wasPlaying) {
                        playerService.setPlaylist(playlist);
                        playerService.startPosition = 0;
                    }
                }
                // Progress is hidden even when no playlist was available in the manager.
                hideRefreshAction();
            } else if ("com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore
            } else if ("com.mivorio.dev614087.app1006563.Audio566526.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names the failed step; only ERROR_EXPANDING hides the spinner,
                // and valueOf throws on an unknown name.
                String stateString = intent.getStringExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(stateString);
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

        /**
         * Callers have already set the playlist field to newPlaylist before calling. A service
         * playlist identical to it only has its playback state copied over; a service playing some
         * other list is left unchanged and the method returns. For the same list in a new version,
         * the service's current track index is carried over, then the service receives the new
         * list at start position 0.
         */
        private void replaceWithNewList(Playlist newPlaylist) {
            if (playerService != null && newPlaylist != null) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if (servicePlaylist != null) {
                    Playlist.verify();
                    // An identical list needs no index mapping; only the playback state is copied.
                    if (!servicePlaylist.isIdentical(playlist)) {
                        // Returning here skips setPlaylist, so a service playing another list
                        // keeps that list.
                        if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                            return;
                        }

                        // Try to synchronize current and previous playlists so that playback
                        // continues on the same track
                        int trackIndex = servicePlaylist.getCurrentIndex();
                        // The service list's own index is trusted only while the item at that
                        // index is still the service's current item.
                        boolean sameTrack = false;
                        if (trackIndex != -1) {
                            AudioItem oldTrack = servicePlaylist.getItem(trackIndex);
                            AudioItem serviceTrack = playerService.getCurrentItem();
                            sameTrack = (AudioItem.areSame(oldTrack, serviceTrack));
                        }
                        // Otherwise the current item is searched in the new list, first as an item
                        // and then by URL. For example, a current item found only by URL at index
                        // 2 makes 2 the new index, and a search that fails everywhere gives -1.
                        if (!sameTrack) {
                            AudioItem currentTrack = playerService.getCurrentItem();
                            if (currentTrack != null) {
                                trackIndex = newPlaylist.indexOf(currentTrack);
                                if (trackIndex == -1) {
                                    trackIndex = newPlaylist.indexOfUrl(currentTrack.url);
                                }
                            } else {
                                trackIndex = -1;
                            }
                        }

                        // An index of -1 or out of range leaves the new list's current index
                        // unchanged.
                        if (newPlaylist.isValidIndex(trackIndex)) {
                            newPlaylist.setCurrentIndex(trackIndex);
                        }
                    }
                    // The new list takes the service's playback state, so rows and saved state
                    // show the real status.
                    newPlaylist.playbackState = playerService.getState();
                }

                // A service without a playlist skips the reconciliation and simply receives the
                // new list.
                playerService.setPlaylist(newPlaylist);
                playerService.startPosition = 0;
            }
        }

    }

    // BEGIN UI events section

    @Override
    public void onClick(View view) {
        // Play hands the playlist to the service and starts the current index; pause and stop send
        // the matching actions. Previous and next go to the service when it plays this list, and
        // otherwise only move the local cursor. Shuffle toggles and repeat cycles through its
        // three modes.
        RecyclerView.Adapter a;
        if (view != null) {
            switch (view.getId()) {
                // Play always restarts at position 0 of the playlist's current index, or of index
                // 0 when there is no playlist.
                case R.id.play:
                    if (playerService != null) {
                        playerService.setPlaylist(playlist);

                        // Set initial seek position
                        playerService.startPosition = 0;

                        Intent intent = new Intent(playerService.getPlayAction(), null, Audio566526.this,
                                playerService.getClass());

                        // Without a playlist, index 0 is requested.
                        intent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                // Pause needs only a bound service and sends its pause action.
                case R.id.pause:
                    if (playerService != null) {
                        Intent intent = new Intent(playerService.getPauseAction(), null, Audio566526.this,
                                playerService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (playerService != null) {
                        Intent intent = new Intent(playerService.getStopAction(), null, Audio566526.this,
                                playerService.getClass());
                        startService(intent);
                    }
                    break;

                // With this playlist in the service the skip is done by the service; otherwise
                // only the local cursor moves and the list is redrawn to show it.
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        Intent prevIntent = new Intent(playerService.getPreviousAction(), null, Audio566526.this,
                                playerService.getClass());
                        startService(prevIntent);
                    } else {
                        // With no service playing this list, the step does not start playback.
                        if (playlist != null) {
                            playlist.previous();
                            a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio566526.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent nextIntent = new Intent(playerService.getNextAction(), null, Audio566526.this,
                                playerService.getClass());
                        startService(nextIntent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(AdvanceReason.MANUAL);
                            a = recyclerView.getAdapter();
                            if (a != null) {
                                a.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(Audio566526.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                case R.id.indicator_shuffle:
                    ShuffleMode currentMode = getShuffleMode();
                    if (currentMode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the
                // new mode; an unknown mode changes nothing.
                case R.id.indicator_repeat:
                    RepeatMode newMode = null;
                    String message = null;
                    RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            newMode = RepeatMode.ONE_TRACK;
                            message = getString(R.string.repeating_current_song);
                            break;
                        case ONE_TRACK:
                            newMode = RepeatMode.ALL_TRACKS;
                            message = getString(R.string.repeating_all_songs);
                            break;
                        case ALL_TRACKS:
                            newMode = RepeatMode.OFF;
                            message = getString(R.string.repeat_is_off);
                            break;
                        default:
                            break;
                   }
                   if (newMode != null) {
                       setRepeatMode(newMode, message);
                   }
                   break;
            }
        }
    }


    /**
     * The menu item ID carries the track index and the group ID carries the action, as set in
     * onCreateContextMenu. An ID of -1 goes to the default handler.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        // Every recognised group reports the item as handled; only unknown groups reach the base
        // class.
        boolean dontCallSuper = true;
        switch (item.getGroupId()) {
            // The three sound types share one flow: without the write-settings permission the
            // settings screen comes first, and its result later leads on to the storage permission
            // step; with it, the storage step starts at once.
            case RINGTONE_ITEM_TYPE:
                if (ringtoneAllowed) {
                   // Checking write-settings first means storage is only asked for once the system
                   // setting can actually be changed.
                   if (canWriteSettings()) {
                       handleStoragePermission(RINGTONE_ITEM_TYPE, trackIndex);
                   } else {
                       handleWriteSettingsPermission(RINGTONE_ITEM_TYPE, trackIndex);
                   }
                }
                break;

            case NOTIFICATION_ITEM_TYPE:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(NOTIFICATION_ITEM_TYPE, trackIndex);
                    } else {
                        handleWriteSettingsPermission(NOTIFICATION_ITEM_TYPE, trackIndex);
                    }
                }
                break;

            case ALARM_ITEM_TYPE:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(ALARM_ITEM_TYPE, trackIndex);
                    } else {
                        handleWriteSettingsPermission(ALARM_ITEM_TYPE, trackIndex);
                    }
                }
                break;

            // The share text describes the chosen track; a missing playlist or item produces a
            // toast and no share intent.
            case SHARE_ITEM_TYPE:
                // Share option
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(trackIndex);
                        if (contextItem != null) {
                            String title = describeTrack(contextItem);
                            // An empty description falls back to the listening-to text with the
                            // app's name.
                            if (title.length() == 0) {
                                title = getString(R.string.listening_to, AppInfo.getAppName(Audio566526.this, appNameRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Only records the item and shows the progress dialog; onPrepareDialog starts the
            // actual fetch.
            case INFO_ITEM_TYPE:
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(trackIndex);
                    if (contextItem != null) {
                         pendingItem = contextItem;
                         showDialog(SHOW_PROGRESS_DIALOG_ID);
                    }
                }
                break;

            // Applies only to downloadable, non-live items. It builds a play request for
            // AudioService with track, playlist id, manager prefix, optional title and a pending
            // reload of the saved playlist, wraps that request in a PendingIntent, and gives it to
            // the cache service as the action to run once the download finishes.
            case DOWNLOAD_AND_PLAY_ITEM_TYPE:
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(trackIndex);
                    if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                        // PendingIntents that differ only in extras are treated as one by the
                        // system, so each gets its own request code from IdGenerator.
                        int progressRequestCode = IdGenerator.next();
                        Playlist pl = playlist;
                        String title = contextItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev614087.app1006563.audio.action.PLAY", null,
                                Audio566526.this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
                        if (pl != null) {
                            playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_ID", pl.id);
                        }

                        // The manager's action prefix and the reload intent travel with the play
                        // request, so the service can load the list without this activity.
                        playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio566526_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.TITLE", title);
                        }

                        // The reload PendingIntent reloads the saved playlist JSON when fired.
                        Intent loadIntent = Audio566526_PlaylistManager.createLoadIntent(
                                Audio566526.this, "Audio566526_playlist.json");
                        playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Audio566526.this,
                                IdGenerator.next(), loadIntent, 0));

                        // Flags 0 means a matching existing PendingIntent is reused with its
                        // original extras.
                        PendingIntent onComplete = PendingIntent.getService(Audio566526.this, progressRequestCode,
                                playIntent, 0);

                        if (onComplete != null) {
                            // A bound cache service gets the call directly; otherwise a DOWNLOAD
                            // intent with autoplay and the completion intent starts the service.
                            if (cacheService != null) {
                                cacheService.downloadFile(contextItem.url, false, true, onComplete);
                            } else {

                                Intent downloadIntent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", contextItem.url);
                                downloadIntent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY_INTENT", onComplete);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio566526.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Queues a download without autoplay, either directly or by starting the cache service
            // with a DOWNLOAD intent.
            case QUEUE_DOWNLOAD_ITEM_TYPE:
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(trackIndex);
                    if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(contextItem.url);
                        } else {

                            // Queue the download for future
                            Intent downloadIntent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", contextItem.url);
                            downloadIntent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a bound cache service; unlike download and delete, there is no
            // intent fallback.
            case CANCEL_DOWNLOAD_ITEM_TYPE:
                if (playlist != null && cacheService != null) {
                    AudioItem contextItem = playlist.getItem(trackIndex);
                    if (contextItem != null) {
                        cacheService.cancelDownload(contextItem.url);
                    }
                }
                break;

            // Resets a track's stored position. For the current track of this playlist the service
            // also seeks to 0; for any other track only the cache record's size is set to 0, and
            // only when the cache service is bound.
            case RESET_POSITION_TYPE:
                if (playerService != null && playlist != null) {
                    boolean positionReset = false;
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                    boolean isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                    // Only the service's current track can be sought; other tracks have just their
                    // cache record changed.
                    if (isPlayingThisPlaylist && isCurrentTrack) {
                        // Reset seek position
                        playerService.startPosition = 0;
                        playerService.setAutoStart(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(trackIndex), 0);
                        }
                        positionReset = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUrl(trackIndex), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Removes the track's cached copy either directly or through a DELETE intent to the
            // cache service.
            case DELETE_ITEM_TYPE:
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(trackIndex);
                    if (contextItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(contextItem.url);
                        } else {
                            // Delete item from cache table and associated file on disk
                            Intent deleteIntent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", contextItem.url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Both actions behave exactly like tapping the row.
            case PLAY_ITEM_TYPE:
            case SELECT_ITEM_TYPE:
                // Select the track as if it had been clicked
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the current track of this playlist in the service; any
            // other row does nothing.
            case PAUSE_ITEM_TYPE:
                if (playerService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                    boolean isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                    if (isPlayingThisPlaylist && isCurrentTrack) {
                        playerService.startPosition = 0;
                        playerService.setAutoStart(false);

                        Intent intent = new Intent(playerService.getPauseAction(), null,
                                Audio566526.this, playerService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Stop also resets the start position and disables auto-start before sending the
            // action.
            case STOP_ITEM_TYPE:
                if (playerService != null && playlist != null) {
                    boolean isPlayingThisPlaylist = playlist.isSamePlaylist(playerService.getPlaylist());
                    boolean isCurrentTrack = playlist.isCurrentIndex(trackIndex);
                    if (isPlayingThisPlaylist && isCurrentTrack) {
                        playerService.startPosition = 0;
                        playerService.setAutoStart(false);

                        Intent intent = new Intent(playerService.getStopAction(), null,
                                Audio566526.this, playerService.getClass());
                        startService(intent);
                    }
                }
                break;


            // Unknown groups are passed to the base class.
            default:
                dontCallSuper = false;
                break;
        }
        if (dontCallSuper) {
            return true;
        }
        return super.onContextItemSelected(item);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that set dontCallSuper are fully handled here; the shuffle entries fall through to
        // the base class so the standard handling can close the menu.
        boolean dontCallSuper = false;
        switch(item.getItemId()) {
            case R.id.stop:
                if (playerService != null) {
                    Intent intent = new Intent(playerService.getStopAction(), null, Audio566526.this,
                      playerService.getClass());
                    startService(intent);
                }

                dontCallSuper = true;
                break;

            // Prefers the service's now-playing text, skipping no_track, and adds the URL for
            // remote items; without a loaded service track it describes the playlist's current
            // item, and if all of that is empty it uses the app name.
            case R.id.share:
                // Share track title and URI (if streaming)
                String title = "";

                // For example, now-playing text "Song" on a remote item becomes the listening_to
                // text for "Song", a space, then the item's URL.
                if (playerService != null && playerService.hasTrack()) {
                    String currentTrack = playerService.getNowPlayingText();
                    if (currentTrack != null && currentTrack.length() > 0
                            && !currentTrack.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, currentTrack);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.url;
                    }
                } else if (playlist != null) {
                    // An index of -1 means no current track, leaving the text empty for the
                    // fallback below.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        title = describeTrack(currentItem);
                    }
                }

                // Ensures the share text is never empty.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppInfo.getAppName(Audio566526.this, appNameRes));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                dontCallSuper = true;
                break;

            // Saves the scroll position first so the expanded list can return to the same row.
            case R.id.refresh:
                // Remember position
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                dontCallSuper = true;
                break;

            // Always answers with a no-current-track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                dontCallSuper = true;
                break;

            // The shuffle entries are not marked handled, so the base class still receives them.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                // Allow standard handler to close menu
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                // Allow standard handler to close menu
                break;

            // Repeat entries apply only when a playlist is loaded; otherwise they fall through to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    dontCallSuper = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    dontCallSuper = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    dontCallSuper = true;
                }
                break;

        }
        if (dontCallSuper) {
            return true;
        }
        // Reached only for unhandled items, so the result is whatever the base class returns.
        return super.onOptionsItemSelected(item) || dontCallSuper;
    }

    // END UI events section

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs each time a managed dialog is shown. For the info dialog it fills the title, using
        // a placeholder when none exists, and shows each optional section (artist, album, year,
        // statistics, description) only when its text is non-empty, hiding its heading and divider
        // otherwise.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case SHOW_TRACK_INFO_DIALOG_ID:
                // Filling needs both the showing flag and the view inflated in onCreateDialog.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or null title falls back to the track_has_no_title string.
                        String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle :
                            getString(R.string.track_has_no_title);
                        titleView.setText(title);
                    }

                    View artistHeading = (View) trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = (View) trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, divider and text share one visibility, so a missing
                    // value leaves no empty heading behind.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = (View) trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = (View) trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = (View) trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = (View) trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = (View) trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = (View) trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll is reapplied only when a description is shown,
                            // since that is the section that needs scrolling.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until after layout, when the content
                                // height is known and scrollTo can reach the saved offset.
                                scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Runs each time the progress dialog is shown and starts the matching fetch. Live
            // streams are parsed as HTML unless their URI equals lastBadUrl, assets are read from
            // the asset folder, and everything else is read as a stream.
            case SHOW_PROGRESS_DIALOG_ID: {
                // The item is copied into a final local so the background listeners capture it
                // even if pendingItem changes.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams try the HTML statistics fetch; other items are read from the
                    // asset folder or as a stream.
                    if (item.type.isLiveStream()) {
                        // currentTask is set before execute so cancelling the progress dialog can
                        // stop this fetch.
                        if (isNewUrl(item.url)) {
                            pendingItem = item;
                            HtmlInfoTask htmlTask = new HtmlInfoTask(new Audio566526$16(this, item));
                            currentTask = htmlTask;
                            htmlTask.execute(new String[] { item.url }); // try it
                        } else {
                            showTrackInfo(item, StreamStats.empty());
                        }
                    } else {
                        // Asset and stream reads share one listener, which receives the result for
                        // the info dialog.
                        pendingItem = item;
                        TrackInfoListener listener = new Audio566526$17(this, item);
                        // Assets are opened here on the main thread and passed to the task as a
                        // file descriptor.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            currentTask = assetTask;

                            try {
                                String fileName = item.url;
                                // The asset path is the folder plus "/" plus the item's url, for
                                // example "Audio566526/playlist_5/" followed by the file name; an
                                // empty folder leaves the url unchanged.
                                String folder = playlist != null ? playlist.folder : "Audio566526/playlist_5";
                                if (folder != null && !folder.equals("")) {
                                    fileName = folder + "/" + fileName;
                                }
                                // openFd throws for a missing asset and for one stored compressed
                                // in the package.
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                assetTask.execute(new AssetFileDescriptor[] { fd });
                            } catch (IOException e) {
                                // On failure the task and pending item are cleared before the
                                // posted handling runs, so a cancel meanwhile finds nothing to
                                // stop.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio566526$18(this, item));
                                }
                            }

                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            currentTask = streamTask;
                            streamTask.execute(new String[] { item.url });
                        }
                    }
                } else {
                    // With no pending item, as when the dialog is prepared again after a fetch
                    // ended, the handling is posted instead of starting a task.
                    if (handler != null) {
                        handler.post(new Audio566526$19(this));
                    }
                }
                break;
            }
           }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per ID and reused until removeDialog; onPrepareDialog
        // refills them on each show.
        Dialog dialog;

        switch (id) {
            case SHOW_TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The info layout is inflated once and kept in trackInfoView, which
                // onPrepareDialog and onSaveInstanceState read.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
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
            // The progress dialog is indeterminate because the fetch reports no progress.
            case SHOW_PROGRESS_DIALOG_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = (Dialog) progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                // Cancel stops the running fetch and removes the dialog so the next request builds
                // a fresh one; with no task running it only dismisses.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(SHOW_PROGRESS_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
         }
         return dialog;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the sound item types set in handleStoragePermission; only the first
        // grant result is checked, and the code maps back to a RingtoneManager type. Pending state
        // is cleared afterwards whatever the outcome or code.
        switch (requestCode) {
            case RINGTONE_ITEM_TYPE: // Fall through
            case NOTIFICATION_ITEM_TYPE:
            case ALARM_ITEM_TYPE:
                // A denied or empty result, as from an interrupted request, simply abandons the
                // action.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendTrackAsSound(pendingTrackIndex,
                            requestCode == RINGTONE_ITEM_TYPE ? RingtoneManager.TYPE_RINGTONE :
                                (requestCode == NOTIFICATION_ITEM_TYPE ? RingtoneManager.TYPE_NOTIFICATION
                                        : RingtoneManager.TYPE_ALARM));
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Clearing after every result keeps a stale track index from being reused by a later
        // request.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by handleWriteSettingsPermission; the system
        // gives no grant result here, so canWriteSettings is checked again.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Both pending values must still be set, since a cancel in the meantime may
                    // have reset them.
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        handleStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        // The base class still receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Loads the ad into the same content container that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

}

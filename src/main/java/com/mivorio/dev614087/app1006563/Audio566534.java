/*
 * Shows one audio playlist with transport controls and drives playback through a bound
 * AudioService, whose state comes back as local broadcasts to AudioServiceReceiver. In onCreate
 * the playlist is either built directly from resource arrays or requested from the playlist
 * manager service, which answers through PlaylistManagerReceiver with LOADED, NOT_LOADED, EXPANDED
 * or ERROR. onStart binds the audio service and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters them. Context-menu actions go through runtime and
 * write-settings permission steps before SetRingtoneService is started, and track details are
 * fetched by background tasks behind a progress dialog. Shuffle and repeat modes persist in a
 * private preferences file and are mirrored into both the activity's playlist and the service's
 * playlist.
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
 * Receives list taps and long-press menus from PlaylistAdapter, which pass adapter positions;
 * every handler treats these as indexes into the playlist field and checks them against it before
 * use.
 */
public class Audio566534 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Vertical scroll offset of the track-info dialog's description; captured in
     * onSaveInstanceState and reapplied after layout in onPrepareDialog, and reset to 0 whenever
     * fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * Text shown by the track-info dialog, written by fillTrackInfo and read by onPrepareDialog;
     * fillTrackInfo always sets artist, album and year to empty strings, so those sections stay
     * hidden unless other values are restored from saved state.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Item whose details are being fetched; set before the progress dialog is shown, read by
     * onPrepareDialog to pick a lookup task, and kept across recreation as a parcelable so the
     * lookup starts again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once a result arrives.
     */
    InfoTask infoTask;
    /**
     * URL for which isNewTrackInfo returns false, which makes live-stream lookups show empty stats
     * instead of starting a task; volatile so a write made on another thread is seen by the UI
     * thread.
     */
    volatile String lastBadUrl;
    /**
     * True while the track-info dialog is open; cleared by its OK button or cancel, saved across
     * recreation, and it forces an immediate playlist reload in onCreate.
     */
    boolean showingTrackInfo;
    private boolean cacheBound;

    private static boolean enabled = true;

    /**
     * Service references are taken from ServiceBinder.serviceRef when a connection completes and
     * stay null until then, so every use below checks for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    private boolean configChanging;
    /**
     * serviceBound is set only when the connection completes, bindRequested as soon as bindService
     * is called; onStop unbinds when either is set because a requested bind must be undone even if
     * it never connected.
     */
    private boolean serviceBound;
    private boolean bindRequested;

    /**
     * True when the playlist is produced by the playlist manager (load or expand) rather than
     * built from resources; this decides whether onStop saves it and onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * refreshSpinning records a spinner start requested while no refresh menu item exists yet;
     * refreshAvailable decides whether the refresh item is kept in the options menu at all.
     */
    private boolean refreshSpinning, refreshAvailable;
    /**
     * These switches gate both the context-menu entries added in onCreateContextMenu and the
     * matching actions in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Last text given to setTrackTitle; saved with the instance state and compared with the
     * no_track string to tell a placeholder from a real title.
     */
    private String statusText;
    private TextView titleView;
    private TextView currentTimeView;

    private TextView totalTimeView;
    private View trackInfoView;

    /**
     * One Toast is reused so a new message replaces the text of the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Colours applied as SRC_IN filters to the controls; both start equal and are recomputed from
     * the theme or toolbar swatch in applyThemeColors, with inactiveTint marking shuffle or repeat
     * as off.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    private int toolbarColor;

    /**
     * Refresh action from the options menu; null before the menu is created or when refresh is
     * removed, which is why startRefreshSpinner defers through refreshSpinning.
     */
    private MenuItem refreshItem;

    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Each receiver is non-null exactly while registered with the LocalBroadcastManager, from
     * onStart to onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private AudioCacheControl pendingLoader;
    private boolean blinkVisible = false;

    /**
     * The activity's playlist; after binding it may be replaced by the service's own instance when
     * both describe the same playlist, so index and mode changes made here are then seen by the
     * service too.
     */
    private Playlist playlist;
    /**
     * When true, track 0 is started once both the list and the service are ready; refreshList and
     * the service connection clear it after one use.
     */
    private boolean pendingRefresh;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * String resource for the app name used in share text; -1 means it has not been resolved yet
     * and onCreate resolves it once.
     */
    int appNameRes = -1;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler handler = new Handler();

    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds share text as title followed by the non-empty artist, album and year in parentheses,
     * e.g. title "Song", artist "Band", no album, year "1999" gives "Song (Band, 1999)"; remote
     * items also get their URL appended. An item without a title yields just its URL, and a null
     * item yields an empty string; the result is always passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem currentItem) {
        String text = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String artist = currentItem.artist;
                String album = currentItem.album;
                String year = currentItem.year;

                int artistLength = artist != null ? artist.length() : 0;
                int albumLength = album != null ? album.length() : 0;
                int yearLength = year != null ? year.length() : 0;
                boolean hasArtist = artistLength > 0;
                boolean hasAlbum = albumLength > 0;
                boolean hasYear = yearLength > 0;
                // The parenthesis is added only when at least one of artist, album or year is
                // non-empty; otherwise the bare title is used.
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Remote items append their URL after a space so the shared text points at the
                // stream itself.
                boolean isRemote = currentItem.isRemote();
                if (isRemote) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.url;
                }
            }
            else {
                // Without a title no metadata is used at all; the text is the URL, or stays empty
                // when the URL is also missing.
                String location = currentItem.url;
                if (location != null && location.length() > 0) {
                    text = currentItem.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Request code and list position carried across the permission dialog, the system permission
     * request and the write-settings screen; codes 1, 2 and 3 mean ringtone, notification and
     * alarm, and -1 means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;

    /**
     * Stores the request, then checks the external-storage write permission: if granted the sound
     * is set at once; if the platform wants a rationale, a dialog asks first and requests on OK;
     * otherwise the permission is requested directly and the answer arrives in
     * onRequestPermissionsResult with the same code.
     */
    private void setSoundWithPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;

        final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both buttons share this listener, so the button id decides: OK
                                // requests the permission with the stored code, while Cancel or
                                // anything else drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat
                                                .requestPermissions(Audio566534.this, new String[]{permission},
                                                        pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // Passes requestCode, which equals the stored pendingRequestCode, so
                // onRequestPermissionsResult can map the result back to a sound type.
                ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
            }
        } else {
            // pendingPosition was just set from position, so it names the tapped item; codes
            // outside 1 to 3 do nothing here but still clear the pending state below.
            switch (requestCode) {
                case 1:
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has telephony; each failure
     * shows a toast and returns. On success SetRingtoneService receives the item, the playlist
     * folder and the RingtoneManager type.
     */
    private void setSound(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display name; only TYPE_RINGTONE, TYPE_NOTIFICATION and
     * TYPE_ALARM are accepted and any other value throws IllegalArgumentException, so callers must
     * pass one of those three.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns "audio_event", the lower-cased activity type with a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio566534_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Delegates to the shared static ParentChecker with this activity and the fixed key
     * "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Negative positions are ignored; any other position is played directly through playTrack,
     * which reads the item from the adapter.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry encodes its action in the group id (1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 track info) and the list position in the item id, and onContextItemSelected decodes both.
     * Nothing is added for an invalid position, the info entry needs a non-null item, and the
     * ringtone entry also needs telephony.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled)
                if (hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A toolbarSetColor of -1 means no toolbar colour was supplied, so the controls bar keeps its
     * background; the swatch colour is passed on to applyThemeColors in every case.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSetColor, int swatchColor) {
        if (toolbarSetColor != -1) {
            toolbarColor = toolbarSetColor;

            // The inflated controls root carries this id because onCreate keeps the layout's own
            // id when inflating the stub.
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(swatchColor);
    }

    /**
     * Sends the LOAD action to the playlist manager service with the JSON file name and an age
     * limit in milliseconds; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void loadPlaylistIfStale(long maxAgeInMillisecs) {
        Intent loadPlaylistIntent = new Intent("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.action.LOAD",
                null, this, Audio566534_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME",
                "Audio566534_playlist.json");
        loadPlaylistIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeInMillisecs);
        startService(loadPlaylistIntent);
    }

    /**
     * With real stream stats the title becomes the item title, a blank line and the current song
     * title, and the stats block lists status, listeners, peak, maximum and bitrate joined by the
     * platform line separator; with null stats or StreamStats.empty() (compared by reference) only
     * the item title is kept and the stats block is empty. Description always comes from the item.
     */
    private void fillTrackInfo(AudioItem item, StreamStats info) {
        String s;
        if (info != null && info != StreamStats.empty()) {
            String ls = System.getProperty("line.separator");
            String title = info.getSongTitle();
            trackInfoTitle = title.length() > 0 ? item.title + ls + ls + info.getSongTitle() : item.title;
            s = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + ls;
            s += (getString(R.string.metadata_current_listeners, info.currentListeners,
                    info.uniqueListeners)
                    + ls);
            s += (getString(R.string.metadata_peak_listeners, info.peakListeners) + ls);
            s += (getString(R.string.metadata_max_listeners, info.maxListeners) + ls);
            s += getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
            s = "";
        }
        trackInfoShoutcast = s;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Can be called from any thread because all dialog work is posted to the UI handler;
     * removeDialog discards the cached progress dialog so it is rebuilt next time, then the fields
     * are filled, the scroll offset reset and the info dialog shown, whose content onPrepareDialog
     * fills in.
     */
    void showTrackInfo(final AudioItem item, final StreamStats info) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DID_TRACK_INFO_PROGRESS);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DID_TRACK_INFO);
                    isNewTrackInfo(item.url);
                }
            });
        }
    }

    /**
     * Background pass that reconciles the cache service's records with files on disk and with what
     * the audio service is playing, returning whether any record changed so onPostExecute can
     * redraw the list once.
     */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;

            // Needs both the playlist and the cache service; otherwise the task returns false and
            // nothing is redrawn.
            if (playlist != null && cacheService != null) {
                boolean cacheAllowed = NetworkState.isCacheAllowed();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (audioService != null) {
                    Playlist playlist = audioService.getPlaylist();
                    // matches is true when the service holds this same playlist; otherwise current
                    // is the empty item, so no row counts as the current track.
                    boolean matches = Audio566534.this.playlist.isSamePlaylist(playlist);
                    AudioItem current = matches ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = Audio566534.this.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        // Cancellation is checked before each item, so a cancel from onStop stops
                        // the loop at the next row.
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = Audio566534.this.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String location = item.url;
                        CacheItem cacheItem;
                        boolean itemMatch = item.isSameAs(current);
                        // Only items the cache service already tracks are checked against disk;
                        // other items can still be marked below if they are the current track.
                        if (cacheService.hasItem(location)) {
                            cacheItem = cacheService.getCacheItem(location);
                            // A record flagged as cached loses the flag when caching is no longer
                            // allowed or its file name is empty or the file no longer exists under
                            // getItemPath.
                            if (cacheItem.cached) {
                                boolean stillCached;
                                stillCached = cacheAllowed && null != cacheService && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (!stillCached) {
                                    cacheService.setItemFlag(location, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean stillCached;
                                stillCached = cacheAllowed && null != cacheService && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                if (stillCached) {
                                    cacheService.setItemFlag(location, true);
                                } else {
                                    cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            // QUEUED items are queued again only while downloads are allowed and
                            // the item is downloadable and not a live stream, so live streams
                            // never reach the download queue.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    cacheService.queueDownload(item.url);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                // A record still marked PLAYING or STREAMING that is not the
                                // service's current item on this playlist is set to STOPPED.
                                if (!matches || !itemMatch) {
                                    cacheService.setItemStatus(location, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current item's record follows the service's state: STREAMING or
                        // PLAYING while playing, PAUSED while paused; other states leave the
                        // record as it is.
                        if (matches && itemMatch) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setItemStatus(location, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setItemStatus(location, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setItemStatus(location, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound service only the disk checks run, and continue skips the
                    // shared changed flag for rows whose records did not change.
                    int size = Audio566534.this.playlist.size();
                    for (int i = 0; i < size; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        final AudioItem item = Audio566534.this.playlist.getItem(i);
                        if (item != null) {
                            String location = item.url;
                            CacheItem cacheItem;
                            if (cacheService.hasItem(location)) {
                                cacheItem = cacheService.getCacheItem(location);
                                if (cacheItem.cached) {
                                    boolean stillCached;
                                    stillCached = cacheAllowed && null != cacheService && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (!stillCached) {
                                        cacheService.setItemFlag(location, false);
                                    } else {
                                        // A cached record whose file is still present needs no
                                        // update, so the row does not count as changed.
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean stillCached = cacheAllowed && null != cacheService && cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (stillCached) {
                                        cacheService.setItemFlag(location, true);
                                    } else {
                                        cacheService.setItemStatus(location, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Records in any other state are left alone when no service
                                    // can say which track is active.
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // Redraws the whole list only when the task finished uncancelled and reported a
            // change; the result is the boxed boolean from doInBackground.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and the service's playlist, refreshes the
     * icon, stores the mode name under PLAYLIST_MODE and shows the message if it is non-empty;
     * menu callers pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // Switching to SHUFFLE reorders the activity's playlist straight away.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service playlist is shuffled as well unless it has the same tracks as the
            // activity's playlist, which covers the case where both fields hold the instance just
            // shuffled; with no activity playlist it is always shuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so getShuffleMode reads the new value immediately
        // afterwards.
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive tint; SHUFFLE keeps the current drawable
     * and uses the active tint; any other mode also resets and tints inactive.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (null != shuffleView) {
            int tint;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = inactiveTint;
                    break;
                case SHUFFLE:
                    tint = activeTint;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * On connect this takes the service from the binder, refreshes the controls, seeds or adopts
     * the service's playlist and starts any pending autoplay; the order matters because playTrack
     * needs audioService set and the adapter pointing at the final playlist.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            Audio566534.this.audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                // When the service is paused on this playlist the current-time text starts
                // blinking, matching what the receiver does on a Paused broadcast.
                if (isCurrentPlaylistPlaying()) {
                    switch (audioService.getState()) {
                        case Paused:
                            // Blink the current time view while paused
                            startStatusBlink();
                            break;
                        default:
                            break;
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one gets this activity's playlist without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Initialize service with current playlist
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // When the service already holds the same playlist its instance replaces the
                    // local one and the adapter is switched to it, so the list shows the service's
                    // current index.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the launching intent wins over a pending refresh; both are
                // used once and then cleared.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    pendingRefresh = false;
                } else if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Icons are read from stored preferences last, after any playlist swap above.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * On connect the shared cache file is selected before mergeAndDeleteFile runs with the
     * activity-specific file name, so that call acts on the shared file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio566534_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Ids for the activity-managed dialogs created in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private static final int DID_TRACK_INFO = 2;
    private static final int DID_TRACK_INFO_PROGRESS = 3;

    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app1006563.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the stored mode; since getSavedShuffleMode falls back to SEQUENTIAL whenever
     * preferences exist, the playlist, service and SEQUENTIAL fallbacks apply only if no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // The stored value must be a ShuffleMode constant name; Enum.valueOf throws
            // IllegalArgumentException for anything else.
            String item = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(item);
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: stored REPEAT_MODE first, defaulting to OFF, then the
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            String item = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(item);
        }
        return repeatMode;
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
     * Each tick flips the current-time view between visible and invisible; starting from
     * blinkVisible false, the first tick hides it. Ticks do nothing until the view has been looked
     * up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }

            if (blinkVisible) {
                currentTimeView.setVisibility(View.VISIBLE);
            } else {
                currentTimeView.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stop and pause send the service's own action strings to its class; play hands over the
     * playlist and its current index; next and previous go to the service only when it holds this
     * playlist and otherwise move the local selection and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (null == v) {
            return;
        }
        Intent intent;

        switch (v.getId()) {
            case R.id.stop:
                if (null != audioService) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.play:
                // Play always replaces the service's playlist with this one before starting, using
                // the playlist's current index or 0 when there is no playlist.
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (null != audioService) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.next:
                // isCurrentPlaylistPlaying only tests that the service holds this playlist, so
                // skipping works while paused as well.
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.indicator_shuffle: {
                // The shuffle button toggles: SEQUENTIAL becomes SHUFFLE, any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        break;
                    default:
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        break;
                }
            }
            break;
            case R.id.indicator_repeat: {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting the new state each time.
                Playlist.RepeatMode repeatMode = getRepeatMode();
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
            break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set when the menu was built; -1 means an item not
        // created with a position, which goes to the parent.
        int position = item.getItemId();
        if (-1 != position) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent;
                switch (groupId) {
                    case 1:
                        if (ringtoneEnabled) {
                            // Sound entries first need the system write-settings permission
                            // (always available before Android M), then the storage permission;
                            // the pending code and position carry through both steps.
                            if (canWriteSettings()) {
                                setSoundWithPermission(1, position);
                            } else {
                                requestWriteSettingsPermission(1, position);
                            }
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(2, position);
                            } else {
                                requestWriteSettingsPermission(2, position);
                            }
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                setSoundWithPermission(3, position);
                            } else {
                                requestWriteSettingsPermission(3, position);
                            }
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            Intent sendIntent = null;
                            if (playlist != null) {
                                AudioItem selectedItem = playlist.getItem(position);
                                if (null != selectedItem) {

                                    // Share text for the selected row; the empty check falls back
                                    // to the app name.
                                    String text = buildNowPlayingText(selectedItem);

                                    if (text.length() == 0) {
                                        text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                    }
                                    sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (null != sendIntent) {
                                startActivity(sendIntent);
                            }
                        }
                        break;
                    // Builds a play intent for this position and playlist, wraps it and a playlist
                    // load intent in PendingIntents, and hands them to the cache service to fire
                    // after the download; without a bound cache service the same request is sent
                    // as a DOWNLOAD intent with autoplay on.
                    case 11: {
                        // Download and play
                        if (playlist != null) {
                            AudioItem contextItem = playlist.getItem(position);
                            if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                                // Fresh request codes keep each PendingIntent from matching an
                                // earlier one built for the same intent, since flags are 0.
                                int requestId = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String audioItemTitle = contextItem.title;
                                Intent playIntent = new Intent("com.mivorio.dev614087.app1006563.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", position);
                                playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio566534_PlaylistManager.getActionPrefix());
                                if (audioItemTitle != null && !audioItemTitle.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.TITLE", audioItemTitle);
                                }
                                Intent audioIntent = Audio566534_PlaylistManager.createLoadIntent(this,
                                        "Audio566534_playlist.json");
                                PendingIntent pe = PendingIntent.getService(this, IdGenerator.next(), audioIntent, 0);
                                playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_LOAD_INTENT", pe);
                                PendingIntent pendingService = PendingIntent.getService(this, requestId, playIntent, 0);
                                if (null != pendingService) {
                                    if (cacheService != null) {
                                        cacheService.downloadFile(contextItem.url, false, true, pendingService);
                                    } else {
                                        intent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI",
                                                contextItem.url);
                                        intent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY_INTENT",
                                                pendingService);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                    // Queues a download without playback, through the bound cache service or, if
                    // it is not bound, a DOWNLOAD intent with autoplay off.
                    case 12:
                        if (playlist != null) {
                            AudioItem contextItem = playlist.getItem(position);
                            if (contextItem != null && contextItem.isDownloadable() && !contextItem.type.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(contextItem.url);
                                } else {
                                    intent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", contextItem.url);
                                    intent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem contextItem = playlist.getItem(position);
                            if (contextItem != null) {
                                cacheService.cancelDownload(contextItem.url);
                            }
                        }
                        break;
                    // Both entries start playback of the selected row.
                    case 14:
                    case 15:
                        playTrack(position);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only when the service holds this playlist and the
                    // selected row is its current index; otherwise the entry does nothing.
                    case 16: {
                        // Pause the current track
                        if (audioService != null && playlist != null) {
                            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isCurrent && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                    case 17:
                        // Stop the current track
                        if (audioService != null && playlist != null) {
                            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (isCurrent && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                        break;
                    // For the current row the service is rewound to 0 and the cached size is
                    // reset; for any other row only the size is reset, which needs the cache
                    // service. The list is redrawn only when something was reset.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean deleted = false;
                            if (isCurrent && playlist.isCurrentIndex(position)) {
                                audioService.startPosition = 0;
                                audioService.setAutoStart(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUrl(position), 0);
                                }
                                deleted = true;
                            } else {
                                if (cacheService != null) {
                                    cacheService.setItemSize(playlist.getUrl(position), 0);
                                    deleted = true;
                                }
                            }
                            if (deleted) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the cached file through the bound service or, if it is not bound, a
                    // DELETE intent.
                    case 19:
                        if (playlist != null) {
                            AudioItem contextItem = playlist.getItem(position);
                            if (contextItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(contextItem.url);
                                } else {
                                    intent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", contextItem.url);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                // The track-info entry records the item and shows the progress dialog;
                // onPrepareDialog then starts the lookup for that item.
                AudioItem contextItem = playlist.getItem(position);
                if (contextItem != null) {
                    pendingTrackItem = contextItem;
                    showDialog(DID_TRACK_INFO_PROGRESS);
                }
            }

            // Every group handled above reports the event as consumed, even when a guard skipped
            // the action.
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Order of setup: controls are inflated and wired, the list view is configured, saved state is
     * restored, then the playlist is built from resources or requested from the manager, and
     * finally theme colours are applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio566534_activity_title);

        // The stub is inflated once; NO_ID leaves the inflated root with the id from its own
        // layout, and the stub is hidden if inflation yields nothing.
        ViewStub musicViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicViewStub != null) {
            musicViewStub.setLayoutResource(R.layout.music_controls);
            musicViewStub.setInflatedId(View.NO_ID);
            View musicView = musicViewStub.inflate();
            if (null == musicView) {
                musicViewStub.setVisibility(View.GONE);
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


        // Set up the recycler view
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Assumes the layout contains the recycler view; the adapter is attached later by
        // refreshList once a playlist exists.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }

        boolean haveTrackInfo = false;
        // Saved keys mirror onSaveInstanceState; a restored statusText is shown straight away so
        // the title survives rotation.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            haveTrackInfo = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // AutoPlayTrack defaults to -1, meaning no track should start automatically.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // pendingRefresh always starts false here, so autoplay happens only through autoPlayIndex.
        pendingRefresh = false;
        // When the manager is not already loading or expanding, the activity decides how the
        // playlist is produced.
        if (!Audio566534_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio566534_track_types,
                    R.array.Audio566534_track_files);
            if (playlistExpandable) {
                // Playlist is not static -- load the playlist, reloading it when it is stale
                refreshAvailable = true;
                // One day in milliseconds (60 × 60 × 24 × 1000 = 86,400,000); 0 is passed instead
                // when a track-info dialog is open or a lookup is pending.
                long maxAge = 60 * 60 * 24 * 1000L;
                if (showingTrackInfo || haveTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylistIfStale(maxAge);
            } else {
                // A playlist that needs no expansion is built synchronously from the resource
                // arrays in the fixed folder and shown at once, with the stored shuffle and repeat
                // modes.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio566534/playlist_8";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio566534_track_files,
                        R.array.Audio566534_track_titles, R.array.Audio566534_track_descriptions,
                        R.array.Audio566534_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                // The class name is used as the playlist id, the same id expandPlaylist gives its
                // template.
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList(); // Force UI update
            }
        } else {
            // While the manager is busy the flags come from saved state on recreation, or are
            // recomputed on a first launch; the spinner is shown only while expanding.
            if (savedInstanceState == null) {
                playlistExpandable = refreshAvailable = Playlist.isExpandable(this, R.array.Audio566534_track_types,
                        R.array.Audio566534_track_files);
            }
            if (Audio566534_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }
        // -1 tells applyThemeColors to derive the tints from the toolbar theme rather than a
        // swatch.
        applyThemeColors(-1);
    }

    /**
     * Called by the platform once per dialog id until removeDialog discards the cached dialog;
     * content is filled later in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DID_TRACK_INFO_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner cancels the running lookup and discards this dialog so
                // the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DID_TRACK_INFO_PROGRESS);
                        }
                    }
                });
            }
            break;
            case DID_TRACK_INFO:
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog: for the info dialog each section is shown only when its text is
     * non-empty, and for the progress dialog a lookup task is started for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DID_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or missing title is replaced by the track_has_no_title text; title
                    // is the only section that is never hidden.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Scrolling is posted so it runs after the restored description has been
                        // laid out; an earlier scrollTo would be clamped against the old content
                        // height.
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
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
        } else if (id == DID_TRACK_INFO_PROGRESS) {
            // The lookup depends on the item: live streams use an HTML stats lookup, assets are
            // read from the APK, everything else is read as a stream.
            final AudioItem item = this.pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live-stream URLs are looked up only when they differ from lastBadUrl;
                    // otherwise the dialog opens at once with empty stats.
                    if (isNewTrackInfo(item.url)) {
                        this.pendingTrackItem = item;
                        // The task is handed a callback bound to this activity and the item, which
                        // receives the lookup outcome.
                        AudioLookupCallback callback = new Audio566534$16(this, item);
                        HtmlInfoTask htmlTask = new HtmlInfoTask(callback);
                        infoTask = htmlTask;
                        htmlTask.execute(new String[]{item.url});
                        return;
                    }
                    showTrackInfo(item, StreamStats.empty());
                    return;
                }
                this.pendingTrackItem = item;
                TrackInfoListener callback = new Audio566534$17(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    infoTask = assetTask;
                    try {
                        String location = item.url;
                        // Assets are opened relative to the playlist folder, e.g. folder
                        // "Audio566534/playlist_8" and URL "a.mp3" give
                        // "Audio566534/playlist_8/a.mp3"; a null or empty folder uses the URL
                        // alone.
                        String folder = playlist != null ? playlist.folder : "Audio566534/playlist_8";
                        String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // When the asset cannot be opened the pending state is cleared and a
                        // callback is posted to the UI handler instead of starting a task.
                        e.printStackTrace();
                        infoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio566534$18(this, item));
                        }
                        return;
                    }
                }
                // Non-asset, non-live items are read from their URL in a background stream task.
                StreamInfoTask streamTask = new StreamInfoTask(callback);
                infoTask = streamTask;
                streamTask.execute(new String[]{item.url});
                return;
            }
            // With no pending item, for example after it was cleared, a runnable bound to this
            // activity is posted to the UI handler.
            if (handler != null) {
                handler.post(new Audio566534$19(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is always shown as an icon when enabled; refresh is kept only for manager-built
        // playlists, and a spinner start requested before the menu existed is applied now.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshAvailable) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // Stops any lookup and the blink timer so neither touches views of a destroyed activity.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // eventNeeded marks items handled here; anything left false, including the shuffle
        // entries, is also passed to the parent implementation.
        boolean eventNeeded = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventNeeded = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventNeeded = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventNeeded = true;
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventNeeded = true;
                break;
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                eventNeeded = true;

                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                String nowPlayingText;
                // Prefers the service's now-playing text, skipping the no_track placeholder, and
                // appends the URL of a remote current item; without a service track it describes
                // the playlist's current item, and an empty result falls back to the app name.
                if (audioService != null && audioService.hasTrack()) {
                    nowPlayingText = audioService.getNowPlayingText();
                    String text = "";
                    if (null != nowPlayingText && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        boolean isRemote = currentItem.isRemote();
                        if (isRemote) {
                            if (text.length() > 0) {
                                text += " ";
                            }
                            text += currentItem.url;
                        }
                    }
                    nowPlayingText = text;
                } else if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        nowPlayingText = buildNowPlayingText(currentItem);
                    } else {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = "";
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);

                eventNeeded = true;
            }
            break;
            case R.id.stop:
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                eventNeeded = true;
                break;
        }
        // Items not handled here go to the parent implementation
        return eventNeeded || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saves the scroll position and current track whenever the activity leaves the foreground.
        saveListPosition();
        configChanging = false;
    }

    /**
     * Checks the submenu entry matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (null != item) {
            SubMenu modeMenu = item.getSubMenu();
            if (null != modeMenu) {
                int resId = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        resId = R.id.shuffle_mode_off;
                        break;
                    case SHUFFLE:
                        resId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem modeItem = modeMenu.findItem(resId);
                if (null != modeItem) {
                    modeItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (null != item) {
            SubMenu modeMenu = item.getSubMenu();
            if (null != modeMenu) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem modeItem = modeMenu.findItem(resId);
                if (null != modeItem) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request codes 1 to 3 come from setSoundWithPermission; only a grant sets the sound, but the
     * pending code and position are cleared whatever the result, including for codes passed to the
     * parent.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-built playlists are refreshed: an EXPANDED status triggers a new expansion,
        // and SAVED reloads the file if it is more than a day old.
        if (playlistExpandable) {
            AdHelper.resume();

            PlaylistStatus status = Audio566534_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(60 * 60 * 24 * 1000L);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the flag.
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != pendingTrackItem) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the previous value is kept.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs before binding so the preference is current for this visit.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev614087.app1006563.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006563.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006563.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006563.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006563.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006563.broadcast.ERROR");
            // Receivers are registered with LocalBroadcastManager, so they only see broadcasts
            // sent inside this process.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev614087.app1006563.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Resets or fills the controls now; if the service is not yet bound this shows the stopped
        // state until the connection refreshes again.
        refreshPlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding.
        if (playlistExpandable) {
            if (!Audio566534_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens before the receivers are removed, and both flags are cleared so
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped so later lookups find them again in the current layout.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen; if the permission is now granted
        // the stored sound request continues with the storage check, otherwise it is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Permission granted -- proceed with the pending request
                    if (pendingRequestCode != -1) {
                        if (pendingPosition != -1) {
                            setSoundWithPermission(pendingRequestCode, pendingPosition);
                        }
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Before Android M apps hold the write-settings permission at install time, so no runtime
     * check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true; // no need to ask the user to open Settings
        }
        return Settings.System.canWrite(this);
    }

    /**
     * A device with no TelephonyManager counts as having telephony; only a reported phone type of
     * NONE returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Explains why write-settings access is needed; OK opens the system screen for this package
     * with request code 50, and Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app1006563"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        });
    }

    /**
     * Both buttons use the same click listener, which tells them apart by the button id it
     * receives.
     */
    private void showPermissionDialog(String text, final DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * The view is looked up on first use and then cached; a missing view makes the call a no-op.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setCurrentTime(String time) {

        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Updates the seek bar and current time once a second while the service is playing,
     * rescheduling itself through the seek bar; it stops when playback stops or when the service
     * or seek bar is gone. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null == audioService) {
                return;
            }

            if (null == seekBar) {
                return;
            }

            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String time = TimeFormat.format(position);
                setCurrentTime(time);
            } else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            boolean continueUpdates = audioService.isPlaying();
            if (continueUpdates) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds the same playlist as this activity, whether playing, paused
        // or stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands the manager a template playlist through its static setter, then sends EXPAND with the
     * resource array ids and file name and asks it to save afterwards; the spinner runs until an
     * EXPANDED or ERROR_EXPANDING broadcast or onStop.
     */
    private void expandPlaylist() {
        Intent playlistExpandIntent = new Intent("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio566534_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio566534/playlist_8";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        // The template must be set before the intent is sent, since the manager service is
        // expected to read it when handling EXPAND.
        Audio566534_PlaylistManager.setCurrentPlaylist(builder.build());

        playlistExpandIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio566534_track_files);
        playlistExpandIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio566534_track_titles);
        playlistExpandIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio566534_track_descriptions);
        playlistExpandIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio566534_track_types);
        playlistExpandIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME",
                "Audio566534_playlist.json");
        playlistExpandIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(playlistExpandIntent);
        startRefreshSpinner();
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private int autoPlayIndex = -1;

    /**
     * Creates the adapter on first use or gives the existing one the new playlist, restores the
     * scroll position, then handles a pending autoplay.
     */
    private void refreshList() {
        if (null == recyclerView) {
            return;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (null == adapter) {
            adapter = new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio566534);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean match  = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped or paused on a different
                // playlist, so a track already playing, or paused on this playlist, is not
                // interrupted; the request is discarded either way.
                if (audioService.isStopped()
                        || (audioService.isPaused() && !match))
                {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                pendingRefresh = false;
            } else {
                if (pendingRefresh) {
                    boolean match  = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !match))
                    {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }
        }
    }

    private void restoreListPosition() {
        // getPreferences uses this activity's own preferences file, separate from the shared audio
        // preferences.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (null != preferences) {
            int position = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveListPosition() {
        if (null == layoutManager) {
            return;
        }

        // Stores the first fully visible row, or 0 when none is fully visible, along with the
        // playback state and current index.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (-1 == position) {
            position = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            if (null != editor) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }

    }

    /**
     * The playlist is handed over through the manager's static setter before SAVE is sent, so the
     * service saves this instance.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.action.SAVE",
                null, this, Audio566534_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME",
                "Audio566534_playlist.json");
        Audio566534_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Installs a newly loaded playlist in the service, keeping the service's current track
     * selected in it; a service playing a different playlist is left alone, while a null service
     * playlist lets the new one be installed as is.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // Callers have already set playlist to newPlaylist, so an identical service
                // playlist needs no index search.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current; otherwise the item is searched for, first as an item,
                    // then by URL.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, e.g. -1 when the track was
                    // not found, leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Sets repeat mode on the service and the local playlist, updates the icon and stores the mode
     * under REPEAT_MODE; the message is toasted only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String s) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (s != null && s.length() > 0) {
            showToast(s);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS
     * the plain icon active.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);

        if (null != repeatView) {
            int tint;
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = inactiveTint;
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = activeTint;
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = activeTint;
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * A swatch of -1 derives the active tint as the contrast colour of the toolbar theme
     * background, otherwise the swatch is used; the inactive tint is the theme's secondary text
     * colour, falling back to the active tint.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarAttrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (0 != toolbarAttrId) {
                int toolbarTheme = ThemeUtils.getThemeBackgroundColor(this, toolbarAttrId);
                activeTint = ThemeUtils.contrastColor(toolbarTheme);
            }
        } else {
            activeTint = swatchColor;
        }

        inactiveTint = activeTint;
        int toolbarAttrId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (0 != toolbarAttrId) {
            int toolbarTheme = ThemeUtils.getThemeBackgroundColor(this, toolbarAttrId);
            inactiveTint = ThemeUtils.getSecondaryTextColor(toolbarTheme, activeTint);
        }

        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (null != titleTextView) {
            titleTextView.setTextColor(activeTint);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeTint);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start inactive here; updateShuffleIcon and updateRepeatIcon switch
        // them to active when a mode is on.
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffleView) {
            shuffleView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatView) {
            repeatView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeTint);
        }

    }

    private void setTrackTitle(String title) {
        // The text is recorded even when the view is missing, so it is still saved and restored
        // with the instance state.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Without a refresh item the request stays in refreshSpinning and onCreateOptionsMenu starts
     * the spinner once the item exists.
     */
    private void startRefreshSpinner() {
        refreshSpinning = true;
        if (null != refreshItem) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        }
    }

    private void stopRefreshSpinner() {
        if (null != refreshItem) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Re-finds the seek bar and, when the service holds this playlist, enables it, fills duration,
     * position and title from the service and starts the progress updates; otherwise every control
     * is reset to the no-track state.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is shown yet or the
                    // placeholder is shown, so a receiver-set message is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    int duration = audioService.getDuration();
                    String maxTime = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTime(maxTime);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service holds this playlist;
                // programmatic setProgress calls pass fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            String time = TimeFormat.format(progress);
                            setCurrentTime(time);
                        }
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Also stops the blink so the current-time view is left visible in the stopped
                // state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopStatusBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void startStatusBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopStatusBlink() {
        // The view is forced visible after stopping, since the timer may have left it hidden.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing counts only when the service holds this playlist; exactly one of the play and
        // pause buttons is shown.
        isPlaying = isPlaying && isCurrentPlaylistPlaying();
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
     * Selects the index locally, then, if the adapter has an item there and a service is bound,
     * hands the playlist to the service and sends its play action with that index.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Clearing titleView makes setTrackTitle look the view up again on the next call.
            titleView = null;
            // If the connection is not yet complete, binding with the play intent lets
            // onServiceConnected refresh the controls later.
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored while the service holds a different playlist, so another
            // list's playback never changes these controls.
            if (!isCurrentPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev614087.app1006563.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);

                // The state extra must be a PlaybackState constant name; Enum.valueOf throws for a
                // missing or unknown value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // While preparing the pause button is shown early and the position reset, so
                    // the controls react before audio starts.
                    case Preparing: {
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Paused: {
                        updatePlayPauseButtons(false);

                        // Blink the current time view while paused
                        startStatusBlink();
                    }
                    break;
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);

                        // Stop blinking the current time view
                        stopStatusBlink();
                    }
                    break;
                    // The title is cleared unless it already shows the placeholder.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopStatusBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    default:
                        break;
                }
                // Every state change redraws the list so row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app1006563.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev614087.app1006563.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = TimeFormat.format(position);
                    setCurrentTime(time);
                }
            } else if ("com.mivorio.dev614087.app1006563.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.NOW_PLAYING_TEXT");
                // An empty text shows the placeholder; when the service is stopped and a real
                // title is on screen the text is cleared instead.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev614087.app1006563.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev614087.app1006563.broadcast.ERROR".equals(action)) {
                // Errors replace the title with the message; a missing message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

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

    /**
     * Applies playlists produced by the playlist manager: LOADED and EXPANDED adopt the manager's
     * current playlist, NOT_LOADED starts an expansion, and ERROR stops the spinner when expansion
     * failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean forceRestart;
            if ("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service's
                // playlist with the previous local one; when true the service is given the new
                // playlist again after the sync.
                forceRestart = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The stored repeat and shuffle modes override whatever the loaded playlist
                // carries.
                Playlist loadedPlaylist = Audio566534_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Saves the loaded playlist back through the manager; EXPANDED skips this
                    // because the expand request already asked the manager to save.
                    savePlaylist();

                    if (forceRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null) {
                        if (isCurrentPlaylistPlaying()) {
                            switch (audioService.getState()) {
                                case Paused:
                                    // Blink the current time view while paused
                                    startStatusBlink();
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is rebuilt by expansion, which also starts
                // the spinner.
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                forceRestart = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio566534_PlaylistManager.getCurrentPlaylist();
                if (null != loadedPlaylist) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (forceRestart) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to give back.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev614087.app1006563.Audio566534.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent
                        .getStringExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.STATUS");
                if (null != statusString) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    private boolean isNewTrackInfo(String url) {
        // A null URL never counts as new, so live items without a URL get empty stats rather than
        // a lookup.
        return url != null &&
                !url.equals(lastBadUrl);
    }

    private int lastRotation = -1;


}

package com.mivorio.dev614087.app1006563;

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
 * Registers itself as the click listener for the control bar buttons and as the PlaylistAdapter
 * row click and context menu listener, so onClick, onItemClick and onCreateContextMenu all arrive
 * in this class.
 */
public class Audio566531 extends MivorioActivity implements View.OnClickListener,PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds -1 until onCreate resolves the app name string through AppInfo; both share actions use
     * it to build fallback text when no track text is available.
     */
    int appNameRes = -1;
    /**
     * These codes serve both as permission request codes and as selectors in applyWithPermission
     * and onRequestPermissionsResult for the ringtone, notification and alarm sound types.
     */
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_CHANGE_NOTIFICATION = 2;
    private static final int REQUEST_CHANGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone request that was waiting for that right.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;
    /**
     * -1 in both fields means no ringtone request is waiting; they are filled before any
     * permission prompt and reset to -1 on cancel, denial or completion.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    /**
     * When true, track 0 is started once both the playlist and the bound service exist; onCreate
     * sets it false and the auto-play paths reset it after use.
     */
    private boolean needsAutoPlay;
    private static boolean defaultEnabled = true;
    /**
     * Null until the playlist is built or delivered by the playlist manager; onServiceConnected
     * may replace it with the service's own instance when both describe the same list.
     */
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private Toast toast = null;
    /**
     * This starting tint remains in effect when applyToolbarTheme receives -1 and no toolbar theme
     * attribute resolves.
     */
    private int tintColor = -536870913;
    private int tintColorInactive = -536870913;
    private int musicControlsColor;
    private boolean cacheBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioCacheControl playbackSession;
    /**
     * serviceBound follows the connection callbacks, while bindRequested is set as soon as
     * bindService is called; together they stop onStart from binding twice and tell onStop whether
     * unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Set when the refresh spinner was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then expands the item, and the flag survives recreation through the
     * saved instance state.
     */
    private boolean startProgressWhenReady;
    /**
     * True only for expandable playlists; otherwise onCreateOptionsMenu removes the refresh item
     * from the menu.
     */
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private boolean paused;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean playlistExpandable;
    private boolean timeVisible = false;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    /**
     * Created on the thread that constructs the activity, so posted runnables such as the dialog
     * work in showTrackInfo and the track info fallback tasks run on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; consumed once
     * by onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Mirrors the text last set on the title view; it survives recreation and is compared with the
     * no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    /**
     * True while the track info dialog with id 2 is shown; its OK and cancel handlers clear it,
     * and onCreate restores it from saved state.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    private View trackInfoView;
    /**
     * Track whose info is being fetched behind progress dialog 3; saved as a Parcelable so a
     * recreated activity can restart the lookup.
     */
    AudioItem gettingTrackItem;
    InfoTask infoTask;
    /**
     * Compared by isNewUrl to skip the HTML lookup for a stream URL that matches it; saved under
     * the LastBad7Html key. Being volatile, a value written on another thread becomes visible to
     * the main thread.
     */
    volatile String lastBadUrl;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service whose get() can give null, which is
            // why the following code tests audioService before each use.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before any playlist handling so the seek bar and buttons
            // reflect the service state even when no playlist is loaded yet.
            updateControls();
            // A service already paused on this list restarts the blinking current time, matching
            // what the Paused broadcast does.
            if(null != audioService && isCurrentPlaylistPlaying()) {
                if(audioService.getState() == AudioService.PlaybackState.Paused) {
                    if(null != timeBlinker) timeBlinker.start();
                }
            }
            // If the service holds a non-empty copy of the same list, that instance is adopted so
            // the rows show its current index and state; if the service is empty, this list is
            // handed to it. A service playing a different non-empty list is left alone. In both
            // handled cases startPosition 0 and setAutoStart(false) mean binding does not begin
            // playback by itself.
            if (playlist != null && null != audioService) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (null != servicePlaylist && 0 != servicePlaylist.size()) {
                    if(playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (null != adapter)
                            adapter.setPlaylist(servicePlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the intent wins over the generic auto-play of track 0;
                // both flags are cleared so refreshList does not start the track a second time.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsAutoPlay = false;
                } else if(needsAutoPlay) {
                    playTrack(0);
                    needsAutoPlay = false;
                }
            }
            // Indicators are redrawn from the saved modes, since they may have been drawn before
            // the tint colors or the service were available.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // drops it.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is named before mergeAndDeleteFile is called with the
            // activity-specific file name.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDeleteFile("Audio566531_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playbackSession = null;
        }
    };
    /**
     * Each tick flips the current time label between visible and invisible; Paused states start
     * it, and resetTimeBlink stops it and leaves the label visible.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(null == currentTimeView) return;
            currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
            timeVisible = !timeVisible;
        }
    });
    /**
     * Reschedules itself every 1000 ms through the seek bar while the service is playing, and
     * stops rescheduling once playback halts or onStop has cleared seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (null == seekBar) return;

            int time = audioService.getPosition();
            if (-1 != time) {
                seekBar.setProgress(time);
                setCurrentTime(TimeFormat.format(time));
            } else {
                seekBar.setProgress(time);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll position. A pending auto-play starts only if the service is stopped, or paused
     * on a different list, so reopening a screen whose list is already playing does not restart
     * it. For example, with autoPlayTrack 3 and the service playing this same list, nothing is
     * played but autoPlayTrack is still reset to -1.
     */
    private void refreshList() {
        if (null == recyclerView) return;

        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio566531));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (null != adapter)
                adapter.setPlaylist(playlist);
        }
        restoreScrollPosition();
        // The adapter may receive a null playlist; auto-play waits until both the playlist and the
        // service exist.
        if (null == playlist) return;
        if (null == audioService) return;

        if(autoPlayTrack >= 0) {
            // Track requested by the launching intent
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                playTrack(autoPlayTrack);
            autoPlayTrack = -1;
        } else if(needsAutoPlay){
            boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
            if(audioService.isStopped() || (audioService.isPaused() && ! samePlaylist))
                playTrack(0);
        } else {
            // With nothing pending there is no flag to reset, so the method ends here.
            return;
        }
        needsAutoPlay = false;
    }

    /**
     * Builds "title (album, artist, year)" keeping only non-empty parts, appends the URL for
     * remote items, falls back to the URL when the title is empty, and wraps the result in the
     * listening_to string. For example, title Song with no album, artist B and year Y gives "Song
     * (B, Y)"; a null item still yields listening_to with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (null != item) {
            String title = item.title;
            if (null != title && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = (null != album && album.length() > 0);
                boolean hasArtist = (null != artist && artist.length() > 0);
                boolean hasYear = (null != year && year.length() > 0);

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) title += " ";
                    title += item.url;
                }
                nowPlaying = title;
            } else {
                String fileName = item.url;
                if (null != fileName && fileName.length() > 0)
                    nowPlaying = item.url;
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    /**
     * A named preferences file for repeat and shuffle modes, separate from the activity-private
     * getPreferences file that holds the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app1006563.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved mode wins. Because loadSavedRepeatMode returns OFF as the default whenever
     * preferences exist, the playlist and service fallbacks apply only when getSharedPreferences
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = loadSavedRepeatMode();
        if (null == repeat) {
            if(null != playlist) repeat = playlist.repeatMode;
            else if(null != audioService) repeat = audioService.getRepeatMode();
            else repeat = Playlist.RepeatMode.OFF;
        }
        return repeat;
    }

    /**
     * Same precedence as getRepeatMode, with SEQUENTIAL as the stored default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffle = loadSavedShuffleMode();
        if (null == shuffle) {
            if(null != playlist) shuffle = playlist.shuffleMode;
            else if(null != audioService) shuffle = audioService.getShuffleMode();
            else shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        // valueOf throws IllegalArgumentException if the stored string names no RepeatMode
        // constant.
        if (prefs != null)
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        else
            return null;
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        // As with REPEAT_MODE, a stored PLAYLIST_MODE string matching no ShuffleMode constant
        // makes valueOf throw.
        if (prefs != null)
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            return null;
    }

    /**
     * The request code and track index are stored before asking, because the permission result
     * arrives later in onRequestPermissionsResult, which reads pendingPosition. requestCode is
     * both the permission request code and the selector of the ringtone type.
     */
    private void applyWithPermission(int requestCode, int menuItemId) {
        pendingRequestCode = requestCode;
        pendingPosition = menuItemId;

        int permissionGranted = ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Without the storage permission the request is deferred: if Android wants a rationale, a
        // confirm dialog asks first and its OK button requests the permission, while Cancel or
        // dismissal clears the pending fields; otherwise the system prompt is shown directly.
        // Either way the outcome arrives in onRequestPermissionsResult.
        if (permissionGranted != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user asynchronously and re-try the request
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode is read when the user answers, which
                                        // equals requestCode unless another request replaced it
                                        // while the dialog was open.
                                        ActivityCompat.requestPermissions(Audio566531.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });

            } else {
                // Request the permission
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // The permission is already held, so the sound is set at once; an unknown code sets
            // nothing, and the pending fields are cleared in either case.
            switch (requestCode) {
                case REQUEST_WRITE_RINGTONE:
                    setRingtone(menuItemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CHANGE_NOTIFICATION:
                    setRingtone(menuItemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CHANGE_ALARM:
                    setRingtone(menuItemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Stores the request, then asks for confirmation before opening the system screen that lets
     * this package modify system settings. Its result comes back to onActivityResult with
     * REQUEST_WRITE_SETTINGS_PERMISSION, which checks canWriteSettings again and continues into
     * applyWithPermission.
     */
    private void requestWriteSettingsPermission(int requestCode, int menuItemId) {
        pendingRequestCode = requestCode;
        pendingPosition = menuItemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI makes the settings screen open on this app's own
                                // entry rather than a list of apps.
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app1006563"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON, passing maxAge in
     * milliseconds; callers use 86400000 (24 hours) or 0. The answer comes back as a
     * PlaylistManagerReceiver broadcast.
     */
    private void loadPlaylistService(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev614087.app1006563.Audio566531.PlaylistManager.action.LOAD", null, this,
                Audio566531_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", "Audio566531_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Applies the mode to both the displayed list and the service's list, shuffling when shuffle
     * is turned on. The service's list is reshuffled only if it does not hold the same tracks as
     * this one, so a list shared by both is shuffled just once. The mode is then stored with
     * commit, which writes synchronously, and the toast appears only for a non-empty msg, so menu
     * selections passing null stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (null != playlist) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist newPlaylist = null;
        if(null != audioService) newPlaylist = audioService.getPlaylist();
        if(null != newPlaylist){
            newPlaylist.shuffleMode = mode;
            boolean regenerate = mode == Playlist.ShuffleMode.SHUFFLE &&
                    (null != playlist ? ! newPlaylist.hasSameTracks(playlist) : true);
            if(regenerate)
                newPlaylist.shuffle();
        }

        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != msg && msg.length() > 0) showToast(msg);
    }

    /**
     * Enabled repeat modes draw in tintColor. OFF uses tintColorInactive, which applyToolbarTheme
     * takes from the toolbar theme's secondary text color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            int indicatorColor = tintColor;

            switch (mode) {
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorColor = tintColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorColor = tintColor;
                    break;
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = tintColorInactive;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorColor = tintColorInactive;
                    break;
            }

            // The color chosen in the switch is applied once after it in SRC_IN mode, so the icon
            // keeps its shape and is filled with that color.
            repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first so playback follows the new mode, then the local list, the
     * indicator and the stored preference are updated.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if(null != audioService) audioService.setRepeatMode(mode);
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (null != msg && msg.length() > 0) showToast(msg);
    }

    /**
     * Tests list identity through isSamePlaylist, not playback, so it is true whether the service
     * is playing, paused or stopped, as long as it holds this list. Most control updates are gated
     * on it.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (null != audioService && null != playlist && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * A color of -1 means derive it from the toolbar theme. If that theme attribute is absent,
     * tintColor keeps its previous value. tintColorInactive starts equal to tintColor and becomes
     * the theme's secondary text color when a theme exists.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (0 != toolbarTheme) {
                color = ThemeUtils.contrastColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme));
                tintColor = color;
            }
        } else tintColor = color;

        // The inactive tint starts equal to the active one so it has a value even without a
        // toolbar theme.
        tintColorInactive = tintColor;
        final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (0 != toolbarTheme) {
            tintColorInactive = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarTheme), tintColor);
        }
        // Transport buttons, the title and the time labels take the active tint, while shuffle and
        // repeat take the inactive one until updateShuffleIndicator and updateRepeatIndicator
        // recolor them by mode.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (null != play) {
            play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (null != pause) {
            pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (null != text) {
            text.setTextColor(tintColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (null != currentTime) {
            currentTime.setTextColor(tintColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (null != prev) {
            prev.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (null != next) {
            next.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffle) {
            shuffle.setColorFilter(tintColorInactive, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            repeat.setColorFilter(tintColorInactive, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (null != totalTime) {
            totalTime.setTextColor(tintColor);
        }
    }

    /**
     * The service's playing flag is shown only when this list is the service's list; exactly one
     * of play and pause is visible, and the buttons are looked up lazily in case the fields are
     * still empty.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isCurrentPlaylistPlaying(); // only show playing if this list is playing
        if(null == playButton)
            playButton = (ImageButton)findViewById(R.id.play);
        if(null != playButton) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(null == pauseButton)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(null != pauseButton) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the text of one still on screen
     * instead of queueing behind it.
     */
    private void showToast(String message) {
        if (null != message && message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stops the pause blink and forces the label visible, since the blinker may have stopped in
     * its hidden phase.
     */
    private void resetTimeBlink() {
        if(null != timeBlinker && null != currentTimeView) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 the write-settings right comes with installation, so true is returned; from
     * API 23 Settings.System.canWrite reports the user's choice.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns false,
     * which keeps the ringtone option off devices without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (null == tm || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    //////////////////////////////////////////////////////////////////
    //**                                                          **
    //**             Begin MivorioActivity Properties             **
    //**                                                          **
    //////////////////////////////////////////////////////////////////

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio566531_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Puts a playlist built with this folder, id and the current modes into the manager's static
     * slot, then starts the EXPAND action with the resource ids of the track arrays. The slot is
     * filled before startService so the service finds it when it runs. SAVE_AFTER_EXPANDING asks
     * the manager to write the JSON afterwards, and the refresh spinner shows until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app1006563.Audio566531.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                Audio566531_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = "Audio566531/playlist_6";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio566531_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILES_RES_ID", R.array.Audio566531_track_files);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566531_track_titles);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566531_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566531_track_types);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", "Audio566531_playlist.json");
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write-settings screen resumes the stored request only if the right
        // was granted and both pending fields are set; otherwise the request is dropped.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS_PERMISSION:
                if (canWriteSettings()) {
                    if(pendingRequestCode != -1 && pendingPosition != -1) {
                        applyWithPermission(pendingRequestCode, pendingPosition);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Ads load into the contentAdLayout container here, after a delay, as they also do at the
        // end of onCreate.
        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ll);
    }

    /**
     * Runs on every showDialog. For id 2 it copies the trackInfo fields into the inflated view,
     * hiding a section's heading, divider and text when its field is null or empty. For id 3 it
     * starts the background lookup that later calls showTrackInfo or a fallback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && null !=  trackInfoView) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (null != title) {
                    title.setText(null != trackInfoTitle && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if(null == trackInfoArtist || trackInfoArtist.length() <= 0) {
                    if(null != artistHeading) artistHeading.setVisibility(View.GONE);
                    if(null != artistLine) artistLine.setVisibility(View.GONE);
                    if(null != artist) artist.setVisibility(View.GONE);
                } else {
                    if(null != artistHeading) artistHeading.setVisibility(View.VISIBLE);
                    if(null != artistLine) artistLine.setVisibility(View.VISIBLE);
                    if(null != artist) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if(null == trackInfoAlbum|| trackInfoAlbum.length() <= 0) {
                    if(null != albumHeading) albumHeading.setVisibility(View.GONE);
                    if(null != albumLine) albumLine.setVisibility(View.GONE);
                    if(null != album) album.setVisibility(View.GONE);
                } else {
                    if(null != albumHeading) albumHeading.setVisibility(View.VISIBLE);
                    if(null != albumLine) albumLine.setVisibility(View.VISIBLE);
                    if(null != album) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if(null == trackInfoYear|| trackInfoYear.length() <= 0) {
                    if(null != yearHeading) yearHeading.setVisibility(View.GONE);
                    if(null != yearLine) yearLine.setVisibility(View.GONE);
                    if(null != year) year.setVisibility(View.GONE);
                } else {
                    if(null != yearHeading) yearHeading.setVisibility(View.VISIBLE);
                    if(null != yearLine) yearLine.setVisibility(View.VISIBLE);
                    if(null != year) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if(null == trackInfoShoutcast|| trackInfoShoutcast.length() <= 0) {
                    if(null != shoutcastHeading) shoutcastHeading.setVisibility(View.GONE);
                    if(null != shoutcastLine) shoutcastLine.setVisibility(View.GONE);
                    if(null != shoutcast) shoutcast.setVisibility(View.GONE);
                } else {
                    if(null != shoutcastHeading) shoutcastHeading.setVisibility(View.VISIBLE);
                    if(null != shoutcastLine) shoutcastLine.setVisibility(View.VISIBLE);
                    if(null != shoutcast) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if(null == trackInfoDescription|| trackInfoDescription.length() <= 0) {
                    if(null != descriptionHeading) descriptionHeading.setVisibility(View.GONE);
                    if(null != descriptionLine) descriptionLine.setVisibility(View.GONE);
                    if(null != description) description.setVisibility(View.GONE);
                } else {
                    if(null != descriptionHeading) descriptionHeading.setVisibility(View.VISIBLE);
                    if(null != descriptionLine) descriptionLine.setVisibility(View.VISIBLE);
                    if(null != description) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if(null != scrollView) {
                            // Posting defers the scroll until after layout, so the restored
                            // trackInfoScrollY applies to the measured content.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            final AudioItem itemToGet = gettingTrackItem;

            if (null != itemToGet) {
                if (itemToGet.type.isLiveStream()) {
                    // A live stream whose URL equals lastBadUrl skips the HTML lookup and shows
                    // the dialog with empty stream info.
                    if(isNewUrl(itemToGet.url)) {
                        gettingTrackItem = itemToGet;
                        AudioLookupListener lookupListener = new AudioLookupListener(this, itemToGet);
                        HtmlInfoTask task = new HtmlInfoTask(lookupListener);
                        infoTask = task;
                        task.execute(itemToGet.url);
                    } else {
                        showTrackInfo(itemToGet, StreamStats.empty());
                    }
                } else {
                    // Non-live tracks read their metadata with AssetInfoTask when bundled as
                    // assets and with StreamInfoTask otherwise, both reporting to a
                    // TrackInfoCallback for this item.
                    gettingTrackItem = itemToGet;
                    TrackInfoCallback callback = new TrackInfoCallback(this, itemToGet);
                    if (itemToGet.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;

                        try {
                            String filename = itemToGet.url;
                            // The asset path joins folder and file name: folder
                            // Audio566531/playlist_6 with url a.mp3 gives
                            // Audio566531/playlist_6/a.mp3, while a null or empty folder leaves
                            // the bare file name.
                            String folder = playlist != null ? playlist.folder : "Audio566531/playlist_6";
                            String path;
                            if(null == folder || "".equals(folder))
                                path = filename;
                            else
                                path = folder + "/" + filename;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            gettingTrackItem = null;
                            if (null != handler) handler.post(new TrackInfoFallbackTask(this, itemToGet));
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(itemToGet.url);
                    }
                }
            } else {
                // Without a target item the error task is posted instead of a lookup.
                if (null != handler) handler.post(new TrackInfoErrorTask(this));
            }
        }
    }

    /**
     * Dialog 2 inflates the track info view and keeps it in trackInfoView so onPrepareDialog can
     * fill it and onSaveInstanceState can read its scroll offset. Dialog 3 is an indeterminate
     * progress dialog shown during a lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup and calls removeDialog so the next
                        // showDialog(3) builds and prepares a fresh dialog; with no task running
                        // the dialog just closes.
                        if (null != infoTask) {
                            infoTask.cancel(true);
                            infoTask = null;
                            gettingTrackItem = null;
                            removeDialog(3);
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

    /**
     * Checks the submenu entry that matches the current modes each time the menu is about to show,
     * so the radio state follows changes made with the indicator buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleMenuItem) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (null != shuffleMenu) {
                Playlist.ShuffleMode playMode = getShuffleMode();
                int modeMenuId = playMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem item = shuffleMenu.findItem(modeMenuId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatMenuItem) {
            final SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (null != repeatMenu) {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int repeatMenuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        repeatMenuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = repeatMenu.findItem(repeatMenuId);
                if (null != item) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the toolbar as an icon when sharing is enabled and removed
        // otherwise.
        if(shareMenuEnabled) {
            final MenuItem share = menu.findItem(R.id.share);
            if (null != share) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (null != share) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when a refreshable playlist exists; a spinner requested
        // earlier through showRefreshAction is started now that the item can be found.
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The share text prefers the service's now-playing text, skipping the no_track
            // placeholder text, and appends the URL for remote items; otherwise it uses the list's
            // current item, and finally a listening_to line with the app name.
            case R.id.share: {
                String fragment = "";
                if(null != audioService && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if(null != nowPlaying && nowPlaying.length() > 0 && ! nowPlaying.equals(getString(R.string.no_track)))
                        fragment = getString(R.string.listening_to, nowPlaying);

                    AudioItem current = audioService.getCurrentItem();
                    if(null != current) {
                        if(current.isRemote()) {
                            if(fragment.length() > 0) fragment += " ";
                            fragment += current.url;
                        }
                    }
                } else if(null != playlist && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    fragment = buildNowPlayingText(currentItem);
                }
                if(fragment.length() == 0)
                    fragment = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, fragment);
                startActivity(shareIntent);
            }
            handled = true;
            break;
            // Shuffle choices leave handled false, so super.onOptionsItemSelected is also
            // consulted for them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Repeat choices take effect only once a playlist exists; without one the item is
            // passed on to super.
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Shows the no_current_track message unconditionally.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can return to it once the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if(null != audioService) {
                    // Stop reaches the service as a start intent carrying its stop action rather
                    // than as a direct call.
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Grants for codes 1 to 3 set the matching sound for pendingPosition; an empty result array
     * means the prompt was cancelled. The pending fields are cleared afterwards in every branch,
     * including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;
            case REQUEST_CHANGE_NOTIFICATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;
            case REQUEST_CHANGE_ALARM: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
            }
            break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads listIndex from the activity-private preferences, defaulting to 0, and scrolls the list
     * there.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (null != preferences) {
            final int index = preferences.getInt("listIndex", 0);
            if (null != layoutManager) layoutManager.scrollToPosition(index);
        }
    }

    private void saveScrollPosition() {
        if(null == layoutManager) return;
        // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, which is
        // stored as 0.
        final int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        int storeIndex = (-1 != index ? index : 0);

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (null != prefs) {
            SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putInt("listIndex", storeIndex);

                if (null != playlist) {
                    // The playlist's playback state and current index are stored alongside the
                    // scroll index in the same commit.
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    /**
     * A primaryColor of -1 means no swatch color, so the control bar keeps its background; the
     * text color passes to applyToolbarTheme, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryTextColor) {
        if (-1 != primaryColor) {
            musicControlsColor = primaryColor;
            LinearLayout musicOverlay = (LinearLayout) findViewById(R.id.music_controls);
            if (null != musicOverlay) {
                musicOverlay.setBackgroundColor(musicControlsColor);
            }
        }
        applyToolbarTheme(primaryTextColor);
    }

    //////////////////////////////////////////////////////////////////
    //**                                                          **
    //**             End MivorioActivity Properties               **
    //**                                                          **
    //////////////////////////////////////////////////////////////////

    /**
     * Processes the ringtone menu selection by looking up the audio track and passing it to
     * SetRingtoneService.
     *
     * @param menuItemId the menu item selected
     */
    private void setRingtone(int menuItemId, int ringtoneType) {
        // Checks run in order: mounted storage, a playlist, a valid index, a non-live track, then
        // telephony, which only the ringtone type needs. The track, folder and type go to
        // SetRingtoneService, and each failing check shows its own toast.
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem track = (playlist.isValidIndex(menuItemId) ? playlist.getItem(menuItemId) : null);

                if (null != track) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if(hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the lookup state at once, then posts the UI work to the handler so it runs on the
     * activity's thread. The trackInfo fields are filled before showDialog(2) because
     * onPrepareDialog reads them, and stream stats are used only when info is not the
     * StreamStats.empty() instance.
     */
    void showTrackInfo(final AudioItem item, final StreamStats info) {
        infoTask = null;
        gettingTrackItem = null;

        if (null != handler) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                if (null != info && info != StreamStats.empty()) {
                    String endLine = System.getProperty("line.separator");
                    // With a song title the dialog title becomes the track title, a blank line and
                    // the song: track Radio with song Tune gives Radio, line break, line break,
                    // Tune.
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + endLine + endLine + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // A non-zero status reads as online; the listener counts and bitrate each fill
                    // one line of the stream section.
                    String onlineStatus = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                    String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                    String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
                    String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
                    String bitRate = getString(R.string.metadata_bitrate, info.bitrate);

                    String streamInfo = onlineStatus + endLine +
                            currentListeners + endLine +
                            peakListeners + endLine +
                            maxListeners + endLine +
                            bitRate;

                    trackInfoShoutcast = streamInfo;
                } else {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                // Artist, album and year are cleared so values from an earlier track do not show;
                // the description comes from the playlist item and the scroll starts at the top.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(2);
                isNewUrl(item.url);
            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if(playlistExpandable && ! Audio566531_PlaylistManager.isSaving(this))
            savePlaylist();
        if(null != cacheSyncTask) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds only when a bind was made or requested, and clears both flags so the next
        // onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Receivers are unregistered and their fields nulled; onStart registers new ones when it
        // finds the fields null.
        if (null != audioServiceReceiver) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != setRingtoneReceiver) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (null != playlistManagerReceiver) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing seekBar stops progressUpdater from rescheduling until updateControls looks the
        // bar up again, and clearing titleView lets updateControls set the title afresh.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * These setters look their views up lazily, since the fields are nulled in onStop or may be
     * absent from the layout.
     */
    private void setTotalTime(String timeText) {
        if (null == totalTimeView) totalTimeView = (TextView) findViewById(R.id.time_total);
        if (null != totalTimeView) totalTimeView.setText(timeText);
    }

    private void setCurrentTime(String timeText) {
        if(null == currentTimeView) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (null != currentTimeView) currentTimeView.setText(timeText);
    }

    private void setTrackTitle(String title) {
        statusText = title;
        if (null == titleView) titleView = (TextView) findViewById(R.id.track_title);
        if (null != titleView) titleView.setText(title);
    }

    /**
     * The current playlist goes into the manager's static slot before the SAVE intent starts, and
     * the manager writes it to the playlist JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app1006563.Audio566531.PlaylistManager.action.SAVE", null, this,
                Audio566531_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", "Audio566531_playlist.json");
        Audio566531_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * If the refresh item does not exist yet, the request is remembered in startProgressWhenReady
     * for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll position is saved on every pause so refreshList can restore it later.
        saveScrollPosition();

        paused = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return from the background an expandable playlist is brought up to date from the
        // manager's status: EXPANDED triggers a fresh expansion, SAVED reloads the file with a
        // 24-hour max age, and any other status does nothing.
        if(playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio566531_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylistService(86400000L);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set true when the system retains a non-configuration instance; onPause sets it back to
        // false.
        paused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The info dialog's scroll offset is captured only while that dialog is shown; every key
     * written here is read back in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (null != gettingTrackItem) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if(showingTrackInfo && null != trackInfoView) {
            View content = trackInfoView.findViewById(R.id.scrollview);
            if(null != content) {
                trackInfoScrollY = content.getScrollY();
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

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read again on each start so a changed preference takes effect.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action and BIND_AUTO_CREATE, creating the service if needed;
        // onServiceConnected completes the setup asynchronously.
        if(!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.mivorio.dev614087.app1006563.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, so a start without an
        // intervening stop registers no duplicates. LocalBroadcastManager delivers only broadcasts
        // sent within this process.
        if(null == audioServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1006563.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(null != audioServiceReceiver)
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if(null == setRingtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if(null != setRingtoneReceiver)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
        if(null == playlistManagerReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev614087.app1006563.Audio566531.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.Audio566531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.Audio566531.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.Audio566531.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.Audio566531.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(null != playlistManagerReceiver)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Controls refresh at once; before the connection arrives they show the idle state unless
        // an earlier service reference remains.
        updateControls();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here because onStart, which runs after onCreate, uses it to register the receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio566531_activity_title);

        // The control bar comes from a ViewStub inflated with the music_controls layout; NO_ID
        // leaves the inflated root with the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (null != viewStub) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (null == viewStub.inflate())
                viewStub.setVisibility(View.GONE);
        }

        if(null == playButton) playButton = (ImageButton) findViewById(R.id.play);
        if(null != playButton)
            playButton.setOnClickListener(Audio566531.this);

        if(null == pauseButton) pauseButton = (ImageButton) findViewById(R.id.pause);
        if(null != pauseButton)
            pauseButton.setOnClickListener(Audio566531.this);

        final ImageButton stopButton = (ImageButton) findViewById(R.id.prev);
        if(null != stopButton)
            stopButton.setOnClickListener(this);

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if(null != nextButton)
            nextButton.setOnClickListener(this);

        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if(null != shuffleButton)
            shuffleButton.setOnClickListener(this);

        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if(null != repeatButton)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not alter its own size,
        // so it can skip relayout of itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(Audio566531.this);
        }
        boolean showingInfo = false;
        // Saved state restores the info dialog fields, lastBadUrl and the refresh flags; a pending
        // lookup item alone also counts as showing info, which makes the playlist reload use max
        // age 0.
        if(null != savedInstanceState) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;

            lastBadUrl = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(null != gettingTrackItem) showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if(null != statusText) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(null != intent) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        needsAutoPlay = false;
        // When the manager is not already loading, an expandable playlist is requested from it,
        // with max age 0 while info is being shown and 24 hours otherwise, and the list arrives
        // later by broadcast. A fixed playlist is built from the four resource arrays and shown at
        // once; its auto-play waits for the service connection.
        if(!Audio566531_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio566531_track_types, R.array.Audio566531_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistService(showingInfo || showingTrackInfo ? 0L : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio566531/playlist_6";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(Audio566531.this,
                        R.array.Audio566531_track_files, R.array.Audio566531_track_titles,
                        R.array.Audio566531_track_descriptions, R.array.Audio566531_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.id = getClass().getName();

                playlist = trackBuilder.build();

                refreshList();
            }

        } else {
            // A load already in progress will broadcast its result; on a fresh start only the
            // expandability flags are recomputed, and the spinner is shown if the manager is
            // expanding.
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio566531_track_types, R.array.Audio566531_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio566531_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, ll);

        // lastRotation records the display rotation at creation.
        WindowManager mgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = mgr.getDefaultDisplay();
        if (null != display) {
            lastRotation = display.getRotation();
        }

        // -1 derives the tint colors from the toolbar theme until onToolbarSwatchReady supplies a
        // color.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDestroy() {
        // A running info lookup is cancelled and the blinker stopped before the activity goes
        // away; audioService is dropped so nothing reaches the service through this instance
        // afterwards.
        if(null != infoTask) {
            infoTask.cancel(true);
            infoTask = null;
        }
        gettingTrackItem = null;
        if(null != timeBlinker) {
            timeBlinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * A null URL is never new, and only a URL differing from lastBadUrl is.
     */
    private boolean isNewUrl(String url) {
        return (null != url && ! url.equals(lastBadUrl));
    }

    @Override
    public void onClick(View v) {
        if (null == v) return;

        switch (v.getId()) {
            case R.id.play: {
                if(null != audioService) {
                    // Play hands the list to the service and starts the list's current index, or
                    // index 0 when there is no list.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", null != playlist ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } break;
            case R.id.pause: {
                if(null != audioService) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } break;
            case R.id.stop: {
                if(null != audioService) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } break;
            // Previous and next go to the service while it holds this list; otherwise only the
            // list's own current index moves and the rows are redrawn to show it.
            case R.id.prev: {
                if(isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass()));
                } else if(null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(null != adapter) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } break;
            case R.id.next: {
                if(isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if(null != playlist) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(null != adapter) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } break;
            case R.id.indicator_shuffle: {
                final Playlist.ShuffleMode mode = getShuffleMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } break;
            // Tapping cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with its own
            // toast.
            case R.id.indicator_repeat: {
                final Playlist.RepeatMode repeatMode = getRepeatMode();

                switch(repeatMode) {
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
            } break;
        }
    }

    /**
     * Maps RingtoneManager types to labels and throws IllegalArgumentException for any other
     * value.
     */
    private String getRingtoneTypeLabel(int which) {
        String label;
        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }
        return label;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row with no adapter position, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Marks the position current, then plays only if the adapter has an item there and the service
     * is known. The service gets the list with startPosition 0 and auto-start off, and the same
     * play intent is used to bind again when the connection is not up. titleView is dropped so the
     * next update sets the new title.
     */
    private void playTrack(int position) {
        if(null != playlist) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null != adapter ? adapter.getItem(position) : null;

        if (null != item && null != audioService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if(!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Nothing is added for a missing playlist or an invalid position.
        if (null == playlist || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (null != item) {
            menu.setHeaderTitle(item.title);

            // The group id chooses the action and the item id carries the track position;
            // onContextItemSelected decodes both.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also requires telephony, matching the check setRingtone makes for
        // that type.
        if(ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if(notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if(alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean success = true;

        // Items with id -1 carry no track position and go straight to super.
        if (id == -1) {
            success = super.onContextItemSelected(item);
        } else {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        // Each sound type goes through the write-settings screen first when that
                        // right is missing, otherwise straight to the storage permission check.
                        if(canWriteSettings()) applyWithPermission(REQUEST_WRITE_RINGTONE, id);
                        else requestWriteSettingsPermission(REQUEST_WRITE_RINGTONE, id);
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if(canWriteSettings()) applyWithPermission(REQUEST_CHANGE_NOTIFICATION, id);
                        else requestWriteSettingsPermission(REQUEST_CHANGE_NOTIFICATION, id);
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if(canWriteSettings()) applyWithPermission(REQUEST_CHANGE_ALARM, id);
                        else requestWriteSettingsPermission(REQUEST_CHANGE_ALARM, id);
                    }
                    break;
                case 4: {
                    if(shareEnabled) {

                        Intent shareIntent = null;
                        if (null != playlist) {
                            // The shared text is built for the long-pressed track, not for the one
                            // currently playing.
                            AudioItem contextItem = playlist.getItem(id);
                            if (null != contextItem) {
                                String fragment = buildNowPlayingText(contextItem);
                                if (fragment.length() == 0)
                                    fragment = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, fragment);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (null != shareIntent) startActivity(shareIntent);
                    }
                } break;
                case 6:
                    if (null != playlist) {
                        AudioItem contextItem = playlist.getItem(id);
                        if (null != contextItem) {
                            // gettingTrackItem is set before showDialog(3) because onPrepareDialog
                            // reads it to start the lookup.
                            gettingTrackItem = contextItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11: {
                    if (null != playlist) {
                        AudioItem contextItem = playlist.getItem(id);
                        if (null != contextItem && contextItem.isDownloadable()) {
                            Intent intent;
                            if (!contextItem.type.isLiveStream()) {
                                // Builds a PLAY intent for the service, wraps it in a
                                // PendingIntent and passes it to the cache service so playback can
                                // start after the download. Fresh request codes from IdGenerator
                                // keep this PendingIntent and the playlist load PendingIntent from
                                // matching earlier ones, since Android compares PendingIntents by
                                // request code and intent but not by extras.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = contextItem.title;
                                intent = new Intent("com.mivorio.dev614087.app1006563.audio.action.PLAY", null,
                                        this, AudioService.class);
                                intent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", id);
                                intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
                                if (null != currentPlaylist)
                                    intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_ID", currentPlaylist.id);

                                intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_MANAGER_PREFIX", Audio566531_PlaylistManager.getActionPrefix());
                                if (null != title && !title.isEmpty())
                                    intent.putExtra("com.mivorio.dev614087.app1006563.extra.TITLE", title);
                                Intent loadIntent = Audio566531_PlaylistManager.createLoadIntent(this, "Audio566531_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this,
                                        IdGenerator.next(), loadIntent, 0);
                                intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                                final String startUrl = contextItem.url;
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                                if (null != pendingIntent) {
                                    // With the cache service bound the download is requested
                                    // directly; otherwise a DOWNLOAD intent with AUTOPLAY true and
                                    // the same PendingIntent starts it.
                                    if (null != audioCacheService) {
                                        audioCacheService.downloadFile(startUrl, false, true, pendingIntent);
                                    } else {
                                        intent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", startUrl);
                                        intent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
                break;
                case 12: {
                    Intent intent;
                    if (null != playlist) {
                        AudioItem contextItem = playlist.getItem(id);
                        if (null != contextItem && contextItem.isDownloadable()) {
                            if (!contextItem.type.isLiveStream()) {
                                // Queues a download without auto-play, directly when the cache
                                // service is bound and through a DOWNLOAD intent otherwise; live
                                // streams are skipped.
                                if (null == audioCacheService)
                                    intent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                else
                                    intent = null;
                                if (null == intent) {
                                    audioCacheService.queueDownload(contextItem.url);
                                } else {
                                    intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", contextItem.url);
                                    intent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
                break;
                case 13: {
                    // Cancelling a download needs the bound cache service; without it nothing is
                    // sent.
                    if (null != playlist && null != audioCacheService) {
                        AudioItem contextItem = playlist.getItem(id);
                        if (null != contextItem) {
                            audioCacheService.cancelDownload(contextItem.url);
                        }
                    }
                }
                break;
                case 14:
                case 15: {
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                } break;
                case 16: {
                    Intent intent;
                    // Pause is sent only when the service holds this list and the chosen row is
                    // its current track.
                    boolean doPause = audioService != null && null != playlist &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id));
                    if (doPause) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                } break;
                case 17: {
                    Intent intent;
                    // Stop follows the same rule as pause: this list must be the service's and the
                    // row its current track.
                    boolean doStop = (audioService != null && null != playlist &&
                                    (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)));
                    if (doStop) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                } break;
                case 18: {
                    if (audioService != null && null != playlist) {
                        // For the current track the service seeks to 0 and the cached size is
                        // reset; for other tracks only the cached size is reset, and only when the
                        // cache service is bound. Rows are redrawn when either happened.
                        boolean doToNone = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        boolean fastForward = false;
                        if (doToNone) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if(null != audioCacheService) {
                                audioCacheService.setItemSize(playlist.getUrl(id), 0);
                            }

                            fastForward = true;
                        } else if(null != audioCacheService) {
                            audioCacheService.setItemSize(playlist.getUrl(id), 0);
                            fastForward = true;
                        }
                        if (fastForward) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
                case 19: {
                    Intent intent;
                    if (null != playlist) {
                        AudioItem contextItem = playlist.getItem(id);
                        if (null != contextItem) {
                            // Deletes the cached file directly when the cache service is bound,
                            // otherwise through a DELETE intent.
                            if (null == audioCacheService)
                                intent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                            else
                                intent = null;
                            if (null == intent) {
                                audioCacheService.deleteCachedFile(contextItem.url);
                            } else {
                                intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", contextItem.url);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
                default:
                    success = super.onContextItemSelected(item);
                    break;
            }
        }

        return success;
    }

    /**
     * The seek bar is looked up again on each call because onStop clears the field. When the
     * service holds this list, the bar gets the duration as maximum and the current position, the
     * labels follow, and the title is replaced only if none is set or it shows no_track. Otherwise
     * every control is reset to its idle look.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if(null != seekBar) {
            if(null != audioService && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    if(null == titleView || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int time = audioService.getPosition();
                    if (-1 != time) {
                        seekBar.setProgress(time);
                        setCurrentTime(TimeFormat.format(time));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    time = audioService.getDuration();
                    if(-1 != time) {
                        String timeText = TimeFormat.format(time);
                        setTotalTime(timeText);
                    } else {
                        setTotalTime("0:00");
                    }
                    // The progress updater is started only while playing, so a paused or stopped
                    // service is not polled.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on every call; user drags update the time label, but seeks
                // reach the service only while it holds this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && null != audioService) {
                            if (isCurrentPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTimeBlink();
                // Rows are redrawn so none keeps a playing or paused marker.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Matches the repeat indicator: SHUFFLE draws in tintColor, SEQUENTIAL in tintColorInactive.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffle) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    // SHUFFLE keeps the current drawable and only changes its tint.
                    shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(tintColorInactive, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Clears the progress and current time without touching the total time label.
     */
    private void resetProgressDisplay() {
        if (null == seekBar) seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (null != seekBar) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    // Hands the service's playlist position and state over to the newly loaded playlist
    private void setPlaylistAndSync(Playlist newPlaylist) {
        if (null != audioService && null != newPlaylist) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.verify();
                // Callers have already set playlist to newPlaylist, so this compares the service's
                // list with the new one. If they differ but are the same playlist, the service's
                // index is trusted when it points at the service's current item; otherwise that
                // item is searched in newPlaylist by item and then by URL. For example, an index
                // of -1 with the item found at 2 makes 2 current. A different playlist returns
                // early and the service keeps its own list.
                if (!servicePlaylist.isIdentical(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (-1 == index || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (null != current) {
                            index = newPlaylist.indexOf(current);
                            if (-1 == index) index = newPlaylist.indexOfUrl(current.url);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied onto newPlaylist, then the service is
                // given newPlaylist with startPosition 0.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reconciles the cache service's record for each track with the files on disk and with the
     * service's playback state on a background thread, returning whether any record changed so
     * onPostExecute can redraw the rows. doInBackground dereferences activity, so it must be
     * assigned before execute.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio566531 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if(null != activity.playlist && null != activity.audioCacheService) {
                // Network checks decide whether cached files count (allowCache) and whether queued
                // downloads may resume (allowPlay).
                boolean allowCache = NetworkState.isCacheAllowed();
                boolean allowPlay = NetworkState.isDownloadAllowed();
                if(null != activity.audioService) {
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For a list the service is not playing, each item is compared with an
                    // AudioItem.empty() value instead of the service's current item.
                    AudioItem onlyPlaying = isCurrentList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    for(int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if(null != item) {
                            String url = item.url;
                            boolean currentItem = item.isSameAs(onlyPlaying);
                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A record flagged cached loses the flag when its file is missing
                                // or caching is disallowed; a DOWNLOADED record without the flag
                                // gains it if the file exists and drops to NONE if not.
                                if(cacheItem.cached) {
                                    boolean hasCacheFile = allowCache &&
                                            null != activity.audioCacheService &&
                                            null != cacheItem.fileName &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if(!hasCacheFile) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCacheFile = allowCache &&
                                            null != activity.audioCacheService &&
                                            null != cacheItem.fileName &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if(hasCacheFile) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // status is the state read before the updates above, so a record
                                // just set to NONE is still judged by its earlier state here.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are queued again when downloads are allowed and the
                                // item is downloadable and not live; PLAYING or STREAMING left on
                                // any item other than the one playing becomes STOPPED.
                                if(allowPlay && status == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.url);
                                    }
                                }
                                else if((status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) &&
                                        (! isCurrentList || ! currentItem)) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if(isCurrentList && currentItem) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; continue skips
                    // records that are already consistent so they do not set changed.
                    int count = activity.playlist.size();
                    for(int index = 0; index < count && !isCancelled(); ++index) {
                        AudioItem item = activity.playlist.getItem(index);
                        if(null != item) {
                            String url = item.url;
                            if(activity.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if(cacheItem.cached) {
                                    boolean hasCacheFile = allowCache &&
                                            null != activity.audioCacheService &&
                                            null != cacheItem.fileName &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if(!hasCacheFile) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                    } else {
                                        continue;
                                    }
                                } else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCacheFile = allowCache &&
                                            null != activity.audioCacheService &&
                                            null != cacheItem.fileName &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists();

                                    if(hasCacheFile) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if(null != activity.playlist) {
                AudioCacheService service;
                service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task leaves the list untouched, and rows redraw only when a record
            // changed.
            if(isCancelled()) return;
            if(null != changed && changed) {
                if (null != activity.recyclerView) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (null != adapter) adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's replies for this activity's playlist file and installs each
     * delivered list.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if("com.mivorio.dev614087.app1006563.Audio566531.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // currentPlayer is computed against the old list before playlist is replaced: it
                // stays true when the service has no list or holds the same one.
                boolean currentPlayer = true;
                if(null == audioService || (null != audioService.getPlaylist() && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    currentPlayer = false;
                // Modes read before the replacement are carried onto the new list, so a loaded
                // file does not override the saved choices.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio566531_PlaylistManager.getLoadedPlaylist();
                if(null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    setPlaylistAndSync(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The installed list, with the carried-over modes, is handed back to the
                    // manager for saving.
                    savePlaylist();
                    if(currentPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Controls refresh, and a service paused on this list restarts the time blink.
                    updateControls();
                    if(null != audioService && isCurrentPlaylistPlaying()) {
                        if(audioService.getState() == AudioService.PlaybackState.Paused) {
                            if(null != timeBlinker) timeBlinker.start();
                        }
                    }
                }
            } else if("com.mivorio.dev614087.app1006563.Audio566531.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, a fresh one is expanded from the
                // resource arrays.
                expandPlaylist();
            } else if("com.mivorio.dev614087.app1006563.Audio566531.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same install steps as PLAYLIST_LOADED, without saving since the expansion was
                // requested with SAVE_AFTER_EXPANDING, and the refresh spinner is hidden
                // afterwards.
                boolean currentPlayer = true;
                if(null == audioService || (null != audioService.getPlaylist() && !audioService.getPlaylist().isSamePlaylist(playlist)))
                    currentPlayer = false;
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode shuffle = getShuffleMode();
                Playlist newPlaylist = Audio566531_PlaylistManager.getLoadedPlaylist();
                if(null != newPlaylist) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    setPlaylistAndSync(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(currentPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if(!"com.mivorio.dev614087.app1006563.Audio566531.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev614087.app1006563.Audio566531.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.STATUS");
                if(null != statusText) {
                    // valueOf throws if the status extra names no PlaylistStatus constant; only
                    // ERROR_EXPANDING changes the UI, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch(status) {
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

    public class AudioCacheServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if(!"com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev614087.app1006563.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives AudioService broadcasts and ignores all of them while the service holds a different
     * list.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if(!isCurrentPlaylistPlaying()) return;

            if("com.mivorio.dev614087.app1006563.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for an unknown state name and
                // NullPointerException when the STATE extra is missing.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Stopped resets progress and buttons and blanks the title unless it already
                    // reads no_track; Preparing shows the new title with the pause button and zero
                    // progress; Playing refreshes all controls; Paused starts the time blink.
                    // Every state change ends with a row redraw.
                    case Stopped:
                        resetProgressDisplay();
                        updatePlayPauseButtons(false);
                        resetTimeBlink();
                        if(null != statusText && ! statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Preparing:
                        if(null != audioService)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        if(null != seekBar)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(null != timeBlinker)
                            timeBlinker.start();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev614087.app1006563.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar and label only while the seek bar is present,
                // that is between updateControls and onStop.
                if(null != seekBar) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev614087.app1006563.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormat.format(seekPosition));
                }
            } else if ("com.mivorio.dev614087.app1006563.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; a non-empty text is blanked while the service is
                // stopped and a title is already shown.
                if(null == nowPlaying || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if(null != audioService && AudioService.PlaybackState.Stopped == audioService.getState() &&
                            null != statusText && ! statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.mivorio.dev614087.app1006563.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev614087.app1006563.broadcast.ERROR".equals(action)) {
                // An error message replaces the title when the extra is present.
                String error = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.ERROR_MESSAGE");
                if(null != error) setTrackTitle(error);
            }
        }
    }
}

/*
 * Runs a playlist screen for audio tracks and drives playback through a bound AudioService. Play,
 * pause, stop, next, previous and seek requests go to the service as start intents, while state is
 * read straight from the bound instance. Loading, expanding and saving the playlist are handed to
 * Audio566493_PlaylistManager through service intents; results come back as local broadcasts, and
 * the new list is fetched with getLastPlaylist. Receivers and the player binding are set up in
 * onStart and released in onStop. Context-menu actions set tones through a write-settings and
 * storage permission chain, open a track info dialog, and start, queue, cancel or delete cached
 * downloads.
 */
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

public class Audio566493 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Name of the shared preferences file that getPrefs opens for the shuffle and repeat modes.
     * The list scroll position is stored separately, through getPreferences.
     */
    public static final String PREFERENCES_FILENAME = "com.mivorio.dev614087.app1006563.AudioActivity";
    /**
     * File name handed to the playlist manager for load, save and expand requests, and inside the
     * pending reload intent built for download-and-play.
     */
    public static final String SAVED_STATE_PATH = "Audio566493_playlist.json";
    /**
     * Made the current cache file as soon as the cache service connects, after the older file has
     * been merged into it.
     */
    public static final String SAVED_CACHE_PATH = "Audio566493_cache.dat";
    /**
     * Asset folder set on every playlist built here; it is also prefixed to asset track urls when
     * their info is read and no playlist folder is known.
     */
    private static final String playlistFolder = "Audio566493/playlist_2";

    /**
     * Evaluates to "audio_event": "Audio".toLowerCase() gives "audio", and "_event" is appended.
     */
    private static String getAnalyticsEventName() { return "Audio".toLowerCase() + "_event"; }

    /**
     * Resolved through AppInfo in onCreate while still -1, and used to build the fallback share
     * text when nothing better is available.
     */
    int appNameRes = -1;

    /**
     * Holds the tone request code (1, 2 or 3) across a permission round trip; -1 means none is
     * pending. Both request methods set it, and denial, cancel or a delivered result clears it.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position the pending tone request applies to; it is reset to -1 together with
     * pendingRequestCode.
     */
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Dialog id passed to showDialog, onCreateDialog and onPrepareDialog for the finished track
     * info view.
     */
    private static final int SHOW_TRACK_INFO = 2;
    /**
     * Dialog id for the indeterminate progress dialog; preparing this dialog is what starts the
     * info lookup.
     */
    private static final int GETTING_TRACK_INFO = 3;
    /**
     * One Toast is created lazily and reused, so a new message replaces the text of the one
     * already on screen.
     */
    private Toast toast = null;
    private int backgroundColor;
    /**
     * Replaced by applyThemeColors, either from the toolbar theme or from the swatch color passed
     * to onToolbarSwatchReady.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators in their inactive state; applyThemeColors derives
     * it from the toolbar background and toolbarColor.
     */
    private int iconColor = 0xDFFFFFFF;

    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop. Checking it together with serviceBound
     * keeps onStart from binding twice while a connection is pending.
     */
    private boolean serviceBinding = false;
    private boolean cacheServiceBound;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;

    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private AudioService audioService;

    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Mirrors the text last put in the title view. Several paths compare it with the no_track
     * string to decide whether the title may be cleared or replaced.
     */
    private String statusText;
    /**
     * Phase of the pause blink; each timer tick shows or hides the current time and then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created at field initialisation, so it posts to the looper of the thread that builds the
     * activity; dialog work in showTrackInfo goes through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra, with -1 meaning none.
     * The first of onServiceConnected or refreshPlaylistAdapter that runs with both a playlist and
     * a service consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayFirst;
    /**
     * Layout inflated for the track info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog should be showing; the OK button and cancel clear it, and
     * it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched. While non-null it is saved in the instance state, and
     * onCreate then treats the dialog as being restored.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running info task; the progress dialog's cancel listener and onDestroy cancel it.
     */
    InfoTask trackInfoTask;
    /**
     * Url compared by isNewTrackUrl to decide whether a live stream's HTML lookup runs. Being
     * volatile, a write from another thread is visible to the UI thread.
     */
    volatile String lastBadUrl;
    /**
     * Whether the playlist's resources need expanding by the playlist manager. It decides whether
     * onStop saves, onRestart reloads, and the refresh action appears.
     */
    private boolean playlistExpandable;
    private static boolean firstLaunch = true;

    /**
     * One checker shared by all instances; isParentReachable asks it with "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Key under getPrefs storing the repeat mode's enum name, read back with RepeatMode.valueOf.
     */
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    /**
     * Key under getPrefs storing the shuffle mode's enum name, read back with ShuffleMode.valueOf.
     */
    private static final String SHUFFLE_PREF = "PLAYLIST_MODE";
    private static final String LIST_INDEX_KEY = "listIndex"; //A key in the pref file.  The value is the first completely visible position

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, captured only when needRefreshAction is set; it is expanded to show
     * progress while the playlist expands.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner is requested before the options menu exists, so
     * onCreateOptionsMenu can expand the item once it is created.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private Playlist playlist;
    private AudioCacheControl audioCacheControl;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service instance; the result can be null, so
            // the steps below check audioService before use.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            updateSeekBarAndTitle();
            // Resumes the blinking time display if the service was already paused on this
            // activity's playlist when the connection came up.
            if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();
            if(playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                // If the service holds a non-empty list with the same identity, the activity
                // adopts the service's object so both share its current index and state. If the
                // service holds nothing or an empty list, it receives ours. A non-empty but
                // different list is left alone.
                if(current != null && current.size() != 0) {
                    if(playlist.isSamePlaylist(current)) {
                        playlist = current;
                        // Whenever a list is handed to the service here, startPosition is reset to 0
                        // and auto-start is turned off. Actual playback is requested separately
                        // with a play intent.
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.setPlaylist(current);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Auto-play is consumed here so that a later refreshPlaylistAdapter does not start
                // it a second time; a specific track takes priority over the first-track flag.
                if(autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if(autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // Runs whether or not a playlist exists, so the indicators reflect the stored modes or
            // the service's modes.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheServiceBound = true;
            // The merge runs before setCurrentFile, so entries from "audio_cache.dat" are folded
            // in before the cache switches to SAVED_CACHE_PATH.
            audioCacheService.mergeAndDeleteFile("audio_cache.dat");
            audioCacheService.setCurrentFile(SAVED_CACHE_PATH);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping the control object along with the flag means nothing keeps using a cache
            // whose service has gone.
            audioCacheControl = null;
        }
    };

    // Toggles the current time text while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // With blinkVisible starting false, the first tick hides the time, the next shows it,
            // and so on; nothing happens until currentTimeView has been looked up.
            if(currentTimeView != null) {
                if(blinkVisible)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time once per call and reposts itself every 1000 ms only while
     * the service reports playing, so the loop ends by itself after pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService == null)
                return;
            if(seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means the service has none to report, and the label shows
                // "0:00" instead of a formatted time.
                if(position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying())
                    seekBar.postDelayed(this, 1000L);
            }
        }
    };

    /**
     * Builds share text of the form "Title (artist, album, year)", keeping only the parts that are
     * present. For example, title "Song", artist "A" and year "1999" with no album give "Song (A,
     * 1999)"; title "Song" with only year "1999" gives "Song (1999)". A remote item also gets its
     * url appended after a space.
     */
    private String describeTrack(AudioItem item) {
        String s = "";
        // A null item still returns the listening_to template, filled with an empty string.
        if(item == null)
            return getString(R.string.listening_to, s);

        String title = item.title;
        if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
                s = title + " (";
                if(hasArtist) {
                    s += artist;
                    if(hasAlbum)
                        s += ", " + album;
                    if(hasYear)
                        s = s + ", " + year;
                } else if(hasAlbum) {
                    s += album;
                    if(hasYear)
                        s = s + ", " + year;
                } else if(hasYear)
                    s = s + year;
                s += ")";
            } else
                s = title;
            if(item.isRemote())
                s += " " + item.url;
        } else {
            // With no title the url stands in, or an empty string when the url is missing too.
            s = item.url != null && item.url.length() > 0 ? item.url : "";
        }
        return getString(R.string.listening_to, s);
    }

    /**
     * Second step of setting a tone. It records the request, then acts at once if storage write is
     * already granted. Otherwise it asks for the permission, first through an explanatory dialog
     * when the system says a rationale should be shown. The grant result comes back in
     * onRequestPermissionsResult under the same code.
     */
    private void requestStoragePermission(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requests with pendingRequestCode, the value stored
                                        // above, so the result arrives under the same 1, 2 or 3
                                        // code that onRequestPermissionsResult switches on.
                                        ActivityCompat.requestPermissions(Audio566493.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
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
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes 1, 2 and 3 match the context menu groups for ringtone, notification sound and
            // alarm; any other code does nothing and only clears the pending state.
            switch (requestCode) {
                case 1:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file, rejecting it if it is older than
     * maxAgeMillis. The reply arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.action.LOAD",
                null,
                this,
                Audio566493_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", SAVED_STATE_PATH);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Called with an info task's result. It clears the task fields at once, then posts the dialog
     * work to the handler, so the dialogs are swapped on the handler's thread. The progress dialog
     * is removed before the info dialog is shown.
     */
    void showTrackInfo(final AudioItem trackInfoItem, final StreamStats info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GETTING_TRACK_INFO);
                    // StreamStats.empty() is compared by identity, so only that exact object or null
                    // counts as no info.
                    if(info == null || info == StreamStats.empty()) {
                        trackInfoTitle = trackInfoItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // When the stream reports a song title, it follows the item title after a
                        // blank line. For example, "Station" and "Tune" become "Station", an empty
                        // line, then "Tune".
                        trackInfoTitle = info.getSongTitle().length() > 0 ? trackInfoItem.title + lineSeparator + lineSeparator + info.getSongTitle() : trackInfoItem.title;
                        // A nonzero status selects the online text. The four lines after it are
                        // filled from the listener counts and the bitrate.
                        trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, new Object[] {
                                        info.currentListeners, info.uniqueListeners
                                }) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, new Object[] {
                                        info.peakListeners
                                }) + lineSeparator +
                                getString(R.string.metadata_max_listeners, new Object[] {
                                        info.maxListeners
                                }) + lineSeparator +
                                getString(R.string.metadata_bitrate, new Object[] {
                                        info.bitrate
                                });
                    }
                    // Artist, album and year are always emptied on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description is copied whether or not stream stats arrived; the scroll
                    // offset starts at the top for a fresh dialog.
                    trackInfoDescription = trackInfoItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(SHOW_TRACK_INFO);
                    isNewTrackUrl(trackInfoItem.url);
                }
            });
        }
    }

    /**
     * SEQUENTIAL, and any other value, resets the drawable to the plain shuffle icon with the
     * inactive tint. SHUFFLE only changes the tint to toolbarColor and keeps the current drawable.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            switch(shuffleMode) {
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list. On SHUFFLE the local list
     * is shuffled. The service's list is shuffled only when there is no local list or its tracks
     * differ from the local ones; when they match, only its mode changes. The choice is then
     * persisted and the indicator updated.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist list = audioService != null ? audioService.getPlaylist() : null;
        if(list != null) {
            list.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !list.hasSameTracks(playlist) : true))
                list.shuffle();
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes synchronously, so the next getShuffleMode, for example from the menu or
        // the indicator, reads the new value.
        SharedPreferences pref = getPrefs();
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString(SHUFFLE_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        // Menu callers pass null, so only the indicator button shows a toast.
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Each repeat mode gets its own drawable and tint: OFF, and any unknown value, uses the
     * inactive iconColor; ONE_TRACK and ALL_TRACKS end with toolbarColor as the tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if(view != null) {
            switch(repeatMode) {
                case OFF:
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    view.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sends the mode to the service first, then records it on the local playlist, updates the
     * indicator and persists it, so the modes stay the same across a restart.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIndicator(repeatMode);
        SharedPreferences pref = getPrefs();
        if(pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if(editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio566493_activity_title);
    }

    /**
     * The same click listener handles both OK and Cancel and tells them apart by the button
     * constant; a cancel through back or outside touch goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The pause button shows only when the service is playing and is on this activity's playlist;
     * in every other case the play button shows. Each button is looked up once and then cached.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean play = false;
        if(isPlaying && isPlayingCurrentPlaylist())
            play = true;
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null) {
            if(play)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(play)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    /**
     * Requires the cache service, because it maps a cache file name to a path; a null or empty
     * name gives false without touching the file system.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * A null url is never new. While lastBadUrl is null, any non-null url counts as new.
     */
    private boolean isNewTrackUrl(String url) {
        return url != null && !url.equals(lastBadUrl);
    }

    /**
     * First step of setting a tone when the app cannot modify system settings. After a confirming
     * dialog it opens this app's write-settings screen with request code 50, and onActivityResult
     * then continues into the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app1006563"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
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
    }

    // Hands the freshly loaded playlist to the service, keeping its current track where possible.
    private void transferPlaylistState(Playlist newPlaylist) {
        // Lets the service keep playing the same track after the list object is replaced. When the
        // service's list is not identical to the activity's playlist (in the shown callers already
        // the new list), the new list must be the same playlist or the method returns without
        // touching the service. The current index is then carried over, found by item and then by
        // url if needed.
        if(audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if(current != null) {
                Playlist.verify();
                if(!current.isIdentical(playlist)) {
                    if(!current.isSamePlaylist(newPlaylist))
                        return;
                    int index = current.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the one it
                    // is actually playing. Otherwise the playing item is searched for; for
                    // example, a track playing at index 3 that sits at index 5 in the new list
                    // makes index 5 current.
                    if(index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if(currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if(index == -1)
                                index = newPlaylist.indexOfUrl(currentItem.url);
                        } else
                            index = -1;
                    }
                    // An index of -1 or one that isValidIndex rejects leaves newPlaylist's own
                    // current index untouched.
                    if(newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new list takes over the service's playback state so that list rendering and
                // saving see playing or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // The service is handed the new list whenever this point is reached, including when it
            // had no list at all; startPosition 0 starts the next track from its beginning.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if(message != null && message.length() > 0) {
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String time) {
        if(totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setText(time);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A themeColor of -1 means none was supplied, so the foreground color is derived as a contrast
     * to the toolbar theme background; if no toolbar theme attribute resolves, toolbarColor keeps
     * its previous value. The icon tint is then a secondary text color for that background, and
     * both colors are applied to the control views.
     */
    private void applyThemeColors(int themeColor) {
        if(themeColor == -1) {
            int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if(toolbarThemeRes != 0)
                toolbarColor = ThemeUtils.contrastColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeRes));
        } else
            toolbarColor = themeColor;
        iconColor = toolbarColor;
        int toolbarThemeRes = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if(toolbarThemeRes != 0)
            iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeRes), toolbarColor);
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
            textView.setTextColor(toolbarColor);
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
            textView.setTextColor(toolbarColor);
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null)
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
            textView.setTextColor(toolbarColor);
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid item, not a live stream, and
     * telephony when a ringtone is requested. Each failure shows a long toast. Otherwise
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(int position, int ringtoneType) {
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if(item != null) {
                    if(item.type.isLiveStream()) {
                        String format = getString(R.string.unable_to_set_live_stream, new Object[] {
                                getRingtoneTypeName(ringtoneType)
                        });
                        Toast.makeText(this, format, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if(!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            String format = getString(R.string.unable_to_set_no_external_storage, new Object[] {
                    getRingtoneTypeName(ringtoneType)
            });
            Toast.makeText(this, format, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Plays a list position. The item is looked up through the adapter, so nothing is sent if the
     * adapter is missing or has no item there. The service gets the local list and a play intent
     * carrying the index.
     */
    private void playTrackAt(int position) {
        if(playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if(item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBarAndTitle rewrite the
            // title from the service's now-playing text.
            trackTitleView = null;
            // If the service is not bound, binding is requested with the same intent, and
            // onServiceConnected then refreshes the seek bar and title.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else
                updateSeekBarAndTitle();
        }
    }

    private void setCurrentTimeText(String time) {
        if(currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setText(time);
    }

    /**
     * Maps the three RingtoneManager types to display strings and throws IllegalArgumentException
     * for any other type, so callers must pass only those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int name = 0;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                name = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                name = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(name);
    }

    /**
     * statusText is updated even if the view is not found, which keeps the no_track comparisons
     * consistent.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if(trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if(trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A template
     * playlist carrying the folder, source, modes and id is put in the manager's static slot
     * before the service starts. The result is saved after expanding, and the refresh spinner runs
     * until PLAYLIST_EXPANDED or an expand error hides it.
     */
    private void startPlaylistManagerExpand() {
        Intent intent = new Intent("com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio566493_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = playlistFolder;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio566493_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILES_RES_ID", R.array.Audio566493_track_files);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566493_track_titles);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566493_track_descriptions);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566493_track_types);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", SAVED_STATE_PATH);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter the first time and afterwards just swaps its playlist, then restores the
     * saved scroll position.
     */
    private void refreshPlaylistAdapter() {
        if(recyclerView == null)
            return;
        if(recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio566493));
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null)
                adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if(playlist != null && audioService != null) {
            // Pending auto-play starts only when the service is stopped, or paused on a different
            // list. Either way the flags are consumed here, so auto-play is tried at most once.
            if(autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if(autoPlayFirst) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
                    playTrackAt(0);
                autoPlayFirst = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCES_FILENAME, MODE_PRIVATE);
    }

    /**
     * The stored preference wins. Because a missing key already yields OFF, the playlist and
     * service fallbacks apply only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if(repeatMode == null) {
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else {
                repeatMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default stored value.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if(shuffleMode == null) {
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else {
                shuffleMode = audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * RepeatMode.valueOf throws IllegalArgumentException if the stored string is not one of the
     * enum names.
     */
    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences pref = getPrefs();
        if(pref != null)
            repeatMode = Playlist.RepeatMode.valueOf(pref.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name()));
        return repeatMode;
    }

    private Playlist.ShuffleMode loadShufflePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences pref = getPrefs();
        if(pref != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    pref.getString(SHUFFLE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name()));
        return shuffleMode;
    }

    //Called in onPause and before a refresh.
    private void saveListPosition() {
        // Stores the first fully visible row in the activity's own preferences, using 0 when no
        // row is fully visible. Playback state and current index are written too when a playlist
        // exists.
        if(layoutManager != null) {
            int firstCompletelyVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstCompletelyVisible == RecyclerView.NO_POSITION)
                firstCompletelyVisible = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putInt(LIST_INDEX_KEY, firstCompletelyVisible);
                    if(playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    //Called when the adapter is refreshed.
    private void restoreListPosition() {
        // Scrolls to the saved row, or to row 0 when none was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int firstCompletelyVisible = prefs.getInt(LIST_INDEX_KEY, 0);
            if(layoutManager != null)
                layoutManager.scrollToPosition(firstCompletelyVisible);
        }
    }

    /**
     * Looks up the seek bar if onStop has cleared it, then sets the bar and time to zero.
     */
    private void resetSeekBar() {
        if(seekBar == null)
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Compares playlist identity rather than object identity; false when either the service or the
     * local playlist is missing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null ? playlist.isSamePlaylist(audioService.getPlaylist()) : false;
    }

    /**
     * Before API 23 (Build.VERSION_CODES.M) there is no separate write-settings grant, so this
     * returns true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : Settings.System.canWrite(this);
    }

    /**
     * "phone" is the telephony system service name. A missing manager counts as having telephony;
     * only PHONE_TYPE_NONE counts as a device without it.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService("phone");
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startBlinking() {
        if(blinkTimer != null)
            blinkTimer.start();
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu item does not exist yet, the flag stays set and onCreateOptionsMenu expands the
     * item once it is created.
     */
    private void showRefreshAction() {
        startProgressWhenActionReady = true;
        if(refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        }
    }

    /**
     * Clears the flag even when there is no menu item, so a later menu creation does not show a
     * spinner.
     */
    private void hideRefreshAction() {
        if(refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenActionReady = false;
    }

    /**
     * Looks up the seek bar again on each call, because onStop clears the cached reference. When
     * the service is on this playlist, it enables seeking, sets max, progress, times and title
     * from the service, and starts the progress loop while playing. Otherwise it resets every
     * control to the no-track state and redraws the list.
     */
    private void updateSeekBarAndTitle() {
        if((seekBar = (SeekBar)findViewById(R.id.seekbar)) != null) {
            if(audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if(audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is taken from the service only when the view has not been looked
                    // up yet, no text has been set, or the text is still no_track; this way an
                    // error or other text is not overwritten on each refresh.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getPosition();
                    String time;
                    if(position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows "0:00" instead of a formatted time.
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                    seekBar.setProgress(0);
                // Only touches from the user seek, and only when the service is on this playlist;
                // the time label follows the thumb in both cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null) {
                            if(isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The playlist goes to the manager through its static slot before the SAVE intent starts, so
     * the service saves this exact object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.action.SAVE",
                null,
                this,
                Audio566493_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", SAVED_STATE_PATH);
        Audio566493_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Needs the time view looked up; it leaves the time visible so a pause never leaves it hidden.
     */
    private void stopBlinking() {
        if(blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row without a position, are ignored.
        if(position < 0)
            return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // A missing playlist or invalid position adds no items at all. Each added item's id is the
        // list position, and its group id selects the action in onContextItemSelected.
        if(playlist != null ? !playlist.isValidIndex(position) : true)
            return;
        AudioItem item = playlist.getItem(position);
        if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        // The ringtone item appears only on devices with telephony, the same condition
        // setRingtoneOrSound enforces.
        if(ringtoneMenuEnabled && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if(notificationMenuEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if(alarmMenuEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if(shareMenuEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() { }

    /**
     * Request code 50 is the return from the write-settings screen. If the grant is now present
     * and a tone request is still pending, the flow moves on to the storage permission; otherwise
     * the pending request is dropped. The result is still passed to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPosition != -1)
                        requestStoragePermission(pendingRequestCode, pendingPosition);
                } else {
                    pendingRequestCode = -1;
                    pendingPosition = -1;
                }

                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if(view == null)
            return;
        int id = view.getId();
        // Hands the local playlist to the service and starts playback at its current index, or at
        // 0 when there is no playlist.
        if(id == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if(id == R.id.pause) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.stop) {
            if(audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if(id == R.id.prev) {
            // When the service plays this list, the service steps the track. Otherwise only the
            // local current index moves, and the list is redrawn to show it.
            if(isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if(playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if(id == R.id.next) {
            if(isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if(playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if(id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes and announces the new one in a toast.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
        } else if(id == R.id.indicator_repeat) {
            // Each press cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            Playlist.RepeatMode mode = getRepeatMode();
            switch(mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    // Invoked when the user selects an item from the Context Menu.
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set in onCreateContextMenu; an id of -1 marks an item
        // that does not belong to this menu, so it goes to super.
        int id = item.getItemId();
        if(id == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();

        Intent intent;
        int playIndex;
        Intent downloadIntent;
        AudioItem contextItem;

        switch (groupId) {
            case 1: {
                // Groups 1 to 3 need the write-settings grant first. If it is missing, that
                // request runs first, and onActivityResult resumes with the storage step.
                if(ringtoneMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(1, id);
                    else
                        requestWriteSettingsPermission(1, id);
                }
                break;
            }

            case 2: {
                if(notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(2, id);
                    else
                        requestWriteSettingsPermission(2, id);
                }
                break;
            }

            case 3: {
                if(alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestStoragePermission(3, id);
                    else
                        requestWriteSettingsPermission(3, id);
                }
                break;
            }

            case 4: {
                if(shareMenuEnabled) {
                    intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem shareItem = playlist.getItem(id);
                        if (shareItem != null) {
                            // Uses the same text format as the share menu for the chosen row.
                            String shareText = describeTrack(shareItem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (intent != null)
                        startActivity(intent);
                }
                break;
            }

            // Storing the item before showDialog matters: onPrepareDialog reads
            // pendingTrackInfoItem to start the lookup.
            case 6:
                if (playlist != null) {
                    contextItem = playlist.getItem(id);
                    if (contextItem != null) {
                        pendingTrackInfoItem = contextItem;
                        showDialog(GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download then play. A PLAY intent with the track index, playlist id, manager prefix,
            // optional title and a PendingIntent that reloads the saved playlist is wrapped in a
            // PendingIntent for the cache to fire when the download finishes. Each PendingIntent
            // gets its own IdGenerator request code, so equal intents are not merged into one.
            case 11: {
                if (playlist == null)
                    break;
                contextItem = playlist.getItem(id);
                if (contextItem == null || !contextItem.isDownloadable() || contextItem.type.isLiveStream())
                    break;
                int requestCode = IdGenerator.next();
                Playlist itemPlaylist = playlist;
                String itemTitle = contextItem.title;
                Intent playIntent = new Intent("com.mivorio.dev614087.app1006563.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", id);
                playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
                if (itemPlaylist != null)
                    playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_ID", itemPlaylist.id);
                playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_MANAGER_PREFIX", Audio566493_PlaylistManager.getActionPrefix());
                if (itemTitle != null && !itemTitle.isEmpty())
                    playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.TITLE", itemTitle);
                Intent loadIntent = Audio566493_PlaylistManager.createLoadIntent(this, SAVED_STATE_PATH);
                playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(this,
                                IdGenerator.next(),
                                loadIntent,
                                0));
                PendingIntent autoPlayIntent = PendingIntent.getService(this,
                        requestCode,
                        playIntent,
                        0);
                if (autoPlayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    break;
                }
                // When the cache service is bound it is called directly; otherwise the same
                // request is sent as a DOWNLOAD start intent with the autoplay intent attached.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(contextItem.url, false, true, autoPlayIntent);
                } else {
                    downloadIntent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", contextItem.url);
                    downloadIntent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    startService(downloadIntent);
                }
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Queues a download without auto-play; live streams and items that are not
            // downloadable are skipped.
            case 12:
                if (playlist == null)
                    break;
                contextItem = playlist.getItem(id);
                if (contextItem == null || !contextItem.isDownloadable() || contextItem.type.isLiveStream()) {
                    break;
                } else if (audioCacheService != null) {
                    audioCacheService.queueDownload(contextItem.url);
                    break;
                }
                downloadIntent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DOWNLOAD",
                        null,
                        getApplicationContext(),
                        AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", contextItem.url);
                downloadIntent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", false);
                startService(downloadIntent);
                break;

            // Cancelling needs the bound cache service; when it is not bound nothing happens.
            case 13:
                if (playlist == null)
                    break;
                if (audioCacheService != null) {
                    contextItem = playlist.getItem(id);
                    if (contextItem != null)
                        audioCacheService.cancelDownload(contextItem.url);
                }
                break;

            // Deletes the cached file, either directly or through a DELETE start intent when the
            // cache service is not bound.
            case 19:
                if (playlist == null)
                    break;
                contextItem = playlist.getItem(id);
                if (contextItem == null)
                    break;
                if (audioCacheService == null) {
                    downloadIntent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", contextItem.url);
                    startService(downloadIntent);
                } else
                    audioCacheService.deleteCachedFile(contextItem.url);
                break;

            // Pauses only when the row is the current track of the playlist the service is
            // playing, so a different row never pauses unrelated playback.
            case 16:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Same guard as pause, for stop.
            case 17:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Restarts a track from the beginning. If the row is playing now, the service seeks to
            // 0; in either case the cached size is reset to 0 when the cache service is bound. The
            // list is redrawn only if one of these happened.
            case 18:
                if (audioService != null && playlist != null) {
                    playIndex = -1;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.setItemSize(playlist.getUrl(id), 0);
                        playIndex = 0;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUrl(id), 0);
                        playIndex = 0;
                    }
                    if (playIndex != -1) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Both groups play the row at once.
            case 14:
            case 15:
                playTrackAt(id);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true, even when its checks stopped it from doing anything.
        return true;
    }

    /**
     * Sets up controls and the list, restores dialog and title state, and reads the auto-play
     * extra. If the playlist manager is idle, an expandable playlist is loaded from its saved
     * file; otherwise the playlist is built from the resource arrays at once. If the manager is
     * already busy, the activity only recomputes expandability on a fresh start and shows the
     * spinner while expanding.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio566493_activity_title);
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.next);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null)
            button.setOnClickListener(this);
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if(button != null)
            button.setOnClickListener(this);
        this.recyclerView = (RecyclerView)findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);
        if(appNameRes == -1)
            appNameRes = AppInfo.getAppNameResId(this);
        boolean restoringTrackInfo = false;
        if(savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            // These keys match the ones written in onSaveInstanceState.
            this.lastBadUrl = savedInstanceState.getString("LastBad7Html");
            // A track info lookup in flight during recreation counts as restoring the dialog,
            // which changes the load age below.
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null)
                restoringTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            this.startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        if(!Audio566493_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio566493_track_types, R.array.Audio566493_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // A maximum age of 86400000 ms is 24 × 60 × 60 × 1000, one day. While the info
                // dialog is restored, 0 is passed to the manager.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = playlistFolder;
                builder = builder.fromResources(this, R.array.Audio566493_track_files, R.array.Audio566493_track_titles,
                        R.array.Audio566493_track_descriptions, R.array.Audio566493_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio566493_track_types, R.array.Audio566493_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio566493_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // Makes the volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // Passing -1 derives the colors from the toolbar theme until a swatch arrives.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case SHOW_TRACK_INFO: {
                // The inflated view is kept for onPrepareDialog to fill and for
                // onSaveInstanceState to read the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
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
            }

            case GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling stops the running task, clears the pending item and removes the
                // dialog, so the next showDialog builds it again.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if(trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Shares appear as a toolbar icon when enabled; otherwise the item is removed.
        if(shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if(shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else
            menu.removeItem(R.id.share);
        // The refresh item stays only for expandable playlists, and a spinner requested earlier is
        // started now that the item exists.
        if(needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenActionReady)
                showRefreshAction();
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Cancelling the task and stopping the timer here stops them from touching the UI after
        // destruction.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true); trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        if(blinkTimer != null) {
            blinkTimer.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items leave handled false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();
                startPlaylistManagerExpand();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            // Prefers the service's now-playing text, ignoring it when it equals no_track, and
            // adds the url of a remote item. Without a service track it falls back to
            // describeTrack on the local current item, and then to the app name. For example,
            // now-playing "Song" on a remote item gives the listening_to text for "Song" followed
            // by a space and the url.
            case R.id.share: {
                String shareText = "";
                if(audioService != null && audioService.hasTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += currentItem.url;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1)
                    shareText = describeTrack(playlist.getCurrentItem());
                if(shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if(audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on pause means restoreListPosition finds the row again when the adapter is
        // refreshed.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For the info dialog, each optional section (artist, album, year, stream stats, description)
     * is shown with its heading and rule when its text is non-empty and hidden otherwise. For the
     * progress dialog, the lookup for pendingTrackInfoItem starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        View headingView;
        View lineView;
        switch (id) {
            case SHOW_TRACK_INFO:
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posting the scroll lets the ScrollView lay out the description
                            // first; scrolling before that would be limited by the old content
                            // height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                break;

            case GETTING_TRACK_INFO:
                if (pendingTrackInfoItem != null) {
                    final AudioItem trackInfoItem = pendingTrackInfoItem;
                    // For a live stream the HTML lookup runs unless the url equals lastBadUrl; in
                    // that case the dialog shows at once with empty stats.
                    if (trackInfoItem.type.isLiveStream()) {
                        if (isNewTrackUrl(trackInfoItem.url)) {
                            pendingTrackInfoItem = trackInfoItem;
                            HtmlInfoTask htmlTask = new HtmlInfoTask(new Audio566493$16(this, trackInfoItem));
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[] {
                                    trackInfoItem.url
                            });
                        } else {
                            showTrackInfo(trackInfoItem, StreamStats.empty());
                        }
                    } else {
                        pendingTrackInfoItem = trackInfoItem;
                        TrackInfoListener listener = new Audio566493$17(this, trackInfoItem);
                        // Asset tracks are read from the APK. Other tracks are read through their
                        // url by StreamInfoTask.
                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String uri = trackInfoItem.url;
                                String folder = playlist != null ? playlist.folder : playlistFolder;
                                // For example, folder "Audio566493/playlist_2" and url "a.mp3"
                                // give the asset path "Audio566493/playlist_2/a.mp3"; a null or
                                // empty folder leaves the url unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    uri = folder + "/" + uri;
                                }
                                // openFd throws IOException if the asset does not exist; the catch
                                // clears the task state and posts a follow-up action.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio566493$18(this, trackInfoItem));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{
                                    trackInfoItem.url
                            });
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Audio566493$19(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item that matches the stored mode each time the menu is about to
        // show, so the radio state follows indicator changes too.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if(shuffleItem != null) {
            SubMenu sub = shuffleItem.getSubMenu();
            if(sub != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = sub.findItem(modeId);
                if(item != null)
                    item.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if(repeatItem != null) {
            SubMenu sub = repeatItem.getSubMenu();
            if(sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // OFF is the default; the switch replaces it only for the other two modes.
                int modeId = R.id.repeat_mode_off;
                switch(repeatMode) {
                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = sub.findItem(modeId);
                if(item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The grant result carries no position, so the position comes from pendingPosition. The
     * pending state is cleared for every request code, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPosition, RingtoneManager.TYPE_ALARM);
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
    protected void onRestart() {
        super.onRestart();
        // When the screen comes back, an expandable playlist follows the manager's status:
        // EXPANDED starts a new expand, and SAVED loads the saved file with a one-day maximum age.
        if(playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio566493_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED)
                startPlaylistManagerExpand();
            else if(status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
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
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the last
        // stored value is not saved.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with a START intent unless a bind is already done or pending. The three
     * local receivers are registered once each (the null checks) and dropped in onStop, so every
     * onStart pairs with one onStop. The controls are then refreshed from whatever the service
     * reports.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev614087.app1006563.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006563.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006563.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006563.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006563.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app1006563.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if(ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app1006563.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }
        if(playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
        updateSeekBarAndTitle();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved on stop only if it is expandable and the manager is not already
        // saving or expanding.
        if(playlistExpandable)
            if(!Audio566493_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        if(cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind that is still pending is also unbound, and both flags are reset so the next
        // onStart binds again.
        if(serviceBound || serviceBinding) {
            unbindService(playerConnection); serviceBound = false;
            serviceBinding = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver); audioServiceReceiver = null;
        }
        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver); ringtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver); playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next update looks them up again; trackTitleView
        // being null also lets updateSeekBarAndTitle rewrite the title.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int primaryColor) {
        // A vibrant color of -1 means none was found, and the control bar keeps its background.
        if(vibrantColor != -1) {
            this.backgroundColor = vibrantColor;
            LinearLayout llo = (LinearLayout)findViewById(R.id.music_controls);
            if(llo != null)
                llo.setBackgroundColor(backgroundColor);
        }
        applyThemeColors(primaryColor);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) { }
    }

    /**
     * Updates the controls from the service's local broadcasts, but only while the service plays
     * this activity's playlist; any other broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!isPlayingCurrentPlaylist())
                return;
            if("com.mivorio.dev614087.app1006563.broadcast.STATE_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.STATE");
                intent.getIntExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);
                // Preparing and Playing show pause and stop the blink; Paused starts the blink;
                // Stopped resets the seek bar and clears the title unless it already reads
                // no_track. Every state change redraws the list.
                switch(state) {
                    case Preparing:
                        if(audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if(seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateSeekBarAndTitle();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle(""); //Playing stopped.
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            } else if("com.mivorio.dev614087.app1006563.broadcast.POSITION_CHANGED".equals(action)) {
                // The position comes from the broadcast rather than from the service, so the bar
                // follows seeks made elsewhere.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev614087.app1006563.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if("com.mivorio.dev614087.app1006563.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A non-empty text after the service has stopped is
                // replaced by an empty title.
                if(s == null || s.length() == 0)
                    s = getString(R.string.no_track);
                else if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    //Playing was just stopped.
                    if(statusText != null && !statusText.equals(getString(R.string.no_track)))
                        s = ""; //Only clear the title text if some other action has, in between, changed the title from no_track.
                }
                setTrackTitle(s);
            } else if("com.mivorio.dev614087.app1006563.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("com.mivorio.dev614087.app1006563.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.ERROR_MESSAGE");
                if(errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        Audio566493 activity;

        @Override
        protected void onCancelled() { }

        /**
         * Walks every playlist item until cancelled and reports whether any cache entry changed.
         * With the player connected, it also sets the playing, streaming or paused state on the
         * current track and stops the state on other tracks. Without it, only the cached flags are
         * reconciled.
         */
        @Override
        final protected Object doInBackground(Object[] params) {
            boolean cacheWasChanged = false;
            Playlist playlist = activity.playlist;
            if(playlist != null && activity.audioCacheService != null) {
                // Caching counts only when NetworkState allows it; download permission decides
                // whether queued items are queued again.
                boolean hasWifi = NetworkState.isCacheAllowed();
                boolean hasInternet = NetworkState.isDownloadAllowed();
                if(activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist, an empty item stands in as the
                    // current one, so no row matches as the same track.
                    AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for(int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if(playlistItem == null)
                            continue;
                        String trackUrl = playlistItem.url;
                        boolean isSameTrack = playlistItem.isSameAs(currentItem);
                        if(activity.audioCacheService.hasItem(trackUrl)) {
                            CacheItem item = activity.audioCacheService.getCacheItem(trackUrl);
                            // A cached item stays cached only if caching is allowed and its file
                            // exists. A DOWNLOADED item becomes cached under the same condition;
                            // otherwise it is reset to NONE.
                            if(item.cached) {
                                if(!(hasWifi && activity.cachedFileExists(item.fileName))) {
                                    activity.audioCacheService.setItemFlag(trackUrl, false);
                                    cacheWasChanged = true;
                                }
                            } else if(item.state == CacheItem.CacheState.DOWNLOADED) {
                                if(hasWifi && activity.cachedFileExists(item.fileName))
                                    activity.audioCacheService.setItemFlag(trackUrl, true);
                                else
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.NONE);
                                cacheWasChanged = true;
                            }
                            CacheItem.CacheState itemState = item.state;
                            // Queued items are queued again when downloads are allowed, but live
                            // streams and items that cannot be downloaded are skipped.
                            if(hasInternet && itemState == CacheItem.CacheState.QUEUED) {
                                if(playlistItem.isDownloadable() && !playlistItem.type.isLiveStream())
                                    activity.audioCacheService.queueDownload(playlistItem.url);
                            } else if((itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                    && (!isSamePlaylist || !isSameTrack)) {
                                activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STOPPED);
                                cacheWasChanged = true;
                            }
                        }
                        if(isSamePlaylist && isSameTrack) {
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // when paused; in any other state the row is skipped without counting
                            // a change.
                            if(activity.audioService.isPlaying()) {
                                if(activity.audioService.isStreaming())
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.STREAMING);
                                else
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PLAYING);
                            } else if(activity.audioService.isPaused())
                                activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheState.PAUSED);
                            else
                                continue;
                            cacheWasChanged = true;
                        }
                    }
                } else {
                    int trackCount = activity.playlist.size();
                    for(int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if(item == null)
                            continue;
                        String url = item.url;
                        if(activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if(cacheItem.cached) {
                                if(hasWifi && activity.cachedFileExists(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setItemFlag(url, false);
                            } else {
                                if(cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if(hasWifi && activity.cachedFileExists(cacheItem.fileName))
                                    activity.audioCacheService.setItemFlag(url, true);
                                else
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                            }
                            cacheWasChanged = true;
                        }
                    }
                }
            } else if(activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }
            return Boolean.valueOf(cacheWasChanged);
        }

        @Override
        final protected void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // The list is redrawn only when the task finished uncancelled and reported a change.
            if(!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if("com.mivorio.dev614087.app1006563.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded list replaces the local one and
     * is transferred to the service, a failed load triggers an expand, and an expand error hides
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the playlist is replaced, so it compares the service's list
                // with the old one. It is true when the service exists and has either no list or
                // the same playlist.
                boolean isPlayingOldPlaylist = !(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio566493_PlaylistManager.getLastPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    // The current stored modes are applied to the new list before it reaches the
                    // service.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaylistState(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    // The freshly loaded list is saved back through the manager.
                    savePlaylist();
                    // If the service was on the old list, it is given the new object, starting
                    // from the beginning of its track.
                    if(isPlayingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBarAndTitle();
                    if(audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if("com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, for example one older than the maximum age, so the
                // playlist is rebuilt from resources.
                startPlaylistManagerExpand();
            } else if("com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingOldPlaylist;
                if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist()
                        .isSamePlaylist(playlist))
                    isPlayingOldPlaylist = false;
                else
                    isPlayingOldPlaylist = true;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio566493_PlaylistManager.getLastPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    transferPlaylistState(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if(isPlayingOldPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner is hidden even when no new list was available.
                hideRefreshAction();
            } else if("com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if("com.mivorio.dev614087.app1006563.Audio566493.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.STATUS");
                if(statusName != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException for an unknown status
                    // name; of the statuses, only ERROR_EXPANDING changes anything here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch(status) {

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }
}

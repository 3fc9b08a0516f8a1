/*
 * An audio player screen that lists a playlist in a RecyclerView, drives a bound AudioService with
 * start-service intents, and mirrors the service's state in a seek bar, play/pause buttons, a
 * title and time labels. The playlist is either built from resource arrays in onCreate or loaded,
 * expanded and saved by Audio566421_PlaylistManager, which passes lists through its static
 * current-playlist slot; its results arrive as local broadcasts handled by
 * PlaylistManagerReceiver. Service events arrive through AudioServiceReceiver, which ignores them
 * unless the service holds this screen's playlist. Shuffle and repeat modes are stored in shared
 * preferences and pushed to both the local and the service playlists. The context menu sets
 * ringtone, notification or alarm sounds after a settings-write and storage permission chain,
 * shares a track, drives the download cache, or fetches track info shown in managed dialogs 3
 * (progress) and 2 (details).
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

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player controls and also the playlist adapter's
 * item-click and context-menu listener, so the adapter calls back into onItemClick and
 * onCreateContextMenu with row positions.
 */
public class Audio566421 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstRun = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Obtained in onCreate; onStart registers the receivers on it and onStop unregisters them, so
     * it must be set before onStart runs.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while it is registered. onStart creates one only when
     * the field is null, and onStop unregisters it and nulls it again, so repeated start/stop
     * cycles never register a receiver twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so that a background cache pass does not outlive the visible
     * screen.
     */
    private PlaylistCacheTask cacheSyncTask;

    /**
     * Set when cacheConnection connects and may be null. The context-menu download and delete
     * actions then send intents to AudioCacheService instead, and cachedFileExists reports false.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Set in audioConnection.onServiceConnected and cleared in onDestroy. The control paths check
     * it for null before they send play, pause, stop, next or previous intents.
     */
    private AudioService audioService;

    /**
     * The list this screen shows. It can be replaced by the service's own instance on connect, or
     * by the manager's loaded or expanded list. isPlayingThisPlaylist compares it with the
     * service's list to decide whether service events apply here.
     */
    private Playlist playlist;
    private AudioCacheControl pendingRequest;

    /**
     * Looked up again on every refreshControls call and nulled in onStop, so the code that touches
     * it between those points checks it for null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Found lazily by setTrackTitle; playTrack and onStop null it so that the next title update
     * looks the view up again.
     */
    private TextView trackTitleView;

    private ImageButton pauseButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private View trackInfoView;

    /**
     * Carry the chosen row and sound type through the asynchronous permission steps and system
     * screens. -1 in either field means no request is pending, and each exit of the permission
     * chain resets both.
     */
    private int pendingTrack = -1;
    private int pendingType = -1;

    private ImageButton playButton;
    /**
     * Re-read from preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Tint colours for the player controls. applyToolbarTheme overwrites both and derives
     * inactiveColor from activeColor; the shuffle and repeat indicators switch between the two by
     * mode.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound turns true only once the connection callback runs, while bindPending marks a
     * bindService call already made. Together they stop onStart and playTrack from binding twice
     * and tell onStop whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These flags gate the context-menu entries and the toolbar share action; each is checked when
     * the menu is built and again when an item is chosen.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareActionEnabled = true;
    private int toolbarColor;
    /**
     * Phase of the paused-time blink, flipped on every tick of the blinker.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the looper of the thread that creates the activity, which is the UI thread, so the
     * track-info paths can post dialog work to it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Row index from the launching intent's AutoPlayTrack extra. It is played once the playlist
     * and the service are both present, and is then reset to -1 so it fires only once.
     */
    private int autoPlayTrack = -1;
    /**
     * Refresh menu item, kept only when needRefreshAction is set; expanding its action view shows
     * progress while the playlist expands.
     */
    private MenuItem refreshItem;
    /**
     * Set when showRefreshAction runs before the menu exists, so that onCreateOptionsMenu shows
     * the progress as soon as refreshItem is found; it is kept across recreation.
     */
    private boolean progressWhenReady;
    private boolean needRefreshAction;
    /**
     * Whether the track resources describe a list that the manager must expand. It decides between
     * loading and building from resources in onCreate, and whether onStop saves and onRestart
     * reloads.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first row is played once the service and the playlist are both present, unless
     * the service is busy with a list.
     */
    private boolean pendingAutoPlay;
    /**
     * Set when the activity hands over a non-configuration instance and cleared on the next
     * onPause.
     */
    private boolean retainingConfig;
    /**
     * Resource id of the app name, looked up once in onCreate; the share texts fall back to the
     * app name when there is no track text.
     */
    int appNameRes = -1;

    /**
     * True while the details dialog should be showing. It is saved across recreation so
     * onPrepareDialog refills the dialog, and it is cleared when the dialog is dismissed or
     * cancelled.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the details dialog's content, saved in onSaveInstanceState and reapplied in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle, kept even when there is no view. refreshControls and the
     * receivers compare it with the no-track string before they overwrite the title.
     */
    private String statusText;
    /**
     * Text for the sections of the details dialog; a null or empty value hides that section's
     * heading, line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; it is non-null while a lookup is in flight and is saved so
     * that a recreated activity knows a lookup was under way.
     */
    AudioItem trackInfoItem;
    /**
     * Running lookup task, cancelled in onDestroy or when the progress dialog is cancelled.
     */
    InfoTask trackInfoTask;
    /**
     * Declared volatile so that a write on one thread is seen by reads on another.
     */
    volatile String lastBadUrl;

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick toggles visibility, so the label shows on one tick and hides on the next;
            // stopBlinking forces it visible when blinking ends.
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Builds the analytics event name; with the constant shown it yields audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Runs its checks in order: storage mounted, playlist present, row valid, not a live stream,
     * and for ringtones a phone radio. It shows a toast and stops at the first failure, and
     * otherwise hands the item, its playlist folder and the RingtoneManager type to
     * SetRingtoneService, whose results come back to SetRingtoneReceiver.
     */
    private void setAsRingtoneOrSound(int index, int type) {
        if (! isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // isValidIndex guards getItem, so a bad row, including a cleared -1, ends in the toast
        // below instead of being passed on.
        AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        // A device whose telephony reports no phone type cannot take a ringtone, but notification
        // and alarm sounds still go ahead.
        if (! hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent ringtoneServiceIntent = new Intent(this, SetRingtoneService.class);
        ringtoneServiceIntent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.AUDIO_ITEM", item);
        ringtoneServiceIntent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        ringtoneServiceIntent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_TYPE", type);
        startService(ringtoneServiceIntent);
    }

    /**
     * Builds share text from the title plus, in parentheses, the non-empty artist, album and year
     * joined by ", ", then a space and the URL for remote items. An untitled item uses only its
     * URL. The result is wrapped in the listening_to string. Example: title Song, no artist, album
     * Live, year 1999 gives Song (Live, 1999).
     */
    private String formatNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String trackArtist = item.artist;
                String trackAlbum = item.album;
                String trackYear = item.year;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                // With none of the three present the title is used bare, without empty
                // parentheses.
                if (hasArtist || hasAlbum || hasYear) {
                    String trackInfo = trackTitle + " (";
                    if (hasArtist) {
                        trackInfo += trackArtist;
                        if (hasAlbum) {
                            trackInfo += ", ";
                            trackInfo += trackAlbum;
                        }
                        if (hasYear) {
                            trackInfo += ", ";
                            trackInfo += trackYear;
                        }
                    } else if (hasAlbum) {
                        trackInfo += trackAlbum;
                        if (hasYear) {
                            trackInfo += ", ";
                            trackInfo += trackYear;
                        }
                    } else if (hasYear) {
                        trackInfo += trackYear;
                    }
                    trackTitle = trackInfo + ")";
                }
                text = trackTitle;
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.url;
                }
            } else {
                // An untitled item falls back to its URL alone; with neither a title nor a URL,
                // text stays empty before it is wrapped.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Looks the label up lazily and skips the update when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The intent carries only the file name, so the list itself travels through the manager's
     * static current-playlist slot, which is filled before the service is started; completion
     * arrives as PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.mivorio.dev614087.app1006563.Audio566421.PlaylistManager.action.SAVE", null, this, Audio566421_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", "Audio566421_playlist.json");
        Audio566421_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Stops the blinker and forces the time visible so it cannot stay hidden on an off phase; it
     * does nothing while the label has not been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Tints the shuffle button with the active colour for SHUFFLE and with the inactive colour for
     * any other mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    color = activeColor;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and separately to the service's playlist, reshuffling
     * when SHUFFLE is chosen. It then updates the indicator and stores the mode name under
     * PLAYLIST_MODE, which getShuffleMode reads back first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // When the service list holds the same tracks as the local one, which includes the
                // case where onServiceConnected made them one object, it is not shuffled a second
                // time.
                if (playlist == null || ! servicePlaylist.hasSameTracks(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the stored mode is in place before
                // onPrepareOptionsMenu or the indicator click handlers read it.
                editor.commit();
            }
        }
        // Menu-driven changes pass null and show no toast; the indicator buttons pass a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and the other modes the plain repeat icon; ONE_TRACK and
     * ALL_TRACKS are tinted active and OFF inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, refreshes the indicator and stores
     * the name under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences settings = getPrefs();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Brings the seek bar, times, title and buttons in line with the service. When the service is
     * not playing this screen's list, everything is reset to 0:00 with the no-track title and the
     * method returns early. Otherwise it copies the duration and position, starts the
     * once-a-second poll while playing and installs the seek listener.
     */
    private void refreshControls() {
        // Looked up on every call because onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // isPlayingThisPlaylist returns false for a null service, so past this branch
            // audioService is known to be non-null.
            boolean isPlaying = audioService != null && isPlayingThisPlaylist();
            if (isPlaying) {
                seekBar.setEnabled(true);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                // Rows are redrawn so that they reflect the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (audioService.hasTrack()) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                // The service text replaces the title only when nothing meaningful is shown, so an
                // error message or a blank title set by a receiver survives a refresh.
                if (trackTitleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                String time;
                // -1 from getPosition means no position is available, and it is shown as 0:00.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    time = TimeFormat.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);
                duration = audioService.getDuration();
                time = duration != -1 ? TimeFormat.format(duration) : "0:00";
                setTotalTimeText(time);

                if (audioService.isPlaying()) {
                    // Starts the progress poll; progressRunnable reposts itself every 1000 ms only
                    // while the service keeps playing, so the chain ends on its own at pause or
                    // stop.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek the service, and only while it plays this list; the
                    // poll's own setProgress calls arrive with fromUser false and are ignored.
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
            // Reached only while this list is in the service; pause shows only when isPlaying
            // reports true.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * statusText is updated even when there is no view, so the text survives into
     * onSaveInstanceState and is restored in onCreate.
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

    /**
     * Selects the row in the local playlist, gives that playlist to the service and sends the play
     * action with the row index. startService keeps the service alive apart from the binding that
     * onStop drops. If the service is not yet bound, it is bound here and onServiceConnected
     * refreshes the controls; otherwise they are refreshed now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read through the adapter; without an adapter item or a service nothing is
        // sent, although the playlist's current index has already moved.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Nulling the cached title view makes the next setTrackTitle look it up afresh.
            trackTitleView = null;
            if (! serviceBound) {
                bindPending = true;
                bindService(playIntent, audioConnection, BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * When both buttons exist exactly one of them is visible. Pause appears only when playing is
     * reported and the service holds this screen's playlist, so playback of another list leaves
     * play showing.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null service or a null local list counts as not playing this list; otherwise
     * Playlist.isSamePlaylist decides.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Uses the activity's own private preferences from getPreferences, a different store from the
     * named mode file, and scrolls to the saved first row, or 0 when none was saved.
     */
    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int mListIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(mListIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) stored as 0, plus the
     * playback state and current index; called from onPause and before a refresh.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int mListIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (mListIndex == -1) {
                mListIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", mListIndex);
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
     * Asks the manager to load the saved JSON list with maxAge as its age limit in milliseconds.
     * The answer arrives as PLAYLIST_LOADED or as PLAYLIST_NOT_LOADED, and the latter makes the
     * receiver expand the list instead.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("com.mivorio.dev614087.app1006563.Audio566421.PlaylistManager.action.LOAD", null, this, Audio566421_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", "Audio566421_playlist.json");
        loadIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * False when the cache service is not bound or the path is null or empty; otherwise it checks
     * the file at the service's item path on disk.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getItemPath(path)).exists();
    }

    /**
     * Background pass that reconciles each item's cache record with the files on disk, the network
     * permissions and the current playback. It returns whether any record changed so onPostExecute
     * can redraw, and reads the activity through owner.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground dereferences it without a null check.
         */
        Audio566421 owner;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean valuesChanged = false;
            if (owner.playlist != null && owner.cacheService != null) {
                // isWifi holds the cache-allowed flag and isOnline the download-allowed flag; a
                // cached record survives only while caching is allowed and its file exists.
                boolean isWifi = NetworkState.isCacheAllowed();
                boolean isOnline = NetworkState.isDownloadAllowed();
                if (owner.audioService != null) {
                    boolean playingThisPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When another list is playing, trackItem is the empty item, so no row of this
                    // list matches it.
                    AudioItem trackItem = playingThisPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int n = owner.playlist.size();
                    // isCancelled is checked on each pass, so the cancel in onStop stops the loop
                    // between items.
                    for (int i = 0; i < n && ! isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.url;
                            boolean thisItemIsPlaying = item.isSameAs(trackItem);
                            if (owner.cacheService.hasItem(itemKey)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(itemKey);
                                if (cacheItem.cached) {
                                    // Example: a record flagged cached while caching is now
                                    // disallowed, or whose file was deleted, loses its flag and
                                    // counts as a change.
                                    if (! (isWifi && owner.cachedFileExists(itemKey))) {
                                        owner.cacheService.setItemFlag(itemKey, false);
                                        valuesChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && owner.cachedFileExists(itemKey)) {
                                        owner.cacheService.setItemFlag(itemKey, true);
                                    } else {
                                        owner.cacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                    valuesChanged = true;
                                }
                                // status comes from the record fetched before the updates above,
                                // so a record just reset to NONE is still judged by its earlier
                                // state here.
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items go to the downloader only when downloading is
                                // allowed and the item is downloadable and not a live stream.
                                if (isOnline && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        owner.cacheService.queueDownload(item.url);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A record left as PLAYING or STREAMING for an item that is no
                                    // longer playing is moved to STOPPED.
                                    if (! playingThisPlaylist || ! thisItemIsPlaying) {
                                        owner.cacheService.setItemStatus(itemKey, CacheItem.CacheState.STOPPED);
                                        valuesChanged = true;
                                    }
                                }
                            }
                            // The item actually playing is marked STREAMING or PLAYING by how the
                            // service plays it, or PAUSED; this runs even when the item had no
                            // cache record.
                            if (playingThisPlaylist && thisItemIsPlaying) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setItemStatus(itemKey, CacheItem.CacheState.STREAMING);
                                        valuesChanged = true;
                                    } else {
                                        owner.cacheService.setItemStatus(itemKey, CacheItem.CacheState.PLAYING);
                                        valuesChanged = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setItemStatus(itemKey, CacheItem.CacheState.PAUSED);
                                    valuesChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Service has not been started
                    int n = owner.playlist.size();
                    // Without a service only the file reconciliation runs; queue and playback
                    // status handling are skipped.
                    for (int i = 0; i < n && ! isCancelled(); ++i) {
                        AudioItem item = owner.playlist.getItem(i);
                        if (item != null) {
                            String itemKey = item.url;
                            if (owner.cacheService.hasItem(itemKey)) {
                                CacheItem cacheItem = owner.cacheService.getCacheItem(itemKey);
                                if (cacheItem.cached) {
                                    if (isWifi && owner.cachedFileExists(itemKey)) {
                                        // continue skips the change mark for records that are
                                        // already consistent; each record that reaches the end of
                                        // this block was rewritten.
                                        continue;
                                    }
                                    owner.cacheService.setItemFlag(itemKey, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWifi && owner.cachedFileExists(itemKey)) {
                                        owner.cacheService.setItemFlag(itemKey, true);
                                    } else {
                                        owner.cacheService.setItemStatus(itemKey, CacheItem.CacheState.NONE);
                                    }
                                }
                                valuesChanged = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    AudioCacheService cacheService = owner.cacheService;
                }
            }
            return valuesChanged;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when the pass finished uncancelled and changed something.
            if (! isCancelled() && result && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the saved scroll, then
     * consumes a pending auto-play. Example: launched with AutoPlayTrack 2 while the service is
     * stopped, row 2 plays and autoPlayTrack returns to -1; if the service is already playing,
     * nothing plays but the request is still consumed.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio566421));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();


        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or paused on a different list;
                // a playing service, or one paused on this same list, is left alone.
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // With nothing pending the method returns before the flag reset; when the service
                // or the playlist is missing, the requests stay pending for onServiceConnected.
                return;
            }
            pendingAutoPlay = false;
        }
    }

    // Hands the given playlist to the service, keeping the track the service is playing selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service holds a list that is neither identical to the screen's list nor the same
        // playlist as newPlaylist, the method returns and that list is kept.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.verify();
                // When the service list is the same playlist but not the identical object, the new
                // list's current index is pointed at the item the service is actually playing.
                if (! servicePlaylist.isIdentical(playlist)) {
                    if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service list's own index is trusted only if its item is the service's
                    // current item; otherwise the item is looked up in newPlaylist by equality,
                    // then by URL. Example: a service at index 4 playing a track that sits at 2 in
                    // the reloaded list gives index 2.
                    if (index == -1 || ! AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An item that was not found (-1) leaves newPlaylist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no list at all, in which case newPlaylist is
            // simply installed.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * On bind it takes the service from the binder, refreshes the controls and restarts the blink
     * when paused on this list. It then adopts the service's list when it is the same playlist, or
     * gives the service this screen's list when the service has none or an empty one, and finally
     * plays any pending auto-play row.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The later null checks on audioService cover a reference that yields null.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service holding a different, non-empty list keeps it; only a missing or empty
                // list is replaced.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means the screen, the adapter and the
                        // service share one playlist object from here on.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(false);
                }
                // Auto-play here runs without the stopped-or-paused check that
                // refreshPlaylistAdapter applies.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are read through getShuffleMode and getRepeatMode, which prefer the
            // stored preferences over the list's own modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file first, then asks the service to merge and delete this
            // screen's own cache file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDeleteFile("Audio566421_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A pending cache request is dropped together with the connection.
            pendingRequest = null;
        }
    };

    /**
     * Polls the service position once a second; it stops rescheduling as soon as isPlaying is
     * false, or when the service or seek bar reference is null.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                } else {
                    // A -1 position still goes to setProgress, which clamps it to the bar's
                    // minimum, while the label shows 0:00.
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Stores the request, then asks the user to open the system screen for settings-write access.
     * onActivityResult, matched by the same request code, resumes with the storage step, while
     * Cancel or dismissal clears the pending pair.
     */
    private void requestWriteSettingsAndSetAudio(int type, int index) {
        pendingType = type;
        pendingTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package URI opens that system screen for this app directly.
                                intent.setData(Uri.parse("package:com.mivorio.dev614087.app1006563"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * Second permission step, for external-storage writes. When the permission is already granted
     * it applies the sound at once and clears the pending pair. Otherwise it requests the
     * permission, after a rationale dialog when the platform asks for one, using the sound type as
     * the request code so onRequestPermissionsResult knows which sound to set.
     */
    private void requestStorageAndSetAudio(int type, int index) {
        pendingType = type;
        pendingTrack = index;
        String permissionKey = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permissionKey);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionKey)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio566421.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Audio566421.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
            }
        } else {
            // Permission steps are complete at this stage
            // Request codes 1, 2 and 3 stand for ringtone, notification and alarm
            switch (type) {
                case 1:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneOrSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
            }
            // Any other type sets nothing, and the pending pair is still cleared.
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * If the menu is not built yet, the request is remembered in progressWhenReady and replayed by
     * onCreateOptionsMenu; otherwise the refresh item's action view is expanded at once.
     */
    private void showRefreshAction() {
        progressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    /**
     * Clears the remembered request as well, so a hide that comes before the menu exists cancels a
     * pending show.
     */
    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressWhenReady = false;
    }

    /**
     * Seeds the manager's static slot with an automatic playlist that carries the current modes
     * and identity, then starts EXPAND with the four resource arrays and asks for a save
     * afterwards. The reply, PLAYLIST_EXPANDED or ERROR, hides the progress shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev614087.app1006563.Audio566421.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio566421_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This folder ("Audio566421/playlist_0") and id must equal the ones built in onCreate, so
        // that expanded and resource-built playlists are recognised as the same list.
        builder.folder = "Audio566421" + "/" + "playlist" + "_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = getClass().getName();
        Audio566421_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILES_RES_ID", R.array.Audio566421_track_files);
        expandIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566421_track_titles);
        expandIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566421_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566421_track_types);
        expandIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", "Audio566421_playlist.json");
        expandIntent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        showRefreshAction();
    }

    /**
     * Negative positions, such as the -1 that RecyclerView reports for no position, are ignored;
     * any other tapped row starts playing.
     */
    @Override
    public void onItemClick(int position_){
        if (position_ < 0) {
            return;
        }
        playTrack(position_);
        String prefName = getEventName();
        String note = getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Each item carries the row as its item id and the action as its group id (6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share), which onContextItemSelected reads back. The ringtone
     * entry also needs a phone radio.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position_) {
        if (playlist != null && playlist.isValidIndex(position_)) {
            AudioItem item = playlist.getItem(position_);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position_, 0, R.string.audio_context_menu_track_info);
            } else {
                // A null item still gets the sound and share entries but no info entry.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneOptionEnabled && hasTelephony()) {
                menu.add(1, position_, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(2, position_, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(3, position_, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(4, position_, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the stored name, defaulting to OFF. valueOf throws IllegalArgumentException for text
     * that is not a constant name, so only names written by setRepeatMode belong under this key.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences settings = getPrefs();
        return settings != null ? Playlist.RepeatMode.valueOf(
                settings.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name())) : null;
    }

    /**
     * Same as the repeat reader, for PLAYLIST_MODE with SEQUENTIAL as the default; only names
     * written by setShuffleMode belong there.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences settings = getPrefs();
        return settings != null ? Playlist.ShuffleMode.valueOf(
                settings.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The stored preference wins. The playlist's mode, then the service's, is used only when no
     * preferences object is available, and SEQUENTIAL is the last resort.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        shuffleMode = getSavedShuffleMode();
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

    /**
     * Same precedence as getShuffleMode: stored value, then playlist, then service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode;
        repeatMode = getSavedRepeatMode();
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

    /**
     * A named file rather than getPreferences, so it is not tied to this activity's class name and
     * any code using the same name sees the same modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app1006563.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Both buttons go to one listener, which tells them apart by its which argument; a cancel,
     * such as the back key, goes to cancelListener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(message);
        alertBuilder.setPositiveButton(android.R.string.ok, listener);
        alertBuilder.setNegativeButton(android.R.string.cancel, listener);
        alertBuilder.setOnCancelListener(cancelListener);
        AlertDialog alert = alertBuilder.create();
        alert.show();
    }

    /**
     * Below API 23 writing settings is treated as allowed; from API 23 the special settings-write
     * grant is queried.
     */
    private boolean canWriteSettings() {
        int apiLevel = Build.VERSION.SDK_INT;
        return apiLevel >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager is treated as having telephony, so only a reported
     * PHONE_TYPE_NONE blocks ringtone setting.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return true;
        }
        int phoneType = telephony.getPhoneType();
        return phoneType != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A color of -1 means the active colour is the contrast of the toolbar theme's background, and
     * any other value is used directly; with -1 and an unresolved theme the previous active colour
     * stays. The inactive colour is the theme's secondary text colour against that background, or
     * equal to the active one when the theme is unresolved.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.contrastColor(ThemeUtils.getThemeBackgroundColor(this, theme));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, theme), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; the indicator update methods then tint
        // them by mode.
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Null or empty text shows nothing; otherwise the single Toast gets the new text and is shown
     * again.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private boolean isNewUrl(String url) {
        // Null never counts as new. Any other value counts as new unless it equals lastBadUrl.
        return url != null && ! url.equals(lastBadUrl);
    }

    /**
     * Clears the in-flight task and item at once, then on the handler's thread removes the
     * progress dialog, fills the info fields and shows the details dialog. Artist, album and year
     * are blanked, so only the title, stream status and description sections can appear.
     */
    void showTrackInfo(final AudioItem item, final StreamStats info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable(){
                @Override
                public void run(){
                    // removeDialog discards the managed progress dialog, so it is built afresh for
                    // the next lookup.
                    removeDialog(3);
                        String lineFeed = System.getProperty("line.separator");
                        // Both null and the StreamStats.empty() instance, compared by identity, mean
                        // "no info": only the title is shown and the status section stays empty.
                        if (info == null || info == StreamStats.empty()) {
                            trackInfoTitle = item.title;
                            trackInfoShoutcast = "";
                        } else {
                            String extra = info.getSongTitle();
                            if (extra.length() > 0) {
                                trackInfoTitle = item.title + lineFeed + lineFeed + extra;
                            } else {
                                trackInfoTitle = item.title;
                            }
                            int streamStatus = info.status;
                            // Any non-zero status counts as online.
                            String onlineStatus = streamStatus != 0 ? getString(R.string.metadata_status_online) :
                                    getString(R.string.metadata_status_offline);
                            // Joined with the platform line separator into five lines: online
                            // state, current and unique listeners, peak, maximum and bitrate.
                            String status = onlineStatus + lineFeed +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                    lineFeed + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                    lineFeed + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                    lineFeed + getString(R.string.metadata_bitrate, info.bitrate);
                            trackInfoShoutcast = status;
                        }
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = item.description;
                        // A fresh result starts at the top; only a recreated dialog restores a
                        // saved offset.
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        // showingTrackInfo is set before showDialog so that onPrepareDialog fills
                        // the view.
                        showDialog(2);
                        boolean gotInfo = isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Inflates the controls from the stub, wires the listeners, and restores dialog and refresh
     * state from the bundle. It then gets the playlist: while the manager is busy it waits for its
     * broadcast, an expandable list is requested from the manager, and otherwise the list is built
     * from resources and shown at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio566421_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps whatever id the inflated layout's root declares.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relaying itself out when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys must match the fixed strings written in onSaveInstanceState; renaming one
            // side alone loses that value on recreation.
            lastBadUrl = bundle.getString("LastBad7Html");
            trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            // A lookup in flight at save time counts as restoring track info even if the dialog
            // was not showing yet.
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The restored title is put back before the service reconnects; refreshControls keeps
            // it unless it is the no-track text.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play request.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        pendingAutoPlay = false;
        // While the manager is still working, no new request is made and its pending broadcast
        // delivers the list.
        if (! Audio566421_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio566421_track_types,
                    R.array.Audio566421_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist up to one day old is reused unless track info is being restored
                loadPlaylist(! showingTrackInfo && ! restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.folder = "Audio566421/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio566421_track_files,
                        R.array.Audio566421_track_titles,
                        R.array.Audio566421_track_descriptions,
                        R.array.Audio566421_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the saved flags already hold these values, so the resource check is
            // repeated only on a fresh start.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio566421_track_types,
                        R.array.Audio566421_track_files);
            }
            if (Audio566421_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 derives the colours from the theme until onToolbarSwatchReady supplies its own.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds the audio service, creating it if needed, unless a bind is done or under way. It
     * registers the three local receivers and refreshes the controls; when the service is not yet
     * known, the controls show the idle state until onServiceConnected refreshes them.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && ! bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("com.mivorio.dev614087.app1006563.audio.action.START", null, this, AudioService.class);
            // Binding with this START intent does not deliver it as a start command; the service
            // stays only while bound unless a play intent starts it.
            startIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // All five service broadcasts go to one receiver, which filters them further by
            // playlist.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app1006563.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev614087.app1006563.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app1006563.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006563.Audio566421.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev614087.app1006563.Audio566421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev614087.app1006563.Audio566421.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev614087.app1006563.Audio566421.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev614087.app1006563.Audio566421.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        refreshControls();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancels any lookup and stops the blink; unbinding has already happened in onStop, and
        // here only the reference is dropped.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves an expandable list unless a save is already running, then tears down what onStart
        // set up, so each start/stop pair leaves nothing bound or registered.
        if (playlistExpandable && ! Audio566421_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindPending is included because unbindService is valid once bindService was called, even
        // if onServiceConnected has not run yet.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // Collapses the refresh progress and clears its pending flag; onRestart expands again when
        // the manager reports an EXPANDED status.
        hideRefreshAction();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position, state and current index each time the screen leaves the
        // foreground.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void setContentView() {
        // Supplies the layout whose ids onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes every key that onCreate reads back. The scroll offset is taken from the live view
     * only while the details dialog is showing; otherwise that key is left out and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadUrl);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is not used; the grant itself is checked again on return from the
        // settings screen, continuing to the storage step when it is granted and clearing the
        // request when it is not.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    // Both pending values must still be set; a request cleared in the meantime is
                    // not resumed.
                    if (pendingType != -1 && pendingTrack != -1) {
                        requestStorageAndSetAudio(pendingType, pendingTrack);
                    }
                } else {
                    pendingType = -1;
                    pendingTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;

        // Handled ids return true directly; the shuffle items, and the repeat items when there is
        // no playlist, break out and reach the base class.
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return retVal;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                String prefName = getEventName();
                String note = getActivityTitleForAnalytics();
                return retVal;
            case R.id.share:
                // The share text comes from the service when it has a track, else from the list's
                // current item, else from the app name. Example: service text Song for a remote
                // item with URL U gives the listening_to text for Song followed by a space and U.
                String fullText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    // A blank or no-track title contributes nothing, leaving only a remote URL, if
                    // there is one.
                    if (title == null || title.length() <= 0 || title.equals(getString(R.string.no_track))) {
                        title = "";
                    } else {
                        title = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        String url = currentItem.url;
                        title += url;
                    }
                    fullText = title;
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    fullText = formatNowPlaying(currentItem);
                }
                if (fullText.length() == 0) {
                    String appTitle = AppInfo.getAppName(this, appNameRes);
                    fullText = getString(R.string.listening_to, appTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, fullText);
                startActivity(shareIntent);
                return retVal;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return retVal;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return retVal;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return retVal;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                return retVal;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Checks the radio item that matches the current mode each time the menu opens; an unexpected
     * repeat value checks Off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null) {
                int item = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = shuffleModeMenu.findItem(item);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int item;
                switch (mode) {
                    case OFF:
                        item = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        item = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        item = R.id.repeat_mode_all;
                        break;
                    default:
                        item = R.id.repeat_mode_off;
                        break;
                }
                MenuItem modeItem = repeatModeMenu.findItem(item);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is removed when disabled; the refresh item is kept only while
        // needRefreshAction is set, and a progress request made before the menu existed is
        // replayed.
        if (shareActionEnabled) {
            MenuItem sharedItem = menu.findItem(R.id.share);
            if (sharedItem != null) {
                sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (sharedItem != null) {
                    sharedItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharedItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onClick(View control) {
        if (control != null) {
            int id = control.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first gives the service this screen's list, so pressing play while
                    // another list is loaded switches the service to this one.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays from the list's current index, or 0 when there is no list.
                    playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    String prefName = getEventName();
                    String note = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null){
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null){
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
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
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio566421_activity_title);
    }

    /**
     * Reads the row from the item id and the action from the group id. The sound actions check
     * settings-write access first, then storage; groups 11 to 19 drive the cache and playback for
     * that row; unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An item id of -1 means no row, and such items go straight to the base class.
        if (position != -1) {
            int groupId = item.getGroupId();
            if (groupId == 6) {
                // Track info
                if (playlist != null) {
                    AudioItem contextItem = playlist.getItem(position);
                    if (contextItem != null) {
                        trackInfoItem = contextItem;
                        // The item is stored before showDialog so that onPrepareDialog for the
                        // progress dialog can start the lookup.
                        showDialog(3);
                    }
                }
                return true;
            }
            Intent intentToStart = null;
            switch (groupId) {
                case 1:
                    if (ringtoneOptionEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAudio(1, position);
                        } else {
                            requestWriteSettingsAndSetAudio(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationOptionEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAudio(2, position);
                        } else {
                            requestWriteSettingsAndSetAudio(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmOptionEnabled) {
                        if (canWriteSettings()) {
                            requestStorageAndSetAudio(3, position);
                        } else {
                            requestWriteSettingsAndSetAudio(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareOptionEnabled) {
                        if (playlist != null) {
                            AudioItem contextItem = playlist.getItem(position);
                            if (contextItem != null) {
                                String itemPlaying = formatNowPlaying(contextItem);
                                if (itemPlaying.length() == 0) {
                                    String appTitle = AppInfo.getAppName(this, appNameRes);
                                    itemPlaying = getString(R.string.listening_to, appTitle);
                                }

                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, itemPlaying);
                                intentToStart = shareIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intentToStart != null) {
                            startActivity(intentToStart);
                        }
                    }
                    break;
                case 11:
                    // Download to the cache and play when done
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(position);
                        if (contextItem != null && contextItem.isDownloadable() && ! contextItem.type.isLiveStream()) {
                            // Separate request codes from IdGenerator keep this PendingIntent and
                            // the load one below from matching an existing PendingIntent.
                            int requestCode = IdGenerator.next();
                            String title = contextItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev614087.app1006563.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_ID", playlist.id);
                            }
                            // The play intent carries the playlist id, the manager's action prefix
                            // and a PendingIntent that reloads the saved list, so the service can
                            // obtain this list when the finished download fires the play intent.
                            playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio566421_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio566421_PlaylistManager.createLoadIntent(this, "Audio566421_playlist.json");
                            playIntent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (pendingPlay != null) {
                                // With the cache service bound, the download is requested
                                // directly; otherwise the same request goes as a DOWNLOAD intent
                                // with the play PendingIntent attached.
                                if (cacheService != null) {
                                    cacheService.downloadFile(contextItem.url, false, true, pendingPlay);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", contextItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY_INTENT", pendingPlay);
                                    startService(downloadIntent);
                                }
                                String prefName = getEventName();
                                String note = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    // Download to the cache
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(position);
                        if (contextItem != null && contextItem.isDownloadable() && ! contextItem.type.isLiveStream()) {
                            // When unbound, a DOWNLOAD intent is sent with AUTOPLAY false; when
                            // bound, the URL is queued.
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", contextItem.url);
                                downloadIntent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.queueDownload(contextItem.url);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        AudioItem contextItem = playlist.getItem(position);
                        if (contextItem != null) {
                            cacheService.cancelDownload(contextItem.url);
                        }
                    }
                    break;
                case 14:
                // Groups 14 and 15 both simply play the row.
                case 15:
                    playTrack(position);
                    String prefName = getEventName();
                    String note = getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop act only when the service is playing this list and the row is
                    // its current track.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setAutoStart(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 18:
                    // Rewind to the start of the track
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current row of a playing list the service seeks to 0 and the
                        // cached size record is zeroed; for any other row only the record is
                        // zeroed. The list is redrawn when either happened.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUrl(position), 0);
                            }
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUrl(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Delete from the cache
                    if (playlist != null) {
                        AudioItem contextItem = playlist.getItem(position);
                        if (contextItem != null) {
                            // When unbound, a DELETE intent is sent; when bound, the file is
                            // deleted directly.
                            if (cacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", contextItem.url);
                                startService(deleteIntent);
                            } else {
                                cacheService.deleteCachedFile(contextItem.url);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports the item as consumed, including those whose
            // preconditions failed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the two managed dialogs, which are reused until removeDialog. Dialog 3 is a
     * cancellable spinner whose cancel aborts the lookup. Dialog 2 shows the details, and its view
     * is kept in trackInfoView for onPrepareDialog and onSaveInstanceState; each way of closing it
     * clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id_) {
        Dialog retVal = null;
        switch (id_) {
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                retVal = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public void onCancel(DialogInterface dialog){
                        // The dialog is removed only when a task is active; a cancel with no task
                        // leaves the managed dialog cached.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: {
                // Inflated without a parent because the AlertDialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                retVal = builder.setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
            }
            default: {
                retVal = super.onCreateDialog(id_);
                break;
            }
        }
        return retVal;
    }

    /**
     * Runs on every showDialog. For 2 it fills each section and hides the heading, line and text
     * together when the value is empty. For 3 it starts a lookup chosen by item type: HTML status
     * for live streams, an asset lookup for assets, a stream lookup otherwise, or a no-track
     * message when there is no item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView txt = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (txt != null) {
                // An empty title shows the track_has_no_title text instead of hiding the section.
                String titleText = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                        trackInfoTitle : getString(R.string.track_has_no_title);
                txt.setText(titleText);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            txt = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (txt != null) {
                    txt.setText(trackInfoArtist);
                    txt.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (txt != null) {
                    txt.setVisibility(View.GONE);
                }
            }
            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            txt = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (txt != null) {
                    txt.setText(trackInfoAlbum);
                    txt.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (txt != null) {
                    txt.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            txt = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (txt != null) {
                    txt.setText(trackInfoYear);
                    txt.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (txt != null) {
                    txt.setVisibility(View.GONE);
                }
            }
            View shoutCastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutCastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            txt = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutCastHeading != null) {
                    shoutCastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutCastLine != null) {
                    shoutCastLine.setVisibility(View.VISIBLE);
                }
                if (txt != null) {
                    txt.setText(trackInfoShoutcast);
                    txt.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutCastHeading != null) {
                    shoutCastHeading.setVisibility(View.GONE);
                }
                if (shoutCastLine != null) {
                    shoutCastLine.setVisibility(View.GONE);
                }
                if (txt != null) {
                    txt.setVisibility(View.GONE);
                }
            }
            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            txt = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (txt != null) {
                    txt.setText(trackInfoDescription);
                    txt.setVisibility(View.VISIBLE);
                    // The scroll is posted so it runs after layout, when the scroll view knows its
                    // content height; a scrollTo before layout would be clamped to 0.
                    final ScrollView scroller = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scroller != null) {
                        scroller.post(new Runnable() {
                            @Override
                            public void run() {
                                scroller.scrollTo(0, trackInfoScrollY);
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
                if (txt != null) {
                    txt.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            if (trackInfoItem != null) {
                final AudioItem item = trackInfoItem;
                if (item.type.isLiveStream()) {
                    String url = item.url;
                    // A live stream whose URL equals lastBadUrl skips the network lookup and
                    // shows empty info straight away.
                    boolean gettingNew = isNewUrl(url);
                    if (! gettingNew) {
                        showTrackInfo(item, StreamStats.empty());
                    } else {
                        trackInfoItem = item;
                        HtmlInfoListener infoListener = new HtmlInfoListener(this, item);
                        HtmlInfoTask getInfoTask = new HtmlInfoTask(infoListener);
                        trackInfoTask = getInfoTask;

                        String[] params = new String[] { item.url };
                        getInfoTask.execute(params);
                    }
                } else {
                    trackInfoItem = item;
                    InfoListener trackInfoListener = new InfoListener(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTask = assetInfoTask;

                        try {
                            String assetPath = item.url;
                            // Asset paths are relative to the playlist folder, falling back to the
                            // resource folder when there is no playlist. Example: folder
                            // Audio566421/playlist_0 and URL a.mp3 give
                            // Audio566421/playlist_0/a.mp3.
                            String folder = playlist != null ? playlist.folder : "Audio566421/playlist_0";
                            if (folder != null && ! "".equals(folder)) {
                                assetPath = folder + "/" + assetPath;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetPath);

                            assetInfoTask.execute(new AssetFileDescriptor[] { afd });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new AssetFailureRunnable(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                        trackInfoTask = streamInfoTask;
                        String url = item.url;
                        streamInfoTask.execute(url);
                    }
                }
            } else if (handler != null) {
                handler.post(new NoTrackRunnable(this));
            }
        }
    }

    /**
     * The request code is the sound type, so codes 1 to 3 pick the RingtoneManager type, and a
     * denial sets nothing. The pending pair is cleared for every code, including those passed to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int statusTextColor, int contrastColor) {
        // -1 means no status colour, so the player background is left as is; the contrast colour
        // is applied either way, with -1 there meaning the colours are derived from the theme.
        if (statusTextColor != -1) {
            toolbarColor = statusTextColor;
            LinearLayout playerContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (playerContainer != null) {
                playerContainer.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(contrastColor);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed: an EXPANDED manager status runs expansion again,
        // SAVED reloads a stored list up to a day old, and other statuses leave the list as it is.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio566421_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing over a non-configuration instance; onPause clears the
        // mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Handles the service broadcasts, all ignored unless the service's list is this screen's list.
     * STATE_CHANGED maps the playback state onto the buttons, blink and time and then redraws
     * rows; POSITION_CHANGED moves the seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR update the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (! isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev614087.app1006563.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a missing state extra and
                // IllegalArgumentException for a name that is not a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already reads no-track.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing reads the duration and position from the service again and
                        // restarts the poll.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused starts the blink, which stopBlinking ends on the next Preparing,
                        // Stopped or Playing state.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app1006563.broadcast.POSITION_CHANGED".equals(action)) {
                // Dropped while the seek bar has not been looked up.
                if (seekBar != null) {
                    int currentPosition = intent.getIntExtra("com.mivorio.dev614087.app1006563.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormat.format(currentPosition));
                }
            } else if ("com.mivorio.dev614087.app1006563.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no-track; non-empty text while stopped blanks the title
                // unless it already reads no-track, which matches the Stopped branch.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped &&
                        statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev614087.app1006563.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev614087.app1006563.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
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
     * Takes the lists the manager delivers. LOADED and EXPANDED adopt the manager's current list
     * with the screen's modes, reconcile it with the service and rebind the adapter and
     * indicators; LOADED also saves and refreshes the controls, and EXPANDED also hides the
     * refresh progress. NOT_LOADED falls back to expansion, and an ERROR_EXPANDING status hides
     * the progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app1006563.Audio566421.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced: true when the service has
                // no list or the same one, so the service then gets the new instance.
                boolean samePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio566421_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The modes come from the screen's preferences rather than from the loaded
                    // file, so the user's latest choice wins.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saving right after the load writes the list back with the screen's modes and
                    // the selection set by syncServicePlaylist.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshControls();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev614087.app1006563.Audio566421.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev614087.app1006563.Audio566421.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio566421_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Progress is hidden even when no list arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev614087.app1006563.Audio566421.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev614087.app1006563.Audio566421.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorMsg = intent.getStringExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.STATUS");
                if (errorMsg != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorMsg);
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the checker shared by all instances, passing the material key.
        return parentChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }
}

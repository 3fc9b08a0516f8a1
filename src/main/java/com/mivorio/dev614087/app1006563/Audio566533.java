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
 * Listens to the control buttons itself and receives row clicks and row context-menu requests from
 * PlaylistAdapter, which refreshList creates with this activity as both listeners.
 */
public class Audio566533 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
  /**
   * Playlist file name sent as the FILENAME extra with every load, save and expand request, and
   * passed to createLoadIntent on the download-then-play path.
   */
  public static final String PLAYLIST_FILENAME = "Audio566533_playlist.json";
  /**
   * Set as the cache service's current file as soon as cacheConnection connects.
   */
  private static final String CACHE_FILENAME = "audio_cache.dat";
  /**
   * Sent with a download started from context group 11, together with the PendingIntent that plays
   * the track.
   */
  private static final boolean AUTOPLAY_ON_DOWNLOAD = true;
  /**
   * Shuffle and repeat keys live in the PREF_FILE preferences and hold enum name() strings, which
   * loadShuffleMode and loadRepeatMode turn back into modes with valueOf.
   */
  private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
  private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
  /**
   * List index, playback state and current track keys go into the activity's own getPreferences
   * file, not PREF_FILE, so the two groups of settings sit in different files.
   */
  private static final String PREF_LIST_INDEX = "listIndex";
  private static final String PREF_PLAYER_STATE = "playerState";
  /**
   * Name of the SharedPreferences file that getPrefs opens.
   */
  private static final String PREF_FILE = "com.mivorio.dev614087.app1006563.AudioActivity";
  private static final String PREF_CURRENT_TRACK = "currentTrack";
  /**
   * Instance-state keys written in onSaveInstanceState and read back in onCreate.
   */
  private static final String BUNDLE_STATUS_TEXT = "StatusText";
  private static final String BUNDLE_LAST_HTML = "LastBad7Html";
  /**
   * Holds the pending AudioItem parcelable; its presence on restore means a track-info lookup was
   * under way, which makes onCreate ask for the playlist with a max age of 0.
   */
  private static final String BUNDLE_GETTING_INFO = "GettingTrackInfo";
  private static final String BUNDLE_SHOWING_INFO = "ShowingTrackInfo";
  private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
  private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private static final String BUNDLE_TRACK_INFO_SCROLL = "TrackInfoScrollY";
  private static final String BUNDLE_SHOW_INDETERMINATE = "StartProgressWhenActionReady";
  /**
   * Refresh flags restored from these keys survive recreation even while the playlist manager is
   * still busy, because onCreate recomputes them only when there is no saved state.
   */
  private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
  private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
  private static final String EXTRA_STARTED_FROM_NOTIFICATION = "fromNotification";
  public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE";
  public static final String EXTRA_AUTOPLAY_TRACK_NUMBER = "AutoPlayTrack";
  private static final String PLAYLIST_NAME = "Audio566533/playlist_7";
  /**
   * Request code for the system write-settings screen, matched in onActivityResult.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;
  /**
   * Storage permission request codes; requestStoragePermission and onRequestPermissionsResult also
   * use them to choose ringtone, notification or alarm as the sound type.
   */
  private static final int REQUEST_WRITE_STORAGE_RINGTONE = 1;
  private static final int REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
  private static final int REQUEST_WRITE_STORAGE_ALARM = 3;
  /**
   * Managed dialog ids for showDialog; they reuse values of the request codes, but dialog ids and
   * request codes are separate number spaces, so the equal values do not collide.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  /**
   * Static, so one checker serves all instances; isParentReachable asks it with the key material.
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  private static boolean initialized = true;
  /**
   * Receiver fields are null whenever unregistered: onStart creates and registers each only when
   * null, and onStop nulls each after unregistering, so no receiver is registered twice.
   */
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Mirrors the text last put in the track title; it is saved with instance state and compared
   * with the no_track placeholder to decide when the title may be replaced.
   */
  private String statusText;
  /**
   * Track to play once service and playlist are both ready, read from the AutoPlayTrack extra; -1
   * means none, and the field returns to -1 after use.
   */
  private int autoPlayTrack = -1;
  /**
   * Pending ringtone request kept across the permission steps; -1 in both means nothing is
   * pending. onActivityResult needs them because the settings-screen result does not carry the
   * chosen row.
   */
  private int requestCode = -1;
  private int requestPosition = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Replaced in every onStart from PodcastPreferences.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private TextView trackTitleView;
  private Toast toast = null;
  /**
   * Resolved once in onCreate while still -1, then used for the fallback share text.
   */
  int appNameRes = -1;
  /**
   * Rotation of the default display, read at the end of onCreate; -1 until then.
   */
  private int displayRotation = -1;
  /**
   * Track-info dialog contents: showTrackInfo fills them, onPrepareDialog displays them, and
   * onSaveInstanceState keeps them so a recreated dialog shows the same data and scroll offset.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Starting value only; applyToolbarColors replaces both colours during onCreate and again
   * whenever a toolbar swatch arrives.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBinding turns true when bindService is called and serviceBound when the connection
   * arrives; onStop unbinds if either is set, so a bind still in flight is released too.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Maintained by cacheConnection's connect and disconnect callbacks.
   */
  private boolean cacheBound;
  /**
   * Gates for the context-menu entries; they start true and are read both when the menu is built
   * and again when an entry is picked.
   */
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = true;
  /**
   * When true the share item is pinned to the action bar with an icon; when false it is removed
   * from the menu.
   */
  private boolean shareMenuShown = true;
  /**
   * Request to play track 0 once the service is connected or the list is refreshed; onCreate
   * resets it to false, and whichever of those two runs it first consumes it.
   */
  private boolean pendingStart;
  private AudioService audioService;
  private View trackInfoView;
  private MenuItem refreshMenuItem;
  /**
   * True between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingConfig;
  /**
   * Remembers that the refresh spinner should show while the menu item does not exist yet;
   * showRefreshAction clears it once the item is expanded.
   */
  private boolean refreshProgress;
  private int toolbarColor;
  /**
   * Playlist shown by the list; after onServiceConnected adopts the service's matching list, this
   * field holds the very instance the service plays from.
   */
  private Playlist playlist;
  private AudioCacheControl cacheHandle;
  private SeekBar seekBar;
  /**
   * refreshNeeded keeps the refresh item in the menu; playlistExpandable marks a playlist that
   * goes through the playlist manager instead of being built from resources.
   */
  private boolean refreshNeeded;
  private boolean playlistExpandable;
  /**
   * Visibility that the next blink tick applies to the current-time label.
   */
  private boolean blinkVisible = false;
  /**
   * Created together with the activity, so it posts onto the main thread; showTrackInfo and the
   * dialog code use it to touch views and dialogs.
   */
  private final Handler handler = new Handler();
  /**
   * While playback is paused, each run flips the current-time label between visible and invisible;
   * stopBlink halts the timer and makes the label visible again.
   */
  private BlinkTimer blinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // timeCurrentView is looked up lazily by setCurrentTime, so ticks before the first time
      // update do nothing.
      if (timeCurrentView != null) {
        if (blinkVisible)
          timeCurrentView.setVisibility(View.VISIBLE);
        else
          timeCurrentView.setVisibility(View.INVISIBLE);

        blinkVisible = !blinkVisible;
      }
    }
  });
  private AudioCacheService audioCacheService;
  private CacheSyncTask cacheSyncTask;
  private TextView timeCurrentView;
  /**
   * Polls the service position into the seek bar and time label, and reschedules itself 1000 ms
   * later only while the service reports playing, so the chain ends by itself after a pause or
   * stop.
   */
  private Runnable seekUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int time = audioService.getPosition();
          // -1 means the service has no position yet; the label then shows 0:00.
          if (time != -1) {
            seekBar.setProgress(time);
            setCurrentTime(TimeFormat.format(time));
          } else {
            seekBar.setProgress(time);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(seekUpdater, 1000);
          }
        }
      }
    }
  };
  /**
   * showingTrackInfo is true while the track-info dialog is up; pendingItem and pendingTask
   * describe a lookup in progress and are cleared when it finishes or is cancelled.
   */
  boolean showingTrackInfo;
  AudioItem pendingItem;
  InfoTask pendingTask;
  /**
   * Compared by isNewUrl: a live stream whose URL equals it gets empty stats straight away instead
   * of a new HTML lookup.
   */
  volatile String lastBadUrl;
  private TextView timeTotalView;

  @Override
  protected void onToolbarSwatchReady(int background, int foreground) {
    if (background != -1) {
      toolbarColor = background;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
        musicControls.setBackgroundColor(toolbarColor);
    }

    applyToolbarColors(foreground);
  }

  /**
   * Picks the active tint (the given colour, or with -1 the contrast colour of the toolbar theme
   * background) and an inactive tint computed as secondary text on that background, then tints
   * each control. Shuffle and repeat start inactive; the indicator methods later re-tint them by
   * mode.
   */
  private void applyToolbarColors(int color) {
    if (color == -1) {
      int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      // If the theme attribute does not resolve, activeColor keeps its previous value.
      if (toolbarThemeId != 0) {
        activeColor = ThemeUtils.contrastColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeId));
      }
    } else {
      activeColor = color;
    }

    // Inactive falls back to the active colour when no toolbar theme resolves, so both indicators
    // then look active.
    inactiveColor = activeColor;
    int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0) {
      inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemeBackgroundColor(this, toolbarThemeId), activeColor);
    }

    ImageView play = (ImageView) findViewById(R.id.play);
    if (play != null)
      play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    ImageView pause = (ImageView) findViewById(R.id.pause);
    if (pause != null)
      pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null)
      trackTitle.setTextColor(activeColor);

    TextView currentTimeView = (TextView) findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setTextColor(activeColor);

    ImageView prev = (ImageView) findViewById(R.id.prev);
    if (prev != null)
      prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    ImageView next = (ImageView) findViewById(R.id.next);
    if (next != null)
      next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

    ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffle != null)
      shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeat != null)
      repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
      totalTimeView.setTextColor(activeColor);

  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio566533_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Audio566533_activity_title);

    // music_controls is a ViewStub inside audio_main; inflating it replaces the stub with the
    // music_controls layout.
    ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // With NO_ID the inflated root keeps the id from its own layout rather than taking
      // the stub's.
      musicControlsStub.setInflatedId(View.NO_ID);
      View layout = musicControlsStub.inflate();
      // If inflation yields no view, the stub is hidden.
      if (layout == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    // Play and pause are cached in fields because updatePlayPauseButtons swaps their visibility
    // repeatedly; the other controls are only wired here.
    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null)
      playButton.setOnClickListener(this);

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);

    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null)
      button.setOnClickListener(this);

    button = (ImageButton) findViewById(R.id.next);
    if (button != null)
      button.setOnClickListener(this);

    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
      button.setOnClickListener(this);

    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null)
      button.setOnClickListener(this);

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Fixed size lets the RecyclerView skip re-measuring itself when the adapter contents change.
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameRes == -1)
      appNameRes = AppInfo.getAppNameResId(this);

    // Set when the saved state held a pending item, meaning a track-info lookup was running when
    // the activity was torn down.
    boolean wasGettingInfo = false;
    if (icicle != null) {
      showingTrackInfo = icicle.getBoolean(BUNDLE_SHOWING_INFO);
      lastBadUrl = icicle.getString(BUNDLE_LAST_HTML);
      pendingItem = icicle.getParcelable(BUNDLE_GETTING_INFO);
      if (pendingItem != null)
        wasGettingInfo = true;

      trackInfoTitle = icicle.getString(BUNDLE_TRACK_INFO_TITLE);
      trackInfoAlbum = icicle.getString(BUNDLE_TRACK_INFO_ALBUM);
      trackInfoArtist = icicle.getString(BUNDLE_TRACK_INFO_ARTIST);
      trackInfoYear = icicle.getString(BUNDLE_TRACK_INFO_YEAR);
      trackInfoShoutcast = icicle.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = icicle.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = icicle.getInt(BUNDLE_TRACK_INFO_SCROLL, 0);

      // Restored status text is shown at once, before any service connection can refresh it.
      statusText = icicle.getString(BUNDLE_STATUS_TEXT);
      if (statusText != null)
        setTrackTitle(statusText);

      refreshProgress = icicle.getBoolean(BUNDLE_SHOW_INDETERMINATE);
      refreshNeeded = icicle.getBoolean(BUNDLE_NEED_REFRESH);
      playlistExpandable = icicle.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
    }

    Intent intent = getIntent();
    if (intent != null) {
      // The extra defaults to -1, meaning no track to autoplay.
      autoPlayTrack = intent.getIntExtra(Audio566533.EXTRA_AUTOPLAY_TRACK_NUMBER, -1);
      intent.getBooleanExtra(Audio566533.EXTRA_STARTED_FROM_NOTIFICATION, false);
    }

    pendingStart = false;

    // Three paths: an idle manager with an expandable playlist gets a load request; an idle
    // manager with a plain playlist is bypassed and the list is built from resources here; a
    // manager still loading, as after recreation, is left to finish, and its broadcast delivers
    // the playlist.
    if (!Audio566533_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio566533_track_types, R.array.Audio566533_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // Max age is 0 when track info was showing or being fetched, otherwise 86,400,000 ms,
        // which is 24 hours.
        loadPlaylist(showingTrackInfo || wasGettingInfo ? 0L : 86400000L);
      } else {
        // Built synchronously from the files, titles, descriptions and types arrays, stored under
        // the PLAYLIST_NAME folder, with the saved shuffle and repeat modes.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.folder = PLAYLIST_NAME;
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio566533_track_files, R.array.Audio566533_track_titles, R.array.Audio566533_track_descriptions, R.array.Audio566533_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode(); // to restore saved setting, if necessary
        resourceBuilder.repeatMode = getRepeatMode();
        // The class name serves as the playlist id; expandPlaylist builds with the same id.
        resourceBuilder.id = getClass().getName();

        playlist = resourceBuilder.build();
        // Creates the adapter and may start autoplay if the service is already bound.
        refreshList();
      }
    } else {
      // Only a fresh start recomputes the flags; after recreation the values restored above stay.
      if (icicle == null) {
        refreshNeeded = Playlist.isExpandable(this, R.array.Audio566533_track_types, R.array.Audio566533_track_files);
        playlistExpandable = refreshNeeded;
      }
      // Shows the refresh spinner again if the manager is expanding rather than merely loading.
      if (Audio566533_PlaylistManager.isExpanding(this))
        showRefreshAction();
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();

    // Theme-derived colours until onToolbarSwatchReady supplies a swatch.
    applyToolbarColors(-1);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, adLayout);
  }

  @Override
  public void onSaveInstanceState(Bundle saveState) {
    super.onSaveInstanceState(saveState);

    if (pendingItem != null)
      saveState.putParcelable(BUNDLE_GETTING_INFO, pendingItem);

    saveState.putString(BUNDLE_LAST_HTML, lastBadUrl);
    saveState.putBoolean(BUNDLE_SHOWING_INFO, showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        saveState.putInt(BUNDLE_TRACK_INFO_SCROLL, trackInfoScrollY);
      }
    }

    saveState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
    saveState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
    saveState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
    saveState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
    saveState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    saveState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

    saveState.putBoolean(BUNDLE_SHOW_INDETERMINATE, refreshProgress);
    saveState.putBoolean(BUNDLE_NEED_REFRESH, refreshNeeded);
    saveState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);

    saveState.putString(BUNDLE_STATUS_TEXT, statusText);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS: {
        if (canWriteSettings()) {
          // user granted permission, so go ahead
          if (this.requestCode != -1 && this.requestPosition != -1) {
            requestStoragePermission(this.requestCode, this.requestPosition);
          }
        } else {
          // user did not grant permission
          this.requestCode = -1;
          this.requestPosition = -1;
        }
        break;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Runs each time the menu is shown, checking the radio entry that matches the current modes.
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleMenuItem != null) {
      SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        // Any mode other than SEQUENTIAL checks the on entry.
        int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem mode = shuffleMenu.findItem(id);
        if (mode != null)
          mode.setChecked(true);
      }
    }

    MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
    if (repeatMenuItem != null) {
      SubMenu repeatMenu = repeatMenuItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        // Off is checked when the mode matches no case.
        int id = R.id.repeat_mode_off;
        switch (repeatMode) {
          case OFF: {
            id = R.id.repeat_mode_off;
            break;
          }

          case ALL_TRACKS: {
            id = R.id.repeat_mode_all;
            break;
          }

          case ONE_TRACK: {
            id = R.id.repeat_mode_single;
            break;
          }
        }
        MenuItem mode = repeatMenu.findItem(id);
        if (mode != null)
          mode.setChecked(true);
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuShown) {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgress)
        showRefreshAction();
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean consumed = false;
    switch (item.getItemId()) {
      case R.id.share: {
        String track = "";
        // Share text prefers the service's now-playing text plus the URL of a remote current item,
        // then the activity's current playlist item, then a generic line with the app name.
        if (audioService != null && audioService.hasTrack()) {
          String value = audioService.getNowPlayingText();
          // The no_track placeholder and empty text are never shared as a title.
          if (value != null && value.length() > 0 && !value.equals(getString(R.string.no_track)))
            track = getString(R.string.listening_to, value);

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            value = currentItem.url;
            // For example, now-playing text Song A on a remote item gives the listening_to line
            // for Song A, a space, then the item URL.
            if (track.length() > 0)
              track += " ";

            track += value;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          track = formatTrackTitle(playlist.getCurrentItem());
        }

        if (track.length() == 0)
          track = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, track);
        startActivity(i);
        consumed = true;
        break;
      }

      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }

      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          consumed = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          consumed = true;
        }
        break;
      }

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          consumed = true;
        }
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          // Sent as the service's own stop action, without checking isPlaybackActive, so it stops
          // whatever the service is playing.
          Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(i);
        }
        consumed = true;
        break;
      }

      case R.id.refresh: {
        // The scroll position is saved before expanding so refreshList can restore it when the new
        // list arrives.
        saveListPosition();
        expandPlaylist();

        getEventName();
        getActivityTitleForAnalytics();

        consumed = true;
        break;
      }

      case R.id.goto_current_track: {
        // Only informs the user; the list is not scrolled.
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        consumed = true;
        break;
      }
    }

    return consumed || super.onOptionsItemSelected(item);
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Skipped while a bind is pending or done, so repeated onStart calls do not bind twice.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev614087.app1006563.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006563.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev614087.app1006563.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev614087.app1006563.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev614087.app1006563.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev614087.app1006563.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null)
        broadcastManager.registerReceiver(audioReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev614087.app1006563.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app1006563.Audio566533.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev614087.app1006563.Audio566533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev614087.app1006563.Audio566533.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev614087.app1006563.Audio566533.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev614087.app1006563.Audio566533.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    updateSeekAndTimes();
  }

  @Override
  public void onPause() {
    super.onPause();
    saveListPosition();
    retainingConfig = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdHelper.resume();

      PlaylistStatus status = Audio566533_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onStop() {
    super.onStop();

    if (playlistExpandable && !Audio566533_PlaylistManager.isSaving(this))
      savePlaylist();

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || serviceBinding) {
      unbindService(playbackConnection);
      serviceBound = false;
      serviceBinding = false;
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

    // Dropping trackTitleView makes the next updateSeekAndTimes fetch the title from the service
    // again; seekBar is looked up again there as well.
    trackTitleView = null;
    seekBar = null;
    hideRefreshAction();
  }

  @Override
  public void onDestroy() {
    // Cancels an info lookup still running and stops the blink timer before the service reference
    // is dropped.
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

  private ServiceConnection playbackConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder carries the service through serviceRef; the cast fixes its type to
      // AudioService.
      audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
      serviceBound = true;

      updateSeekAndTimes();

      // Resumes blinking if the service is paused on this same playlist.
      if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
        if (blinker != null) {
          blinker.start();
        }
      }

      // A service with no or an empty playlist receives ours without autostart; one holding the
      // same playlist has its instance adopted here and given to the adapter, so activity and
      // service work on one object; a different playlist stays in the service untouched.
      if (playlist != null && audioService != null) {
        Playlist p = audioService.getPlaylist();
        if (p == null || p.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
        } else if (playlist.isSamePlaylist(p)) {
          playlist = p;
          audioService.startPosition = 0;
          audioService.setAutoStart(false);

          PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
          if (playlistAdapter != null) {
            playlistAdapter.setPlaylist(p);
          }
        }

        // A requested autoplay track wins over pendingStart; both are consumed here so refreshList
        // does not start them again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingStart = false;
        } else if (pendingStart) {
          playTrack(0);
          pendingStart = false;
        }
      }

      // Indicators are refreshed after the playlist decision because getShuffleMode and
      // getRepeatMode may fall back to the adopted playlist.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      updateShuffleIndicator(shuffleMode);

      Playlist.RepeatMode repeatMode = getRepeatMode();
      updateRepeatIndicator(repeatMode);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      // On connect the cache service is given its current file and the older Audio566533_cache.dat
      // name for mergeAndDeleteFile.
      audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
      cacheBound = true;

      audioCacheService.setCurrentFile(CACHE_FILENAME);

      audioCacheService.mergeAndDeleteFile("Audio566533_cache.dat");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Disconnect clears the flag and cacheHandle but leaves audioCacheService set.
      cacheBound = false;
      cacheHandle = null;
    }
  };

  /**
   * Checks run in order, a failing one showing a toast and returning: storage mounted, playlist
   * present, valid index with an item, not a live stream, and for ringtones a phone service. The
   * item, the playlist folder and the RingtoneManager type then go to SetRingtoneService.
   */
  private void setRingtone(int itemIndex, int type) {
    if (!isExternalStorageMounted()) {
      String typeName = getSoundTypeName(type);
      String message = getString(R.string.unable_to_set_no_external_storage, typeName);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    final boolean isSourceAlreadyInList = playlist.isValidIndex(itemIndex);
    AudioItem audioItem = null;
    if (isSourceAlreadyInList) {
      audioItem = playlist.getItem(itemIndex);
    }

    if (audioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    if (audioItem.type.isLiveStream()) {
      String typeName = getSoundTypeName(type);
      String message = getString(R.string.unable_to_set_live_stream, typeName);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    // Only the ringtone type needs a phone; notification and alarm sounds pass without one.
    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
      String message = getString(R.string.unable_to_set_ringtone_on_wifi);
      Toast.makeText(this, message, Toast.LENGTH_LONG).show();
      return;
    }

    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.AUDIO_ITEM", audioItem);
    intent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
    intent.putExtra("com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }

  /**
   * One click listener serves both OK and Cancel and tells them apart by which; a dismissal with
   * back goes to the cancel listener.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Stores the request, then on OK opens the system write-settings screen for this package, whose
   * answer comes to onActivityResult. Cancel or dismissal clears the stored request.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int requestPosition) {
    this.requestCode = requestCode;
    this.requestPosition = requestPosition;

    String message = getString(R.string.write_settings_permission_request);
    showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev614087.app1006563"));
                    startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    return;
                  }

                  // Falls through to default, which clears the stored request.
                  case DialogInterface.BUTTON_NEGATIVE: {
                  }

                  default: {
                    Audio566533.this.requestCode = -1;
                    Audio566533.this.requestPosition = -1;
                    break;
                  }
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                Audio566533.this.requestCode = -1;
                Audio566533.this.requestPosition = -1;
              }
            });
  }

  /**
   * requestPosition carries the playlist position chosen in the context menu; it is passed on as
   * setRingtone's item index. Without the storage grant, both fields stay set until the permission
   * result arrives.
   */
  private void requestStoragePermission(int requestCode, int requestPosition) {
    this.requestCode = requestCode;
    this.requestPosition = requestPosition;

    // Without the grant, a rationale dialog comes first when the system advises one; otherwise the
    // system prompt is shown directly with the same request code.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String message = getString(R.string.file_save_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_POSITIVE: {
                        ActivityCompat.requestPermissions(Audio566533.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                Audio566533.this.requestCode);
                        break;
                      }

                      case DialogInterface.BUTTON_NEGATIVE: {
                      }

                      default: {
                        Audio566533.this.requestCode = -1;
                        Audio566533.this.requestPosition = -1;
                        break;
                      }
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    Audio566533.this.requestCode = -1;
                    Audio566533.this.requestPosition = -1;
                  }
                });
      } else {
        ActivityCompat.requestPermissions(Audio566533.this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
      }
      return;
    }

    // With the grant already present the sound is set at once, the request code choosing its type;
    // any other code does nothing. The stored request is cleared either way.
    switch (requestCode) {
      case REQUEST_WRITE_STORAGE_RINGTONE: {
        setRingtone(requestPosition, RingtoneManager.TYPE_RINGTONE);
        break;
      }

      case REQUEST_WRITE_STORAGE_NOTIFICATION: {
        setRingtone(requestPosition, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }

      case REQUEST_WRITE_STORAGE_ALARM: {
        setRingtone(requestPosition, RingtoneManager.TYPE_ALARM);
        break;
      }
    }

    this.requestCode = -1;
    this.requestPosition = -1;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    switch (requestCode) {
      case REQUEST_WRITE_STORAGE_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(requestPosition, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case REQUEST_WRITE_STORAGE_NOTIFICATION: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(requestPosition, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case REQUEST_WRITE_STORAGE_ALARM: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(requestPosition, RingtoneManager.TYPE_ALARM);
        }
        break;
      }

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    this.requestCode = -1;
    this.requestPosition = -1;
  }

  /**
   * Sets the playlist index first, even when playback cannot start, then returns if the adapter
   * has no item there or no service is connected. Otherwise the service gets our playlist without
   * autostart and a play intent with TRACK_INDEX; an unbound service is bound with that intent, a
   * bound one has its controls refreshed.
   */
  private void playTrack(int position) {
    int trackNumber = position;
    if (playlist != null) {
      playlist.setCurrentIndex(trackNumber);
    }

    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem selectedItem = null;
    if (playlistAdapter != null) {
      selectedItem = playlistAdapter.getItem(position);
    }

    if (selectedItem == null || audioService == null) {
      return;
    }

    audioService.setPlaylist(playlist);
    audioService.startPosition = 0;
    audioService.setAutoStart(false);

    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
    intent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", trackNumber);
    startService(intent);

    // Dropping the cached title view makes updateSeekAndTimes fetch the new title from the
    // service.
    trackTitleView = null;
    if (!serviceBound) {
      serviceBinding = true;
      bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
    } else {
      updateSeekAndTimes();
    }
  }

  /**
   * Shows the idle display (disabled bar, 0:00 times, no_track title, no blink) when no service is
   * bound or it plays another playlist. Otherwise it sizes the bar to the duration, fills position
   * and total time, starts the one-second updater while playing, and installs the seek listener.
   */
  private void updateSeekAndTimes() {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar == null)
      return;

    if (audioService == null || !isPlaybackActive()) {
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopBlink();

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }

      return;
    }

    seekBar.setEnabled(true);
    if (audioService.hasTrack()) {
      int duration = audioService.getDuration();
      seekBar.setMax(duration);

      // The title is replaced only if the view was dropped, nothing is shown, or the placeholder
      // is shown, so a message already there, such as an error, stays.
      if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
        String title = audioService.getNowPlayingText();
        setTrackTitle(title);
      }

      // The variable now holds the position; -1 again means no position and shows 0:00.
      duration = audioService.getPosition();
      if (duration != -1) {
        seekBar.setProgress(duration);
        setCurrentTime(TimeFormat.format(duration));
      } else {
        duration = 0;
        seekBar.setProgress(duration);
        setCurrentTime("0:00");
      }

      duration = audioService.getDuration();
      if (duration != -1) {
        setTotalTime(TimeFormat.format(duration));
      } else {
        setTotalTime("0:00");
      }

      // Each call made while playing posts another updater run.
      if (audioService.isPlaying()) {
        seekBar.postDelayed(seekUpdater, 1000);
      }
    } else {
      seekBar.setProgress(0);
    }

    // Only user drags seek: progress set by the updater or by broadcasts has fromTouch false and
    // is not sent back. The label follows the thumb whenever a service exists, but the seek itself
    // happens only while playback is active.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        if (fromTouch) {
          if (audioService != null) {
            if (isPlaybackActive()) {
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
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button shows only while playing from this activity's playlist, the play button
    // otherwise, so exactly one is visible when both exist.
    boolean showPause = isPlaying && isPlaybackActive();

    if (playButton == null)
      playButton = (ImageButton) findViewById(R.id.play);
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null)
      pauseButton = (ImageButton) findViewById(R.id.pause);
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private void setTrackTitle(final String value) {
    // statusText always follows the title, even when the view is not found, so it can be saved and
    // compared later.
    statusText = value;

    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(value);
    }
  }

  /**
   * The view is looked up once and cached; setTotalTime does the same for the total time.
   */
  private void setCurrentTime(final String value) {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView) findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(value);
    }
  }

  private void setTotalTime(final String value) {
    if (timeTotalView == null) {
      timeTotalView = (TextView) findViewById(R.id.time_total);
    }

    if (timeTotalView != null) {
      timeTotalView.setText(value);
    }
  }

  private void stopBlink() {
    // Makes the label visible after stopping, since the last tick may have hidden it; without a
    // found label nothing is stopped.
    if (blinker != null && timeCurrentView != null) {
      blinker.stop();
      timeCurrentView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onClick(View v) {
    if (v == null)
      return;

    final int viewId = v.getId();
    // Play hands the service this activity's playlist and asks for its current index, or 0 without
    // a playlist.
    if (viewId == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int trackNumber = 0;
        if (playlist != null)
          trackNumber = playlist.getCurrentIndex();
        intent.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", trackNumber);
        intent.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    } else if (viewId == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (viewId == R.id.prev) {
      // With active playback, prev and next go to the service; otherwise only the activity's
      // playlist index moves and the list is redrawn, so a later play starts from the new track.
      if (isPlaybackActive()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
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
    } else if (viewId == R.id.next) {
      if (isPlaybackActive()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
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
    } else if (viewId == R.id.indicator_shuffle) {
      // Toggle: SEQUENTIAL turns shuffle on, and any other mode turns it off.
      Playlist.ShuffleMode shuffleMode = getShuffleMode();
      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        String msg = getString(R.string.audio_shuffle_is_on);
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, msg);
      } else {
        String msg = getString(R.string.audio_shuffle_is_off);
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, msg);
      }
    } else if (viewId == R.id.indicator_repeat) {
      Playlist.RepeatMode repeatMode = getRepeatMode();
      // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming the new mode.
      switch (repeatMode) {
        case OFF: {
          String msg = getString(R.string.repeating_current_song);
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, msg);
          break;
        }

        case ONE_TRACK: {
          String msg = getString(R.string.repeating_all_songs);
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, msg);
          break;
        }

        case ALL_TRACKS: {
          String msg = getString(R.string.repeat_is_off);
          setRepeatMode(Playlist.RepeatMode.OFF, msg);
          break;
        }
      }
    }
  }

  /**
   * Applies the mode to the activity playlist, shuffling it when turned on, then to the service's
   * playlist, which is reshuffled only when hasSameTracks reports that its tracks differ from
   * ours. Menu calls pass no message and show no toast.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist p = audioService != null ? audioService.getPlaylist() : null;
    if (p != null) {
      p.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        boolean reshuffle = true;
        if (playlist != null) {
          if (p.hasSameTracks(playlist))
            reshuffle = false;
        }

        if (reshuffle)
          p.shuffle();
      }
    }

    updateShuffleIndicator(shuffleMode);

    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        String value = shuffleMode.name();
        editor.putString(PREF_SHUFFLE_MODE, value);
        // commit writes synchronously, so the stored mode is in place before the next
        // getShuffleMode reads it.
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
    // The service and the playlist field both get the mode directly, then the indicator, the
    // preference and the optional toast follow.
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);

    if (playlist != null)
      playlist.repeatMode = repeatMode;

    updateRepeatIndicator(repeatMode);

    SharedPreferences settings = getPrefs();
    if (settings != null) {
      SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        String value = repeatMode.name();
        editor.putString(PREF_REPEAT_MODE, value);
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * SHUFFLE keeps the current drawable and tints it active; SEQUENTIAL and any other mode reset
   * the shuffle drawable and tint it inactive.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
    ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      int indicatorColor = 0;
      switch (shuffleMode) {
        case SHUFFLE: {
          indicatorColor = activeColor;
          shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case SEQUENTIAL: {
          indicatorColor = inactiveColor;
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        default: {
          shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * ONE_TRACK switches to the repeat-one drawable in the active tint, ALL_TRACKS uses the plain
   * repeat drawable in the active tint, and OFF that drawable in the inactive tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
    ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      int indicatorColor = 0;
      switch (repeatMode) {
        case ONE_TRACK: {
          indicatorColor = activeColor;
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case ALL_TRACKS: {
          indicatorColor = activeColor;
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        case OFF: {
          indicatorColor = inactiveColor;
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          break;
        }

        default: {
          repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          break;
        }
      }
    }
  }

  /**
   * Builds a playlist from a builder given only folder, source, modes and id, parks it in the
   * manager's static slot, and asks the manager to expand it from the four resource arrays and
   * save it to PLAYLIST_FILENAME. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING
   * status hides it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev614087.app1006563.Audio566533.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio566533_PlaylistManager.class);

    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.folder = PLAYLIST_NAME;
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode(); // to restore saved setting, if necessary
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio566533_PlaylistManager.setLoadedPlaylist(builder.build());

    intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILES_RES_ID", R.array.Audio566533_track_files);
    intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio566533_track_titles);
    intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio566533_track_descriptions);
    intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio566533_track_types);

    intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshAction();
  }

  /**
   * False for a null URL, otherwise true unless it equals lastBadUrl; with lastBadUrl null, for
   * example, any non-null URL counts as new.
   */
  private boolean isNewUrl(String url) {
    return url == null ? false : !url.equals(lastBadUrl);
  }

  /**
   * Asks the manager to load PLAYLIST_FILENAME with the maximum age in milliseconds;
   * PlaylistManagerReceiver handles the answers, adopting the list on PLAYLIST_LOADED and starting
   * expandPlaylist on PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long expirationTime) {
    Intent intent = new Intent("com.mivorio.dev614087.app1006563.Audio566533.PlaylistManager.action.LOAD", null, this, Audio566533_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationTime);
    startService(intent);
  }

  /**
   * Private named preferences file for shuffle and repeat, separate from the activity's
   * getPreferences file.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
  }

  /**
   * Scrolls to the index saved by saveListPosition, defaulting to 0.
   */
  private void restoreListPosition() {
    int listIndex = 0;
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // First fully visible row; NO_POSITION, as with an empty list or no fully visible row, is
      // stored as 0.
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == RecyclerView.NO_POSITION) {
        listIndex = 0;
      }

      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt(PREF_LIST_INDEX, listIndex);
          // Playback state name and current index are stored only when a playlist exists.
          if (playlist != null) {
            editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
            editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The stored preference decides whenever getPrefs returns a file, since loadRepeatMode then
   * defaults to OFF instead of returning null; the playlist, then the service, then OFF are used
   * only when it returns null.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode repeatMode = loadRepeatMode();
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
   * Same rule as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = loadShuffleMode();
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

  private Playlist.RepeatMode loadRepeatMode() {
    Playlist.RepeatMode value = null;
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      String item = settings.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
      // valueOf throws IllegalArgumentException for a string that is not a RepeatMode name;
      // setRepeatMode stores name(), so values it writes read back.
      value = Playlist.RepeatMode.valueOf(item);
    }
    return value;
  }

  /**
   * Parks the current playlist in the manager's static slot, then starts the SAVE action for
   * PLAYLIST_FILENAME; the PLAYLIST_SAVED broadcast that follows leads to no action in the
   * receiver.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev614087.app1006563.Audio566533.PlaylistManager.action.SAVE", null, this, Audio566533_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio566533_PlaylistManager.setLoadedPlaylist(playlist);
    startService(intent);
  }

  private Playlist.ShuffleMode loadShuffleMode() {
    Playlist.ShuffleMode value = null;
    SharedPreferences settings = getPrefs();
    if (settings != null) {
      String item = settings.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
      value = Playlist.ShuffleMode.valueOf(item);
    }

    return value;
  }

  /**
   * With the menu item present the spinner view expands now and the flag clears; otherwise the
   * flag stays true and onCreateOptionsMenu applies it once the item exists.
   */
  private void showRefreshAction() {
    refreshProgress = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshProgress = false;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshProgress = false;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_GETTING_TRACK_INFO: {
        dialog = new ProgressDialog(this);
        final ProgressDialog progress = (ProgressDialog) dialog;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Cancelling the progress dialog cancels the lookup, clears its state and removes the
            // dialog, so the next showDialog builds it afresh.
            if (pendingTask != null) {
              pendingTask.cancel(true);
              pendingTask = null;
              pendingItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }

      case DIALOG_TRACK_INFO: {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
        // can reach its fields and its scroll view.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

        dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            // Closing either way clears showingTrackInfo, so onSaveInstanceState stops recording
            // the scroll offset.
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

      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Nothing is filled unless showTrackInfo set the flag.
        if (!showingTrackInfo) {
          return;
        }

        if (trackInfoView == null)
          return;

        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          String value = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                  trackInfoTitle : getString(R.string.track_has_no_title);
          textView.setText(value);
        }

        View heading = trackInfoView.findViewById(R.id.artist_heading);
        View line = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.album_heading);
        line = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.year_heading);
        line = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
        line = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        heading = trackInfoView.findViewById(R.id.description_heading);
        line = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (heading != null)
            heading.setVisibility(View.VISIBLE);
          if (line != null)
            line.setVisibility(View.VISIBLE);
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // Posted so the saved offset is applied after the new text has been laid out;
              // scrolling earlier would have no content height to move within.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if (heading != null)
            heading.setVisibility(View.GONE);
          if (line != null)
            line.setVisibility(View.GONE);
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        }

        break;
      }

      case DIALOG_GETTING_TRACK_INFO: {
        // pendingItem chooses the path: none posts the Audio566533$19 runnable; a live stream with
        // a new URL gets an HtmlInfoTask and a repeated URL empty stats at once; an asset gets an
        // AssetInfoTask on its file descriptor, any other item a StreamInfoTask on its URL.
        // pendingTask keeps the task for cancelling.
        final AudioItem item = pendingItem;
        if (item == null) {
          if (handler != null) {
            handler.post(new Audio566533$19(this));
          }
          break;
        }

        if (item.type.isLiveStream()) {
          if (isNewUrl(item.url)) {
            pendingItem = item;
            HtmlInfoTask task = new HtmlInfoTask(new Audio566533$16(this, item));
            pendingTask = task;
            task.execute(new String[]{item.url});
          } else {
            showTrackInfo(item, StreamStats.empty());
          }
          break;
        }

        pendingItem = item;
        TrackInfoListener infoHandler = new Audio566533$17(this, item);

        if (item.isAsset()) {
          AssetInfoTask task = new AssetInfoTask(infoHandler);
          pendingTask = task;
          try {
            String filename = item.url;
            String folder = playlist != null ? playlist.folder : PLAYLIST_NAME;
            if (folder != null && !"".equals(folder)) {
              // For example, folder Audio566533/playlist_7 and url track.mp3 open
              // Audio566533/playlist_7/track.mp3; a null or empty folder leaves the url as is.
              filename = folder + "/" + filename;
            }
            // openFd throws when the asset is missing or stored compressed. The catch then drops
            // the lookup and shows the item's own title and description.
            AssetFileDescriptor descriptor = getAssets().openFd(filename);
            task.execute(new AssetFileDescriptor[]{descriptor});
          } catch (IOException ex) {
            ex.printStackTrace();
            pendingTask = null;
            pendingItem = null;
            if (handler != null)
              handler.post(new Audio566533$18(this, item));
          }
        } else {
          StreamInfoTask task = new StreamInfoTask(infoHandler);
          pendingTask = task;
          task.execute(new String[]{item.url});
        }

        break;
      }
    }
  }

  /**
   * Clears the lookup state at once, then on the handler's thread closes the progress dialog,
   * composes the fields and opens the track-info dialog.
   */
  void showTrackInfo(final AudioItem item, final StreamStats info) {
    pendingTask = null;
    pendingItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          String separator = System.getProperty("line.separator");

          // Without stats the title is the item title and the stats text is empty.
          if (info == null || info == StreamStats.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            // For example, item title Radio and song title Tune give Radio, two line separators,
            // then Tune.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;

            // Any non-zero status reads as online.
            String status = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListeners = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
            String peakListeners = getString(R.string.metadata_peak_listeners, info.peakListeners);
            String maxListeners = getString(R.string.metadata_max_listeners, info.maxListeners);
            String bitrate = getString(R.string.metadata_bitrate, info.bitrate);

            // Five lines: status, current and unique listeners, peak, maximum, bitrate.
            trackInfoShoutcast =
                    status + separator +
                    currentListeners + separator +
                    peakListeners + separator +
                    maxListeners + separator +
                    bitrate;
          }

          // Artist, album and year are blanked on every call, so onPrepareDialog hides their
          // sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;

          // A newly shown dialog starts scrolled to the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewUrl(item.url);
        }
      });
    }
  }

  /**
   * One Toast is created on first use and then reused, its text replaced each time.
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
   * Only the three RingtoneManager types are accepted and any other value throws; every caller
   * here passes one of the three.
   */
  private String getSoundTypeName(int type) {
    int resId = 0;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        resId = R.string.ringtone;
        break;
      }

      case RingtoneManager.TYPE_NOTIFICATION: {
        resId = R.string.notification_sound;
        break;
      }

      case RingtoneManager.TYPE_ALARM: {
        resId = R.string.alarm_sound;
        break;
      }

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    return getString(resId);
  }

  /**
   * Builds title (artist, album, year) from the parts present, appends the URL for a remote item,
   * or uses the URL alone when there is no title, then wraps the result in listening_to. For
   * example, title Song, artist Band, year 1999 gives Song (Band, 1999); a null item wraps an
   * empty string.
   */
  private String formatTrackTitle(AudioItem item) {
    String message = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        message = title;

        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;

        if (hasArtist || hasAlbum || hasYear) {
          message += " (";
          if (hasArtist) {
            message += artist;
            if (hasAlbum) {
              message += ", ";
              message += album;
            }

            if (hasYear) {
              message += ", ";
              message += year;
            }
          } else if (hasAlbum) {
            message += album;
            if (hasYear) {
              message += ", ";
              message += year;
            }
          } else if (hasYear) {
            message += year;
          }

          message += ")";
        }

        if (item.isRemote()) {
          if (message.length() > 0)
            message += " ";

          message += item.url;
        }
      } else if (item.url != null && item.url.length() > 0) {
        message = item.url;
      }
    }

    message = getString(R.string.listening_to, message);
    return message;
  }

  @Override
  public void onItemClick(int position) {
    int trackNumber = position;
    if (trackNumber < 0)
      return;

    playTrack(trackNumber);

    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, int position) {
    if (playlist == null)
      return;
    if (!playlist.isValidIndex(position))
      return;

    final AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    } else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // The ringtone entry also needs a phone service, the same check setRingtone applies.
    if (ringtoneAllowed && hasPhoneService())
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    if (notificationAllowed)
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    if (alarmAllowed)
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    if (shareAllowed) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();
    if (position == -1)
      return super.onContextItemSelected(item);

    switch (item.getGroupId()) {
      case 1: {
        if (!ringtoneAllowed)
          return true;

        // Where system settings are writable, the storage permission comes next; otherwise the
        // write-settings screen comes first and onActivityResult resumes the chain.
        if (canWriteSettings()) {
          requestStoragePermission(REQUEST_WRITE_STORAGE_RINGTONE, position);
        } else {
          requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_RINGTONE, position);
        }

        break;
      }

      case 2: {
        if (!notificationAllowed)
          return true;

        if (canWriteSettings()) {
          requestStoragePermission(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
        } else {
          requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_NOTIFICATION, position);
        }

        break;
      }

      case 3: {
        if (!alarmAllowed)
          return true;

        if (canWriteSettings()) {
          requestStoragePermission(REQUEST_WRITE_STORAGE_ALARM, position);
        } else {
          requestWriteSettingsPermission(REQUEST_WRITE_STORAGE_ALARM, position);
        }

        break;
      }

      case 4: {
        if (!shareAllowed)
          return true;

        // The share intent is built only when the row has an item; otherwise a toast explains and
        // nothing starts.
        Intent i = null;
        String message = "";
        if (playlist != null) {
          AudioItem selectedItem = playlist.getItem(position);
          if (selectedItem != null) {
            message = formatTrackTitle(selectedItem);
            if (message.length() == 0)
              message = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));

            i = new Intent(Intent.ACTION_SEND);
            i.setType("text/plain");
            i.putExtra(Intent.EXTRA_TEXT, message);
          } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        if (i != null)
          startActivity(i);

        break;
      }

      case 11: {
        // download the item and play it when the download is done
        if (playlist == null)
          return true;

        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream())
          return true;

        // A fresh request code per download keeps this PendingIntent distinct, since
        // PendingIntents differing only in extras would resolve to the same one and, with flags 0,
        // keep the old extras.
        int requestCode = IdGenerator.next();
        Playlist tempPlaylist = playlist;

        final String title = selectedItem.title;

        // The play intent carries the track index, player type 0, playlist id, manager prefix, the
        // title when present, and a PendingIntent that loads the playlist file.
        Intent startAfterSaving = new Intent("com.mivorio.dev614087.app1006563.audio.action.PLAY", null, Audio566533.this, AudioService.class);
        startAfterSaving.putExtra("com.mivorio.dev614087.app1006563.extra.TRACK_INDEX", position);
        startAfterSaving.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
        if (tempPlaylist != null) {
          startAfterSaving.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_ID", tempPlaylist.id);
        }
        startAfterSaving.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_MANAGER_PREFIX", Audio566533_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
          startAfterSaving.putExtra("com.mivorio.dev614087.app1006563.extra.TITLE", title);
        }

        Intent loadPlaylist = Audio566533_PlaylistManager.createLoadIntent(Audio566533.this, PLAYLIST_FILENAME);
        startAfterSaving.putExtra("com.mivorio.dev614087.app1006563.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(Audio566533.this, IdGenerator.next(), loadPlaylist, 0));

        PendingIntent startAfterSavingIntent = PendingIntent.getService(Audio566533.this, requestCode, startAfterSaving, 0);
        // A null PendingIntent ends the action with a toast.
        if (startAfterSavingIntent == null) {
          Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          return true;
        }

        // A bound cache service gets the call directly; otherwise the DOWNLOAD action goes to
        // AudioCacheService with the same data as extras.
        if (audioCacheService != null) {
          audioCacheService.downloadFile(selectedItem.url, false, AUTOPLAY_ON_DOWNLOAD, startAfterSavingIntent);
        } else {
          Intent intent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", selectedItem.url);
          intent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", AUTOPLAY_ON_DOWNLOAD);
          intent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY_INTENT", startAfterSavingIntent);
          startService(intent);
        }

        getEventName();
        getActivityTitleForAnalytics();
        break;
      }

      // Same two routes as the download above, but without autoplay.
      case 12: {
        // download to offline cache
        if (playlist == null)
          return true;
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem == null || !selectedItem.isDownloadable() || selectedItem.type.isLiveStream())
          return true;

        if (audioCacheService != null) {
          audioCacheService.queueDownload(selectedItem.url);
        } else {
          Intent intent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", selectedItem.url);
          intent.putExtra("com.mivorio.dev614087.app1006563.extra.AUTOPLAY", false);
          startService(intent);
        }

        break;
      }

      // Cancelling needs a bound cache service; there is no intent route for it.
      case 13: {
        // cancel offline download
        if (playlist == null || audioCacheService == null)
          return true;
        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem == null)
          return true;

        audioCacheService.cancelDownload(selectedItem.url);

        break;
      }

      case 14:
      case 15: {
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        break;
      }

      // Pause and stop act only when the service plays this playlist and this row is its current
      // track.
      case 16: {
        // pause current playback
        if (audioService == null || playlist == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
          return true;

        audioService.startPosition = 0;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getPauseAction(), null, Audio566533.this, audioService.getClass());
        startService(intent);

        break;
      }

      case 17: {
        // stop current playback
        if (audioService == null || playlist == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)))
          return true;

        audioService.startPosition = 0;
        audioService.setAutoStart(false);

        Intent intent = new Intent(audioService.getStopAction(), null, Audio566533.this, audioService.getClass());
        startService(intent);

        break;
      }

      case 18: {
        // reset the cached item
        if (audioService == null || playlist == null)
          return true;

        boolean changed = false;
        // For the current track the service rewinds to 0 and the cached size is zeroed; for any
        // other row only the size is zeroed, which needs the cache service. The list is redrawn
        // only when something changed.
        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          audioService.startPosition = 0;
          audioService.setAutoStart(false);
          audioService.seekTo(0);
          if (audioCacheService != null)
            audioCacheService.setItemSize(playlist.getUrl(position), 0);
          changed = true;
        } else if (audioCacheService != null) {
          audioCacheService.setItemSize(playlist.getUrl(position), 0);
          changed = true;
        }

        if (changed) {
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }

        break;
      }

      case 19: {
        // delete downloaded file
        if (playlist == null)
          return true;

        AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem == null)
          return true;

        // Deletion goes through the bound cache service or, without one, a DELETE intent.
        if (audioCacheService != null) {
          audioCacheService.deleteCachedFile(selectedItem.url);
        } else {
          Intent intent = new Intent("com.mivorio.dev614087.app1006563.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.mivorio.dev614087.app1006563.extra.FROM_URI", selectedItem.url);
          startService(intent);
        }

        break;
      }

      case 6: {
        if (playlist == null)
          return true;

        final AudioItem selectedItem = playlist.getItem(position);
        if (selectedItem == null)
          return true;

        // The lookup starts in onPrepareDialog, which reads pendingItem as the progress dialog is
        // shown.
        pendingItem = selectedItem;
        showDialog(DIALOG_GETTING_TRACK_INFO);
        break;
      }

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  private static String getEventName() {
    // Returns audio_event.
    return "Audio".toLowerCase() + "_event";
  }

  private boolean canWriteSettings() {
    // Before API 23 there is no write-settings grant to check, so it counts as allowed.
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  private boolean hasPhoneService() {
    // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE counts as
    // none.
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Registered in onStart for the SetRingtoneService RINGTONE_SET and ERROR actions.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"com.mivorio.dev614087.app1006563.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev614087.app1006563.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Every broadcast is ignored unless the service plays this activity's playlist. STATE_CHANGED
     * drives the controls by state and redraws the list, POSITION_CHANGED moves bar and label,
     * NOW_PLAYING_TEXT_CHANGED sets the title, ERROR puts its message in the title, and
     * TRACK_CHANGED changes nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlaybackActive())
        return;

      if ("com.mivorio.dev614087.app1006563.broadcast.STATE_CHANGED".equals(action)) {
        String s = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.STATE");
        intent.getIntExtra("com.mivorio.dev614087.app1006563.extra.PLAYER_TYPE", 0);
        // The STATE extra must be a PlaybackState name; valueOf throws otherwise.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(s);

        switch (state) {
          // Stopped resets bar, time and buttons, stops blinking, and blanks a real title while
          // leaving the no_track placeholder in place.
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");

            updatePlayPauseButtons(false);
            stopBlink();

            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }

          case Paused: {
            // Paused shows the play button and starts blinking the time.
            updatePlayPauseButtons(false);

            if (blinker != null) {
              blinker.start();
            }
            break;
          }

          // Preparing shows the new title and the pause button before playback starts, with the
          // position at 0.
          case Preparing: {
            if (audioService != null) {
              String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updatePlayPauseButtons(true);
            stopBlink();

            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }

          // Playing runs the full update, which also schedules the one-second updater.
          case Playing: {
            updateSeekAndTimes();

            updatePlayPauseButtons(true);

            stopBlink();
            break;
          }
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.mivorio.dev614087.app1006563.broadcast.POSITION_CHANGED".equals(action)) {
        // Ignored while seekBar is not cached.
        if (seekBar != null) {
          int pos = intent.getIntExtra("com.mivorio.dev614087.app1006563.extra.SEEK_POSITION", 0);
          seekBar.setProgress(pos);
          String time = TimeFormat.format(pos);
          setCurrentTime(time);
        }
      } else if ("com.mivorio.dev614087.app1006563.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String s = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.NOW_PLAYING_TEXT");
        // Empty text shows the placeholder; a real title arriving while the service is stopped
        // blanks a real title already shown.
        if (s == null || s.length() == 0) {
          s = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            s = "";
          }
        }
        setTrackTitle(s);
      } else if (!"com.mivorio.dev614087.app1006563.broadcast.TRACK_CHANGED".equals(action)
              && "com.mivorio.dev614087.app1006563.broadcast.ERROR".equals(action)) {
        String s = intent.getStringExtra("com.mivorio.dev614087.app1006563.extra.ERROR_MESSAGE");
        if (s != null) {
          setTrackTitle(s);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * Handles manager answers: PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the parked playlist,
     * PLAYLIST_NOT_LOADED starts an expansion, ERROR with ERROR_EXPANDING hides the spinner, and
     * PLAYLIST_SAVED leads to nothing.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.mivorio.dev614087.app1006563.Audio566533.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // the service keeps the new playlist if it has none or already plays this one
        boolean updateService = true;
        // Decided against the previous playlist field, before it is replaced below: the service is
        // updated when it has no playlist or its playlist matches the old one.
        if (audioService == null ||
                (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
          updateService = false;

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio566533_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          // The saved shuffle and repeat modes override whatever the loaded playlist carried.
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // syncServicePlaylist may already hand the list to the service; the updateService step
          // below repeats that for the case decided above.
          syncServicePlaylist(playlist);
          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Only the load path writes the adopted list back through the manager.
          savePlaylist();

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }

          // Controls are refreshed, and blinking resumes if the service is paused on this list.
          updateSeekAndTimes();

          if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
            if (blinker != null) {
              blinker.start();
            }
          }
        }
      } else if ("com.mivorio.dev614087.app1006563.Audio566533.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        expandPlaylist();
      } else if ("com.mivorio.dev614087.app1006563.Audio566533.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // the service keeps the new playlist if it has none or already plays this one
        boolean updateService = true;
        if (audioService == null ||
                (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)))
          updateService = false;

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist loadedPlaylist = Audio566533_PlaylistManager.getLoadedPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncServicePlaylist(playlist);
          refreshList();

          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
          }
        }

        // Hidden even when no playlist was parked.
        hideRefreshAction();
      } else if (!"com.mivorio.dev614087.app1006563.Audio566533.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
              && "com.mivorio.dev614087.app1006563.Audio566533.PlaylistManager.broadcast.ERROR".equals(action)) {
        String value = intent.getStringExtra("com.mivorio.dev614087.app1006563.PlaylistManager.extra.STATUS");
        if (value != null) {
          // STATUS must be a PlaylistStatus name; only ERROR_EXPANDING has an effect.
          PlaylistStatus status = PlaylistStatus.valueOf(value);
          switch (status) {
            case ERROR_EXPANDING: {
              hideRefreshAction();
              break;
            }

            default:
              break;
          }
        }
      }
    }
  }

  // Hands the new playlist to the service, keeping the position of the track it is playing.
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens without a service or a new list.
    if (audioService == null || newPlaylist == null)
      return;

    Playlist servicePlaylist = audioService.getPlaylist();
    if (servicePlaylist != null) {
      Playlist.verify();
      // Both callers assign the new list to the playlist field first, so this compares the
      // service's list with the new one. If they are identical the index is left alone; if the
      // service plays a different playlist the method returns and the service keeps its own.
      if (!servicePlaylist.isIdentical(playlist)) {
        if (!servicePlaylist.isSamePlaylist(newPlaylist))
          return;

        // The service's index is reused when it still points at the service's current item, and
        // then applies to the new list as is, so index 3 stays 3. Otherwise the new list is
        // searched for that item, then for its URL, giving -1 when there is no current item.
        int index = servicePlaylist.getCurrentIndex();
        if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null) {
            index = newPlaylist.indexOf(currentItem);
            if (index == -1)
              index = newPlaylist.indexOfUrl(currentItem.url);
          } else {
            index = -1;
          }
        }

        // An index outside the new list leaves its current index unchanged.
        if (newPlaylist.isValidIndex(index))
          newPlaylist.setCurrentIndex(index);
      }
      // The new list takes over the service's playback state.
      newPlaylist.playbackState = audioService.getState();
    }

    audioService.setPlaylist(newPlaylist);
    audioService.startPosition = 0;
  }

  private boolean isCachedFileAvailable(String path) {
    // True only when the cache service is bound, the path is non-empty and the file returned by
    // getItemPath exists.
    return audioCacheService != null && path != null && path.length() > 0
            && new File(audioCacheService.getItemPath(path)).exists();
  }

  private boolean isPlaybackActive() {
    // Test behind most controls: the service holds a playlist that isSamePlaylist matches with
    // ours.
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private static boolean isExternalStorageMounted() {
    // Read-only media does not count as mounted.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void refreshList() {
    // Creates the adapter on the first call, with this activity as click and context-menu
    // listener, and otherwise swaps in the current playlist; then restores the scroll position and
    // handles a pending autoplay.
    if (recyclerView == null)
      return;

    if (recyclerView.getAdapter() == null) {
      PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio566533);
      recyclerView.setAdapter(adapter);
    } else {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null && audioService != null) {
      // autoPlayTrack is consumed even when the service is busy and nothing plays; pendingStart is
      // cleared at the end of both request branches.
      if (autoPlayTrack >= 0) {
        Playlist p = audioService.getPlaylist();
        boolean playlistChanged = !playlist.isSamePlaylist(p);
        // Java evaluates && before ||, so this reads isStopped() || (isPaused() &&
        // playlistChanged). A playing service, or a paused one on this same list, is left alone.
        if (audioService.isStopped() || audioService.isPaused() && playlistChanged) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      } else if (pendingStart) {
        Playlist p = audioService.getPlaylist();
        boolean playlistChanged = !playlist.isSamePlaylist(p);
        if (audioService.isStopped() || audioService.isPaused() && playlistChanged) {
          playTrack(0);
        }
      } else {
        return;
      }

      pendingStart = false;
    }
  }

  /**
   * Reconciles the AudioCacheService entry of every playlist item with the files on disk and, when
   * a service is bound, with what it plays, returning whether anything changed so onPostExecute
   * can redraw the list. The loops check isCancelled for each item, so the cancel in onStop ends
   * them early.
   */
  final class CacheSyncTask extends AsyncTask {

    @Override
    protected final Object doInBackground(Object[] args) {
      boolean dirty = false;
      if (playlist != null && audioCacheService != null) {
        // isOnline comes from isCacheAllowed and isWifi from isDownloadAllowed; a cached file
        // counts as available only when isOnline also holds.
        boolean isOnline = NetworkState.isCacheAllowed();
        boolean isWifi = NetworkState.isDownloadAllowed();

        if (audioService != null) {
          boolean playlistsMatch = playlist.isSamePlaylist(audioService.getPlaylist());
          // When the lists differ the current item does not matter, since every use of
          // matchesService is combined with playlistsMatch.
          AudioItem currentItem = playlistsMatch ? audioService.getCurrentItem() : AudioItem.empty();
          int playlistSize = playlist.size();

          for (int j = 0; j < playlistSize && !isCancelled(); j++) {
            AudioItem item = playlist.getItem(j);
            if (item == null)
              continue;

            String url = item.url;
            boolean matchesService = item.isSameAs(currentItem);

            if (audioCacheService.hasItem(url)) {
              CacheItem cacheItem = audioCacheService.getCacheItem(url);

              // A pinned entry without an available file loses its pin; a downloaded entry is
              // pinned when its file is available and otherwise reset to NONE.
              if (cacheItem.cached) {
                if (!(isOnline && isCachedFileAvailable(cacheItem.fileName))) {
                  // file is not available -- remove the "pinned" flag
                  audioCacheService.setItemFlag(url, false);
                  dirty = true;
                }
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (isOnline && isCachedFileAvailable(cacheItem.fileName)) {
                  audioCacheService.setItemFlag(url, true);
                } else {
                  audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                }
                dirty = true;
              }

              // State as read before the updates above.
              CacheItem.CacheState itemStatus = cacheItem.state;

              // Queued entries are queued again only while isWifi holds, and only for downloadable
              // non-live items; an entry left PLAYING or STREAMING for a track the service is not
              // playing becomes STOPPED.
              if (isWifi && itemStatus == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  audioCacheService.queueDownload(item.url);
                }
              } else if ((itemStatus == CacheItem.CacheState.PLAYING || itemStatus == CacheItem.CacheState.STREAMING)
                      && !(playlistsMatch && matchesService)) {
                audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                dirty = true;
              }
            }

            // Only the service's current item gets a playback status: STREAMING or PLAYING while
            // playing, PAUSED while paused, and none otherwise.
            if (!(playlistsMatch && matchesService))
              continue;

            if (audioService.isPlaying()) {
              if (audioService.isStreaming()) {
                audioCacheService.setItemStatus(url, CacheItem.CacheState.STREAMING);
              } else {
                audioCacheService.setItemStatus(url, CacheItem.CacheState.PLAYING);
              }
            } else if (audioService.isPaused()) {
              audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
            } else {
              continue;
            }
            dirty = true;
          }
        } else {
          // Without a service only the pin and file check runs; playback statuses are left alone.
          int playlistSize = playlist.size();
          for (int j = 0; j < playlistSize && !isCancelled(); j++) {
            AudioItem item = playlist.getItem(j);
            if (item == null)
              continue;

            String url = item.url;

            if (audioCacheService.hasItem(url)) {
              CacheItem cacheItem = audioCacheService.getCacheItem(url);
              if (cacheItem.cached) {
                if (isOnline && isCachedFileAvailable(cacheItem.fileName)) {
                  continue;
                }

                // file is not available -- remove the "pinned" flag
                audioCacheService.setItemFlag(url, false);
              } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                if (isOnline && isCachedFileAvailable(cacheItem.fileName)) {
                  audioCacheService.setItemFlag(url, true);
                } else {
                  audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                }
              } else {
                continue;
              }
              dirty = true;
            }
          }
        }
      }

      return dirty;
    }

    @Override
    protected final void onPostExecute(Object result) {
      // doInBackground always returns a boolean, boxed here.
      Boolean dirty = (Boolean) result;
      // Nothing is redrawn after cancellation, when nothing changed, or when the list view is
      // gone.
      if (isCancelled() || !dirty || recyclerView == null) {
        return;
      }

      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }

    @Override
    protected final void onCancelled() {
    }
  }
}

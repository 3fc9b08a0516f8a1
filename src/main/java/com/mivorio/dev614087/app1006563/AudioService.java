/*
 * Drives one MediaPlayer per track: onStartCommand maps the action strings to play, pause, stop,
 * next and previous, playCurrent builds and prepares a fresh player, and onPrepared, onCompletion
 * and onError move through the PlaybackState values. A static instance lets onPlaylistLoaded,
 * called off the main thread, hand a list to the running service, which then plays the index saved
 * in pendingIndex. Every state change goes through setState, which mirrors it into the playlist,
 * decides foreground status and broadcasts it.
 */
package com.mivorio.dev614087.app1006563;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlist a screen hands over with setPlaylist. Started with the actions of the getters
 * below and bound for the getters themselves; every change of state, position, text or track goes
 * out as a local broadcast. While a track prepares or plays the service is in the foreground, and
 * its notification opens the screen named by the playlist's id.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev614087.app1006563.";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * Set in onCreate and cleared in onDestroy only if it still points here; volatile because
     * onPlaylistLoaded reads it from a worker thread.
     */
    private static volatile AudioService instance;

    /**
     * Where the next track that is prepared starts, in milliseconds.
     */
    public int startPosition;
    /**
     * Null after release; a new instance is made for every track, and a paused track keeps its
     * player.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean autoStart;
    /**
     * Id of a list whose load was requested; only a loaded list with this id is played, and
     * clearing it makes a late reply do nothing.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action matches no branch below and does nothing.
        String action = intent != null ? intent.getAction() : null;
        // The constant is on the left, so a null action simply fails every comparison.
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
            // Loading happens only when both the id and the load intent are given and the id
            // differs from the current list; e.g. PLAY with the current list's id and index 2 goes
            // straight to play(2).
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Another list: its manager loads it, and onPlaylistLoaded plays the track.
                pendingPlaylistId = playlistId;
                pendingIndex = index;
                setNowPlayingText(intent.getStringExtra(PREFIX + "extra.TITLE"));
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent clears the pending id so no later reply starts
                    // playback; the now-playing text set above stays.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            // Pausing is honoured only while Playing; a pause during Preparing is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            // The next track plays only when advance reports true; otherwise the current track
            // carries on.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playCurrent();
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                // previous is unconditional, and playCurrent then rebuilds the player even when
                // the current track is unchanged.
                playlist.previous();
                playCurrent();
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Called on the playlist manager's worker thread with the list it read (or null).
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null && loaded != null) {
            // Posting to the main looper keeps all changes to the service's fields on the main
            // thread, where the player callbacks also run.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Checked on the main thread, so a list that arrives for another request, or
                    // after the pending id was cleared, is ignored.
                    if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        // setPlaylist may already have started the list's current track when
                        // auto-start is on and the service was stopped; play then releases that
                        // player and starts pendingIndex instead.
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * Called with the expanded list: like a loaded one, it plays when the service waits for it.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    /**
     * Resumes the paused current track, or plays the track at index (the current one, or the first,
     * when index is out of range).
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // PLAY without TRACK_INDEX arrives as -1, which never equals a valid current index, so it
        // restarts the current track rather than resuming it.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.areSame(currentItem, playlist.getCurrentItem())) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        playlist.setCurrentIndex(playlist.isValidIndex(index) ? index : Math.max(playlist.getCurrentIndex(), 0));
        playCurrent();
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            return;
        }
        // The previous player is released first, so only one player holds the audio and the wake
        // lock at a time.
        release();
        // Set before the try so fail() can name this track in its error message.
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // A partial wake lock keeps the CPU running while the screen is off; it requires the
        // WAKE_LOCK permission.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Asset urls are relative to the playlist folder: folder "jazz" and url "a.mp3"
                // open "jazz/a.mp3", while a null or empty folder opens "a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.url);
            }
            // prepareAsync returns at once; onPrepared starts playback later on the thread whose
            // looper created the player, the main thread here.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
            return;
        }
        setNowPlayingText(item.title);
        setState(PlaybackState.Preparing);
        broadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // startPosition is not reset here, so every later track that is prepared also starts there
        // until it is set back to 0.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance reports no next track the service stops, which also broadcasts position 0.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not call onCompletion
        // afterwards.
        return true;
    }

    private void fail() {
        // Stopping first makes the ERROR broadcast follow STATE_CHANGED Stopped and
        // POSITION_CHANGED 0.
        stop();
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", getString(R.string.audio_unable_to_play, currentItem.title));
        broadcast(intent);
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
        broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", 0));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Preparing and Playing keep the service in the foreground; Paused leaves the notification
        // up with stopForeground(false), and Stopped removes it.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        // PLAYER_TYPE is always STREAM's ordinal, whatever the track's type.
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // null becomes empty so receivers and the notification title never get null.
        nowPlayingText = text != null ? text : "";
        broadcast(new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private Notification buildNotification() {
        // Channels exist only from Android O; creating a channel whose id already exists is
        // allowed, so this runs on every build.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        if (playlist != null && playlist.id != null) {
            // playlist.id is used as an activity class name in this app's package, and
            // fromNotification marks the launch.
            Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses the PendingIntent for the same
            // activity and refreshes its extras.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * With auto-start on, a stopped service starts the new list's current track by itself.
     */
    public void setPlaylist(Playlist newPlaylist) {
        // Replacing the list does not stop a track that is already playing.
        playlist = newPlaylist;
        if (autoStart && state == PlaybackState.Stopped && playlist != null) {
            play(playlist.getCurrentIndex());
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Preparing does not count, so position and duration read -1 until onPrepared runs.
     */
    public boolean hasTrack() {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True in Preparing, Playing and Paused whenever the current item is a remote file or stream.
     */
    public boolean isStreaming() {
        return state != PlaybackState.Stopped && currentItem != null && currentItem.isRemote();
    }

    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (hasTrack()) {
            player.seekTo(millis);
            // Listeners are told the new position right away, before the player finishes seeking.
            broadcast(new Intent(PREFIX + "broadcast.POSITION_CHANGED").putExtra(PREFIX + "extra.SEEK_POSITION", millis));
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Without a playlist, sequential order and no repeat are reported.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    /**
     * Ignored while no playlist is set.
     */
    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    /**
     * onStartCommand compares incoming actions against these strings, so senders must use exactly
     * them.
     */
    public String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    public String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }
}

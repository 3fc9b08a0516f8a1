/*
 * Robolectric tests of AudioService playback. Each test starts from a freshly created service
 * holding a two-track playlist, with ShadowMediaPlayer giving every source 1000 ms. Commands go in
 * through onStartCommand, and the main looper is idled afterwards, or moved on in time, so
 * preparation, seeks and track completion run. A receiver records each state, position and
 * now-playing broadcast as one string, so the tests can assert the exact sequence.
 */
package com.mivorio.dev614087.app1006563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String P = "com.mivorio.dev614087.app1006563.";
    private final List<String> received = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        // 1000 ms per track, so moving the looper on by 1100 ms always passes one track end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.POSITION_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The state extra is checked first, then the seek position (written as "@400"),
                // then the now-playing text.
                String extra = intent.hasExtra(P + "extra.STATE") ? intent.getStringExtra(P + "extra.STATE")
                        : intent.hasExtra(P + "extra.SEEK_POSITION") ? "@" + intent.getIntExtra(P + "extra.SEEK_POSITION", -1)
                        : intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT");
                received.add(extra);
            }
        }, filter);
        // The playlist id is the package prefix plus a screen class name; the notification test
        // relies on it naming the screen to open.
        playlist = new Playlist.PlaylistBuilder(P + "Audio566421", null).addTracks(
                new String[] {"http://127.0.0.1/a.mp3", "http://127.0.0.1/b.mp3"}, new String[] {"A", "B"},
                new String[] {"", ""}, new String[] {"file", "file"}).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        // Index -1 goes with actions that name no track.
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playsPausesResumesAndSeeksWithBroadcasts() {
        send(service.getPlayAction(), 0);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(1000, service.getDuration());
        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getPosition());
        send(service.getPauseAction(), -1);
        assertTrue(service.isPaused());
        send(service.getPlayAction(), 0);
        assertTrue(service.isPlaying());
        assertEquals(400, service.getPosition());
        // Setting the track posts its title, then preparing and playing; the seek, the pause and
        // the resume follow in call order, and resuming the same track keeps position 400.
        assertEquals("[A, Preparing, Playing, @400, Paused, Playing]", received.toString());

        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        // The notification's content intent opens the class named by the playlist id and marks
        // that it came from the notification.
        assertEquals(playlist.id, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        send(service.getStopAction(), -1);
        // After stop, position reads -1 and the service has left the foreground.
        assertEquals(-1, service.getPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void advancesAtTheEndOfATrackByRepeatMode() {
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 0);
        // ONE_TRACK: after the 1000 ms track ends, index 0 plays again.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // OFF: the next end moves on to index 1 ("B"), and the end after that stops playback.
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals("B", service.getNowPlayingText());
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        assertTrue(service.isStopped());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 1);
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS);
        // ALL_TRACKS: the end of index 1 wraps to index 0 and playback goes on.
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        send(service.getPreviousAction(), -1);
        // Previous from index 0 wraps to the last track, "B".
        assertEquals("B", service.getCurrentItem().title);
    }

    @Test
    public void playOfAnotherListLoadsItThroughItsManagerFirst() {
        Intent load = Audio566421_PlaylistManager.createLoadIntent(service, "Audio566421_playlist.json");
        // The PLAYLIST_ID differs from the loaded playlist's id, so the service does not play; it
        // fires the load PendingIntent instead.
        service.onStartCommand(new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", "other").putExtra(P + "extra.TITLE", "Loading")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, load, 0)), 0, 1);
        assertEquals(load.getAction(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        // Until the list arrives, the TITLE extra is shown as the now-playing text and the service
        // stays stopped.
        assertEquals("Loading", service.getNowPlayingText());
        assertTrue(service.isStopped());

        Playlist other = PlaylistTest.threeTracks();
        other.id = "other";
        // A list arriving with the awaited id replaces the current one, and after idling the
        // requested index 1 plays.
        AudioService.onPlaylistLoaded(other);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(other, service.getPlaylist());
        assertEquals("B", service.getCurrentItem().title);
        assertTrue(service.isPlaying());
    }
}

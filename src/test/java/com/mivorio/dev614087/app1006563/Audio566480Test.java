/*
 * Drives Audio566480 under Robolectric through the shared AudioScreenTestSupport rule, which
 * starts the screen, binds it to an AudioService and lets the test click views, open menus and
 * read rows and dialog text. Each test starts the screen fresh, optionally with launch extras,
 * acts only through its controls, menus and context menu, then checks both the views and the
 * service. Two tests put a local HttpServer behind a stream's status page and stop it in finally,
 * so a failed assertion never leaves it running. Rows read "title|description", and a leading *
 * marks the playlist's current position.
 */
package com.mivorio.dev614087.app1006563;

import static com.mivorio.dev614087.app1006563.AudioScreenTestSupport.dialogText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio566480's own paths through the shared classes, each job once.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566480Test {
    /**
     * JUnit builds a new test instance, and so a new rule, for each test method.
     */
    @Rule
    public final AudioScreenTestSupport<Audio566480> s = new AudioScreenTestSupport<>();

    @Test
    public void opensWithItsListThenPlaysPausesAndSkipsFromTheControls() {
        // With null extras nothing plays at start, so the title reads "No track" until play is
        // clicked.
        s.start(Audio566480.class, null);
        // Tone A is starred before anything plays, so the star follows the current position rather
        // than playback; Tone B has an empty description, which leaves the trailing bar.
        assertEquals(Arrays.asList("*Tone A|A two-second 440 Hz tone", "Tone B|"), s.rows());
        assertEquals("No track", s.text(R.id.track_title));
        // Play starts at the current position, index 0, and the pause control then takes the play
        // control's place.
        s.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, s.audioService.getState());
        assertEquals("Tone A", s.text(R.id.track_title));
        assertTrue(s.shown(R.id.pause));
        s.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, s.audioService.getState());
        assertTrue(s.shown(R.id.play));
        // Next moves from index 0 to 1 while paused; the title, the service's item and the star
        // must all follow.
        s.click(R.id.next);
        assertEquals("Tone B", s.audioService.getCurrentItem().title);
        assertEquals("Tone B", s.text(R.id.track_title));
        assertEquals(Arrays.asList("Tone A|A two-second 440 Hz tone", "*Tone B|"), s.rows());
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheServicesModesAndAreKept() {
        s.start(Audio566480.class, null);
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.audioService.getShuffleMode());
        // From OFF the first click gives ONE_TRACK and the second ALL_TRACKS, and the toast names
        // the mode reached.
        s.click(R.id.indicator_repeat);
        s.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audioService.getRepeatMode());
        // The modes must outlive the activity being rebuilt; onPrepareOptionsMenu is called
        // directly so the checked states are set before the items are read.
        s.recreate();
        assertTrue(s.activity.onPrepareOptionsMenu(shadowOf(s.activity).getOptionsMenu()));
        assertTrue(s.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(s.menuItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // Artist, album and year are written into the screen's first asset before start, so the
        // track-info lookup has tags to read.
        AudioScreenTestSupport.tagAsset("Audio566480/playlist_1/a.ogg", "The Tones", "Test Signals", "2001");
        s.start(Audio566480.class, null);
        s.contextItem(0, R.string.audio_context_menu_track_info);
        // Track info loads off the click, so the test waits for the activity's flag before reading
        // any view.
        s.await(() -> s.activity.showingTrackInfo);
        // For an asset the stream-stats view is hidden, which dialogText reports as null, while
        // the other five views carry the title, tags and description.
        assertEquals(Arrays.asList("Tone A", "The Tones", "Test Signals", "2001", null, "A two-second 440 Hz tone"),
                Arrays.asList(dialogText(R.id.title_text), dialogText(R.id.artist_text), dialogText(R.id.album_text),
                        dialogText(R.id.year_text), dialogText(R.id.shoutcast_text), dialogText(R.id.description_text)));

        // The dialog must come back with the same tags after the screen is rotated while it shows.
        s.rotateDuringTrackInfo(0, Audio566480_PlaylistManager.class);
        assertEquals("The Tones", dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsServersStats() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress when the stream
        // URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // By the assertions below the fields map as 5 listeners, 1 for online, 9 peak, 50 max,
            // 4 unique, 128 kbps bitrate, and the last field is the song title.
            byte[] body = "<html><body>5,1,9,50,4,128,Night Song</body></html>".getBytes("ISO-8859-1");
            // The length sent must be the byte count of the encoded body, not the string length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The service already plays this screen's list, which the screen adopts
            s.audioService.setPlaylist(new Playlist.PlaylistBuilder(Audio566480.class.getName(), null).addTracks(
                    new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/;stream"},
                    new String[] {"Radio"}, new String[] {""}, new String[] {"stream"}).build());
            // The stream URL ends in "/;stream", yet the stats come from /7.html on the same host,
            // so the screen builds the status URL from the host alone.
            s.start(Audio566480.class, null);
            s.contextItem(0, R.string.audio_context_menu_track_info);
            // The wait stays inside try because the page has to be fetched before the server
            // stops.
            s.await(() -> s.activity.showingTrackInfo);
        } finally {
            server.stop(0);
        }
        // The dialog title joins the track title and the page's song with a blank line between
        // them.
        assertEquals("Radio\n\nNight Song", dialogText(R.id.title_text));
        assertEquals("Stream online\nListeners: 5 (4 unique)\nPeak listeners: 9\nMax listeners: 50\nBitrate: 128 kbps",
                dialogText(R.id.shoutcast_text));
        // Tags are not shown for a stream, so the artist view is hidden.
        assertEquals(null, dialogText(R.id.artist_text));
    }

    @Test
    public void setsATrackAsRingtone() {
        // The ringtone action runs with external-storage write permission already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        s.start(Audio566480.class, null);
        // Row 1 is Tone B, which need not be playing to become the ringtone.
        s.contextItem(1, R.string.audio_context_menu_ringtone);
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.activity, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Tone B is now the ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesThePlayingTrackAndARow() {
        s.start(Audio566480.class, null);
        // Menu share names the playing track, Tone A; context share names the long-pressed row,
        // Tone B, even while Tone A plays.
        s.click(R.id.play);
        s.menu(R.id.share);
        assertEquals("Listening to Tone A", shadowOf(s.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        s.contextItem(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone B", shadowOf(s.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackOfTheLaunchIntentPlaysThatTrack() {
        Bundle extras = new Bundle();
        // AutoPlayTrack is a zero-based index, so 1 selects Tone B and starts it without any
        // click.
        extras.putInt("AutoPlayTrack", 1);
        s.start(Audio566480.class, extras);
        assertEquals(AudioService.PlaybackState.Playing, s.audioService.getState());
        assertEquals("Tone B", s.text(R.id.track_title));
    }
}

/*
 * Drives the Audio566526 screen under Robolectric through the AudioScreenTestSupport rule and
 * checks its playback controls, shuffle and repeat modes, track-info dialog, ringtone and share
 * actions, and auto-play extra. Each test starts the screen through the rule and then acts on
 * views, menus or row context items. It then checks the rule's audioService, the screen's texts,
 * the latest toast or the next started activity. The live-stream test runs a local HttpServer that
 * answers the stats page the screen asks for, and stops it in a finally block so a failed
 * assertion does not leave the port bound.
 */
package com.mivorio.dev614087.app1006563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio566526Test {
    @Rule
    public final AudioScreenTestSupport<Audio566526> host = new AudioScreenTestSupport<>();


    /**
     * Takes the next activity started from the application and asserts it is a send intent, so a
     * share that started something else fails here rather than at the text check.
     */
    private Intent sent() {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, chooser.getAction());
        return chooser;
    }

    @Test
    public void opensWithTheShippedListAndPlaysPausesAndSkipsFromTheControls() {
        host.start(Audio566526.class, null);
        assertEquals("Playlist 6", host.activity.getTitle().toString());
        // Each row reads title|description with a star on the current row; Tone B has an empty
        // description, so its row ends at the bar.
        assertEquals(Arrays.asList("*Tone A|A two-second 440 Hz tone", "Tone B|"), host.rows());
        assertEquals("No track", host.text(R.id.track_title));

        // Play with nothing chosen starts the first track, Tone A, and swaps the play button for
        // pause.
        host.click(R.id.play);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Tone A", host.text(R.id.track_title));
        assertTrue(host.shown(R.id.pause));
        assertFalse(host.shown(R.id.play));

        // Next moves from Tone A to Tone B, and the share menu item then quotes the playing track
        // rather than the first row.
        host.click(R.id.next);
        assertEquals("Tone B", host.audioService.getCurrentItem().title);
        assertEquals("Tone B", host.text(R.id.track_title));
        host.menu(R.id.share);
        assertEquals("Listening to Tone B", sent().getStringExtra(Intent.EXTRA_TEXT));

        host.click(R.id.pause);
        assertTrue(host.audioService.isPaused());
        assertTrue(host.shown(R.id.play));
        assertFalse(host.shown(R.id.pause));
    }

    @Test
    public void shuffleAndRepeatGoToTheServicesListAndAreKept() {
        host.start(Audio566526.class, null);
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, host.audioService.getShuffleMode());

        // The two arrays pair each repeat click with its toast and mode, so starting from OFF the
        // loop checks the cycle ONE_TRACK, ALL_TRACKS, OFF.
        String[] toasts = {"Repeating current track", "Repeating all tracks", "Repeat off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            host.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], host.audioService.getRepeatMode());
        }
        // The loop left repeat at OFF, so this click sets ONE_TRACK, and the shuffle click turns
        // SHUFFLE back to SEQUENTIAL; those are the two values expected after recreate.
        host.click(R.id.indicator_repeat);
        host.click(R.id.indicator_shuffle);
        assertEquals("Shuffle off", ShadowToast.getTextOfLatestToast());

        // A new start reads the modes the screen saved
        host.recreate();
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, host.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // The artist, album and year given here are the values the dialog must show; the title and
        // description come from the playlist entry itself.
        AudioScreenTestSupport.tagAsset("Audio566526/playlist_5/a.ogg", "The Tones", "Test Signals", "1999");
        host.start(Audio566526.class, null);
        host.contextItem(0, R.string.audio_context_menu_track_info);
        // The dialog is waited for, not asserted at once: await polls until an AlertDialog is the
        // latest dialog.
        host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("The Tones", AudioScreenTestSupport.dialogText(R.id.artist_text));
        assertEquals("Tone A", AudioScreenTestSupport.dialogText(R.id.title_text));
        assertEquals("Test Signals", AudioScreenTestSupport.dialogText(R.id.album_text));
        assertEquals("1999", AudioScreenTestSupport.dialogText(R.id.year_text));
        assertEquals("A two-second 440 Hz tone", AudioScreenTestSupport.dialogText(R.id.description_text));

        // The artist still shows after the rotation, so the dialog's contents must survive the
        // activity being rebuilt.
        host.rotateDuringTrackInfo(0, Audio566526_PlaylistManager.class);
        assertEquals("The Tones", AudioScreenTestSupport.dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoShowsTheStatsOfALiveStream() throws Exception {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the
        // stream URL is built below.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // The fields 12, 40, 100, 9 and 128 and the closing title come back below as
            // listeners, peak, max, unique listeners, bitrate and the line after the track title.
            byte[] body = "<html><body>12,1,40,100,9,128,Night Drive</body></html>".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            host.start(Audio566526.class, null);
            // The playlist manager hands the screen a list with a live stream
            Audio566526_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(Audio566526.class.getName(), null)
                    .addTracks(new String[] {"http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3"},
                            new String[] {"Radio"}, new String[] {"Live"}, new String[] {"stream"}).build());
            // Sending the loaded broadcast is what makes the running screen take the manager's new
            // list; idle then runs the queued work so rows show only the stream.
            LocalBroadcastManager.getInstance(host.activity).sendBroadcast(new Intent(
                    Audio566526_PlaylistManager.PLAYLIST_LOADED_BROADCAST).addCategory(Intent.CATEGORY_DEFAULT));
            host.idle();
            assertEquals(Arrays.asList("*Radio|Live"), host.rows());

            host.contextItem(0, R.string.audio_context_menu_track_info);
            host.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            // The expected texts are joined with the platform line separator, so the check does
            // not depend on the host running the test.
            String nl = System.getProperty("line.separator");
            assertEquals("Radio" + nl + nl + "Night Drive", AudioScreenTestSupport.dialogText(R.id.title_text));
            assertEquals("Stream online" + nl + "Listeners: 12 (9 unique)" + nl + "Peak listeners: 40" + nl
                    + "Max listeners: 100" + nl + "Bitrate: 128 kbps", AudioScreenTestSupport.dialogText(R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setsATrackAsRingtone() {
        // With external-storage write granted up front, the ringtone item goes straight to its
        // toast and no prompt has to be answered.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        host.start(Audio566526.class, null);
        // Row 1 is Tone B, the track the toast names.
        host.contextItem(1, R.string.audio_context_menu_ringtone);
        assertEquals("Tone B is now the ringtone", ShadowToast.getTextOfLatestToast());
        // A non-null RINGTONE entry shows the system setting was written, not just the toast
        // raised.
        assertNotNull(Settings.System.getString(host.activity.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void sharesATrackFromItsMenu() {
        host.start(Audio566526.class, null);
        // Row 0 is Tone A; its share is a plain-text send naming that track.
        host.contextItem(0, R.string.audio_context_menu_share);
        Intent share = sent();
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playsTheTrackTheLaunchIntentNames() {
        Bundle extras = new Bundle();
        // The track number counts from zero, so 1 picks Tone B, which is already playing once
        // start returns.
        extras.putInt("AutoPlayTrack", 1);
        host.start(Audio566526.class, extras);
        assertTrue(host.audioService.isPlaying());
        assertEquals("Tone B", host.audioService.getCurrentItem().title);
        assertEquals("Tone B", host.text(R.id.track_title));
    }
}

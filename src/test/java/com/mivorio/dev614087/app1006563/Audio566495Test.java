/*
 * Drives Audio566495 from its own controls, list and menus through the shared
 * AudioScreenTestSupport rule, with AudioService bound as the app would bind it. Each test starts
 * a fresh screen through a one-line start helper and reads dialog views through info, which first
 * waits for a showing AlertDialog. The stream test appends a track to the service's own playlist
 * and serves its status page from a local HttpServer whose status code is switched mid-test, so a
 * failed URL can be shown to be remembered. Repeat mode is also checked in the preferences where
 * it is saved.
 */
package com.mivorio.dev614087.app1006563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio566495 driven from its own controls, list and menus, with AudioService and the other
 * services run as the host would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566495Test {
    @Rule
    public final AudioScreenTestSupport<Audio566495> s = new AudioScreenTestSupport<>();

    private Audio566495 start(Bundle extras) {
        return s.start(Audio566495.class, extras);
    }

    /** The text of a view in the track-info dialog once it shows; null when the view is hidden. */
    private String info(int id) throws InterruptedException {
        // Waits for a showing AlertDialog rather than any dialog, so a leftover dialog of another
        // kind is not read.
        s.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return AudioScreenTestSupport.dialogText(id);
    }

    @Test
    public void opensWithTheShippedList() {
        start(null);
        assertEquals("Playlist 4", s.activity.getTitle().toString());
        assertEquals(Arrays.asList("*Tone A|A two-second 440 Hz tone", "Tone B|"), s.rows());
        // Nothing plays with null extras, so no track title is shown yet.
        assertEquals("No track", s.text(R.id.track_title));
    }

    @Test
    public void playPauseAndNextFromTheControls() {
        start(null);
        s.click(R.id.play);
        assertTrue(s.audioService.isPlaying());
        assertEquals("Tone A", s.text(R.id.track_title));
        assertTrue(s.shown(R.id.pause));
        // Play and pause are never shown together.
        assertFalse(s.shown(R.id.play));
        s.click(R.id.pause);
        assertTrue(s.audioService.isPaused());
        assertTrue(s.shown(R.id.play));
        s.click(R.id.next);
        // Next from a paused state starts playing again at index 1.
        assertTrue(s.audioService.isPlaying());
        assertEquals("Tone B", s.text(R.id.track_title));
        assertEquals(Arrays.asList("Tone A|A two-second 440 Hz tone", "*Tone B|"), s.rows());
    }

    @Test
    public void shuffleAndRepeatIndicatorsSetTheServicesModes() {
        start(null);
        s.click(R.id.indicator_shuffle);
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.audioService.getShuffleMode());
        StringBuilder modes = new StringBuilder();
        // Three clicks cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each mode is appended
        // with a space, hence the trailing space expected.
        for (int i = 0; i < 3; i++) {
            s.click(R.id.indicator_repeat);
            modes.append(s.audioService.getRepeatMode()).append(' ');
        }
        assertEquals("ONE_TRACK ALL_TRACKS OFF ", modes.toString());
        // The repeat mode is saved by its enum name under REPEAT_MODE in the preferences file
        // named after AudioActivity.
        assertEquals("OFF", s.activity.getSharedPreferences("com.mivorio.dev614087.app1006563.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        // A second shuffle click turns it back to SEQUENTIAL.
        s.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.audioService.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception {
        // Tags are written into this screen's first asset before start.
        AudioScreenTestSupport.tagAsset("Audio566495/playlist_3/a.ogg", "The Artist", "The Album", "1999");
        start(null);
        s.contextItem(0, R.string.audio_context_menu_track_info);
        assertEquals("Tone A", info(R.id.title_text));
        assertEquals("The Artist", info(R.id.artist_text));
        assertEquals("The Album", info(R.id.album_text));
        assertEquals("1999", info(R.id.year_text));

        // The tags must survive a rotation while the dialog shows.
        s.rotateDuringTrackInfo(0, Audio566495_PlaylistManager.class);
        assertEquals("The Artist", info(R.id.artist_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatsAndSkipsAUrlThatFailed() throws Exception {
        AtomicInteger requests = new AtomicInteger();
        int[] status = {200};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context catches every path, the status page included.
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = "<body>5,1,9,100,4,128,Song</body>".getBytes("ISO-8859-1");
            // The body is sent whatever the status, so only the code tells success from failure.
            exchange.sendResponseHeaders(status[0], body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            start(null);
            // The stream URL ends in "/;" on the local server's port.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;";
            // Appending to the service's playlist puts the stream at index 2 after the two shipped
            // tones; the adapter is told so that row 2 exists for the context menu.
            s.audioService.getPlaylist().tracks.add(new AudioItem("Radio", "Live", url, AudioItem.TrackType.STREAM));
            s.activity.recyclerView.getAdapter().notifyDataSetChanged();
            s.contextItem(2, R.string.audio_context_menu_track_info);
            // The title joins the track title and the page's song with a blank line.
            assertEquals("Radio\n\nSong", info(R.id.title_text));
            assertTrue(info(R.id.shoutcast_text).startsWith("Stream online\nListeners: 5 (4 unique)"));

            // Dropping managed dialog 2 makes the next lookup show in a newly built dialog instead
            // of the old text.
            s.activity.removeDialog(2);
            // From here the server answers 404 with the same body.
            status[0] = 404;
            s.contextItem(2, R.string.audio_context_menu_track_info);
            // With the fetch failed, the title is the bare track title.
            assertEquals("Radio", info(R.id.title_text));
            s.activity.removeDialog(2);
            // A third lookup of the same stream must not hit the server again.
            s.contextItem(2, R.string.audio_context_menu_track_info);
            assertEquals("Radio", info(R.id.title_text));
            // Only the successful fetch and the 404 reached the server; the failed URL was not
            // asked again.
            assertEquals(2, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setsATrackAsRingtone() {
        // The ringtone action runs with external-storage write permission already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start(null);
        s.contextItem(1, R.string.audio_context_menu_ringtone);
        assertEquals("Tone B is now the ringtone", ShadowToast.getTextOfLatestToast());
        // The default ringtone URI is set once the action is done.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(s.activity, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sharesTheCurrentTrack() {
        start(null);
        // With nothing played, share names Tone A, the current track at index 0.
        s.menu(R.id.share);
        Intent share = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone A", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void playsTheAutoPlayTrackOfTheLaunchIntent() {
        Bundle extras = new Bundle();
        // AutoPlayTrack is zero-based, so 1 starts Tone B and moves the star to row 1.
        extras.putInt("AutoPlayTrack", 1);
        start(extras);
        assertTrue(s.audioService.isPlaying());
        assertEquals("Tone B", s.audioService.getCurrentItem().title);
        assertEquals(Arrays.asList("Tone A|A two-second 440 Hz tone", "*Tone B|"), s.rows());
    }
}

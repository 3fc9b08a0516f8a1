/*
 * Exercises Audio566531 through the AudioScreenTestSupport rule: the playback controls and the
 * moving current-row star, shuffle and repeat modes kept across a new activity, and the track-info
 * dialog for a tagged asset and for a live stream. It also covers setting a ringtone behind the
 * write-settings grant, sharing, and the auto-play extra. The live-stream test runs a local
 * HttpServer whose status code the test switches mid-run and counts its requests, showing that a
 * URL whose stats page failed is not asked again. The screen's fields gettingTrackItem and
 * lastBadUrl are read directly to check its state after a lookup.
 */
package com.mivorio.dev614087.app1006563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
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
 * Audio566531's own code for each job, driven from the screen (its dialect of the shared screen).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566531Test {
    @Rule
    public final AudioScreenTestSupport<Audio566531> screen = new AudioScreenTestSupport<>();

    @Test
    public void opensWithTheShippedListAndPlaysPausesAndSkipsFromTheControls() {
        screen.start(Audio566531.class, null);
        assertEquals(Arrays.asList("*Tone A|A two-second 440 Hz tone", "Tone B|"), screen.rows());
        assertEquals("No track", screen.text(R.id.track_title));

        // Play with nothing chosen starts Tone A, and the pause button takes the place of play.
        screen.click(R.id.play);
        assertTrue(screen.audioService.isPlaying());
        assertEquals("Tone A", screen.text(R.id.track_title));
        assertTrue(screen.shown(R.id.pause));
        screen.click(R.id.pause);
        assertTrue(screen.audioService.isPaused());
        assertTrue(screen.shown(R.id.play));
        screen.click(R.id.next);
        assertEquals("Tone B", screen.audioService.getCurrentItem().title);
        assertEquals("Tone B", screen.text(R.id.track_title));
        // After next the star leaves Tone A for Tone B, so the list follows the current item.
        assertEquals(Arrays.asList("Tone A|A two-second 440 Hz tone", "*Tone B|"), screen.rows());
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModesAndKeepThem() {
        screen.start(Audio566531.class, null);
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audioService.getShuffleMode());
        // Repeat starts at OFF, so the first click gives ONE_TRACK and the second ALL_TRACKS.
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating current track", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audioService.getRepeatMode());

        // Pausing, stopping and destroying the controller ends this activity. The second start
        // makes a new instance, so the checked menu items show that the modes were kept outside
        // the old one.
        screen.controller.pause().stop().destroy();
        screen.start(Audio566531.class, null);
        assertTrue(screen.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(screen.menuItem(R.id.repeat_mode_all).isChecked());
        // ALL_TRACKS came back with the new instance, so one more click wraps the cycle to OFF.
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeat off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, screen.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        AudioScreenTestSupport.tagAsset("Audio566531/playlist_6/a.ogg", "The Band", "First", "1999");
        screen.start(Audio566531.class, null);
        screen.contextItem(0, R.string.audio_context_menu_track_info);
        screen.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertEquals("Tone A", AudioScreenTestSupport.dialogText(R.id.title_text));
        // The stream-stats field reads null for an asset, unlike the live-stream case below where
        // it holds the server's numbers.
        assertEquals(Arrays.asList("The Band", "First", "1999", "A two-second 440 Hz tone", null),
                Arrays.asList(AudioScreenTestSupport.dialogText(R.id.artist_text), AudioScreenTestSupport.dialogText(R.id.album_text), AudioScreenTestSupport.dialogText(R.id.year_text),
                        AudioScreenTestSupport.dialogText(R.id.description_text), AudioScreenTestSupport.dialogText(R.id.shoutcast_text)));
        // The screen's gettingTrackItem field is back to null once the dialog is up.
        assertEquals(null, screen.activity.gettingTrackItem);

        screen.rotateDuringTrackInfo(0, Audio566531_PlaylistManager.class);
        assertEquals("The Band", AudioScreenTestSupport.dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatsAndSkipsAUrlThatFailed() throws Exception {
        // Atomics because the handler runs on the server's thread while the test thread sets the
        // status and reads the count.
        final AtomicInteger status = new AtomicInteger(200);
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            // The fields 12, 40, 100, 9 and 128 and the closing title reappear in the expected
            // stats text and in the second part of the title.
            byte[] body = "<html><body>12,1,40,100,9,128,Tune</body></html>".getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(status.get(), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
            // The service already holds this screen's list (e.g. loaded by its manager) with a live stream
            screen.audioService.setPlaylist(new Playlist.PlaylistBuilder(Audio566531.class.getName(), null)
                    .addTracks(new String[] {url}, new String[] {"Radio"}, new String[] {"On air"}, new String[] {"stream"})
                    .build());
            // The service already holds this list when the screen starts, so the stream row shows
            // without any broadcast.
            screen.start(Audio566531.class, null);
            assertEquals(Arrays.asList("*Radio|On air"), screen.rows());

            screen.contextItem(0, R.string.audio_context_menu_track_info);
            screen.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
            // The title field joins the track title and the stream's current song with a blank
            // line between them.
            assertEquals("Radio\n\nTune", AudioScreenTestSupport.dialogText(R.id.title_text));
            assertEquals("Stream online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                    AudioScreenTestSupport.dialogText(R.id.shoutcast_text));

            // A failed page marks the URL, and the next lookup of it asks the server nothing. Robolectric
            // prepares a managed dialog only when it creates it, so the test removes dialog 2 in between.
            status.set(404);
            // Both passes get the 404. The first asks the server and records url as lastBadUrl;
            // the second finds the URL marked and sends no request. Either way only the title
            // shows and the stats field reads null.
            for (int lookup = 0; lookup < 2; lookup++) {
                screen.activity.removeDialog(2);
                screen.contextItem(0, R.string.audio_context_menu_track_info);
                screen.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
                assertEquals(url, screen.activity.lastBadUrl);
                assertEquals("Radio", AudioScreenTestSupport.dialogText(R.id.title_text));
                assertEquals(null, AudioScreenTestSupport.dialogText(R.id.shoutcast_text));
            }
            // Two requests in all: the first lookup at 200 and the first lookup at 404, while the
            // second 404 pass sent none.
            assertEquals(2, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setsATrackAsRingtoneOnceTheUserAllowsIt() {
        Application app = RuntimeEnvironment.getApplication();
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // Write-settings set to MODE_ERRORED makes the ringtone item ask first, so the test
        // presses the question dialog's positive button to go on.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        screen.start(Audio566531.class, null);
        screen.contextItem(1, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.idle();
        // The positive button started the manage-write-settings screen for a result, which the
        // test answers itself below.
        Intent settings = shadowOf(screen.activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The op is allowed and storage granted before the result arrives, so the screen can
        // finish setting Tone B when it resumes.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // RESULT_OK resumes the ringtone job, and idle runs it through to the toast.
        shadowOf(screen.activity).receiveResult(settings, Activity.RESULT_OK, null);
        screen.idle();
        assertEquals("Tone B is now the ringtone", ShadowToast.getTextOfLatestToast());
        // The actual default ringtone URI is now set, so the change reached the system and not
        // just the toast.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void sharesTheTrackOrWhatIsPlaying() {
        screen.start(Audio566531.class, null);
        // The context share sends its row's track, Tone B, even though nothing is playing.
        screen.contextItem(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));

        // After row 0 is tapped, the menu share quotes Tone A.
        screen.tapRow(0);
        screen.menu(R.id.share);
        assertEquals("Listening to Tone A", shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackPlaysThatTrack() {
        Bundle extras = new Bundle();
        // Index 1 picks Tone B, and play is hidden because playback is already running when start
        // returns.
        extras.putInt("AutoPlayTrack", 1);
        screen.start(Audio566531.class, extras);
        assertTrue(screen.audioService.isPlaying());
        assertEquals("Tone B", screen.audioService.getCurrentItem().title);
        assertFalse(screen.shown(R.id.play));
    }
}

package com.mivorio.dev614087.app1006563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio566531's own code for each job, driven from the screen (its dialect of the shared screen).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566531Test {
    private final AudioScreenTestSupport<Audio566531> screen = new AudioScreenTestSupport<>();

    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView view = dialog.findViewById(id);
        return view.isShown() ? view.getText().toString() : null;
    }

    @Test
    public void opensWithTheShippedListAndPlaysPausesAndSkipsFromTheControls() {
        screen.start(Audio566531.class, null);
        assertEquals(Arrays.asList("*Tone A|A two-second 440 Hz tone", "Tone B|"), screen.rows());
        assertEquals("No track", screen.text(R.id.track_title));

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
        assertEquals(Arrays.asList("Tone A|A two-second 440 Hz tone", "*Tone B|"), screen.rows());
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModesAndKeepThem() {
        screen.start(Audio566531.class, null);
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audioService.getShuffleMode());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating current track", ShadowToast.getTextOfLatestToast());
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audioService.getRepeatMode());

        screen.controller.pause().stop().destroy();
        screen.start(Audio566531.class, null);
        assertTrue(screen.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(screen.menuItem(R.id.repeat_mode_all).isChecked());
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeat off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, screen.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTags() throws Exception {
        AudioScreenTestSupport.tagAsset("Audio566531/playlist_6/a.ogg", "The Band", "First", "1999");
        screen.start(Audio566531.class, null);
        screen.contextItem(0, R.string.audio_context_menu_track_info);
        screen.await(() -> screen.activity.showingTrackInfo);
        assertEquals("Tone A", dialogText(R.id.title_text));
        assertEquals(Arrays.asList("The Band", "First", "1999", "A two-second 440 Hz tone", null),
                Arrays.asList(dialogText(R.id.artist_text), dialogText(R.id.album_text), dialogText(R.id.year_text),
                        dialogText(R.id.description_text), dialogText(R.id.shoutcast_text)));
        assertEquals(null, screen.activity.gettingTrackItem);
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatsAndSkipsAUrlThatFailed() throws Exception {
        final AtomicInteger status = new AtomicInteger(200);
        final AtomicInteger requests = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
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
            screen.start(Audio566531.class, null);
            assertEquals(Arrays.asList("*Radio|On air"), screen.rows());

            screen.contextItem(0, R.string.audio_context_menu_track_info);
            screen.await(() -> screen.activity.showingTrackInfo);
            assertEquals("Radio\n\nTune", dialogText(R.id.title_text));
            assertEquals("Stream online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                    dialogText(R.id.shoutcast_text));

            // A failed page marks the URL, and the next lookup of it asks the server nothing. Robolectric
            // prepares a managed dialog only when it creates it, so the test removes dialog 2 in between.
            status.set(404);
            for (int lookup = 0; lookup < 2; lookup++) {
                screen.activity.removeDialog(2);
                screen.activity.showingTrackInfo = false;
                screen.contextItem(0, R.string.audio_context_menu_track_info);
                screen.await(() -> screen.activity.showingTrackInfo);
                assertEquals(url, screen.activity.lastBadHtml);
                assertEquals("Radio", dialogText(R.id.title_text));
                assertEquals(null, dialogText(R.id.shoutcast_text));
            }
            assertEquals(2, requests.get());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void sharesTheTrackOrWhatIsPlaying() {
        screen.start(Audio566531.class, null);
        screen.contextItem(1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.tapRow(0);
        screen.menu(R.id.share);
        assertEquals("Listening to Tone A", shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackPlaysThatTrack() {
        Bundle extras = new Bundle();
        extras.putInt("AutoPlayTrack", 1);
        screen.start(Audio566531.class, extras);
        assertTrue(screen.audioService.isPlaying());
        assertEquals("Tone B", screen.audioService.getCurrentItem().title);
        assertFalse(screen.shown(R.id.play));
    }
}

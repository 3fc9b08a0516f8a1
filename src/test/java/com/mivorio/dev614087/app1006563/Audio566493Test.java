/*
 * Drives Audio566493 through its controls, list and menus with the shared AudioScreenTestSupport
 * rule, checking both the views and the bound AudioService. Dialog text is read through a local
 * helper that waits for the view itself. The stream test serves a status page from a local
 * HttpServer whose body can be swapped mid-test and whose hits are counted, to show that a stream
 * which gave no stats is not asked again. Playlists reach the screen either from the shipped
 * resources at start or through the playlist manager's loaded broadcast.
 */
package com.mivorio.dev614087.app1006563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Audio566493's own paths through each job, driven from the screen. */
@RunWith(RobolectricTestRunner.class)
public class Audio566493Test {
    @Rule
    public final AudioScreenTestSupport<Audio566493> screen = new AudioScreenTestSupport<>();

    /**
     * Track info fills in after the click, so this polls until the latest dialog exists and holds
     * the view, then casts it to a TextView and returns its text as a String.
     */
    private String dialogText(int id) throws InterruptedException {
        screen.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithItsListAndPlaysPausesAndSkipsFromTheControls() {
        Audio566493 activity = screen.start(Audio566493.class, null);
        // The screen's title is its shipped playlist's name.
        assertEquals("Playlist 3", activity.getTitle().toString());
        assertEquals(Arrays.asList("*Tone A|A two-second 440 Hz tone", "Tone B|"), screen.rows());

        // Play starts Tone A, the current row, and swaps the play control for pause.
        screen.click(R.id.play);
        assertTrue(screen.audioService.isPlaying());
        assertTrue(screen.shown(R.id.pause));
        assertEquals("Tone A", screen.text(R.id.track_title));
        screen.click(R.id.pause);
        assertTrue(screen.audioService.isPaused());
        assertTrue(screen.shown(R.id.play));
        // Next while paused moves to index 1, and the star moves with it.
        screen.click(R.id.next);
        assertEquals("Tone B", screen.audioService.getCurrentItem().title);
        assertEquals(Arrays.asList("Tone A|A two-second 440 Hz tone", "*Tone B|"), screen.rows());
    }

    @Test
    public void shuffleAndRepeatButtonsReachTheServiceAndAreKept() {
        screen.start(Audio566493.class, null);
        screen.click(R.id.indicator_shuffle);
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audioService.getShuffleMode());
        screen.click(R.id.indicator_repeat);
        screen.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, screen.audioService.getRepeatMode());

        // After the screen is rebuilt one more repeat click lands on OFF, which follows only if
        // ALL_TRACKS was kept; shuffle must likewise still be SHUFFLE.
        screen.recreate();
        screen.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, screen.audioService.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audioService.getShuffleMode());
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception {
        // Tags are written into the first asset of this screen's playlist folder before start.
        AudioScreenTestSupport.tagAsset("Audio566493/playlist_2/a.ogg", "Ann Artist", "First Album", "2001");
        screen.start(Audio566493.class, null);
        screen.contextItem(0, R.string.audio_context_menu_track_info);
        // Each dialogText call waits again, so every field is read only once the dialog holds that
        // view.
        assertEquals("Ann Artist", dialogText(R.id.artist_text));
        assertEquals("First Album", dialogText(R.id.album_text));
        assertEquals("2001", dialogText(R.id.year_text));
        assertEquals("A two-second 440 Hz tone", dialogText(R.id.description_text));

        // The tags must survive a rotation while the dialog shows.
        screen.rotateDuringTrackInfo(0, Audio566493_PlaylistManager.class);
        assertEquals("Ann Artist", dialogText(R.id.artist_text));
    }

    @Test
    public void trackInfoShowsALiveStreamsStatsAndSkipsAServerWithoutThem() throws Exception {
        // Counts every hit on the status page, so the test can prove a stream with no stats is not
        // fetched twice.
        AtomicInteger requests = new AtomicInteger();
        // A one-element array lets the handler read a page the test changes later, since a lambda
        // captures only effectively final locals.
        String[] page = {"12,1,40,100,9,128,Night Song"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            requests.incrementAndGet();
            byte[] body = ("<html><body>" + page[0] + "</body></html>").getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            Audio566493 activity = screen.start(Audio566493.class, null);
            // A loaded playlist reaches the screen as its manager hands it on
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // The manager is given a two-stream playlist named "Radio"; the broadcast below tells
            // the screen to take it in place of the shipped list.
            Audio566493_PlaylistManager.setLastPlaylist(new Playlist.PlaylistBuilder(Audio566493.class.getName(), "Radio")
                    .addTracks(new String[]{base + "/stream", base + "/quiet"}, new String[]{"Radio", "Quiet"},
                            new String[]{"", ""}, new String[]{"stream", "stream"}).build());
            // The action name is the support class's prefix P followed by this screen's manager
            // action.
            LocalBroadcastManager.getInstance(activity).sendBroadcast(
                    new Intent(AudioScreenTestSupport.P + "Audio566493.PlaylistManager.broadcast.PLAYLIST_LOADED"));
            // Running the queued work delivers the broadcast, so the screen holds the new list
            // before its context menu is used.
            screen.idle();
            screen.contextItem(0, R.string.audio_context_menu_track_info);
            // The song title comes from the last field of the page.
            assertEquals("Radio\n\nNight Song", dialogText(R.id.title_text));
            // Worked numbers: 12 listeners with 9 unique, 40 peak, 100 max and 128 kbps, each on
            // its own line after "Stream online".
            assertEquals(String.join("\n", "Stream online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                    "Max listeners: 100", "Bitrate: 128 kbps"), dialogText(R.id.shoutcast_text));

            // A stream whose server sends no stats is remembered and not asked again
            page[0] = "Not a status page";
            // Row 1 is Quiet on the same host; the page now has no comma fields, so no stats can
            // be read.
            screen.contextItem(1, R.string.audio_context_menu_track_info);
            // Waiting on the title, not on the dialog, makes sure the Quiet lookup itself has
            // finished.
            screen.await(() -> "Quiet".equals(activity.trackInfoTitle));
            // No stats leave the stream-stats text empty rather than null.
            assertEquals("", activity.trackInfoShoutcast);
            // A valid page is restored, so any second request would now return stats.
            page[0] = "12,1,40,100,9,128,Night Song";
            screen.contextItem(1, R.string.audio_context_menu_track_info);
            // The task field clears once the second lookup is done.
            screen.await(() -> activity.trackInfoTask == null);
            // Two requests in all, one for Radio and one for the first Quiet lookup; the repeat
            // lookup made none and its stats stay empty.
            assertEquals(2, requests.get());
            assertEquals("", activity.trackInfoShoutcast);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setsATrackAsTheRingtone() {
        // The ringtone action runs with external-storage write permission already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.start(Audio566493.class, null);
        screen.contextItem(1, R.string.audio_context_menu_ringtone);
        // The service found the screen's track in its playlist folder and set it for the ringtone type
        assertEquals("Tone B is now the ringtone", ShadowToast.getTextOfLatestToast());
        // The system ringtone setting holds a value once the action is done.
        assertNotNull(Settings.System.getString(screen.activity.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void sharesARowAndWhatIsPlaying() {
        Audio566493 activity = screen.start(Audio566493.class, null);
        // Sharing row 1 from the context menu sends an ACTION_SEND naming Tone B even though
        // nothing plays.
        screen.contextItem(1, R.string.audio_context_menu_share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone B", sent.getStringExtra(Intent.EXTRA_TEXT));

        // Tapping row 0 makes Tone A current, so the menu share then names it.
        screen.tapRow(0);
        screen.menu(R.id.share);
        assertEquals("Listening to Tone A", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void autoPlayTrackPlaysThatTrack() {
        Bundle extras = new Bundle();
        // AutoPlayTrack is zero-based: 1 starts Tone B at launch with no click.
        extras.putInt("AutoPlayTrack", 1);
        screen.start(Audio566493.class, extras);
        assertTrue(screen.audioService.isPlaying());
        assertEquals("Tone B", screen.audioService.getCurrentItem().title);
    }
}

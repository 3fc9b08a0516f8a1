/*
 * Tests Audio566533 through the AudioScreenTestSupport rule s, with a local HttpServer started
 * before each test and stopped after it that serves whatever statsPage holds and logs each path it
 * is asked for. The tests drive the controls, modes, track-info dialog, ringtone, share and
 * auto-play extra. They read the dialog through info(), which flattens its filled fields into one
 * string so a single assertion covers the whole dialog. The live-stream test swaps statsPage
 * between lookups and checks the logged paths to show that a server without stats is asked only
 * once.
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
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio566533Test {
    /**
     * Package prefix; joined with the screen's simple name it gives the class name the test
     * playlist is built for.
     */
    private static final String P = "com.mivorio.dev614087.app1006563.";
    /**
     * The order in which info() reads the dialog's fields, which is the order of the parts in its
     * joined result.
     */
    private static final int[] INFO = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
            R.id.shoutcast_text, R.id.description_text};
    @Rule
    public final AudioScreenTestSupport<Audio566533> s = new AudioScreenTestSupport<>();
    private HttpServer server;
    /**
     * Paths the handler has served, in order, compared with the expected stats-page requests at
     * the end of the live-stream test.
     */
    private final List<String> requests = new ArrayList<>();
    /**
     * Volatile because the test thread sets the page that the server thread reads. It must be set
     * before the screen asks for stats, since the handler calls getBytes on it.
     */
    private volatile String statsPage;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test on a system-chosen port; the context on "/" sends every
        // path to the one handler, so whatever address the screen derives is answered and logged.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().getPath());
            byte[] bytes = statsPage.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private Audio566533 start(Bundle extras) {
        return s.start(Audio566533.class, extras);
    }

    /** The texts of the track-info dialog's shown fields, "|" between them; "" while it is not showing. */
    private String info() {
        // Returns "" unless the latest dialog is showing and has a title field, so await(() ->
        // !info().isEmpty()) waits for the track-info dialog itself rather than some other dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog.findViewById(R.id.title_text) == null) {
            return "";
        }
        List<String> texts = new ArrayList<>();
        for (int id : INFO) {
            // Null fields are left out. For the stream, title, stats and "Live" join as three
            // parts, with no artist, album or year between them.
            if (AudioScreenTestSupport.dialogText(id) != null) {
                texts.add(AudioScreenTestSupport.dialogText(id));
            }
        }
        return String.join("|", texts);
    }

    private String shared() {
        // Takes the next activity the screen started and asserts it is a send intent before
        // returning the shared text.
        Intent intent = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithItsListAndPlaysPausesAndSkipsFromTheControls() {
        start(null);
        assertEquals("Playlist 8", s.activity.getTitle().toString());
        assertEquals(Arrays.asList("*Tone A|A two-second 440 Hz tone", "Tone B|"), s.rows());
        assertEquals("No track", s.text(R.id.track_title));

        // Play with nothing chosen starts Tone A and swaps the play button for pause.
        s.click(R.id.play);
        assertTrue(s.audioService.isPlaying());
        assertEquals("Tone A", s.text(R.id.track_title));
        assertEquals("0:10", s.text(R.id.time_total));
        assertTrue(s.shown(R.id.pause));
        assertFalse(s.shown(R.id.play));

        s.click(R.id.pause);
        assertTrue(s.audioService.isPaused());
        assertTrue(s.shown(R.id.play));

        // Next from a paused track starts Tone B playing at once, and the star moves to it.
        s.click(R.id.next);
        assertTrue(s.audioService.isPlaying());
        assertEquals("Tone B", s.text(R.id.track_title));
        assertEquals(Arrays.asList("Tone A|A two-second 440 Hz tone", "*Tone B|"), s.rows());
    }

    @Test
    public void shuffleAndRepeatButtonsSetTheModesOfTheListThatPlaysAndKeepThem() {
        start(null);
        // Play comes before the mode clicks, so the modes are set on the list that is already
        // playing.
        s.click(R.id.play);
        s.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.audioService.getShuffleMode());
        assertEquals("Shuffle on", ShadowToast.getTextOfLatestToast());
        s.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, s.audioService.getRepeatMode());
        s.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.audioService.getRepeatMode());
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());

        // After recreate both modes show as checked in the menu, and the repeat-off menu item sets
        // OFF on the service as well.
        s.recreate();
        assertTrue(s.menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(s.menuItem(R.id.repeat_mode_all).isChecked());
        s.menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, s.audioService.getRepeatMode());
    }

    @Test
    public void trackInfoShowsTheTagsOfAShippedTrack() throws Exception {
        AudioScreenTestSupport.tagAsset("Audio566533/playlist_7/a.ogg", "The Band", "First Album", "2001");
        start(null);
        s.contextItem(0, R.string.audio_context_menu_track_info);
        // Once info() sees the dialog, all five filled fields are compared together: title,
        // artist, album, year and description.
        s.await(() -> !info().isEmpty());
        assertEquals("Tone A|The Band|First Album|2001|A two-second 440 Hz tone", info());

        s.rotateDuringTrackInfo(0, Audio566533_PlaylistManager.class);
        assertEquals("Tone A|The Band|First Album|2001|A two-second 440 Hz tone", info());
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatsAndSkipsAServerWithNone() throws Exception {
        // The stream URL points at this test's server; the request log below shows the screen
        // asking it for /7.html.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        s.audioService.setPlaylist(new Playlist.PlaylistBuilder(P + "Audio566533", null).addTracks(
                new String[] {url}, new String[] {"Radio"}, new String[] {"Live"}, new String[] {"stream"}).build());
        // The fields 12, 40, 100, 9 and 128 and the closing title come back as listeners, peak,
        // max, unique, bitrate and the line after the track title.
        statsPage = "<html><body>12,1,40,100,9,128,Song</body></html>";
        start(null);
        assertEquals(Arrays.asList("*Radio|Live"), s.rows());
        s.contextItem(0, R.string.audio_context_menu_track_info);
        s.await(() -> !info().isEmpty());
        assertEquals("Radio\n\nSong|Stream online\nListeners: 12 (9 unique)\nPeak listeners: 40\n"
                + "Max listeners: 100\nBitrate: 128 kbps|Live", info());

        // Robolectric prepares a kept dialog only when it creates it; Android prepares it on every showDialog
        s.activity.removeDialog(2);
        // A page that is not a stats list leaves only the title and description in the dialog.
        statsPage = "<html><body>Not a stream server</body></html>";
        s.contextItem(0, R.string.audio_context_menu_track_info);
        s.await(() -> !info().isEmpty());
        assertEquals("Radio|Live", info());
        // The third lookup gives the same dialog, but the request log shows it sent nothing,
        // because the server was marked after the bad page.
        s.activity.removeDialog(2);
        s.contextItem(0, R.string.audio_context_menu_track_info);
        s.await(() -> !info().isEmpty());
        assertEquals("Radio|Live", info());
        // Two hits: the good page and the bad one; the third lookup never reached the server.
        assertEquals(Arrays.asList("/7.html", "/7.html"), requests);
    }

    @Test
    public void setsATrackAsRingtoneOnceWritingSettingsIsAllowed() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppOpsManager ops = app.getSystemService(AppOpsManager.class);
        // The shadow's setMode with the op string denies write-settings, so the ringtone item asks
        // first.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start(null);
        s.contextItem(1, R.string.audio_context_menu_ringtone);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive answer starts the manage-write-settings screen for a result.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.idle();
        ShadowActivity.IntentForResult settings = shadowOf(s.activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // The op is allowed before the result comes back. Even with RESULT_CANCELED the ringtone
        // is set, so the screen decides by the op's mode, not by the result code.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(s.activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        s.idle();
        assertEquals("Tone B is now the ringtone", ShadowToast.getTextOfLatestToast());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE) != null);
    }

    @Test
    public void sharesTheSelectedOrPlayingTrack() {
        start(null);
        // With nothing playing, the menu share quotes the starred first row, Tone A.
        s.menu(R.id.share);
        assertEquals("Listening to Tone A", shared());
        // The context share quotes its own row, Tone B.
        s.contextItem(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Tone B", shared());
        // After row 1 is tapped, the menu share follows it to Tone B.
        s.tapRow(1);
        s.menu(R.id.share);
        assertEquals("Listening to Tone B", shared());
    }

    @Test
    public void autoPlayTrackOfTheLaunchIntentPlaysThatTrack() {
        Bundle extras = new Bundle();
        // Index 1 picks the second row, Tone B, which is playing once start returns.
        extras.putInt(Audio566533.EXTRA_AUTOPLAY_TRACK_NUMBER, 1);
        start(extras);
        assertTrue(s.audioService.isPlaying());
        assertEquals("Tone B", s.text(R.id.track_title));
    }
}

/*
 * Robolectric tests driving the Audio566421 screen through the AudioScreenTestSupport rule:
 * tapping rows, pressing controls and menu items, and reading rows, views, dialogs and toasts
 * back. Tests of the shipped playlist start Audio566421 itself. The others call other(), which
 * starts a local HTTP server for remote files, SHOUTcast stats and a feed, then starts Other with
 * those tracks in place of the shipped arrays. stopServer runs after every test, and the server
 * handler shares feed and statsSent with the test thread.
 */
package com.mivorio.dev614087.app1006563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio566421Test {
    /**
     * Each test starts the screen itself through this rule and reaches the activity, controller
     * and bound AudioService from it.
     */
    @Rule
    public final AudioScreenTestSupport<Audio566421> screen = new AudioScreenTestSupport<>();
    private HttpServer server;
    private String base;
    /**
     * Written by the test thread and read by the server's thread when /feed.xml is requested.
     */
    private volatile String feed;
    /**
     * A count of 0 lets every request through at once; a test swaps in a count-1 latch to hold all
     * responses until it counts down.
     */
    private volatile CountDownLatch statsSent = new CountDownLatch(0);

    /** The screen with the playlist of Other.arrays in place of the shipped one. */
    public static class Other extends Audio566421 {
        /**
         * screen.start gets only the class, so the arrays reach the activity through this static
         * map; other() clears it before each use.
         */
        static final Map<Integer, String[]> arrays = new HashMap<>();
        private Resources resources;

        @Override
        public Resources getResources() {
            // Wrapped once and cached, so every caller sees the same Resources with the replaced
            // arrays.
            if (resources == null) {
                resources = AudioScreenTestSupport.withArrays(super.getResources(), arrays);
            }
            return resources;
        }
    }

    private void other(String[] files, String[] titles, String[] descriptions, String[] types) throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                // Every response waits on the latch in place at the time of the request.
                statsSent.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // The stats fields come in the order current listeners, status, peak, max, unique,
            // bitrate and song, as the stream info assertions show; any path other than the stats
            // page and the feed gets the 9-byte body "OggS tone".
            byte[] body = (path.equals("/7.html") ? "<html><body>12,1,40,100,9,128,Song</body></html>"
                    : path.equals("/feed.xml") ? feed : "OggS tone").getBytes(StandardCharsets.UTF_8);
            // Only /missing.ogg fails, with 404, so a remote download can be made to fail.
            exchange.sendResponseHeaders(path.equals("/missing.ogg") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        for (int i = 0; i < files.length; i++) {
            // The placeholder is replaced in the caller's array, which then goes into the map with
            // the real port.
            files[i] = files[i].replace("BASE", base);
        }
        Other.arrays.clear();
        Other.arrays.put(R.array.Audio566421_track_files, files);
        Other.arrays.put(R.array.Audio566421_track_titles, titles);
        Other.arrays.put(R.array.Audio566421_track_descriptions, descriptions);
        Other.arrays.put(R.array.Audio566421_track_types, types);
        screen.start(Other.class, null);
    }

    @After
    public void stopServer() {
        // Null for tests that never called other().
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void listsTheShippedTracksAndPlaysOneWithTheControlsFollowing() {
        screen.start(Audio566421.class, null);
        // Rows read as "title|description" with "*" in front of the current track; row 0 is
        // current before anything plays.
        assertEquals(Arrays.asList("*Tone A|A two-second 440 Hz tone", "Tone B|"), screen.rows());
        assertEquals("No track", screen.text(R.id.track_title));

        screen.tapRow(1);
        AudioService service = screen.audioService;
        assertTrue(service.isPlaying());
        assertEquals("Tone B", service.getCurrentItem().title);
        assertEquals(Arrays.asList("Tone A|A two-second 440 Hz tone", "*Tone B|"), screen.rows());
        assertEquals("Tone B", screen.text(R.id.track_title));
        // Tone B lasts ten seconds, shown through TimeFormat.
        assertEquals("0:10", screen.text(R.id.time_total));
        assertTrue(screen.shown(R.id.pause) && !screen.shown(R.id.play));

        SeekBar seekBar = screen.activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would; idle lets the seek and
        // the UI update run.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        screen.idle();
        assertEquals(4000, service.getPosition());
        assertEquals("0:04", screen.text(R.id.time_current));

        screen.click(R.id.pause);
        assertTrue(service.isPaused());
        assertTrue(screen.shown(R.id.play) && !screen.shown(R.id.pause));
        screen.click(R.id.play);
        // At least 4000 because playback may already have moved past the seek point.
        assertTrue(service.isPlaying() && service.getPosition() >= 4000);

        screen.click(R.id.prev);
        assertEquals("Tone A", service.getCurrentItem().title);
        assertEquals("Tone A", screen.text(R.id.track_title));
        screen.click(R.id.next);
        assertEquals("Tone B", service.getCurrentItem().title);

        screen.menu(R.id.stop);
        assertTrue(service.isStopped());
        // Stopping clears the title and resets the clock.
        assertEquals("", screen.text(R.id.track_title));
        assertEquals("0:00", screen.text(R.id.time_current));
        assertTrue(screen.shown(R.id.play));
    }

    @Test
    public void shuffleAndRepeatFromTheMenuChangeTheIndicatorsAndAreKeptForTheNextStart() {
        screen.start(Audio566421.class, null);
        ImageButton shuffle = screen.activity.findViewById(R.id.indicator_shuffle);
        // Indicator state is compared through the colour filter object before and after the menu
        // change.
        Object off = shuffle.getColorFilter();
        screen.menu(R.id.shuffle_mode_on);
        Object on = shuffle.getColorFilter();
        assertNotEquals(off, on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, screen.audioService.getShuffleMode());
        screen.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, screen.audioService.getRepeatMode());
        // The activity is fully torn down, so the next start can only learn the modes from stored
        // state.
        screen.controller.pause().stop().destroy();

        screen.start(Audio566421.class, null);
        assertEquals(on, ((ImageButton) screen.activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
        ImageButton repeat = screen.activity.findViewById(R.id.indicator_repeat);
        assertEquals(on, repeat.getColorFilter());
        // Repeat-one is also shown by its own drawable, not just by the tint.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertTrue(screen.menuItem(R.id.shuffle_mode_on).isChecked() && screen.menuItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void autoPlayTrackPlaysThatTrackOnceAndShareAndGoToCurrentTrackAnswer() {
        Bundle extras = new Bundle();
        extras.putInt("AutoPlayTrack", 1);
        screen.start(Audio566421.class, extras);
        assertTrue(screen.audioService.isPlaying());
        assertEquals("Tone B", screen.audioService.getCurrentItem().title);
        screen.click(R.id.pause);
        // After a full stop and restart the track stays paused: the AutoPlayTrack extra plays only
        // once.
        screen.controller.pause().stop().restart().start().resume();
        screen.idle();
        assertTrue(screen.audioService.isPaused());

        screen.menu(R.id.share);
        Intent share = shadowOf(screen.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Tone B", share.getStringExtra(Intent.EXTRA_TEXT));
        screen.menu(R.id.goto_current_track);
        // The menu answers with this toast in this state.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsAnAssetsTagsAndTheScreenSurvivesARecreation() throws Exception {
        // Tags the asset before the screen starts, so the info dialog has artist, album and year
        // to show.
        AudioScreenTestSupport.tagAsset("Audio566421/playlist_0/a.ogg", "Ann", "Tones", "2001");
        screen.start(Audio566421.class, null);
        screen.tapRow(1);
        screen.click(R.id.pause);
        // Opens info for row 0 while row 1 is the paused current track, so the dialog is not tied
        // to the playing track.
        screen.contextItem(0, R.string.audio_context_menu_track_info);
        screen.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // The SHOUTcast view stays empty for an asset; the description comes from the playlist
        // array.
        String[] shown = {"Tone A", "Ann", "Tones", "2001", null, "A two-second 440 Hz tone"};
        int[] views = {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text, R.id.shoutcast_text, R.id.description_text};
        for (int i = 0; i < views.length; i++) {
            assertEquals(shown[i], AudioScreenTestSupport.dialogText(views[i]));
        }

        // After recreation the dialog, the current track, the paused state and the row marks all
        // match the values from before.
        screen.recreate(2);
        for (int i = 0; i < views.length; i++) {
            assertEquals(shown[i], AudioScreenTestSupport.dialogText(views[i]));
        }
        assertEquals("Tone B", screen.text(R.id.track_title));
        assertTrue(screen.shown(R.id.play) && screen.audioService.isPaused());
        assertEquals(Arrays.asList("Tone A|A two-second 440 Hz tone", "*Tone B|"), screen.rows());

        screen.rotateDuringTrackInfo(0, Audio566421_PlaylistManager.class);
        assertEquals("Ann", AudioScreenTestSupport.dialogText(R.id.artist_text));
    }

    @Test
    public void setsAShippedTrackAsRingtoneNotificationAndAlarmSound() throws Exception {
        AppOpsManager appOps = RuntimeEnvironment.getApplication().getSystemService(AppOpsManager.class);
        // With the op errored the app lacks WRITE_SETTINGS, so it first has to send the user to
        // the system settings screen.
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), RuntimeEnvironment.getApplication().getPackageName(),
                AppOpsManager.MODE_ERRORED);
        screen.start(Audio566421.class, null);
        Activity activity = screen.activity;
        screen.contextItem(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen.idle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        // Storage permission is asked for only after the settings result comes back with the op
        // allowed.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request code 1 is what the activity's permission callback is driven with here.
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        screen.idle();
        // The stored file must match the shipped asset's byte length; Tone A's size is reused for
        // the alarm check.
        long a = size("a.ogg");
        assertSet(Settings.System.RINGTONE, MediaStore.Audio.Media.IS_RINGTONE, "Tone A", "ringtone", a);

        // Both permissions are granted by now, so later requests go straight to the service.
        screen.contextItem(1, R.string.audio_context_menu_notification_sound);
        assertSet(Settings.System.NOTIFICATION_SOUND, MediaStore.Audio.Media.IS_NOTIFICATION, "Tone B", "notification sound",
                size("b.ogg"));
        screen.contextItem(0, R.string.audio_context_menu_alarm_sound);
        assertSet(Settings.System.ALARM_ALERT, MediaStore.Audio.Media.IS_ALARM, "Tone A", "alarm sound", a);
    }

    private static long size(String asset) throws Exception {
        try (AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio566421/playlist_0/" + asset)) {
            return file.getLength();
        }
    }

    /**
     * Follows the system setting to the media store row and checks title, sound flag and file size
     * in one string, so a mismatch shows all three at once.
     */
    private void assertSet(String setting, String flag, String title, String type, long size) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse(Settings.System.getString(resolver, setting));
        try (Cursor row = resolver.query(uri, new String[] {MediaStore.MediaColumns.TITLE, flag}, null, null, null);
             ParcelFileDescriptor file = resolver.openFileDescriptor(uri, "r")) {
            assertTrue(row.moveToFirst());
            // The flag column reads 1 for the sound kind that was set.
            assertEquals(title + " 1 " + size, row.getString(0) + " " + row.getInt(1) + " " + file.getStatSize());
        }
        assertEquals(title + " is now the " + type, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void remoteTracksLookUpStreamStatsSetSoundsOverHttpAndShareTheirUrl() throws Exception {
        other(new String[] {"BASE/;stream", "BASE/b.ogg", "BASE/missing.ogg"}, new String[] {"Radio", "Remote", "Gone"},
                new String[] {"Live", "", ""}, new String[] {"stream", "file", "file"});
        screen.contextItem(0, R.string.audio_context_menu_track_info);
        screen.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // A stream's title is followed by a blank line and the song from the stats page.
        assertEquals("Radio\n\nSong", AudioScreenTestSupport.dialogText(R.id.title_text));
        assertEquals("Stream online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                AudioScreenTestSupport.dialogText(R.id.shoutcast_text));
        assertNull(AudioScreenTestSupport.dialogText(R.id.artist_text));

        // Stats that arrive just before a recreation leave the restored progress dialog nothing to look up
        statsSent = new CountDownLatch(1);
        screen.contextItem(0, R.string.audio_context_menu_track_info);
        statsSent.countDown();
        // Waits for the background lookup, then runs main-looper tasks one at a time until the
        // result has been delivered and trackInfoItem cleared.
        screen.activity.trackInfoTask.get();
        while (screen.activity.trackInfoItem != null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        screen.recreate(3);
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.contextItem(0, R.string.audio_context_menu_ringtone);
        // A live stream is refused with a toast before any service is started.
        assertEquals("A live stream can't be set as the ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        screen.contextItem(1, R.string.audio_context_menu_alarm_sound);
        // 9 bytes is the length of the server's "OggS tone" body.
        assertSet(Settings.System.ALARM_ALERT, MediaStore.Audio.Media.IS_ALARM, "Remote", "alarm sound", 9);
        screen.contextItem(2, R.string.audio_context_menu_notification_sound);
        // The 404 makes the download throw, so the failure toast shows and no setting is written.
        assertEquals("Unable to set the notification sound", ShadowToast.getTextOfLatestToast());
        assertNull(Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.NOTIFICATION_SOUND));

        // A remote track's share text ends with its URL.
        screen.contextItem(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Remote " + base + "/b.ogg",
                shadowOf(screen.activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anExpandablePlaylistIsExpandedAndRefreshedByItsManager() throws Exception {
        // The enclosure URLs use a fixed host, not BASE; only the feed itself is fetched here.
        feed = "<rss><channel><title>Cast</title><item><title>One</title><enclosure url=\"http://127.0.0.1/1.ogg\"/></item></channel></rss>";
        final boolean[] spinning = new boolean[1];
        // The factory runs each time the test support makes the manager. It records whether the
        // refresh item's spinner was showing then, and a menu not yet built counts as not
        // spinning.
        screen.services.put(Audio566421_PlaylistManager.class, () -> {
            MenuItem refresh = screen.menuItem(R.id.refresh);
            spinning[0] = refresh != null && refresh.isActionViewExpanded();
            return new Audio566421_PlaylistManager() {
                @Override
                public Resources getResources() {
                    // The manager reads the same replaced arrays as the screen, so it finds the
                    // feed row.
                    return AudioScreenTestSupport.withArrays(super.getResources(), Other.arrays);
                }
            };
        });
        other(new String[] {"a.ogg", "BASE/feed.xml"}, new String[] {"Tone A", "Cast"}, new String[] {"", ""},
                new String[] {"asset", "feed"});
        // The feed row is expanded into its items, each titled from the item and described by the
        // feed's title.
        assertEquals(Arrays.asList("*Tone A|", "One|Cast"), screen.rows());
        assertFalse(screen.menuItem(R.id.refresh).isActionViewExpanded());

        // A second item is added to the feed, so a refresh has something new to load.
        feed = feed.replace("</channel>", "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.ogg\"/></item></channel>");
        screen.menu(R.id.refresh);
        // The spinner was showing when the manager was made for the refresh.
        assertTrue(spinning[0]);
        assertEquals(Arrays.asList("*Tone A|", "One|Cast", "Two|Cast"), screen.rows());
        assertFalse(screen.menuItem(R.id.refresh).isActionViewExpanded());
        // Tapping a row still starts playback once the playlist has been expanded.
        screen.tapRow(0);
        assertTrue(screen.audioService.isPlaying());
    }
}

/*
 * Drives Audio566518 from its list and menus through the shared AudioScreenTestSupport rule, with
 * AudioService and its playlist manager run as the app would run them. The nested Other screen
 * swaps in playlist arrays filled by the test, and the test registers a manager whose resources
 * read those same arrays, so screen and manager agree on the list. The feed test serves RSS from a
 * local HttpServer, checks that the feed row is replaced by its items, then changes the feed and
 * refreshes through the menu. It also records whether the refresh spinner was showing when the
 * manager was built.
 */
package com.mivorio.dev614087.app1006563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Audio566518 driven from its own list and menus, with AudioService and its playlist manager run as
 * the host would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio566518Test {
    @Rule
    public final AudioScreenTestSupport<Audio566518> s = new AudioScreenTestSupport<>();

    /** The screen with the playlist of Other.arrays in place of the shipped one. */
    public static class Other extends Audio566518 {
        /**
         * Keyed by array resource id; it is static so it can be filled before the screen exists,
         * which means it outlives a test unless cleared.
         */
        static final Map<Integer, String[]> arrays = new HashMap<>();
        private Resources resources;

        /**
         * The wrapped Resources are built once and then reused, so every lookup on this screen
         * sees the same arrays.
         */
        @Override
        public Resources getResources() {
            if (resources == null) {
                resources = AudioScreenTestSupport.withArrays(super.getResources(), arrays);
            }
            return resources;
        }
    }

    @Test
    public void opensWithTheShippedListAndPlaysATrackTappedInIt() {
        s.start(Audio566518.class, null);
        assertEquals("Playlist 5", s.activity.getTitle().toString());
        assertEquals(Arrays.asList("*Tone A|A two-second 440 Hz tone", "Tone B|"), s.rows());
        assertEquals("No track", s.text(R.id.track_title));

        // Tapping a row plays it straight away, with no play click needed.
        s.tapRow(1);
        assertTrue(s.audioService.isPlaying());
        assertEquals("Tone B", s.audioService.getCurrentItem().title);
        assertEquals("Tone B", s.text(R.id.track_title));
        assertEquals(Arrays.asList("Tone A|A two-second 440 Hz tone", "*Tone B|"), s.rows());
        // Once playing, pause shows and play hides.
        assertTrue(s.shown(R.id.pause) && !s.shown(R.id.play));
    }

    @Test
    public void trackInfoShowsTheAssetsTags() throws Exception {
        // Tags are written into this screen's first asset before start.
        AudioScreenTestSupport.tagAsset("Audio566518/playlist_4/a.ogg", "The Artist", "The Album", "1999");
        s.start(Audio566518.class, null);
        s.contextItem(0, R.string.audio_context_menu_track_info);
        s.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Tone A", AudioScreenTestSupport.dialogText(R.id.title_text));
        assertEquals("The Artist", AudioScreenTestSupport.dialogText(R.id.artist_text));
        assertEquals("The Album", AudioScreenTestSupport.dialogText(R.id.album_text));
        assertEquals("1999", AudioScreenTestSupport.dialogText(R.id.year_text));
        assertEquals("A two-second 440 Hz tone", AudioScreenTestSupport.dialogText(R.id.description_text));

        // The tags must survive a rotation while the dialog shows.
        s.rotateDuringTrackInfo(0, Audio566518_PlaylistManager.class);
        assertEquals("The Artist", AudioScreenTestSupport.dialogText(R.id.artist_text));
    }

    @Test
    public void anExpandablePlaylistIsExpandedAndRefreshedByItsManager() throws Exception {
        // A one-item RSS feed in a one-element array, so the handler serves whatever the test puts
        // there later.
        final String[] feed = {"<rss><channel><title>Cast</title><item><title>One</title><enclosure url=\"http://127.0.0.1/1.ogg\"/></item></channel></rss>"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = feed[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The static map is emptied first so nothing from another test leaks in.
            Other.arrays.clear();
            // The second track points at the local feed, and the "feed" type in the types array
            // below marks it to be expanded.
            Other.arrays.put(R.array.Audio566518_track_files, new String[] {"a.ogg", "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml"});
            Other.arrays.put(R.array.Audio566518_track_titles, new String[] {"Tone A", "Cast"});
            Other.arrays.put(R.array.Audio566518_track_descriptions, new String[] {"", ""});
            Other.arrays.put(R.array.Audio566518_track_types, new String[] {"asset", "feed"});
            // Holds whether the refresh spinner was showing at the moment the manager was created.
            final boolean[] spinning = new boolean[1];
            s.services.put(Audio566518_PlaylistManager.class, () -> {
                MenuItem refresh = s.menuItem(R.id.refresh);
                // The refresh item is read null-safely because the manager can be built before the
                // menu exists.
                spinning[0] = refresh != null && refresh.isActionViewExpanded();
                // The manager reads the same Other arrays as the screen, so both see the feed
                // track.
                return new Audio566518_PlaylistManager() {
                    @Override
                    public Resources getResources() {
                        return AudioScreenTestSupport.withArrays(super.getResources(), Other.arrays);
                    }
                };
            });
            // Starting Other, not Audio566518, makes the screen read the test's arrays.
            s.start(Other.class, null);
            // The feed row is replaced by its item, whose description is the feed title "Cast";
            // Tone A's empty description leaves "Tone A|".
            assertEquals(Arrays.asList("*Tone A|", "One|Cast"), s.rows());

            // A second item is added to the feed before refreshing.
            feed[0] = feed[0].replace("</channel>", "<item><title>Two</title><enclosure url=\"http://127.0.0.1/2.ogg\"/></item></channel>");
            s.menu(R.id.refresh);
            // Refresh brings up the spinner before the manager is built again.
            assertTrue(spinning[0]);
            // After the refresh both items follow Tone A, and the spinner has collapsed.
            assertEquals(Arrays.asList("*Tone A|", "One|Cast", "Two|Cast"), s.rows());
            assertFalse(s.menuItem(R.id.refresh).isActionViewExpanded());
            // The list still plays after the refresh: tapping row 0 starts Tone A.
            s.tapRow(0);
            assertTrue(s.audioService.isPlaying());
            assertEquals("Tone A", s.text(R.id.track_title));
        } finally {
            server.stop(0);
        }
    }
}

/*
 * Tests the playlist manager service by driving it with LOAD, EXPAND and CANCEL intents and
 * checking the status broadcasts it sends and the playlist it then holds. The setup starts a local
 * HTTP server that serves one podcast feed and registers a local receiver that writes every status
 * broadcast into the received list as short text. Expanding turns four resource arrays into
 * tracks, fetching the feed for any track of type feed. The expanded list is saved to FILE and
 * loaded back from it. Two latches let the cancel test hold the feed response until the cancel
 * intent has arrived. The last three tests reach all nine screen managers by reflection.
 */
package com.mivorio.dev614087.app1006563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the manager's actions; broadcast actions are this prefix plus "broadcast." plus a
     * name, which is why the receiver cuts M.length() + 10 characters, the length of "broadcast.".
     */
    static final String M = "com.mivorio.dev614087.app1006563.Audio566421.PlaylistManager.";
    static final String E = "com.mivorio.dev614087.app1006563.PlaylistManager.extra.";
    static final String FILE = "Audio566421_playlist.json";
    static final String[] SCREENS = {"Audio566421", "Audio566480", "Audio566493", "Audio566495", "Audio566518",
            "Audio566526", "Audio566531", "Audio566533", "Audio566534"};
    /**
     * A channel with a title, author and category, and three items: the first has a date and an
     * enclosure, the second has its own author, the third has no enclosure; the expand test
     * expects only the first two to become tracks.
     */
    static final String FEED = "<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Cast</title><link>http://127.0.0.1/</link><description>About</description>"
            + "<itunes:author>Ann</itunes:author><itunes:category text=\"Music\"/>"
            + "<item><title>One</title><pubDate>Wed, 01 Jan 2020 10:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1/1.mp3\" type=\"audio/mpeg\"/></item>"
            + "<item><title>Two</title><itunes:author>Bob</itunes:author><enclosure url=\"http://127.0.0.1/2.mp3\"/></item>"
            + "<item><title>No enclosure</title></item></channel></rss>";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> received = new ArrayList<>();
    /**
     * Counted down when the server gets the feed request, so the cancel test knows the expansion
     * is waiting on the network.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * A count of zero lets the server answer at once; the cancel test replaces it with a count of
     * one to hold the response back.
     */
    private CountDownLatch release = new CountDownLatch(0);
    private HttpServer server;
    private String[][] arrays;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back to build the feed URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", exchange -> {
            requested.countDown();
            try {
                // Blocks this request until release reaches zero, which keeps the manager waiting
                // on the feed.
                release.await();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            byte[] body = FEED.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String feedUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/feed.xml";
        // Resource ids 1 to 4 map to these rows: files, titles, descriptions and types. The second
        // file is the feed URL, typed "feed".
        arrays = new String[][] {{"intro.wav", feedUrl}, {"Intro", "Podcast"}, {"First", "Episodes"}, {"asset", "feed"}};
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(M + "broadcast." + action);
        }
        // An IntentFilter rejects an intent that carries a category the filter lacks, so adding
        // the default category lets broadcasts that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                String status = intent.getStringExtra(E + "STATUS");
                // Records, for example, "PLAYLIST_NOT_LOADED STALE" for an action ending in
                // broadcast.PLAYLIST_NOT_LOADED that has a STATUS extra of STALE, or just the name
                // when there is no status.
                received.add(intent.getAction().substring(M.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** A manager whose resource arrays 1 to 4 are the test's files, titles, descriptions and types. */
    private Audio566421_PlaylistManager manager(Intent intent) {
        Resources base = context.getResources();
        // Only ids 1 to 4 are valid here; any other id indexes outside arrays and throws.
        final Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return arrays[id - 1];
            }
        };
        // The subclass hands the manager the resources above, so the resource ids in the intent
        // read the test's arrays.
        Audio566421_PlaylistManager manager = new Audio566421_PlaylistManager() {
            @Override
            public Resources getResources() {
                return resources;
            }
        };
        // Creating the service through the controller attaches the application context and runs
        // onCreate before onHandleIntent is called directly.
        IntentServiceController.of(manager, intent).create();
        return manager;
    }

    /**
     * Handles the intent on the test thread, then idles the main looper so that queued local
     * broadcasts reach the receiver before anything is asserted.
     */
    private void run(Intent intent) {
        manager(intent).onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent expandIntent() {
        // The expansion starts from an empty current playlist. SAVE_AFTER_EXPANDING makes the
        // manager also write FILE, so two broadcasts follow.
        Audio566421_PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistBuilder(context).build());
        return new Intent(M + "action.EXPAND").putExtra(E + "FILES_RES_ID", 1).putExtra(E + "TITLES_RES_ID", 2)
                .putExtra(E + "DESCRIPTIONS_RES_ID", 3).putExtra(E + "TRACK_TYPES_RES_ID", 4)
                .putExtra(E + "FILENAME", FILE).putExtra(E + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent loadIntent() {
        return new Intent(M + "action.LOAD").putExtra(E + "FILENAME", FILE);
    }

    @Test
    public void expandsAFeedThenSavesAndLoadsTheSameTracks() {
        run(expandIntent());
        Playlist expanded = Audio566421_PlaylistManager.getCurrentPlaylist();
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received.toString());
        // Three tracks: the intro asset plus the two feed items that have enclosures.
        assertEquals(3, expanded.size());
        assertEquals("Intro", expanded.getItem(0).title);
        assertTrue(expanded.getItem(0).isAsset());
        AudioItem one = expanded.getItem(1);
        // The feed item takes the channel title as its description and album, the channel author
        // as its artist, and the year 2020 from its pubDate.
        assertEquals("One Cast Ann Cast 2020 http://127.0.0.1/1.mp3",
                one.title + " " + one.description + " " + one.artist + " " + one.album + " " + one.year + " " + one.url);
        assertTrue(one.isDownloadable());
        // An item's own itunes:author wins over the channel's author.
        assertEquals("Bob", expanded.getItem(2).artist);
        assertEquals("Cast About Ann Music", expanded.title + " " + expanded.description + " " + expanded.author + " " + expanded.category);

        run(loadIntent());
        Playlist loaded = Audio566421_PlaylistManager.getCurrentPlaylist();
        // Loading reads the file into a new object, so only the track contents are compared.
        assertNotSame(expanded, loaded);
        assertTrue(loaded.hasSameTracks(expanded));
        assertEquals("Cast Ann Music 2020", loaded.title + " " + loaded.author + " " + loaded.category + " " + loaded.getItem(1).year);
        assertEquals(PlaylistStatus.FRESH, Audio566421_PlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void loadsOnlyFreshFilesUnlessAgeIsIgnored() throws Exception {
        new Playlist.PlaylistLoader(new Playlist.PlaylistBuilder("id", null).build()).save(context, FILE);
        File file = context.getFileStreamPath(FILE);
        // Rewrites the saved timestamp to 25 hours ago (90,000,000 ms) so that the plain LOAD
        // intent reports the file as STALE.
        String stale = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)
                .replaceFirst("\"timestamp\":\\d+", "\"timestamp\":" + (System.currentTimeMillis() - 25 * 3600 * 1000L));
        Files.write(file.toPath(), stale.getBytes(StandardCharsets.UTF_8));
        run(loadIntent());
        // Per the expected list, this intent built by createLoadIntent loads the same stale file,
        // which is the only PLAYLIST_LOADED result.
        run(Audio566421_PlaylistManager.createLoadIntent(context, FILE));
        assertEquals("id", Audio566421_PlaylistManager.getCurrentPlaylist().id);
        // A missing file gives NOT_FOUND, and a file that is not a playlist gives ERROR_LOADING.
        file.delete();
        run(loadIntent());
        Files.write(file.toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
        run(loadIntent());
        assertEquals("[PLAYLIST_NOT_LOADED STALE, PLAYLIST_LOADED, PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_NOT_LOADED ERROR_LOADING]",
                received.toString());
    }

    /** Each of the nine managers runs the intent, with the playlist it holds and its status read by its own statics. */
    private static PlaylistStatus runManager(String screen, Playlist held, Intent intent) throws Exception {
        // Each screen has its own manager class, found by name, so one test body covers all nine.
        Class<?> type = Class.forName(AudioScreenTestSupport.P + screen + "_PlaylistManager");
        PlaylistStatus status = null;
        for (Method method : type.getDeclaredMethods()) {
            Class<?>[] parameters = method.getParameterTypes();
            // Any one-argument set method taking a Playlist gets the held list. It is invoked with
            // no receiver, so it must be static.
            if (held != null && method.getName().startsWith("set") && parameters.length == 1 && parameters[0] == Playlist.class) {
                method.invoke(null, held);
            }
        }
        // The intent is aimed at the manager's own class, and the service is created, made to
        // handle the intent once and destroyed. The looper is then idled so queued work on the
        // main thread runs.
        Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent.setClassName(RuntimeEnvironment.getApplication(), type.getName()))
                .create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        for (Method method : type.getDeclaredMethods()) {
            // The static method that returns a PlaylistStatus is called with the application. If
            // several match, the last one found wins; if none match, null is returned.
            if (method.getReturnType() == PlaylistStatus.class && Modifier.isStatic(method.getModifiers())) {
                status = (PlaylistStatus) method.invoke(null, RuntimeEnvironment.getApplication());
            }
        }
        return status;
    }

    @Test
    public void everyManagerReportsAnUnreadableFileAsALoadError() throws Exception {
        // All nine managers read the same file name, so one unreadable file serves every screen.
        Files.write(context.getFileStreamPath(FILE).toPath(), "no playlist".getBytes(StandardCharsets.UTF_8));
        for (String screen : SCREENS) {
            // Each manager's LOAD action is prefixed with its own screen name and does not use M.
            Intent load = new Intent(AudioScreenTestSupport.P + screen + ".PlaylistManager.action.LOAD").putExtra(E + "FILENAME", FILE);
            assertEquals(screen, PlaylistStatus.ERROR_LOADING, runManager(screen, null, load));
        }
    }

    /** The service asked to play a list that no file holds yet plays it once the manager has expanded it. */
    @Test
    public void everyManagerHandsTheWaitingServiceItsExpandedList() throws Exception {
        AudioService service = AudioScreenTestSupport.bindAudioService();
        Resources resources = context.getResources();
        for (int i = 0; i < SCREENS.length; i++) {
            String screen = SCREENS[i];
            // Asks the service to play track 1 of the playlist whose id is the screen name, and
            // gives it a PendingIntent that starts that screen's manager. Nothing holds that list
            // yet, so the service has to wait for the manager.
            service.onStartCommand(new Intent(service.getPlayAction()).putExtra(AudioScreenTestSupport.P + "extra.TRACK_INDEX", 1)
                    .putExtra(AudioScreenTestSupport.P + "extra.PLAYLIST_ID", screen)
                    .putExtra(AudioScreenTestSupport.P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 0, new Intent().setClassName(context, AudioScreenTestSupport.P + screen + "_PlaylistManager"), 0)), 0, 1);
            Playlist.PlaylistBuilder held = new Playlist.PlaylistBuilder(screen, null);
            // A different folder for each screen keeps the nine expansions apart.
            held.folder = screen + "/playlist_" + i;
            Intent expand = new Intent(AudioScreenTestSupport.P + screen + ".PlaylistManager.action.EXPAND");
            for (String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
                // Builds names such as Audio566421_track_files and, since "track_types" loses its
                // "track_" prefix, Audio566421_track_types. getIdentifier gives 0 when no such
                // array exists.
                expand.putExtra(E + array + "_RES_ID", resources.getIdentifier(screen + "_track_" + array.toLowerCase().replace("track_", ""), "array", context.getPackageName()));
            }
            assertEquals(screen, PlaylistStatus.EXPANDED, runManager(screen, held.build(), expand));
            // Each screen's arrays are expected to give two tracks, and the service is expected to
            // be playing them.
            assertEquals(screen, 2, service.getPlaylist().size());
            assertEquals(screen, AudioService.PlaybackState.Playing, service.getState());
        }
    }

    @Test
    public void cancelStopsARunningExpansion() throws Exception {
        // Holds the feed response until the cancel has been sent.
        release = new CountDownLatch(1);
        final Intent intent = expandIntent();
        final Audio566421_PlaylistManager manager = manager(intent);
        // The expansion runs on its own thread because it blocks inside the feed request.
        Thread worker = new Thread(() -> manager.onHandleIntent(intent));
        worker.start();
        // The wait's result is not checked, so after 10 seconds the test goes on regardless.
        requested.await(10, TimeUnit.SECONDS);
        // CANCEL is delivered through onStartCommand on the test thread while the worker is still
        // blocked.
        manager.onStartCommand(new Intent(M + "action.CANCEL"), 0, 2);
        // Releasing the response lets the worker go on and see the cancel; join then waits for it
        // to finish.
        release.countDown();
        worker.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[ERROR CANCELLED_EXPANDING]", received.toString());
        // Although the intent asked for a save, the cancelled expansion leaves no file.
        assertTrue(!context.getFileStreamPath(FILE).exists());
    }
}

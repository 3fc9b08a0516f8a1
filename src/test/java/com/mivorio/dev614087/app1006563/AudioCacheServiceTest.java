/*
 * Robolectric tests that drive AudioCacheService against a local HTTP server whose paths each
 * serve a fixed content type and byte count: full audio, an HTML type, a body cut short, and one
 * held back until the test releases it. Commands go in through onStartCommand. Each service the
 * cache service starts (AudioCacheLoader, FileDownloader, AudioCacheSaver) is taken off the
 * application's started-service queue and run in turn, and the main looper is idled afterwards so
 * posted results land. ERROR and DELETED broadcasts are recorded by their short names. tearDown
 * resets the static cache map and the LocalBroadcastManager singleton, since both outlive a test
 * instance.
 */
package com.mivorio.dev614087.app1006563;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Package prefix on which every action and extra name below is built.
     */
    private static final String P = "com.mivorio.dev614087.app1006563.";
    @Rule public TemporaryFolder cacheDir = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Counted down by the /slow.mp3 handler once the request arrives, so the test knows a download
     * is in flight.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Holds the /slow.mp3 reply until the test counts it down, leaving room to cancel
     * mid-download.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Previous java.io.tmpdir value as returned by setProperty, put back in tearDown.
     */
    private String tmpdir;
    private HttpServer server;
    private String base;
    private ServiceController<AudioCacheService> controller;

    @Before
    public void setUp() throws IOException {
        // Android points java.io.tmpdir at the app's cache directory.
        tmpdir = System.setProperty("java.io.tmpdir", cacheDir.getRoot().getPath());
        // AsyncTasks run inline on the calling thread, so their work is finished when execute
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Port 0 lets the system pick a free loopback port; the chosen port is read back into base
        // once the server has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // reply(type, declared length, bytes sent): here the full 3000 bytes are sent with an
        // audio type.
        server.createContext("/a.mp3", ex -> reply(ex, "audio/mpeg", 3000, 3000));
        server.createContext("/page.mp3", ex -> reply(ex, "text/html", 10, 10));
        // Declares 3000 bytes but writes only 1000, so the client sees the stream end early.
        server.createContext("/cut.mp3", ex -> reply(ex, "audio/mpeg", 3000, 1000));
        server.createContext("/slow.mp3", ex -> {
            requested.countDown();
            try {
                // The wait is capped at 5 s so the server thread cannot block forever if the test
                // never releases it.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            reply(ex, "audio/mpeg", 10, 10);
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        // Every category an intent carries must be listed in the filter, so the default category
        // is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the action suffix, so the list reads like "[ERROR, DELETED]".
                broadcasts.add(intent.getAction().replace(P + "AudioCache.broadcast.", ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
        // Drops the map registered under this file name so the next test has to load it again.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // A fresh LocalBroadcastManager in the next test; the receiver registered in setUp would
        // otherwise keep collecting.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private static void reply(HttpExchange ex, String type, int length, int sent) throws IOException {
        // Every request must ask for audio; the check runs on the server thread.
        assertEquals("audio/*", ex.getRequestHeaders().getFirst("Accept"));
        ex.getResponseHeaders().set("Content-Type", type);
        // A positive length fixes Content-Length, so writing fewer bytes than declared leaves the
        // response short.
        ex.sendResponseHeaders(200, length);
        ex.getResponseBody().write(new byte[sent]);
        ex.close();
    }

    private AudioCacheService bind() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Returns the instance reached through the binder's serviceRef, i.e. the object a bound
        // client gets.
        return (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
    }

    private void command(AudioCacheService service, String action, String url) {
        // startId is always 1 here; the looper is idled so work the command posts is finished
        // before the caller checks state.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", url), 0, 1);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent next(Class<?> serviceClass) {
        // Pops the oldest started-service intent and fails unless it targets the expected class,
        // so the order in which services start is checked too.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(serviceClass.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private <T extends IntentService> void run(Class<T> serviceClass) {
        // The IntentService handles that one intent on the test thread, then is destroyed.
        Robolectric.buildIntentService(serviceClass, next(serviceClass)).create().handleIntent().destroy();
        idle();
    }

    @Test
    public void downloadIsCachedSurvivesRestartAndIsDeleted() throws IOException {
        AudioCacheService service = bind();
        // Selecting the cache file starts an AudioCacheLoader, which must run before the map can
        // answer isCached.
        service.setCurrentFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        String url = base + "/a.mp3";
        command(service, "DOWNLOAD", url);
        // While the download runs, the service is in the foreground with the download
        // notification.
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertFalse(shadowOf(service).isForegroundStopped());

        run(FileDownloader.class);
        File file = new File(service.getItemPath(url));
        assertEquals(3000, file.length());
        assertTrue(service.isCached(url));
        // Once FileDownloader ends with the full 3000 bytes, the service leaves the foreground and
        // its notification is gone.
        assertTrue(shadowOf(service).isForegroundStopped());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).size());
        // The finished download starts an AudioCacheSaver; running it writes the map that the
        // restart below reads.
        run(AudioCacheSaver.class);

        // A new process starts with no registered maps: the cache file is read again.
        controller.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        service = bind();
        service.setCurrentFile("audio_cache.dat");
        run(AudioCacheLoader.class);
        assertTrue(service.isCached(url));
        // The reloaded entry keeps its DOWNLOADED state, not just the file.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(url).state);

        // A cached file starts no download and leaves the service out of the foreground; overwrite fetches it again.
        command(service, "DOWNLOAD", url);
        assertNull(shadowOf(service).getLastForegroundNotification());
        assertNull(shadowOf(app).peekNextStartedService());
        // Truncates the cached file to 0 bytes, so the 3000-byte check after the OVERWRITE start
        // proves a fresh fetch.
        new FileOutputStream(file).close();
        service.onStartCommand(new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.OVERWRITE", true), 0, 2);
        run(FileDownloader.class);
        assertEquals(3000, file.length());
        assertTrue(shadowOf(service).isForegroundStopped());
        run(AudioCacheSaver.class);

        command(service, "DELETE", url);
        assertFalse(file.exists());
        assertFalse(service.isCached(url));
        // Over the whole sequence the receiver saw exactly one ERROR broadcast, then the DELETED
        // one.
        assertEquals("[ERROR, DELETED]", broadcasts.toString());
    }

    @Test
    public void refusedTypeAndDroppedConnectionEndInError() {
        AudioCacheService service = bind();
        // Both responses carry a 200 status: one has a non-audio type, the other ends after 1000
        // of its 3000 declared bytes.
        for (String path : new String[] {"/page.mp3", "/cut.mp3"}) {
            String url = base + path;
            command(service, "DOWNLOAD", url);
            run(FileDownloader.class);
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
            // A failed download leaves no partial file at the item path.
            assertFalse(new File(service.getItemPath(url)).exists());
        }
        // One ERROR broadcast per failed URL, in order.
        assertEquals("[ERROR, ERROR]", broadcasts.toString());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        AudioCacheService service = bind();
        String url = base + "/slow.mp3";
        command(service, "DOWNLOAD", url);
        // The downloader is built but not run: onStartCommand hands each intent to its own service
        // looper, so the request starts while the test thread carries on.
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, null).create().get();
        downloader.onStartCommand(next(FileDownloader.class), 0, 1);
        // Waits until the server has the request, then idles so the DOWNLOADING state posted to
        // the main looper lands.
        assertTrue(requested.await(5, TimeUnit.SECONDS));
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getCacheItem(url).state);

        // cancelDownload starts another FileDownloader intent; it is delivered as a second start
        // while the first is still blocked on the server.
        service.cancelDownload(url);
        downloader.onStartCommand(next(FileDownloader.class), 0, 2);
        release.countDown();
        // Idles the downloader's own looper so both intents are handled before the main looper
        // takes their results.
        shadowOf(ReflectionHelpers.<Looper>getField(downloader, "mServiceLooper")).idle();
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
        assertFalse(new File(service.getItemPath(url)).exists());
        // A cancelled download ends as CANCELLED with no broadcast at all, unlike the ERROR cases.
        assertEquals("[]", broadcasts.toString());

        // A cancel of everything may come without extras.
        downloader.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL), 0, 3);
    }

    @Test
    public void bufferIsFivePercentOfTheTotalBetweenTwoAndEightMiB() {
        // DownloadProgressListener is an inner class, so it needs a FileDownloader instance to be
        // created.
        FileDownloader.DownloadProgressListener listener = new FileDownloader().new DownloadProgressListener("http://127.0.0.1/a.mp3", new Intent());
        listener.setTotalBytes(100000000);
        // 5% of 100,000,000 is 5,000,000, which lies inside the 2 to 8 MiB range and is returned
        // as is.
        assertEquals(5000000, listener.getBufferSize());
        listener.setTotalBytes(1L << 30);
        // 5% of 1 GiB (1,073,741,824) is about 53.7 million, so the cap of 8 MiB (8,388,608)
        // applies.
        assertEquals(8 << 20, listener.getBufferSize());
    }
}

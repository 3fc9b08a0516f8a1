/*
 * Tests the lookup of a stream server's status page and the blink timer. A local HTTP server
 * answers every path with the status and body that each test sets, and records the path and
 * User-Agent of the last request. lookUp runs an HtmlInfoTask, waits for its background work, then
 * idles the main looper so the callbacks run. It returns the results and errors in the order they
 * arrived.
 */
package com.mivorio.dev614087.app1006563;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String base;
    /**
     * Volatile because the test thread sets these and the server thread reads them.
     */
    private volatile int status = 200;
    private volatile String body;
    private volatile String request;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request = exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent");
            // ISO-8859-1 turns each character into one byte, so the length sent in the headers
            // matches the bytes written.
            byte[] bytes = body.getBytes("ISO-8859-1");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private List<Object> lookUp(String url) throws Exception {
        final List<Object> calls = new ArrayList<>();
        new HtmlInfoTask(new AudioLookupCallback() {
            @Override
            public void onResult(StreamStats info) {
                calls.add(info);
            }

            @Override
            public void onError(String url, int code) {
                calls.add(url + " " + code);
            }
        }).execute(url).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void htmlInfoTaskReadsTheStreamServersSevenHtml() throws Exception {
        body = "<html><body>12,1,40,100,9,128,Rock &amp; Roll, Live</body></html>";
        List<Object> calls = lookUp(base + "/;stream.mp3");
        // Per this assertion, the task asks for /7.html at the server root, with the stream path
        // dropped, and sends a Mozilla/5.0 User-Agent.
        assertEquals("/7.html Mozilla/5.0", request);
        assertEquals(1, calls.size());
        StreamStats info = (StreamStats) calls.get(0);
        // The first six comma-separated numbers fill the counts in this order. Everything after
        // the sixth comma, commas included, becomes the song title, with &amp; decoded.
        assertEquals(Arrays.asList(12, 1, 40, 100, 9, 128), Arrays.asList(info.currentListeners, info.status,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Rock & Roll, Live", info.getSongTitle());
    }

    @Test
    public void htmlInfoTaskReportsTheFailureThenAnEmptyResult() throws Exception {
        String url = base + "/";
        body = "<html><body>Not a status page</body></html>";
        // A page that does not parse gives code -1, an HTTP 404 gives -3, and a server that is
        // gone gives -2. In each case the error is followed by an empty result.
        assertEquals(Arrays.asList(url + " -1", StreamStats.empty()), lookUp(url));
        status = 404;
        assertEquals(Arrays.asList(url + " -3", StreamStats.empty()), lookUp(url));
        server.stop(0);
        assertEquals(Arrays.asList(url + " -2", StreamStats.empty()), lookUp(url));
    }

    @Test
    public void blinkTimerRunsItsTaskEveryHalfSecondUntilStopped() {
        final int[] runs = new int[1];
        BlinkTimer timer = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
                runs[0]++;
            }
        });
        timer.start();
        // Starting twice must not add a second schedule: 1000 ms of looper time gives 2 runs, one
        // every 500 ms.
        timer.start();
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, runs[0]);
        timer.stop();
        // After stop, a further second of looper time adds no runs.
        shadowOf(Looper.getMainLooper()).idleFor(1000, TimeUnit.MILLISECONDS);
        assertEquals(2, runs[0]);
    }
}

/*
 * Runs an HttpFetcher against an in-process HTTP server on a loopback port. The server's handler
 * logs each request and answers by path with a 404, a redirect, a held reply or "ok". A test
 * queues URLs with addRequest, waits for the worker's requests list to empty, then reads
 * pollResponse. The fetcher's static referer and GameConfig's proxy settings outlive a test, so
 * stop resets them after it ends the worker and the server.
 */
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class HttpFetcherTest {
    HttpServer server;
    String base;
    // Each request as "URI|X-Online-Host|Referer".
    List<String> seen = new Vector<String>();
    /**
     * Holds the /slow reply until it is counted down, which keeps one fetch in progress.
     */
    CountDownLatch slow = new CountDownLatch(1);
    HttpFetcher worker;

    @Before
    public void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        worker = new HttpFetcher();
    }

    @After
    public void stop() {
        worker.running = false;
        worker.shutdown();
        server.stop(0);
        GameConfig.useProxy = false;
        HttpFetcher.referer = "";
    }

    void answer(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        seen.add(exchange.getRequestURI() + "|" + exchange.getRequestHeaders().getFirst("X-Online-Host") + "|"
                + exchange.getRequestHeaders().getFirst("Referer"));
        if (path.equals("/missing")) {
            exchange.sendResponseHeaders(404, -1);
        } else if (path.equals("/moved") || path.equals("/loop")) {
            // /moved points at /ok, while /loop points at itself, so only the fetcher's error
            // limit ends it.
            exchange.getResponseHeaders().add("Location", base + (path.equals("/moved") ? "/ok" : "/loop"));
            exchange.sendResponseHeaders(302, -1);
        } else {
            try {
                if (path.equals("/slow"))
                    slow.await();
            } catch (InterruptedException e) {
            }
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("ok".getBytes());
        }
        exchange.close();
    }

    byte[] fetch(String url) throws Exception {
        worker.addRequest(url);
        // Waits up to 1000 × 10 ms, about ten seconds, for the worker to take every queued URL.
        for (int i = 0; i < 1000 && !worker.requests.isEmpty(); i++)
            Thread.sleep(10);
        return worker.pollResponse();
    }

    @Test
    public void suffixStatusAndRedirects() throws Exception {
        assertEquals("ok", new String(fetch(base + "/ok?a=1")));
        // The fetcher appends &x=/ to the query.
        assertEquals("/ok?a=1&x=/", seen.get(0).split("\\|")[0]);
        // A URL ending in NOx= is sent with that ending cut off and nothing appended.
        fetch(base + "/ok?a=2NOx=");
        assertEquals("/ok?a=2", seen.get(1).split("\\|")[0]);
        assertArrayEquals(new byte[] {(byte) 0x94, 0x01}, fetch(base + "/missing?b=1"));
        // The 404 left one error; a redirect adds one and is followed.
        assertEquals("ok", new String(fetch(base + "/moved?c=1")));
        // Index 4 is the followed Location, which is sent as given, without &x=/.
        assertEquals("/ok", seen.get(4).split("\\|")[0]);
        // A loop of redirects gives {99} once the errors pass 2.
        seen.clear();
        assertArrayEquals(new byte[] {99}, fetch(base + "/loop?d=1"));
        assertEquals(3, seen.size());
    }

    @Test
    public void secureUrlsReferersAndTheProxy() throws Exception {
        assertNull(fetch("s:" + base.substring(7) + "/ok?e=1"));
        assertEquals(1, seen.size());
        HttpFetcher.referer = "http://page/1";
        fetch(base + "/ok?f=1");
        fetch(base + "/ok?f=2");
        // The referer goes with the next request only.
        assertEquals("/ok?f=1&x=/|null|http://page/1", seen.get(1));
        assertEquals("/ok?f=2&x=/|null|null", seen.get(2));
        GameConfig.useProxy = true;
        GameConfig.proxyHost = base.substring(7);
        // The request goes to proxyHost, with X-Online-Host naming the URL's own host and port and
        // the path left unchanged.
        assertEquals("ok", new String(fetch("http://game.example:8080/ok?g=1")));
        assertEquals("/ok?g=1&x=/|game.example:8080|null", seen.get(3));
    }

    @Test
    public void consecutiveFailuresBackOffAtMostTwoSeconds() throws Exception {
        // Back-off waits of 1, 2, 2 and 2 seconds add up to 7, inside the ten-second wait below.
        // Each 404 still leaves a response, so five are queued.
        for (int i = 0; i < 4; i++)
            worker.addRequest(base + "/missing?j=" + i);
        worker.addRequest(base + "/ok?j=4");
        // 1, 2, 2 and 2 seconds after the failures.
        for (int i = 0; i < 1000 && !worker.requests.isEmpty(); i++)
            Thread.sleep(10);
        assertEquals(5, worker.responses.size());
    }

    @Test
    public void pendingWhileFetchingAndShutdownEndsTheWaitingWorker() throws Exception {
        worker.running = false;
        worker.shutdown();
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        worker = new HttpFetcher();
        List<Thread> thread;
        // The request is added while the lock keeps the new worker from its wait.
        synchronized (worker) {
            thread = new ArrayList<Thread>(Thread.getAllStackTraces().keySet());
            thread.removeAll(before);
            // The pause lets the new thread start and block on the worker's monitor, which is held
            // here, so the request is queued before the worker reaches its wait.
            Thread.sleep(200);
            worker.addRequest(base + "/slow?h=1");
        }
        Thread.sleep(300);
        assertTrue(worker.hasPending());
        assertNull(worker.pollResponse());
        slow.countDown();
        // WAITING means the worker has stored the reply and is back to waiting for work.
        for (int i = 0; i < 100 && thread.get(0).getState() != Thread.State.WAITING; i++)
            Thread.sleep(20);
        assertEquals("ok", new String(worker.pollResponse()));
        assertFalse(worker.hasPending());
        worker.running = false;
        worker.shutdown();
        // shutdown must wake the waiting worker, or the join would time out with the thread still
        // alive.
        thread.get(0).join(1000);
        assertFalse(thread.get(0).isAlive());
    }
}

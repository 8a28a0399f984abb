/*
 * Backs the Robolectric tests with a JDK HttpServer on a free port and a looper-driving wait.
 * Tests register bodies with serve or hold, then request url(path). hold works with the two
 * latches, so a test can catch a request in flight and release it later. runLooperUntil is needed
 * because Robolectric runs posted main-thread work, such as AsyncTask callbacks, only when the
 * looper is advanced.
 */
package com.zenvalia.vpn.montok.browser;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Serves fixed answers from 127.0.0.1 on a free port; any other path answers 404.
 */
public class TestServer {
    /**
     * Counted down when a held path is first requested; with a single pair of latches, only one
     * held request per server is coordinated.
     */
    public final CountDownLatch heldRequestReached = new CountDownLatch(1);
    public final CountDownLatch releaseHeld = new CountDownLatch(1);
    private final HttpServer server;

    public TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets a held request wait without blocking the other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public TestServer serve(String path, String body) {
        return serve(path, body, false);
    }

    /**
     * Answers path only once releaseHeld is counted down.
     */
    public TestServer hold(String path, String body) {
        return serve(path, body, true);
    }

    private TestServer serve(String path, String body, boolean held) {
        // Contexts match by path prefix, so a registered path also answers longer paths below it
        // unless a longer context exists.
        server.createContext(path, exchange -> {
            if (held) {
                heldRequestReached.countDown();
                try {
                    // Waits at most 10 seconds, then answers anyway.
                    releaseHeld.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpServer there is no body, while 0 would mean chunked, so an empty body
            // needs -1.
            exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        return this;
    }

    public void stop() {
        // Lets a handler still waiting on releaseHeld finish at once instead of sitting out its
        // timeout.
        releaseHeld.countDown();
        server.stop(0);
    }

    public static boolean runLooperUntil(BooleanSupplier condition) throws InterruptedException {
        return runLooperUntil(condition, 10000);
    }

    /**
     * Runs the main looper one task at a time until the condition holds, for timeoutMillis at most.
     */
    public static boolean runLooperUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) return true;
            // Sleeps while the looper is idle so background threads can post their results;
            // otherwise it runs one task and checks again, so the condition is tested after every
            // task.
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
            else shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // One last check at the deadline decides the result.
        return condition.getAsBoolean();
    }
}

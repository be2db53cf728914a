/*
 * Runs a local HTTP server for tests. Every path goes through one context that records the request
 * and hands it to the handler registered for that exact path, or answers 200 with no body. The
 * static helpers cover the Robolectric side: they run the main looper while waiting, so callbacks
 * posted to it are delivered, and they register launcher activities.
 */
package com.elvenor.advlib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/** A server on 127.0.0.1 that records each request's path and query; "/report" answers 200. */
public class TestServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, HttpHandler> handlers = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public TestServer() {
        try {
            // Port 0 lets the system pick a free port, which url reads back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // A thread pool lets a slow handler, such as one that sleeps, run while other requests are
        // served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            // Recorded before the handler runs, so a request counts even when its handler throws;
            // the entry keeps the query, e.g. /imp?a=1.
            requests.add(ex.getRequestURI().toString());
            // Handlers are looked up by path alone, so /imp?a=1 goes to the /imp handler.
            HttpHandler h = handlers.get(ex.getRequestURI().getPath());
            if (h != null) h.handle(ex); else reply(ex, 200, new byte[0]);
        });
        server.start();
    }

    public TestServer on(String path, int code, String body) {
        return on(path, ex -> reply(ex, code, body.getBytes()));
    }

    public TestServer on(String path, HttpHandler handler) {
        handlers.put(path, handler);
        return this;
    }

    public static void reply(HttpExchange ex, int code, byte[] body) throws IOException {
        // In HttpServer a length of -1 means no body, while 0 would mean a chunked reply.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Installs an app with a launcher activity in Robolectric's package manager. */
    public static void installApp(Context context, String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Main";
        // The activity is tied to a MAIN/LAUNCHER intent for that package.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), info);
    }

    /** Waits for a request that contains part, running the main looper meanwhile. */
    public String expect(String part) {
        String[] found = new String[1];
        await(() -> {
            // The last matching request wins; the one-element array lets the lambda set it.
            for (String r : requests) if (r.contains(part)) found[0] = r;
            return found[0] != null;
        });
        return found[0];
    }

    public int count(String part) {
        int n = 0;
        for (String r : requests) if (r.contains(part)) n++;
        return n;
    }

    /** Runs the main looper until cond holds; fails after 5 s. */
    public static void await(BooleanSupplier cond) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; ) {
            // Idling runs the tasks queued on the main looper, such as callbacks posted there,
            // before each check.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    @Override
    public void close() {
        server.stop(0);
    }
}

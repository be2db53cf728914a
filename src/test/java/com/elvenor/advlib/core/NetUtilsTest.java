/*
 * Runs NetUtils against TestServer. Request posts a bundle's cmd text and returns the reply,
 * mapping status codes and timeouts to distinct exceptions. simple_request hits each URL in turn,
 * and createStraightURLConnection follows redirects. Each test builds its server in
 * try-with-resources so it is stopped afterwards.
 */
package com.elvenor.advlib.core;

import static org.junit.Assert.*;

import android.os.Bundle;
import android.util.Pair;

import com.elvenor.advlib.TestServer;
import com.elvenor.advlib.__remote__.core.AdRequest;
import com.elvenor.advlib.__remote__.core.coreutils.ADBaseException;
import com.elvenor.advlib.__remote__.core.coreutils.NetUtils;

import java.io.IOException;
import java.io.NotActiveException;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {
    private static Pair<Bundle, AdRequest> cmd(String cmd) {
        Bundle b = new Bundle();
        b.putString("cmd", cmd);
        // A 300 ms timeout lets the /slow handler below, which sleeps 1500 ms, trigger
        // TIMEOUT_API_RESPONSE.
        b.putInt(NetUtils.API_REQ_TIMEOUT, 300);
        return new Pair<>(b, new AdRequest(new Bundle()));
    }

    @Test
    public void requestPostsTheCmdAndReturnsTheReply() throws Exception {
        try (TestServer server = new TestServer().on("/api", ex -> {
            byte[] body = new byte[64];
            int n = ex.getRequestBody().read(body);
            // Echoes up to 64 bytes of the posted body; the reply's trailing newline is absent
            // from what Request returns.
            TestServer.reply(ex, 200, ("{\"got\":\"" + new String(body, 0, n) + "\"}\n").getBytes());
        })) {
            assertEquals("{\"got\":\"hello\"}", NetUtils.Request(server.url("/api"), cmd("hello")));
        }
    }

    @Test
    public void requestFailsByReplyCode() throws Exception {
        // 204, 400, 404, 500 and a timeout each map to their own exception class and message
        // prefix.
        try (TestServer server = new TestServer().on("/204", 204, "").on("/400", 400, "")
                .on("/404", 404, "").on("/500", 500, "").on("/slow", ex -> {
                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException ignored) {
                    }
                    TestServer.reply(ex, 200, "late".getBytes());
                })) {
            assertFails(server.url("/204"), NotActiveException.class, "No more ADs from pool");
            assertFails(server.url("/400"), IOException.class, "Illegal request in form identity");
            assertFails(server.url("/404"), IOException.class, "Illegal path");
            // The 500 message carries the code in its name and ends with the URL in brackets.
            String abnormal = assertFails(server.url("/500"), ADBaseException.class, "ABNORMAL_API_RESPONSE_500 [");
            assertTrue(abnormal, abnormal.endsWith(server.url("/500") + "]"));
            assertFails(server.url("/slow"), ADBaseException.class, "TIMEOUT_API_RESPONSE");
        }
    }

    private static String assertFails(String url, Class<? extends Exception> type, String message) throws Exception {
        try {
            NetUtils.Request(url, cmd("x"));
        } catch (Exception e) {
            // Checks type and message prefix only, so text after the prefix may vary.
            assertTrue(e.toString(), type.isInstance(e) && e.getMessage().startsWith(message));
            return e.getMessage();
        }
        // Reached only when Request returns normally.
        throw new AssertionError("no failure from " + url);
    }

    @Test
    public void simpleRequestGetsEveryUrl() throws Exception {
        try (TestServer server = new TestServer().on("/gone", 404, "")) {
            NetUtils.simple_request(server.url("/gone"), server.url("/imp?a=1"));
            // Both URLs are requested in order even though the first answers 404.
            assertEquals(2, server.requests.size());
            assertEquals("/imp?a=1", server.requests.get(1));
        }
    }

    @Test
    public void straightConnectionFollowsRedirects() throws Exception {
        try (TestServer server = new TestServer().on("/404", 404, "")) {
            // Registered after the server exists because the redirect target needs its URL.
            server.on("/go", ex -> {
                ex.getResponseHeaders().add("Location", server.url("/final"));
                TestServer.reply(ex, 302, new byte[0]);
            });
            assertEquals(server.url("/final"), NetUtils.createStraightURLConnection(new URL(server.url("/go"))).getURL().toString());
            // A 404 gives null instead of a connection.
            assertNull(NetUtils.createStraightURLConnection(new URL(server.url("/404"))));
        }
    }
}

/*
 * Exercises RR's request helpers against a local HTTPS server built by StubServer.https from
 * target/stub.p12. Each test hands RR an Answer, whose callbacks queue one line per report, and
 * blocks until RR reports back from its own thread. The cases cover which responses count as
 * success, bodies RR can't read, and cookies carried from one request to the next.
 */
package com.lorlalia.httprr;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.StubServer;

public class RRTest {

    private HttpsServer server;
    private String base;

    /** Takes what RR reports, whichever listener it is handed as. */
    private static class Answer extends LinkedBlockingQueue<String> implements StringCallbackListener, ResultListener {
        @Override
        public void onSuccess(String result) {
            add("ok " + result);
        }

        @Override
        public void onError(String errorMessage) {
            add("error " + errorMessage);
        }

        @Override
        public void onFail() {
            add("fail");
        }

        /**
         * Returns null if RR reports nothing within 10 s, and the comparison that follows then
         * fails.
         */
        String await() throws InterruptedException {
            return poll(10, TimeUnit.SECONDS);
        }
    }

    @Before
    public void startServer() throws Exception {
        server = StubServer.https("target/stub.p12");
        server.createContext("/ok", exchange -> StubServer.answer(exchange, 200, "ok"));
        server.createContext("/redirect", exchange -> {
            exchange.getResponseHeaders().add("Location", "/ok");
            StubServer.answer(exchange, 302, "");
        });
        // A non-JSON body at the path RR.get reaches, so that call can't read the answer.
        server.createContext("/zc/zhicode/basereq/getd.php", exchange -> StubServer.answer(exchange, 200, "not json"));
        // Sets each query pair as a cookie and echoes the Cookie header RR sent, or an empty body
        // when it sent none.
        server.createContext("/cookie", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            for (String cookie : query == null ? new String[0] : query.split("&")) {
                exchange.getResponseHeaders().add("Set-Cookie", cookie);
            }
            String sent = exchange.getRequestHeaders().getFirst("Cookie");
            StubServer.answer(exchange, 200, sent == null ? "" : sent);
        });
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static String fetch(String url, String query) throws InterruptedException {
        Answer answer = new Answer();
        RR.getStringData(url, query, answer);
        return answer.await();
    }

    @Test
    public void onlyTwoHundredsFromTrustedServersSucceed() throws Exception {
        assertEquals("ok ok", fetch(base + "/ok", null));
        // A 404 fails, and so does a 302 pointing at /ok, so a redirect is not taken as success.
        assertEquals("fail", fetch(base + "/missing", null));
        assertEquals("fail", fetch(base + "/redirect", null));

        // The same setup with a different key store. RR refuses this server's certificate, so the
        // call fails.
        HttpsServer untrusted = StubServer.https("target/other.p12");
        untrusted.createContext("/ok", exchange -> StubServer.answer(exchange, 200, "ok"));
        untrusted.start();
        try {
            assertEquals("fail", fetch("https://127.0.0.1:" + untrusted.getAddress().getPort() + "/ok", null));
        } finally {
            untrusted.stop(0);
        }
    }

    @Test
    public void unreadableBodiesFail() throws Exception {
        Answer answer = new Answer();
        // The domain has no scheme; RR.get is expected to reach the getd path on it and fail on
        // its non-JSON body.
        RR.setDomain("127.0.0.1:" + server.getAddress().getPort());
        RR.get("verInfo", "en", answer);
        assertEquals("fail", answer.await());
        // The same Answer is reused, and each await takes the next report. A plain "ok" body is
        // not the JSON that getJsonData expects.
        RR.getJsonData(base + "/ok", null, answer);
        assertEquals("fail", answer.await());
    }

    @Test
    public void cookiesAreMergedByName() throws Exception {
        fetch(base + "/cookie", "a=1&b=1");
        fetch(base + "/cookie", "a=2");
        // substring(3) drops the "ok " prefix, and sorting removes any dependence on cookie order.
        // a=2 replaced a=1, while b=1 was kept from the first response.
        String[] sent = fetch(base + "/cookie", null).substring(3).split("; ");
        Arrays.sort(sent);
        assertEquals("[a=2, b=1]", Arrays.toString(sent));
    }
}

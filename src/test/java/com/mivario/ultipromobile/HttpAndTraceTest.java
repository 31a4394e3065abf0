/*
 * Robolectric tests that run the app's HTTP resources from SessionFactory's shared and private
 * instances against a local test server, and that also cover the encrypted trace log and the two
 * cookie stores. Each test starts a new server with one registered client and a freshly started
 * app, and stop() shuts the server down afterwards. Most network tests first call signIn, which
 * stores a session pointing at the server and logs person P1 in through the web page. Requests
 * report back through Calls handlers, which record every callback; the test thread waits for both
 * the background and the UI callback before asserting.
 */
package com.mivario.ultipromobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static java.nio.charset.StandardCharsets.UTF_8;

import android.content.Context;
import android.webkit.CookieManager;

import com.pelviza.dimensions.enterprise.data.DBMgr;
import com.pelviza.dimensions.enterprise.http.HttpRetryPolicy;
import com.pelviza.dimensions.enterprise.http.IHttpResponseHandler;
import com.pelviza.dimensions.enterprise.http.NoServerException;
import com.pelviza.dimensions.enterprise.logging.ILogger;
import com.pelviza.dimensions.enterprise.logging.LogFactory;
import com.pelviza.dimensions.enterprise.logging.LogSupport;
import com.pelviza.dimensions.enterprise.logging.WFDLog;
import com.pelviza.dimensions.enterprise.session.SessionFactory;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.HttpUrl;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import server.StandInServer;

/** The HTTP resources other parts of the app call, against the stand-in, and the trace log. */
@RunWith(RobolectricTestRunner.class)
public class HttpAndTraceTest {
    private StandInServer server;
    private AppHarness app;
    private Context context;

    /** Keeps every call a response handler gets: "background" or "ui", the code and the body. */
    static class Calls<T> implements IHttpResponseHandler<T> {
        /**
         * Synchronized because the callbacks run on other threads while the test thread polls the
         * list size.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        /**
         * Volatile so the test thread sees the body written by the background callback.
         */
        volatile T body;

        private void record(String kind, T data, int code) {
            // Only background callbacks store the body, but every call adds an entry: a good
            // request gives "success background 200" and then "success ui 200".
            if (kind.endsWith("background")) body = data;
            calls.add(kind + " " + code);
        }

        @Override public void handleSuccessfulResponseInBackground(long id, T data, int code, Context c, String uri) { record("success background", data, code); }
        @Override public void handleSuccessfulResponseInUI(long id, T data, int code, Context c, String uri) { record("success ui", data, code); }
        @Override public void handleFailedResponseInBackground(long id, T data, int code, Context c, String uri) { record("failure background", data, code); }
        @Override public void handleFailedResponseInUI(long id, T data, int code, Context c, String uri) { record("failure ui", data, code); }

        Calls<T> awaitBoth() {
            // Each Calls instance serves one request, so two entries means the background call and
            // the UI call have both arrived.
            AppHarness.await(() -> calls.size() == 2);
            return this;
        }
    }

    @Before
    public void start() throws Exception {
        // A new server per test, so refusals and stored files set up by one test never reach
        // another.
        server = new StandInServer(0);
        // Client "mobile" with this secret and app key; the form post test must send exactly these
        // values.
        server.addClient("mobile", "client-secret", "app-key");
        app = AppHarness.start();
        // The activity is the Context every resource is created with.
        context = app.activity;
    }

    @After
    public void stop() {
        server.stop();
    }

    /** The page sets the session on the stand-in and the user signs in on the web page. */
    private void signIn() throws Exception {
        // The session names the server for user "ann", person "P1", and adds fullURL with a
        // trailing slash.
        JSONObject session = new JSONObject(DatabaseAccessTest.session(server.url(), "ann", "P1")).put("fullURL", server.url() + "/");
        // Stored through the plugin as the page would; without it there is no server to resolve
        // paths against, as withoutASessionServerThereIsNoServer shows.
        app.exec("DatabaseAccess", "setStringValues", "CURRENT_SESSION", session.toString());
        // The web login leaves the session cookies in the WebView's CookieManager, which cookie()
        // reads.
        AppHarness.webLogin(server, "P1");
    }

    private String cookie(String name) {
        // For a header such as "a=1; XSRF-TOKEN=abc", each pair is trimmed, the one starting with
        // "XSRF-TOKEN=" is matched, and "abc" is returned; if no pair matches, the result is null.
        for (String pair : CookieManager.getInstance().getCookie(server.url()).split(";")) {
            if (pair.trim().startsWith(name + "=")) return pair.trim().substring(name.length() + 1);
        }
        return null;
    }

    @Test
    public void getAndFormPostCarryTheSessionCookieAndTheCsrfHeader() throws Exception {
        signIn();
        SessionFactory web = SessionFactory.Companion.getShared();

        Calls<String> get = new Calls<>();
        // No retries, and null for the extra headers.
        web.createWebResource(context, "/mobileapp/capabilities", null, HttpRetryPolicy.NONE).get(get, null);
        // The list comparison also checks the order: the background call comes before the UI call.
        assertEquals(List.of("success background 200", "success ui 200"), get.awaitBoth().calls);
        // The capabilities body reports the csrf value the request carried, so matching the
        // XSRF-TOKEN cookie shows the cookie value went out with the call.
        assertEquals(cookie("XSRF-TOKEN"), new JSONObject(get.body).getString("csrf"));

        Calls<String> tokens = new Calls<>();
        // Fetched only to get a refresh token for the form exchange below.
        web.createWebResource(context, "/accessToken?clientId=mobile", null, HttpRetryPolicy.NONE).get(tokens, null);
        String refreshToken = new JSONObject(tokens.awaitBoth().body).getString("refreshToken");
        // The refresh_token grant needs all four fields, and the client values must match those
        // registered in start().
        Map<String, String> form = new HashMap<>();
        form.put("client_id", "mobile");
        form.put("client_secret", "client-secret");
        form.put("grant_type", "refresh_token");
        form.put("refresh_token", refreshToken);
        Map<String, String> headers = new HashMap<>();
        headers.put("appKey", "app-key");
        Calls<String> post = new Calls<>();
        web.createWebResource(context, "/api/authentication/access_token", null, HttpRetryPolicy.NONE).postForm(post, headers, form);
        // Only the first call is checked; the body used below comes from that background call.
        assertEquals("success background 200", post.awaitBoth().calls.get(0));
        assertEquals(refreshToken, new JSONObject(post.body).getString("refresh_token"));
    }

    @Test
    public void aRefusedCallReachesTheFailureHandler() throws Exception {
        signIn();
        Calls<String> portal = new Calls<>();
        // The private SessionFactory is used here instead of the shared one the login went
        // through; the server refuses /sso/portal with 401, and both failure callbacks receive it.
        SessionFactory.Companion.getPrivate().createWebResource(context, "/sso/portal", null, HttpRetryPolicy.NONE).get(portal, null);
        assertEquals(List.of("failure background 401", "failure ui 401"), portal.awaitBoth().calls);
    }

    @Test
    public void theRetryProcessorRetriesABusyServerThenGivesUp() throws Exception {
        signIn();
        SessionFactory web = SessionFactory.Companion.getShared();

        // The next two requests are refused as busy, which is the 503 seen below.
        server.refuseNext(2);
        Calls<String> retried = new Calls<>();
        // The HEADER policy retries past both refusals, so a later attempt succeeds.
        web.createWebResource(context, "/mobileapp/capabilities", null, HttpRetryPolicy.HEADER).get(retried, null);
        assertEquals("success background 200", retried.awaitBoth().calls.get(0));

        // Ten refusals are more than the BACKOFF policy will try, so it must give up.
        server.refuseNext(10);
        Calls<String> givenUp = new Calls<>();
        web.createWebResource(context, "/mobileapp/capabilities", null, HttpRetryPolicy.BACKOFF).get(givenUp, null);
        assertEquals("failure background 503", givenUp.awaitBoth().calls.get(0));
        // the first call and three retries
        assertEquals(6, server.refusalsLeft());
    }

    @Test
    public void anImageIsFetched() throws Exception {
        signIn();
        // Starts with the PNG signature bytes; the exact array comparison shows the bytes arrive
        // unchanged.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        server.putFile("/images/logo.png", image);
        // A one-element array so the anonymous handler can store into it.
        byte[][] read = new byte[1][];
        Calls<InputStream> calls = new Calls<InputStream>() {
            @Override
            public void handleSuccessfulResponseInBackground(long id, InputStream data, int code, Context c, String uri) {
                try {
                    // The stream is read inside the callback, where it is handed over.
                    read[0] = data.readAllBytes();
                } catch (java.io.IOException e) {
                    throw new AssertionError(e);
                }
                // Calling super records the call, so awaitBoth can count it.
                super.handleSuccessfulResponseInBackground(id, data, code, c, uri);
            }
        };
        // An image resource hands its handler an InputStream instead of a String.
        SessionFactory.Companion.getShared().createImageResource(context, "/images/logo.png").get(calls, null);
        calls.awaitBoth();
        assertArrayEquals(image, read[0]);
    }

    @Test
    public void aWebSocketExchangesMessages() throws Exception {
        signIn();
        // Synchronized because the listener runs on OkHttp's threads.
        List<String> messages = Collections.synchronizedList(new ArrayList<>());
        WebSocketListener listener = new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                messages.add(text);
                // Closing with the normal code 1000 after the first message keeps it to one reply.
                webSocket.close(1000, "done");
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                // A failure is recorded as a message too, so the wait ends and the JSON parse
                // below fails the test.
                messages.add("failure " + t);
            }
        };
        // "hello" is the message sent on open.
        SessionFactory.Companion.getShared().createWebSocketResource(server.webSocketUrl(), List.of("hello"), listener, null).openWebSocket(null);
        AppHarness.await(() -> !messages.isEmpty());
        JSONObject answer = new JSONObject(messages.get(0));
        assertEquals("hello", answer.getString("received"));
        // The reply echoes the message and gives the session's person, so the socket ran as the
        // signed-in P1.
        assertEquals("P1", answer.getString("person"));
    }

    @Test
    public void withoutASessionServerThereIsNoServer() throws Exception {
        try {
            // No signIn was done, so creating the resource throws before any request is made.
            SessionFactory.Companion.getShared().createWebResource(context, "/mobileapp/capabilities", null, HttpRetryPolicy.NONE);
            fail("NoServerException expected");
        } catch (NoServerException expected) {
            assertNotNull(expected.getMessage());
        }
    }

    @Test
    public void aTraceHidesUserNamesAndReadsBackWithThePassCode() throws Exception {
        ILogger logger = LogFactory.getLogger();
        // From here until stopTrace, log lines are written encrypted under this pass code.
        logger.startTrace("pass-1234");
        // Masks the userName value, keeping its first and last three letters: "annabelle" becomes
        // "ann***lle".
        WFDLog.i("Login: " + WFDLog.hideUserNamesByPatterns("userName", "{\"userName\":\"annabelle\"}"));
        logger.stopTrace();
        // Logged after stopTrace, so it must not be in the file.
        WFDLog.i("after the trace");

        List<String> lines = Files.readAllLines(Paths.get(logger.getTraceFilePath()));
        LogSupport reader = new LogSupport("pass-1234", LogSupport.fromBase64(lines.get(0)));
        byte[] iv = LogSupport.fromBase64(lines.get(1));
        StringBuilder trace = new StringBuilder();
        for (String line : lines.subList(2, lines.size())) {
            trace.append(reader.decrypt(line, iv)).append('\n');
        }
        assertTrue(trace.toString().contains("Trace started at"));
        assertTrue(trace.toString().contains("Login: {\"userName\":\"ann***lle\"}"));
        assertFalse(trace.toString().contains("annabelle"));
        assertFalse(trace.toString().contains("after the trace"));
        // Stopping the trace clears the stored pass code.
        assertTrue(DBMgr.getInstance().getLogTracePassCode().isEmpty());
    }

    @Test
    public void thePrivateCookieStoreKeepsTheServersLatestCookie() {
        com.pelviza.dimensions.enterprise.http.cookie.CookieStore cookies = SessionFactory.Companion.getPrivate().getCookieStore();
        HttpUrl url = HttpUrl.get(server.url());
        // A second cookie with the same name replaces the first, so only "two" is loaded.
        cookies.saveFromResponse(url, List.of(Cookie.parse(url, "SESSION=one; Max-Age=600")));
        cookies.saveFromResponse(url, List.of(Cookie.parse(url, "SESSION=two; Max-Age=600")));
        assertEquals(List.of("two"), values(cookies.loadForRequest(url)));

        // Max-Age=0 removes the cookie, leaving nothing for the URL.
        cookies.saveFromResponse(url, List.of(Cookie.parse(url, "SESSION=; Max-Age=0")));
        assertEquals(List.of(), values(cookies.loadForRequest(url)));
    }

    @Test
    public void theSharedCookieStoreKeepsTheServersCookieForItsUrl() {
        com.pelviza.dimensions.enterprise.http.cookie.CookieStore cookies = SessionFactory.Companion.getShared().getCookieStore();
        HttpUrl url = HttpUrl.get(server.url());
        // A cookie saved in the shared store is loaded again for the same URL.
        cookies.saveFromResponse(url, List.of(Cookie.parse(url, "SESSION=one")));
        assertEquals(List.of("one"), values(cookies.loadForRequest(url)));
    }

    private static List<String> values(List<Cookie> cookies) {
        // Keeps only the values, in load order, so assertions can compare plain strings.
        List<String> values = new ArrayList<>();
        for (Cookie cookie : cookies) values.add(cookie.value());
        return values;
    }

    @Test
    public void theSecureHeaderIsMadeFromTheBase64UrlSignOnToken() throws Exception {
        // "a~~" encodes with a "-", which only base64url has.
        Base64.Encoder base64url = Base64.getUrlEncoder().withoutPadding();
        String payload = "{\"sub\":\"P1\",\"iat\":1700000000,\"exp\":1700003600,\"name\":\"a~~\"}";
        // A header.payload token with alg none and an empty third segment, both parts encoded
        // base64url without padding.
        String token = base64url.encodeToString("{\"alg\":\"none\"}".getBytes(UTF_8)) + "." + base64url.encodeToString(payload.getBytes(UTF_8)) + ".";
        HttpUrl url = HttpUrl.get(server.url());
        // Saved as the AUTHN_TOKEN cookie on the private store, the same store createSecureHeader
        // is taken from.
        SessionFactory.Companion.getPrivate().getCookieStore().saveFromResponse(url, List.of(Cookie.parse(url, "AUTHN_TOKEN=" + token)));

        // Only a non-empty header is asserted.
        assertFalse(SessionFactory.Companion.getPrivate().createSecureHeader(LogFactory.getLogger(), "test").getSecureHeader(server.url(), "app-1", false).isEmpty());
    }
}

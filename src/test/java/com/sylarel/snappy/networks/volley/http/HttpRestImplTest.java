/*
 * Drives HttpRestImpl end to end against an HTTP server on a free local port, recording each
 * request the server receives and each callback the listener gets. The reply status, body and
 * Cache-Control come from fields that tests change between calls, and the server reads them on its
 * own thread for each request. Volley answers on the main looper, so awaitResult idles that looper
 * until success or error is set, and tests reset these to null before each further call. An answer
 * from the cache is recognised by the listener firing during the call itself while the server's
 * request count stays the same.
 */
package com.sylarel.snappy.networks.volley.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.sun.net.httpserver.HttpServer;
import com.sylarel.snappy.R;
import com.sylarel.snappy.networks.volley.CustomError;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpRestImplTest {

    /** What the server received: method, headers and body of each request. */
    static class Received {
        String method;
        Map<String, List<String>> headers;
        String body;
    }

    private HttpServer server;
    private final List<Received> received = new ArrayList<>();
    private int replyStatus = 200;
    private String replyBody = "{\"status\":\"success\",\"msg\":\"ok\"}";
    /** Sent as Cache-Control; with none, Volley's entry has already expired. */
    private String cacheControl = "max-age=60";

    private final List<String> calls = new ArrayList<>();
    private Object success;
    private VolleyError error;
    private String errorMessage;

    private Activity activity;
    private HttpRestImpl http;
    private String url;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url is built from the real port once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One handler serves every path, so both /api and /api/failure reach it; it records the
        // request before it writes any reply.
        server.createContext("/", exchange -> {
            Received r = new Received();
            r.method = exchange.getRequestMethod();
            r.headers = exchange.getRequestHeaders();
            r.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The server thread adds to received while the test thread reads it, hence the lock.
            synchronized (received) {
                received.add(r);
            }
            byte[] bytes = replyBody.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            if (cacheControl != null) {
                exchange.getResponseHeaders().add("Cache-Control", cacheControl);
            }
            // The length given must match the bytes written; a 500 status still carries this body,
            // which is how the error test gets its message.
            exchange.sendResponseHeaders(replyStatus, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";

        // A real Robolectric activity gives HttpRestImpl a Context for system services and toasts.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The listener only records: calls keeps the order of events as strings such as
        // "progress:true", and the last response, error and message are kept for the asserts.
        http = new HttpRestImpl(activity, new HttpResponseListener() {
            @Override
            public void showProgress(boolean show, String reqTag) {
                calls.add("progress:" + show);
            }

            @Override
            public void onSuccess(Object response, String reqTag) {
                calls.add("success:" + reqTag);
                success = response;
            }

            @Override
            public void onError(VolleyError volleyError, String message, String reqTag) {
                calls.add("error:" + reqTag);
                error = volleyError;
                errorMessage = message;
            }
        });
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Idles the main looper, where Volley answers, until the listener hears a result. */
    private void awaitResult() throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, before failing; the sleep gives the
        // network thread time to finish.
        for (int i = 0; i < 500 && success == null && error == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("no answer reached the listener", success != null || error != null);
    }

    /**
     * Also asserts that the server saw exactly one request, so a duplicate or missing send fails
     * the test.
     */
    private Received onlyRequest() {
        assertEquals(1, received.size());
        return received.get(0);
    }

    @Test
    public void getTypeRequestHandsTheBodyAsStringToOnSuccess() throws Exception {
        replyBody = "plain text";
        // This call's reply arrives as a String, so a body that is not JSON still succeeds.
        http.makeHttpGetRequest(Request.Method.GET, url, "get", false);
        awaitResult();

        assertEquals("plain text", success);
        assertEquals("GET", onlyRequest().method);
        // Progress is shown before sending and hidden only after the success callback, in that
        // order.
        assertEquals(List.of("progress:true", "success:get", "progress:false"), calls);
    }

    @Test
    public void formPostSendsItsParams() throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("name", "a b");
        http.makeStringHttpPostRequest(url, params, "form", false);
        awaitResult();

        assertEquals(replyBody, success);
        Received r = onlyRequest();
        assertEquals("POST", r.method);
        // The body is form encoded: the space becomes + and a trailing & follows the last pair.
        assertEquals("name=a+b&", r.body);
    }

    @Test
    public void jsonPostSendsItsJsonAndHandsTheReplyAsJsonObject() throws Exception {
        http.makeJsonHttpPostRequest(url, new JSONObject().put("id", 7), "json", false);
        awaitResult();

        assertEquals("ok", ((JSONObject) success).getString("msg"));
        assertEquals(7, new JSONObject(onlyRequest().body).getInt("id"));
    }

    @Test
    public void deviceTokenRequestSendsTheMapAsHeadersLessAccessToken() throws Exception {
        HashMap<String, String> map = new HashMap<>();
        map.put("deviceId", "d1");
        map.put("appId", "a1");
        map.put("accessToken", "secret");
        http.makeDeviceTokenRequest(url, map, "token", false);
        awaitResult();

        assertTrue(success instanceof JSONObject);
        Received r = onlyRequest();
        assertEquals("POST", r.method);
        assertEquals(List.of("d1"), r.headers.get("deviceId"));
        assertEquals(List.of("a1"), r.headers.get("appId"));
        // The map's entries arrive as headers, except accessToken, which the request leaves out.
        assertFalse(r.headers.containsKey("accessToken"));
    }

    @Test
    public void cacheableJsonPostIsAnsweredFromTheCacheTheSecondTime() throws Exception {
        http.makeJsonHttpPostRequest(url, new JSONObject().put("id", 1), "first", true);
        awaitResult();
        success = null;

        http.makeJsonHttpPostRequest(url, new JSONObject().put("id", 1), "second", true);

        // There is no awaitResult here: the cached answer must reach the listener during the call
        // itself.
        assertEquals("ok", ((JSONObject) success).getString("msg"));
        assertTrue(calls.contains("success:second"));
        // The wait and idle give any network send time to reach the server before the count is
        // checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());

        // Another body, a call that is not cacheable and an expired entry go to the network.
        success = null;
        // Same URL but body id 2 makes another cache key, so this one is sent.
        http.makeJsonHttpPostRequest(url, new JSONObject().put("id", 2), "other body", true);
        awaitResult();
        success = null;
        // With cacheable false the request is sent although a cached entry for the same body
        // exists.
        http.makeJsonHttpPostRequest(url, new JSONObject().put("id", 1), "not cacheable", false);
        awaitResult();
        // First call, other body and not cacheable: three sends so far.
        assertEquals(3, received.size());
        for (String name : new String[] {"a", "b"}) {
            success = null;
            // Params a and b make keys ending {name=a} and {name=b}, so both are sent; the repeat
            // of a below comes from the cache, leaving the count at 5.
            http.makeStringHttpPostRequest(url, Map.of("name", name), "form", true);
            awaitResult();
        }
        success = null;
        http.makeStringHttpPostRequest(url, Map.of("name", "a"), "form", true);
        assertNotNull(success);
        assertEquals(5, received.size());

        // From here the server sends no Cache-Control, so each GET reply is stored already expired
        // and the second GET is sent again: 5 + 2 = 7.
        cacheControl = null;
        for (int i = 0; i < 2; i++) {
            success = null;
            http.makeHttpGetRequest(Request.Method.GET, url, "expired", true);
            awaitResult();
        }
        assertEquals(7, received.size());
    }

    @Test
    public void cachedAnswersAreHandedOnAsTheNetworkHandsThem() throws Exception {
        replyBody = "plain text";
        http.makeHttpGetRequest(Request.Method.GET, url, "text", true);
        awaitResult();
        success = null;
        // A cached String reply must reach onSuccess as a String, as it did from the network.
        http.makeHttpGetRequest(Request.Method.GET, url, "text", true);
        assertEquals("plain text", success);

        success = null;
        // A 200 reply with status failure becomes a CustomError; the cached copy must give the
        // same error and message, and the server is hit once per URL, two requests in all.
        replyBody = "{\"status\":\"failure\",\"code\":12,\"msg\":\"bad id\"}";
        http.makeJsonHttpPostRequest(url + "/failure", new JSONObject(), "failure", true);
        awaitResult();
        error = null;
        http.makeJsonHttpPostRequest(url + "/failure", new JSONObject(), "failure", true);
        assertTrue(error instanceof CustomError);
        assertEquals("bad id", errorMessage);
        assertEquals(2, received.size());
    }

    @Test
    public void withNoConnectionAToastShowsAndNothingIsSent() throws Exception {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the device counts as offline.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);

        http.makeJsonHttpPostRequest(url, new JSONObject(), "json", false);
        http.makeHttpGetRequest(Request.Method.GET, url, "get", false);
        // The wait and idle give any stray send time to arrive before checking that the server got
        // none.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(activity.getString(R.string.error_no_connection), ShadowToast.getTextOfLatestToast());
        // Each refused call only hides progress, once per call, and neither shows progress nor
        // calls back.
        assertEquals(List.of("progress:false", "progress:false"), calls);
        assertTrue(received.isEmpty());
    }

    @Test
    public void errorsReachOnErrorWithTheServersMessage() throws Exception {
        // HTTP 200 with status failure: code 12 and msg go into CustomError, and msg also arrives
        // as the message argument.
        replyBody = "{\"status\":\"failure\",\"code\":12,\"msg\":\"bad id\"}";
        http.makeJsonHttpPostRequest(url, new JSONObject(), "failure", false);
        awaitResult();

        assertTrue(error instanceof CustomError);
        assertEquals(12, ((CustomError) error).code);
        assertEquals("bad id", error.getMessage());
        assertEquals("bad id", errorMessage);
        assertEquals(List.of("progress:true", "error:failure", "progress:false"), calls);

        error = null;
        // A 500 reply is Volley's own error carrying networkResponse, and the message is read from
        // the msg field of its body.
        replyStatus = 500;
        replyBody = "{\"msg\":\"server down\"}";
        http.makeHttpGetRequest(Request.Method.GET, url, "500", false);
        awaitResult();

        assertNotNull(error.networkResponse);
        assertEquals(500, error.networkResponse.statusCode);
        assertEquals("server down", errorMessage);
    }
}

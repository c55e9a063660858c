/*
 * A local HttpServer on a free port answers every /sapi/ path through handle. handle logs each
 * request's URI, its method and body, and the login's Authorization header into lists the tests
 * read afterwards. The fields logins, profileUnauthorizedLeft and profileCutOff steer its answers:
 * login returns a validation key numbered by the login count, profile can be made to answer 401 or
 * to break off mid-body, and any other path gets an error envelope. setUp points the controller's
 * configuration at this server with fixed credentials, and tearDown restores the saved values;
 * both reset SapiStore.
 */
package com.gallavio.sapisync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gallavio.client.configuration.Configuration;
import com.gallavio.client.controller.Controller;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.platform.net.OkHttpConnectionAdapter;
import com.gallavio.sapisync.sapi.SapiHandler;
import com.gallavio.sapisync.sapi.SapiStore;
import com.gallavio.sync.BasicCredentials;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okio.Okio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The SAPI session rules, against a local HTTP server: the login is signed with Basic
 * credentials and gives the validation key, every later call carries it, a 401 logs in again and
 * retries once, and an error envelope becomes a SapiException with the server's code.
 */
@RunWith(RobolectricTestRunner.class)
public class SapiSyncHandlerTest {

    private HttpServer server;
    /**
     * Synchronized lists, because the server's thread adds to them while the test thread reads
     * them.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> loginAuthHeaders = Collections.synchronizedList(new ArrayList<>());
    private final List<String> methodsAndBodies = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counts logins; the count goes into each validation key, so key1, key2 and so on show which
     * login a later call used.
     */
    private int logins = 0;
    /**
     * The number of profile calls still to be refused with 401; each refusal counts it down, and
     * it is checked before profileCutOff.
     */
    private int profileUnauthorizedLeft = 0;
    private boolean profileCutOff = false;
    private Configuration configuration;
    private String savedUrl;
    private BasicCredentials savedCredentials;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back from getAddress when the
        // sync URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/sapi/", this::handle);
        server.start();

        configuration = Controller.getInstance().getConfiguration();
        // The configuration is kept for the process: what is changed here is put back after.
        savedUrl = configuration.getSyncUrl();
        savedCredentials = configuration.getCredentialsProvider().getBasicCredentials();
        // The sync URL ends in /sync, yet the requests arrive under /sapi/, so the client builds
        // the SAPI paths from this URL rather than calling it as given.
        configuration.setSyncUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/sync");
        configuration.getCredentialsProvider().updateBasicCredentials(new BasicCredentials("alice", "secret", null));
        // The reset keeps a validation key from an earlier test out of this one; the first login
        // request is checked to carry none.
        SapiStore.getInstance().reset();
    }

    @After
    public void tearDown() {
        server.stop(0);
        configuration.setSyncUrl(savedUrl);
        configuration.getCredentialsProvider().updateBasicCredentials(savedCredentials);
        SapiStore.getInstance().reset();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        requests.add(uri);
        String path = exchange.getRequestURI().getPath();
        // The body is read for every request, GET included, so the PUT test can check exactly what
        // was sent.
        methodsAndBodies.add(exchange.getRequestMethod() + " " + Okio.buffer(Okio.source(exchange.getRequestBody())).readUtf8());
        int status = 200;
        String body;
        if (path.equals("/sapi/login")) {
            logins++;
            loginAuthHeaders.add(exchange.getRequestHeaders().getFirst("Authorization"));
            // The key ends in +/= so the tests can see that it is percent-encoded when it is
            // placed in later URLs.
            body = "{\"responsetime\":" + System.currentTimeMillis() + ",\"data\":{\"validationkey\":\"key" + logins + "+/=\"}}";
        } else if (path.equals("/sapi/profile") && profileUnauthorizedLeft > 0) {
            profileUnauthorizedLeft--;
            status = 401;
            body = "";
        } else if (path.equals("/sapi/profile") && profileCutOff) {
            // Chunked answer whose connection drops after the first chunk.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("{\"data\":".getBytes(StandardCharsets.UTF_8));
            exchange.getResponseBody().flush();
            // Throwing out of the handler ends the exchange without the rest of the chunked body,
            // so the client gets only the opening of the JSON.
            throw new IOException("connection dropped");
        } else if (path.equals("/sapi/profile")) {
            body = "{\"data\":{\"user\":{\"generic\":{\"userid\":\"alice\"}}}}";
        } else {
            // Any path other than login and profile gets the MED-1016 error envelope.
            body = "{\"error\":{\"code\":\"MED-1016\",\"message\":\"illicit\"}}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // With HttpServer a length of -1 means no body at all, whereas 0 would start a chunked
        // body, so the empty 401 answer is sent with -1.
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    /**
     * A new SapiHandler for each call, so only SapiStore carries the key from one call to the
     * next.
     */
    private JSONObject getProfile() throws Exception {
        return new SapiHandler(configuration, configuration.getCredentialsProvider())
                .query("profile", "get", null, null, null, "GET");
    }

    @Test
    public void loginGivesTheValidationKeyThatEveryLaterCallCarries() throws Exception {
        new SapiSyncHandler(configuration).login();
        JSONObject profile = getProfile();

        assertEquals("alice", profile.getJSONObject("data").getJSONObject("user").getJSONObject("generic").getString("userid"));
        assertEquals("key1+/=", SapiStore.getInstance().getValidationKey());
        assertTrue(loginAuthHeaders.get(0).startsWith("Basic "));
        // The first request is the login, which carries no key; the second is the profile call,
        // with key1 percent-encoded in its query.
        assertFalse(requests.get(0).contains("validationkey"));
        assertTrue(requests.get(1), requests.get(1).startsWith("/sapi/profile?action=get&validationkey=key1%2B%2F%3D"));
    }

    @Test
    public void unauthorizedCallLogsInAgainAndRetriesOnce() throws Exception {
        new SapiSyncHandler(configuration).login();
        // One 401 for profile: the handler must log in again and retry with the new key.
        profileUnauthorizedLeft = 1;

        JSONObject profile = getProfile();

        assertEquals(2, logins);
        // Four requests: the first login, profile refused with key1, the second login, and profile
        // retried with key2.
        assertEquals(4, requests.size());
        assertTrue(requests.get(2).startsWith("/sapi/login?action=login"));
        assertTrue(requests.get(3), requests.get(3).contains("validationkey=key2"));
        assertFalse(requests.get(3).contains("key1"));
        assertEquals("alice", profile.getJSONObject("data").getJSONObject("user").getJSONObject("generic").getString("userid"));

        // Unauthorized again after the new login: no further attempt.
        profileUnauthorizedLeft = 2;
        // Both 401s are used, by the call and by its single retry after the third login, and then
        // NotAuthorizedCallException is thrown.
        try {
            getProfile();
            fail();
        } catch (NotAuthorizedCallException e) {
            assertEquals(3, logins);
        }
    }

    @Test
    public void errorEnvelopeBecomesSapiExceptionWithItsCode() throws Exception {
        new SapiSyncHandler(configuration).login();
        JSONArray ids = new JSONArray();
        ids.put("12");
        try {
            // getItems reaches a path the server answers with the error envelope, whose code and
            // message end up in the SapiException.
            new SapiSyncHandler(configuration).getItems(ids, null, "omh", null);
            fail();
        } catch (SapiException e) {
            assertEquals("MED-1016", e.getCode());
            assertEquals("illicit", e.getMessage());
        }
        // A response with data and no error gives null.
        assertNull(SapiResultError.extractFromSapiResponse(new JSONObject("{\"data\":{}}")));
    }

    @Test
    public void putCallIsSentAsPutWithItsBody() throws Exception {
        // No login happens first, and the first request the server records is this PUT itself,
        // with the JSON as its body.
        new SapiHandler(configuration, configuration.getCredentialsProvider())
                .query("profile", "save", null, null, new JSONObject("{\"name\":\"Alice\"}"), "PUT");
        byte[] body = "name=Bob".getBytes(StandardCharsets.UTF_8);
        // The same check for the connection adapter used directly, with a raw body taken from a
        // stream of the given length.
        OkHttpConnectionAdapter conn = new OkHttpConnectionAdapter(RuntimeEnvironment.getApplication());
        conn.open("http://127.0.0.1:" + server.getAddress().getPort() + "/sapi/profile?action=save");
        conn.setRequestMethod("PUT");
        conn.execute(new ByteArrayInputStream(body), body.length);

        assertEquals("PUT {\"name\":\"Alice\"}", methodsAndBodies.get(0));
        assertEquals("PUT name=Bob", methodsAndBodies.get(1));
    }

    @Test
    public void bodyCutOffByTheNetworkIsAnErrorNotAResponse() throws Exception {
        // The server sends only the opening of a JSON answer and drops the connection; query must
        // throw an IOException instead of returning.
        profileCutOff = true;
        try {
            new SapiHandler(configuration, configuration.getCredentialsProvider()).query("profile", "get", "GET");
            fail("a truncated body was returned");
        } catch (IOException expected) {
        }
    }
}

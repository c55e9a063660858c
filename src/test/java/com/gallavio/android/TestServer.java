package com.gallavio.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import com.gallavio.android.activities.AndroidLoginScreen;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import com.gallavio.stubserver.ServerData;
import com.gallavio.stubserver.StubServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * For tests: the replacement server on this machine with the user ann/secret signed up, the app's
 * server setting pointing at it, and helpers to drive the app's screens.
 */
public class TestServer {

    public static final String USER = "ann";
    public static final String PASSWORD = "secret";

    private final StubServer server;
    private final CountDownLatch stored = new CountDownLatch(1);

    private TestServer(StubServer server) {
        this.server = server;
    }

    public static TestServer start() throws Exception {
        return start(0);
    }

    /** The server on this port (0: a free one), as where the app's resources give a fixed address. */
    public static TestServer start(int port) throws Exception {
        StubServer server = new StubServer(port, Files.createTempDirectory("server").toFile());
        server.start();
        TestServer testServer = new TestServer(server);
        testServer.signUp(USER, PASSWORD);
        AppInitializer.i(RuntimeEnvironment.getApplication()).getConfiguration().setSyncUrl(testServer.url("/sync"));
        return testServer;
    }

    public String url(String path) {
        return "http://localhost:" + server.port() + path;
    }

    public void stop() {
        server.stop();
    }

    /** Signs up a new user on the server, as the app's signup does. */
    public void signUp(String user, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url("/sapi/mobile?action=signup")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{\"data\":{\"user\":{\"username\":\"" + user + "\",\"password\":\"" + password + "\"}}}")
                    .getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, c.getResponseCode());
    }

    /** Puts the user on the paid plan, as the server's operator would (the server has no billing). */
    public void setPaid() {
        ServerData.setPlan(server, USER, "premium");
    }

    /** A file of an account on an outside service (as that service would hold it). */
    public void accountFile(String service, String account, String name, byte[] bytes) throws IOException {
        ServerData.accountFile(server, service, account, name, bytes);
    }

    /** The server's file of an item's content (an operator may move it away, and back). */
    public File contentFile(String id) {
        return ServerData.contentFile(server, id);
    }

    /** Runs the steps with the server holding back its answer to an upload it has stored (stored(): once it has). */
    public <T> T answerHeld(Callable<T> steps) throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        PrintStream out = System.out;
        System.setOut(new PrintStream(out, true) {
            @Override
            public void println(String line) {
                super.println(line);
                if (line.contains("-> stored ")) {
                    stored.countDown();
                    try {
                        answer.await();
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        });
        try {
            return steps.call();
        } finally {
            System.setOut(out);
            answer.countDown();
        }
    }

    /** True once the server has stored an upload whose answer it holds back, else null. */
    public Boolean stored() {
        return stored.getCount() == 0 ? true : null;
    }

    /** A call to the server as the user signed in elsewhere (as another device): the answer's body. */
    public byte[] call(String method, String path, byte[] body) throws Exception {
        return callAs(USER, PASSWORD, method, path, body);
    }

    /** A server call in its own session of the given user: the answer, which has data. */
    public JSONObject call(String user, String password, String method, String path, String body) throws Exception {
        return answer(callAs(user, password, method, path, body == null ? null : body.getBytes(StandardCharsets.UTF_8)));
    }

    /** The user's label (album) of that name on the server, or null. */
    public JSONObject label(String name) throws Exception {
        JSONArray labels = call(TestServer.USER, TestServer.PASSWORD, "POST", "/sapi/label?action=get", "{\"data\":{}}")
                .getJSONObject("data").getJSONArray("labels");
        for (int i = 0; i < labels.length(); i++) {
            if (name.equals(labels.getJSONObject(i).getString("name"))) {
                return labels.getJSONObject(i);
            }
        }
        return null;
    }

    /** A picture uploaded as another device of the user would: its id on the server. */
    public String upload(String name, byte[] bytes) throws Exception {
        return answer(call("POST", "/sapi/upload/picture?action=save&name=" + name, bytes)).getJSONObject("data").getString("id");
    }

    private static JSONObject answer(byte[] body) throws Exception {
        JSONObject answer = new JSONObject(new String(body, StandardCharsets.UTF_8));
        assertNotNull(answer.toString(), answer.optJSONObject("data"));
        return answer;
    }

    private byte[] callAs(String user, String password, String method, String path, byte[] body) throws Exception {
        HttpURLConnection login = (HttpURLConnection) new URL(url("/sapi/login?action=login")).openConnection();
        login.setRequestMethod("POST");
        login.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                .encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, login.getResponseCode());
        HttpURLConnection c = (HttpURLConnection) new URL(url(path)).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Cookie", login.getHeaderField("Set-Cookie").split(";")[0]);
        if (body != null) {
            // an upload states its file's type, as the app's own uploads do
            String type = URLConnection.guessContentTypeFromName(path.replaceAll(".*[?&]name=([^&]*).*", "$1"));
            if (type != null) {
                c.setRequestProperty("Content-Type", type);
            }
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        return read(c);
    }

    /** The body of the server's answer, or of its error. */
    public static byte[] read(HttpURLConnection c) throws Exception {
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return read(in);
        }
    }

    /** All the bytes of the stream (none where there is no stream). */
    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; in != null && (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /** Signs in through the app's login screen; the intent of the screen it goes on to. */
    public static Intent signIn(String password) throws InterruptedException {
        return signIn(USER, password);
    }

    /** Signs the user in through the app's login screen; the intent of the screen it goes on to. */
    public static Intent signIn(String user, String password) throws InterruptedException {
        Activity login = Robolectric.buildActivity(AndroidLoginScreen.class).setup().get();
        List<View> fields = views(login.getWindow().getDecorView(), EditText.class);
        ((EditText) fields.get(0)).setText(user);
        ((EditText) fields.get(1)).setText(password);
        for (View button : views(login.getWindow().getDecorView(), Button.class)) {
            if (!(button instanceof CompoundButton)) {
                button.performClick();
                break;
            }
        }
        return awaitNextActivity(login);
    }

    /** Lets the app's threads and the main looper run; the activity started next, or null after 10 s. */
    public static Intent awaitNextActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(100);
        }
        return null;
    }

    public static List<View> views(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                found.addAll(views(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return found;
    }
}

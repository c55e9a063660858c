package com.gallavio.client.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.os.Looper;
import com.gallavio.android.TestServer;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.share.link.CopyLink;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONArray;
import com.gallavio.org.json.me.JSONObject;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Vector;
import java.util.concurrent.Callable;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Albums (labels) and share links, through the handlers and tasks the screens use, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsAndSharingTest {

    private TestServer server;
    private Controller controller;
    private RefreshablePlugin gallery;

    @Before
    public void signIn() throws Exception {
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
        controller = Controller.getInstance();
        gallery = controller.getRefreshablePluginManager().getRefreshablePlugin(2048);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void albumIsCreatedFilledCoveredEmptiedAndDeletedAndAlbumsFromTheServerSyncIn() throws Exception {
        String a = upload(server, "a.jpg");
        String b = upload(server, "b.jpg");
        String web = call(server, TestServer.USER, TestServer.PASSWORD, "POST", "/sapi/label?action=save",
                "{\"data\":{\"name\":\"Web\",\"items\":[\"" + a + "\"]}}").getJSONObject("data").getString("labelid");

        controller.getRefreshTrigger().refresh(true, Collections.singletonList(gallery));
        Label synced = controller.getLabels().getLabelByGuid(web);
        assertEquals("Web", synced.getName());
        assertEquals(1, synced.getItemsCount());

        LabelActionsHandler handler = new LabelActionsHandler(controller, gallery, null);
        handler.addToLabel(new Vector<>(Arrays.asList(luid(a), luid(b))), new Label(-1L, "Trip"), false);
        JSONObject trip = await(() -> labelNamed("Trip"));
        assertEquals("[\"" + a + "\",\"" + b + "\"]", trip.getJSONArray("items").toString());
        Label album = await(() -> controller.getLabels().getLabelByGuid(trip.getString("labelid")));
        assertEquals(2, album.getItemsCount());

        handler.setCover(luid(b), album);
        await(() -> labelNamed("Trip").getString("coverid").equals(b) ? true : null);

        new RemoveFromLabelHandler(gallery).handleRemoveItemsFromLabel(new Vector<>(Arrays.asList(luid(a))), album, null);
        await(() -> labelNamed("Trip").getJSONArray("items").length() == 1 ? true : null);
        await(() -> controller.getLabels().getLabelByGuid(album.getGuid()).getItemsCount() == 1 ? true : null);

        LabelActionsHandler.removeLabel(album, null);
        await(() -> labelNamed("Trip") == null ? true : null);
    }

    @Test
    public void linksOfItemsAndOfAnAlbumAreCopied() throws Exception {
        String a = upload(server, "a.jpg");
        String album = call(server, TestServer.USER, TestServer.PASSWORD, "POST", "/sapi/label?action=save",
                "{\"data\":{\"name\":\"Trip\",\"items\":[\"" + a + "\"]}}").getJSONObject("data").getString("labelid");
        controller.getRefreshTrigger().refresh(true, Collections.singletonList(gallery));

        CopyLink.from(controller).withItem(luid(a), gallery).toClipboard();
        String itemsLink = await(this::clipboard);
        assertTrue(itemsLink, itemsLink.startsWith(server.url("/shared/")));
        assertTrue(get(itemsLink).contains("a.jpg"));

        CopyLink.from(controller).withLabel(controller.getLabels().getLabelByGuid(album), gallery).toClipboard();
        String albumLink = await(() -> itemsLink.equals(clipboard()) ? null : clipboard());
        assertTrue(albumLink, albumLink.startsWith(server.url("/client-action/label/join/?token=")));
    }

    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    private Long luid(String guid) {
        return (Long) MediaMetadataUtils.findItemWithValue("guid", guid, gallery.getMetadataTable()).getKey();
    }

    private JSONObject labelNamed(String name) throws Exception {
        JSONArray labels = call(server, TestServer.USER, TestServer.PASSWORD, "POST", "/sapi/label?action=get", "{\"data\":{}}")
                .getJSONObject("data").getJSONArray("labels");
        for (int i = 0; i < labels.length(); i++) {
            if (name.equals(labels.getJSONObject(i).getString("name"))) {
                return labels.getJSONObject(i);
            }
        }
        return null;
    }

    /** Lets the app's threads and the main looper run until the value is there (10 s at most). */
    static <T> T await(Callable<T> value) throws Exception {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            T v = value.call();
            if (v != null) {
                return v;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out");
    }

    /** A picture uploaded as another device of the user would. */
    static String upload(TestServer server, String name) throws Exception {
        return call(server, TestServer.USER, TestServer.PASSWORD, "POST", "/sapi/upload/picture?action=save&name=" + name, name)
                .getJSONObject("data").getString("id");
    }

    static String get(String url) throws Exception {
        return read((HttpURLConnection) new URL(url).openConnection());
    }

    /** A server call in its own session of the given user. */
    static JSONObject call(TestServer server, String user, String password, String method, String path, String body) throws Exception {
        HttpURLConnection login = (HttpURLConnection) new URL(server.url("/sapi/login?action=login")).openConnection();
        login.setRequestMethod("POST");
        login.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8)));
        assertEquals(200, login.getResponseCode());
        HttpURLConnection c = (HttpURLConnection) new URL(server.url(path)).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Cookie", login.getHeaderField("Set-Cookie").split(";")[0]);
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        JSONObject answer = new JSONObject(read(c));
        assertNotNull(answer.toString(), answer.optJSONObject("data"));
        return answer;
    }

    private static String read(HttpURLConnection c) throws Exception {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}

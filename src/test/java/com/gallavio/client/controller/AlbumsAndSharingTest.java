/*
 * Robolectric tests of albums (labels) and share links against the TestServer, through the
 * handlers and tasks the screens use. Setup starts the server, signs in and takes the Controller
 * singleton and the gallery plugin. Each test seeds items and labels on the server, pulls them in
 * with a gallery refresh, acts through LabelActionsHandler, RemoveFromLabelHandler or CopyLink,
 * and waits with TestDevice.await until the server or the local labels reflect the change. luid
 * maps a server guid to the local key, so it works only after a refresh has brought the item in.
 */
package com.gallavio.client.controller;

import static com.gallavio.android.TestDevice.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import com.gallavio.android.TestServer;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.share.link.CopyLink;
import com.gallavio.client.source.Label;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.org.json.me.JSONObject;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Vector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Albums (labels) and share links, through the handlers and tasks the screens use, against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsAndSharingTest {

    /**
     * Started in signIn and stopped in stopServer, once per test.
     */
    private TestServer server;
    private Controller controller;
    /**
     * The gallery plugin whose metadata table luid searches.
     */
    private RefreshablePlugin gallery;

    @Before
    public void signIn() throws Exception {
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
        controller = Controller.getInstance();
        // The gallery is looked up by GALLERY_ID among the refreshable plugins.
        gallery = controller.getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void albumIsCreatedFilledCoveredEmptiedAndDeletedAndAlbumsFromTheServerSyncIn() throws Exception {
        // server.upload returns the item's guid on the server.
        String a = server.upload("a.jpg", "a.jpg".getBytes(StandardCharsets.UTF_8));
        String b = server.upload("b.jpg", "b.jpg".getBytes(StandardCharsets.UTF_8));
        // Saves a server-side album holding item a and keeps its labelid.
        String web = server.call(TestServer.USER, TestServer.PASSWORD, "POST", "/sapi/label?action=save",
                "{\"data\":{\"name\":\"Web\",\"items\":[\"" + a + "\"]}}").getJSONObject("data").getString("labelid");

        // The next lines read the synced label without waiting, after this refresh of the gallery
        // alone.
        controller.getRefreshTrigger().refresh(true, Collections.singletonList(gallery));
        Label synced = controller.getLabels().getLabelByGuid(web);
        assertEquals("Web", synced.getName());
        assertEquals(1, synced.getItemsCount());

        LabelActionsHandler handler = new LabelActionsHandler(controller, gallery, null);
        // Adds both items to a new label built with id -1L; the server side is awaited next.
        handler.addToLabel(new Vector<>(Arrays.asList(luid(a), luid(b))), new Label(-1L, "Trip"), false);
        // The condition yields null until the server has the label, so await keeps polling.
        JSONObject trip = await(() -> server.label("Trip"));
        // The server lists the items in the order they were added.
        assertEquals("[\"" + a + "\",\"" + b + "\"]", trip.getJSONArray("items").toString());
        // The local label is found by the guid the server gave it.
        Label album = await(() -> controller.getLabels().getLabelByGuid(trip.getString("labelid")));
        assertEquals(2, album.getItemsCount());

        handler.setCover(luid(b), album);
        // Conditions of this form yield true when met and null otherwise, so await keeps polling
        // until then.
        await(() -> server.label("Trip").getString("coverid").equals(b) ? true : null);

        // Removes item a only, leaving one item in the album.
        new RemoveFromLabelHandler(gallery).handleRemoveItemsFromLabel(new Vector<>(Arrays.asList(luid(a))), album, null);
        await(() -> server.label("Trip").getJSONArray("items").length() == 1 ? true : null);
        // The local count follows the server's after the removal.
        await(() -> controller.getLabels().getLabelByGuid(album.getGuid()).getItemsCount() == 1 ? true : null);

        // Deleting the album removes it from the server, where the lookup then yields null.
        LabelActionsHandler.removeLabel(album, null);
        await(() -> server.label("Trip") == null ? true : null);
    }

    @Test
    public void linksOfItemsAndOfAnAlbumAreCopied() throws Exception {
        String a = server.upload("a.jpg", "a.jpg".getBytes(StandardCharsets.UTF_8));
        String album = server.call(TestServer.USER, TestServer.PASSWORD, "POST", "/sapi/label?action=save",
                "{\"data\":{\"name\":\"Trip\",\"items\":[\"" + a + "\"]}}").getJSONObject("data").getString("labelid");
        controller.getRefreshTrigger().refresh(true, Collections.singletonList(gallery));

        // Copies the share link of item a to the clipboard.
        CopyLink.from(controller).withItem(luid(a), gallery).toClipboard();
        // clipboard() yields null while nothing is copied, so the wait ends at the first link.
        String itemsLink = await(this::clipboard);
        assertTrue(itemsLink, itemsLink.startsWith(server.url("/shared/")));
        // Fetching the link returns a page that names the shared item.
        assertTrue(get(itemsLink).contains("a.jpg"));

        CopyLink.from(controller).withLabel(controller.getLabels().getLabelByGuid(album), gallery).toClipboard();
        // Waits until the clipboard holds something other than the item link.
        String albumLink = await(() -> itemsLink.equals(clipboard()) ? null : clipboard());
        // An album link is a join link carrying a token.
        assertTrue(albumLink, albumLink.startsWith(server.url("/client-action/label/join/?token=")));
    }

    /**
     * Returns the text of the first item of the primary clip, or null when there is no clip.
     */
    private String clipboard() {
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.hasPrimaryClip() ? clipboard.getPrimaryClip().getItemAt(0).getText().toString() : null;
    }

    private Long luid(String guid) {
        // Finds the gallery's metadata row whose guid matches and returns its key as the local id.
        return (Long) MediaMetadataUtils.findItemWithValue("guid", guid, gallery.getMetadataTable()).getKey();
    }

    private static String get(String url) throws Exception {
        // TestServer.read gives the response bytes, decoded here as UTF-8.
        return new String(TestServer.read((HttpURLConnection) new URL(url).openConnection()), StandardCharsets.UTF_8);
    }
}

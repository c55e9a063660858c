/*
 * Tests saving gallery items to the device and deleting them to the server trash, each after
 * turning Wi-Fi on, starting a TestServer and signing in. Test photos are created on the server
 * and brought into the gallery by refreshedServerPhoto. The save goes through SaveItemsHandler and
 * then runs DownloadService directly; the downloaded file must have the server's name and bytes. A
 * second save of the same item must only show the "already on the device" toast. The delete goes
 * through DeleteItemsHandler and is confirmed by polling both the server's trash count and the
 * gallery table.
 */
package com.gallavio.client.controller;

import static com.gallavio.android.TestDevice.idle;
import static com.gallavio.android.TestDevice.onWifi;
import static com.gallavio.android.TestDevice.refreshedServerPhoto;
import static com.gallavio.android.TestDevice.runStartedService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.gallavio.android.TestServer;
import com.gallavio.android.jobs.media.transfer.download.DownloadService;
import com.gallavio.client.refreshable.RefreshablePlugin;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.storage.Tuple;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Save to device, a second save telling that the items are already there, and delete to the
 * trash of gallery items, against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveAndDeleteItemsTest {

    private TestServer server;
    private Application app;
    private Controller controller;
    private RefreshablePlugin gallery;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        onWifi(app);
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
        controller = Controller.getInstance();
        gallery = controller.getRefreshablePluginManager().getRefreshablePlugin(RefreshablePluginManager.GALLERY_ID);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void savedCloudPhotoComesToTheDeviceWithItsBytes() throws Exception {
        byte[] bytes = new byte[30000];
        // A fixed seed makes the 30000 photo bytes repeatable for the byte-by-byte check below.
        new Random(7).nextBytes(bytes);
        Tuple item = refreshedServerPhoto(server, "sunset.jpg", bytes);

        new SaveItemsHandler(gallery, controller).saveItems(ids(item), true, null);
        // The save only starts DownloadService; running it here performs the download inside the
        // test.
        runStartedService(app, DownloadService.class);

        // Read again because the stored tuple carries the downloaded file's path only after the
        // download.
        Tuple saved = MediaMetadataUtils.retrieveItemTuple(item.getKey(), gallery.getMetadataTable());
        File file = new File(MediaMetadataUtils.getItemPath(saved));
        assertEquals("sunset.jpg", file.getName());
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));

        new SaveItemsHandler(gallery, controller).saveItems(ids(item), true, null);
        // Gives the second save time to post its toast.
        idle(500);
        assertEquals("All the selected items are already on the device.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletedPhotoGoesToTheServerTrash() throws Exception {
        Tuple item = refreshedServerPhoto(server, "old.jpg", new byte[2000]);

        new DeleteItemsHandler(gallery, controller).deleteItems(ids(item));

        long trashed = 0;
        Tuple local = item;
        // Polls until the server reports a trashed item and the local tuple is gone, for up to 50
        // rounds of 100 ms; the asserts after the loop show which of the two did not happen.
        for (int i = 0; i < 50 && (trashed == 0 || local != null); i++) {
            idle(100);
            // With onlysoftdelete=true the count is of trashed pictures, and exactly one is
            // expected.
            trashed = JsonParser.parseString(new String(server.call("GET", "/sapi/media/picture?action=count&onlysoftdelete=true", null),
                    StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("data").get("count").getAsLong();
            local = MediaMetadataUtils.retrieveItemTuple(item.getKey(), gallery.getMetadataTable());
        }
        assertEquals(1, trashed);
        assertNull("gone from the gallery", local);
    }

    /**
     * Wraps the single key in a Vector, the type both handlers take.
     */
    private static Vector<Long> ids(Tuple item) {
        Vector<Long> ids = new Vector<>();
        ids.add(item.getKey());
        return ids;
    }
}

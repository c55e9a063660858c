package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.controller.UploadAndShareTrigger;
import com.gallavio.client.services.ExternalServiceHandler;
import com.gallavio.client.services.Service;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.android.jobs.media.transfer.upload.UploadService;
import com.gallavio.storage.Tuple;
import com.jazz.androidsync.R;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * A file shared from another app is imported and uploaded (J19); the server's external services are
 * listed, My connections opens, and items are exported by mail (J25).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndConnectionsTest {

    private TestServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestDevice.onWifi(app);
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void photoSharedFromAnotherAppIsUploaded() throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File photo = new File(dir, "shared.jpg");
        byte[] bytes = new byte[30000];
        new java.util.Random(7).nextBytes(bytes);
        Files.write(photo.toPath(), bytes);

        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        ActivityController<AndroidReceiveShare> screen = Robolectric.buildActivity(AndroidReceiveShare.class, share).setup();
        TestDevice.runStartedService(app, UploadService.class);

        assertTrue(screen.get().isFinishing());
        Tuple item = MediaMetadataUtils.findItemForLocalFile(photo, TestDevice.gallery().getMetadataTable());
        assertNotNull("imported into the gallery", item);
        String guid = MediaMetadataUtils.getItemGuid(item);
        assertNotNull("uploaded", guid);
        JsonObject onServer = serverItem(guid);
        assertEquals("shared.jpg", onServer.get("name").getAsString());
    }

    @Test
    public void connectionsListTheServerServicesAndItemsAreSentByMail() throws Exception {
        Controller controller = Controller.getInstance();
        controller.getExternalServices().refreshAllServices(null);
        Service mail = null;
        for (int i = 0; i < 50 && mail == null; i++) {
            TestDevice.idle(100);
            mail = controller.getExternalServices().getService("mail");
        }
        assertNotNull("services from the server", mail);
        assertTrue(mail.getSupportsRecipients());

        AndroidMyConnectionsScreen connections = Robolectric.buildActivity(AndroidMyConnectionsScreen.class).setup().get();
        ListView list = connections.findViewById(R.id.my_connections_list);
        assertEquals("only the header: mail is no connection to import from", 1, list.getCount());

        Tuple item = TestDevice.refreshedServerPhoto(server, "sea.jpg", new byte[]{1, 2, 3});
        Vector<Long> ids = new Vector<>();
        ids.add((Long) item.getKey());
        Vector<String> attributes = new Vector<>();
        attributes.add("look");
        Vector<String> recipients = new Vector<>();
        recipients.add("bob@example.com");
        new UploadAndShareTrigger(controller, new ExternalServiceHandler(controller, controller.getNetworkTaskExecutor(), 10, 3))
                .start(ids, mail, null, attributes, null, recipients, 0, TestDevice.gallery(), null, "look", false);

        String guid = MediaMetadataUtils.getItemGuid(item);
        boolean exported = false;
        for (int i = 0; i < 50 && !exported; i++) {
            TestDevice.idle(100);
            JsonObject onServer = serverItem(guid);
            exported = onServer.has("exported") && onServer.getAsJsonObject("exported").has("mail");
        }
        assertTrue("exported by mail", exported);
    }

    private JsonObject serverItem(String guid) throws Exception {
        return JsonParser.parseString(new String(server.call("POST", "/sapi/media?action=get&id=" + guid, null), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("data").getAsJsonArray("items").get(0).getAsJsonObject();
    }
}

/*
 * Each test signs in against a server started in setUp and stops it afterwards, then drives real
 * activities through Robolectric. Screens are chained by building each activity from the intent
 * the previous one started, as returned by press, open or the shadow's queue. Work that finishes
 * later is polled for, either with TestDevice.await or with loops of up to 50 idle steps of 100
 * ms. The private helpers read results back as JSON from the server (serverItem, serverIdNamed) or
 * finish the connect flow, so assertions check both what the screens show and what the server
 * holds.
 */
package com.gallavio.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import com.gallavio.android.activities.adapter.CursorRVAdapter;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A file shared from another app is imported and uploaded; the server's external services are
 * listed, My connections opens, and items are exported by mail; in My connections a service is
 * connected, imported from (its items listed by its row in Search), viewed and disconnected; a service
 * connected from its row in Search opens its items.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndConnectionsTest {

    /**
     * Started anew for each test; the helpers query it through call to check what the app sent.
     */
    private TestServer server;
    private Application app;

    /**
     * Wi-Fi is set on the device before the server starts and the sign-in runs, so the app can
     * reach the network from the first call.
     */
    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestDevice.onWifi(app);
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
    }

    @After
    public void stopServer() {
        // Runs after every test, passing or failing, so no server outlives its test.
        server.stop();
    }

    @Test
    public void photoSharedFromAnotherAppIsUploaded() throws Exception {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        dir.mkdirs();
        File photo = new File(dir, "shared.jpg");
        // The fixed seed 7 makes the 30000 bytes the same on every run.
        byte[] bytes = new byte[30000];
        new Random(7).nextBytes(bytes);
        Files.write(photo.toPath(), bytes);

        // Builds the intent another app sends when sharing a JPEG: ACTION_SEND with the file's URI
        // as EXTRA_STREAM.
        Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
        ActivityController<AndroidReceiveShare> screen = Robolectric.buildActivity(AndroidReceiveShare.class, share).setup();
        // The upload only happens once the started UploadService is run here.
        TestDevice.runStartedService(app, UploadService.class);

        // The receiving screen finishes itself once it has handed the file on.
        assertTrue(screen.get().isFinishing());
        // A non-null tuple proves the import; a non-null GUID on it proves the upload, because the
        // GUID is what serverItem looks the item up by.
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
        // The refresh is asynchronous, so the loop polls up to 50 times with 100 ms of idling
        // each, about 5 s, until the mail service is known.
        controller.getExternalServices().refreshAllServices(null);
        Service mail = null;
        for (int i = 0; i < 50 && mail == null; i++) {
            TestDevice.idle(100);
            mail = controller.getExternalServices().getService("mail");
        }
        assertNotNull("services from the server", mail);
        // The export below passes a recipient list, which needs a service that supports
        // recipients.
        assertTrue(mail.getSupportsRecipients());

        AndroidMyConnectionsScreen connections = Robolectric.buildActivity(AndroidMyConnectionsScreen.class).setup().get();
        ListView list = connections.findViewById(R.id.my_connections_list);
        // The list shows one header row plus the services that can be imported from; mail is not
        // among them, so the count is 5.
        assertEquals("the header and the services to import from, not mail", 5, list.getCount());

        // Gives a local tuple whose key is the item id the share trigger takes.
        Tuple item = TestDevice.refreshedServerPhoto(server, "sea.jpg", new byte[]{1, 2, 3});
        Vector<Long> ids = new Vector<>();
        ids.add((Long) item.getKey());
        Vector<String> attributes = new Vector<>();
        attributes.add("look");
        Vector<String> recipients = new Vector<>();
        recipients.add("bob@example.com");
        // Shares the one item id to the mail service with attribute "look" and one recipient; the
        // result is only visible later on the server.
        new UploadAndShareTrigger(controller, new ExternalServiceHandler(controller, controller.getNetworkTaskExecutor(), 10, 3))
                .start(ids, mail, null, attributes, null, recipients, 0, TestDevice.gallery(), null, "look", false);

        String guid = MediaMetadataUtils.getItemGuid(item);
        boolean exported = false;
        // Polls the server's item until its "exported" object holds a "mail" entry, up to 50
        // rounds of 100 ms.
        for (int i = 0; i < 50 && !exported; i++) {
            TestDevice.idle(100);
            JsonObject onServer = serverItem(guid);
            exported = onServer.has("exported") && onServer.getAsJsonObject("exported").has("mail");
        }
        assertTrue("exported by mail", exported);
    }

    @Test
    public void aServiceIsConnectedImportedFromAndDisconnectedInMyConnections() throws Exception {
        // Puts beach.jpg in the account ann.d on the server's dropbox service, so connecting as
        // ann.d has a file to import.
        server.accountFile("dropbox", "ann.d", "beach.jpg", new byte[]{4, 5, 6});
        Controller controller = Controller.getInstance();
        // await keeps polling while the lambda returns null, so this waits until the controller
        // knows the dropbox service.
        TestDevice.await(() -> controller.getExternalServices().getService("dropbox"));
        controller.getRefreshTrigger().refresh(true, Collections.singletonList(TestDevice.gallery()));
        AndroidMyConnectionsScreen connections = Robolectric.buildActivity(AndroidMyConnectionsScreen.class).setup().get();
        assertEquals("My connections", String.valueOf(connections.getSupportActionBar().getTitle()));
        // The dropbox row opens the service's settings screen; connect then presses Connect and
        // signs in as ann.d.
        connect(open(AndroidServiceSettingsScreen.class, press(connections, "dropbox")), "ann.d");
        // This refresh runs after the connection, so it can pull in the new service's file; the
        // check maps its server id to a local item.
        controller.getRefreshTrigger().refresh(true, Collections.singletonList(TestDevice.gallery()));
        assertNotNull("imported", TestDevice.gallery().getGuidsIdsMapping().get(serverIdNamed("beach.jpg")));
        // Search: the Dropbox source row lists the service's imported items
        Activity search = SearchTest.openSearchPage();
        // The source rows sit in a list nested inside the sources container.
        RecyclerView sources = search.findViewById(R.id.sources_container).findViewById(R.id.unscrollablelist_recyclerview);
        TestDevice.await(() -> TestServer.views(sources, TextView.class).stream()
                .filter(v -> "Dropbox".contentEquals(((TextView) v).getText())).findFirst().orElse(null)).performClick();
        // The click starts the filtered view; its intent is taken from the application's queue of
        // started activities.
        AndroidSourceFilteredView filtered = open(AndroidSourceFilteredView.class, shadowOf(app).getNextStartedActivity());
        // Only the imported beach.jpg is listed for the Dropbox source.
        assertEquals("[beach.jpg]", SearchTest.names((CursorRVAdapter) ((AndroidFullSourceView) filtered.getCurrentFullSourceVIew()).getMetadataAdapter()));

        // A new My connections screen: now that dropbox is connected, its row opens the service
        // info screen, which shows the account name.
        connections = Robolectric.buildActivity(AndroidMyConnectionsScreen.class).setup().get();
        Activity info = open(AndroidServiceInfoScreen.class, press(connections, "dropbox"));
        assertTrue(TestServer.views(info.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(v -> "ann.d".contentEquals(((TextView) v).getText())));
        shadowOf(info).clickMenuItem(1);
        // Of every dialog shown, the one still showing AlertDialog is the disconnect confirmation;
        // its positive button confirms.
        ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()).map(d -> (AlertDialog) d)
                .findFirst().get().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The ternary returns null until the screen finishes, which keeps await polling.
        TestDevice.await(() -> info.isFinishing() ? true : null);
        // The service stays known to the controller but is no longer authorized.
        assertFalse(controller.getExternalServices().getService("dropbox").getIsAuthorized());
    }

    @Test
    public void aServiceConnectedFromSearchOpensItsItems() throws Exception {
        server.accountFile("instagram", "ann.i", "sea.jpg", new byte[]{7, 8, 9});
        Controller controller = Controller.getInstance();
        controller.getRefreshTrigger().refresh(true, Collections.singletonList(TestDevice.gallery()));
        // Without this the Instagram row would not appear in Search.
        controller.getExternalServices().refreshAllServices(null); // as the app's start does
        TestDevice.await(() -> controller.getExternalServices().getService("instagram"));
        Activity search = SearchTest.openSearchPage();
        RecyclerView sources = search.findViewById(R.id.sources_container).findViewById(R.id.unscrollablelist_recyclerview);
        TestDevice.await(() -> TestServer.views(sources, TextView.class).stream()
                .filter(v -> "Instagram".contentEquals(((TextView) v).getText())).findFirst().orElse(null)).performClick();
        // Search starts the settings screen for a result; the intent is kept so the result can be
        // delivered back to it.
        Intent connect = shadowOf(search).getNextStartedActivityForResult().intent;
        Activity settings = open(AndroidServiceSettingsScreen.class, connect);
        connect(settings, "ann.i");
        controller.getRefreshTrigger().refresh(true, Collections.singletonList(TestDevice.gallery()));
        // Emptied so the next started activity read below is the one Search starts on getting the
        // result.
        shadowOf(app).clearNextStartedActivities();
        // Back in Search, the new service's items open
        shadowOf(search).receiveResult(connect, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        Intent items = shadowOf(app).getNextStartedActivity();
        assertNotNull("the service's items open", items);
        AndroidSourceFilteredView filtered = open(AndroidSourceFilteredView.class, items);
        assertEquals("[sea.jpg]", SearchTest.names((CursorRVAdapter) ((AndroidFullSourceView) filtered.getCurrentFullSourceVIew()).getMetadataAdapter()));
    }

    /** Connects the service of its settings screen: Connect, then the account name on the service's page. */
    private static void connect(Activity settings, String account) throws Exception {
        // The first Button on the settings screen is taken as Connect; it starts the authenticator
        // for a result.
        TestServer.views(settings.getWindow().getDecorView(), Button.class).get(0).performClick();
        Intent authorize = shadowOf(settings).getNextStartedActivityForResult().intent;
        Activity authenticator = open(AndroidServiceAuthenticatorScreen.class, authorize);
        WebView web = (WebView) TestServer.views(authenticator.getWindow().getDecorView(), WebView.class).get(0);
        // Robolectric's web view loads nothing: the test is its browser, the user gives the account name
        String page = get(shadowOf(web).getLastLoadedUrl() + "?accountname=" + account);
        // Adding 7 skips the "<title>" tag itself, so the text between the tags becomes the web
        // view's history entry.
        shadowOf(web).pushEntryToHistory(page.substring(page.indexOf("<title>") + 7, page.indexOf("</title>")));
        // Fires the page-finished callback by hand, since no real page load triggers it; the
        // authenticator then finishes.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        TestDevice.await(() -> authenticator.isFinishing() ? true : null);
        // Reports the authenticator's success to the settings screen, which then finishes too.
        shadowOf(settings).receiveResult(authorize, Activity.RESULT_OK, null);
        TestDevice.await(() -> settings.isFinishing() ? true : null);
    }

    /** Presses the service's row in My connections: the screen it opens. */
    private static Intent press(AndroidMyConnectionsScreen connections, String name) {
        ListView list = connections.findViewById(R.id.my_connections_list);
        // Starts at 1 to skip the header row; each other row's item is a Service matched by name.
        for (int i = 1; i < list.getCount(); i++) {
            if (name.equals(((Service) list.getItemAtPosition(i)).getServiceName())) {
                list.performItemClick(null, i, i);
            }
        }
        // Requires the row click to have started a screen for a result; that intent is returned
        // for open.
        return shadowOf(connections).getNextStartedActivityForResult().intent;
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setup runs the full create, start and resume lifecycle before the activity is returned.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private String serverIdNamed(String name) throws Exception {
        // Lists the server's pictures of origin dropbox and returns the id of the first one in
        // data.pictures.
        return JsonParser.parseString(new String(server.call("GET", "/sapi/media/picture?action=get&origin=dropbox", null), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("data").getAsJsonArray("pictures").get(0).getAsJsonObject().get("id").getAsString();
    }

    private static String get(String url) throws Exception {
        // A plain HTTP GET whose body is read as UTF-8 text.
        return new String(TestServer.read((HttpURLConnection) new URL(url).openConnection()), StandardCharsets.UTF_8);
    }

    private JsonObject serverItem(String guid) throws Exception {
        // Posts a get for one GUID and returns the first entry of data.items.
        return JsonParser.parseString(new String(server.call("POST", "/sapi/media?action=get&id=" + guid, null), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("data").getAsJsonArray("items").get(0).getAsJsonObject();
    }
}

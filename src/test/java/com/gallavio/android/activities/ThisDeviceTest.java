/*
 * Tests the "This device" screen and the "Select items" screen it opens. Before each test the
 * phone is put on Wi-Fi and a TestServer is started and signed in. Photos are planted in the
 * public DCIM/Camera folder by notBackedUp, which passes them through a LocalOperationsHandler
 * built with digital-life and excluded-items constraints, so they end up in the gallery's excluded
 * items. The counts and thumbnails are produced off the UI thread, so the helpers selectItems,
 * click and shown wait through TestDevice.await and idle. Results are read either from screen
 * labels or, for uploads, from the server's picture listing.
 */
package com.gallavio.android.activities;

import static com.gallavio.android.TestDevice.await;
import static com.gallavio.android.TestDevice.gallery;
import static com.gallavio.android.TestDevice.idle;
import static com.gallavio.android.TestDevice.localOperationsHandler;
import static com.gallavio.android.TestDevice.onWifi;
import static com.gallavio.android.TestDevice.refreshedServerPhoto;
import static com.gallavio.android.TestDevice.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.gallavio.android.TestServer;
import com.gallavio.android.jobs.media.transfer.upload.UploadService;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.source.local.LocalOperationsHandler;
import com.gallavio.client.source.local.SourceDigitalLifeConstraint;
import com.gallavio.client.source.local.SourceExcludedItemsConstraint;
import com.gallavio.client.source.metadata.MediaMetadata;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.ui.view.ThumbnailView;
import com.gallavio.storage.Table;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.jazz.androidsync.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * "This device": how many photos are backed up and how many not, and the selective upload of
 * the photos not backed up, started from its row.
 */
@RunWith(RobolectricTestRunner.class)
public class ThisDeviceTest {

    /**
     * Started and signed in by signIn, and stopped by stopServer, once per test.
     */
    private TestServer server;
    /**
     * The Robolectric application, which is the target of the network setup and of
     * runStartedService.
     */
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        onWifi(app);
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void rowTellsHowManyPhotosAreBackedUp() throws Exception {
        // Three excluded photos and no backed-up ones make the gallery message begin with "None".
        notBackedUp("a.jpg", "b.jpg", "c.jpg");
        ActivityController<AndroidSecureStuffScreen> screen = Robolectric.buildActivity(AndroidSecureStuffScreen.class).setup();
        // shown waits until the label begins with the given prefix, so the whole text is compared
        // only after the background count has reached the view.
        assertEquals("None of your items is backed up", shown(screen, R.id.thisdevice_row_lblmessage_gallery, "None"));

        File dir = cameraFolder();
        // A fourth photo goes through the handler from localOperationsHandler, which must return 1
        // here rather than the 6 that notBackedUp expects, and this one counts as backed up.
        Files.write(new File(dir, "d.jpg").toPath(), new byte[100]);
        assertEquals(1, localOperationsHandler(gallery()).handleAddOrUpdateOperation(new File(dir, "d.jpg")));
        idle(1000); // the counts of the first start are all shown before the screen comes back
        // Pausing and resuming has the screen count again, giving a backed-up count of 1, while
        // the three planted photos still read as not backed up.
        screen.pause().resume();
        assertEquals("1 item backed up", shown(screen, R.id.thisdevice_row_lblmessage_gallery, "1 "));
        assertEquals("3 items not backed up", shown(screen, R.id.thisdevice_row_lblcounter_gallery, "3 "));
    }

    @Test
    public void selectedPhotosAndOnlyThemAreUploaded() throws Exception {
        // the gallery already holds two items: their ids are ids of the photos not backed up too
        refreshedServerPhoto(server, "x.jpg", new byte[]{1});
        refreshedServerPhoto(server, "y.jpg", new byte[]{2});
        notBackedUp("e.jpg", "f.jpg", "g.jpg");
        // The Camera folder holds e, f and g, and the first tap opens that folder.
        ActivityController<AndroidSelectiveUploadScreen> screen = selectItems();

        click(screen, 0); // the Camera folder
        // Inside the folder, the first and third thumbnails are tapped and the second stays
        // unselected; the count of 4 asserted below depends on this.
        click(screen, 0);
        click(screen, 2);
        // The upload menu item starts UploadService, and runStartedService runs it, so the uploads
        // are finished before the server is queried.
        shadowOf(screen.get()).clickMenuItem(R.id.menuid_selectiveupload_upload);
        runStartedService(app, UploadService.class);

        // Reads data.pictures from the JSON reply: the 2 selected photos plus the 2 from
        // refreshedServerPhoto make 4, and uploading the unselected photo as well would make 5.
        JsonArray items = JsonParser.parseString(new String(server.call("GET", "/sapi/media/picture?action=get", null),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("pictures");
        assertEquals("the two selected of the three, and the two there before", 4, items.size());
    }

    @Test
    public void selectingAPhotoTheServerFoundIllicitWarns() throws Exception {
        notBackedUp("h.jpg");
        // notBackedUp left h.jpg in the excluded-metadata table, so its item is looked up there by
        // file and its upload_content_status is set to ITEM_ILLICIT.
        Table excluded = gallery().getExcludedMetadataTable();
        MediaMetadataUtils.updateItemValue(MediaMetadataUtils.findItemForLocalFile(new File(cameraFolder(), "h.jpg"), excluded),
                "upload_content_status", MediaMetadata.ITEM_ILLICIT, excluded);
        ActivityController<AndroidSelectiveUploadScreen> screen = selectItems();

        click(screen, 0); // the Camera folder
        click(screen, 0);
        // The toast is read without waiting because click has already idled for 500 ms after the
        // tap.
        assertEquals("This item cannot be shared because it breaks the terms of use.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectItemsLeftByBackIsDestroyed() throws Exception {
        ActivityController<AndroidSelectiveUploadScreen> screen = selectItems();

        // Back must finish the screen, and the controller then runs the remaining lifecycle steps
        // to check that teardown raises nothing.
        screen.get().onBackPressed();
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();
    }

    /** This device, the photos row's upload button: the "Select items" screen it opens. */
    private static ActivityController<AndroidSelectiveUploadScreen> selectItems() {
        ActivityController<AndroidSecureStuffScreen> thisDevice = Robolectric.buildActivity(AndroidSecureStuffScreen.class).setup();
        // Idling lets the rows fill in before the gallery row's upload button is tapped.
        idle(1000);
        thisDevice.get().findViewById(R.id.thisdevice_selective_upload_gallery).performClick();
        // The Select items screen is built from the Intent the tap started, and the idle that
        // follows lets thumbnails load before click looks for them.
        ActivityController<AndroidSelectiveUploadScreen> screen = Robolectric.buildActivity(AndroidSelectiveUploadScreen.class,
                shadowOf(thisDevice.get()).getNextStartedActivity()).setup();
        idle(1000);
        return screen;
    }

    /** Photos in the camera folder that the app found and left out of the backup. */
    private static void notBackedUp(String... names) throws Exception {
        MediaSourcePlugin gallery = gallery();
        // This handler carries SourceDigitalLifeConstraint(gallery, true) and
        // SourceExcludedItemsConstraint, and each add through it must return 6.
        LocalOperationsHandler handler = new LocalOperationsHandler(gallery.getMediaMetadata(), gallery,
                gallery.getSourceLocalTwinDetectionPolicy(), gallery.getSourceLocalUpdateDetectionPolicy(),
                new SourceDigitalLifeConstraint(gallery, true), new SourceExcludedItemsConstraint(gallery));
        for (String name : names) {
            File photo = new File(cameraFolder(), name);
            // Each photo's content is its own name in UTF-8, so no two planted files have equal
            // bytes.
            Files.write(photo.toPath(), name.getBytes(StandardCharsets.UTF_8));
            assertEquals(6, handler.handleAddOrUpdateOperation(photo));
        }
    }

    private static File cameraFolder() {
        // mkdirs does nothing when the folder already exists, so every helper can call
        // cameraFolder freely.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        return dir;
    }

    /** The text of the view once it starts so (the counts are made off the UI thread). */
    private static String shown(ActivityController<?> screen, int id, String start) throws Exception {
        // await keeps asking while the lambda gives null, and this lambda gives null until the
        // text carries the prefix.
        return await(() -> {
            String text = ((TextView) screen.get().findViewById(id)).getText().toString();
            return text.startsWith(start) ? text : null;
        });
    }

    /** A tap on the n-th thumbnail shown. */
    private static void click(ActivityController<?> screen, int n) throws Exception {
        // Waits until more than n thumbnails are shown (for n = 2, three are needed), taps the
        // n-th, then idles 500 ms so the tap's effects settle.
        await(() -> {
            List<View> shown = TestServer.views(screen.get().getWindow().getDecorView(), ThumbnailView.class);
            return shown.size() > n ? shown.get(n) : null;
        }).performClick();
        idle(500);
    }
}

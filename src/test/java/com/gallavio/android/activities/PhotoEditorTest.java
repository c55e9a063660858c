/*
 * Edits photos from the item viewer as a paid user and checks the copies the editor hands back.
 * The viewer's Edit either passes the device photo straight to the editor or first queues a
 * download of a cloud photo, which runs when the test starts the DownloadService. Each copy then
 * returns to the viewer as an activity result. It becomes a new gallery item that keeps the
 * original's creation date and is queued for upload. The helpers share Robolectric's queue of
 * started activities: editorCopy and editorStarted both take intents off that queue, so what one
 * consumes the other never sees.
 */
package com.gallavio.android.activities;

import static com.gallavio.android.TestDevice.await;
import static com.gallavio.android.TestDevice.idle;
import static com.gallavio.android.TestServer.awaitNextActivity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.widget.ActionMenuView;
import android.view.MenuItem;
import android.view.View;
import com.gallavio.android.TestDevice;
import com.gallavio.android.TestServer;
import com.gallavio.android.jobs.media.transfer.download.DownloadService;
import com.gallavio.android.photoeditor.PhotoEditorManager;
import com.gallavio.android.source.media.MediaBaseThumbnailView;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.PendingUpload;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.storage.Table;
import com.gallavio.storage.Tuple;
import com.jazz.androidsync.R;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import ly.img.android.pesdk.ui.activity.PhotoEditorActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * A paid user (the free plan's viewer has no Edit: HomeGalleryTest): timeline, tap a photo, the viewer's Edit; the
 * editor gets the device photo, or a cloud one once downloaded, and its copy becomes a new item with the original's
 * dates, queued for upload; a cloud photo that fails to download opens no editor and says so, and Edit asks for it
 * again. A document's viewer offers no Edit.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditorTest {

    private TestServer server;
    /**
     * Each test sets this from Robolectric's application before using it for permissions, the
     * network state and started services.
     */
    private Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        TestDevice.onWifi(app);
        // The device is put on Wi-Fi and given permissions before the server starts and before
        // sign-in.
        server = TestServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void paidUserEditsADeviceAndACloudPhotoIntoNewItemsButNoDocument() throws Exception {
        server.setPaid();
        // A document on the server; later the Files tab opens it to check that a document's viewer
        // hides Edit.
        server.call("POST", "/sapi/upload/file?action=save&name=report.pdf", new byte[100]);
        Activity home = HomeGalleryTest.signInToHome();
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IMG_3.jpg");
        photo.getParentFile().mkdirs();
        // The photo is written to Pictures with fixed JPEG content, so the editor's copy can be
        // compared with it byte for byte.
        Files.write(photo.toPath(), HomeGalleryTest.jpeg());
        TestDevice.localOperationsHandler(TestDevice.gallery()).handleAddOrUpdateOperation(photo);
        Table gallery = TestDevice.gallery().getMetadataTable();
        Tuple original = MediaMetadataUtils.findItemForLocalFile(photo, gallery);
        // The original gets a distinctive creation date that the edited copy must carry over.
        MediaMetadataUtils.updateItemValue(original, "creation_date", 1300000000000L, gallery);
        // The cloud photo is 400 by 300, so its bytes differ from the device photo and show which
        // file the editor received.
        byte[] sea = HomeGalleryTest.jpeg(400, 300);
        Tuple cloud = TestDevice.refreshedServerPhoto(server, "sea.jpg", sea);

        AndroidOpenItemScreen viewer = openInViewer(home, (Long) original.getKey());
        pressEdit(viewer);
        File copy = editorCopy(viewer);
        // Equal bytes show the editor was given the device photo itself.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(copy.toPath()));
        Tuple edited = assertNewItemQueued(copy, gallery);
        assertEquals(1300000000000L, MediaMetadataUtils.getItemLongValue("creation_date", edited).longValue());

        // a cloud photo is downloaded, and the editor gets the photo itself, once though Edit is tapped again meanwhile
        viewer = openInViewer(home, (Long) cloud.getKey());
        // The started-service list is cleared so that runStartedService below runs only the
        // download this Edit queues.
        shadowOf(app).clearStartedServices();
        pressEdit(viewer);
        // Waits until the download for the cloud item is pending. The second Edit below is pressed
        // while it is still pending, and the check after the download expects no second editor.
        await(() -> Controller.getInstance().getPendingDownloadRepository().contains((Long) cloud.getKey(), TestDevice.gallery().getId()) ? true : null);
        pressEdit(viewer);
        TestDevice.runStartedService(app, DownloadService.class);
        copy = editorCopy(viewer);
        assertArrayEquals(sea, Files.readAllBytes(copy.toPath()));
        assertNewItemQueued(copy, gallery);
        assertFalse("one editor", editorStarted(viewer));

        // a cloud photo whose file the server cannot serve: no editor opens and Edit says so; once served again, Edit
        // opens the editor
        byte[] hill = HomeGalleryTest.jpeg(300, 200);
        Tuple lost = TestDevice.refreshedServerPhoto(server, "hill.jpg", hill);
        // The server's content file is moved aside so that downloading this photo fails.
        File content = server.contentFile(MediaMetadataUtils.getItemGuid(lost)), aside = new File(content + ".aside");
        assertTrue(content.renameTo(aside));
        viewer = openInViewer(home, (Long) lost.getKey());
        shadowOf(app).clearStartedServices();
        pressEdit(viewer);
        TestDevice.runStartedService(app, DownloadService.class);
        await(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast()) ? true : null);
        assertFalse("no editor", editorStarted(viewer));
        // Putting the file back lets the next Edit download it and open the editor with its bytes.
        assertTrue(aside.renameTo(content));
        shadowOf(app).clearStartedServices();
        pressEdit(viewer);
        TestDevice.runStartedService(app, DownloadService.class);
        assertArrayEquals(hill, Files.readAllBytes(editorCopy(viewer).toPath()));

        // The Files tab's first row is expected to be report.pdf, the document uploaded at the
        // start.
        HomeGalleryTest.filesTabRows(home).get(0).performClick();
        viewer = Robolectric.buildActivity(AndroidOpenItemScreen.class, awaitNextActivity(home)).setup().get();
        // Idling lets the viewer build its bottom toolbar menu before Edit's visibility is read.
        idle(300);
        assertFalse("no Edit on a document", editItem(viewer).isVisible());
    }

    /** The editor's copy handed to a manager made without a plugin still gets the original's dates. */
    @Test
    public void editedCopyHandledWithoutAPluginGetsTheOriginalsDates() throws Exception {
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "IMG_4.jpg");
        File copy = new File(photo.getParentFile(), "IMG_4_edited.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), HomeGalleryTest.jpeg());
        Files.write(copy.toPath(), HomeGalleryTest.jpeg(400, 300));
        TestDevice.localOperationsHandler(TestDevice.gallery()).handleAddOrUpdateOperation(photo);
        Table gallery = TestDevice.gallery().getMetadataTable();
        Tuple original = MediaMetadataUtils.findItemForLocalFile(photo, gallery);
        MediaMetadataUtils.updateItemValue(original, "creation_date", 1300000000000L, gallery);

        // Only the copy's file URI, the application and the original tuple are passed, with no
        // plugin. The copy must still be indexed and given the original's creation date.
        PhotoEditorManager.getInstance().handleEditImageResult(new Intent().setData(Uri.fromFile(copy)), app, 0, null,
                MediaMetadataUtils.findItemForLocalFile(photo, gallery));
        Tuple edited = MediaMetadataUtils.findItemForLocalFile(copy, gallery);
        assertEquals(1300000000000L, MediaMetadataUtils.getItemLongValue("creation_date", edited).longValue());
    }

    /** Taps the item's thumbnail in the home screen's gallery: the viewer it opens. */
    static AndroidOpenItemScreen openInViewer(Activity home, long itemId) throws Exception {
        // Polls every thumbnail view in the window until one shows this item id; returning null
        // keeps await polling.
        View thumbnail = await(() -> {
            for (View v : TestServer.views(home.getWindow().getDecorView(), MediaBaseThumbnailView.class)) {
                if (((MediaBaseThumbnailView) v).getItemId() == itemId) {
                    return v;
                }
            }
            return null;
        });
        thumbnail.performClick();
        // The viewer is built from the intent the thumbnail tap started.
        AndroidOpenItemScreen viewer = Robolectric.buildActivity(AndroidOpenItemScreen.class, awaitNextActivity(home)).setup().get();
        idle(300);
        return viewer;
    }

    static MenuItem editItem(AndroidOpenItemScreen viewer) {
        // The Edit entry of the bottom toolbar's menu; the tests use its visibility to tell
        // whether Edit is offered.
        return ((ActionMenuView) viewer.findViewById(R.id.bottomtoolbar)).getMenu().findItem(R.id.menuid_fragment_edit);
    }

    /** Presses the viewer's Edit, once offered. */
    private static void pressEdit(AndroidOpenItemScreen viewer) throws Exception {
        // Waits until Edit is visible, because the viewer may show it only after loading the item.
        await(() -> editItem(viewer).isVisible() ? true : null);
        ((ActionMenuView) viewer.findViewById(R.id.bottomtoolbar)).getMenu().performIdentifierAction(R.id.menuid_fragment_edit, 0);
    }

    /** The editor's copy, handed back to the viewer. */
    private static File editorCopy(AndroidOpenItemScreen viewer) throws Exception {
        // Each call takes the next started-for-result intent off the viewer's queue. Intents for
        // other activities are consumed and skipped, while an empty queue returns null so await
        // keeps polling.
        ShadowActivity.IntentForResult toEditor = await(() -> {
            ShadowActivity.IntentForResult next = shadowOf(viewer).getNextStartedActivityForResult();
            return next == null || next.intent.getComponent().getClassName().equals(PhotoEditorActivity.class.getName()) ? next : null;
        });
        // The editor is built from the viewer's own intent, so it receives whatever source the
        // viewer passed.
        ShadowActivity editor = shadowOf(Robolectric.buildActivity(PhotoEditorActivity.class, toEditor.intent).setup().get());
        assertEquals(Activity.RESULT_OK, editor.getResultCode());
        // Hands the editor's result back to the viewer, which turns the copy into a new gallery
        // item.
        shadowOf(viewer).receiveResult(toEditor.intent, editor.getResultCode(), editor.getResultIntent());
        // The copy is the file named by the result intent's data URI.
        return new File(editor.getResultIntent().getData().getPath());
    }

    /** Whether the viewer starts an editor within a second. */
    private static boolean editorStarted(AndroidOpenItemScreen viewer) {
        idle(1000);
        // Drains every started-for-result intent left on the viewer's queue after a second of
        // idling and reports whether any of them targets the editor.
        for (ShadowActivity.IntentForResult next; (next = shadowOf(viewer).getNextStartedActivityForResult()) != null; ) {
            if (next.intent.getComponent().getClassName().equals(PhotoEditorActivity.class.getName())) {
                return true;
            }
        }
        return false;
    }

    private Tuple assertNewItemQueued(File copy, Table gallery) {
        Tuple edited = MediaMetadataUtils.findItemForLocalFile(copy, gallery);
        assertNotNull("a new item", edited);
        List<Long> queued = new ArrayList<>();
        // Gathers the item ids of every pending upload from the repository's first emission, then
        // checks that the copy's new item is among them.
        for (PendingUpload upload : PendingUploadRepository.getInstance(app).getAll().blockingFirst()) {
            queued.add(upload.getItemId());
        }
        assertTrue("queued for upload", queued.contains((Long) edited.getKey()));
        return edited;
    }
}

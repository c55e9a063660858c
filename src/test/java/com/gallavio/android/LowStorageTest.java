/*
 * Drives the app as a device would, through Robolectric, against a local test server. Each call to
 * backUp imports a camera photo of a set size, uploads it and waits until a refresh has saved it.
 * Storage broadcasts are then sent, and the notification with id 14 is checked. The same backed-up
 * photos then feed the ExpandPhoneActivity cleanup, run through its screen, job and dialog, and
 * the metadata table is checked by item key afterwards.
 */
package com.gallavio.android;

import static com.gallavio.android.TestDevice.await;
import static com.gallavio.android.TestDevice.gallery;
import static com.gallavio.android.TestDevice.idle;
import static com.gallavio.android.TestDevice.localOperationsHandler;
import static com.gallavio.android.TestDevice.onWifi;
import static com.gallavio.android.TestDevice.runJob;
import static com.gallavio.android.TestDevice.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import com.gallavio.android.activities.ExpandPhoneActivity;
import com.gallavio.android.jobs.media.refresh.RefreshJob;
import com.gallavio.android.jobs.media.transfer.upload.UploadService;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.PendingUploadFactory;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.storage.Tuple;
import com.gallavio.util.StringUtil;
import com.jazz.androidsync.R;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The device reports low storage: the receiver the app registers at start asks the space saver,
 * which posts its "space critical" notification only when the backed-up items on the device
 * could free more than 100 MiB, and takes it away when storage is OK again.
 */
@RunWith(RobolectricTestRunner.class)
public class LowStorageTest {

    /**
     * Multiplied in int and then widened; products such as 61 * MIB are long arithmetic because
     * MIB is long, so sizes past 2 GiB would not overflow.
     */
    private static final long MIB = 1024 * 1024;

    private TestServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Set before any upload, so the transfers in backUp are not held back waiting for a
        // network.
        onWifi(app);
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void lowStorageShowsSpaceCriticalOnlyWhenBackedUpItemsFreeEnough() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        backUp("IMG_0001.jpg", 40 * MIB);
        app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        // A fixed wait of ten 100 ms steps, since nothing should appear: 40 MiB stays under the
        // 100 MiB bar.
        idle(1000);
        assertNull("40 MiB is not enough", shadowOf(notifications).getNotification(14));

        // Now 40 + 61 = 101 MiB is backed up, just over the bar.
        backUp("IMG_0002.jpg", 61 * MIB);
        app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_LOW));
        Notification critical = TestDevice.await(() -> shadowOf(notifications).getNotification(14));
        String text = String.valueOf(critical.extras.getCharSequence(Notification.EXTRA_TEXT));
        // The size is formatted with the app's own StringUtil, so the check does not depend on how
        // sizes are written.
        assertTrue(text, text.contains(StringUtil.getFileSizeAsHuman(101 * MIB)));

        app.sendBroadcast(new Intent(Intent.ACTION_DEVICE_STORAGE_OK));
        idle(300);
        // After STORAGE_OK, the same id must be gone.
        assertNull(shadowOf(notifications).getNotification(14));

        // the user frees up space: only the backed-up photos' paths are blanked; this one is not
        // backed up, and its path matches IMG_0001.jpg's as a LIKE pattern
        File local = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/IMGX0001.jpg");
        try (RandomAccessFile file = new RandomAccessFile(local, "rw")) {
            // Gives the file a 1 MiB size without writing content, as backUp does.
            file.setLength(MIB);
        }
        assertEquals(1, localOperationsHandler(gallery()).handleAddOrUpdateOperation(local));
        File backedUp = new File(local.getParentFile(), "IMG_0001.jpg");
        // Both items are found by file now and kept by key, since after the cleanup the backed-up
        // one's path is blank.
        Tuple backedUpItem = MediaMetadataUtils.findItemForLocalFile(backedUp, gallery().getMetadataTable());
        Tuple localItem = MediaMetadataUtils.findItemForLocalFile(local, gallery().getMetadataTable());

        Activity screen = Robolectric.buildActivity(ExpandPhoneActivity.class).setup().get();
        screen.findViewById(R.id.expandphone_welcome_start_btn).performClick();
        // the screen asks for a refresh first, and the phone runs it
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // The pending job's id is the hash of its tag string; await polls until the screen has
        // scheduled it, and runJob then runs it on a new RefreshJob service.
        runJob(RefreshJob.class, await(() -> jobs.getPendingJob("ImmediateRefresh-gallery".hashCode())));
        View cleanup = screen.findViewById(R.id.expandphone_clear_button);
        // await waits for a non-null value, so false is turned into null to keep polling.
        await(() -> cleanup.isShown() ? true : null);
        cleanup.performClick();
        AlertDialog confirm = await(() -> (AlertDialog) ShadowDialog.getLatestDialog());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> screen.findViewById(R.id.expandphone_cleanup_performed_layout).isShown() ? true : null);

        // The cleanup leaves the item in the table with an empty path, so its tuple is still found
        // by key.
        assertEquals("", MediaMetadataUtils.getItemPath(
                MediaMetadataUtils.retrieveItemTuple(backedUpItem.getKey(), gallery().getMetadataTable())));
        assertEquals("not backed up: keeps its path", local.getAbsolutePath(), MediaMetadataUtils.getItemPath(
                MediaMetadataUtils.retrieveItemTuple(localItem.getKey(), gallery().getMetadataTable())));
    }

    /** A photo of the camera, imported into the gallery and uploaded to the server by the app. */
    private void backUp(String name, long size) throws Exception {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        File photo = new File(dir, name);
        try (RandomAccessFile file = new RandomAccessFile(photo, "rw")) {
            // setLength gives the file its size without writing content, so tens of MiB cost no
            // time to fill.
            file.setLength(size);
        }
        assertEquals(1, localOperationsHandler(gallery()).handleAddOrUpdateOperation(photo));
        Tuple item = MediaMetadataUtils.findItemForLocalFile(photo, gallery().getMetadataTable());
        // Queues an automatic upload of the item for the gallery, which leads to UploadService
        // being started.
        PendingUploadRepository.getInstance(app).insert(PendingUploadFactory.createAutoUpload(item, RefreshablePluginManager.GALLERY_ID));
        // Waits for the service to be started and runs it until it stops itself, so the content is
        // on the server before the refresh.
        runStartedService(app, UploadService.class);
        // the next refresh saves the new item's metadata on the server: then it is backed up
        Controller.getInstance().getRefreshTrigger().refresh(true, Collections.singletonList(gallery()));
        // The tuple is looked up again on each poll, because the refresh changes the row after it
        // was first read.
        item = TestDevice.await(() -> {
            Tuple t = MediaMetadataUtils.findItemForLocalFile(photo, gallery().getMetadataTable());
            return MediaMetadataUtils.getItemLongValue("dirty", t) == 0L ? t : null;
        });
        // A guid shows that the server has given the item an id.
        assertNotNull("uploaded", MediaMetadataUtils.getItemGuid(item));
        assertEquals(2L, MediaMetadataUtils.getItemLongValue("upload_content_status", item).longValue());
    }
}

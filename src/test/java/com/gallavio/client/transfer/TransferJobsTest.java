/*
 * Each test starts on WiFi with a running TestServer and a signed-in session, queues rows through
 * the PendingUpload and PendingDownload factories and repositories, and then drives UploadService
 * or DownloadService through the TestDevice helpers. Results are read from the queue count, the
 * gallery's metadata table, the server's stored items and the notification tray. Pause and Resume
 * are sent through the transfer receivers the way notification buttons deliver them. Tests that
 * depend on timing hold things in place with server.answerHeld, with latches on DownloadMonitor's
 * events, or with a relay HttpServer that keeps back the end of a body. The static helpers make
 * seeded photo bytes, put a photo in the camera folder as a gallery item, and fetch one item back
 * from the server.
 */
package com.gallavio.client.transfer;

import static com.gallavio.android.TestDevice.await;
import static com.gallavio.android.TestDevice.gallery;
import static com.gallavio.android.TestDevice.idle;
import static com.gallavio.android.TestDevice.localOperationsHandler;
import static com.gallavio.android.TestDevice.onWifi;
import static com.gallavio.android.TestDevice.refreshedServerPhoto;
import static com.gallavio.android.TestDevice.runStartedService;
import static com.gallavio.android.TestDevice.startedService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;

import com.gallavio.android.TestServer;
import com.gallavio.android.jobs.media.transfer.download.DownloadService;
import com.gallavio.android.jobs.media.transfer.upload.UploadService;
import com.gallavio.android.receivers.DownloadTransferViewIntentReceiver;
import com.gallavio.android.receivers.UploadTransferViewIntentReceiver;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.android.widget.transfer.notification.DownloadTransferNotification;
import com.gallavio.android.widget.transfer.notification.UploadTransferNotification;
import com.gallavio.client.engine.DownloadMonitor;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.download.PendingDownloadFactory;
import com.gallavio.client.transfer.download.PendingDownloadRepository;
import com.gallavio.client.transfer.upload.PendingUploadFactory;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.gallavio.client.ui.transfer.TransferEvent;
import com.gallavio.client.ui.transfer.TransferViewIntent;
import com.gallavio.storage.Tuple;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The transfer engine through the app's trigger and transfer services against the replacement
 * server: queued uploads reach the server, queued downloads reach the device, and the
 * pause and resume of the transfer notification hold and release them, a pause-forced upload
 * keeping the paused notification, a photo the server stored while the pause cut in kept as
 * uploaded, uploads going on after a Resume that comes while the paused pass still runs, and a
 * download paused on its way keeping 'Paused' in the tray until Resume brings it down, and a
 * download showing progress while the rest of the photo is held back, which Pause ends.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferJobsTest {

    private TestServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        onWifi(app);
        // The server is started and signed in before every test, so the services always find a
        // session to use.
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
    }

    @After
    public void stopServer() {
        // the app's last posts to the main looper run now: one Robolectric drops between tests
        // would stall the tray's notification stream (bound once) for the tests after
        idle(500);
        server.stop();
    }

    @Test
    public void queuedPhotoIsUploadedWithItsBytesAndDate() throws Exception {
        // Bytes from a fixed seed are the same on every run, and each test uses its own seed, so
        // comparing bytes proves that the right file arrived.
        byte[] bytes = bytes(50000, 3);
        Tuple item = devicePhoto("IMG_0001.jpg", bytes);

        // The assertions that follow runStartedService read finished results, so that helper
        // returns only once the service's pass is over.
        PendingUploadRepository.getInstance(app).insert(PendingUploadFactory.createAutoUpload(item, RefreshablePluginManager.GALLERY_ID));
        ServiceController<?> service = runStartedService(app, UploadService.class);

        // The service went to the foreground under the upload notification's id.
        assertEquals(UploadTransferNotification.NOTIFICATION_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(0, PendingUploadRepository.getInstance(app).getCount().blockingFirst().intValue());
        // The gallery row is read again, because the Tuple held here was taken before the upload
        // changed it.
        Tuple uploaded = MediaMetadataUtils.retrieveItemTuple(item.getKey(), gallery().getMetadataTable());
        assertEquals(2L, MediaMetadataUtils.getItemLongValue("upload_content_status", uploaded).longValue());
        // The guid stored in the gallery row is the server's id for the item; serverItem uses it
        // to fetch the item back.
        JsonObject onServer = serverItem(server, MediaMetadataUtils.getItemGuid(uploaded));
        assertEquals("IMG_0001.jpg", onServer.get("name").getAsString());
        assertEquals(MediaMetadataUtils.getItemLongValue("creation_date", item).longValue(), onServer.get("creationdate").getAsLong());
        // Only the path and query of the item's url are used, so the GET goes through
        // TestServer.call whatever host the url names.
        assertArrayEquals(bytes, server.call("GET", new URL(onServer.get("url").getAsString()).getFile(), null));
    }

    @Test
    public void queuedServerPhotoIsDownloadedWithItsBytes() throws Exception {
        byte[] bytes = bytes(40000, 5);
        // refreshedServerPhoto hands back a gallery item for a photo that was put on the server.
        Tuple item = refreshedServerPhoto(server, "beach.jpg", bytes);
        File dir = app.getExternalFilesDir("Saved");

        // A manual download into an app folder; the file is expected there under its server name.
        PendingDownloadRepository.getInstance(app).insert(PendingDownloadFactory.createManualDownload(item, RefreshablePluginManager.GALLERY_ID, false, dir.getPath()));
        runStartedService(app, DownloadService.class);

        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "beach.jpg").toPath()));
        assertEquals(0, PendingDownloadRepository.getInstance(app).getCount().blockingFirst().intValue());
        Tuple local = MediaMetadataUtils.retrieveItemTuple(item.getKey(), gallery().getMetadataTable());
        // Both paths go through File, so the comparison uses the same path form on each side.
        assertEquals(new File(dir, "beach.jpg").getPath(), new File(MediaMetadataUtils.getItemPath(local)).getPath());
    }

    @Test
    public void pausedUploadsWaitUntilResumedFromTheNotification() throws Exception {
        // Pause is sent while the queue is empty, so the upload inserted next finds transfers
        // already paused.
        notificationAction(new TransferViewIntent.PauseIntent());
        Tuple item = devicePhoto("IMG_0002.jpg", bytes(1000, 4));
        PendingUploadRepository.getInstance(app).insert(PendingUploadFactory.createAutoUpload(item, RefreshablePluginManager.GALLERY_ID));
        // After a second of idle time no service has been started, so queuing alone did not start
        // an upload while paused.
        idle(1000);
        assertNull("no upload while paused", shadowOf(app).getNextStartedService());
        // a phone backup is queued as it does, past the pause: its service keeps the paused notification
        Tuple backup = devicePhoto("IMG_0003.jpg", bytes(500, 6));
        PendingUploadRepository.getInstance(app).insert(PendingUploadFactory.createPauseForcedUpload(backup, RefreshablePluginManager.GALLERY_ID, true));
        // The service is run directly here, because the test only checks what it shows in the
        // foreground.
        Notification shown = shadowOf(runStartedService(app, UploadService.class).get()).getLastForegroundNotification();
        assertEquals("Paused", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Resume", shown.actions[0].title.toString());
        // The notification text must not contain the word null written in from a missing value.
        assertFalse(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("null"));

        // After Play, one more pass leaves the queue empty, so the upload that the pause held back
        // was sent as well.
        notificationAction(new TransferViewIntent.PlayIntent());
        runStartedService(app, UploadService.class);
        assertEquals(0, PendingUploadRepository.getInstance(app).getCount().blockingFirst().intValue());
    }

    @Test
    public void photoTheServerStoredWhilePausedIsNotSentAgainOnResume() throws Exception {
        Tuple item = devicePhoto("IMG_0004.jpg", bytes(30000, 8));
        PendingUploadRepository.getInstance(app).insert(PendingUploadFactory.createAutoUpload(item, RefreshablePluginManager.GALLERY_ID));
        // The block runs while the server keeps back its answers, and its return value, the
        // started service, becomes the result of answerHeld.
        ServiceController<?> service = server.answerHeld(() -> {
            ServiceController<?> started = startedService(app, UploadService.class);
            // await waits until its supplier gives something other than null, which is why the
            // checks in these tests return true or null.
            await(server::stored);
            notificationAction(new TransferViewIntent.PauseIntent()); // the server has the photo, the app not yet its answer
            return started;
        });
        // The paused pass stops the service by itself; destroy comes after that, so the tray is
        // checked once the service is gone.
        await(() -> shadowOf(service.get()).isStoppedBySelf() ? true : null);
        service.destroy();
        Notification tray = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(UploadTransferNotification.NOTIFICATION_ID);
        assertNotNull("'Paused' stays in the tray after the service stopped", tray);
        assertEquals("Paused", tray.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Resume", tray.actions[0].title.toString());
        // Resume and a new pass, after which the photo the server already holds must not be stored
        // a second time.
        notificationAction(new TransferViewIntent.PlayIntent());
        runStartedService(app, UploadService.class);

        // A listing of all pictures shows a single copy, and its id must be the guid in the
        // gallery row, so the item the server stored is the one the app keeps.
        JsonArray pictures = JsonParser.parseString(new String(server.call("GET", "/sapi/media/picture?action=get", null),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("pictures");
        assertEquals("one copy on the server", 1, pictures.size());
        Tuple uploaded = MediaMetadataUtils.retrieveItemTuple(item.getKey(), gallery().getMetadataTable());
        assertEquals(pictures.get(0).getAsJsonObject().get("id").getAsString(), MediaMetadataUtils.getItemGuid(uploaded));
    }

    @Test
    public void pausedDownloadKeepsPausedInTheTrayAfterTheServiceStopped() throws Exception {
        byte[] bytes = bytes(40000, 11);
        Tuple item = refreshedServerPhoto(server, "dunes.jpg", bytes);
        File dir = app.getExternalFilesDir("Saved");
        // onItsWay opens at the first progress event; the callback then waits on paused, so
        // whatever delivered that event is held until the test counts paused down.
        CountDownLatch onItsWay = new CountDownLatch(1);
        CountDownLatch paused = new CountDownLatch(1);
        // take(1) limits the waiting callback to the first progress event, and later events pass
        // without waiting.
        DownloadMonitor.getInstance().getDownloadEvents().filter(event -> event.type == TransferEvent.Type.PROGRESS).take(1)
                .subscribe(event -> {
                    onItsWay.countDown();
                    paused.await();
                });
        PendingDownloadRepository.getInstance(app).insert(PendingDownloadFactory.createManualDownload(item, RefreshablePluginManager.GALLERY_ID, false, dir.getPath()));
        ServiceController<?> service = startedService(app, DownloadService.class);
        await(() -> onItsWay.getCount() == 0 ? true : null);
        downloadAction(new TransferViewIntent.PauseIntent()); // while the photo is on its way
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        await(() -> "Paused".equals(String.valueOf(notifications.getNotification(DownloadTransferNotification.NOTIFICATION_ID)
                .extras.getCharSequence(Notification.EXTRA_TITLE))) ? true : null); // posted while the service runs
        // The held event is let go only once 'Paused' is in the tray, so the pause lands before
        // the download can go on.
        paused.countDown();
        await(() -> shadowOf(service.get()).isStoppedBySelf() ? true : null);
        service.destroy();
        Notification tray = notifications.getNotification(DownloadTransferNotification.NOTIFICATION_ID);
        assertNotNull("'Paused' stays in the tray after the download service stopped", tray);
        assertEquals("Paused", tray.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Resume", tray.actions[0].title.toString());
        // The file is absent, so the pause ended the download before the photo was written.
        assertFalse("not down while paused", new File(dir, "dunes.jpg").exists());

        downloadAction(new TransferViewIntent.PlayIntent());
        // After Play, a new pass brings down the whole photo, matching the original bytes.
        runStartedService(app, DownloadService.class);
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "dunes.jpg").toPath()));
    }

    @Test
    public void downloadShowsProgressWhileTheRestOfThePhotoIsOnItsWayAndPauseEndsIt() throws Exception {
        // 400000 bytes, so the relay's first 300000 bytes leave 100000 held back.
        byte[] bytes = bytes(400000, 12);
        Tuple item = refreshedServerPhoto(server, "slow.jpg", bytes);
        File dir = app.getExternalFilesDir("Saved");
        CompletableFuture<Boolean> rest = new CompletableFuture<>();
        HttpServer slowLink = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0); // passes on the server's answer, its end held back
        slowLink.createContext("/", ex -> {
            // The relay first fetches the whole answer from the test server and then announces its
            // full length, so the client knows the total size while only 300000 bytes have
            // arrived.
            byte[] body = TestServer.read(new URL(server.url(ex.getRequestURI().toString())).openStream());
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body, 0, 300000);
            ex.getResponseBody().flush();
            // The handler waits here until rest is completed; the finally below completes it even
            // when a wait fails, so the relay thread is released.
            rest.join();
            ex.getResponseBody().write(body, 300000, body.length - 300000);
            ex.close();
        });
        slowLink.start();
        // The item's remote url is pointed at the relay's port, so the download goes through the
        // relay instead of straight to the test server.
        String url = MediaMetadataUtils.getItemStringValue("item_remote_url", item);
        MediaMetadataUtils.updateItemValue(item, "item_remote_url",
                url.replace(server.url(""), "http://localhost:" + slowLink.getAddress().getPort()), gallery().getMetadataTable());
        PendingDownloadRepository.getInstance(app).insert(PendingDownloadFactory.createManualDownload(item, RefreshablePluginManager.GALLERY_ID, false, dir.getPath()));
        ServiceController<?> service = startedService(app, DownloadService.class);
        try {
            // The wait ends on a progress event that already reports the full size, which is known
            // only from the relay's header while the body is still short.
            await(() -> {
                TransferEvent last = DownloadMonitor.getInstance().getLastDownloadEvent();
                return last != null && last.type == TransferEvent.Type.PROGRESS && last.progress.getTotalSize() == bytes.length ? true : null;
            });
            downloadAction(new TransferViewIntent.PauseIntent()); // while the rest is held
            // The pause makes the service stop itself even though part of the body is still held.
            await(() -> shadowOf(service.get()).isStoppedBySelf() ? true : null);
        } finally {
            rest.complete(true);
        }
        service.destroy();
        // Resume and a fresh pass download the whole file; rest is already complete and the relay
        // is stopped only at the end, so it still serves the photo.
        downloadAction(new TransferViewIntent.PlayIntent());
        runStartedService(app, DownloadService.class);
        assertArrayEquals(bytes, Files.readAllBytes(new File(dir, "slow.jpg").toPath()));
        slowLink.stop(0);
    }

    @Test
    public void uploadsGoOnWhenResumedBeforeThePausedPhotoHasItsAnswer() throws Exception {
        PendingUploadRepository uploads = PendingUploadRepository.getInstance(app);
        uploads.insert(PendingUploadFactory.createAutoUpload(devicePhoto("IMG_0005.jpg", bytes(30000, 9)), RefreshablePluginManager.GALLERY_ID));
        ServiceController<?> service = server.answerHeld(() -> {
            ServiceController<?> started = startedService(app, UploadService.class);
            await(server::stored);
            notificationAction(new TransferViewIntent.PauseIntent());
            // A second photo is queued between Pause and Play, so work is left once the first
            // photo gets its answer.
            uploads.insert(PendingUploadFactory.createAutoUpload(devicePhoto("IMG_0006.jpg", bytes(20000, 10)), RefreshablePluginManager.GALLERY_ID));
            notificationAction(new TransferViewIntent.PlayIntent()); // before the photo being sent has its answer
            assertNotNull("Resume starts the upload service", shadowOf(app).getNextStartedService());
            // Returning the controller lets the waits below follow this same service instance.
            return started.startCommand(0, 2); // and the start reaches the service still finishing its pass
        });
        await(() -> shadowOf(service.get()).isStoppedBySelf() ? true : null);
        service.destroy();
        // Both photos have left the queue, although this service instance was the only one run
        // after its paused pass.
        assertEquals("uploads go on after Resume", 0, uploads.getCount().blockingFirst().intValue());
    }

    /** A button of the upload notification, as its pending intent delivers it. */
    private void notificationAction(TransferViewIntent action) {
        new UploadTransferViewIntentReceiver().onReceive(app, new Intent(app, UploadTransferViewIntentReceiver.class)
                .putExtra(UploadTransferNotification.EXTRA_VIEW_INTENT, action));
        // idle(300) lets the receiver's posts to the main looper run before the test goes on.
        idle(300);
    }

    /** A button of the download notification, as its pending intent delivers it. */
    private void downloadAction(TransferViewIntent action) {
        new DownloadTransferViewIntentReceiver().onReceive(app, new Intent(app, DownloadTransferViewIntentReceiver.class)
                .putExtra(DownloadTransferNotification.EXTRA_VIEW_INTENT, action));
        idle(300);
    }

    /**
     * The same seed gives the same bytes, so a file can be compared against a second call with
     * that seed.
     */
    static byte[] bytes(int size, long seed) {
        byte[] bytes = new byte[size];
        new Random(seed).nextBytes(bytes);
        return bytes;
    }

    /** A photo in the camera folder, added to the gallery as a new local item. */
    static Tuple devicePhoto(String name, byte[] bytes) throws Exception {
        MediaSourcePlugin gallery = gallery();
        // DCIM/Camera in shared external storage, created if it is absent so the write below does
        // not fail on a missing folder.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        File photo = new File(dir, name);
        Files.write(photo.toPath(), bytes);
        // handleAddOrUpdateOperation must report 1 for the single new file; the row is then looked
        // up by that file so that it carries its stored key.
        assertEquals(1, localOperationsHandler(gallery).handleAddOrUpdateOperation(photo));
        return MediaMetadataUtils.findItemForLocalFile(photo, gallery.getMetadataTable());
    }

    /**
     * Asks the server for one item by guid and returns the first entry of the items array under
     * data.
     */
    static JsonObject serverItem(TestServer server, String guid) throws Exception {
        return JsonParser.parseString(new String(server.call("POST", "/sapi/media?action=get&id=" + guid, null), StandardCharsets.UTF_8))
                .getAsJsonObject().getAsJsonObject("data").getAsJsonArray("items").get(0).getAsJsonObject();
    }
}

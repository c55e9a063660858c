/*
 * Runs one long scenario through the transfer gates against a signed-in TestServer. signIn sets
 * bandwidth saver status 1 and moves the phone onto mobile data, not roaming. queueUpload plants a
 * photo, registers it with the gallery and inserts an auto upload into PendingUploadRepository.
 * onMobile rewrites the shadow network and roaming state and broadcasts CONNECTIVITY_ACTION. A
 * held upload shows as no started service after idling, and a released one as a pending count of 0
 * once runStartedService has run UploadService.
 */
package com.gallavio.android.activities.settings;

import static com.gallavio.android.TestDevice.gallery;
import static com.gallavio.android.TestDevice.idle;
import static com.gallavio.android.TestDevice.localOperationsHandler;
import static com.gallavio.android.TestDevice.onWifi;
import static com.gallavio.android.TestDevice.runStartedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.Spinner;
import android.widget.TextView;
import com.gallavio.android.TestServer;
import com.gallavio.android.activities.AndroidSettingsScreen;
import com.gallavio.android.jobs.media.transfer.upload.UploadService;
import com.gallavio.android.source.media.MediaSourcePlugin;
import com.gallavio.client.controller.Controller;
import com.gallavio.client.refreshable.RefreshablePluginManager;
import com.gallavio.client.source.metadata.MediaMetadataUtils;
import com.gallavio.client.transfer.upload.PendingUploadFactory;
import com.gallavio.client.transfer.upload.PendingUploadRepository;
import com.jazz.androidsync.R;
import java.io.File;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The sync settings screen and the gates of the transfers it sets: the bandwidth saver picked
 * on the screen is saved and used, "Wi-Fi only" holds an upload on mobile data until Wi-Fi comes,
 * and the roaming saver holds it while roaming.
 */
@RunWith(RobolectricTestRunner.class)
public class TransferSettingsTest {

    /**
     * Started and signed in by signIn, and stopped by stopServer.
     */
    private TestServer server;
    private Application app;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        onWifi(app);
        server = TestServer.start();
        TestServer.signIn(TestServer.PASSWORD);
        // Status 1 is the starting mode, the one the first assertion calls Wi-Fi only.
        Controller.getInstance().getConfiguration().setBandwidthSaverStatus(1);
        // Once signed in, the phone moves from Wi-Fi onto mobile data, so the first queued upload
        // meets the Wi-Fi only gate.
        onMobile(false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** One method: the app's singletons keep the first test's context and network receiver. */
    @Test
    public void wifiOnlyThenWifiAndMobilePickedInSettingsThenRoamingSaver() throws Exception {
        queueUpload("IMG_0101.jpg");
        // After 1000 ms of idling, no started service shows that the upload was held.
        idle(1000);
        assertNull("no upload on mobile data with Wi-Fi only", shadowOf(app).getNextStartedService());
        // Wi-Fi comes back and the broadcast announces it; the started UploadService is then run
        // and must leave 0 pending.
        onWifi(app);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        runStartedService(app, UploadService.class);
        assertEquals(0, PendingUploadRepository.getInstance(app).getCount().blockingFirst().intValue());

        ActivityController<AndroidSettingsScreen> settings = Robolectric.buildActivity(AndroidSettingsScreen.class).setup();
        Spinner saver = settings.get().findViewById(R.id.settings_spibandwidthsaver);
        // Each setSelection is followed by an idle so the spinner's selection callback runs before
        // the next step.
        idle(300);
        saver.setSelection(1);
        idle(300);
        saver.setSelection(0);
        idle(300);
        // With an upload pending while the screen is open, switching the spinner back to index 1
        // must ask for confirmation, naming the 1 pending item.
        queueUpload("IMG_0104.jpg");
        saver.setSelection(1);
        idle(300);
        Dialog uploading = ShadowDialog.getLatestDialog();
        assertEquals("1 item is being uploaded. Continue with the new setting?",
                ((TextView) uploading.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) uploading).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming with the positive button applies the setting; the upload service it started
        // is then run.
        runStartedService(app, UploadService.class);
        settings.get().onBackPressed();
        // Spinner index 1 ends up stored as status 2.
        assertEquals(2, Controller.getInstance().getConfiguration().getBandwidthSaverStatus());
        // With status 2 on mobile data at home, the new upload must go through and leave 0
        // pending.
        onMobile(false);
        queueUpload("IMG_0102.jpg");
        runStartedService(app, UploadService.class);
        assertEquals(0, PendingUploadRepository.getInstance(app).getCount().blockingFirst().intValue());

        onMobile(true);
        // While roaming, the upload must stay held; after the roaming saver is set to 1, the run
        // must empty the queue.
        queueUpload("IMG_0103.jpg");
        idle(1000);
        assertNull("no upload while roaming", shadowOf(app).getNextStartedService());
        Controller.getInstance().getConfiguration().setRoamingSaverStatus(1);
        runStartedService(app, UploadService.class);
        assertEquals(0, PendingUploadRepository.getInstance(app).getCount().blockingFirst().intValue());
    }

    /** The phone leaves Wi-Fi for mobile data, at home or roaming. */
    private void onMobile(boolean roaming) {
        // Mobile is made active and CONNECTED, Wi-Fi DISCONNECTED, and the roaming flag set, all
        // before the broadcast, so receivers read the new state; idle(200) then lets them run.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setActiveNetworkInfo(mobile);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        shadowOf(app.getSystemService(TelephonyManager.class)).setIsNetworkRoaming(roaming);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(200);
    }

    private void queueUpload(String name) throws Exception {
        MediaSourcePlugin gallery = gallery();
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        File photo = new File(dir, name);
        // The file's 2000 zero bytes go to the gallery handler first, because findItemForLocalFile
        // can only find the file in the metadata table after that add.
        Files.write(photo.toPath(), new byte[2000]);
        localOperationsHandler(gallery).handleAddOrUpdateOperation(photo);
        PendingUploadRepository.getInstance(app).insert(PendingUploadFactory.createAutoUpload(
                MediaMetadataUtils.findItemForLocalFile(photo, gallery.getMetadataTable()), RefreshablePluginManager.GALLERY_ID));
    }
}
